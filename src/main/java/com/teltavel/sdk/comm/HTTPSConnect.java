package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * HTTPSConnect loads https configuration information, creates the slave batch module, and connects to a single URL using the apache http client library.
 * 
 */

public class HTTPSConnect extends HTTPSBase implements OnlineIF 
{
	private String failOverHost;
	private int    failOverPort;
	private long   failOverDurationSecs;

	private static final int failOverPortDefault = 443;
	private static final int failOverDurationSecsDefault = 120;
	/**
	 * These three fields are static, so every HTTPSConnect instance shares the same primary
	 * client, failover client and failover start time; a failover switch made by one instance is
	 * seen by all.
	 */
	private static HttpClient primaryClient = null;
	private static HttpClient  failOverClient = null;
	/**
	 * Zero means the failover window is not running; any positive value is the time in
	 * milliseconds when traffic moved to the failover host.
	 */
	private static long        failOverStart = 0;
	protected static HTTPSBatch batchModule;
	/**
		HTTPSConnect constructor
		@param configurator Configurator object to load configuration information
		@param logger - Logger object for logging
		@throws ConfiguratorException
		@throws CommException
	*/
	public HTTPSConnect(ConfiguratorIF configurator, Logger logger) throws CommException, ConfiguratorException
	{
		super(configurator,logger,"HTTPSConnect");
		
		if (this.authorizationURI==null || this.authorizationURI.length()==0)
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"AuthorizationURI in HTTPSConnectConfig.xml must be set");
		
		// Both the per-host and the total pool limits of each HttpClient are set from this value,
		// so zero would leave no usable connection.
		if ( getMaxConnections()==0)
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"MaxConnections must be greater than 0");
		
		logger.debug("\n"+ Utils.getMethodReturnValues(this, "get"));
		
		// The batch module is static and created only by the first instance; later configurators
		// do not replace it.
		if(batchModule == null)
		    batchModule = new HTTPSBatch(configurator, logger);
		
	}
    /**
     * Configuration item that defines the number of secs to run against the
     * failover host.
     * @param failOverDurationSecs Integer value
     */
    public void initFailOverDurationSecs(Integer failOverDurationSecs) 
    {
        if (failOverDurationSecs != null)
            this.failOverDurationSecs = failOverDurationSecs;
        else
            this.failOverDurationSecs = failOverDurationSecsDefault;
    }
    
    /**
     * Configuration item that defines the failover host url
     * @param failOverHost Hostname value
     */
    public void initFailOverHost(String failOverHost) 
    {
            this.failOverHost = failOverHost;
    }
    
    /**
     * Configuration item that defines the failover host port
     * This is not a required parameter.  The port number will
     * default to 443.
     * @param failOverPort Integer value
     */
    public void initFailOverPort(Integer failOverPort) 
    {
    	if (failOverPort != null)
    		this.failOverPort = failOverPort;
    	else
    		this.failOverPort = failOverPortDefault;
    }
    /**
     * Stores the exact exception class names the retry handler may retry on; null or blank input
     * leaves an empty list, so nothing is retried.
     */
    public void initConnectFailRetryExceptions(String rawString)
    {
        String[] splitStrings = null;
        
        if(rawString != null)
        	splitStrings = rawString.split("\\s+");
        
        if(splitStrings == null)
        	splitStrings = new String[0];
        
        // cover the case where the configuration value might be as such:
        // <ConnectFailRetryExceptions>
        //     ==java.net.UnknownHostException
        // </ConnectFailRetryExceptions>
        // (note the new line)
        if(splitStrings.length > 0 && splitStrings[0].equals("")) {
            connectFailRetryExceptions = new String[splitStrings.length - 1];
            for(int i = 0; i < connectFailRetryExceptions.length; ++i) {
                connectFailRetryExceptions[i] = splitStrings[i + 1];
            }
        } else
            connectFailRetryExceptions = splitStrings;
    }
    /**
     * Closes any idle connections after the number of idle seconds given 
     * by the config value CloseIdleConnections.
     */
	public void close() throws CommException 
	{
      int closeIdleConnectionSecs = getCloseIdleConnectionSecs();
      // Zero or a negative value turns this off; otherwise seconds become milliseconds, so 30
      // gives 30000.
      if (closeIdleConnectionSecs > 0)
      {
    	 if (failOverClient != null)
         		failOverClient.getHttpConnectionManager().closeIdleConnections(closeIdleConnectionSecs*1000);
         if (primaryClient != null)
         		primaryClient.getHttpConnectionManager().closeIdleConnections(closeIdleConnectionSecs*1000);
      }
	}
	
    private void clientSuccess(HttpClient client) 
    {
        lastConnectFailed = false;
        lastUsedClient = client;
    }
    /**
     * Mark a client connection as failed by tracking the connection
     *
     */
    private void clientFailure(HttpClient client) 
    {
        lastConnectFailed = true;
        lastUsedClient = client;
    }
    /**
     * Determine if the configuration of this module supports
     * a failover url.  If the url has been defined, then try the primary
     * url first and failover to the alternative url.
     * @throws Exception
     * @return HttpClient client
     */
    private HttpClient determineClient(CommArgs request) throws Exception 
    {
        ProtocolManager protoMan = request.getProtocolMan();
        String primaryHost = getHost();
    	int primaryPort = getPort();
    	HttpClient retval = null;

    	long currTime = System.currentTimeMillis();
    	String proxyUserName = protoMan.getProxyUserName();
    	synchronized (HTTPSConnect.class)
    	{
    		if (primaryClient==null)
    			primaryClient = getHttpClient(primaryHost,primaryPort,proxyHost,proxyPort,proxyUserName);
    	}
    	
    	// Failover needs both a host and a positive port; otherwise the primary client is always
    	// used.
    	if (failOverHost == null  || failOverPort <= 0) 
    	  retval = primaryClient;
    	else 
    	{
        	// After a failure the clients alternate. If the failed one was the primary, switch to
        	// failover and start the window; otherwise go back to primary. With no previous client
        	// the last host stays "", which never matches the primary, so the primary is chosen.
        	if (lastConnectFailed) 
        	{
    			synchronized (HTTPSConnect.class)
    			{
    				if (failOverClient == null)
    					failOverClient = getHttpClient(failOverHost,failOverPort,proxyHost,proxyPort,proxyUserName);
    			}
        		
    	    	String lastHost = "";
            	int    lastPort = 0;
            	if (lastUsedClient != null) 
            	{
        			HostConfiguration config = lastUsedClient.getHostConfiguration();
                	lastHost = config.getHost();
                	lastPort = config.getPort();
            	}
        		if ((lastHost.equals(primaryHost) && lastPort == primaryPort)) 
        		{
        			retval = failOverClient;
        			resetProtocol(failOverClient);
        			failOverStart = currTime;
        		} 
        		else 
        		{
        		      retval = primaryClient;
        		      resetProtocol(primaryClient);
        		      failOverStart = 0;
        		}
        	} 
        	else 
        	{
        		if (failOverStart > 0) 
        		{
        			// The window is in seconds. With 120 and a start time of T, requests return to
        			// the primary once the current time passes T + 120000.
        			if ((failOverDurationSecs*1000+failOverStart) < currTime ) 
        			{
        				failOverStart = 0;
        				retval = primaryClient;
        				resetProtocol(primaryClient);
        			} 
        			else 
        				retval = failOverClient;
        		} 
        		else 
        			retval = primaryClient;
        	}
    	}
    	return retval;
    }
	/**
	 * Implementation of the completeTransactionImpl abstract method in CommIF.
	 * <p>
	 * Determines whether a request is part of a batch and calls either the offline or online methods depending on the situation.
	 * </p>
	 *
	 * @param request CommArgs object - The raw request to send.
	 */
	protected CommArgs completeTransactionImpl(CommArgs request) throws CommException
	{
		CommArgs retval = null;
		ProtocolManager pman = request.getProtocolMan();

		// Batch headers, and requests whose batch UID is still open in the batch module, bypass
		// the online path entirely.
		if (batchModule!=null && (pman.isPNSBatchHeader() || batchModule.isActiveBatch(pman.getPNSBatchUID())))
		{//it is a batch add/replace/delete request or Commit request for a currently open batch
			request.isPNSBatch(true);
			retval = batchModule.completeTransactionImpl(request);
			retval.isPNSBatch(true);
		}
		else 
		{//it is a non batch request or a batch commit request
			request.isPNSBatch(false);
			retval = completeTransactionOnline(request);
			retval.isPNSBatch(false);
		}
		return retval;
	}
    /**
     * Performs the transaction online; not as part of a batch operation.
     *
     * @param request CommArgs object - The raw request to send.
     * @return CommArgs object - The raw response received.
     * @throws CommException
     *This method will attempt to send a transaction online by retrieving a valid private HTTP Client (httpClient) 
     *object and attempting to send the request to the remote system.  As failures occur, the method will 
     *track the number of retries and failures to insure that the transaction will complete successfully 
     *or fail with the correct exceptions bubble back up to the caller of this method.
     */
	private CommArgs completeTransactionOnline(CommArgs request) throws CommException 
	{
        CommArgs response = null;
        boolean firstTry = true;
        HttpClient httpClient = null;
        int respCode = 0;
        byte[] respStr = null;
        
        
        // At most two attempts. The second is reached only when the first fails, failover is
        // configured, and firstTry is cleared.
        for (int i = 0; i < 2; i++)
        {
        	PostMethod method = null;
			try 
			{
				httpClient = determineClient(request);
			} 
			catch (Exception ex)
			{
                String message = "Got exception: " + ex.getClass().getName() + 
                                    " with message: " + ex.getMessage();
				throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,message + "\nFailed to create httpclient",ex);
			}
			method = createMethod(httpClient, request);
	        try 
	        {
	            logger.debug("Sending " + request.getData().length + 
                             " bytes to " + 
                             httpClient.getHostConfiguration().getHost() + ":" + 
                             httpClient.getHostConfiguration().getPort());
	        	respCode = doRequest(method, httpClient);
	        } 
	        catch (Exception e) 
	        {
	          clientFailure(httpClient);
              logger.warn("Failed using host: " + httpClient.getHostConfiguration().getHost() + ":" +
                          httpClient.getHostConfiguration().getPort());
                          
	          // Switch hosts only if nothing reached the server and the failure was not a read
	          // timeout, so the same transaction cannot be sent twice.
	          if (firstTry && failOverHost != null && failOverPort != 0 && !method.isRequestSent() && !(e instanceof SocketTimeoutException)) 
	          {
	            logger.warn("Retrying using alternate host ");
	            firstTry = false;
	            continue;
	          }
	          // Any other exception ends the call; a socket timeout is reported as READ_TIMEOUT
	          // and everything else as UNKNOWN_FAILURE.
	          if (e instanceof CommException)
	        	  throw (CommException)e;
	          if (e instanceof SocketTimeoutException)
	        	  throw new CommException(CommIF.Error.READ_TIMEOUT,e.getMessage(),e);
	          else
	        	  throw new CommException(CommIF.Error.UNKNOWN_FAILURE,e.getMessage(),e);
	        }
	        try 
	        {
	          respStr = handleResponse(method, respCode);
	          logger.debug("Received " + respStr.length + 
                           " bytes from: " + 
                           httpClient.getHostConfiguration().getHost() + ":" + 
                           httpClient.getHostConfiguration().getPort());
	          // This is the only way out of the loop without throwing, so the code after it runs
	          // only with a response in hand.
	          break;
	        } 
	        catch (CommException e) 
	        {
	          // Marking the failure makes determineClient pick the other host on the next pass.
	          clientFailure(httpClient);
	          // Only an HTTPS_FAILURE on the first attempt with failover configured earns a second
	          // attempt; any other error goes to the caller.
	          if (firstTry && failOverHost != null && failOverPort != 0 && e.getError().equals(CommIF.Error.HTTPS_FAILURE))
	        	  firstTry = false;
	          else
	        	  throw e;
	        }
        }
        response = new CommArgs();
        response.setData(respStr);
        clientSuccess(httpClient);
        
		return response;
	}

    /**
     * Creates a HttpClient and sets various properties of the newly created client.
     */
	private HttpClient getHttpClient(String hostname, int portnum, String proxyHost, int proxyPort, String proxyUserName) throws SocketException, IllegalStateException
	{
	    HttpClient httpClient = new HttpClient();

	    // The host and port given here are what determineClient later reads back through
	    // getHostConfiguration() to tell primary from failover.
	    resetProtocol(httpClient, hostname, portnum);

	    HostConfiguration hostConfig = httpClient.getHostConfiguration();
	    if (proxyHost != null)
	    {
	      hostConfig.setProxy(proxyHost,proxyPort);
	    }

	    // Each client gets its own pooled manager, so close() must release idle connections on
	    // both clients separately.
	    MultiThreadedHttpConnectionManager conman = new MultiThreadedHttpConnectionManager();
	    
	    httpClient.setHttpConnectionManager(conman);

	    HttpConnectionManagerParams conParms = 
	        httpClient.getHttpConnectionManager().getParams();
	    
	    // The timeout is configured in seconds and used for both connect and read; 30 gives 30000
	    // ms.
	    conParms.setConnectionTimeout(getTimeOutSecs() * 1000);
	    conParms.setSoTimeout(getTimeOutSecs() * 1000);
	    // Each client talks to one host, so the per-host and total limits are set to the same
	    // value.
	    conParms.setDefaultMaxConnectionsPerHost(getMaxConnections());
	    conParms.setMaxTotalConnections(getMaxConnections());
	    conParms.setLinger(getCloseLingerSecs());
	    
	    httpClient.getHttpConnectionManager().setParams(conParms);

	    HttpClientParams clientParams = httpClient.getParams();

	    if (proxyUserName != null)
	    {
	      if (proxyAuthScheme != null)
	      {
	        setProxyAuthScheme(clientParams, proxyAuthScheme);
	      }
	      // Credentials are sent without waiting for a challenge whenever a proxy user name is
	      // present.
	      clientParams.setAuthenticationPreemptive(true);
	    }

	    HttpMethodRetryHandler myretryhandler = new HttpMethodRetryHandler() 
	    {
	      public boolean retryMethod(final HttpMethod method, final IOException exception, final int executionCount) 
	      {
	          logger.debug("Retry handler got exception: " + exception.getClass().getName());
	          String exceptionName = exception.getClass().getName();
	          boolean retval = false;
	          
	          // Never retry once the request body has gone out, and stop when the attempt count
	          // reaches the configured limit.
	          if (executionCount >= HTTPSConnect.this.getConnectFailRetries() || method.isRequestSent()) 
	          {
	              logger.debug("Reached retry maximum of: " + HTTPSConnect.this.getConnectFailRetries());
	              return retval;
	          }
	          // Matching uses the exact class name, so a subclass of a listed exception is not
	          // retried.
	          for (int i = 0; i < HTTPSConnect.this.connectFailRetryExceptions.length; i++) 
	          {
	              if (HTTPSConnect.this.connectFailRetryExceptions[i].equals(exceptionName)  ) 
	              {
	              	logger.debug("Retrying HTTPS request . . .");
	              	if (HTTPSConnect.this.getConnectLoopWaitMSecs() > 0) 
	              	{
	              		  // An interrupt ends the retries, with the interrupt status kept.
	              		  try {Thread.sleep(HTTPSConnect.this.getConnectLoopWaitMSecs());} catch (InterruptedException ie){Thread.currentThread().interrupt(); return false;}
	              	}
	              	retval = true;
	              	break;
	              }
	          }
	          return retval;
	      }
	    };
	    // This key is the one HttpClient reads for its method retry handler; setting it on the
	    // client params applies it to every method this client executes.
	    clientParams.setParameter("http.method.retry-handler",myretryhandler);
	    
	    httpClient.setParams(clientParams);
      
	    return httpClient;
	}

   
}
