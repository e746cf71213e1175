package com.teltavel.sdk.framework.interfaces;

import java.io.File;

/**
 * A submission given by its File, as the internet dispatcher and the batch processors use it.
 */
public interface SubmissionDescriptorExIF extends SubmissionDescriptorIF
{
    /**
     * @return the submission file
     */
    public File getFile();

    /**
     * Remembers the name the file was given on the SFTP server.
     * @param fileName the remote file name
     */
    public void setSFTPFileName(String fileName);
}
