/*
 * Resolves one prefix and URI pair for XPath lookups. The configured prefix maps to its URI and
 * back, and getPrefixes lists that prefix only for the matching URI.
 */
package com.teltavel.sdk.common;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * This class is needed to resolve namespaces for the XPath classes.
 */
public class NamespaceContextImpl implements NamespaceContext 
{
  String prefixVal = null;
  String uriVal = null;

  public NamespaceContextImpl(String prefix, String uri) 
  {
    prefixVal = prefix;
    uriVal = uri;
  }
    
  public String getNamespaceURI(String prefix) 
  {
    // An unknown prefix resolves to a fixed fallback URI, not null, while getPrefix returns null
    // for an unknown URI.
    if (prefix.equals(prefixVal)) 
      return uriVal;
    else
      return "http://java.sun.com/jaxp/xpath/dom";
  }

  public String getPrefix(String namespaceURI) 
  {
    if (namespaceURI.equals(uriVal)) 
      return prefixVal;
    else 
      return null;
  }

  public Iterator getPrefixes(String namespaceURI) 
  {
    ArrayList list = new ArrayList();
    if (namespaceURI.equals(uriVal)) 
      list.add (prefixVal);
    return list.iterator();
  }
}
