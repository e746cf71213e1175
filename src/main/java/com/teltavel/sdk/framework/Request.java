package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.DocumentMap;
import com.teltavel.sdk.common.DocumentMapIF;
import com.teltavel.sdk.common.ElementPath;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfigurationData;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.DefaultValue;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.factory.RequestFactory;
import com.teltavel.sdk.framework.factory.RequestFactoryIF;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Request extends DispatcherBase implements RequestIF, TemplateIF {
	/**
	 * Shared by all instances to guard the static template cache.
	 */
	private static String lock = "RequestLock";

	/**
	 * Cache of pristine templates keyed by transaction type, shared by every Request. Callers
	 * always receive a clone, never the cached document itself.
	 */
	protected static DocumentMapIF templates = new DocumentMap();

	// Template variables
	protected String templatePath = null;
	protected String transactionType = null;

	protected Document document = null;
	protected TemplateMapIF additionalFormats = new TemplateMap();

	protected RequestFactoryIF factory = null;
	protected DocumentUtilsIF docUtils = null;

	protected boolean templateLoaded = false;
	protected boolean isAdditionalFormat = false;

	protected String filename = null;
	protected int id = 1;

	protected String templateNodeName = null;

	protected Map formatCounters = new HashMap();
	protected int min = 0;
	protected int max = 0;

	protected String rawData = null;
	protected String host = null;
	protected String port = null;
	protected String headerInfoName = null;
	protected String versionString;
	protected Document parsedRequestDoc = null;
	protected boolean modified = false;
	protected SystemType processingSystem = null;
	protected ProtocolManager protocolManager = null;

	
	public Request() throws RequestException {
		this(new RequestFactory());
	}
	
	public Request(String xml, String rawData, NetMode netMode) throws RequestException {
		this(null, false, rawData, netMode, new RequestFactory());

		// Built from raw XML with no transaction type, so no template is loaded. The non-null
		// rawData makes every setter throw READ_ONLY_FIELD.
		DocumentLoaderIF loader = factory.makeDocumentLoader();

		try {
			document = loader.loadFromString(xml);
		}  
		catch( Exception ex ) {
			engineLogger.error( ex.getMessage(), ex );
			throw new RequestException( ex.getMessage(), ex );
		}
	}

	public Request(String transType, Document doc, RequestFactoryIF factory) throws RequestException {
		this.factory = factory;
		document = Utils.cloneDocument(doc);
		templateLoaded = true;
		transactionType = transType;
		docUtils = new DocumentUtils();
		this.engineLogger = factory.getEngineLogger();
		// The document is cloned twice, once for editing and once for the cache, so edits never
		// leak into the cache. Any earlier entry under transType is replaced.
		templates.put(transType, Utils.cloneDocument(document));
	}
	
	public Request( RequestFactoryIF factory) throws RequestException {
		this(null, false, NetMode.INTERNET, factory);
	}

	/**
	 * Constructor
	 * 
	 * @param transactionType
	 * @throws RequestException
	 */
	public Request(String transactionType, NetMode netMode) throws RequestException {
		this(transactionType, false, netMode, new RequestFactory());
	}

	public Request(String transactionType, boolean isInclude, NetMode netMode, RequestFactoryIF factory) throws RequestException {
		this(transactionType, isInclude, null, netMode, factory);
	}

	/*
	 * This constructor is used to create an object based on the raw
	 * xml.
	 */

	public Request(String transactionType, boolean isInclude, String rawData, NetMode netMode, RequestFactoryIF factory) throws RequestException {
		this.factory = factory;
		this.transactionType = transactionType;
		engineLogger = factory.getEngineLogger();
		docUtils = factory.makeDocumentUtils();
		this.rawData = rawData;
		this.netMode = netMode;
		// The network mode fixes the module pair: SFTP batch and HTTPS online for internet, TCP
		// for both otherwise.
		if (netMode.equals(NetMode.INTERNET)) {
			batchModule = CommIF.Module.SFTP_BATCH;
			onlineModule = CommIF.Module.HTTPS_CONNECT;
		}
		else {
			batchModule = CommIF.Module.TCP_BATCH;
			onlineModule = CommIF.Module.TCP_CONNECT;
		}
		if (this.transactionType != null)
			loadTemplate(transactionType, isInclude);

	}

	/**
	 * @return the configurator supplied by the factory
	 */
	public ConfiguratorIF getConfig() throws DispatcherException {
		try {
			return factory.getConfigurator();
		}
		catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	/**
	 * @return ProtocolManager
	 */
	public ProtocolManager getProtocolManager(CommIF.Module module) throws RequestException {
		try {
			if (protocolManager == null) {
				protocolManager = getConfig().getProtocolManager(module);
			}
			return protocolManager;
		}
		catch (DispatcherException ex) {
			throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
		catch (ConfiguratorException ex) {
			throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);

		}
	}

	public void setProtocolManager(SecurityManagerIF manager) {
		this.protocolManager = manager.toProtocolManager();
	}

	/**
	 * This method clears all the fields in the template, but does not clear the
	 * data in the additional formats.
	 * 
	 * @throws RequestException
	 */

	public void clearAllFields() throws RequestException {
		if (rawData != null) {
			String msg = "This object is read-only.";
			throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
		}
		isTemplateLoaded();
		// Fields are restored from the cached template, while added additional formats stay in
		// place.
		document = Utils.cloneDocument(templates.get(transactionType));
		modified = true;
	}

	/**
	 * @return This method will return xml data that was passed into the
	 *         constructor as inbound xml data.
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * Get a new request based on the object that was specified.
	 * 
	 * @param formatType
	 *            The type of request to create
	 * @return A Request which is based on the passed in template.
	 * @throws RequestException
	 */
	public RequestIF getAdditionalFormat(String formatType) throws RequestException {
		return getAdditionalFormat(formatType, false);
	}

	/**
	 * Get a new request based on the object that was specified.
	 * 
	 * @param formatType
	 *            The type of request to create
	 * @param allowIterative
	 *            This indicates whether or not to allow the formatType to be an
	 *            "iterative" template. An iterative template can be created
	 *            multiple times and was specified with the "iterative=true"
	 *            attribute in the TemplateInclude.This is used mainly by the
	 *            method, getIterativeFormat.
	 * @return A Request which is based on the passed in template.
	 */

	private RequestIF getAdditionalFormat(String formatType, boolean allowIterative) throws RequestException {

		try {
			entering("getAdditionalFormat");
			if (rawData != null) {
				String msg = "This object is read-only.";
				throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
			}
			isTemplateLoaded();

			String filename = null;
			TemplateIF format = null;
			Node node = docUtils.getTemplateIncludeNode(document, formatType);

			boolean isIterative = Utils.stringToBoolean(Utils.getAttributeValue("iterative", "false", node));

			if (!allowIterative && isIterative) {
				String msg = Utils.concat("The template \"", formatType, "\"is not supported by getAdditionalFormat. Use getIterativeFormat instead.");
				throw makeException(RequestIF.Error.INVALID_TEMPLATE, msg);
			}

			// Check if the node is a deprecated or alias node. If so, override
			// it.
			if (node != null) {
				String redirect = getDeprecatedAttribValue(node);
				// "false" means the include has neither a deprecated nor an alias attribute.
				// Otherwise the attribute value names the format actually created.
				if (!redirect.equals("false")) {
					formatType = redirect;
					node = docUtils.getTemplateIncludeNode(document, formatType);
				}
			}

			docUtils.validateAdditionalFormat(formatType, document);

			//
			// Validate that a max value has not been reach.
			//
			validateAllowableNumberOfFormats(formatType);
			incrementFormatCount(formatType);

			filename = formatType;

			String prefix = Utils.getAttributeValue("filePrefix", null, node);
			if (prefix != null)
				filename = prefix + filename;

			//
			// Load a new template.
			//

			format = factory.makeTemplate(filename, true, factory);

			// The file is loaded under the prefixed name, but its transaction type is set back to
			// formatType so that TemplateInclude lookups by name still match.
			if (prefix != null)
				((Request) format).setTransactionType(formatType); // Set the
																	// transaction
																	// type to
																	// the
																	// original
																	// type.

			format.setAdditionalFormatFlag(true);
			format.setTemplateNodeName();

			format.setMin(Utils.getAttributeValue("min", "0", node));
			format.setMax(Utils.getAttributeValue("max", "0", node));

			String useParentSequence = Utils.getAttributeValue("inheritValue", "false", node);
			if (useParentSequence.equalsIgnoreCase("true")) {
				format.setID(id);
			}
			else
				format.setID(((Integer) formatCounters.get(formatType)).intValue());

			// The instance is stored under formatType, as the counter is and as the lookups by
			// name expect.
			putAdditionalFormat(formatType, format);
			modified = true;

			return factory.toRequest(format);
		}
		finally {
			leaving("getAdditionalFormat");
		}
	}

	/**
	 * Adds an additional format whose TemplateInclude is marked iterative. The
	 * root element of the new format is renamed with its count appended, and
	 * the count is written to the field named by the iterativeCountField
	 * attribute, if there is one.
	 * 
	 * @param formatType
	 * @return
	 * @throws RequestException
	 */
	public RequestIF getIterativeFormat(String formatType) throws RequestException {

		Node node = docUtils.getTemplateIncludeNode(document, formatType);
		String iterative = Utils.getAttributeValue("iterative", "false", node);
		// Only a case-insensitive "false" (or a missing attribute) is refused. Any other value is
		// treated as iterative here.
		if (iterative.toLowerCase().equals("false")) {
			String msg = "The template \"" + formatType + "\" is not valid for getIterativeFormat. Use getAdditionalFormat instead.";
			throw makeException(RequestIF.Error.INVALID_TEMPLATE, msg);
		}

		RequestIF format = getAdditionalFormat(formatType, true);
		// This is the new instance's number, because getAdditionalFormat has already incremented
		// it. The third call renames root "Foo" to "Foo3" and writes "3" to the count field.
		int count = ((Integer) formatCounters.get(formatType)).intValue();
		String countField = Utils.getAttributeValue("iterativeCountField", null, node);
		if (countField != null) {
			// The count field may have no text node, so the read-only check is bypassed.
			setField(countField, Integer.toString(count), true);
		}

		String name = format.getDocument().getDocumentElement().getNodeName();
		factory.toTemplate(format).renameRootElement(name, count);
		return format;
	}

	/**
	 * This will reset the cache of template information, causing the templates
	 * to be loaded the next time they are needed.
	 */
	public static void reset() {
		// Clears the cache for all instances, while documents already loaded keep their own
		// clones.
		templates.clear();
	}

	/**
	 * @return transactionType This routine will return the transaction type
	 *         that was specified when the Request was created.
	 */
	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transType) {
		transactionType = transType;
		modified = true;
	}

	/**
	 * This tells if this object is an additional format.
	 * 
	 * @return boolean true if it is an additional format.
	 */
	public boolean isAdditionalFormat() {
		return isAdditionalFormat;
	}

	/**
	 * This method sets the name of the HeaderInfo node in the config file to
	 * use.
	 */
	public void setHeaderInfoName(String name) {
		headerInfoName = name;
		modified = true;
	}

	/**
	 * Get the name of the HeaderInfo node that will be used.
	 * 
	 * @return name of header info node.
	 */
	public String getHeaderInfoName() {
		return headerInfoName;
	}

	/**
	 * This method will return the "type" of of the order, by return the
	 * transactionType String.
	 * 
	 * @return String The transaction type.
	 */

	public String getType() {
		return transactionType;
	}

	/**
	 * @param name
	 *            The name of the field in the template to get
	 * @return field the field value specified by the name param. Will parse and
	 *         fill values as necessary.
	 */
	public int getIntField(String name) throws RequestException {
		String field = getField(name);
		try {
			return Integer.parseInt(field);
		}
		catch (Exception ex) {
			StringBuffer msg = new StringBuffer("The field value \"");
			msg.append(field);
			msg.append("\" is not a valid integer.");
			throw makeException(RequestIF.Error.INVALID_FIELD, msg.toString());
		}
	}

	public long getLongField(String name) throws RequestException {
		String field = getField(name);
		// A null field reads as 0 here, whereas getIntField reports it as an invalid integer.
		if(field == null)
			return 0l;
		try {
			return Long.parseLong(field);
		}
		catch (Exception ex) {
			StringBuffer msg = new StringBuffer("The field value \"");
			msg.append(field);
			msg.append("\" is not a valid long.");
			throw makeException(RequestIF.Error.INVALID_FIELD, msg.toString());
		}
	}

	/**
	 * @param name
	 *            The name of the field in the template to get
	 * @return field the field value specified by the name param. Will parse and
	 *         fill values as necessary.
	 */
	public String getField(String name) throws RequestException {
		if (rawData == null)
			isTemplateLoaded();
		if (name == null)
			throw makeException(RequestIF.Error.INVALID_FIELD, "The field name is null.");
			
		// If this is a New transaction and the field name appears to contain
		// a "/" character, use the element path notation to
		// try to find the data.
		if( transactionType != null && transactionType.equals("PNSNewTransaction")) {
			if( name.indexOf("/") != -1 && !name.endsWith("text()")) {
				ElementPath path = new ElementPath( name );
				String value = getElementPathField( path.toString() );
				if( value != null )
					return value;		
			}
		}
		
		//If this is an XPath try to do that.
		if (!name.matches("^\\w*")) {
			String value = getFieldFromXPath(name);
			// The sentinel tells a missing node apart from a node whose value is null; null is
			// returned to the caller.
			if( value != null && value.equals("[REQUEST:FIELD_NOT_FOUND]"))
				throw makeException(RequestIF.Error.INVALID_FIELD, "The field [" + name + "] does not exist.");
			else
				return value;
		}
		
		Node node = null;
		Node originalNode = null;
		String text = null;
		NodeList nodes = document.getElementsByTagName(name);
		if (nodes == null || nodes.getLength() == 0) {
			text = getFieldByTagName(name);
			if( text != null )
				return text;
		}

		if (nodes == null)
			throw makeException(RequestIF.Error.FIELD_NOT_FOUND, "The field \"" + name + "\" was not found.");

		originalNode = nodes.item(0);
		if( originalNode != null) {
			String deprecated = getDeprecatedAttribValue(originalNode);
			if (!deprecated.equals("false")) {
				originalNode = docUtils.getFieldNode(deprecated, document);
			}					
		}

		if (originalNode == null)
			throw makeException(RequestIF.Error.FIELD_NOT_FOUND, "The field \"" + name + "\" was not found.");

		
		// If the field contains dynamic values, parse the values from the dynamic
		// source and build the Field.
		node = originalNode.cloneNode(true);

		if (node != null) {
			try {
				stripTokensFromContent(node, document, document);
			}
			catch (RequestException ex) {
				if (ex.getError() != RequestIF.Error.FIELD_MISSING)
					throw ex;
			}
			text = autoCalculateSingleField(node, this);

			if (text == null)
				text = docUtils.stripTextContent(Utils.getTextContent(node));

			if (text == null) // Null values are allowed from
								// configuration values
				return (null);

			return text.trim();
		}
		else {
			throw makeException(RequestIF.Error.FIELD_NOT_FOUND, "The field \"" + name + "\" was not found.");
		}
	}

	/**
	 * This is a getField routine that does an xpath type of lookup.
	 * @param name
	 * @return
	 * @throws RequestException
	 */
	private String getFieldFromXPath(String name) throws RequestException {
		String fieldName = elementPathToXPath( name, true );
		Document doc = getDocument();
		NodeList nodes = Utils.getXPathNodes(doc, fieldName );
		if( nodes != null && nodes.getLength() > 0 ) {
			return Utils.getXPathValue(doc, fieldName);
		}
		return "[REQUEST:FIELD_NOT_FOUND]";
	}
	
	private String getElementPathField(String name) throws RequestException {
		String[] formats = name.split("/");
		TemplateIF request = this;
		String path = "";
		for( int i = 0; i < formats.length - 1; i++) {
			if( !isEmpty(formats[i])) {
				// Format keys are built by joining the path segments with no separator. For
				// example "Order/Item/Amount" looks up "Order" and then "OrderItem".
				path = path + formats[i];
				TemplateIF[] templates = request.getAdditionalFormats().get(path);
				if(templates == null) {
					// When a level is not an added format, the full path is resolved inside this
					// document instead.
					ElementPath thePath = new ElementPath( name );
					try {
						return thePath.getField(document);
					}
					catch(Exception ex){
						throw new RequestException(RequestIF.Error.INVALID_FIELD, "The additional format \"" + formats[i] + "\" does not exist.");
					}
				}
				// A path through a format that has several instances is ambiguous and is refused.
				if( templates.length > 1)
					throw new RequestException(RequestIF.Error.INVALID_FIELD, "You cannot use element paths for this field. There are duplicate formats in this path.");
				request = templates[0];
			}
		}
		return request.getField(formats[formats.length -1]);
	}
	
	/**
	 * getField searched by a tag name in additional formats
	 * 
	 * @param name
	 *            The name of the field in the template to get
	 * @return field Returns field value or null if not defined for the
	 *         additional format
	 */
	private String getFieldByTagName(String name) {
		TemplateIF[] formats;
		int mapsize = getAdditionalFormats().size();
		Iterator pairs = getAdditionalFormats().entrySet().iterator();
		String text = null;

		for (int i = 0; i < mapsize; i++) {
			Map.Entry entry = (Map.Entry) pairs.next();
			formats = (TemplateIF[]) entry.getValue();
			int j = 0;
			// The first instance whose getField succeeds supplies the value. Failures are ignored,
			// and the order follows the map's iteration.
			for (j = 0; j < formats.length; j++) {
				try {
					text = formats[j].getField(name);
					return text;
				}
				catch (Exception e) {
				}
			}
		}

		return null;
	}

	private void stripTokensFromContent(Node node, Document activeDoc, Document mainDoc) throws RequestException {
		while (node != null) {
			String content = Utils.getTextContent(node);
			short type = node.getNodeType();
			if( content != null && type == Node.ELEMENT_NODE) {
				if(!setDefaultValueFromFile(node, activeDoc, content)) {
					// Token forms: "[%...= %]" or "[%...=%]" clears the field, "[%...=value %]"
					// takes the default value, and a token with no '=' marks a required field that
					// was never set.
					if (content.trim().startsWith("[%") && content.trim().endsWith("%]")) {
						if (content.indexOf("= ") == -1 && content.indexOf("=%") == -1) {
							if( content.indexOf("=") == -1 ) {
								String nodeName = node.getNodeName();
								String templateName = "";
								if( node.getParentNode() != null) {
									templateName = node.getParentNode().getNodeName();
								}
								String msg = "Required field \"" + nodeName + "\" is missing its value from \"" + templateName + "\".";
								// getField catches FIELD_MISSING from here, so reading an unset
								// required field still returns its text instead of failing.
								throw new RequestException( RequestIF.Error.FIELD_MISSING, msg);
							}
							else
								Utils.setTextContent(docUtils.getDefaultValue(content), node, mainDoc);
						}
						else {
							// Strip out tokens
							Utils.setTextContent(null, node, mainDoc);
						}
					}
					stripTokensFromContent(node.getFirstChild(), activeDoc, mainDoc);
				}
			}
			else {
				stripTokensFromContent(node.getFirstChild(), activeDoc, mainDoc);
			}
			if( (node = node.getNextSibling()) == null)
				break;
		}
	}	
	
	/**
	 * This routine converts internally stored XML representation of a given
	 * Order to String.
	 * 
	 * @return String representation of this object in XML
	 */
	public String getXML() throws RequestException {
		try {
			entering("getXML");
			return Utils.documentToXML(getDocument());
		}
		finally {
			leaving("getXML");
		}
	}

	/**
	 * This routine returns the internally stored XML representation of a given
	 * Order as a Document
	 * 
	 * @return Document representation of this object in XML
	 */
	public Document getDocument() throws RequestException {
		ArrayList droppedNodes = new ArrayList();
		Node node = null;
		try {
			entering("getDocument");
			if (rawData == null)
				isTemplateLoaded();

			// The cache is reused only when neither this request nor any nested format has been
			// modified since the last build.
			if (parsedRequestDoc != null && !isVersionChanged())
				return Utils.cloneDocument(parsedRequestDoc);

			// Auto-include formats are added to the working document before it is cloned, so they
			// stay part of this request. Adding them also marks it modified.
			addAutoIncludeAdditionalFormats(document);
			Document doc = Utils.cloneDocument(document);
			node = doc.getDocumentElement();
			// Formats are inserted before the TemplateInclude nodes are removed, because those
			// nodes are the insertion anchors.
			processAdditionalFormats(doc, node, this);
			processRemoveTemplateIncludeNodes(doc);
			// Nodes are only collected during traversal and removed afterwards, so sibling links
			// are not broken while walking the tree.
			traverseDocumentNodes(node, droppedNodes);

			// Remove all the nodes that need to be dropped
			for (int i = 0; i < droppedNodes.size(); i++) {
				Node dropped = (Node) droppedNodes.get(i);
				dropped.getParentNode().removeChild(dropped);
			}
			// A clone of the freshly built document is cached, so edits to the one returned never
			// reach the cache. Later calls return clones of it until something changes.
			parsedRequestDoc = Utils.cloneDocument(doc);
			modified = false;
			setVersionChanged(false);
			return (doc);
		}
		finally {
			leaving("getDocument");
		}
	}

	private void traverseDocumentNodes(Node node, ArrayList droppedNodes) throws RequestException {
		do {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				autoRunMethod(node);
				// Inherited values are copied only while building the top-level request, never for
				// a format on its own.
				if (!isAdditionalFormat) {
					processInheritedField(node); // Check for an "inherit"
													// attrib.
				}

				TemplateIF template = factory.toTemplate(this);
				autoCalculateSingleField(node, template);
				stripTokensFromContent(node);
				removeDeprecatedAndDroppedFields(node, droppedNodes);

				Node child = node.getFirstChild();
				if (child != null)
					traverseDocumentNodes(child, droppedNodes);
			}
		} while ((node = node.getNextSibling()) != null);
	}

	private void stripTokensFromContent(Node node) throws RequestException {

		String content = Utils.getTextContent(node);
		short type = node.getNodeType();
		if( content != null && type == Node.ELEMENT_NODE ) {
			if( setDefaultValueFromFile(node, node.getOwnerDocument(), content))
				return;
			
			String nodeName = node.getNodeName();			
			
			// If the field is empty, check whether the template marks it as required
			if (isEmpty(content)) {
				// An empty field is checked against the cached template: if the template holds a
				// "[%...%]" token with no '=', the field is required and missing.
				Node orig = docUtils.getFieldNode(nodeName, templates.get(transactionType));
				
				if( orig != null ) {
					String text = Utils.getTextContent(orig);
					if( text != null ) {
						text = text.trim();
						if (text.startsWith("[%") && text.endsWith("%]") && text.indexOf("=") == -1 ) 
							throwMissingRequiredField( nodeName );
					}
				}
			}
			
			if (content.trim().startsWith("[%") && content.trim().endsWith("%]")) {
				if (content.indexOf("= ") == -1 && content.indexOf("=%") == -1 ) {
					if( content.indexOf("=") != -1 )
						Utils.setTextContent(docUtils.getDefaultValue(content), node, document);
					else {
						throwMissingRequiredField( nodeName );
					}
				}
				else {
					// Strip out tokens
					Utils.setTextContent(null, node, document);
				}
			}
		}		
	}
	
	private void throwMissingRequiredField( String nodeName ) throws RequestException {
		String msg = "Required field \"" + nodeName + "\" is missing its value from \"" + transactionType 
		 	       + "\".";
		throw new RequestException( RequestIF.Error.FIELD_MISSING, msg);
	}
	
	private boolean setDefaultValueFromFile( Node node, Document doc, String content ) throws RequestException {
		Logger logger = factory.getEngineLogger();
    
		Document defaultDoc = null;

		// Only nodes that hold a "[%" token and have both file and field attributes take their
		// value from a file.
		if( !content.trim().startsWith("[%"))
			return false;
		
		String file = Utils.getAttributeValue("file", null, node);
		if( file == null )
			return false;
				
		String fieldName = Utils.getAttributeValue("field", null, node );
		if( fieldName == null ) {
			String msg = "Default field file specified, with no field attribute in node \""
					  + node.getNodeName() + "\"";
			logger.error(msg);
			return false;
		}
		
		// Config files are read through the configurator, not from disk. The module token is
		// replaced with the batch module, and the name between the last '/' and "Config.xml"
		// selects the DOM. For example "dir/AbcConfig.xml" selects "Abc".
		if( file.indexOf("Config.xml") != -1 ) {
			file = Utils.replace(file, "[% MODULE %]",batchModule.toString());
			file = Utils.replace(file, "[%MODULE%]", batchModule.toString());
			int end = file.indexOf("Config.xml");
			String text = file.substring(0, end);
			int start = text.lastIndexOf("/");
			String name = text.substring(start + 1, end);
			try {
				defaultDoc = factory.getConfigurator().getDOM(name);
			}
			catch (ConfiguratorException ex) {
				throw makeException(RequestIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
			}
		}
		else {
			logger.debug("Looking in file " + file + " for the field " + fieldName + ".");
			String path = factory.getFilePath(file, null);
			DocumentLoaderIF loader = factory.makeDocumentLoader();
			
			// Check to see if a file from the environment variable needs
			// to be used.
			String splEnvVar = Utils.getenv("SPECTRUM_CONFIGFILENAME");
			if (splEnvVar != null)
				path = splEnvVar;
	
			try {
				defaultDoc = loader.loadFromFile(path);
			}
			catch (Exception ex) {
				String msg = "The default field value file \"" + path + "\" could not be found.";
				logger.error( msg, ex );
				// Returning false leaves the node to the normal token handling, which may then
				// report the field as missing.
				return false;
			}
		}
		
		String value = Utils.getXPathValue(defaultDoc, fieldName);
		if (value == null || value.length() == 0) {
			String msg = "No default field value could be found for field \"" + node.getNodeName() + "\"";
			logger.debug( msg );
			return false;
		}
		else {
			// Check for newlines or carriage returns since they are invalid.
			testForInvalidCharacter((char) 0x0d, value, "carriage return", node.getNodeName());
			testForInvalidCharacter((char) 0x0a, value, "linefeed", node.getNodeName());

			logger.debug("Set the field " + node.getNodeName() + " value to " + value + ".");
			Utils.setTextContent(value, node, doc);
			return true;
		}

	}

	private void testForInvalidCharacter(char ch, String value, String charName, String nodeName) throws RequestException {
		int pos = value.indexOf(Character.toString(ch));
		if (pos != -1) {
			String msg = new StringBuilder().append("There is a ").append(charName).append(" character at position ").append(Integer.toString(pos)).append(
					" in the \"HeaderInfo\\").append(nodeName).append("\" element of the config file. ").append("Remove it and try again.").toString();

			throw makeException(RequestIF.Error.INVALID_FIELD, msg);
		}
	}

	private void processInheritedField(Node node) throws RequestException {
		String inherit = Utils.getAttributeValue("inheritValue", "false", node);
		if (inherit.equalsIgnoreCase("true")) {
			// The grandparent is used because the node sits inside a format root, and that root
			// sits inside the level holding the field to inherit from. A sibling there with the
			// same name supplies the value.
			Node parent = node.getParentNode().getParentNode(); // Get's the
																// grandparent
																// node;
			if (parent == null)
				return;

			String name = node.getNodeName();
			Node parentField = docUtils.findNodeFromSiblings(parent.getFirstChild(), name);
			if (parentField == null)
				return;

			String value = Utils.getTextContent(parentField);
			if (value != null)
				Utils.setTextContent(value, node, node.getOwnerDocument());
		}
	}

	private void removeDeprecatedAndDroppedFields(Node node, ArrayList droppedNodes) throws RequestException {
		String dep = Utils.getAttributeValue("deprecated", "false", node);
		String dropped = Utils.getAttributeValue("dropped", "false", node);
		String alias = Utils.getAttributeValue("alias", "false", node);

		// Deprecated and aliased fields are dropped from the output because their value is kept in
		// the field they point to.
		if (!dep.equals("false") || dropped.equals("true") || !alias.equals("false"))
			droppedNodes.add(node);

	}

	/**
	 * Clear a field for a data element or additional format. Once a field is
	 * unset, subsequent calls to getField, will return the default value (if
	 * any) from the template, not the user-set value.
	 * 
	 * @param name
	 *            The name of the field to remove.
	 * @throws RequestException
	 *             If the field cannot be removed, will throw an exception
	 */
	public void clearField(String name) throws RequestException {

		try {
			entering("removeField");
			if (rawData != null) {
				String msg = "This object is read-only.";
				throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
			}
			isTemplateLoaded();
			Document doc = templates.get(transactionType);

			Node origNode = docUtils.getFieldNode(name, doc);
			Node field = docUtils.getFieldNode(name, document);
			if (field == null)
				throw makeException(RequestIF.Error.FIELD_NOT_FOUND, "The field was not found.", false);
			// The value is taken from the cached template, so later reads return the template
			// default.
			String value = Utils.getTextContent(origNode);
			Utils.setTextContent(value, field, document);

		}
		finally {
			// This is done in finally, so even a failed clear marks the request as modified.
			modified = true;
			leaving("removeField");
		}
	}

	public void setSecurityManager(SecurityManagerIF manager) {
		this.protocolManager = manager.toProtocolManager();
	}

	/**
	 * @param name
	 *            The name of the field in the template to set
	 * @param value
	 *            The value to insert into the template
	 */

	public void setField(String name, String value) throws RequestException {
		setField(name, value, false);
	}

	public void setField(String name, String value, boolean setReadOnlyField) throws RequestException {
		if (rawData != null) {
			String msg = "This object is read-only.";
			throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
		}
		isTemplateLoaded();
		if (name == null) {
			throw makeException(RequestIF.Error.INVALID_FIELD, "The field name is null.");
		}
		// Handle additional format fields for new transactions.
		if (transactionType.equals("PNSNewTransaction") && name.indexOf("/") != -1) {
			setAdditionalFormatField(name, value);
			return;
		}

		// Set before the lookup, so a failed set still forces the document to be rebuilt.
		modified = true;
		Node field = docUtils.getFieldNode(name, document);

		if (field == null && transactionType.equals("PNSNewTransaction")) {
			String[] paths = factory.getTemplateInfo().getFieldPaths(name);
			// An unqualified name missing from the main document is resolved through the template
			// info: a single match is set there, and several matches are an error listing every
			// path.
			if (paths.length == 1) {
				setAdditionalFormatField(paths[0], value);
				return;
			} else if (paths.length > 1) {
				String msg = "There are more than one field with this name. You must specify the XPath to the field. Your choices are: ";
				for (int i = 0; i < paths.length; i++) {
					if (i > 0)
						msg = msg + ", ";
					msg = msg + "\"" + paths[i] + "\"";
				}
				throw makeException(RequestIF.Error.INVALID_FIELD, msg);
			}
		}

		// Check to see if this is an aliased node. If so, use the original
		// node for setting the value.
		if (field != null) {
			String deprecated = getDeprecatedAttribValue(field);
			if (!deprecated.equals("false")) {
				field = docUtils.getFieldNode(deprecated, document);
			}
		}
		if (field != null) {
			// A field with no text node is read-only unless the caller passes setReadOnlyField.
			if (Utils.getTextNode(field) == null && !setReadOnlyField) {
				String msg = "The field \"" + name + "\" is read only.";
				throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg, false);
			}
			Utils.setTextContent(value, field, document);
		}
		else {
			String msg = "The field \"" + name + "\" does not exist for \"" + getTransactionType() + "\".";
			throw makeException(RequestIF.Error.FIELD_NOT_FOUND, msg);
		}

	}

	/**
	 * setField Routine for an int parameter
	 * 
	 * @param fieldName
	 * @param value
	 */
	public void setField(String fieldName, int value) throws RequestException {
		if (rawData != null) {
			String msg = "This object is read-only.";
			throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
		}
		setField(fieldName, Integer.toString(value));
	}

	public void setField(String fieldName, long value) throws RequestException {
		if (rawData != null) {
			String msg = "This object is read-only.";
			throw makeException(RequestIF.Error.READ_ONLY_FIELD, msg);
		}
		setField(fieldName, Long.toString(value));
	}

	public void validateAdditionalFormats() throws RequestException {
		String[] keys = (String[]) additionalFormats.keySet().toArray(new String[0]);

		for (int i = 0; i < additionalFormats.size(); i++) {
			TemplateIF[] values = additionalFormats.get(keys[i]);

			// The minimum comes from the first instance, and all instances of a type share the
			// same template.
			if (values[0].getMin() > values.length) {
				StringBuffer msg = new StringBuffer("There are only ");
				msg.append(values.length);
				msg.append(" instances of the format \"");
				msg.append(values[0].getTransactionType());
				msg.append("\", which is lesss than the minimum allowed amount of ");
				msg.append(values[0].getMin());
				engineLogger.error(msg.toString());
				throw makeException(RequestIF.Error.FORMAT_VALIDATION_ERROR, msg.toString());
			}
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	/**
	 * This will set the version string for the protocol, here and in all
	 * additional formats. It will be substituted into the element that asks
	 * for it with the "setversion" method attribute.
	 * 
	 * @param version
	 */
	public void setVersionString(String version) {
		this.versionString = version;

		// Only formats that already exist receive the version.
		String[] keys = (String[]) additionalFormats.keySet().toArray(new String[0]);
		for (int i = 0; i < additionalFormats.size(); i++) {
			TemplateIF[] templates = additionalFormats.get(keys[i]);
			for (int j = 0; j < templates.length; j++) {
				templates[j].setVersionString(version);
			}
		}
		modified = true;
	}

	/**
	 * @return Returns the id.
	 */
	public int getID() {
		return id;
	}

	public Document getWorkingDocument() {
		return document;
	}

	/**
	 * Set's a flag used to identify a template document
	 * 
	 * @param isFormat
	 *            boolean indicating if this is an additional format.
	 */
	public void setAdditionalFormatFlag(boolean isFormat) {
		this.isAdditionalFormat = isFormat;
		modified = true;
	}

	/**
	 * Set the template node name
	 * 
	 * @param name
	 *            The name to set the template node name to.
	 */
	public void setTemplateNodeName(String name) {
		this.templateNodeName = name;
		modified = true;
	}

	/**
	 * Sets the template node name to be equal to the current name of the
	 * document element node.
	 */
	public void setTemplateNodeName() {
		this.templateNodeName = getWorkingDocument().getDocumentElement().getNodeName();
		modified = true;
	}

	/**
	 * Set the minimum allowable instances of this template.
	 */
	public void setMin(String min) {
		// A non-numeric min or max attribute throws NumberFormatException.
		this.min = Integer.parseInt(min);
	}

	/**
	 * Set the maximum allowable instances of this template.
	 */
	public void setMax(String max) {
		this.max = Integer.parseInt(max);
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	/**
	 * This method allows a token substitution to take place within the
	 * attributes of nodes.
	 * 
	 * @param attribName
	 *            The name of the attribute to search. Any node containing a
	 *            matching attribute will be searched.
	 * @param tokenValue
	 *            The value of the token to replace.
	 * @param tokenName
	 *            The name of the TOKEN to substitute.
	 */
	public void replaceTokensInAttributes(String attribName, String tokenValue, String tokenName) {
		Utils.replaceTokensInAttributes(document.getDocumentElement(), attribName, tokenValue, tokenName);
	}

	public void loadTemplate(String transactionType, boolean isInclude) throws RequestException {
		try {
			entering("loadTemplate");
			if (templateLoaded) {
				// A template can only be loaded once per object.
				throw makeException(RequestIF.Error.INVALID_OPERATION, "Template is already loaded.");
			}

			// The cache lookup and fill are done together under the lock, so only one thread
			// stores a newly loaded template for a given type.
			synchronized (this.lock) {
				document = templates.get(transactionType);
				this.transactionType = transactionType;

				if (document == null) {
					document = factory.getDocumentFromStream(transactionType, isInclude);
					// A clone is stored so that edits to this working copy never reach the cache.
					templates.put(transactionType, Utils.cloneDocument(document));
				}
				else {
					document = Utils.cloneDocument(document);
				}
			}

			templateLoaded = true;
		}
		finally {
			leaving("loadTemplate");
		}
	}

	/**
	 * Get the filename that was used to create a template.
	 */
	public String getFileName() {
		return filename;
	}

	/**
	 * This sets the unique ID for a template
	 */
	public void setID(int id) {
		this.id = id;
		modified = true;
	}

	/**
	 * Get the template's additional formats.
	 */
	public TemplateMapIF getAdditionalFormats() {
		return additionalFormats;
	}

	public Object clone() {
		try {
			entering("clone");
			Request template = null;

			try {
				// The copy's document is parsed from the generated XML, so the format instances
				// are copied by reference. Building the XML also clears this object's modified
				// flags. Any failure returns null.
				template = new Request(factory);
				String xml = getXML();

				template.document = factory.makeDocumentLoader().loadFromString(xml);

				template.templatePath = this.templatePath;
				template.transactionType = this.transactionType;

				template.additionalFormats = new TemplateMap();
				template.additionalFormats.putAll(this.additionalFormats);

				template.templateLoaded = templateLoaded;
				template.formatCounters = new HashMap();
				template.formatCounters.putAll(this.formatCounters);
				template.min = min;
				template.max = max;
				template.netMode = netMode;
				template.host = host;
				template.port = port;
				template.headerInfoName = headerInfoName;
				template.versionString = versionString;
				template.filename = filename;
				return (template);
			}
			catch (Exception e) {
			}
			return (null);
		}
		finally {
			leaving("clone");
		}
	}

	/**
	 * Get the name of the template's root node.
	 */
	public String getTemplateNodeName() {
		return templateNodeName;
	}

	/**
	 * Returns a fixed test string.
	 */
	public static String testAutoRunMethod() {
		return "Testing...";
	}

	public Node getTransactionNode() {
		return docUtils.getTransactionNode(document);
	}

	private void isTemplateLoaded() throws RequestException {
		if (!templateLoaded)
			throw makeException(RequestIF.Error.TEMPLATE_NOT_LOADED, "Template is not loaded.");
	}

	private void incrementFormatCount(String formatType) {
		Integer count = (Integer) formatCounters.get(formatType);
		int currCount = 0;

		if (count != null)
			currCount = count.intValue();

		count = new Integer(currCount + 1);
		formatCounters.put(formatType, count);
	}

	private void validateAllowableNumberOfFormats(String formatType) throws RequestException {
		int maxValue = docUtils.getFormatMaximum(formatType, document);
		if (maxValue == -1)
			return;

		Integer count = (Integer) formatCounters.get(formatType);
		// The check runs before incrementFormatCount, so it uses the count before this instance.
		// With max=2, the calls at counts 0 and 1 pass and the one at count 2 is rejected. A first
		// instance (null count) is never rejected; -1 means there is no limit.
		if (count != null && count.intValue() + 1 > maxValue) {
			StringBuffer msg = new StringBuffer("The Format \"");
			msg.append(formatType);
			msg.append("\" could not be added. This attempt exceeds its ");
			msg.append("maximum allowed instances, max=");
			msg.append(maxValue);
			throw makeException(RequestIF.Error.FORMAT_ALREADY_EXISTS, msg.toString());
		}
	}

	private String autoIncrementFieldValue(TemplateIF template, String fieldName, String format) throws RequestException {
		int length = format.length();
		int value = 0;
		try {
			value = Integer.parseInt(format);
		}
		catch (Exception e) {
			String msg = "Invalid attribute value: Element=" + fieldName + ", attribute=next";
			throw makeException(RequestIF.Error.INTERNAL_ERROR, msg, e);
		}

		// next is offset by ID minus two and left-padded with zeros to the attribute's width. With
		// next="0005", ID 2 gives "0005" and ID 4 gives "0007". This path is only reached when the
		// ID is greater than 1.
		value = value + (template.getID() - 2);
		String result = Integer.toString(value);
		while (result.length() < length)
			result = "0" + result;

		return result;
	}

	private void autoRunMethod(Node child) throws RequestException {
		String methodToRun = Utils.getAttributeValue("method", null, child);
		if (methodToRun == null)
			return;

		if (methodToRun.equalsIgnoreCase("setversion")) {
			// "setversion" writes the version string. Any other method name is run, and a null
			// result leaves the content unchanged.
			Utils.setTextContent(versionString, child, child.getOwnerDocument());
			return;
		}

		String value = Utils.callAutoGenerateFieldMethod(methodToRun);

		if (value != null) {
			Utils.setTextContent(value, child, child.getOwnerDocument());
		}
	}

	private String autoCalculateSingleField(Node child, TemplateIF template) throws RequestException {
		String attribName = "start";
		String value, currentValue;
		// The first instance (ID 1 or less) uses the "start" attribute and later instances use
		// "next".
		if (template != null && template.getID() > 1)
			attribName = "next";

		value = Utils.getAttributeValue(attribName, null, child);
		// With neither start nor next, the field may hold the instance count named by
		// templatecount. null tells the caller nothing was calculated.
		if (value == null) {
			// Check to see if we can autocount this field.
			String result = autoCountTemplates(child, template);
			if (result != null) {
				Utils.setTextContent(result, child, child.getOwnerDocument());
			}
			return result;
		}
		currentValue = Utils.getTextContent(child);
		// A value the caller set, meaning non-empty and not a "[%" token, always wins over start
		// or next.
		if (currentValue != null && currentValue.length() > 0 && !currentValue.startsWith("[%")) {
			Utils.setTextContent(currentValue, child, child.getOwnerDocument());
			return currentValue;
		}

		if (attribName.equals("start")) {

			if (value != null)
				Utils.setTextContent(value, child, child.getOwnerDocument());

			return (value);

		}
		else {
			String newValue = autoIncrementFieldValue(template, child.getNodeName(), value);
			if (newValue != null)
				Utils.setTextContent(newValue, child, child.getOwnerDocument());

			return newValue;
		}
	}

	private Node processInsertTemplateDocument(Document baseDoc, Node parentNode, Document templateDoc, String templateName) throws RequestException {
		Node includeNode = getTemplateIncludeNodeOneLevel(parentNode, templateName);
		if (includeNode == null) {
			// Check the basedoc
			includeNode = docUtils.getTemplateIncludeNode(baseDoc, templateName);
			if (includeNode != null)
				parentNode = includeNode.getParentNode();
		}

		if (includeNode == null) {
			StringBuffer msg = new StringBuffer("Could not ");
			msg.append("find the TemplateInclude for node \"");
			msg.append(templateName);
			msg.append("\"");
			engineLogger.warn(msg.toString());
			return null;
		}
		Node importedNode = baseDoc.importNode(templateDoc.getDocumentElement(), true);
		try {
			// Instances go before their TemplateInclude one after another, so they appear in the
			// order they were created. processAdditionalFormats has checked their number against the
			// min attribute, so the attribute is dropped and the removal step checks only includes
			// left without instances.
			parentNode.insertBefore(importedNode, includeNode);
			((Element) includeNode).removeAttribute("min");
		}
		catch (Exception ex) {
			factory.getEngineLogger().warn("Failed to insert a template node.", ex);
		}
		return importedNode;
	}

	private Node getTemplateIncludeNodeOneLevel(Node parent, String name) {
		Node child = parent.getFirstChild();
		while (child != null) {
			if (child.getNodeName().equals("TemplateInclude")) {
				String childName = docUtils.getTemplateIncludeName(child);
				if (childName.equals(name))
					return (child);
			}
			child = child.getNextSibling();
		}
		return (null);
	}

	private void processAdditionalFormats(Document baseDoc, Node parentNode, TemplateIF template) throws RequestException {
		TemplateIF[] formats;
		int mapsize = template.getAdditionalFormats().size();
		Iterator pairs = template.getAdditionalFormats().entrySet().iterator();

		for (int i = 0; i < mapsize; i++) {
			Map.Entry entry = (Map.Entry) pairs.next();
			formats = (TemplateIF[]) entry.getValue();

			if (formats != null && formats.length > 0 && formats[0].getMin() > formats.length) {
				StringBuffer msg = new StringBuffer("There are only ");
				msg.append(formats.length);
				msg.append(" instances of the format \"");
				msg.append(formats[0].getTransactionType());
				msg.append("\" but there must be at least ");
				msg.append(formats[0].getMin());
				msg.append(".");
				throw makeException(RequestIF.Error.FORMAT_VALIDATION_ERROR, msg.toString());
			}

			int j = 0;
			for (j = 0; j < formats.length; j++) {
				TemplateIF format = formats[j];
				Node newNode = processInsertTemplateDocument(baseDoc, parentNode, format.getRawDocument(), format.getTransactionType());

				autoCalculateFields(newNode, format, baseDoc);
				processAdditionalFormats(baseDoc, newNode, format);
			}
		}
	}

	private void addAutoIncludeAdditionalFormats(Document doc) throws RequestException {
		NodeList includes = doc.getElementsByTagName("TemplateInclude");
		for (int i = 0; i < includes.getLength(); i++) {
			boolean isAutoInclude = Utils.stringToBoolean(Utils.getAttributeValue("autoinclude", "false", includes.item(i)));
			if (isAutoInclude) {
				String name = docUtils.getTemplateIncludeName(includes.item(i));
				// Only one instance is added, and only when none exist yet. An iterative include
				// here makes getAdditionalFormat throw.
				if (additionalFormats.get(name) == null) {
					getAdditionalFormat(name);
				}
			}
		}
	}

	private void autoCalculateFields(Node node, TemplateIF template, Document baseDoc) throws RequestException {
		if (node == null) {
			return;
		}
		Node field = node.getFirstChild();

		do {
			String value = autoCalculateSingleField(field, template);
			if (value != null) {
				Utils.setTextContent(value, field, baseDoc);
			}
		} while ((field = field.getNextSibling()) != null);
	}

	public Document getRawDocument() {
		return Utils.cloneDocument(document);
	}

	private void processRemoveTemplateIncludeNodes(Document baseDoc) throws RequestException {
		NodeList nodes = baseDoc.getElementsByTagName("TemplateInclude");
		if (nodes.getLength() == 0) {
			return;
		}

		// getElementsByTagName returns a live list that shrinks as nodes are removed, so item(0)
		// is always the next one to process.
		while (nodes.item(0) != null) {
			Node node = nodes.item(0);
			if (node == null)
				continue;
			// Each TemplateInclude is checked before removal, and one that got no instances but
			// carries a min attribute above 0 raises FORMAT_VALIDATION_ERROR.
			processValidateMandatoryTemplate(node);

			Node parent = node.getParentNode();
			parent.removeChild(node);
		}
	}

	private void processValidateMandatoryTemplate(Node node) throws RequestException {
		String attrib = Utils.getAttributeValue("min", "-1", node);
		int min = Integer.parseInt(attrib);

		if (min <= 0)
			return;

		String templateName = docUtils.getTemplateIncludeName(node);
		StringBuffer msg = new StringBuffer("No instances of the format ");
		msg.append(templateName);
		msg.append(" have been added to the request, but requires a minimum ");
		msg.append("of ");
		msg.append(attrib);
		msg.append(" instances.");

		throw makeException(RequestIF.Error.FORMAT_VALIDATION_ERROR, msg.toString());
	}

	private String autoCountTemplates(Node child, TemplateIF template) {
		String value = Utils.getAttributeValue("templatecount", null, child);
		if (value == null)
			return null;

		TemplateIF[] templates = template.getAdditionalFormats().get(value);

		// A format with no instances counts as "0".
		if (templates == null)
			return ("0");

		return (Integer.toString(templates.length));
	}

	private String getDeprecatedAttribValue(Node node) {
		String deprecated = Utils.getAttributeValue("deprecated", "false", node);
		// A deprecated attribute takes precedence over alias, and "false" means neither is
		// present.
		if ("false".equals(deprecated)) {
			deprecated = Utils.getAttributeValue("alias", "false", node);
		}
		return deprecated;
	}

	private void putAdditionalFormat(String name, TemplateIF template) {
		TemplateIF[] newTemplates;
		TemplateIF[] formats = additionalFormats.get(name);

		if (formats == null) {
			newTemplates = new TemplateIF[1];
		}
		else {
			newTemplates = new TemplateIF[formats.length + 1];

			for (int i = 0; i < formats.length; i++)
				newTemplates[i] = formats[i];
		}

		// The array is copied with one extra slot so that existing instances keep their order.
		int index = newTemplates.length - 1;

		try {
			newTemplates[index] = template;
		}
		catch (Exception ex) {
			try {
				factory.getEngineLogger().warn("Failed to store additional format.", ex);
			}
			catch (RequestException rEx) {
				// if you cant get the logger then
				// there's nothing else to do.
			}
		}

		additionalFormats.put(name, newTemplates);
	}

	private RequestException makeException(RequestIF.Error error, String message) throws RequestException {
		return (makeException(error, message, null, false));
	}

	private RequestException makeException(RequestIF.Error error, String message, boolean isDebug) throws RequestException {
		return (makeException(error, message, null, isDebug));
	}

	private RequestException makeException(RequestIF.Error error, String message, Throwable cause) throws RequestException {
		StringBuffer buffer = new StringBuffer("RequestException: ");
		buffer.append(error.toString());
		buffer.append(", ");
		buffer.append(message);
		engineLogger.error(buffer.toString(), cause);

		return (new RequestException(error, message, cause));
	}

	private RequestException makeException(RequestIF.Error error, String message, Throwable cause, boolean isDebug) throws RequestException {
		StringBuffer buffer = new StringBuffer("RequestException: ");
		buffer.append(error.toString());
		buffer.append(", ");
		buffer.append(message);

		if (isDebug)
			engineLogger.debug(buffer.toString());
		else
			engineLogger.error(buffer.toString());

		if (cause == null)
			return (new RequestException(error, message, cause));

		return (new RequestException(error, message));
	}
	
	/**
	 * This checks all the templates to see if they have been modified since the
	 * last request document was generated.
	 */
	public boolean isVersionChanged() {
		// The check recurses through every nested format, so a change at any depth triggers a
		// rebuild.
		if (modified)
			return (true);

		// Check the additional formats.
		Iterator it = additionalFormats.keySet().iterator();
		while (it.hasNext()) {
			TemplateIF[] tempArr = additionalFormats.get((String) it.next());
			for (int ctr = 0; ctr < tempArr.length; ctr++) {
				if (factory.toRequest(tempArr[ctr]).isVersionChanged()) {
					return (true);
				}
			}
		}

		return (false);
	}

	/**
	 * This is used to reset or set the "modified" flag for this order and its
	 * child additional formats. We assume that once a request document has been
	 * "flushed" that that is the true "representation" of the order document.
	 * Any changes made after this call will cause it to be marked as changed.
	 * 
	 * @param state
	 */
	public void setVersionChanged(boolean state) {
		modified = state;

		// Set for the additional formats
		Iterator it = additionalFormats.keySet().iterator();
		while (it.hasNext()) {
			TemplateIF[] tempArr = additionalFormats.get((String) it.next());
			for (int ctr = 0; ctr < tempArr.length; ctr++) {
				factory.toRequest(tempArr[ctr]).setVersionChanged(state);
			}
		}
	}

	public void setProcessingSystem(SystemType type, CommIF.Module module) throws RequestException {
		processingSystem = type;

		try {
			// The protocol manager must exist before setDefaultValues writes defaults into it.
			getProtocolManager(module);
			setDefaultValues();
		}
		catch (RequestException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
	}

	public SystemType getProcessingSystem() {
		return processingSystem;
	}

	public void renameRootElement(String name, int index) throws RequestException {
		String xml = Utils.documentToXML(document);
		// Only the first exact "<name>" and "</name>" are replaced, so a root written with
		// attributes is left unrenamed. For example ("Item", 3) gives "<Item3>".
		xml = xml.replaceFirst("<" + name + ">", "<" + name + Integer.toString(index) + ">");
		xml = xml.replaceFirst("</" + name + ">", "</" + name + Integer.toString(index) + ">");

		DocumentLoaderIF loader = factory.makeDocumentLoader();

		try {
			document = loader.loadFromString(xml);
		}
		catch (Exception ex) {
			engineLogger.error(ex.getMessage(), ex);
			throw new RequestException(ex.getMessage(), ex);
		}
	}

	public void setAdditionalFormatField(String name, String value) throws RequestException {
		ElementPath path = new ElementPath( name );
		Node[] nodes = path.getNodes(document);

		//
		// If the path resolves within this document, set the last element
		// of the path directly.
		//
		if( nodes.length != 0 ) {
			String[] elements = name.split("/");
			setField(elements[elements.length - 1], value);
			return;
		}
		String[] formats = name.split("/");
		RequestIF request = this;
		String formatName = "";
		for (int i = 0; i < formats.length - 1; i++) {
			if (!isEmpty(formats[i])) {
				TemplateIF template = factory.toTemplate(request);
				// Keys are joined with no separator, just as in getElementPathField. A missing
				// level is created through getAdditionalFormat, and a level that allows multiples
				// is refused.
				formatName = formatName + formats[i];
				if (factory.getTemplateInfo().allowsMultiples(formatName)) {
					throw makeException(RequestIF.Error.INVALID_OPERATION, "Element Path notation is not allowed for the format \"" + name + "\". Use getAdditionalFormat instead.");
				}
				else if (template.getAdditionalFormats().containsKey(formatName))
					request = factory.toRequest(template.getAdditionalFormats().get(formatName)[0]);
				else
					request = request.getAdditionalFormat(formats[i]);
			}
		}
		request.setField(formats[formats.length - 1], value);
	}

	private void setDefaultValues() throws Exception {
		ConfigurationData data;
		if (this.protocolManager == null) {
			if (netMode.equals(NetMode.INTERNET)) {
				getProtocolManager(CommIF.Module.HTTPS_CONNECT);
			}
			else {
				getProtocolManager(CommIF.Module.TCP_CONNECT);
			}
		}

		DefaultValue[] defaults = factory.getConfigurator().getDefaultValues(getProcessingSystem());
		for (int i = 0; i < defaults.length; i++) {
			// A destination naming ProtocolManager sends the default to the protocol manager, and
			// every other default goes to a request field. A default is written only when the
			// target is empty.
			if (defaults[i].destination.indexOf("ProtocolManager") != -1) {
				data = protocolManager;
				if (isEmpty(data.getField(defaults[i].name)))
					data.setField(defaults[i].name, defaults[i].value);
			}
			else {
				if (isEmpty(getField(defaults[i].name)))
					setField(defaults[i].name, defaults[i].value);
			}
		}
	}

}
