package com.teltavel.sdk.framework;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used to create a mapping of all possible XML element text from all supported
 * template types to their particular XML path. Allows for you to determine the
 * location of a tag so you can read it back in a single pass.
 *
 */
public class TemplateInfo {
	
	/**
	 * Created by the first getInstance call whose scan succeeds and shared from then on; every
	 * caller sees the same field and template tables.
	 */
	private static TemplateInfo instance = null;
		
	// This is a list of templates that may have multiple entries in a single
	// request file.
	private ArrayList allowsMultiples = new ArrayList();
	// This holds a list of fields, all keyed by the fields name. Each list
	// item contains an ArrayList because each field name may appear in
	// multiple templates.
	private HashMap fields = new HashMap();
	
	// The base location of the templates.
	private String templatePath = null;
	
	// The helper class used to load XML documents
	private DocumentLoaderIF loader = null;
	
	/**
	 * Get the instance of the TemplateInfo.
	 * @return	An instance of the TemplateInfo class.
	 */
	public synchronized static TemplateInfo getInstance() throws RequestException {
		// Synchronized, so concurrent first calls cannot start two template scans.
		if (instance != null)
			return instance;
			
		// Stored only once the scan has succeeded, so a failed scan is tried again on the next call.
		TemplateInfo info = new TemplateInfo();
		info.scanTemplates();
		instance = info;
		return instance;
		
	}
	
	/**
	 * Determine if a particular template allows multiple entries.
	 * @param name	The name of the template to verify.
	 * @return True if the template allows multiple entries or False otherwise. 
	 */
	public boolean allowsMultiples ( String name ) {
		return allowsMultiples.contains(name);
	}
	
	/**
	 * Get all the supported paths to a particular field.
	 * @param name	The name of the field to find.
	 * @return An array with all the supported paths or an empty array if none can be found.
	 */
	public String [] getFieldPaths ( String name ) {
		// Unknown names give an empty array, never null.
		if ( ! fields.containsKey(name) ) return new String[0];
		
		// Copies into a new array, so callers cannot change the stored list; paths come back in
		// scan order.
		Object [] values = ((ArrayList)fields.get(name)).toArray();
		String [] paths = new String[values.length];
		for ( int i = 0; i < values.length; i++ )
			paths[i] = (String)values[i];
		
		return paths;
	}
	
	public void scanTemplates()
		throws RequestException
	{
			
		loader = new DocumentLoader();		
		
		// Every template file is resolved under the SPECTRUM_HOME environment variable.
		String spectrumHome = Utils.getenv("SPECTRUM_HOME");
		templatePath = spectrumHome + "/templates/pnsinclude/";
		Document document = loadDocument(spectrumHome + "/templates/PNSNewTransaction.xml", loader);
		// The root document gets an empty path, so its fields are recorded as "/Name".
		scanFile (document, "");

		
	}
	
	private Document loadDocument ( String name, DocumentLoaderIF loader )
		throws RequestException
	{
		Document document = null;
		try	{
			document = loader.loadFromFile(name);
		}
		catch ( Exception ex ) {
			// Any load failure, including a parse error, surfaces as an initialization error with
			// the cause kept.
			throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex );
		}
		
		return document;		
	}
	
	/**
	 * Scan a particular XML file, identifying templates and fields.
	 * @param document	The document to scan.
	 * @param path		The path of this document within the template tree.
	 * @throws RequestException 
	 */
	public void scanFile ( Document document, String path ) throws RequestException {
			
			// A null document is skipped, adding no fields or includes.
			if ( document == null ) return;
			
			NodeList nodes = document.getDocumentElement().getChildNodes();
			for ( int i = 0; i < nodes.getLength(); i++ )
				scanFields ( nodes.item(i), path );

			// Fields of this document are recorded before its includes are followed, so its own
			// paths precede those from included templates.
			processTemplateIncludes ( document, path );
	}
	
	private void processTemplate ( String templateName, String path ) throws RequestException {
			Document document = loadDocument(this.templatePath + templateName + ".xml", this.loader);
			scanFile(document, path);
	}
	
	
	private void scanFields(Node node, String path ) {
			String name = null;
			short nodeType  = -1;
			
			// DOM item() returns null for an index outside the list; returning here ends that
			// branch without error.
			if ( node == null ) return;			

			nodeType = node.getNodeType();
			
			if ( nodeType == Node.ELEMENT_NODE ) {
				String value = Utils.getTextContent(node);
				
				if ( value.length() > 0 ) {
					value = value.trim();
					// A field is an element whose trimmed text is wrapped in "[%" and "%]". For
					// example, <Amount>[%Amount%]</Amount> under include "Order" records
					// "/Order/Amount". Children of a field element are not scanned.
					if ( value.startsWith("[%") && value.endsWith("%]") ) {
						name = node.getNodeName();					
						addField(name, path);
						// When adding a field, we are done with the node, return here.
						return;
					}
				}
			}
			
			NodeList nodes = node.getChildNodes();
			for ( int i = 0; i <= nodes.getLength(); i++ )
				scanFields(nodes.item(i), path);
			
	}
	
	private void addField ( String name, String path ) {
		// Paths are appended, never deduplicated; a name seen in two templates, or twice in one,
		// gets one entry per occurrence.
		if ( fields.containsKey(name) == true )
			((ArrayList)fields.get(name)).add(path + "/" + name);
		else {
			ArrayList paths = new ArrayList();
			paths.add(path + "/" + name);
			fields.put(name, paths);
		}
	}
	
	
	private void processTemplateIncludes ( Document document, String path ) throws RequestException {			
			// Matches TemplateInclude elements at any depth, in document order, and each included
			// file is scanned recursively.
			NodeList nodes = document.getElementsByTagName("TemplateInclude");
			String value = null, name = null, fileName = null;
			
			for ( int i = 0; i < nodes.getLength( ); i++ ) {
				// A missing "max" reads as "0"; any value other than exactly "1" marks the
				// template as allowing multiples.
				value = Utils.getAttributeValue("max","0",nodes.item(i));
				name = Utils.getTextContent(nodes.item(i));
				name = Utils.replace(Utils.replace(name, "[#", ""), "#]", "").trim();
				fileName = Utils.getAttributeValue("filePrefix", null, nodes.item(i));
				
				// The prefix changes only the file name, not the path. For example, filePrefix
				// "PNS" with text "[#Order#]" loads "PNSOrder.xml" under path "/Order".
				if ( fileName != null ) fileName = fileName + name;
				else fileName = name;
				
				if ( value.equals("1") == false ) this.allowsMultiples.add(fileName);
				processTemplate ( fileName, path + "/" + name );
			}		
	}
	
	/**
	 * Dump the template and field information to the command line for debug.
	 *
	 */
	public void dumpTemplateInfo() {
			
			String newLine = System.getProperty("line.separator");
			
			
			StringBuffer dump = new StringBuffer("TemplateInfo Dump Begins");
			dump.append("Templates that allow multiples:");
			dump.append(newLine);
			
			for ( int i = 0; i < this.allowsMultiples.size(); i++ ) {
				dump.append("  ");
				dump.append(this.allowsMultiples.get(i));
				dump.append(newLine);
			}
			
			dump.append(newLine);
			dump.append("Fields:");
			dump.append(newLine);
			
			// HashMap iteration order is unspecified, so fields appear in no fixed order.
			Iterator it = this.fields.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry pairs = ( Map.Entry ) it.next( );
				dump.append ( "  " );
				dump.append ( pairs.getKey() );				
				dump.append ( " = " );
				
				ArrayList paths = (ArrayList)pairs.getValue();
				// A single path is printed on the same line as its field; several paths go one per
				// indented line.
				if ( paths.size() == 1 ) {					
					dump.append(paths.get(0));
					dump.append(newLine);
				}
				else {
					for ( int i = 0; i < paths.size(); i++  ) {
						dump.append( newLine );
						dump.append("    ");
						dump.append( paths.get(i) );
					}
					dump.append(newLine);				
				}				
			}		
			System.out.println(dump.toString());
	}
	
}
