package com.teltavel.sdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: a copy of the shipped configuration ($SPECTRUM_HOME/config) in a folder of the
 * test's own, with some settings changed, for Dispatcher.reloadConfiguration(path).
 */
public class TestConfig {

    /**
     * Copies every file of $SPECTRUM_HOME/config into dir and applies the edits.
     * @param dir The folder to write to.
     * @param edits Triples: a file name (e.g. "TCPConnectConfig.xml"), a regular expression and its
     * replacement, applied to that file with replaceAll.
     * @return The path of the copied SpectrumConfig.xml.
     */
    public static String write(File dir, String... edits) throws Exception {
        dir.mkdirs();
        File[] files = new File(System.getenv("SPECTRUM_HOME"), "config").listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile())
                continue;
            byte[] data = Files.readAllBytes(files[i].toPath());
            for (int e = 0; e + 2 < edits.length; e += 3) {
                if (edits[e].equals(files[i].getName()))
                    data = new String(data, StandardCharsets.UTF_8).replaceAll(edits[e + 1], edits[e + 2])
                            .getBytes(StandardCharsets.UTF_8);
            }
            Files.write(new File(dir, files[i].getName()).toPath(), data);
        }
        return new File(dir, "SpectrumConfig.xml").getPath();
    }
}
