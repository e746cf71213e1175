package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

/**
 * Keeps one HttpClient per batch UID, from the header record through the trailer, so all records
 * of a batch share one connection. Cookies from the header response are replayed on the later
 * records.
 */
public class HTTPSBatch extends HTTPSBase implements 
OnlineIF {

  // Store a reference to the http client associated with a batch UID, so that we can find the correct client
  // in the case where we are in the middle of a batch transaction.
  private Map batchList = Collections.synchronizedMap(new HashMap());
  /**
   * Set-Cookie elements from each batch's header response, keyed by batch UID.
   */
  private Map cookieList = Collections.synchronizedMap(new HashMap());
  
  /**
   * Constructor is invoked via the framework, which uses introspection to locate this specific 
   * constructor.
   * @throws CommException
   * @comm.configOption authorizationURI
   */
  
  public HTTPSBatch( ConfiguratorIF configurator, Logger logger ) throws CommException, ConfiguratorException {

	super( configurator, logger, "HTTPSConnect" );

	if ((authorizationURI == null) || (authorizationURI.length() == 0)){
	  throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "AuthorizationURI in HTTPSConnectConfig.xml must be set" );
	}

    if (this.getMaxConnections() == 0){
    	throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "MaxConnections must be greater than 0" );
    }
    else {
      logger.debug("\n" + Utils.getMethodReturnValues(this, "get"));
    }
  }
  
	/**
	 * A header record gets a new client, stored under its batch UID. Other records look theirs up,
	 * and an unknown UID yields null. The trailer's mapping is removed after its lookup, so the
	 * trailer still gets the batch's client.
	 */
	public HttpClient determineClient( CommArgs request ) throws SocketException {
		HttpClient retval = null;

		ProtocolManager protoMan = request.getProtocolMan();
		String host = getHost();
		int port = getPort();

		if (protoMan.isPNSBatchHeader()) {
			// Reuses the host and port of the last client when one is recorded and the last
			// connect did not fail; otherwise the configured host and port apply.
			if (!lastConnectFailed && lastUsedClient != null) {
				HostConfiguration config = lastUsedClient.getHostConfiguration();
				host = config.getHost();
				port = config.getPort();
			}
			retval = getHttpClient( host, port, proxyHost, proxyPort, protoMan.getProxyUserName());
			batchList.put( protoMan.getPNSBatchUID(), retval );
		}	
		else {
			retval = (HttpClient)batchList.get( protoMan.getPNSBatchUID() );
		}
		
		if (protoMan.isPNSBatchTrailer()) {
			batchList.remove(protoMan.getPNSBatchUID());
		}
		
		return retval;
	}

	public boolean isActiveBatch(String batchID) {
		return (batchList.get(batchID) != null);
	}

	  /**
	  * Constructs a new instance of HttpClient, configured w/ all the required connection params.
	  * @throws SocketException 
	  */
	
	protected HttpClient getHttpClient( String hostname, int portnum, String proxyHost, int proxyPort, String proxyUserName ) throws SocketException, IllegalStateException {

	    // Create a new httpclient instance for this batch.

		HttpClient httpClient = new HttpClient();
		// Replaces the global https protocol with one bound to this host and port.
		resetProtocol( httpClient, hostname, portnum );
		
		HostConfiguration hostConfig = httpClient.getHostConfiguration();
		if (proxyHost != null){
			hostConfig.setProxy( proxyHost, proxyPort );
		}

		/**
		 * A simple (single connection) connection manager is used to support batch transactions.
		 */
		SimpleHttpConnectionManager conman = new SimpleHttpConnectionManager();
		httpClient.setHttpConnectionManager(conman);

		HttpConnectionManagerParams conParms = httpClient.getHttpConnectionManager().getParams();
		// Seconds to milliseconds, e.g. 90 s gives 90000 ms for both connect and read.
		conParms.setConnectionTimeout( this.getTimeOutSecs() * 1000 );
		conParms.setSoTimeout( this.getTimeOutSecs() * 1000 );

		// One connection per client; the linger value controls the maximum time the Socket close() method
		// will wait before forcibly closing the TCP connection.
		conParms.setDefaultMaxConnectionsPerHost(1);
		conParms.setMaxTotalConnections(1);
		conParms.setLinger(getCloseLingerSecs());

		httpClient.getHttpConnectionManager().setParams(conParms);

		HttpClientParams clientParams = httpClient.getParams();
		// Preemptive proxy authentication applies whenever a proxy user name is given, even if no
		// scheme is configured.
		if (proxyUserName != null) { 
			if (proxyAuthScheme != null) {
				setProxyAuthScheme(clientParams, proxyAuthScheme);
			}
			clientParams.setAuthenticationPreemptive(true);
		}
		
		// Never retries, so a failed record is not resent automatically.
		HttpMethodRetryHandler myretryhandler = new HttpMethodRetryHandler() {
		    public boolean retryMethod( HttpMethod method, IOException exception, int executionCount ) {
		    	logger.debug("Retry handler got exception: " + exception.getClass().getName());
		        return false;
		      }
		};
		
	    clientParams.setParameter(HttpMethodParams.RETRY_HANDLER, myretryhandler);	
		
		httpClient.setParams( clientParams );
		
		return httpClient;
	}

	@Override
	protected CommArgs completeTransactionImpl(CommArgs request)
	throws CommException {	
		CommArgs response = null;
		HttpClient httpClient = null;
		int respCode = 0;
		byte[] respStr = null;
		PostMethod method = null;

		ProtocolManager protoMan = request.getProtocolMan();
		// Required because batch header, trailer and UID all come from the protocol manager.
		if (protoMan == null) {
			throw new CommException(
					CommIF.Error.INITIALIZATION_FAILURE,
					"Protocol manager is a required for call to HTTPSBatch.completeTransaction()");
		}
		
		try {
			httpClient = determineClient( request );
		} catch (Exception ex) {
			String message = "Got exception: " + ex.getClass().getName() + " with message: " + ex.getMessage();
			throw new CommException(
					CommIF.Error.INITIALIZATION_FAILURE, message
					+ "\nFailed to create httpclient", ex);
		}
		// A record other than a header has a client only while its batch is open.
		if (httpClient == null) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
					"No open batch for batch UID " + protoMan.getPNSBatchUID());
		}

		// need to sync since we are going to hold onto the client during execution
		synchronized (httpClient) {
			method = createMethod(httpClient, request);
			method.setRequestHeader("Stateless-Transaction", "false");

			// set keep alive values for increasing connection re-use
			if (!protoMan.isPNSBatchTrailer()) {
				method.setRequestHeader("Connection", "Keep-Alive, Persistent");
			}

			if (protoMan.isPNSBatchHeader())
				method.setRequestHeader("Header-Record", "true");
			
			// Cookies saved from this batch's header response are sent on the other records, all in
			// one Cookie header. The trailer takes them out of the list, whether or not it succeeds.
			if ( !protoMan.isPNSBatchHeader() ) {
				
				// Include the cookie on all but the header
				HeaderElement[] cookies = (HeaderElement[])(protoMan.isPNSBatchTrailer()
						? cookieList.remove( protoMan.getPNSBatchUID() ) : cookieList.get( protoMan.getPNSBatchUID() ));
				if (cookies != null) {
					String cookieStr = "";
					for (int i=0; i<cookies.length; i++) {
						cookieStr += ((i > 0) ? "; " : "")
								+ cookies[i].getName() + "=" + cookies[i].getValue();
					}
					method.setRequestHeader("Cookie", cookieStr);
				}

			}
			
			try {
				logger.debug("Sending " + request.getData().length
						+ " bytes to "
						+ httpClient.getHostConfiguration().getHost() + ":"
						+ httpClient.getHostConfiguration().getPort());
				respCode = doRequest(method, httpClient);
			} catch (Exception e) {
				logger.warn("Failed using host: " + httpClient.getHostConfiguration().getHost() + ":" + httpClient.getHostConfiguration().getPort() );
				if (e instanceof CommException)
					throw (CommException) e;
				else if (e instanceof java.net.SocketTimeoutException) {
					throw new CommException(
							CommIF.Error.READ_TIMEOUT, e.getMessage(), e);
				}
				throw new CommException(CommIF.Error.UNKNOWN_FAILURE,
						e.getMessage(), e);
			}
	
			respStr = handleResponse(method, respCode);

			// Runs after handleResponse, so cookies are stored only when the header record got a
			// 200.
			if (protoMan.isPNSBatchHeader()) {
				Header setCookieHeader = method.getResponseHeader("Set-Cookie");
				HeaderElement[] cookies = null;
				if ( setCookieHeader != null ) {
					cookies = setCookieHeader.getElements();
					if ((cookies != null) && (cookies.length > 0)) {
						cookieList.put( protoMan.getPNSBatchUID(), cookies );
					}
				}
			}
			
			if (protoMan.isPNSBatchTrailer()) {
				cookieList.remove( protoMan.getPNSBatchUID() );
			}

			logger.debug("Received "
					+ respStr.length
					+ " bytes from: "
					+ httpClient.getHostConfiguration().getHost()
					+ ":"
					+ httpClient.getHostConfiguration().getPort());
			response = new CommArgs();
			response.setData(respStr);

		} // sync block

		return response; 
	}

	@Override
	public void close() throws CommException {
	}
}
