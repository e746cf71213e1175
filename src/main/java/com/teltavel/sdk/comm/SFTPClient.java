package com.teltavel.sdk.comm;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.UserInfo;
import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Wraps one JSch session and sftp channel per connection. Host keys are accepted by matching
 * against fingerprintMap, which is keyed by host name.
 */
public class SFTPClient {

  private JSch sftpObj = null;
  private Session session = null;
  private com.jcraft.jsch.Channel channel = null;
  private ChannelSftp channelSftp = null;
  private ProxyHTTP proxy = null;
  private String password = null;
  private String privateKeyLoc = null;
  /**
   * Used as the key passphrase whenever setPrivateKey receives null.
   */
  private String passPhrase = "passphrase";
  private StringMapIF fingerPrintMap = new StringLinkedHashMap();
  private Logger engineLogger;
  private ConfiguratorIF config;
  private String remoteDirName = null;
  private String sftpHostName = null;
  private int sftpHostPort = 22;
  private int timeOut = 0;

  SFTPClient(ConfiguratorIF config) {
    sftpObj = new JSch();
    this.config = config;
    this.engineLogger = config.getCommonEngineLogger();
  }

  void setPassword(String password)
  {
      this.password = password;
  }

  void setTimeout(int timeOut) 
  {
      this.timeOut = timeOut;
  }

    void setServerNamePort(String sftpHostName, int sftpHostPort)
  {
      this.sftpHostName = sftpHostName;
      // A non-positive port keeps the previous value, which starts at 22.
      if (sftpHostPort > 0) {
          this.sftpHostPort = sftpHostPort;
      }
  }

  void setRemoteDirName(String dirName)
  {
      // A null directory keeps the previous value, so cd gets null if none was ever set.
      if (dirName != null)
          remoteDirName = dirName;
  }

  // Set the private key and pass phrase (optional)
  void setPrivateKey(String privateKeyLoc, String passPhrase)
  {
      this.privateKeyLoc = privateKeyLoc;
      if (passPhrase != null)
          this.passPhrase = passPhrase;
      // Only whether a passphrase was given is logged, never its value.
      engineLogger.debug("SSH private key location [" + privateKeyLoc
              + "] pass phrase [" + (passPhrase != null ? "****" : null) + "]");
  }

  // To add finger print of the server
  void addFingerPrint(String serverName, String fingerPrint)
  {
      // Entries are keyed by server name, so a second fingerprint for the same host replaces the
      // first.
      fingerPrintMap.put(serverName, fingerPrint);
      engineLogger.debug("SSH finger print [" + fingerPrint + "] for server ["
              + serverName + "]");
  }

  void connect(String ftpUserName) throws CommException
  {
      try
      {

          // Each connect creates a new session and overwrites the session field.
          session = sftpObj.getSession(ftpUserName, sftpHostName, sftpHostPort);
          userInfo ui = new userInfo();
          session.setUserInfo(ui);

          // Optional for proxy
          if (proxy != null)
          {
              session.setProxy(proxy);
          }

          // A password takes precedence over the key. addIdentity runs on the shared JSch object
          // on every key-based connect.
          if (password != null)
          {
              session.setPassword(password);
          }
          else
          {
              sftpObj.addIdentity(privateKeyLoc, passPhrase);
          }

          // Host keys are checked through the UserInfo callback
          java.util.Properties config = new java.util.Properties();
          // With "ask", JSch calls promptYesNo for host keys it does not know, so acceptance is
          // decided by fingerprintMap.
          config.put("StrictHostKeyChecking", "ask");
          session.setConfig(config);

          // Connection with setting timeout value
          session.connect(timeOut * 1000);

          channel = session.openChannel("sftp");
          channel.connect(timeOut * 1000);
          channelSftp = (ChannelSftp)channel;
          try
          {
              // A cd failure is reported as UNKNOWN_SFTP_DIRECTROY, which SFTPBatch does not
              // retry.
              channelSftp.cd(remoteDirName);
          }
          catch (Exception e)
          {
              throw new CommException(CommIF.Error.UNKNOWN_SFTP_DIRECTROY,
              " Exception while changing SFTP directory to ["
              + remoteDirName + "] in [" + sftpHostName + "]"
              + e.toString());
          }
      }
      catch (CommException ce)
      {
          // need to clean up
          disconnect();
          // Tears down any partly opened session or channel before rethrowing.
          throw ce;
      }
      catch (Exception ex)
      {
          // need to clean up
          disconnect();
          throw new CommException(
                                  CommIF.Error.INITIALIZATION_FAILURE, ex
                                  .toString());
      }
  }

  // To set the proxy, may or may not required
  void setProxy(String proxyServername, int proxyPort)
  {
      proxy = new ProxyHTTP(proxyServername, proxyPort);
  }

  // To set the proxy user name & password, optional
  void setProxyUserPassword(String proxyUserName, String proxyPassword)
  {
      // setProxy must be called first; otherwise proxy is null here.
      proxy.setUserPasswd(proxyUserName, proxyPassword);
  }

  // Send the SFTP file
  void putFile(FileDescriptor localFD, String remoteFileName)
          throws CommException
  {

      try
      {
          // Store file
          channelSftp.put(new FileInputStream(localFD), remoteFileName);
      }
      catch (Exception e)
      {
          // need to clean up
          disconnect();
          throw new CommException(CommIF.Error.WRITE_FAILURE,
          "Exception while sending SFTP file [" + remoteFileName
          + "] in [" + sftpHostName + "]"
          + e.toString());
      }
  }

  // Receive the SFTP file
  void getFile(String remoteFileName, FileDescriptor localFD)
          throws CommException
  {

      try
      {
          // Retrieve the file
          channelSftp.get(remoteFileName, new FileOutputStream(localFD));

      }
      catch (Exception e)
      {
          // need to clean up
          disconnect();
          throw new CommException(CommIF.Error.READ_FAILURE,
          "Exception while receiving SFTP file ["
          + remoteFileName + "] in [" + sftpHostName + "]"
          + e.toString());
      }
  }

  // Get the latest file name for specific pattern in SFTP server
  String getFileName(String pattern) throws CommException
  {

      // Storing most recent time if more than 1 file exists
      int time = 0;

      // Storing the latest file name matched with pattern
      String fileName = null;

      try
      {
          Vector objectVect = channelSftp.ls(remoteDirName);
          for (int ctr = 0; ctr < objectVect.size(); ctr++)
          {
              Object obj = objectVect.elementAt(ctr);
              // Checking whether object is instance of ChannelSftp.LsEntry or not
              if (obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry)
              {
                  // Checking file name patterns
                  if (((ChannelSftp.LsEntry)obj).getFilename().matches(".*"
                          + pattern + ".*"))
                  {
                      SftpATTRS attr = ((ChannelSftp.LsEntry)obj).getAttrs();
                      // Skipping Directory or Link reference
                      if (!attr.isDir() && !attr.isLink())
                      {
                          // Picks the entry with the greatest modification time. Because the
                          // comparison is strict, ties keep the first listed entry, and entries
                          // whose time is 0 are never chosen.
                          if (attr.getMTime() > time)
                          {
                              // Storing the most recent file time
                              time = attr.getMTime();
                              fileName = ((ChannelSftp.LsEntry)obj).getFilename();
                          }
                      }
                  }
              }
          }

          return fileName;
      }
      catch (Exception e)
      {
          // need to clean up
          disconnect();
          throw new CommException(CommIF.Error.READ_FAILURE,
          "Exception while doing directory search for "
          + "pattern ["+ pattern + "] in ["
          + sftpHostName + "]" + e.toString());
      }
  }

  // Delete the SFTP file from remote directory
  boolean deleteFile(String fileName)
  {

      // Never throws. Failure is logged at info and returned as false, and the connection stays
      // open.
      try
      {
          // Remove the file
          channelSftp.rm(fileName);
      }
      catch (Exception e)
      {
          engineLogger.info("Error while deleting SFTP filename ["
                  + fileName + "] in [" + sftpHostName + "]" + e.toString());
          return false;
      }
      return true;
  }

  // Disconnect for SFTP server
  void disconnect()
  {

      // Null checks let this run before connect or after a failed one.
      if (channel != null)
         channel.disconnect();
      if (session != null)
          session.disconnect();
  }

  // Inner class to process 'Finger print request' from server
  public class userInfo implements UserInfo
  {

      userInfo()
      {
      }

      /**
       * Returning null and refusing every prompt means authentication never asks interactively.
       */
      public String getPassword()
      {
          return null;
      }

      public String getPassphrase()
      {
          return null;
      }

      public boolean promptPassphrase(String message)
      {
          engineLogger.debug(message);
          return false;
      }

      public void showMessage(String message)
      {
          engineLogger.debug(message);
      }

      public boolean promptPassword(String message)
      {
          engineLogger.debug(message);
          return false;
      }

      /**
       * Accepts the key only when one entry matches both the server name and the fingerprint. Both
       * are treated as regex with the dots unescaped.
       */
      public boolean promptYesNo(String str)
      {
          boolean serverMatch = false;
          boolean keyMatch = false;

          engineLogger.debug(str);

          java.util.Iterator it = fingerPrintMap.entrySet().iterator();
          while (it.hasNext())
          {
              java.util.Map.Entry entry = (java.util.Map.Entry)it.next();

              // Pattern matching for the server name in the message
              java.util.regex.Pattern srvNamePat = java.util.regex.Pattern
                      .compile(".*" + entry.getKey() + ".*",
                              java.util.regex.Pattern.DOTALL);
              java.util.regex.Matcher srvNameMat = srvNamePat.matcher(str);

              // Pattern matching for the finger print in the message
              java.util.regex.Pattern fingerprintPat = java.util.regex.Pattern
                      .compile(".*" + entry.getValue() + ".*",
                              java.util.regex.Pattern.DOTALL);
              java.util.regex.Matcher fingerprintMat = fingerprintPat.matcher(str);

              // Finding the server which is using to connect, with the
              // finger print configured for that same server
              if (srvNameMat.matches() && fingerprintMat.matches())
              {
                  serverMatch = true;
                  keyMatch = true;
              }

          }
          if (serverMatch && keyMatch)
          {
              engineLogger.debug("Finger print accepted");
              return true;
          }
          else
          {
              engineLogger.warn(str);
              engineLogger.warn("Finger print rejected");
              return false;
          }
      }
  }
}
