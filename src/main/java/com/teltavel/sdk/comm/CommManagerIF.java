/*
 * Entry points for comm modules selected by CommIF.Module: an online transaction, batch send and
 * receive, server-side delete, configuration reload, closing, and a query for a module's
 * encryption flag.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

public interface CommManagerIF
{
  CommArgs completeTransaction(CommArgs args) throws CommException;

  void sendFile (FileReaderIF ofile, CommIF.Module whichModule) throws CommException;

  int receiveFile (FileWriterIF ifile, byte[] reqMessage, CommIF.Module whichModule) throws CommException, FilerException;

  void reloadConfiguration() throws CommException;
  
  boolean deleteFromServer(SecurityManagerIF sec, String fileName, CommIF.Module whichModule) throws CommException;

  void close();
  
  boolean getEncrypt(CommIF.Module which) throws CommException;
}
