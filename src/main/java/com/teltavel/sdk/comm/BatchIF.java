/*
 * Contract for batch-file comm modules; CommManager casts a cached module to it in order to send a
 * file, receive one, or delete one from the server.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

public interface BatchIF
{
	void sendFile (FileReaderIF ofile) throws CommException;
	int receiveFile (FileWriterIF ifile, byte[] reqMessage) throws CommException, FilerException;
	boolean deleteFromServer(SecurityManagerIF sec, String filename);
}
