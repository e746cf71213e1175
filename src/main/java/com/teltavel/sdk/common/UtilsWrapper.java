/*
 * Gives callers an instance through which they reach the static Utils helpers, so code can depend
 * on UtilsWrapperIF; most methods pass their arguments straight to Utils and return its result.
 * getKeyPath works out a key file's path. It first tries to copy a packaged resource to a
 * temporary file through getFileFromInputStream, then hands that path, or the given name if
 * nothing is packaged, to FileHandler.getFilePath under the config area.
 */
package com.teltavel.sdk.common;

import com.teltavel.sdk.framework.FileWrapper;
import com.teltavel.sdk.framework.FileWrapperIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UtilsWrapper implements UtilsWrapperIF
{
  public String getAttributeValue(String name, String defValue, Node node)
  {
	  return(Utils.getAttributeValue(name, defValue, node));
  }
  
  public void setTextContent(String value, Node node, Document doc)
  {
	  Utils.setTextContent(value, node, doc);
  }
  
  public String getTextContent(Node node)
  {
	  return(Utils.getTextContent(node));
  }
  
  public String documentToXML(Document doc)
  {
	  return(Utils.documentToXML(doc));
  }
  
  public String maskField(String field, String xmlMessage)
  {
	  return(Utils.maskField(field, xmlMessage));
  }

  public Document cloneDocument(Document doc)
  {
	  return(Utils.cloneDocument(doc));
  }
  
  public Node getTextNode(Node node)
  {
	  return(Utils.getTextNode(node));
  }
  
  public void replaceTokensInAttributes(Node node, String name, String tokens, String value)
  {
	  Utils.replaceTokensInAttributes(node, name, tokens, value);
  }
  
  public boolean stringToBoolean(String value)
  {
	  return(Utils.stringToBoolean(value));
  }
  
  public String callAutoGenerateFieldMethod(String name)
  {
	  return(Utils.callAutoGenerateFieldMethod(name));
  }
  
  public String getXPathValue(Document doc, String xpath)
  {
	  return(Utils.getXPathValue(doc, xpath));
  }
  
  /**
   * The key path is the file name looked up, and the key name appears only in the error message.
   */
  public String getKeyPath(String keyPath, String keyName, boolean optional)
  throws DispatcherException
  {
	    String result = null;
	    // A null key path gives null even when the key is not optional.
	    if (keyPath == null) return result;
	    // A packaged copy wins, so its temporary file path, not the given name, is what gets
	    // resolved.
	    String temp = getFileFromInputStream(keyPath, new FileWrapper());
	    if (temp == null)
	      temp = keyPath;
	    result = FileHandler.getFilePath(this, temp, "config");
	    
	    if (result == null)
	    {
		    // A missing optional key gives null instead of an exception.
		    if (optional) return result;
		    throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, keyName + " could not be found.");		      
	    }
	    
	    return result;
  }

  // Copies a packaged file into a temporary file and returns its path, or null if the
  // file isn't packaged.
  public String getFileFromInputStream(String key, FileWrapperIF wrapper)
  throws DispatcherException
  {
    InputStream is = FileHandler.getFileAsInputStream(this, key);
    if (is == null) return null;
    try
    {
      // The temporary file comes from the wrapper passed in, which lets callers control where it
      // is created.
      File file = wrapper.createTempFile("Spectrum", null);
      FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
      byte[] buf = new byte[256];
      int read = 0;
      try
      {
        // Copies in chunks of up to 256 bytes and stops as soon as a read returns zero or end of
        // stream.
        while ((read = is.read(buf)) > 0)
          fos.write(buf,0,read);
      }
      finally
      {
        // The output stream is closed even when a read or write fails partway.
        fos.close();
      }
      return file.getAbsolutePath();
    }
    catch (Exception ex)
    {
      // Any failure, including temp file creation, is reported as a write failure with the cause
      // attached.
      throw new DispatcherException(DispatcherIF.Error.WRITE_FAILURE, "Error while copying the file from the package.", ex);
    }
    finally
    {
      // The input stream is closed on every outcome, and a failure while closing it is ignored.
      try
      {
        is.close();
      }
      catch (IOException ex)
      {
        // nothing left to do
      }
    }
  }

  public boolean isAbsolutePath(String path)
  {
	  return(Utils.isAbsolutePath(path));
  }
  
  public String getAttributeValueOfNode(String attrib, String tagName, Document doc)
  {
	  return(Utils.getAttributeValueOfNode(attrib, tagName, doc));
  }
}
