/*
 * Writes two configuration copies that differ only in the user name of each module's
 * ProtocolManager. The test reloads them into a Dispatcher in turn and checks that security
 * managers from newly created Dispatchers follow the configuration loaded last, even after a
 * failed reload. The reloaded configuration therefore reaches instances other than the one that
 * loaded it, which is why the @After method reloads the default.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.teltavel.sdk.TestConfig;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Dispatcher as a user calls it: security managers built from the configuration, and
 * configurations swapped at run time.
 */
public class DispatcherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Dispatcher dispatcher;

    /**
     * Copies the shipped configuration into a folder of its own, with the ProtocolManager of each
     * module file holding the user name "<module>-<tag>".
     */
    private String writeConfig(String tag) throws Exception {
        // Each name also forms its file name, such as "TCPBatchConfig.xml".
        String[] modules = { "TCPConnect", "HTTPSConnect", "TCPBatch", "SFTPBatch" };
        String[] edits = new String[modules.length * 3];
        for (int i = 0; i < modules.length; i++) {
            edits[3 * i] = modules[i] + "Config.xml";
            // (?s) lets "." match new lines, so a ProtocolManager element that spans lines is
            // replaced whole. A self-closing element is matched by "/>"; otherwise the lazy ".*?"
            // stops at the first closing tag.
            edits[3 * i + 1] = "(?s)<ProtocolManager[^>]*?(/>|>.*?</ProtocolManager>)";
            edits[3 * i + 2] = "<ProtocolManager><UserName>" + modules[i] + "-" + tag + "</UserName></ProtocolManager>";
        }
        // TestConfig.write takes the folder and (file, pattern, replacement) triples; the String
        // it returns is the value passed to reloadConfiguration.
        return TestConfig.write(temp.newFolder(tag), edits);
    }

    private void assertUserNames(String tag) throws DispatcherException {
        // Modes and modules are paired by index: INTRANET with TCP_BATCH, INTERNET with SFTP_BATCH
        // and PNS_INTERNET with HTTPS_CONNECT.
        NetMode[] modes = { NetMode.INTRANET, NetMode.INTERNET, NetMode.PNS_INTERNET };
        CommIF.Module[] modules = { CommIF.Module.TCP_BATCH, CommIF.Module.SFTP_BATCH, CommIF.Module.HTTPS_CONNECT };
        for (int i = 0; i < modes.length; i++) {
            Dispatcher d = new Dispatcher(modes[i]);
            SecurityManager manager = d.createSecurityManager(modules[i]);
            assertSame(modules[i], manager.getProtocol());
            // The expected name joins the module's toString to the tag, so it matches only if that
            // string equals the file prefix written above, such as "TCPBatch-1".
            assertEquals(modules[i] + "-" + tag, manager.getUserName());
            // Each short-lived Dispatcher is disposed before the next one is created.
            d.dispose();
        }
    }

    @After
    public void restoreDefaultConfiguration() throws Exception {
        if (dispatcher != null) {
            dispatcher.reloadConfiguration();
            dispatcher.dispose();
        }
    }

    @Test
    public void createsSecurityManagersFromTheConfigurationReloadedLast() throws Exception {
        String first = writeConfig("1");
        String second = writeConfig("2");
        dispatcher = new Dispatcher(NetMode.INTRANET);

        dispatcher.reloadConfiguration(first);
        assertUserNames("1");

        dispatcher.reloadConfiguration(second);
        assertUserNames("2");

        try {
            // A path inside the temporary root that was never created must fail with
            // INITIALIZATION_ERROR.
            dispatcher.reloadConfiguration(new File(temp.getRoot(), "missing.xml").getPath());
            fail("a missing configuration file was loaded");
        }
        catch (DispatcherException e) {
            assertSame(DispatcherIF.Error.INITIALIZATION_ERROR, e.getError());
        }
        // The configuration loaded last stays in use.
        assertUserNames("2");
    }
}
