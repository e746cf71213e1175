package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * The settings of SFTPBatchConfig.xml that the framework reads. Every value is text, and an
 * unset value is null.
 */
public class SFTPBatchConfig extends ConfigurationData
{
  private static final String[] names =
  {
    "ErrorDelimiter", "DFRDelimiter", "FailOverHost", "FailOverPort", "RemoteDirectory",
    "ResponsePattern", "ErrorPattern", "FileExtension", "DeleteFromAll", "HBCBINPattern",
    "USMCAccountUpdaterPattern", "USVIAccountUpdaterPattern", "EUMCAccountUpdaterPattern",
    "EUVIAccountUpdaterPattern", "DelimitedFileReportPattern", "PinlessDebitBINPattern",
    "PinDebitBINPattern"
  };

  SFTPBatchConfig(Node node)
  {
    parse(node, names);
  }

  /** Gets the delimiter (a regular expression) of the fields of an error file. */
  public String getErrorDelimiter() { return getField("ErrorDelimiter"); }

  /** Gets the candidate delimiter characters of a delimited file report. */
  public String getDFRDelimiter() { return getField("DFRDelimiter"); }

  /** Gets the host tried when the primary host fails. */
  public String getFailOverHost() { return getField("FailOverHost"); }

  /** Gets the port of the fail over host. */
  public String getFailOverPort() { return getField("FailOverPort"); }

  /** Gets the directory on the server. */
  public String getRemoteDirectory() { return getField("RemoteDirectory"); }

  /** Gets the file name pattern of response files. */
  public String getResponsePattern() { return getField("ResponsePattern"); }

  /** Gets the file name pattern of error files. */
  public String getErrorPattern() { return getField("ErrorPattern"); }

  /** Gets the extension of the files sent. */
  public String getFileExtension() { return getField("FileExtension"); }

  /** Gets "true" or "false": whether files fetched are deleted from the server. */
  public String isDeleteFromAll() { return getField("DeleteFromAll"); }

  /** Gets the file name pattern of HBC BIN files. */
  public String getHBCBINPattern() { return getField("HBCBINPattern"); }

  /** Gets the file name pattern of US MC account updater files. */
  public String getUSMCAccountUpdaterPattern() { return getField("USMCAccountUpdaterPattern"); }

  /** Gets the file name pattern of US VI account updater files. */
  public String getUSVIAccountUpdaterPattern() { return getField("USVIAccountUpdaterPattern"); }

  /** Gets the file name pattern of EU MC account updater files. */
  public String getEUMCAccountUpdaterPattern() { return getField("EUMCAccountUpdaterPattern"); }

  /** Gets the file name pattern of EU VI account updater files. */
  public String getEUVIAccountUpdaterPattern() { return getField("EUVIAccountUpdaterPattern"); }

  /** Gets the file name pattern of delimited file reports. */
  public String getDelimitedFileReportPattern() { return getField("DelimitedFileReportPattern"); }

  /** Gets the file name pattern of pinless debit BIN files. */
  public String getPinlessDebitBINPattern() { return getField("PinlessDebitBINPattern"); }

  /** Gets the file name pattern of pin debit BIN files. */
  public String getPinDebitBINPattern() { return getField("PinDebitBINPattern"); }
}
