package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;

/**
 * Credentials and keys for one communication module. The module-specific views are
 * SFTPSecurityManagerIF, TCPSecurityManagerIF and HTTPSSecurityManagerIF.
 */
public interface SecurityManagerIF
{
    /**
     * Sets the protocol of this security manager.
     * @param protocol the communication module
     */
    public void setSecurityManagerProtocol(CommIF.Module protocol);

    /**
     * @return the communication module this manager is for
     */
    public CommIF.Module getProtocol();

    /**
     * @return the protocol manager that holds the settings of this manager
     */
    public ProtocolManager toProtocolManager();

    /**
     * @return this manager as a SecurityManagerIF
     */
    public SecurityManagerIF toManager();

    /**
     * @param modified true when the settings were changed by the SDK
     */
    public void setModified(boolean modified);

    /**
     * @return true when the settings were changed by the SDK
     */
    public boolean isModified();

    /**
     * @return true when the settings may be written to the debug log
     */
    public boolean logToDebugFile();
}
