package com.teltavel.sdk.framework;

/**
 * Framework-side interface for Response implementations, used to set
 * the host and port values.
 */
public interface ResponseImplIF 
{
    /**
     * Set the host, which must be a hostname or IP address.<br/>
     *
     * NOTE: This should only be called by classes within the SDK framework.
     */
    public void setHost(String host);

    /**
     * Set the port to be used.<br/>
     * 
     * NOTE: This should only be called by classes within the SDK framework. 
     */
	public void setPort(String port);
}
