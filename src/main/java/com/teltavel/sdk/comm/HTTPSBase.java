/*
 * Provides the shared base for modules that send request bytes as an HTTPS POST and return the
 * response body, with at most getMaxConnections() transactions running at once.
 * completeTransaction() waits for a free slot, runs the subclass's completeTransactionImpl(), then
 * wakes waiting callers. A subclass builds an HttpClient and binds "https" to the shared socket
 * factory through resetProtocol(). It then builds the POST with createMethod(), runs it with
 * doRequest(), and checks the result with handleResponse(). The socket factory, lastUsedClient and
 * lastConnectFailed are static, so every instance shares them.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

abstract public class HTTPSBase extends ModuleBase {
	
	/**
	 * Becomes the path of every POST built by createMethod(); the host comes from the client's
	 * host configuration.
	 */
	protected String authorizationURI;
	protected int timeOutSecs;
	protected String contentType;
	protected String proxyHost;
	protected int proxyPort;
	protected String proxyAuthScheme;
	protected String[] connectFailRetryExceptions;
	
	private final static int timeOutSecsDefault = 90;
	private static final int proxyPortDefault = 0;
	private static final String proxyAuthSchemeDefault = null;

    protected static HttpClient lastUsedClient = null;
	protected static boolean lastConnectFailed = false;
	
	/**
	 * currThreads counts callers inside completeTransactionImpl() and waitingThreads counts
	 * callers blocked in wait(); both change only while holding syncThreads.
	 */
	protected int currThreads = 0;
	protected Object syncThreads = new Object();
	protected int waitingThreads = 0;
	
	/**
	 * This one factory is registered globally as the "https" protocol by resetProtocol(), so each
	 * instance's getVerifyHost() setting applies to all clients.
	 */
	protected static StrictSSLProtocolSocketFactory socketFactory = null;
	
	public HTTPSBase( ConfiguratorIF configurator, Logger logger, String moduleName ) throws CommException {
		super( configurator, logger, moduleName );

		// Created by the first instance; each later instance sets its own getVerifyHost() on it, as
		// every client uses the one factory.
		synchronized (HTTPSBase.class){
			if (socketFactory == null){
				socketFactory = new StrictSSLProtocolSocketFactory(logger, getVerifyHost());
			}
			else {
				socketFactory.setVerifyHostname(getVerifyHost());
			}
		}
	}
	
	/**
	 * A null value falls back to 90 seconds.
	 */
	public void initTimeOutSecs( Integer timeOutSecs ){
		if (timeOutSecs != null){
			this.timeOutSecs = timeOutSecs;
		}
		else {
			this.timeOutSecs = timeOutSecsDefault;
		}
	}
	
	public void initAuthorizationURI( String authorizationURI ){
		this.authorizationURI = authorizationURI;
	}
	
	public void initProxyHost( String proxyHost ){
		this.proxyHost = proxyHost;
	}
	
	/**
	 * A null value gives port 0.
	 */
	public void initProxyPort( Integer proxyPort ){
		if (proxyPort != null){
			this.proxyPort = proxyPort;
		}
		else{
			this.proxyPort = proxyPortDefault;
		}
	}
	
	public void initContentType( String contentType ){
		this.contentType = contentType;
	}
	
	public void initProxyAuthScheme( String proxyAuthScheme ){
		if (proxyAuthScheme != null){
			this.proxyAuthScheme = proxyAuthScheme;
		}
		else
			this.proxyAuthScheme = proxyAuthSchemeDefault;
	}
		
	/**
	 * Obtains the timeout value, in seconds, used in http connections for this module.
	 * @return the timeout value.
	 */
	
	public int getTimeOutSecs(){
		return this.timeOutSecs;
	}
	
	/**
	 * Re-registers the protocol using the client's current host and port.
	 */
	protected void resetProtocol( HttpClient client ){
		HostConfiguration hostConfig = client.getHostConfiguration();
		resetProtocol(client,hostConfig.getHost(),hostConfig.getPort());
	}
	
	protected void resetProtocol( HttpClient client, String host, int port ){
		// The Protocol registry is static in commons-httpclient, so replacing "https" affects
		// every client that looks it up, and the given port becomes its default port.
		Protocol.unregisterProtocol( "https" );
		Protocol https = new Protocol( "https", socketFactory, port );
		Protocol.registerProtocol( "https", https );
		HostConfiguration hostConfig = client.getHostConfiguration();
		hostConfig.setHost(host, port, https);
		client.setHostConfiguration(hostConfig);
	}
	
	/**
	 * Configures authentication preferences.
	 * @param clientParams the client parameters to update
	 * @param value the proxy authentication scheme name (BASIC, DIGEST or NTLM)
	 */
	protected void setProxyAuthScheme( HttpClientParams clientParams, String value ){
		// A null or unrecognised name leaves the list empty, and the empty list is still set;
		// matching ignores case, so "ntlm" gives [NTLM].
		List authPrefs = new ArrayList();
		if (value != null){
		  if (value.equalsIgnoreCase("BASIC")){
		  	authPrefs.add( AuthPolicy.BASIC );
		  }
		  else if (value.equalsIgnoreCase("DIGEST")){
		  	authPrefs.add( AuthPolicy.DIGEST );
		  }
		  else if (value.equalsIgnoreCase("NTLM")){
		    authPrefs.add( AuthPolicy.NTLM );
		  }
		}
		clientParams.setParameter( AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs );
	}

	protected PostMethod createMethod( HttpClient httpClient, CommArgs request ) throws CommException{
	    PostMethod method = null;
	    MimeHeader mimeHeader = null;

	    ProtocolManager pman = request.getProtocolMan();
	    byte[] reqData = request.getData();
	    String host = httpClient.getHostConfiguration().getHost();
	    
	    try {
	        mimeHeader = new MimeHeader(logger);
			// The URI carries only the host; setPath() then replaces the path with
			// authorizationURI.
			method = new PostMethod("https://" + host );
			method.setPath( authorizationURI );
			// A null payload fails here, before any header or credential is set.
			if (reqData != null){
	            mimeHeader.populateMimeHeaders(method, host, pman, Integer.toString(reqData.length));
				String proxyUser = 	pman.getProxyUserName();
				String proxyPass = pman.getProxyPassword();
				// Proxy credentials are added only for a non-empty user name. A null password
				// becomes "", and the scope is the configured proxy host and port in any realm.
				if ((proxyUser != null) && (proxyUser.length() > 0)){
					if (proxyPass == null)
						proxyPass = "";
					HttpState state = httpClient.getState();
					state.setProxyCredentials(new AuthScope(proxyHost,proxyPort,AuthScope.ANY_REALM),
							new NTCredentials(proxyUser,proxyPass,host,""));
					httpClient.setState(state);
				}
			}
			else{
				throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "Failed to create httpclient method" );
			}
		} 
  	    catch (CommException ex){
			throw ex;
  	    }

		try {
			method.setRequestEntity( new ByteArrayRequestEntity( request.getData() ) );
		}
		catch (Exception ex){
			throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "Failed to add payload", ex );
		}

		method.setDoAuthentication(true);
		return method;
	}
	
	/**
	 * @throws CommException  
	 */
	
	protected void evaluateResponse( int respCode, String respStr, PostMethod method ) throws CommException {

	  // Process the response.  A gateway error or any other non-200 response code
	  // is raised further up as an exception.
	  	if (respCode == 412){
	  		// An error of some sort occurred on the gateway side, get the error code and
	  		// string from the return header, then throw a GATEWAY_FAILURE.
	  		Header errorCodeHdr = method.getResponseHeader("Error-Code");
	  		
			// For a 412, an Error-Code header value of 27 with Error-Reason "bad" gives "Gateway
			// error code 27: bad" and external error 27. Without a nonzero Error-Code,
			// Error-Reason is not read, the message is respStr, and the external error is 412.
			String errorCodeStr = null;
			int errorValue = 0;
			CommException ex = null;
			String errorStr = null;
			Header errorStrHdr = null;
			
			if (errorCodeHdr != null){
		  		errorCodeStr = errorCodeHdr.getValue();
			}
			if (errorCodeStr != null){
				errorValue = Integer.parseInt( errorCodeStr );
			}
			if (errorValue != 0){
		  		errorStrHdr = method.getResponseHeader("Error-Reason");
			}
			if (errorStrHdr != null){
				errorStr = errorStrHdr.getValue(); 
			}
			if (errorStr != null){
				ex= new CommException( CommIF.Error.GATEWAY_FAILURE, "Gateway error code " + errorValue + ": " + errorStr ); 
			}
			else{
				ex = new CommException( CommIF.Error.GATEWAY_FAILURE, respStr );
			}
				
			if (errorValue != 0)
				ex.setExternalError( errorValue );
			else
				ex.setExternalError( respCode );
			
			throw ex;
	  	} 
	  	else if (respCode != 200) {
	  		// Every code other than 200 and 412, including 201 or 204, fails with the HTTP code as
	  		// the external error.
	  		CommException ex = new CommException( CommIF.Error.HTTPS_FAILURE, respStr );
	  		ex.setExternalError( respCode );
  			throw ex;
	  	}
	}		
	
	protected byte[] handleResponse( PostMethod method, int respCode ) throws CommException {
		byte[] respStr = null;
		
		// A body that cannot be read is treated as empty, except on a 200, where it fails the call.
		try {
			respStr = method.getResponseBody();
		} catch( Exception ex ){
			if (respCode == 200)
				throw new CommException( CommIF.Error.READ_FAILURE, "Failed to read the response body", ex );
		}
		
		// This text becomes the exception message if evaluateResponse() rejects the code.
		String holder = "HTTP response code " + respCode;
		
		if (respStr != null){
			holder += ": " + new String(respStr);
		}
		else
			respStr = new byte[0];

		// A response code of 0 skips evaluation, and the body, or an empty array, is returned as
		// is.
		if (respCode > 0){
			evaluateResponse( respCode, holder, method );
		}
		
		return respStr;
	}	

	  /////////////////////////////////////////////////////////////////////////////////////////
	  //
	  //  Actually perform HTTP method.
	  //

	protected int doRequest( PostMethod method, HttpClient httpClient ) throws CommException,SocketTimeoutException {
		int respCode = 0;
		Throwable ex = null;

		try {
			// A SocketTimeoutException is rethrown unchanged so the caller can map it to
			// READ_TIMEOUT. Every other failure is wrapped below.
			respCode = httpClient.executeMethod( method );
		} catch( SocketTimeoutException e ){
			throw e;
		} catch( IOException e ){
			ex = e;
		} catch (Throwable e) {
			ex = e;
		}
		
		if (ex != null){
			CommIF.Error err = CommIF.Error.UNKNOWN_FAILURE;
						
  			// The classes are compared exactly, so a subclass of these exceptions falls through to
  			// UNKNOWN_FAILURE.
  			if (ex.getClass().equals( UnknownHostException.class ) ||
  			    ex.getClass().equals( NoRouteToHostException.class ) ||
  			    ex.getClass().equals( ConnectException.class )) {
    			err = CommIF.Error.CONNECT_FAILURE;
    		}
  			else if (ex.getClass().equals( SSLPeerUnverifiedException.class ) ||
  			    	 ex.getClass().equals( SSLHandshakeException.class )) {
  				err = CommIF.Error.TRUST_FAILURE;
    		} 
  				
  			throw new CommException( err, ex.getClass().getName() + ": " + ex.getMessage(), ex );
		}	

		return respCode;
	}
	
	protected abstract CommArgs completeTransactionImpl( CommArgs request ) throws CommException;

	public CommArgs completeTransaction( CommArgs request ) throws CommException {

		CommArgs retval = null;
		synchronized(syncThreads){
			// Capacity is checked again after every wakeup. An interrupt ends the wait with a
			// CommException, and the slot is not taken.
			while (this.atCapacity()){
				try {
					waitingThreads++;
					syncThreads.wait();
				}
				catch (InterruptedException ex){
					Thread.currentThread().interrupt();
					throw new CommException( CommIF.Error.UNKNOWN_FAILURE, "Interrupted while waiting for a connection", ex );
				}
				finally {
					waitingThreads--;
				}
			}
			currThreads++;
		}
		// The slot is released in finally, so a failing completeTransactionImpl() still frees it
		// for waiting callers.
		try {
			retval = this.completeTransactionImpl( request );
		} finally {
			int eligible = 0;
			synchronized(syncThreads){
				// Guards against a negative count. Worked example with max 4 and 5 waiting
				// callers: when a caller leaves and 2 are still running, eligible is min(4-2, 5) =
				// 2, then capped to 1 because others are running. When the last caller leaves,
				// eligible is min(4, 5) = 4 notifies.
				if (currThreads > 0){
					currThreads--;
					// How many threads are eligible to be notified?
					eligible = this.getMaxConnections() - currThreads;
					if (eligible < 0) 
						eligible = 0;
					eligible = (eligible < waitingThreads) ? eligible : waitingThreads;
					// Notify only a single thread while other threads are still running
					if ((currThreads > 0) && (eligible > 0))
						eligible = 1;
				}
				// notify() wakes one waiter per pass; a woken waiter that finds the pool full
				// again goes back to waiting.
				while (eligible-->0){
					syncThreads.notify();
				}
			}
		}
		return retval;
	}
	
	/**
	 * Returns true when one more transaction would exceed the limit. With max 3 it is true while 3
	 * are running, and with max 0 it is always true.
	 */
	private boolean atCapacity(){
	    if (currThreads+1 > this.getMaxConnections()){
	    	return true;
	    }
	    return false;
	}
}
