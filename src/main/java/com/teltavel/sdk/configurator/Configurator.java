package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.DocumentMap;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SDK configuration, shared by the whole JVM. It is loaded from a SpectrumConfig.xml file
 * (by default $SPECTRUM_HOME/config/SpectrumConfig.xml) and the module files beside it:
 * TCPConnectConfig.xml, HTTPSConnectConfig.xml, TCPBatchConfig.xml and SFTPBatchConfig.xml. A
 * module file that is not there leaves that module unconfigured.
 */
public class Configurator implements ConfiguratorIF
{
  private static final String[] moduleNames = {"TCPConnect", "HTTPSConnect", "TCPBatch", "SFTPBatch"};

  /** The shared instance; getInstance(path) replaces it. */
  private static Configurator instance = null;

  private Document dom = null;
  private DocumentMap moduleDoms = new DocumentMap();
  private Logger engineLogger = null;
  private Logger ecommerceLogger = null;
  private int osValue;
  private int containerValue;
  private int frameworkValue;
  private int versionValue;
  private VersionIF version = null;

  /**
   * Gets the shared configuration, loading $SPECTRUM_HOME/config/SpectrumConfig.xml the first
   * time.
   * @return The configuration.
   * @throws ConfiguratorException if the configuration cannot be loaded.
   */
  public static synchronized Configurator getInstance() throws ConfiguratorException
  {
    if (instance == null)
    {
      String home = FileHandler.getSDKHomePath();
      if (home == null)
        throw new ConfiguratorException(ConfigEnum.FILE_NOT_FOUND, "SPECTRUM_HOME is not set.");
      instance = new Configurator(home + "/config/SpectrumConfig.xml");
    }
    return instance;
  }

  /**
   * Loads the configuration from a file and makes it the shared configuration.
   * @param configFilePath The path of the SpectrumConfig.xml file.
   * @return The configuration.
   * @throws ConfiguratorException if the configuration cannot be loaded; the shared
   * configuration is then left as it was.
   */
  public static synchronized Configurator getInstance(String configFilePath) throws ConfiguratorException
  {
    instance = new Configurator(configFilePath);
    return instance;
  }

  /**
   * Determines whether a configuration has been loaded.
   */
  public static synchronized boolean isInitialized()
  {
    return instance != null;
  }

  private Configurator(String path) throws ConfiguratorException
  {
    DocumentBuilder builder;
    try
    {
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Parse errors come back as the ConfiguratorException below, not on the console.
      builder.setErrorHandler(new DefaultHandler());
    }
    catch (Exception ex)
    {
      throw new ConfiguratorException(ConfigEnum.FATAL_ERROR, "No XML parser is available.", ex);
    }
    File file = new File(path);
    dom = load(builder, file);
    File dir = file.getAbsoluteFile().getParentFile();
    for (int i = 0; i < moduleNames.length; i++)
    {
      File moduleFile = new File(dir, moduleNames[i] + "Config.xml");
      if (moduleFile.isFile())
        moduleDoms.put(moduleNames[i], load(builder, moduleFile));
    }

    String logConfig = value(dom, "//Logging/ConfigFile");
    if (logConfig != null)
    {
      File logFile = Utils.isAbsolutePath(logConfig) ? new File(logConfig) : new File(dir, logConfig);
      if (!logFile.isFile())
        throw new ConfiguratorException(ConfigEnum.FILE_NOT_FOUND, "The log4j configuration " + logFile + " does not exist.");
      PropertyConfigurator.configure(logFile.getPath());
    }
    String name = value(dom, "//Logging/EngineLogger");
    engineLogger = Logger.getLogger(name == null ? "com.teltavel.sdk.engine" : name);
    name = value(dom, "//Logging/ECommerceLogger");
    ecommerceLogger = Logger.getLogger(name == null ? "com.teltavel.sdk.ecommerce" : name);

    osValue = intValue("//SDKVersion/OS");
    containerValue = intValue("//SDKVersion/Container");
    frameworkValue = intValue("//SDKVersion/Framework");
    versionValue = intValue("//SDKVersion/Version");
    final int internet = intValue("//SDKVersion/Mode[@name='Internet']");
    final int intranet = intValue("//SDKVersion/Mode[@name='Intranet']");
    final int intranetSSL = intValue("//SDKVersion/Mode[@name='IntranetSSL']");
    version = new VersionIF()
    {
      public int getModeValue(String modeType)
      {
        if ("Internet".equals(modeType))
          return internet;
        if ("Intranet".equals(modeType))
          return intranet;
        if ("IntranetSSL".equals(modeType))
          return intranetSSL;
        return 0;
      }
    };
  }

  private static Document load(DocumentBuilder builder, File file) throws ConfiguratorException
  {
    if (!file.isFile())
      throw new ConfiguratorException(ConfigEnum.FILE_NOT_FOUND, "The configuration file " + file + " does not exist.");
    try
    {
      return builder.parse(file);
    }
    catch (Exception ex)
    {
      throw new ConfiguratorException(ConfigEnum.PARSE_ERROR, "The configuration file " + file + " could not be read: " + ex.getMessage(), ex);
    }
  }

  // The trimmed text of the first element at the path, or null.
  private static String value(Document doc, String xpath)
  {
    String text = Utils.getXPathValue(doc, xpath);
    return text == null ? null : text.trim();
  }

  // A number of SpectrumConfig.xml; 0 when it is not set.
  private int intValue(String xpath) throws ConfiguratorException
  {
    String text = value(dom, xpath);
    if (text == null)
      return 0;
    try
    {
      return Integer.parseInt(text);
    }
    catch (NumberFormatException ex)
    {
      throw new ConfiguratorException(ConfigEnum.INVALID_VALUE, xpath + " is not a number: " + text, ex);
    }
  }

  // The document element of a module's configuration.
  private Node moduleRoot(CommIF.Module module) throws ConfiguratorException
  {
    return getDOM(module.toString()).getDocumentElement();
  }

  // The values of the child elements of a node, by element name.
  private static ConfigurationData childValues(Node node)
  {
    ConfigurationData data = new ConfigurationData();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        data.setField(child.getNodeName(), Utils.getTextContent(child).trim());
    }
    return data;
  }

  /**
   * Gets the name of the response reason code file (General/ReasonCodeFile), which
   * FileHandler.getFilePath looks for in SPECTRUM_HOME and its config folder.
   * @return The file name, or null when it is not set.
   */
  public String ReasonCodeFileLocation()
  {
    return value(dom, "//General/ReasonCodeFile");
  }

  public Logger getCommonEngineLogger()
  {
    return engineLogger;
  }

  public Logger getCommonEcommerceLogger()
  {
    return ecommerceLogger;
  }

  public Document getDOM()
  {
    return dom;
  }

  public Document getDOM(String name) throws ConfiguratorException
  {
    Document doc = moduleDoms.get(name);
    if (doc == null)
      throw new ConfiguratorException(ConfigEnum.FILE_NOT_FOUND, name + "Config.xml is not loaded.");
    return doc;
  }

  public String getValue(String xpath)
  {
    String text = Utils.getXPathValue(dom, xpath);
    for (int i = 0; text == null && i < moduleNames.length; i++)
    {
      Document doc = moduleDoms.get(moduleNames[i]);
      if (doc != null)
        text = Utils.getXPathValue(doc, xpath);
    }
    return text;
  }

  public ProtocolManager getProtocolManager(CommIF.Module module) throws ConfiguratorException
  {
    NodeList nodes = Utils.getXPathNodes(moduleRoot(module), "ProtocolManager");
    if (nodes == null || nodes.getLength() == 0)
      throw new ConfiguratorException(ConfigEnum.MISSING_ELEMENT, "ProtocolManager is not set in " + module + "Config.xml.");
    try
    {
      return new ProtocolManager(nodes.item(0), module);
    }
    catch (Exception ex)
    {
      throw new ConfiguratorException(ConfigEnum.INVALID_VALUE, ex.getMessage(), ex);
    }
  }

  public ConfigurationData getProtocolConfig(CommIF.Module module) throws ConfiguratorException
  {
    return childValues(moduleRoot(module));
  }

  public boolean getBooleanField(String field, CommIF.Module module) throws ConfiguratorException
  {
    return Utils.stringToBoolean(getProtocolConfig(module).getField(field));
  }

  public SFTPBatchConfig getSFTPBatch() throws ConfiguratorException
  {
    return new SFTPBatchConfig(moduleRoot(CommIF.Module.SFTP_BATCH));
  }

  public TCPBatchConfig getTCPBatch() throws ConfiguratorException
  {
    return new TCPBatchConfig(moduleRoot(CommIF.Module.TCP_BATCH));
  }

  public TCPConnectConfig getTCPConnect() throws ConfiguratorException
  {
    return new TCPConnectConfig(moduleRoot(CommIF.Module.TCP_CONNECT));
  }

  public GeneralData getGeneralData()
  {
    return new GeneralData(first("//General"));
  }

  public BatchDirectories getBatchDirectories()
  {
    return new BatchDirectories(first("//BatchDirectories"));
  }

  public SpecialTemplateNames getSpecialTemplateNames()
  {
    return new SpecialTemplateNames(first("//SpecialTemplates"));
  }

  // The first node of SpectrumConfig.xml at the path, or null.
  private Node first(String xpath)
  {
    NodeList nodes = Utils.getXPathNodes(dom, xpath);
    return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0);
  }

  public ConfigurationData getHeaderInfo(String name, CommIF.Module module) throws ConfiguratorException
  {
    NodeList nodes = Utils.getXPathNodes(moduleRoot(module), "HeaderInfo");
    for (int i = 0; nodes != null && i < nodes.getLength(); i++)
    {
      String id = Utils.getAttributeValue("id", null, nodes.item(i));
      if (id != null && id.equals(name))
        return childValues(nodes.item(i));
    }
    return null;
  }

  /**
   * Gets the DefaultValues/DefaultValue elements whose system attribute names the processing
   * system (in any letter case) or that have no system attribute. The element text is the
   * value, the attributes name and destination (default "Request") say where it goes.
   */
  public DefaultValue[] getDefaultValues(SystemType system)
  {
    NodeList nodes = Utils.getXPathNodes(dom, "//DefaultValues/DefaultValue");
    ArrayList list = new ArrayList();
    for (int i = 0; nodes != null && i < nodes.getLength(); i++)
    {
      String target = Utils.getAttributeValue("system", null, nodes.item(i));
      if (target != null && (system == null || !target.equalsIgnoreCase(system.toString())))
        continue;
      DefaultValue def = new DefaultValue();
      def.name = Utils.getAttributeValue("name", null, nodes.item(i));
      def.destination = Utils.getAttributeValue("destination", "Request", nodes.item(i));
      def.value = Utils.getTextContent(nodes.item(i));
      list.add(def);
    }
    return (DefaultValue[])list.toArray(new DefaultValue[list.size()]);
  }

  public VersionIF getVersionInstance()
  {
    return version;
  }

  public int getOSValue()
  {
    return osValue;
  }

  public int getContainerValue()
  {
    return containerValue;
  }

  public int getFrameworkValue()
  {
    return frameworkValue;
  }

  public int getVersionValue()
  {
    return versionValue;
  }
}
