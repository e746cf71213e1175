package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Checked exception that carries a DispatcherIF.Error code along with its message and cause, and
 * optionally the host name and port of the connection it happened on. The constructors that wrap
 * an exception of another layer keep that exception as the cause, copy its message and turn its
 * error code into the DispatcherIF.Error of the same field name (for example
 * CommIF.Error.READ_TIMEOUT gives READ_TIMEOUT, and FilerIF.Error.FILE_NOT_FOUND gives
 * FILE_NOT_FOUND). The names that differ between the layers are listed in the tables below. A code
 * with no counterpart gives UNKNOWN_ERROR.
 */
public class DispatcherException extends Exception {

    /**
     * Keep this fixed so serialized instances stay compatible with the class as it changes.
     */
    static final long serialVersionUID = 6270447513420978520L;

    /**
     * Names of CommIF.Error constants and the DispatcherIF.Error constants they map to, where the
     * two differ.
     */
    private static final String[][] COMM_NAMES = {
        { "UNKNOWN_FAILURE", "UNKNOWN_ERROR" } };

    /**
     * Names of FilerIF.Error and SubmissionDescriptorIF.Error constants and the DispatcherIF.Error
     * constants they map to, where the two differ. INIT_FAILURE follows SubmissionException, which
     * maps it to INITIALIZATION_ERROR.
     */
    private static final String[][] FILE_NAMES = {
        { "DECRYPTION_ERROR", "DECRYPTION_FAILURE" },
        { "ENCRYPTION_ERROR", "ENCRYPTION_FAILURE" },
        { "INIT_FAILURE",     "INITIALIZATION_ERROR" } };

    /**
     * Names of ConverterIF.Error constants and the "Request/response data errors" of
     * DispatcherIF.Error they map to. None of the names are the same.
     */
    private static final String[][] CONVERTER_NAMES = {
        { "REQ_XML_PARSER_ERROR",       "XML_PARSER_ERROR" },
        { "RES_XML_PARSER_ERROR",       "XML_PARSER_ERROR" },
        { "REQ_INITIALIZATION_ERROR",   "INITIALIZATION_ERROR" },
        { "RES_INITIALIZATION_ERROR",   "INITIALIZATION_ERROR" },
        { "REQ_FORMAT_NOT_FOUND_ERROR", "REQUEST_FORMAT_NOT_FOUND" },
        { "RES_FORMAT_NOT_FOUND_ERROR", "RESPONSE_FORMAT_NOT_FOUND" },
        { "REQ_BAD_DATA_ERROR",         "BAD_REQUEST_DATA" },
        { "RES_BAD_DATA_ERROR",         "BAD_RESPONSE_DATA" },
        { "REQ_MISSING_ATTR_ERROR",     "MISSING_REQUEST_ATTR" },
        { "REQ_UNKNOWN_VER_ERROR",      "UNKNOWN_VERSION" },
        { "RES_XML_CREATION_ERROR",     "XML_CREATION_ERROR" },
        { "UNKNOWN_ERROR",              "CONVERTER_ERROR" } };

    private static final String[][] SAME_NAMES = {};

    /**
     * Default for any constructor that does not assign its own value.
     */
    DispatcherIF.Error error = DispatcherIF.Error.NO_ERROR;
    private String hostName = null;
    private String port = null;

    public DispatcherException(DispatcherIF.Error error, String message) {
        super(message);
        this.error = error;
    }

    public DispatcherException(DispatcherIF.Error error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public DispatcherException(DispatcherIF.Error error, String message, String hostName, String port) {
        this(error, message);
        this.hostName = hostName;
        this.port = port;
    }

    public DispatcherException(DispatcherIF.Error error, String message, Throwable cause, String hostName,
                               String port) {
        this(error, message, cause);
        this.hostName = hostName;
        this.port = port;
    }

    public DispatcherException(CommException cause) {
        super(cause.getMessage(), cause);
        error = mapError(cause.getError(), COMM_NAMES);
    }

    /**
     * A FATAL_ERROR of the configurator gives FATAL_CONFIG_ERROR, any other INITIALIZATION_ERROR.
     */
    public DispatcherException(ConfiguratorException cause) {
        super(cause.getMessage(), cause);
        if (cause.getError() == ConfiguratorIF.ConfigEnum.FATAL_ERROR) {
            error = DispatcherIF.Error.FATAL_CONFIG_ERROR;
        }
        else {
            error = DispatcherIF.Error.INITIALIZATION_ERROR;
        }
    }

    public DispatcherException(ConverterException cause) {
        super(cause.getMessage(), cause);
        error = mapError(cause.getError(), CONVERTER_NAMES);
    }

    public DispatcherException(FilerException cause) {
        this(cause, cause.getMessage());
    }

    public DispatcherException(FilerException cause, String message) {
        super(message, cause);
        error = mapError(cause.getError(), FILE_NAMES);
    }

    /**
     * The RequestIF.Error names are repeated in DispatcherIF.Error, so each maps to its namesake.
     */
    public DispatcherException(RequestException cause) {
        super(cause.getMessage(), cause);
        error = mapError(cause.getError(), SAME_NAMES);
    }

    /**
     * INVALID_RESPONSE_TYPE and the other names DispatcherIF.Error shares are kept, so callers can
     * test for them after the wrap.
     */
    public DispatcherException(SubmissionException cause) {
        super(cause.getMessage(), cause);
        error = mapError(cause.getError(), FILE_NAMES);
    }

    /**
     * @return the error
     */
    public DispatcherIF.Error getError() {
        return error;
    }

    /**
     * @return the host name of the connection, or null when none was given
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return the port of the connection, or null when none was given
     */
    public String getPort() {
        return port;
    }

    /**
     * Finds the name of the public static field that holds the given error constant, renames it
     * through the table, and returns the DispatcherIF.Error field of that name. A null error, or a
     * name DispatcherIF.Error does not have, gives UNKNOWN_ERROR.
     */
    private static DispatcherIF.Error mapError(Object error, String[][] names) {
        if (error == null) {
            return DispatcherIF.Error.UNKNOWN_ERROR;
        }
        try {
            Field[] fields = error.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].get(null) == error) {
                    String name = fields[i].getName();
                    for (int j = 0; j < names.length; j++) {
                        if (names[j][0].equals(name)) {
                            name = names[j][1];
                        }
                    }
                    Field field = DispatcherIF.Error.class.getField(name);
                    return (DispatcherIF.Error) field.get(null);
                }
            }
        }
        catch (Exception e) {
        }
        return DispatcherIF.Error.UNKNOWN_ERROR;
    }
}
