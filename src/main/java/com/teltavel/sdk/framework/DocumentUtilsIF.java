package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.exceptions.RequestException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Utility methods that pass around Documents or are specific to Documents.
 */
public interface DocumentUtilsIF
{
	/**
	 * Returns the transaction node (second level) of the provided doccument.
	 * 
	 * @param docToSearch
	 *       The Document to search
	 * @return The transaction node.
	 */
	public Node getTransactionNode(Document docToSearch);
	
	/**
	 * Finds the node with the specified field name within the transaction
	 * node of the document.
	 * 
	 * @param fieldName  The field to search for
	 * @param doc        The document to search in
	 * @return           The found node or null if none was found
	 */
	public Node getFieldNode(String fieldName, Document doc);

	/**
	 * This method gets the node with the nodeName of "TemplateInclude"
	 * based on the format type.
	 * 
	 * @param  searchDocument DocumentIF to search.
	 * @param  formatType     The format type to find.
	 * @return                The found node or null if non found.
	 * @throws RequestException
	 */
	public Node getTemplateIncludeNode(Document searchDocument, String formatType) throws RequestException;

	/**
	 * This method returns the name of the format 
	 * within the TemplateInclude string 
	 * 
	 * @param  node Node to return the name from.
	 * @return The name of the format inside the given node.
	 */
	public String getTemplateIncludeName(Node node); 

	/**
	 * This method finds the node that is one after the 
	 * a node which matches the given name.
	 * The id indicates the count of the node you want.
	 * result is set to the node that is after the node
	 * with the specified name.
	 * 
	 * @param doc        The DocumentIF to look through
	 * @param name       The Name of the nodes to look for.
	 * @param id         The specific name to search for.
	 * @param result     The found node.
	 * @return           true if the node is found or false otherwise.
	 */
	public boolean getNodeAfterNamedNode(Document doc, String name, int id, Node[] result);

	/**
	 * Replaces each text content tag of the form [% FieldName=defaultValue %]
	 * with its default value, or with nothing if it has none.
	 * 
	 * @param xml  The XML to search
	 * @return The resulting XML, or null if it is empty.
	 */
	public String stripTextContent(String xml);
	
	/**
	 * This method takes a text content tag and 
	 * finds the default value.  
	 * 
	 * @param  content TextContent to search.
	 * @return The default value.
	 */
	public String getDefaultValue(String content);

	/**
	 * Returns the value of the "max" attribute of the TemplateInclude node
	 * for the given format, -1 if the attribute is not set, or 1 if the
	 * value is not a number.
	 * 
	 * @param  formatName The name of the format to find the max value of.
	 * @param  document   The DocumentIF to search.
	 * @return The maximum for the given format.
	 */
	public int getFormatMaximum(String formatName, Document document);

	/**
	 * Finds the node with the specified field name.
	 * Existence of this node indicates that this field was set.
	 * 
	 * @param  fieldName The name of the node to look for.
	 * @param  node      The node to start with.
	 * @return           The found node or null if non was found.
	 */
	public Node findNodeFromSiblings(Node node, String fieldName);
	
	/**
	 * Attempts to verify that the an additional format is specified in 
	 * the template thatwas provided.
	 * 
	 * @param  formatType The additional format to look for.
	 * @param  document   The document to search
	 * @throws RequestException
	 */
	public void validateAdditionalFormat(String formatType, Document document) throws RequestException;

	/**
	 * Returns the name of the format that is within the '[# #]'.
	 *  
	 * @param  formatNode The Node object to retrieve the format name.
	 * @return The name of the format found or null if not found.
	 */
	public String getFormatName(Node formatNode);
	
	/**
	 * Verifies that the minimum requirements have been meet for the 
	 * formats in a suite.
	 * 
	 * @param doc The DocumentIF to verify
	 * @param map The map of formats to verify.
	 * @exception RequestException
	 */
	public void verifyFormatMinRequirements(Document doc, TemplateMapIF map) throws RequestException;
	
}
