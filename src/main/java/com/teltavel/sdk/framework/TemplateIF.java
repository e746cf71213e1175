package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Request built from a loaded template, adding template loading, field and node access to
 * RequestIF.
 */
public interface TemplateIF extends RequestIF {
	public void setHeaderInfoName(String headerInfoName);
	/**
	 * checkVersion is passed through to the loader for each template file.
	 */
	public void loadTemplate(String templateFile, boolean checkVersion) throws RequestException;
	public void validateAdditionalFormats()	throws RequestException;
	public String getFileName();
	
	public int getID();
	public void setID(int id) throws RequestException;
	
	public TemplateMapIF getAdditionalFormats();
	
	/**
	 * Declared public here so callers holding only this interface can clone a template.
	 */
	public Object clone();
	
	public void clearField(String fieldName) throws RequestException;
	
    /**
     * Sets the version string of this object
     * @param versionString - the version string
     */
    public void setVersionString(String versionString);
    
    public String getTransactionType();

    /**
     * Sets the value of the internal additional formats flag
     * @param value the new flag value
     */
    public void setAdditionalFormatFlag(boolean value);
    
    public void setTemplateNodeName(String templateNodeName);
    
    /**
     * Sets the template node name to the root node name.
     */
    public void setTemplateNodeName();
    
    public Document getWorkingDocument();
    public void setMin(String min);
    public void setMax(String max);
    /**
     * setMin and setMax take strings, while getMin and getMax return int.
     */
    public int getMin();
    public int getMax();
    
    public Node getTransactionNode();
    
    public String getTemplateNodeName();
    
    public Document getRawDocument();
    /**
     * Replace a string within specified attributes with xml Elements
     * @param attribName The name of an attribute to search within the Elements.
     * @param tokenValue New value for the attribute if the Elements are found.
     * @param tokenName Look for a <token>...</token> within a <field>
     */
    public void replaceTokensInAttributes(String attribName, String tokenValue, String tokenName);
    
	/**
     * Renames the root template element to the specified name.
	 */
    public void renameRootElement(String elementName, int formatType) throws RequestException;
}
