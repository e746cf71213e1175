/*
 * Type-safe constant sets for comm modules and comm error codes. Each constant gets its ordinal
 * from a per-class static counter in declaration order, and the private constructors mean the
 * listed constants are the only instances.
 */
package com.teltavel.sdk.comm;

public interface CommIF
{

	/**
	 * Comm module identifiers, which CommManager uses as cache keys and compares through
	 * compareTo.
	 */
	public static class Module
	{
		private final String name;
		private static int nextOrdinal = 0;
		/**
		 * Ordinals follow declaration order: UNKNOWN 0, TCP_CONNECT 1, HTTPS_CONNECT 2, TCP_BATCH
		 * 3, SFTP_BATCH 4.
		 */
		private final int ordinal = nextOrdinal++;
		/**
		 * Returns the ordinal difference, so 0 means the same constant; for example, TCP_BATCH
		 * against TCP_CONNECT gives 3 - 1 = 2. A non-Module argument throws ClassCastException.
		 */
		public int compareTo(Object o) {
			return ordinal - ((Module)o).ordinal;
		}
		
		private Module(String theName) {
			name = theName;
		}
		public String toString() { return name; }
		
		public static final Module UNKNOWN = new Module("Unknown");
		public static final Module TCP_CONNECT = new Module("TCPConnect");
		public static final Module HTTPS_CONNECT = new Module("HTTPSConnect");
		public static final Module TCP_BATCH = new Module("TCPBatch");
		public static final Module SFTP_BATCH = new Module("SFTPBatch");
	}

	/**
	 * Error codes carried by CommException. toString returns the name string, which is the text
	 * that appears in messages.
	 */
	public static class Error implements Comparable
  	{
  		private final String name;
  		private static int nextOrdinal = 0;
  		/**
  		 * Numbered 0 for NO_ERROR through 21 for SFTP_MISSING_ATTR, in declaration order.
  		 */
  		private final int ordinal = nextOrdinal++;
  		public int compareTo(Object o) {
  			return ordinal - ((Error)o).ordinal;
  		}
  		
  		/** Private constructor
  		 * @param theName the name of the Error */
  		private Error(String theName) {
  			name = theName;
  		}
  		
  		/** Convert to a string
  		 * @return String the name of the Error */
  		public String toString() { return name; }
  		
  		public static final Error NO_ERROR = new Error("NoError");
  		public static final Error CONNECT_FAILURE = new Error("ConnectFailure");
  		public static final Error WRITE_FAILURE = new Error("WriteFailure");
  		public static final Error READ_FAILURE = new Error("ReadFailure");
  		public static final Error MODULE_UNAVAILABLE = new Error("ModuleUnavailable");
  		public static final Error INITIALIZATION_FAILURE = new Error("InitializationFailure");
  		public static final Error SELECT_FAILURE = new Error("SelectFailure");
  		public static final Error CLOSE_FAILURE = new Error("CloseFailure");
  		public static final Error READ_TIMEOUT = new Error("ReadTimeout");
  		public static final Error WRITE_TIMEOUT = new Error("WriteTimeout");
  		public static final Error CONNECT_TIMEOUT = new Error("ConnectTimeout");
  		public static final Error ARGUMENT_MISMATCH = new Error("ArgumentMismatch");
  		public static final Error MAX_THREADS_EXCEEDED = new Error("MaxThreadsExceeded");
  		public static final Error RESPONSE_FAILURE = new Error("ResponseFailure");
  		public static final Error DELETE_FAILURE = new Error("DeleteFailure");
  		public static final Error UNKNOWN_FAILURE = new Error("UnknownFailure");
  		public static final Error GATEWAY_FAILURE = new Error("GatewayFailure");
  		public static final Error HTTPS_FAILURE = new Error("HTTPSFailure");
  		public static final Error TRUST_FAILURE = new Error("TrustFailure");
  		public static final Error UNKNOWN_SFTP_DIRECTROY = new Error("UnknownSFTPDirectroy");
  		public static final Error UNKNOWN_SFTP_FILENAME = new Error("UnknownSFTPFileName");
  		public static final Error SFTP_MISSING_ATTR = new Error("SFTPMissingAttr");
  	}
}
