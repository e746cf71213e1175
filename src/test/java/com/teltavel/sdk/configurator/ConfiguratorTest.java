/*
 * Loads the configuration under the SPECTRUM_HOME environment variable through DispatcherFactory
 * and checks what Configurator reads from it: communication modes, module documents, header info,
 * protocol managers, default values and version data. Configurator is a JVM-wide singleton, so
 * cases that load a modified copy replace it, and the @After method reloads the shipped home after
 * every case. copyWith writes these copies to a temporary folder, replacing the whole text of one
 * file. The failure cases check which error code each kind of bad input yields.
 */
package com.teltavel.sdk.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.TestConfig;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.ResponseReasonCode;

import java.io.File;
import java.util.regex.Matcher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped SPECTRUM_HOME configuration, loaded the way DispatcherFactory loads it.
 */
public class ConfiguratorTest
{
  private static final String HOME = System.getenv("SPECTRUM_HOME");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // Other tests share the JVM: the shipped configuration is put back for them.
  @After
  public void restore() throws Exception
  {
    shipped();
  }

  private ConfiguratorIF shipped() throws Exception
  {
    // A new factory is used per call; after validateAndSetSpectrumHome, its getConfigurator
    // returns the shared Configurator instance, as the first test asserts.
    DispatcherFactory factory = new DispatcherFactory();
    factory.validateAndSetSpectrumHome(HOME);
    return factory.getConfigurator();
  }

  // A copy of the shipped config folder, with the whole text of one file replaced.
  private String copyWith(String name, String content) throws Exception
  {
    // The (?s) flag lets .+ run across line breaks, so the pattern matches the file's entire text;
    // quoteReplacement keeps any $ or backslash in the new content literal.
    return TestConfig.write(tmp.newFolder(), name, "(?s).+", Matcher.quoteReplacement(content));
  }

  @Test
  public void shippedConfigurationStartsTheFactory() throws Exception
  {
    DispatcherFactory factory = new DispatcherFactory();
    factory.validateAndSetSpectrumHome(HOME);
    ConfiguratorIF config = factory.getConfigurator();
    assertSame(Configurator.getInstance(), config);
    assertSame(CommIF.Module.TCP_CONNECT, config.getGeneralData().getOnlineCommunicationMode());
    assertSame(CommIF.Module.TCP_BATCH, config.getGeneralData().getBatchCommunicationMode());
    assertNotNull(config.getCommonEngineLogger());
    assertNotNull(config.getCommonEcommerceLogger());
    // getVersion reads the version numbers, the mode values and both TCP Encrypt settings.
    assertEquals("1.1.2.1.100", factory.getVersion(null, "Intranet", false));
    assertEquals("false", Utils.getXPathValue(config.getDOM(), "//Converter/LoadOnDemand/text()"));
    assertEquals("BatchHeader", config.getSpecialTemplateNames().getHeader());
    assertEquals("RFR", config.getSpecialTemplateNames().getRFR());
    assertEquals("incoming", config.getBatchDirectories().getIncoming());
    // The shipped files define no default values for SLM, so the array is empty rather than null.
    assertEquals(0, config.getDefaultValues(SystemType.SLM).length);
    assertEquals("Do not honor", new ResponseReasonCode().get("05"));
  }

  @Test
  public void moduleSettingsAndHeaderInfo() throws Exception
  {
    ConfiguratorIF config = shipped();
    // A module's document has the module name plus Config as its root element.
    assertEquals("TCPBatchConfig", config.getDOM("TCPBatch").getDocumentElement().getNodeName());
    // getValue searches the module files too (PGPFileConverter reads these paths).
    assertEquals("true", config.getValue("//SFTPBatchConfig/VerifyPGPSignature/text()"));
    assertEquals("true", config.getValue("//TCPBatchConfig/VerifyPGPSignature/text()"));
    // An XPath that matches nothing gives null, not an exception.
    assertNull(config.getValue("//NoSuchConfig/Value/text()"));
    assertEquals("123456", Utils.getXPathValue(config.getDOM("TCPBatch"), "//HeaderInfo[@id='RFR']/PID/text()"));
    // getHeaderInfo yields the same PID as the direct XPath above; an unknown header id gives
    // null.
    assertEquals("123456", config.getHeaderInfo("RFR", CommIF.Module.TCP_BATCH).getField("PID"));
    assertNull(config.getHeaderInfo("NoSuchHeader", CommIF.Module.TCP_BATCH));
    assertFalse(config.getTCPConnect().isEncrypt());
    assertFalse(config.getTCPBatch().isEncrypt());
    // PersistConnection is read as a boolean from the TCPConnect settings and is false in the
    // shipped files.
    assertFalse(config.getBooleanField("PersistConnection", CommIF.Module.TCP_CONNECT));
    assertEquals("|", config.getProtocolConfig(CommIF.Module.SFTP_BATCH).getField("DFRDelimiter"));
    assertEquals("|", config.getSFTPBatch().getDFRDelimiter());
    assertEquals("asc", config.getSFTPBatch().getFileExtension());
    // IntranetSSL maps to mode value 3 in the shipped version data.
    assertEquals(3, config.getVersionInstance().getModeValue("IntranetSSL"));
    try
    {
      // A module name with no configuration file raises a ConfiguratorException with
      // FILE_NOT_FOUND.
      config.getDOM("NoSuchModule");
      fail("an unknown module has no configuration");
    }
    catch (ConfiguratorException ex)
    {
      assertSame(ConfiguratorIF.ConfigEnum.FILE_NOT_FOUND, ex.getError());
    }
  }

  @Test
  public void protocolManagersAreCopies() throws Exception
  {
    ConfiguratorIF config = shipped();
    ProtocolManager pm = config.getProtocolManager(CommIF.Module.HTTPS_CONNECT);
    assertEquals("123456", pm.getField("Auth-MID"));
    assertSame(CommIF.Module.HTTPS_CONNECT, pm.getModule());
    // Changing a field on one ProtocolManager does not reach the configuration: the next call
    // still gives 123456.
    pm.setField("Auth-MID", "999");
    assertEquals("123456", config.getProtocolManager(CommIF.Module.HTTPS_CONNECT).getField("Auth-MID"));
    assertEquals("sdkuser", config.getProtocolManager(CommIF.Module.SFTP_BATCH).getField("UserName"));

    // DivisionNumber and Auth-MID together are refused when the ProtocolManager is built.
    String path = copyWith("HTTPSConnectConfig.xml", "<HTTPSConnectConfig><ProtocolManager>"
        + "<Auth-MID>1</Auth-MID><DivisionNumber>2</DivisionNumber></ProtocolManager></HTTPSConnectConfig>");
    try
    {
      Configurator.getInstance(path).getProtocolManager(CommIF.Module.HTTPS_CONNECT);
      fail("DivisionNumber and Auth-MID are both set");
    }
    catch (ConfiguratorException ex)
    {
      assertSame(ConfiguratorIF.ConfigEnum.INVALID_VALUE, ex.getError());
    }
  }

  @Test
  public void defaultValuesForTheProcessingSystem() throws Exception
  {
    String path = copyWith("SpectrumConfig.xml", "<SpectrumConfig><DefaultValues>"
        + "<DefaultValue system=\"SLM\" name=\"CurrencyCode\" destination=\"Request\">840</DefaultValue>"
        + "<DefaultValue system=\"Other\" name=\"Ignored\">x</DefaultValue>"
        + "<DefaultValue name=\"UserName\" destination=\"ProtocolManager\">me</DefaultValue>"
        + "</DefaultValues></SpectrumConfig>");
    // Filtering for SLM keeps the entry marked SLM and the entry with no system, in document
    // order, and drops the one marked Other, giving two results.
    DefaultValue[] defaults = new DispatcherFactory().getConfigurator(path).getDefaultValues(SystemType.SLM);
    assertEquals(2, defaults.length);
    assertEquals("CurrencyCode", defaults[0].name);
    assertEquals("840", defaults[0].value);
    assertEquals("Request", defaults[0].destination);
    assertEquals("ProtocolManager", defaults[1].destination);
    // Nothing set in General: the modes are UNKNOWN, which the dispatcher reports.
    assertSame(CommIF.Module.UNKNOWN, Configurator.getInstance().getGeneralData().getOnlineCommunicationMode());
  }

  @Test
  public void missingOrBrokenConfiguration() throws Exception
  {
    ConfiguratorIF before = shipped();
    DispatcherFactory factory = new DispatcherFactory();
    // One path names a folder that does not exist; the other is a copy whose TCPBatchConfig.xml is
    // cut off inside an open Host element, so it does not parse.
    String[] bad = {new File(tmp.getRoot(), "none/SpectrumConfig.xml").getPath(),
                    copyWith("TCPBatchConfig.xml", "<TCPBatchConfig><Host>")};
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        factory.getConfigurator(bad[i]);
        fail("no configuration at " + bad[i]);
      }
      catch (DispatcherException ex)
      {
        // Both failures reach the caller as a DispatcherException with INITIALIZATION_ERROR.
        assertSame(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getError());
      }
      // A failed load leaves the shared configuration in place.
      assertSame(before, Configurator.getInstance());
    }
    try
    {
      // A home with no configuration in it is rejected as INVALID_PARAMETER, a different code from
      // the direct loads above.
      factory.validateAndSetSpectrumHome(tmp.getRoot().getPath());
      fail("no configuration in that home");
    }
    catch (DispatcherException ex)
    {
      assertSame(DispatcherIF.Error.INVALID_PARAMETER, ex.getError());
    }
    try
    {
      // An OS version element that does not parse as a number is reported as INVALID_VALUE by
      // Configurator itself.
      Configurator.getInstance(copyWith("SpectrumConfig.xml", "<SpectrumConfig><SDKVersion><OS>x</OS></SDKVersion></SpectrumConfig>"));
      fail("OS is not a number");
    }
    catch (ConfiguratorException ex)
    {
      assertSame(ConfiguratorIF.ConfigEnum.INVALID_VALUE, ex.getError());
    }
    // The singleton stays initialized after the failed load; the @After method then reloads the
    // shipped home.
    assertTrue(Configurator.isInitialized());
  }
}
