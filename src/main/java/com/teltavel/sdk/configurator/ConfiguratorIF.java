package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Read access to the SDK configuration: SpectrumConfig.xml and one &lt;Module&gt;Config.xml per
 * communication module (TCPConnect, HTTPSConnect, TCPBatch, SFTPBatch).
 */
public interface ConfiguratorIF
{
  /**
   * Fixed set of configuration error codes. Ordinals follow declaration order, starting with
   * NO_ERROR at 0. toString returns the name used in messages.
   */
  public static class ConfigEnum
  {
    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private ConfigEnum(String name)
    {
      this.name = name;
    }

    public String toString()
    {
      return name;
    }

    public int compareTo(Object o)
    {
      return ordinal - ((ConfigEnum)o).ordinal;
    }

    public boolean equals(Object o)
    {
      return o instanceof ConfigEnum && compareTo(o) == 0;
    }

    public int hashCode()
    {
      return ordinal;
    }

    public static final ConfigEnum NO_ERROR = new ConfigEnum("NoError");
    /** A configuration file is missing (or SPECTRUM_HOME is not set). */
    public static final ConfigEnum FILE_NOT_FOUND = new ConfigEnum("FileNotFound");
    /** A configuration file is not well-formed XML. */
    public static final ConfigEnum PARSE_ERROR = new ConfigEnum("ParseError");
    /** A section the caller asks for is not configured. */
    public static final ConfigEnum MISSING_ELEMENT = new ConfigEnum("MissingElement");
    /** A configured value cannot be used. */
    public static final ConfigEnum INVALID_VALUE = new ConfigEnum("InvalidValue");
    /** The configuration cannot be read at all (no XML parser). */
    public static final ConfigEnum FATAL_ERROR = new ConfigEnum("FatalError");
  }

  /**
   * Gets the logger for the Spectrum Engine processes.
   */
  public Logger getCommonEngineLogger();

  /**
   * Gets the logger for the ECommerce processes (masked requests and responses, at debug).
   */
  public Logger getCommonEcommerceLogger();

  /**
   * Gets the main configuration document (SpectrumConfig.xml).
   */
  public Document getDOM();

  /**
   * Gets the configuration document of a module, the file &lt;name&gt;Config.xml.
   * @param name The module name, such as "TCPBatch".
   * @throws ConfiguratorException if that file was not loaded.
   */
  public Document getDOM(String name) throws ConfiguratorException;

  /**
   * Gets the text at an XPath, looked for in the main document and then in the module documents.
   * @param xpath The path, such as "//TCPBatchConfig/VerifyPGPSignature/text()".
   * @return The text, or null when nothing matches.
   */
  public String getValue(String xpath);

  /**
   * Gets a new ProtocolManager built from the ProtocolManager element of a module's configuration.
   * @param module The module.
   * @throws ConfiguratorException if the module or its ProtocolManager is not configured.
   */
  public ProtocolManager getProtocolManager(CommIF.Module module) throws ConfiguratorException;

  /**
   * Gets the settings of a module (the child elements of its configuration document).
   * @param module The module.
   * @throws ConfiguratorException if the module is not configured.
   */
  public ConfigurationData getProtocolConfig(CommIF.Module module) throws ConfiguratorException;

  /**
   * Gets a module setting as a boolean.
   * @param field The setting, such as "PersistConnection".
   * @param module The module.
   * @return true only when the setting is "true".
   * @throws ConfiguratorException if the module is not configured.
   */
  public boolean getBooleanField(String field, CommIF.Module module) throws ConfiguratorException;

  /**
   * Gets the SFTP batch settings.
   * @throws ConfiguratorException if SFTPBatchConfig.xml was not loaded.
   */
  public SFTPBatchConfig getSFTPBatch() throws ConfiguratorException;

  /**
   * Gets the TCP batch settings.
   * @throws ConfiguratorException if TCPBatchConfig.xml was not loaded.
   */
  public TCPBatchConfig getTCPBatch() throws ConfiguratorException;

  /**
   * Gets the TCP online settings.
   * @throws ConfiguratorException if TCPConnectConfig.xml was not loaded.
   */
  public TCPConnectConfig getTCPConnect() throws ConfiguratorException;

  /**
   * Gets the general settings (the communication modes).
   */
  public GeneralData getGeneralData();

  /**
   * Gets the batch directories.
   */
  public BatchDirectories getBatchDirectories();

  /**
   * Gets the names of the special (header, trailer, RFR) templates.
   */
  public SpecialTemplateNames getSpecialTemplateNames();

  /**
   * Gets a HeaderInfo block of a module's configuration.
   * @param name The id of the block, such as "RFR".
   * @param module The module.
   * @return The values of the block, or null when there is no block of that id.
   * @throws ConfiguratorException if the module is not configured.
   */
  public ConfigurationData getHeaderInfo(String name, CommIF.Module module) throws ConfiguratorException;

  /**
   * Gets the default values configured for a processing system.
   * @param system The processing system.
   * @return The defaults, possibly none.
   */
  public DefaultValue[] getDefaultValues(SystemType system);

  /**
   * Gets the mode numbers of the SDK version.
   */
  public VersionIF getVersionInstance();

  /**
   * Gets the OS number of the SDK version.
   */
  public int getOSValue();

  /**
   * Gets the container number of the SDK version.
   */
  public int getContainerValue();

  /**
   * Gets the framework number of the SDK version.
   */
  public int getFrameworkValue();

  /**
   * Gets the SDK version number.
   */
  public int getVersionValue();
}
