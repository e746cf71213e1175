package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The DispatcherBase class contains methods which are common to all dispatchers
 * within the SDK.  It abstracts logging, error handling, and similar functionality 
 * that is necessary in all dispatchers.  
 *
 */
public class DispatcherBase
{

    /**
     * Line separator of the running platform, appended after each pair built by
     * makeNameValuePairString.
     */
    protected static String newline = System.getProperty("line.separator");

    //This is the factory for engine construction.
    protected DispatcherFactoryIF factory    = null;

    //This is the logger for the Engine class
    protected Logger engineLogger            = null;

    protected UtilsWrapperIF        utils     = null;
    protected int recordSize = -1;
    
    //These are the online and batch modules to be used; they are read and set the first time 
    // the respective communication mode is needed.
    protected CommIF.Module onlineModule = CommIF.Module.UNKNOWN;
    protected CommIF.Module batchModule  = CommIF.Module.UNKNOWN;
    
    protected static CommManagerIF comm = null;
    
    /**
     * Passed to the factory when file writers and requests are made. Defaults to INTRANET.
     */
    protected NetMode netMode = NetMode.INTRANET;

    //Used to enabled/disabled method entering/leaving log messages.
    private final static boolean LOG_ENTERING_LEAVING = false;
    
    /**
     * Gets the CommMode currently used for online.  This is done online to
     * differentiate from the mode used for batch.  This information allows retrieval
     * of the correct configuration information.
     * @return The online CommIF.Module
     * @throws DispatcherException
     */
    protected CommIF.Module getOnlineMode() throws DispatcherException
    {
        // Configuration is read only while the field is null or UNKNOWN. Once a mode is cached,
        // this instance does not see later configuration changes.
        if (onlineModule == null || onlineModule.equals( CommIF.Module.UNKNOWN ))
        {
            onlineModule = getConfig().getGeneralData().getOnlineCommunicationMode();
        }
        return onlineModule;
    }
    
    /**
     * Gets the CommMode currently used for batch.  This is done so for use when
     * similarity is needed with the CommMode used for online.  This information
     * allows retrieval of the correct configuration information.
     * @return The batch CommIF.Module
     * @throws DispatcherException
     */
    protected CommIF.Module getBatchMode() throws DispatcherException
    {
        // Same lazy read as getOnlineMode, for the batch mode. Methods below that use the
        // batchModule field directly see UNKNOWN until this has run once.
        if (batchModule == null || batchModule.equals( CommIF.Module.UNKNOWN ) )
        {
            batchModule = getConfig().getGeneralData().getBatchCommunicationMode();
        }
        return batchModule;
    }
    
    /**
     * Sets up the version for a batch submission.
     * @param req A SubmissionDescriptorExIF to be updated.
     * @param commMode A CommIF.Module indicating the comm mode to be used for this descriptor.
     * @param reader A FileReaderIF used to read the header record.
     */
    protected void setVersionForBatch( SubmissionDescriptorExIF req, final CommIF.Module commMode, FileReaderIF reader )
    {
        // Any failure here is only logged at debug level, and the submission file keeps its
        // original header. This includes an unsupported comm mode and a version field that runs
        // past the header record.
        try
        {
            // Only the first record is read, as the header. The reader is closed before the file
            // is rewritten.
            byte[] fileBytes = reader.getNextRecord();
            reader.close();
            String version = 
                factory.getVersion( null, getCommModeString( commMode ) );

            
            SubmissionDescriptorImplIF submissionDescNative = factory.submissionToImpl( req );
            // The version position is one-based, so it is shifted to an array index.
            int pos = submissionDescNative.getVersionPosition() - 1;
            int len = submissionDescNative.getVersionLength();
            
            // Exactly len bytes are filled: the version text first, then '*' for each remaining
            // byte. For example, with position 10, length 6 and a four-character version string,
            // bytes 9 to 12 get the string and bytes 13 and 14 get '*'. A longer string is cut to
            // len bytes.
            for ( int i = 0; i < len; i++ )
            {
                if ( i >= version.length() )
                {
                    fileBytes[i + pos] = '*';
                }
                else
                {
                    // Each byte comes from getBytes() with the default charset, indexed by
                    // character position. This lines up one byte per character only for
                    // single-byte text.
                    fileBytes[i + pos] = version.getBytes()[i];
                }
            }
            FileWriterIF writer  = factory.makeFileWriter( commMode, netMode );
            // The header record is written back to the submission's own file, opened with its
            // password.
            writer.openFile( req.getFile(), req.getPassword(), true );
            try
            {
                writer.writeRecord( fileBytes );
            }
            finally
            {
                writer.close();
            }
            String fileString = new String( fileBytes );
            debug( "Header updated after version was added: ", fileString );
        }
        catch ( Exception e )
        {
            debug( "Failed to set the version field.", e );

        }
    }

    /**
     * Gets the Intranet or Internet string for use in the version element.
     * @return "Intranet" or "Internet"
     * @throws DispatcherException
     */
    protected String getCommModeString( CommIF.Module commMode ) throws DispatcherException
    {
        // TCP_BATCH and TCP_CONNECT map to "Intranet", and SFTP_BATCH and HTTPS_CONNECT map to
        // "Internet". Any other module, including UNKNOWN, throws INVALID_COMM_MODULE, logged at
        // error level.
        if ( commMode.equals( CommIF.Module.TCP_BATCH ) || 
             commMode.equals( CommIF.Module.TCP_CONNECT ) )
        { 
            return "Intranet";
        }
        else if (commMode.equals( CommIF.Module.SFTP_BATCH ) ||
                 commMode.equals( CommIF.Module.HTTPS_CONNECT ))
        {
            return "Internet";
        }
        else
        {
            throw makeError( DispatcherIF.Error.INVALID_COMM_MODULE, "This is not a valid communication mode.", false );
        }
    }

    /**
     * Creates a dispatcher error.
     * @param error A DispatcherIF.error expressing the error.
     * @param message A message
     * @return A DispatcherException
     */
    protected DispatcherException makeError( DispatcherIF.Error error, String message )
    {
        // Logs at error level, not debug.
        return makeError( error, message, false );
    }
    
    
    /**
     * Creates a dispatcher exception from a CommException.
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( CommException e )
    {
        // The CommException's own message is used as the log text.
        return this.makeError( e.getMessage(), e );
    }
    
    /**
     * Creates a dispatcher exception from a FilerException.
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( FilerException e )
    {
        // The error code comes from the DispatcherException built around the FilerException. The
        // entry is logged before the exception is returned.
        DispatcherException de = new DispatcherException( e );
        logError( de.getError(), e.getMessage(), e );
        return de;
    }
    
    
    /**
     * Creates a dispatcher exception from a CommException.
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( String msg, CommException e )
    {
        DispatcherException dispE = new DispatcherException( e );
        logError( dispE.getError(), msg, e );
        return dispE;
    }
    
    /**
     * Creates a dispatcher exception from a ConfiguratorException
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( ConfiguratorException e )
    {
        return this.makeError( e.getMessage(), e );
    }
    
    /**
     * Creates a dispatcher exception from a Configurator exception with a custom message
     * @param m
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( String m, ConfiguratorException e )
    {
        DispatcherException de = new DispatcherException( e );
        logError( de.getError(), m, e);
        return de ;
    }
    
    /**
     * Creates a dispatcher exception from a ConverterException.  The
     * ConverterException can be encapsulated correctly.
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( ConverterException e )
    {
        return this.makeError( e.getMessage(), e );
    }
    
    /**
     * Creates a dispatcher exception from a ConverterException.  The
     * ConverterException can be encapsulated correctly.  With a custom message
     * @param m
     * @param e
     * @return A DispatcherException
     */
    protected DispatcherException makeError( String m, ConverterException e )
    {
        DispatcherException de = new DispatcherException( e );
        logError( de.getError(), m, e );
        return de ;
    }
    
    
    /**
     * Gets a new instance of a dispatcherException
     * @param error
     * @param message
     * @return A DispatcherException
     */
    protected DispatcherException makeError( DispatcherIF.Error error, String message, boolean debug )
    {
        return makeError( error, message, null, debug );
    }
    
    /**
     * Creates a new dispatcher exception carrying the host name and port
     * of the connection.
     * @param error
     * @param message
     * @param hostName
     * @param port
     * @return A DispatcherException
     */
    protected DispatcherException makeError( DispatcherIF.Error error, String message, String hostName, String port )
    {
        return makeError( error, message, null, false, hostName, port );
    }
    
    /**
     * Logs at error level with the cause's message appended when there is a cause.
     */
    protected void logError( DispatcherIF.Error error, String message, Throwable cause)
    {
        StringBuffer logMessage = new 
        StringBuffer( error.toString() );
        logMessage.append( ", " ).append( message );
        if ( cause != null )
        {
            logMessage.append( ": " ).append( cause.getMessage());
        }
        getLogger().error( logMessage.toString(), cause );
    }
    
    /**
     * Logs before building the exception. A null message becomes an empty string in the exception,
     * while the log line keeps it as given.
     */
    protected DispatcherException makeError( DispatcherIF.Error error, String message, Throwable cause )
    {
        logError( error, message, cause );
        if ( message == null )
        {
            message = "";
        }
        if ( cause == null )
        {
            return new DispatcherException( error, message );
        }
        else
        {
            return new DispatcherException( error, message, cause);
        }
    }
    
    /**
     * Passes null host and port, so the exception carries no connection details.
     */
    protected DispatcherException makeError( DispatcherIF.Error error, String message, Throwable cause, boolean debug )
    {
        return makeError( error, message, cause, debug, null, null );
    }
    
    /**
     * Gets a new instance of a dispatchereException
     * @param error
     * @param message
     * @param cause
     * @return A DispatcherException
     */
    protected DispatcherException makeError( DispatcherIF.Error error, 
                                             String message, 
                                             Throwable cause, 
                                             boolean debug,
                                             String hostName, 
                                             String port )
    {
        // The debug flag only chooses the log level; the returned exception is the same either
        // way. Without a cause, the constructor that takes no cause is used.
        StringBuffer logMessage = new 
        StringBuffer( "DispatcherException: " );
        logMessage.append( error.toString() );
        logMessage.append( ", " ).append( message );
        if ( cause != null )
        {
            logMessage.append( ": " ).append( cause.getMessage());
        }   
        if ( debug )
        {
            getLogger().debug( logMessage.toString(), cause );
        }
        else
        {
            getLogger().error( logMessage.toString(), cause );
        }
        if ( cause == null )
        {
            return new DispatcherException( error, message, hostName, port );
        }
        else
        {
            return new DispatcherException( error, message, cause, hostName, port );
        }
    }

    /**
     * Logs at error level and wraps the RequestException in a DispatcherException.
     */
    protected DispatcherException makeError( RequestException re )
    {
        StringBuffer logMessage = new 
        StringBuffer( "DispatcherException: " );
        logMessage.append( re.getError().toString() );
        logMessage.append( ", " ).append( re.getMessage() );
        if ( re != null )
        {
            logMessage.append( ": " ).append( re.getMessage());
        }   
        getLogger().error( logMessage.toString(), re );
        return new DispatcherException( re );
    }
    

    /**
     * Reads file records from a File to receive and writes them using the {@link FileWriterIF} passed in.
     * @param fwi The FileWriterIF
     * @param rfr A byte array containing the text representation of the RFR
     * @param mode The comm mode
     * @return The number of records read
     * @throws DispatcherException
     */
    protected int receiveFile( FileWriterIF fwi, byte[] rfr, CommIF.Module mode) throws DispatcherException
    {
        // Returns the record count reported by the batch comm manager.
        int records = 0;
        info( "Receiving new file." );
        try
        {
            records = this.factory.getBatchCommManager().receiveFile(fwi, rfr, mode);
        }
        catch ( CommException e )
        {
            throw makeError( e );
        }
        catch ( FilerException e )
        {
            throw makeError( e );
        }
        finally
        {
            // The writer is closed whether or not the transfer succeeded. A failure to close is
            // dropped, so it cannot replace the record count or an exception already being thrown.
            try
            {
                fwi.close();
            }
            catch( FilerException fe )
            {
            }
        }
        return records;
        
    }
    
    /**
     * Builds a response descriptor from the filename.  Renames the file based on the file name and response type.
     * @param filename
     * @param password
     * @param responseType
     * @param batchName
     * @return A ResponseDescriptorIF for the renamed file, or for the original file if the rename fails
     * @throws DispatcherException
     */
    protected ResponseDescriptorIF 
        buildResponseDescriptor( String filename, String serverFilename, String password, String responseType, String batchName )
        throws DispatcherException
    {
        String destFileName = null;
        // The target name depends on the response type. "Response" uses the given batch name or
        // the name read from the file. "DelimitedFileReport" uses fields of its first record. Any
        // other type uses the type plus a timestamp.
        if ( responseType.equals( "Response"))
        {
            if ( batchName == null )
            {
                destFileName = getBatchName( filename, password );
            }
            else
            {
                destFileName = batchName;
            }
        }
        else if ( responseType.equals( "DelimitedFileReport" ))
        {
            // tempName is the fallback name used when the first record cannot be read.
            String date = Utils.getCustomDateString( "MM-dd-yy hh.mm.ss" );
            String tempName = Utils.concat( responseType, date );
            tempName = Utils.replace( tempName, " ", "_" );
            ResponseDescriptorIF rd = null;
            try 
            {
                rd = factory.makeResponseDescriptor( filename, password, batchModule );
                ResponseIF r = rd.getNextParsedRecord();
                // Build the filename identifier with the following format:
                // $fileModifier_$PID_$EntityType_$EntityNumber_$Frequency_$date
                String pid = r.getField("PID");
                String entityType = r.getField("EntityType");
                String entityNumber = r.getField("EntityNumber");
                String frequency = r.getField("Frequency");
                // For example, PID 123, EntityType E, EntityNumber 456 and Frequency W give
                // DelimitedFileReport_123_E_456_W_ followed by the timestamp with its spaces
                // replaced by underscores.
                destFileName = responseType + "_" + pid + "_" + entityType + "_"
                        + entityNumber + "_" + frequency + "_"
                        + Utils.replace(date, " ", "_");
                rd.close();
            } 
            catch ( Exception ex )
            {
                // Any exception falls back to tempName, and the descriptor is closed on both
                // paths.
                if (rd != null) rd.close();
                engineLogger.warn("Error while renaming the delimited report", ex );
                destFileName = tempName;
            }
        }
        else
        {
            // No separator is placed between the type and the timestamp here, unlike in the
            // delimited report name.
            destFileName = responseType + Utils.getCustomDateString( "MM-dd-yy hh.mm.ss" );
            destFileName = Utils.replace( destFileName, " ", "_" );
        }
        FileWrapperIF fwi = this.factory.makeFileWrapper();
        // The name is resolved to a full path before ".response" is appended. The comparison below
        // is therefore against the full target path.
        StringBuffer fn = new StringBuffer( fwi.getPathFromDirProperty( destFileName, 1 ));
        fn.append( ".response" );
        destFileName = fn.toString();
        // If the file already has the target name, no rename is attempted.
        if ( filename.equals( destFileName ) || fwi.renameFile( filename, destFileName ))
        {
            ResponseDescriptorIF rd = openDescriptor( destFileName, password );
            // Both paths attach the server file name to the descriptor.
            factory.setSFTPFileName( rd, serverFilename );
            return rd;
        }
        else
        {
            // Any failed rename lands here. The descriptor then opens the file under its temporary
            // name, so the response is still returned.
            StringBuffer msg = new StringBuffer( "The file ");
            msg.append( destFileName );
            msg.append(" already exists. This descriptor will use its "); 
            msg.append( "temporary file name.");
            debug( msg.toString() );                
            ResponseDescriptorIF rd = openDescriptor( filename, password );
            factory.setSFTPFileName( rd, serverFilename );
            return rd;
        }   
    }

    /**
     * Extracts the batch name from a ResponseDescriptorIF.
     * @param filename A String containing the file name to open.
     * @param password  A String containing the password of the file being opened.
     * @return The batch name extracted from the response 
     * @throws DispatcherException
     */
    protected String getBatchName( String filename, String password ) throws DispatcherException
    {
        // The descriptor is closed in all cases, including when reading the name fails.
        ResponseDescriptorIF descriptor = 
            this.factory.makeResponseDescriptor( filename, password, batchModule );
        try
        {
            return descriptor.getName();
        }
        catch ( SubmissionException e )
        {
                throw new DispatcherException( e );
        }
        finally
        {
            descriptor.close();
        }
    }

    /**
     * Creates a {@link RequestIF} by dereferencing the RFR and populating the template.
     * @param headerInfoName A String representing the name of the HeaderInfo block to be utilized for RFR dereferencing
     * @param templateName A String representing the name of the template
     * @param commMode A CommIF.Module representing the type of comm mode to be used.
     * @return A RequestIF based on the input headerInfoName and commMode.
     * @throws DispatcherException If the template name is null or the RFR name does not exist.
     */
    protected RequestIF createRequestFromHeaderInfo( String headerInfoName, String templateName, CommIF.Module commMode ) 
        throws DispatcherException
    {
        // This check runs before configuration is read.
        if ( templateName == null )
        {
            String msg = "The template name could not be found.";
            throw makeError( DispatcherIF.Error.INVALID_TEMPLATE, msg );
        }
        try
        {
            ConfiguratorIF config = getConfig();
            // The header info name must be configured for this comm mode. The DispatcherException
            // thrown here is not a ConfiguratorException, so it passes through the catch below
            // unchanged.
            if ( config.getHeaderInfo( headerInfoName, commMode ) == null )
            {
                String msg = Utils.concat( "The RFR name \"", headerInfoName,
                        "\" does not exist in " + commMode.toString() + "Config." );
                throw makeError( DispatcherIF.Error.INVALID_PARAMETER, msg );
            }
        }
        catch ( ConfiguratorException e )
        {
            throw makeError( DispatcherIF.Error.INITIALIZATION_ERROR, e.getMessage(), e);
        }
        String moduleString = null;
        // Only SFTP_BATCH and TCP_BATCH set a module string. For any other mode, null is passed
        // for the [%MODULE%] token.
        if ( commMode.equals( CommIF.Module.SFTP_BATCH ))
        {
            moduleString = "SFTPBatch";
        }
        else if ( commMode.equals( CommIF.Module.TCP_BATCH ))
        { 
            moduleString = "TCPBatch";
        }
        try
        {
            RequestIF req = 
                this.factory.makeRequest( templateName, netMode );
            factory.replaceTokensInAttributes( req, "file", moduleString, "[%MODULE%]");
            factory.replaceTokensInAttributes( req, "field", headerInfoName, "[%ID%]");
            return req;
        }
        catch ( RequestException e )
        {
            // A RequestException is wrapped without logging. Every other exception is logged and
            // reported as UNKNOWN_ERROR.
            throw new DispatcherException( e );
        }
        catch ( Exception e )
        {
            throw makeError( DispatcherIF.Error.UNKNOWN_ERROR, e.getMessage(), e );
        }
    }

    /**
     * Opens a ResponseDescriptorIF with the given file and password.  This method will check to see if the file name is
     * absolute or relative.  If it is relative, the file name is  concatenated with the SpectrumHome directory.
     * @param fileName The name of the file to be opened
     * @param password The password for the file to be opened
     * @return A ResponseDescriptor which encapsulates the opened file
     * @throws DispatcherException If the file cannot be found, the file cannot be opened, or the password is invalid
     */
    protected ResponseDescriptorIF openDescriptor( String fileName, String password ) throws DispatcherException
    {
        String dir = this.factory.getSpectrumHome();
        // Relative names are resolved against SpectrumHome. With no SpectrumHome, the name is used
        // as given.
        if ( !Utils.isAbsolutePath( fileName ) && dir != null )
        {
            fileName = Utils.concat( dir, "/", fileName );
        }        
        ResponseDescriptorIF desc = this.factory.makeResponseDescriptor( fileName, password, batchModule );
        try
        {
            // Reading one record shows the file opens with this password. The reader is then reset
            // so the caller starts at the first record.
            desc.getNextRecord();
            desc.resetReader();
            return desc;
        }
        catch ( SubmissionException e )
        {
            // The descriptor is closed before throwing, so the file is not left open.
            desc.close();
            throw makeError( DispatcherIF.Error.INVALID_PARAMETER, 
                                    "Failed to open the descriptor. Verify that the password is correct." );
        }
    }
    
    /**
     * Checks to see if the response file already exists in the Incoming Directory.  This will not be allowed.
     * @param desc
     * @throws DispatcherException
     */
    protected void verifyResponseFileDoesNotExist( SubmissionDescriptorIF desc ) throws DispatcherException
    {
        String name = FileName.getName( desc.getFileName() );
        verifyResponseFileDoesNotExist( name );
    }
    
    /**
     * Checks to see if the response file already exists in the Incoming Directory.  This will not be allowed.
     * @param name
     * @throws DispatcherException
     */
    protected void verifyResponseFileDoesNotExist( String name ) throws DispatcherException
    {
        FileName fname = new FileName();
        fname.setFilename( name );
        fname.setExtension( "response" );
        // The file checked is the name with a "response" extension, in the incoming directory
        // under SpectrumHome.
        fname.setPath( factory.getSpectrumHome() + "/" + getConfig().getBatchDirectories().getIncoming() );
        FileWrapperIF wrapper = factory.makeFileWrapper( fname.toString() );
        // An existing response file fails with FILE_EXISTS, and it must be removed before the
        // submission is sent.
        if ( wrapper.exists() )
        {
            StringBuffer msg = new StringBuffer( "The Response file ");
            msg.append(name);
            msg.append(" already exists in the incoming directory. " );
            msg.append("The file must be deleted before sending this ");
            msg.append( "submission.");
            throw makeError( DispatcherIF.Error.FILE_EXISTS, msg.toString() );
        }
    }
    
    protected void deleteFile( File file, String tempFileName )
    {
        FileWrapperIF wrapper = null;
        // Without a File, the temp name is deleted through a file wrapper. The result of either
        // delete is ignored.
        if ( file == null )
        {
            wrapper = factory.makeFileWrapper( tempFileName );
            wrapper.delete();
        }
        else
        {
            file.delete();
        }
    }
    
    
    /**
     * Gets the logger
     * @return The engine logger
     */
    protected Logger getLogger()
    {
        try
        {
            // The logger is fetched once and cached. If the factory fails and nothing is cached,
            // null is returned.
            if ( engineLogger == null )
            {
                engineLogger = this.factory.getEngineLogger();
            }
        }
        catch (DispatcherException e)
        {
        }
        return this.engineLogger;
    }
    
    protected boolean deleteTempFile( FileWrapperIF tempFile )
    {
        // A failed delete is only logged as a warning; the caller decides what to do from the
        // return value.
        boolean success = tempFile.delete();
        if ( !success )
        {
            this.warn( "Failed to delete temp file \"", tempFile.getAbsolutePath(), "\"." );
        }
        return success;
    }

    protected void debug( String message, Throwable t)
    {
        this.getLogger().debug( message, t );
    }
    
    
    protected void entering( String method )
    {
        // LOG_ENTERING_LEAVING is a constant false, so entering and leaving log nothing.
        if ( LOG_ENTERING_LEAVING )
        {
            this.debug( "Entering ", method, ":");
        }
    }
    
    protected void leaving( String method )
    {
        if ( LOG_ENTERING_LEAVING )
        {
            this.debug( "Leaving ", method, ":");
        }
    }
    
    /**
    * Logs a debug message.
    * @param message
    */
   protected void debug( String message )
   {
       // With entering/leaving logging on, messages are indented four spaces to sit under those
       // lines.
       if ( LOG_ENTERING_LEAVING )
       {
           this.debug( "    ", message );
       }
       else
       {
           this.getLogger().debug( message );
       }
   }
   
   /**
    * Logs a debug message.
    * @param message
    */
   protected void debug( String message, String message2 )
   {
       this.getLogger().debug( Utils.concat( message, message2 ) );              
   }
   
   /**
    * Logs a debug message.
    * @param message
    */
   protected void debug( String message, String message2, String message3 )
   {
       this.getLogger().debug( Utils.concat( message, message2, message3 ) );         
   }
   
   protected void debug( String message, int message2, String message3 )
   {
       this.getLogger().debug( Utils.concat( message, message2, message3 ) );         
   }
   /**
    * Logs a debug message.
    * @param message
    */
   protected void debug( String message, String message2, String message3, String message4 )
   {
       this.getLogger().debug( Utils.concat( message, message2, message3, message4 ) );               
   }

   /**
    * Logs an info 
    * @param message
    */
   protected void info( String message )
   {
       this.getLogger().info( message );
   }
   
   
   /**
    * Logs an info 
    * @param message
    */
   protected void info( String message, String message2 )
   {
       this.getLogger().info( Utils.concat( message, message2 ) );              
   }


   /**
    * Logs an info 
    * @param message
    */
   protected void info( int message, String message2 )
   {
       // The number and text are joined with no separator.
       StringBuffer buf = new StringBuffer();
       buf.append( message ).append( message2 );
       this.getLogger().info( buf.toString() );              
   }
   
   protected void info( String message, String message2, String message3 )
   {
       this.getLogger().info( Utils.concat( message, message2, message3 ) );         
   }
   protected void info( String message, String message2, String message3, String message4 )
   {
       this.getLogger().info( Utils.concat( message, message2, message3, message4 ) );           
   }

   protected void warn( String message )
   {
       this.getLogger().warn( message );
   }
   
   /** 
    * Logs a warning message
    * @param message
    */
   protected void warn( String message, String message2 )
   {
       this.getLogger().warn( Utils.concat( message, message2 ) );        
   }
   /** 
    * Logs a warning message
    * @param message
    */
   protected void warn( String message, String message2, Throwable e )
   {
       this.getLogger().warn( Utils.concat( message, message2 ), e );        
   }
   /** 
    * Logs a warning message
    * @param message
    */
   protected void warn( String message, String message2, String message3 )
   {
       this.getLogger().warn( Utils.concat( message, message2, message3 ) ); 
   }
   /** 
    * Logs a warning message
    * @param message
    */
   protected void warn( String message, String message2, String message3, String message4 )
   {
       this.getLogger().warn( Utils.concat( message, message2, message3, message4 ) );         
   }

   protected void error( String message )
   {
       this.getLogger().error( message );
   }
   /** 
    * Logs an error message
    * @param message
    * @param message2
    */
   protected void error( String message, String message2)
   {
       this.getLogger().error( Utils.concat( message, message2 ) );
   }
   /** 
    * Logs an error message
    * @param message
    * @param message2
    */
   protected void error( String message, String message2, String message3 )
   {
       this.getLogger().error( Utils.concat( message, message2, message3 ) );
   }
   /** 
    * Logs an error message
    * @param message
    * @param message2
    */
   protected void error( String message, String message2, String message3, String message4 )
   {
       this.getLogger().error( Utils.concat( message, message2, message3, message4 ) ); 
   }

   /**
     * Gets a {@link ConfiguratorIF} from the factory
     * @return A ConfiguratorIF
     * @throws DispatcherException
     */
   public ConfiguratorIF getConfig() throws DispatcherException
   {
       return this.factory.getConfigurator();
   }
   
   protected void verifyFileIsEmpty( File file, boolean testForNull ) throws DispatcherException
   {
       // A null file passes unless testForNull is set. A file that does not exist has length zero
       // and also passes.
       if ( file == null )
       {
           if ( !testForNull )
           {
               return;
           }
           else
           {
               throw makeError( DispatcherIF.Error.INVALID_PARAMETER, "The File is null." );
           }
       }
       if ( file.length() > 0 )
       {
           StringBuffer message = new StringBuffer( "The File \"" );
           message.append( file.getAbsolutePath() );
           message.append( "\" already exists and is not empty.");
           throw makeError( DispatcherIF.Error.FILE_EXISTS, message.toString() );
       }
   }
   
   /**
    * The exception is logged and returned, not thrown; the caller must throw it.
    */
   protected DispatcherException notSupported( String method, CommIF.Module mode )
   {
       StringBuffer buf = new StringBuffer( "Method ");
       buf.append( method ).append( " not supported for the comm mode \"");
       buf.append( mode.toString() ).append("\".");
       return makeError( DispatcherIF.Error.INVALID_COMM_MODULE, buf.toString() );
   }

   /**
    * Logs the response and the payload if debug level is turned on for the ECommerce logger.
    * @param responsePayload
    * @param converter
    * @throws DispatcherException 
    */
   protected void logResponseAndPayload( String responsePayload, ConverterManagerIF converter) throws DispatcherException
   {
        logResponseAndPayload( responsePayload, null, converter );
   }

   /**
    * Logs the response and the payload if debug level is turned on for the ECommerce logger.
    * @param responsePayload
    * @param args
    * @param converter
    * @throws DispatcherException 
    */
   protected void logResponseAndPayload( String responsePayload, ConverterArgs args, ConverterManagerIF converter) throws DispatcherException
   {
        // Conversion runs only when the ECommerce logger has debug enabled.
        Logger logger = factory.getECommerceLogger();
        if ( !logger.isDebugEnabled() )
        {
            return;
        }
       
       try
       {
           ConverterArgs cargs = null;
           // Without args, the default conversion is used. With args, their format and delimiters
           // apply, together with the batch module.
           if ( args == null )
           {
               cargs = converter.convertResponse( responsePayload, true );
           }
           else
           {
               cargs = converter.convertResponse( responsePayload, args.getFormat(), args.getRecordDelimiter(), 
                                                           args.getFieldDelimiter(), this.batchModule, true );
           }
           // Only masked output is logged.
           logger.debug( "[" + cargs.getMaskedResponse() + "]" );
           logger.debug( "[" +
                   Utils.documentToXML( cargs.getMaskedRespDoc() ) + "]" );
       }
       catch ( Exception e )
       {
           // Conversion failures are logged as a warning and never reach the caller.
           engineLogger.warn( "Failed to convert the masked response.", e );
       }
   }
   
   protected String makeNameValuePairString( String name, String value )
   {
       StringBuffer buffer = new StringBuffer();
       buffer.append( name );
       // For example, name "a" and value "b" give a=[b] followed by the line separator. A null
       // value shows as null inside the brackets.
       buffer.append( "=[" ).append( value ).append( "]" ).append( DispatcherBase.newline );
       return buffer.toString();
   }
   
   protected String elementPathToXPath( String elementPath, boolean appText )
   {
       // Paths already in the form //.../text() are returned unchanged.
       if ( elementPath.startsWith( "//" ) && elementPath.endsWith( "/text()" ) )
       {
           return elementPath;
       }
       // Paths containing '[' or ':' are also returned unchanged.
       if ( elementPath.indexOf( "[" ) != -1 ||
           elementPath.indexOf( ":" ) != -1 )
       {
           return elementPath;
       }
       // All leading slashes are replaced by "//", so "/Order/Amount" becomes "//Order/Amount", or
       // "//Order/Amount/text()" with appText. With appText, a trailing slash gets only "text()",
       // so "Order/" becomes "//Order/text()".
       while(elementPath.startsWith( "/" ))
       {
           elementPath = elementPath.replaceFirst( "/", "" );
       }
       elementPath = "//" + elementPath;
       if ( !elementPath.endsWith( "/text()") )
       {
           if ( appText )
           {
               if ( elementPath.endsWith( "/" ) )
               {
                   elementPath = elementPath + "text()";
               } 
               else 
               {
                   elementPath = elementPath + "/text()";
               }
           }
       }
       return elementPath;
   }
   
   protected boolean isEmpty( String string )
   {
       // Strings of only whitespace count as empty.
       return string == null || string.trim().length() == 0;
   }
   
}
