package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.RequestException;

import java.lang.reflect.Field;

import org.w3c.dom.Document;

public interface RequestIF {

	public static class Error
	{
		private final String name;
		private static int nextOrdinal = 0;
		/**
		 * The counter is separate from DispatcherIF.Error. Ordinals here restart at 0, with
		 * NO_ERROR at 0 and INTERNAL_ERROR at 7.
		 */
		private final int ordinal = nextOrdinal++;

		private Error(String name)
		{
			this.name = name;
		}

		public String toString()
		{
			return name;
		}

		public int compareTo(Object o)
		{
			// Only other RequestIF.Error instances can be compared. A null argument or any other
			// type throws.
			return ordinal - ((Error)o).ordinal;
		}
		
		public boolean equals(Object o) 
		{			
			if (o instanceof Error && compareTo(o) == 0)			
				return true;			
			return false;			
		}
			
//		 Ordinals are assigned in declaration order, starting at 0
		public int getOrdinal()
		{
			return ordinal;
		}
		
		/**
		 * Looks up the constant whose own name is the given error name, or else whose field
		 * name is the CamelCase error name converted to UPPER_CASE; returns INTERNAL_ERROR if
		 * none matches.
		 */
		public static Error getError(String stringError)
		{
			// Converts a CamelCase name to the constant's field name. Each lowercase letter is
			// upper-cased, and "_" is added only after a lowercase letter that is followed by an
			// uppercase one. For example "TemplateNotFound" becomes "TEMPLATE_NOT_FOUND".
			// Characters that are not lowercase, such as digits, are copied unchanged.
			StringBuffer  stringBuf = new StringBuffer();
			// A null argument throws NullPointerException here, before the try block, rather than
			// falling back to INTERNAL_ERROR.
			for (int i = 0; i < stringError.length(); i++)
			{
				if (Character.isLowerCase(stringError.charAt(i)))
				{
					stringBuf.append(Character.toUpperCase(stringError.charAt(i)));
					if ((i+1) < stringError.length() && Character.isUpperCase(stringError.charAt(i+1)))
						stringBuf.append("_");
				}
				else
					stringBuf.append(stringError.charAt(i));
			}
			try
			{
				Class clazz = com.teltavel.sdk.framework.interfaces.RequestIF.Error.class;
				// A constant's own name is matched first, as the conversion cannot rebuild every
				// field name from it: "XMLLoadError" gives XMLLOAD_ERROR and "FormatDoesNotExist"
				// lacks the final S of FORMAT_DOES_NOT_EXISTS.
				Field[] fields = clazz.getFields();
				for (int i = 0; i < fields.length; i++)
				{
					if (fields[i].get(null).toString().equals(stringError))
						return (Error)(fields[i].get(null));
				}
				// Reflection resolves the public static field by name. An empty or unmatched name
				// throws NoSuchFieldException, which leads to the INTERNAL_ERROR fallback.
				Field field = clazz.getField(stringBuf.toString());
				return (Error)(field.get(null));
			}
			catch(Exception e)
			{}
			
			// Any lookup failure is swallowed, so unknown names come back as INTERNAL_ERROR and
			// never as null.
			return INTERNAL_ERROR;
		}

		public final static Error NO_ERROR						 = new Error("NoError");

		public final static Error INITIALIZATION_ERROR			 = new Error("InitializationError");
		public final static Error TEMPLATE_NOT_FOUND             = new Error("TemplateNotFound");
		public final static Error FIELD_NOT_FOUND                = new Error("FieldNotFound");
		public final static Error FIELD_MISSING                  = new Error("FieldMissing");
		public final static Error TEMPLATE_NOT_LOADED			 = new Error("TemplateNotLoaded");
		public final static Error INVALID_FIELD					 = new Error("InvalidField");
		public final static Error FORMAT_ALREADY_EXISTS			 = new Error("FormatAlreadyExists");
		public final static Error INTERNAL_ERROR				 = new Error("InternalError");	
		public final static Error XML_LOAD_ERROR				 = new Error("XMLLoadError");	
		public final static Error INVALID_OPERATION				 = new Error("InvalidOperation");
		public final static Error INVALID_TEMPLATE				 = new Error("InvalidTemplate");
		public final static Error FORMAT_DOES_NOT_EXISTS		 = new Error("FormatDoesNotExist");
		public final static Error FORMAT_VALIDATION_ERROR		 = new Error("FormatValidationError");
		public final static Error REMOVED_FROM_TEMPLATE			 = new Error("RemovedFromTemplate");
		public final static Error READ_ONLY_FIELD                = new Error("ReadOnlyField");
					
	}

	String getField(String field) throws RequestException;
	int    getIntField(String field) throws RequestException;
	long   getLongField(String field) throws RequestException;
	/**
	 * Setters are overloaded on String, int and long. The matching getters return the value in the
	 * chosen type and throw RequestException when the field is not usable.
	 */
	void   setField(String field, String value) throws RequestException;
	void   setField(String field,int    value) throws RequestException;
	void   setField(String field, long  value) throws RequestException;
	
	String getType();
	void   setHost(String host);
	void   setPort(String port);
	String getHost();
	String getPort();
	String getXML() throws RequestException; 
	Document getDocument() throws RequestException;
	void   clearField(String field) throws RequestException;
	void   clearAllFields() throws RequestException;

	boolean isAdditionalFormat();
	  String getRawData();
    
    boolean isVersionChanged();
    void setVersionChanged(boolean versionChanged);
    
      RequestIF getAdditionalFormat(String format) throws RequestException;
      RequestIF getIterativeFormat(String format) throws RequestException;

      String getTransactionType();
    	  
      String getHeaderInfoName();

      ProtocolManager getProtocolManager( CommIF.Module module ) throws RequestException;
      /**
       * Set the protocol manager for this request from the given security manager
       * @param securityManager for this request
       */    
      public void setProtocolManager( SecurityManagerIF securityManager );
      /**
       * Explicitly specifies the processing system for this request.
       * @param processingSystem
       * @param module
       * @throws RequestException
       */
      public void setProcessingSystem(SystemType processingSystem, CommIF.Module module) throws RequestException;
      /**
       * Get Processing System Type for this request
       */
      public SystemType getProcessingSystem();

      /**
       * Set Security Manager for this request
       * @param securityManager for this request
       */    
      public void setSecurityManager(SecurityManagerIF securityManager);
}
