/*
 * Holds one module's connection and credential settings as named strings in the inherited
 * configData map. The map can be filled from an XML node, a value string or another instance, and
 * is read and written through named accessors. DivisionNumber and Auth-MID share one slot:
 * setDivisionNumber writes a zero-padded division number into Auth-MID. A flag records whether the
 * current Auth-MID came from there, and a division number is rejected only when Auth-MID is
 * non-empty and was set another way. The PNS batch flags, the batch UID and the debug-logging flag
 * live outside the map.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfigurationData;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import org.w3c.dom.Node;

public class ProtocolManager
extends ConfigurationData
{
   /**
    * When non-null, this value is returned by getPNSBatchUID instead of the computed one.
    */
   private String       uid = null;
   private boolean      pnsBatchHeader = false;
   private boolean      pnsBatchTrailer = false;

   private boolean 	logToDebug = false;
   /**
    * True while Auth-MID holds a value written by setDivisionNumber; setAuthMID clears it.
    */
   private boolean      divisionNumberSet = false;
   private CommIF.Module module = CommIF.Module.UNKNOWN;


   /**
    * Keys handed to parse. The getters and setters use the same spellings, for example "Auth-MID"
    * with a hyphen.
    */
   private static final String[] names =
   {
      "UserName",
      "UserPassword",
      "ProxyUserName",
      "ProxyPassword",
     "ContentType",
     "Auth-MID",
     "Auth-TID",
     "PGPMerchantPrivateKey" ,
     "PGPMerchantPassPhrase",
     "PGPTeltavelPublicKey",
     "PID",
     "RSAMerchantPrivateKey",
     "RSAMerchantPassPhrase",
     "PrimaryFingerPrint",
     "SecondaryFingerPrint",
     "DTDVersion",
     "RequestName",
     "ResponseName",
     "ControlRequestName",
     "ControlResponseName",
     "AESPassword",
     "DivisionNumber",
   };

   public ProtocolManager()
   {
      // Empty constructor
   }

   /**
    * logToDebug comes from a node attribute and defaults to "false". The parsed DivisionNumber is
    * then applied, so a node with both DivisionNumber and Auth-MID non-empty throws
    * INITIALIZATION_ERROR.
    */
   public ProtocolManager(Node node, CommIF.Module module)
      throws DispatcherException
   {
       super.parse(node, names);
       logToDebug = Utils.stringToBoolean(Utils.getAttributeValue("logToDebug", "false", node));

       this.module = module;
       setDivisionNumber(getField("DivisionNumber"));
   }

   public ProtocolManager(ProtocolManager copy)
   {
       // super.copy runs before the null check. With a null copy, the fields below keep their
       // defaults.
       super.copy(copy);
       if(copy == null)
          return;

       uid = copy.uid;
       divisionNumberSet = copy.divisionNumberSet;
       pnsBatchHeader = copy.pnsBatchHeader;
       pnsBatchTrailer = copy.pnsBatchTrailer;
       logToDebug = copy.logToDebug;
       module = copy.module;
   }

   /**
    * Parses values only. Unlike the node form, it neither applies DivisionNumber nor reads
    * logToDebug.
    */
   public ProtocolManager(String values, CommIF.Module module)
   {
      super.parse(values, names);
      this.module = module;
   }
   
   /**
    * A null value changes nothing; otherwise the value is trimmed first. It rejects a non-empty
    * number when Auth-MID is non-empty and was not itself set from a division number. It returns
    * without change when Auth-MID is non-empty and the number is blank. Otherwise the padded
    * number replaces Auth-MID and the flag is set, so a later division number may overwrite it.
    */
   public void setDivisionNumber (String value) 
      throws DispatcherException
   {
       String divisionNumber = value;
       if(divisionNumber != null){
	   divisionNumber = divisionNumber.trim();  	
       }

      if(divisionNumber != null)
      {
         if (!divisionNumberSet &&
             !isEmpty(getAuthMID()) &&
             !isEmpty(divisionNumber))
         {
            String msg = 
               "Both DivisionNumber and Auth-MID cannot be set in ProtocolManager. " +
               "Set only one of these.";
            throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, msg);            
         }  
	  
         if (!isEmpty(getAuthMID()) && isEmpty(divisionNumber))
         {
	    return;
	 }

         // With Auth-MID empty, " 1234 " is trimmed to "1234" and padded with '0' to width 10,
         // giving "0000001234". A blank value is still padded and stored.
         divisionNumber = Utils.padLeft(divisionNumber, '0', 10);

         configData.put("Auth-MID", divisionNumber);
 
         divisionNumberSet = true;
      }
   }

   /**
    * Blank means null or whitespace only.
    */
   private boolean isEmpty(String text)
   {
     return ((text == null) || 
             (text.trim().length() == 0));
   }

   public void setModule(CommIF.Module module)
   {
      this.module = module;
   }

   public CommIF.Module getModule()
   {
      return module;
   }


   /*
      getPNSBatchUID() - returns the uid given to setPNSBatchUID, else the
         Auth-MID followed by the Auth-TID, or null if either of them is not set.
   */
   public String getPNSBatchUID()
   {
      // Example: Auth-MID "0000001234" and Auth-TID "001" give "0000001234001".
      if (uid != null)
         return uid;
      String retVal = null;
      if((this.getAuthMID() != null) && (this.getAuthTID() != null)){
	  retVal = this.getAuthMID()+this.getAuthTID();
      }
      return retVal;
   }

   /*
      isLogToDebug() - Returns the logToDebug flag. This is a boolean
         flag that is used by the dispatcher to determine if it should
         log the information in the protocol manager to debug.  This
         is a constant configuration property. If the flag is not
         specified in the configuration file this will return false.
   */
   public boolean isLogToDebug()
   {
      return logToDebug;
   }
   /*
      setPNSBatchUID() - accepts a String containing the uid value
         that will be identified with this protocol manager.
   */
   public void setPNSBatchUID(String uid)
   {
      this.uid = uid;
   }
   /**
    * A setter despite its name; the no-argument form reads the flag.
    */
   public void isPNSBatchHeader(boolean flag)
   {
      this.pnsBatchHeader = flag;
   }

   public boolean isPNSBatchHeader()
   {
      return pnsBatchHeader;
   }

   /*
      isPNSBatchTrailer() - sets the batchTrailer flag.
   */
   public void isPNSBatchTrailer(boolean flag)
   {
      this.pnsBatchTrailer = flag;
   }

   /*
      isPNSBatchTrailer() - returns the batchTrailer flag.
   */
   public boolean isPNSBatchTrailer()
   {
      return pnsBatchTrailer;
   }

   public String getUserName()
   {
      return getField("UserName");
   }

   public String  getUserPassword()
   {
      return getField("UserPassword");
   }

   public String  getProxyUserName()
   {
     return getField("ProxyUserName");
   }

   public String  getProxyPassword()
   {
     return getField("ProxyPassword");
   }

   public String  getContentType()
   {
     return getField("ContentType");
   }

   public String  getAuthMID()
   {
     return getField("Auth-MID");
   }

   /**
    * Returns Auth-MID, because setDivisionNumber stores the padded number there; the parsed
    * DivisionNumber key is not read.
    */
   public String  getDivisionNumber()
   {
     return getField("Auth-MID");
   }

   public String  getAuthTID()
   {
     return getField("Auth-TID");
   }

     public String getPGPMerchantPrivateKey() {
	 return getField("PGPMerchantPrivateKey");
     }

     public String getPGPMerchantPassPhrase() {
	 return getField("PGPMerchantPassPhrase");
     }

     public String getPGPTeltavelPublicKey() {
	 return getField("PGPTeltavelPublicKey");
     }           

     public String getPID() {
	 return getField("PID");
     }
  
     public String getRSAMerchantPrivateKey() {
	 return getField("RSAMerchantPrivateKey");
     }
  
      public String getRSAMerchantPassPhrase() {
	  return getField("RSAMerchantPassPhrase");
    }

      public String getPrimaryFingerPrint() {
	  return getField("PrimaryFingerPrint");
    }

      public String getSecondaryFingerPrint() {
	  return getField("SecondaryFingerPrint");
    }

    public String getDTDVersion() {
	return getField("DTDVersion");
    }

    public String getRequestName() {
	return getField("RequestName");
    }

    public String getResponseName() {
	return getField("ResponseName");
    }

    public String getControlRequestName() {
	return getField("ControlRequestName");
    }

    public String getControlResponseName() {
        return getField("ControlResponseName");
    }

    public String getAESPassword() {
	return getField("AESPassword");
    }

   /**
    * Setters write straight into configData; only setDivisionNumber checks its input.
    */
   public void setUserName(String value)
   {
      configData.put("UserName", value);
      return;
   }

   public void  setUserPassword(String value)
   {
      configData.put("UserPassword", value);
      return;
   }

   public void  setProxyUserName(String value)
   {
      configData.put("ProxyUserName", value);
      return;
   }

   public void  setProxyPassword(String value)
   {
      configData.put("ProxyPassword", value);
      return;
   }

   public void setContentType(String value)
   {
      configData.put("ContentType", value);
      return;
   }

   /**
    * Clears the division-number flag, so a later non-empty division number is rejected while this
    * value is non-empty.
    */
   public void  setAuthMID(String value)
   {
      configData.put("Auth-MID", value);      
      divisionNumberSet = false;
      return;
   }

   public void  setAuthTID(String value)
   {
      configData.put("Auth-TID", value);
      return;
   }

    public void setPGPMerchantPrivateKey(String value){
      configData.put("PGPMerchantPrivateKey", value);
    } 

    public void setPGPMerchantPassPhrase(String value){
      configData.put("PGPMerchantPassPhrase", value);
    } 

    public void setPGPTeltavelPublicKey(String value){
      configData.put("PGPTeltavelPublicKey", value);
    } 

    public void setPID(String value){
      configData.put("PID", value);
    } 

    public void setRSAMerchantPrivateKey(String value){
      configData.put("RSAMerchantPrivateKey", value);
    } 

    public void setRSAMerchantPassPhrase(String value){
      configData.put("RSAMerchantPassPhrase", value);
    } 
    public void setPrimaryFingerPrint(String value){
      configData.put("PrimaryFingerPrint", value);
    } 
    public void setSecondaryFingerPrint(String value){
      configData.put("SecondaryFingerPrint", value);
    } 
    public void setDTDVersion(String value){
      configData.put("DTDVersion", value);
    } 
    public void setRequestName(String value){
      configData.put("RequestName", value);
    } 
    public void setResponseName(String value){
      configData.put("ResponseName", value);
   }
   
    public void setControlRequestName(String value){
      configData.put("ControlRequestName", value);
   }
   
    public void setControlResponseName(String value){
      configData.put("ControlResponseName", value);
   }

   public void setAESPassword(String value){
      configData.put("AESPassword", value);
   }
}
