/*
 * Sends one request to a host and turns the reply into a ResponseIF. processRequest picks a
 * converter manager from the module and net mode, and converts the request. It sends it over the
 * static comm shared through DispatcherBase, either as TCP text through a proxy or as HTTP bytes
 * with a SecurityManager. It then converts the reply, checks it against the request and builds the
 * response through the factory. For TCP it first pushes the request's host and port to the proxy,
 * and afterwards may ask the proxy which host and port answered. Errors leave as
 * DispatcherException, and several failure paths close the connection before throwing.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommArgs;
import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class OnlineProcessor
    extends DispatcherBase
    implements OnlineProcessorIF
{
   /**
    * Chooses the transport branch and the per-module settings: protocol manager, converter and
    * PersistConnection. The UNKNOWN default is replaced by every constructor.
    */
   private CommIF.Module   module = CommIF.Module.UNKNOWN;
   /**
    * Gates getHost together with the GetHost and GetPort flags of the TCPConnect configuration; it
    * starts true.
    */
   private boolean isGetHostEnabled = true;
   /**
    * Fixed at construction from netMode. When true, processRequest skips the order-number check,
    * the format check and AuthMID padding, and sends and receives raw bytes.
    */
   private boolean isPNS = false;

   //constructor used when CommManager is not loaded
   public OnlineProcessor(CommIF.Module module)
      throws DispatcherException
   {
      // Delegates with INTRANET and a new DispatcherFactory. It does not assign comm, so sends use
      // whatever the static DispatcherBase.comm already holds.
      this(module, NetMode.INTRANET, new DispatcherFactory());
   }

   public OnlineProcessor(CommIF.Module module, NetMode netMode, DispatcherFactoryIF factory)
      throws DispatcherException
   {
      this.netMode = netMode;
      this.module  = module;
      this.factory = factory;
      this.engineLogger = factory.getEngineLogger();
      // Only PNS_INTERNET counts as PNS; every other net mode takes the SLM processing path in
      // processRequest.
      isPNS = netMode.equals(NetMode.PNS_INTERNET);
   }

   /**
    * comm is static in DispatcherBase, so this constructor replaces the connection seen by every
    * OnlineProcessor, not just this one.
    */
   public OnlineProcessor(CommIF.Module module, NetMode netMode, CommManagerIF comm, DispatcherFactoryIF factory)
      throws DispatcherException
   {
      this.netMode = netMode;
      this.module  = module;
      this.factory = factory;
      this.engineLogger = factory.getEngineLogger();
      isPNS = netMode.equals(NetMode.PNS_INTERNET);

      // CommManager is loaded so, we can use it to connect
      DispatcherBase.comm = comm;
   }

   /*
      processRequest() - accepts a RequestIF object and sends a request 
      to the appropriate host. After a response has arrived this method 
      returns a ResponseIF object with the information from the response.
   */
   @Override
   public ResponseIF processRequest(RequestIF request)
      throws DispatcherException
   {
      try
      {
      // The version is resolved before any conversion and is handed to makeResponse at the end.
      String version = factory.getVersion(request, getCommModeString(module), false);
      // Runs before sending, so a host or port carried by the request is already on the proxy for
      // this send. It does nothing unless the module is TCP_CONNECT.
      setHost(request, module);

      ConverterManagerIF converterMgr = null;
      // PNS builds its converter with the net mode. Other modes first mark the request for SLM
      // processing, then build the converter with a null net mode.
      if(isPNS == true){
	  converterMgr = factory.makeConverterMgr(module, netMode);
      }else{
	  request.setProcessingSystem(SystemType.SLM, module);
	  converterMgr = factory.makeConverterMgr(module, null);
      }

      // convReqArgs carries both a text payload (getRequest) and a byte payload (getReqByteArray);
      // the branch below decides which one is sent.
      ConverterArgs convReqArgs = converterMgr.convertRequest(request);
      // Captured before sending so the reply can be matched against it; null turns the consistency
      // check off.
      String requestOrderNumber = getRequestOrderNumber(request);
      logRequestAndPayload(request, converterMgr);
      // Runs before validateAuthMID, so the logged AuthMID is the value before padding.
      logProtocolManager(request.getProtocolManager(module));

      String responsePayload = null;
      ConverterArgs cArgsFromResp = null;
      // TCP_CONNECT is tested before isPNS, so a PNS processor on TCP_CONNECT still takes this
      // text branch.
      if (module.equals(CommIF.Module.TCP_CONNECT))
      {
         // The TCP send uses the converted request string with a new SecurityManager built from
         // the module's protocol manager and config. completeTCPTransaction switches that
         // manager's protocol to TCP_CONNECT.
         responsePayload = 
             completeTCPTransaction(convReqArgs.getRequest(), 
				    new SecurityManager(request.getProtocolManager(module), getConfig()));
         cArgsFromResp = converterMgr.convertResponse(responsePayload);
      }
      else if (!isPNS && module.equals(CommIF.Module.HTTPS_CONNECT))
      {
         // Runs before sending. It pads the protocol manager's AuthMID in place and throws
         // INVALID_FIELD if it is unset.
         validateAuthMID( request);
         byte[] convB4Send = null;
         // getBytes() here and new String(...) below both use the platform default charset.
         convB4Send = convReqArgs.getRequest().getBytes();
         responsePayload = new String(completeHTTPTransaction(convB4Send, 
							      request.getProtocolManager(module)));
	 
        cArgsFromResp = converterMgr.convertResponse(responsePayload);
      }
      else if(isPNS == true){
	
	 byte[] buf = null;
	 // PNS sends the converter's byte array and converts the raw reply bytes. responsePayload
	 // stays null on this path, so makeResponse receives null raw data.
	 buf = completeHTTPTransaction(convReqArgs.getReqByteArray(), 
				       request.getProtocolManager(module));

	 cArgsFromResp = converterMgr.convertResponse(buf);	 
	 // Logged here from the bytes because no string payload exists on this path; non-PNS replies
	 // are logged later, after validation.
	 logResponseAndPayload(buf,  converterMgr);
      }

      Document respDoc = cArgsFromResp.getRespDoc();    
 
      // The format check applies only outside PNS; see validateResponse.
      if(!isPNS){
          String convWhenSend = convReqArgs.getFormat();
          String convWhenRecd = cArgsFromResp.getFormat();

          validateResponse(convWhenSend, convWhenRecd, converterMgr);
      }
 
      // The duplicate-field map found while converting the reply is passed on to the factory with
      // the parsed document.
      ResponseIF responseData = 
         makeResponse(respDoc, responsePayload, version,
                      cArgsFromResp.getDuplicateFields());        

      // The consistency check runs before getHost, so a mismatched reply never triggers the extra
      // proxy queries.
      checkForRequestResponseConsistency(requestOrderNumber, responseData);
      getHost(responseData, module);

      // The non-PNS payload is logged only after the format and consistency checks have passed.
      if(!isPNS){
          logResponseAndPayload(responsePayload, converterMgr);
       }

      // With PersistConnection off for this module and a comm manager loaded, the connection
      // closes after each successful transaction; otherwise it stays open for the next call.
      if (!getConfig().getBooleanField("PersistConnection", module) && factory.isCommManagerLoaded())
      {
          comm.close();
      }
      return responseData;
      }
      catch(DispatcherException de)
      {
         // DispatcherException passes through unchanged. RequestException is wrapped,
         // ConverterException goes through makeError, and anything else becomes UNKNOWN_ERROR with
         // its message.
         throw de;
      }
      catch(RequestException re)
      {
         throw new DispatcherException(re);
      }
      catch(ConverterException ce)
      {
         throw makeError(ce);
      }
      catch(Exception e)
      {
         throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, e.getMessage(), e);
      }
   }

   /**
    * Returns quietly when no order number was captured, or when the reply's MerchantOrderNumber
    * equals it. A reply without the field counts as "", so a NewTransaction without the field
    * matches such a reply. For example, request "A100" with reply "A101" fails. A
    * ResponseException leaves responseOrderNumber null, which always fails. On failure it closes
    * comm and throws TRANSACTION_INCONSISTENCY.
    */
   private void checkForRequestResponseConsistency(String requestOrderNumber, ResponseIF responseData)
      throws DispatcherException
   {
      if (requestOrderNumber == null)
      {
         return;
      }
      String responseOrderNumber = null;
      try
      {
         responseOrderNumber = responseData.getField("MerchantOrderNumber");
         if (responseOrderNumber == null)
         {
            responseOrderNumber = "";
         }
      }
      catch(ResponseException re)
      {
         responseOrderNumber = null;
      }
      if (responseOrderNumber != null && requestOrderNumber.equals(responseOrderNumber))
      {
         return;
      }
      comm.close();
      String errorMsg = "Request/Response inconsistency.";
      throw makeError(DispatcherIF.Error.TRANSACTION_INCONSISTENCY, errorMsg);
   }

   /**
    * Reads AuthMID from the module's protocol manager and rejects null with INVALID_FIELD. It
    * writes back the result of Utils.padLeft with '0' and width 10, which changes the request's
    * protocol manager in place. A RequestException while reading or writing is also reported as
    * INVALID_FIELD.
    */
   private void validateAuthMID(RequestIF request)
       throws DispatcherException
   {
       String curAuthMid = null;
       try{
	   curAuthMid = request.getProtocolManager(module).getAuthMID();
       }catch(RequestException re){
	   throw makeError(DispatcherIF.Error.INVALID_FIELD, re.getMessage(), re);
       }

       if(curAuthMid == null)
	  throw makeError(DispatcherIF.Error.INVALID_FIELD, "AuthMID must be set");	
       
       // Used only in the debug message: "1234" logs 6, and a value longer than 10 logs a negative
       // count.
       int numZeros = (10 - curAuthMid.length());
       engineLogger.debug("Adding "+numZeros+" zeros to the front of AuthMID: "+curAuthMid);  

       String padAuth = Utils.padLeft(curAuthMid, '0', 10);

       try{
          request.getProtocolManager(module).setAuthMID(padAuth);
       }catch(RequestException re){
	  throw makeError(DispatcherIF.Error.INVALID_FIELD, re.getMessage(), re);
       }

 
    }

   /**
    * Converts the reply bytes a second time with masking on, only to log the masked text and
    * document. It does nothing unless the e-commerce logger has debug enabled. A conversion
    * failure is only warned, so logging never fails the transaction.
    */
   private void logResponseAndPayload(byte[] responsePayload, ConverterManagerIF converterMgr)
      throws DispatcherException
   {
     Logger ecommerceLogger = factory.getECommerceLogger();
      if(!ecommerceLogger.isDebugEnabled())
      {
         return;
      }
      try
      {
	 ConverterArgs cArgsFromResp = null;
         cArgsFromResp = converterMgr.convertResponse(responsePayload, true);
	 ecommerceLogger.debug("["+cArgsFromResp.getMaskedResponse()+"]");
	 ecommerceLogger.debug("["+Utils.documentToXML(cArgsFromResp.getMaskedRespDoc())+"]");
      }
      catch(Exception e)
      {
         engineLogger.warn("Failed to convert the masked response.", e);
      }
   }

   /**
    * Returns the order number to check the reply against, or null to skip the check. It gives null
    * for PNS, for transaction types other than NewTransaction, and whenever reading the request
    * throws. That last case includes a null transaction type, which throws on equals.
    */
   private String getRequestOrderNumber(RequestIF request)
   {
      if (isPNS)
      {
         return null;
      }
      String requestOrderNumber = null;
      try
      {
         String transType = request.getTransactionType();
         if (!transType.equals("NewTransaction"))
         {
            return null;
         }
         requestOrderNumber = request.getField("MerchantOrderNumber");
         if(requestOrderNumber == null)
         {
            //MerchantOrderNumber is an optional field, so its possible that we in
            //fact wont have it in request. Regardless since this is a NewTransaction,
            //we need to set requestOrderNumber so we can be sure we can do a match, if response
            //happens to have MerchantOrderNumber
            requestOrderNumber = "";
         }
      }
      catch(Exception e)
      {
         return null;
      }
      return requestOrderNumber;
   }

   /**
    * Wraps a ResponseException from the factory as CONVERTER_ERROR; the message text includes that
    * error code.
    */
   private ResponseIF makeResponse(Document respDoc, 
			    	              String rawData, 
				              String version,
	                                      BooleanMap duplicateFields) 
      throws DispatcherException
   {
      ResponseIF responseData = null;
      try
      {
         responseData = factory.makeResponse(respDoc, rawData, version, duplicateFields);
      }
      catch (ResponseException re)
      {
         StringBuffer msg = new StringBuffer();
         msg.append("Exception converting the request: ").append(DispatcherIF.Error.CONVERTER_ERROR);
         throw makeError(DispatcherIF.Error.CONVERTER_ERROR, msg.toString(), re);
      }
      return responseData;
   }

   /*
      setHost() - for TCPConnect, sends the host and port set in the
      request to the proxy as comm parameters.
   */
   private void setHost(RequestIF request, CommIF.Module module)
      throws DispatcherException
   {
      // Only TCP_CONNECT goes through the proxy, so other modules have nothing to set.
      if (!module.equals(CommIF.Module.TCP_CONNECT))
      {
         return;
      }
      String host = request.getHost();
      if (host != null)
      {
         // Host "hostA" becomes the payload "!HhostA\r"; a port uses the "!P" prefix the same way.
         setCommParameter("host", "!H", host, module);
      }
      String port = request.getPort();
      if (port == null)
      {
         return;
      }
      setCommParameter("port", "!P", port, module);
   }

  /*getCommParameter() - 
    This will send a getParameter request to the proxy to retrieve the host or port
    that was used during the last request. If there is a proxy error, then a
    DispatcherException will be thrown; if the request could not be sent, null is
    returned, otherwise this will return the host or port.
  */
   private String getCommParameter(String name, 
                                   String payload,
				   CommIF.Module module)
      throws DispatcherException
   {
      SecurityManagerIF manager = null;
      String  receive = null;
      try
      {
         manager = factory.makeSecurityManager(module);
         receive = completeTCPTransaction(payload, manager);
      }
      catch(DispatcherException ce)
      {
         // Any DispatcherException from building the security manager or from the send is logged
         // here and turned into null. That includes the one raised for a reply starting "!e".
         engineLogger.error("Communication exception was caught while sending get " + name + " request.");
         return null;
      }
      // A reply starting "T1" is fatal here as PROXY_EXCEPTION, while setCommParameter returns
      // quietly on the same reply.
      if (receive.startsWith("T1"))
      {
         throw new DispatcherException(DispatcherIF.Error.PROXY_EXCEPTION, 
              "Spectrum is not configured to use the Proxy. GetHost and GetPort only work with the proxy. Disable GetHost and GetPort in the configuration file.");
      }
      // An unexpected prefix is only warned, and its text is still returned below.
      if (!(receive.startsWith("!h") || receive.startsWith("!p")))
      {
         warn("Unexpected response from the proxy while trying to get the " + name);
         warn("Response was: " + receive);
      }
      // Drops the two-character prefix and surrounding whitespace: "!hhostA\r" gives "hostA".
      return receive.substring(2).trim();  
   }

   /*setCommParameter() - 
     build a setParameter request and send it to the proxy. A response that
     does not echo the request is logged.
   */
   private void setCommParameter(String name, String text, String value, CommIF.Module module)
      throws DispatcherException
   {
      // The payload is the prefix, the value and a carriage return. A reply starting with the same
      // prefix counts as an echo of the request.
      StringBuffer payload = new StringBuffer();
      payload.append(text);
      payload.append(value);
      payload.append("\r");
      String receive = null;
      StringBuffer msg = new StringBuffer();
      msg.append("Setting the comm parameter: ").append(payload.toString());
      engineLogger.debug(msg.toString());
      SecurityManagerIF manager = factory.makeSecurityManager(module);
      receive = completeTCPTransaction(payload.toString(), manager);
      // A "T1" reply is accepted silently. Any other reply that does not echo the prefix is only
      // logged at info, so a failed set never stops the transaction.
      if(receive.startsWith("T1"))
      {
         return;
      }
      else if (!receive.startsWith(text))
      {
         msg = new StringBuffer();
         msg.append("Bad response for set ").append(name).append(" ").append(receive);
         engineLogger.info(msg.toString());
      }               
      return;
   }

   /**completeTCPTransaction()
    *A very simple method just for TCPConnect
    *This method will allow the caller to pass in a 
    *TCPTransaction payload, sends it, then returns the response back.
    */
   private String completeTCPTransaction(String payload, SecurityManagerIF man) 
      throws DispatcherException
   {
      // Changes the passed security manager by setting its protocol to TCP_CONNECT. Reply bytes
      // become a String in the default charset. A reply starting "!e" goes to
      // handleProxyException, which closes comm and always throws, so such a reply is never
      // returned. A CommException maps through makeError.
      CommArgs cArgs = new CommArgs();
      man.setSecurityManagerProtocol(CommIF.Module.TCP_CONNECT);
      cArgs.setData(payload);

      cArgs.setSecurityMan(man);
      String receive = null;
      try
      {
         cArgs = comm.completeTransaction(cArgs);
         receive = new String(cArgs.getData());
         if (receive.startsWith("!e"))
         {
            handleProxyException(receive);
         }
      }
      catch(CommException ce)
      {
         throw makeError(ce);
      }
      return receive;
   }

   private byte[] completeHTTPTransaction(byte[] bytePayload, ProtocolManager pManager)
      throws DispatcherException
   {
	 
      // Each call builds a fresh SecurityManager from the protocol manager and the current config,
      // and also sends the protocol manager itself. The reply bytes are returned unchanged.
      CommArgs cArgs = new CommArgs();
      cArgs.setData(bytePayload);
      cArgs.setSecurityMan(new SecurityManager(pManager, getConfig()));
      cArgs.setProtocolMan(pManager);
      CommArgs responseCArgs = null;
      
      try
      {
         responseCArgs = comm.completeTransaction(cArgs);
      }
      catch(CommException ce)
      {
         throw makeError(ce);
      }
      return responseCArgs.getData();
   }

   /**
    * Always throws, and closes comm first. It splits the text after the two-character prefix on
    * carriage returns: field 0 is the kind, field 1 the message, and fields 2 and 3 the host and
    * port. For example, "!eProxyRequestTimeout\r\rhostA\r443" yields PROXY_TIMEOUT_TO_STRATUS with
    * host "hostA" and port "443", both named in the message.
    */
   private void handleProxyException(String received)
      throws DispatcherException 
   {
      comm.close();
      String[] info = received.substring(2).split("\r");
      String exMessage = null;
      // "UNKNOWN" fills the timeout message when no host field exists. It is reset to null before
      // makeError, so the error carries no host.
      String hostTimeout = "UNKNOWN";
      String portTimeout = null;
      if (info.length > 2)
      {
         hostTimeout = info[2];
      }
      if(info.length > 3)
      {
         portTimeout = info[3];
      }

      DispatcherIF.Error retError = DispatcherIF.Error.PROXY_EXCEPTION;
      if (info[0].equals("ProxyRequestTimeout"))
      {
         retError = DispatcherIF.Error.PROXY_TIMEOUT_TO_STRATUS;
         StringBuffer msg = new StringBuffer();
         msg.append("The Spectrum Proxy ");
         msg.append("failed to receive a response from host \"");
         msg.append(hostTimeout);
         if (portTimeout != null)
         {
            msg.append(" and port ").append(portTimeout);
         }
         msg.append("\".");
         exMessage = msg.toString();
      }
      // Any kind other than a timeout uses field 1 as its message, or a generic text when that
      // field is empty or absent. split drops trailing empty strings, so "!eX\r" yields a single
      // field.
      if (exMessage == null)
      {
         if (info.length < 2 || info[1].length() == 0)
         {
            exMessage = "An unknown exception was thrown by the proxy."; 
         }
         else
         {
            exMessage = info[1];
         }
      }
      if (hostTimeout.equals("UNKNOWN"))
      {
         hostTimeout = null;
      }
      throw makeError(retError, exMessage, hostTimeout, portTimeout);
   }

   /**
    * Converts the request a second time with masking on, only to log the masked text and document.
    * It runs only with debug enabled, and failures are only warned.
    */
   private void logRequestAndPayload (RequestIF request, ConverterManagerIF converterMgr)
      throws DispatcherException
   {
      Logger ecommerceLogger = factory.getECommerceLogger();
      if(!ecommerceLogger.isDebugEnabled())
      {
         return;
      }
      try
      {
         ConverterArgs cArgs = converterMgr.convertRequest(request, true);
         ecommerceLogger.debug("[" + cArgs.getMaskedRequest() + "]");
         ecommerceLogger.debug("["+Utils.documentToXML(cArgs.getMaskedReqDoc())+"]");
      }
      catch(Exception e)
      {
         engineLogger.warn("Failed to convert the masked request.", e);
      }
   }

   /**
    * Uses a local logger from the factory that shadows the field. It logs only when the protocol
    * manager exists, its logToDebug flag is on and debug is enabled. The two passwords are shown
    * as "********", or as null when unset.
    */
   private void logProtocolManager(ProtocolManager pMan)
      throws DispatcherException
   {
      // Only debug if logging is on and PM has logging on
      Logger engineLogger = factory.getEngineLogger();
      if(pMan == null || !pMan.isLogToDebug() || !engineLogger.isDebugEnabled())
      {
         return;
      }      
      StringBuffer buffer = new StringBuffer();
      buffer.append("ProtocolManager data is: ");
      buffer.append(newline);
      buffer.append(makeNameValuePairString("\tAuthMID", pMan.getAuthMID()));
      buffer.append(makeNameValuePairString("\tAuthTID", pMan.getAuthTID()));
      buffer.append(makeNameValuePairString("\tUserName", pMan.getUserName()));
      // passwords are masked so they never reach the log
      buffer.append(makeNameValuePairString("\tUserPassword", pMan.getUserPassword() == null ? null : "********"));
      buffer.append(makeNameValuePairString("\tProxyUserName", pMan.getProxyUserName()));
      buffer.append(makeNameValuePairString("\tProxyPassword", pMan.getProxyPassword() == null ? null : "********"));
      engineLogger.debug(buffer.toString());
      return;
   }

   /**
    * Works only for TCP_CONNECT with isGetHostEnabled. When the TCPConnect config asks for it, it
    * queries the proxy for the host and port that answered and stores them on the response. A
    * failed query gives null, which is stored as is. A ConfiguratorException becomes
    * INITIALIZATION_ERROR.
    */
   private void getHost(ResponseIF responseData, CommIF.Module module)
  	 throws DispatcherException
   {
      if(!module.equals(CommIF.Module.TCP_CONNECT) || !isGetHostEnabled)
      {
          return;
      }
      try {
         // if the proxy is being used then we need to make a getHost
         // call to find out what machine responded first, if we
         // made a sethost this will still be what is used.
         if (getConfig().getTCPConnect().isGetHostSet())
         {
            String host = getCommParameter("host", "!h\r", module);
            factory.responseToImpl(responseData).setHost(host);
         }
            
         if (getConfig().getTCPConnect().isGetPortSet())
         {
            String port = getCommParameter("port", "!p\r", module);
            factory.responseToImpl(responseData).setPort(port);
         }
            
      } catch(ConfiguratorException ce) {
         throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ce.getMessage(), ce);
      }
   }

   /**
    * Asks the converter whether the format received matches the format sent. On a mismatch it
    * closes comm and throws NO_RESPONSE_RECEIVED_ERROR, passing false to makeError; on a match
    * nothing changes.
    */
   private void validateResponse(String convWhenSend, String convWhenRecd, ConverterManagerIF converterMgr)
      throws DispatcherException
   {  
      // See if the received message matches the one that was sent
      boolean validResp = converterMgr.messageMatches(convWhenSend, convWhenRecd);
      if (!validResp)
      {
         comm.close();
	 String errorMsg = "No response was received. The request may or may not have succeeded.";
         throw makeError(DispatcherIF.Error.NO_RESPONSE_RECEIVED_ERROR, errorMsg, false);
      }
   }

}
