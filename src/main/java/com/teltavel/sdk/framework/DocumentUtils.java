package com.teltavel.sdk.framework;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds utility methods that pass around Documents
 * or are specific to Documents.
 */
public class DocumentUtils implements DocumentUtilsIF
{
	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getTransactionNode(Document)
	 */
	public Node getTransactionNode(Document docToSearch)
	{
		// The root needs at least one child node, because findNodeFromSiblings dereferences its
		// start node. The result is the first element child that is not a TemplateInclude.
		Element	root             = docToSearch.getDocumentElement();
		Node    node             = root.getFirstChild();
		
		return findNodeFromSiblings(node, null);
	}	

	/**
	 * 
	 * @see
	 * com.teltavel.sdk.framework.DocumentUtilsIF#getFieldNode(String, Document)
	 */	
	public Node getFieldNode(String fieldName, Document doc)
	{
		if (doc == null) return null;
			
		Node transNode = doc.getDocumentElement();
		Node firstChild = null;
		Node returnNode = null;
			
		// A "Request" root wraps the transaction element. Any other root is itself treated as the
		// transaction node.
		if (transNode.getNodeName().equals("Request"))
		{
			transNode = getTransactionNode(doc);
			if (transNode == null) return null;
		}
		
		// The transaction node needs at least one child, or the sibling search below fails on
		// null.
		firstChild = transNode.getFirstChild();
			
		returnNode = findNodeFromSiblings(firstChild, fieldName);
		if (returnNode == null)
		{
			// As a fallback, the transaction node itself and its following siblings are checked by
			// name.
			returnNode = findNodeFromSiblings(transNode, fieldName);
		}
			
		return returnNode;
	} 		

	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getTemplateIncludeNode(Document, String)
	 */
	public Node getTemplateIncludeNode(Document searchDocument, String formatType) throws RequestException
	{
		NodeList nodes = searchDocument.getElementsByTagName("TemplateInclude");

		for(int cnt = 0; cnt < nodes.getLength(); cnt++)
		{
			Node node = nodes.item(cnt);
			// Text not wrapped in [# #] yields "", so a formatType of "" matches the first such
			// include.
			String token = getTemplateIncludeName(node);
			if(token.equals(formatType))
			{
				//found it
				return node;
			}
		}

		return null;
	}

	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getTemplateIncludeName(Node)
	 */
	public String getTemplateIncludeName(Node node)
	{
		if(node == null)
		{
			return "";
		}

		// For example, "[# Amount #]" and "[#Amount#]" both give "Amount". Text without both
		// markers gives "".
		String token = Utils.getTextContent(node).trim();
		if(token.startsWith("[#") && token.endsWith("#]"))
		{
			// strip off the prefixes
			token = token.substring(2, token.length() - 2);
			token = token.trim();
		}
		else
		{
			token = "";
		}
		return token;
	}

	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getNodeAfterNamedNode(Document, String, int, Node[])
	 */
	public boolean getNodeAfterNamedNode(Document doc, String name, int id, Node[] result)
	{
		NodeList requestNodes = doc.getElementsByTagName(name);
		Node after            = null;
		Node before           = null;
		int  length           = requestNodes.getLength();

		// When id reaches the count, the node after the last named node is used. If there is none,
		// the last named node itself goes into result[0] and false is returned.
		if (id >= length)
		{
			before = requestNodes.item(length - 1);
			after  = before.getNextSibling();
			if (after == null)
			{
				//this happens to be the last node, so return this one node on return
				result[0] = before;
				return false;
			}
		}
		else
		{
			// Ids count from 1, so the named node at index id is the one after the id-th. result
			// must have at least one slot.
			after = requestNodes.item(id);
		}

		result[0] = after;
		return true;
	}

	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#stripTextContent(String)
	 */
	public String stripTextContent(String xml)
	{
		// Index into string
		int pos = 0;
		String returnXML = xml;
		
		// While there is still a [%, replace it with its default value
		while((pos = returnXML.indexOf("[%")) != -1)
		{
			int end = returnXML.indexOf("%]", pos);
			
			//the tag is not closed
			if(end == -1)
			{
				//do not continue with this replacement
				break;
			}
			
			end += 2;
			
			//what we are going to replace the text content tag with
			String defValue = "";
			
			String value = returnXML.substring(pos, end);
			int equals = value.indexOf("=");
			// A default is used only when the character after '=' is not a space. "a[% F=10 %]b"
			// gives "a10b", while "a[% F= 10 %]b" gives "ab".
			if(equals != -1 && !value.substring(equals).startsWith("= "))
			{
				//set the default value of this text to what is after the =
				defValue = getDefaultValue(value);
			}
			
			returnXML = returnXML.substring(0, pos) + defValue + returnXML.substring(end);
		}
		
		//return it only if it is not empty
		return (returnXML.length() == 0 ? null : returnXML);
	}
	
	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getDefaultValue(String)
	 */
	public String getDefaultValue(String content)
	{
		int start = content.indexOf("=") + 1;
		//end is before the %]
		int end = content.indexOf("%]");
		// Spaces around the value are trimmed, so "[% F=10 %]" and "[% F=10%]" both give "10".
		return content.substring(start, end).trim();
	}

	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#getFormatMaximum(String, Document)
	 */
	public int getFormatMaximum(String formatName, Document document)
	{
		Node node    = null;

		try
		{
			node = getTemplateIncludeNode(document, formatName);
		}
		catch (RequestException ex)
		{
			return 1;
		}
			
		// If the attribute is missing the result is -1. If it is not a number the result is 1.
		String maxValue = Utils.getAttributeValue("max", "-1", node);
			
		try
		{
			return Integer.parseInt(maxValue);
		}
		catch (NumberFormatException nex)
		{
			return 1;
		}
	}
	
	/**
	 * @see 
	 * com.teltavel.sdk.framework.DocumentUtilsIF#findNodeFromSiblings(org.w3c.dom.Node, java.lang.String)
	 */	
	public Node findNodeFromSiblings(Node node, String fieldName)
	{
		// node must not be null. The start node is tested too. With a null fieldName, the first
		// element not named TemplateInclude matches.
		do
		{
			String name    = node.getNodeName();
			short  subType = node.getNodeType();
				
			if (subType == Node.ELEMENT_NODE) 
			{
				if (fieldName == null )
				{
					if (!name.equals("TemplateInclude")) return node;
				}
				else if (name.equals(fieldName)) 
				{
					return node;
				}
			}
		}
		while((node = node.getNextSibling()) != null);

		return null;
	}	
	
	/**
	 * @see com.teltavel.sdk.framework.DocumentUtilsIF#validateAdditionalFormat(String, Document)
	 */
	public void validateAdditionalFormat(String formatType, Document document) throws RequestException
	{
		NodeList includes    = document.getElementsByTagName("TemplateInclude");
		boolean  found       = false;
			
		for (int i = 0; i < includes.getLength() ; i++)
		{
			// Markers are stripped with or without their inner spaces, so "[#X#]" and "[# X #]"
			// both match "X", as in getTemplateIncludeName.
			String token = Utils.getTextContent(includes.item(i)).trim();
			
			if (token.startsWith("[#"))
			{
				token = token.substring(2);
			}
			if (token.endsWith("#]"))
			{
				token = token.substring(0, token.length()-2).trim();
			}
						
			if (token.equals(formatType))
			{
				found = true;
				break;
			}
		}
	
		if (!found)
		{
			StringBuffer msg = new StringBuffer();
				
			msg.append("The format \"");
			msg.append(formatType);
			msg.append("\" does not exist in this template");
				
			throw new RequestException(RequestIF.Error.FORMAT_DOES_NOT_EXISTS, msg.toString());
		}
			
	}
	
	/**
	 * @see 
	 * com.teltavel.sdk.framework.DocumentUtilsIF#getFormatName(Node)
	 */		
	public String getFormatName(Node formatNode)
	{
		String name = Utils.getTextContent(formatNode);
			
		if (name == null) return null;
			
		name = name.trim();
		// The text is assumed to be wrapped in [# #]. Two characters are removed from each end
		// without checking, so "[# A #]" gives "A".
		name = name.substring(2).trim(); //get rid of '[# '
		name = name.substring(0, name.length() - 2).trim(); //get rid of ' #]'
		
		return name;
	}
	
	/**
	 * @see 
	 * com.teltavel.sdk.framework.DocumentUtilsIF#verifyFormatMinRequirements(Document, TemplateMapIF)
	 */		
	public void verifyFormatMinRequirements(Document document, TemplateMapIF map) throws RequestException
	{
		NodeList includes    = document.getElementsByTagName("TemplateInclude");
			
		if (includes == null) return;
			
		for (int i = 0; i < includes.getLength() ; i++)
		{
			// A missing min defaults to "0" and is skipped. A non-numeric min throws
			// NumberFormatException.
			int     min = Integer.parseInt(Utils.getAttributeValue("min", "0", includes.item(i)));
			
			if (min == 0) continue;
			
			String name = getFormatName(includes.item(i));
			
			if (name == null) continue;
			
			TemplateIF[] templates = map.get(name);
			
			// A format with a minimum but no entry in the map fails the same way as one with too
			// few templates.
			if (templates == null || templates.length < min)
			{
				throw new RequestException(RequestIF.Error.FORMAT_VALIDATION_ERROR,
						"There are too few \"" + name + "\" formats.");
			}
		}
			
	}		
}
