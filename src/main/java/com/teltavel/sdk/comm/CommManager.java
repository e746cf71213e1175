/*
 * Routes comm requests to protocol modules that are created on first use and cached per instance,
 * keyed by CommIF.Module. completeTransaction needs a module that implements OnlineIF, while
 * sendFile, receiveFile and deleteFromServer need one that implements BatchIF; any other case
 * throws MODULE_UNAVAILABLE. reloadConfiguration fetches the Configurator singleton and its logger
 * and empties the cache, so modules built afterward get the current settings. close shuts down
 * only the cached online modules.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommManager implements CommManagerIF
{

  private ConfiguratorIF configurator;
  private Logger commLogger;
  private ModuleMapIF modules = new ModuleMap();
  /**
   * Static, so a single lock is shared by every CommManager even though each instance has its own
   * module cache.
   */
  private static Object modulesSync = new Object();

  public CommManager() throws CommException
  {
	  	// configurator is always null in a new instance, so construction always loads the
	  	// configuration. That call also sets commLogger, which the debug line below uses when the
	  	// configuration has one.
	  	if (configurator == null)
	  	{
	  		reloadConfiguration();
	  	}
	    if (commLogger != null)
	      commLogger.debug("********** Constructed a new CommManager Object **********");
  }

  public void reloadConfiguration() throws CommException
  {
	    // set the configurator reference
	    try
	    {
	    	configurator = Configurator.getInstance();
	    }
	    catch(ConfiguratorException ex)
	    {
	    	throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Configuration object not initialized", ex);
	    }

	    // Covers getInstance returning null without throwing.
	    if (configurator == null)
	    {
	      throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Configuration object not initialized");
	    }

	    // set the logger reference
	    commLogger = configurator.getCommonEngineLogger();
	    // A null logger leaves CommUtils with whatever logger it had before.
	    if (commLogger!=null)
	    {
	      CommUtils.setLogger(commLogger);
	    }
	    
	    // Cleared modules are dropped without being closed; the next request builds new ones from
	    // the reloaded configurator and logger.
	    if (!modules.isEmpty())
	    	modules.clear();
  }

  public CommArgs completeTransaction(CommArgs args) throws CommException
  {
    CommArgs retval = null;
    // The module comes from the security manager's protocol, so args must carry a security
    // manager.
    CommIF.Module which = args.getSecurityMan().getProtocol();
    CommIF module = getModule(which);
    if (module == null)
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Unknown module type: " + which);
    }
    // A module that does not implement OnlineIF throws here, even though getModule may already
    // have created and cached it.
    if (module instanceof OnlineIF)
    {
      OnlineIF which_mod = (OnlineIF) module;
      retval = which_mod.completeTransaction(args);
    }
    else
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Inappropriate module type: " + which.toString() +
                             " for method completeTransaction");
    }
    return retval;
  }

  public void sendFile (FileReaderIF ofile, CommIF.Module whichModule) throws CommException
  {
    CommIF module = getModule(whichModule);
    if (module == null)
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Unknown module type: " + whichModule);
    }
    if (module instanceof BatchIF)
    {
  	  BatchIF which_mod = (BatchIF) module;
      which_mod.sendFile(ofile);
    }
    else
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Inappropriate module type: " + whichModule.toString() +
                              " for method sendFile");
    }
  }

  public int receiveFile (FileWriterIF ifile, byte[] reqMessage, CommIF.Module whichModule) throws CommException, FilerException
  {
    int recCount = 0;
    BatchIF which_mod = null;
    CommIF module = getModule(whichModule);
    if (module == null)
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Unknown module type: " + whichModule);
    }

    if (module instanceof BatchIF)
    {
      which_mod =  (BatchIF) module;
      recCount = which_mod.receiveFile(ifile, reqMessage);
    }
    else
    {
      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Inappropriate module type: " + whichModule.toString() +
                             " for method receiveFile");
    }
    return recCount;
  }

  public boolean deleteFromServer(SecurityManagerIF sec, String fileName, CommIF.Module whichModule) throws CommException
  {
	    boolean retval = false;
	    CommIF module = getModule(whichModule);
	    if (module == null)
	    {
	      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Unknown module type: " + whichModule);
	    }
	    if (module instanceof BatchIF)
	    {
	      BatchIF which_mod =  (BatchIF) module;
	      retval = which_mod.deleteFromServer(sec, fileName);
	    }
	    else
	    {
	      throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Inappropriate module type: " + whichModule.toString() +
	                             " for method sendFile");
	    }
	    return retval;
	  }

  /**
   * Close failures are logged at info level and the loop moves on to the next module. The map is
   * not cleared, so closed modules stay cached.
   */
  public synchronized void close()
  {
    if (modules != null)
    {
      Set iterSet = modules.entrySet();
      Iterator iter = iterSet.iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry)iter.next();
        CommIF module = (CommIF)entry.getValue();
        try
        {
          if (module instanceof OnlineIF)
          {
            OnlineIF conn = (OnlineIF) module;
            conn.close();
          }
        }
        catch (CommException ex)
        {
          if (commLogger != null)
            commLogger.info("Failure during close of comm module" + ex);
        }
      }
    }
  }

  protected void finalize() throws Throwable
  {
    super.finalize();
    if (modules != null)
    {
      close();
    }
  }

  /**
   * Double-checked lookup: the unlocked get serves cached modules cheaply, and the recheck under
   * modulesSync stops two threads from both constructing the same module.
   */
  private CommIF getModule(CommIF.Module which) throws CommException
  {
    CommIF which_comm = null;
    which_comm = (CommIF) modules.get(which);

    if (which_comm == null)
    {
      synchronized(modulesSync)
      {
    	which_comm = (CommIF) modules.get(which);
	        if (which_comm == null)
	        {
	          // Matching uses compareTo, so the same constant is needed. UNKNOWN or any unlisted
	          // module leaves which_comm null, nothing is cached, and callers throw
	          // MODULE_UNAVAILABLE.
	          if (which.compareTo(CommIF.Module.TCP_CONNECT) == 0)
	            which_comm = new TCPConnect(configurator, commLogger);
	          else if (which.compareTo(CommIF.Module.TCP_BATCH) == 0)
	            which_comm = new TCPBatch(configurator, commLogger);
	          else if (which.compareTo(CommIF.Module.SFTP_BATCH) == 0)
	        	which_comm = new SFTPBatch(configurator, commLogger);
	          else if (which.compareTo(CommIF.Module.HTTPS_CONNECT) == 0)
	            try
	            {
	            	which_comm = new HTTPSConnect(configurator, commLogger);
	            }
	            catch(ConfiguratorException e)
	            {
	            	throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, e.getMessage(), e);
	            }
	
	          if (which_comm != null)
	          {
	            modules.put(which, which_comm);
	          }
	        } 
        }
      }
      
    return which_comm;
  }
  
  /**
   * Reads only the cache and never creates a module, so it throws MODULE_UNAVAILABLE for a module
   * that has not been requested since construction or the last reload.
   */
  public boolean getEncrypt(CommIF.Module which) throws CommException{
    ModuleBase which_comm = null;		
	which_comm = (ModuleBase) modules.get(which);
	
	if (which_comm == null)
	{
	  throw new CommException(CommIF.Error.MODULE_UNAVAILABLE, "Specified module type: " + which + " not available");
	}
	else
	  return which_comm.getEncrypt();
  }

}
