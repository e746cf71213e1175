package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

/**
 * This class stores all the necessary Security Manager Information like Primary
 * and Default information.
 */
public class SecurityManager implements SFTPSecurityManagerIF,
      HTTPSSecurityManagerIF, TCPSecurityManagerIF, SecurityManagerIF {

   /**
    * All security fields are kept in the protocol manager rather than in this class, so every
    * getter and setter below reads or writes that object.
    */
   private ConfiguratorIF config = null;
   private ProtocolManager protocol = null;
   private boolean modified = false;

   public SecurityManager(ConfiguratorIF cfg, CommIF.Module module) throws
         DispatcherException {
      super();

      try {
         config = cfg;
         // The configurator returns the protocol manager for this module. Its module is
         // overwritten only while it is still UNKNOWN, so a module already recorded there wins
         // over the argument.
         protocol = cfg.getProtocolManager(module);
         if (protocol.getModule() == CommIF.Module.UNKNOWN) {
            protocol.setModule(module);
         }
      }
      catch (ConfiguratorException ce) {
         // Configuration failures reach callers only as an INITIALIZATION_ERROR, with the original
         // exception kept as the cause.
         throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR,
                                       ce.getMessage(), ce);
      }
   }

   /**
    * Copy constructor
    * @param s a SecurityManager instance
    */
   public SecurityManager(SecurityManagerIF s) {
      // The argument must actually be a SecurityManager; any other implementation fails this cast
      // with a ClassCastException.
      this((SecurityManager) s);
   }

   /**
    * Copy constructor
    * @param s a SecurityManager instance
    */
   public SecurityManager(SFTPSecurityManagerIF s) {
      // Same cast rule as above: only SecurityManager instances are accepted.
      this((SecurityManager) s);
   }

   /**
    * Copy constructor
    * @param s a SecurityManager instance
    */
   public SecurityManager(SecurityManager s) {
      super();
      // The copy gets its own ProtocolManager, so setters on the copy do not go through the
      // source's protocol object. The configurator reference is shared, and the modified flag
      // starts false.
      this.protocol = new ProtocolManager(s.protocol);
      this.config = s.config;
   }

   /**
    * @param s a ProtocolManager instance to copy
    * @param cfg a ConfiguratorIF instance
    */
   public SecurityManager(ProtocolManager s, ConfiguratorIF cfg) {
      super();
      // Wraps a new ProtocolManager built from the argument, so later setters here act on that new
      // object, not on the argument.
      this.protocol = new ProtocolManager(s);
      this.config = cfg;
   }

   /**
    * Set the protocol of this Security Manager
    * @param protocol with possible value in Module
    */
   public void setSecurityManagerProtocol(CommIF.Module protocol) {
      //Do nothing because the protocol is set when
      // either getting a Stream, HTTPS or SFTPSecurityManager
   }

   /**
    * Get the protocol of this Security Manager
    * @return protocol with possible value in Module
    */
   public CommIF.Module getProtocol() {
      return protocol.getModule();
   }

   /**
    * Set the modified flag to true or false
    * @param modified can be set to true or false
    *
    */
   public void setModified(boolean modified) {
      this.modified = modified;
   }

   /**
    * @return boolean to know if this object is modified
    *
    */
   public boolean isModified() {
      return modified;
   }

   /**
    * Returns this same object, not a copy; callers that must not change the original use a copy
    * constructor.
    */
   public SecurityManagerIF toManager() {
      return this;
   }

   public SFTPSecurityManagerIF toSFTP() {
      return this;
   }

   public String getAESPassword() {
      return protocol.getAESPassword();
   }

   public void setAESPassword(String AESPassword) {
      protocol.setAESPassword(AESPassword);
   }

   public String getPGPMerchantPassPhrase() {
      return protocol.getPGPMerchantPassPhrase();
   }

   public void setPGPMerchantPassPhrase(String PGPMerchantPassPhrase) {
      protocol.setPGPMerchantPassPhrase(PGPMerchantPassPhrase);
   }

   public String getPGPMerchantPrivateKey() {
      return protocol.getPGPMerchantPrivateKey();
   }

   public void setPGPMerchantPrivateKey(String PGPMerchantPrivateKey) {
      protocol.setPGPMerchantPrivateKey(PGPMerchantPrivateKey);
   }

   public String getPGPTeltavelPublicKey() {
      return protocol.getPGPTeltavelPublicKey();
   }

   public void setPGPTeltavelPublicKey(String PGPTeltavelPublicKey) {
      protocol.setPGPTeltavelPublicKey(PGPTeltavelPublicKey);
   }

   public String getPrimaryFingerPrint() {
      return protocol.getPrimaryFingerPrint();
   }

   public void setPrimaryFingerPrint(String primary) {
      protocol.setPrimaryFingerPrint(primary);
   }

   public String getSecondaryFingerPrint() {
      return protocol.getSecondaryFingerPrint();
   }

   public void setSecondaryFingerPrint(String secondary) {
      protocol.setSecondaryFingerPrint(secondary);
   }

   public String getProxyPassword() {
      return protocol.getProxyPassword();
   }

   public void setProxyPassword(String proxyPassword) {
      protocol.setProxyPassword(proxyPassword);
   }

   public String getProxyUserName() {
      return protocol.getProxyUserName();
   }

   public void setProxyUserName(String proxyUserName) {
      protocol.setProxyUserName(proxyUserName);
   }

   public String getPID() {
      return protocol.getPID();
   }

   public void setPID(String pid) {
      protocol.setPID(pid);
   }

   public String getRSAMerchantPassPhrase() {
      return protocol.getRSAMerchantPassPhrase();
   }

   public void setRSAMerchantPassPhrase(String RSAMerchantPassPhrase) {
      protocol.setRSAMerchantPassPhrase(RSAMerchantPassPhrase);
   }

   public String getRSAMerchantPrivateKey() {
      return protocol.getRSAMerchantPrivateKey();
   }

   public void setRSAMerchantPrivateKey(String RSAMerchantPrivateKey) {
      protocol.setRSAMerchantPrivateKey(RSAMerchantPrivateKey);
   }

   /**
    * The division number is read back through getAuthMID.
    */
   public String getDivisionNumber() {
      return protocol.getAuthMID();
   }

   /**
    * @throws IllegalArgumentException if the protocol manager refuses the number, as when an
    * Auth-MID is already set
    */
   public void setDivisionNumber(String authMID) {
      try {
         protocol.setDivisionNumber(authMID);
      }
      catch (DispatcherException de) {
         throw new IllegalArgumentException(de.getMessage(), de);
      }
   }

   /**
    * Do not dump the manager to the debug file
    *
    * @return False all the time
    *
    */
   public boolean logToDebugFile() {
      // TCPBatchProcessor.logSecurityManager dumps settings only when this returns true, so
      // instances of this class are never written to the debug log.
      return false;
   }

   /**
    * Returns the user name of this manager
    * @return the user name of this manager
    */
   public String getUserName() {
      return protocol.getUserName();
   }

   /**
    * Reset the user name of this manager
    * @param newUserName the new user name of this manager
    */
   public void setUserName(String newUserName) {
      protocol.setUserName(newUserName);
   }

   /**
    * Returns the user password of this manager
    * @return the user password of this manager
    */
   public String getUserPassword() {
      return protocol.getUserPassword();
   }

   /**
    * Reset the user password of this manager
    * @param newUserPassword the new user password of this manager
    */
   public void setUserPassword(String newUserPassword) {
      protocol.setUserPassword(newUserPassword);
   }

   /**
    * Returns a protocol manager associated with this security manager
    * @return a protocol manager
    */
   public ProtocolManager toProtocolManager() {
      // This is the live protocol manager; changes made through it show up in every getter of this
      // manager.
      return protocol;
   }
}
