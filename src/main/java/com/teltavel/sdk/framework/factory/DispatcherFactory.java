package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManager;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.RuleEngine;
import com.teltavel.sdk.common.RuleEngineIF;
import com.teltavel.sdk.common.TextFile;
import com.teltavel.sdk.common.TextFileIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.common.UtilsWrapper;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.VersionIF;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.converter.ConverterManager;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.converter.SpectrumBatchConverter;
import com.teltavel.sdk.converter.SpectrumOnlineConverter;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriter;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.PGPFileConverter;
import com.teltavel.sdk.filer.TextFileReader;
import com.teltavel.sdk.filer.TextFileWriter;
import com.teltavel.sdk.framework.BatchProcessorIF;
import com.teltavel.sdk.framework.FileWrapper;
import com.teltavel.sdk.framework.FileWrapperIF;
import com.teltavel.sdk.framework.OnlineProcessor;
import com.teltavel.sdk.framework.OnlineProcessorIF;
import com.teltavel.sdk.framework.Request;
import com.teltavel.sdk.framework.Response;
import com.teltavel.sdk.framework.ResponseImplIF;
import com.teltavel.sdk.framework.SFTPBatchProcessor;
import com.teltavel.sdk.framework.SecurityManager;
import com.teltavel.sdk.framework.SubmissionMap;
import com.teltavel.sdk.framework.TCPBatchProcessor;
import com.teltavel.sdk.framework.TemplateIF;
import com.teltavel.sdk.framework.batch.OrderWriter;
import com.teltavel.sdk.framework.batch.OrderWriterIF;
import com.teltavel.sdk.framework.batch.ResponseDescriptor;
import com.teltavel.sdk.framework.batch.SubmissionDescriptor;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DispatcherFactory implements DispatcherFactoryIF
{
    /**
     * This cache is per instance, while config, onlineComm, submissions and netMode are static and
     * shared by every DispatcherFactory.
     */
    private SDKVersion sdkVersion = new SDKVersion();
    /**
     * The configurator is shared by all factory instances. getConfigurator(String) and
     * validateAndSetSpectrumHome replace it for everyone, under configLock.
     */
    private static volatile ConfiguratorIF config = null;
    private static CommManagerIF onlineComm = null;
    /**
     * The batch CommManager belongs to this instance only, unlike the static online CommManager.
     * Each factory therefore builds its own batch manager.
     */
    private CommManagerIF batchComm = null;
    /**
     * Submissions opened through any factory instance land in this one shared map.
     */
    private static SubmissionMap submissions = new SubmissionMap();
    private static Object configLock = new Object();
    private static Object commLock = new Object();
    /**
     * The shared operational mode. setNetMode on any instance changes it for all of them, and it
     * stays null until set.
     */
    private static NetMode netMode;

    /**
     * Class used to find and store the version values for the SDK.
     */
    public class SDKVersion
    {
        /** Determines whether the data is loaded yet. */
        public boolean loaded = false;
        /** The OS value. */
        public int os;
        /** The container value. */
        public int container;
        /** The framework value. */
        public int framework;
        /** The version number. */
        public int version;
        /** The value if running in the internet. */
        public int internetValue;
        /** The value if running in the intranet. */
        public int intranetValue;
        /** The value if running in the intranet with SSL. */
        public int intranetSSLValue;
        /** Determines if the batch is encrypted. */
        public boolean batchEncryption;
        /** Determines if the online communication is encrypted. */
        public boolean onlineEncryption;

        /**
         * Gets the mode value out of the SDK version.
         *
         * @param modeType the mode type.
         * @param isBatch determines if the data is batch.
         * @return the mode value.
         */
        public int getModeValue(String modeType, boolean isBatch)
        {
            // Only the exact string "Intranet" selects the intranet values. Every other value
            // falls through to internetValue, including "IntranetSSL" and unknown strings. The SSL
            // value is reached only through the encryption flags below. A null modeType throws
            // NullPointerException.
            if (modeType.equals("Intranet"))
            {
                // The encryption flag that applies depends on the caller. For example,
                // isBatch=true with batchEncryption=true returns intranetSSLValue even when
                // onlineEncryption is false.
                if ((isBatch && batchEncryption) || (!isBatch && onlineEncryption))
                {
                    return intranetSSLValue;
                }
                return intranetValue;
            }
            return internetValue;
        }
    };

    /**
     * Set the operational mode of the SDK. This method should only be used if the operational mode
     * should not follow the value defined in the configuration file.
     *
     * @param mode - One of enumerations for NetMode interface.
     * @see <code>NetMode</code>
     */
    @Override
    public void setNetMode(NetMode mode)
    {
        netMode = mode;
    }

    /**
     * Returns the <code>Configurator</code> instance.
     *
     * @return a <code>com.teltavel.sdk.configurator.ConfiguratorIF</code>.
     * @throws DispatcherException if fails to load configurator.
     */
    @Override
    public ConfiguratorIF getConfigurator() throws DispatcherException
    {
        // The unlocked check skips the lock once the configurator is loaded, and the second check
        // under the lock stops two threads from both loading it. If loading fails, config stays
        // null and the next call tries again.
        if (config == null)
        {
            synchronized(configLock)
            {
                if(config == null)
                {
                    try
                    {
                        config = Configurator.getInstance();
                    }
                    catch(ConfiguratorException ex)
                    {
                        throw new DispatcherException (DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
                    }
                }
                else
                {
                    return config;
                }
            }
        }
        return config;
    }

    /**
     * Returns the <code>Configurator</code> object. The primary difference between this and the
     * <code>getConfigurator()</code> method is that this method allows an alternate path to
     * be specified for the configuration file.
     *
     * @param path - the path to the configuration file.
     * @return a <code>ConfiguratorIF</code> object for the existing or newly create instance.
     * @throws DispatcherException if setting the configurator fails.
     */
    @Override
    public ConfiguratorIF getConfigurator(String path) throws DispatcherException
    {
        // This always reloads, unlike getConfigurator(), and replaces the configurator shared by
        // all instances. A null or empty path loads the default instance.
        synchronized(configLock)
        {
            try
            {
                if (path == null || path.length() == 0)
                    config = Configurator.getInstance();
                else
                    config = Configurator.getInstance(path);
                return config;
            }
            catch (ConfiguratorException ex)
            {
                // Only FATAL_ERROR maps to INTERNAL_ERROR. Every other configurator error is
                // reported as INITIALIZATION_ERROR.
                if (ex.getError() == ConfiguratorIF.ConfigEnum.FATAL_ERROR)
                {
                    throw new DispatcherException (DispatcherIF.Error.INTERNAL_ERROR, ex.getMessage());
                }
                else
                {
                    throw new DispatcherException (DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage());
                }
            }
        }
    }

    /**
     * This method creates an instance of the <code>CommManagerIF</code> object.
     * <p>
     * An instance of the CommManagerIF will be returned
     *
     * @return the newly created CommManager.
     * @throws CommException if not able to create new CommManager.
     */
    @Override
    public CommManagerIF makeCommManager() throws CommException
    {
        // Every call returns a new CommManager, unlike getCommManager() and getBatchCommManager(),
        // which reuse one.
        synchronized(commLock)
        {
            return new CommManager();
        }
    }

    /**
     * This method instantiates a new <code>ConverterIF</code>.
     *
     * @param module the module to use.
     * @return a new converterIF.
     * @throws DispatcherException if unable to get converter.
     */
    @Override
    public ConverterIF makeConverter(CommIF.Module module) throws DispatcherException
    {
        try
        {
            // Online modules get the online converter and batch modules get the batch converter.
            // Any other module, UNKNOWN included, falls through to INVALID_COMM_MODULE below. A
            // null module throws NullPointerException.
            if( module.equals(CommIF.Module.TCP_CONNECT) || module.equals(CommIF.Module.HTTPS_CONNECT) )
            {
                return new SpectrumOnlineConverter();
            }
            else if( module.equals(CommIF.Module.TCP_BATCH) || module.equals(CommIF.Module.SFTP_BATCH) )
            {
                return new SpectrumBatchConverter ();
            }
        }
        catch (ConverterException ex)
        {
            throw new DispatcherException (ex);
        }
        throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, "Converter not found.");
    }

    /**
     * This method instantiates a new ConverterManager.
     *
     * @param module The module to use
     * @param netMode The operational mode of the SDK.
     * @return The newly created converter manager.
     * @throws DispatcherException if the ConverterManager is unable to be created.
     * @see <code>NetMode</code>
     */
    @Override
    public ConverterManagerIF makeConverterMgr(CommIF.Module module, NetMode netMode) throws DispatcherException
    {
        try
        {
            return new ConverterManager(module, netMode);
        }
        catch (ConverterException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method instantiates a new <code>RequestIF</code> object.
     *
     * @param transactionType the transaction type.
     * @param mode - Set NetMode to either internet or intranet mode..
     * @return the newly created Request.
     * @throws RequestException if the <code>Request</code> is unable to be created.
     * @see <code>NetMode</code>
     */
    @Override
    public RequestIF makeRequest(String transactionType, NetMode mode) throws RequestException
    {
        // A null mode falls back to the shared netMode, which is itself null until setNetMode is
        // called.
        if (mode == null)
        {
            mode = netMode;
        }
        return new Request(transactionType, mode);
    }

    /**
     * This method returns the configured mode for the SDK operation.
     *
     * @return The operational mode of the SDK.
     * @see <code>NetMode</code>
     */
    @Override
    public NetMode getNetMode()
    {
        return netMode;
    }

    /**
     * This method instantiates a new <code>ResponseIF</code> object.
     *
     * @param doc the response document.
     * @param rawData the raw data.
     * @param version the version.
     * @param duplicateFields map of all duplicate fields.
     * @return the newly created Response.
     * @throws ResponseException if the <code>Response</code> is unable to be created.
     */
    @Override
    public ResponseIF makeResponse(Document doc, String rawData, String version, BooleanMap duplicateFields) throws ResponseException
    {
        return new Response(doc, rawData, version, duplicateFields);
    }

    /**
     * This method instantiates a new <code>SubmissionDescriptorIF</code> object.
     *
     * @param module the module to use.
     * @param filename the name of the filename.
     * @param password the password of the submission.
     * @return the newly created <code>SubmissionDescriptor</code>.
     * @throws DispatcherException if unable to create new <code>SubmissionDescriptorIF</code> object.
     */
    @Override
    public SubmissionDescriptorIF makeSubmission(CommIF.Module module, String filename, String password) throws DispatcherException
    {
        try
        {
            return new SubmissionDescriptor(module, filename, password);
        }
        catch (SubmissionException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * Instantiate a new <code>SubmissionDescriptorEx</code> object.
     *
     * @param module the module to use.
     * @param file the file to use.
     * @param password the password of the submission.
     * @return the newly created <code>SubmissionDescriptor</code>.
     * @throws DispatcherException if the submission was unable to be created.
     */
    @Override
    public SubmissionDescriptorExIF makeSubmission(CommIF.Module module, File file, String password) throws DispatcherException
    {
        try
        {
            return new SubmissionDescriptor(module, file, password);
        }
        catch (SubmissionException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method opens an existing submission file and returns an instance of the <code>SubmissionDescriptorIF</code>
     * object.
     *
     * @param module the module to use.
     * @param filename the name of the filename.
     * @param password the password of the submission.
     * @return the opened <code>SubmissionDescriptor</code>.
     * @throws DispatcherException if the unable to open the <code>SubmissionDescriptorIF</code> object.
     */
    @Override
    public SubmissionDescriptorIF openSubmission(CommIF.Module module, String filename, String password) throws DispatcherException
    {
        // The variable is declared outside the try so that the catch block can close a descriptor
        // that was built but failed to open. If the constructor itself throws, sub stays null and
        // nothing is closed.
        SubmissionDescriptor sub = null;
        try
        {
            sub = new SubmissionDescriptor(module, filename, password);
            // if a submission with this name is stored but no longer open, remove it
            SubmissionDescriptorIF tempSub = submissions.get(sub.getName());
            // A stale, closed entry with the same name is dropped before opening. A failed open
            // therefore does not leave it behind. An entry that is still open is kept unless the
            // new descriptor opens, in which case put replaces it.
            if (tempSub != null && !tempSub.isBatchOpen())
            {
                submissions.remove(sub.getName());
            }
            sub.openBatch();
            // A descriptor is registered only if openBatch left it open. One that did not open is
            // still returned, but getSubmission and getFirstSubmission cannot see it.
            if (sub.isBatchOpen())
            {
                submissions.put(sub.getName(), sub);
            }
            return sub;
        }
        catch (SubmissionException ex)
        {
            if (sub != null)
            {
                sub.close();
            }
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method opens an existing submission file and returns an instance of the <code>SubmissionDescriptorIF</code>
     * object.
     *
     * @param module the module to use.
     * @param file the <code>File</code> object to use.
     * @param password the password of the submission.
     * @return the opened <code>SubmissionDescriptor</code>.
     * @throws DispatcherException if the <code>SubmissionDescriptor</code> is unable to be opened.
     */
    @Override
    public SubmissionDescriptorIF openSubmission(CommIF.Module module, File file, String password) throws DispatcherException
    {
        // As in the filename overload, a descriptor that was built but failed to open is closed.
        SubmissionDescriptor sub = null;
        try
        {
            sub = new SubmissionDescriptor(module, file, password);
            // if a submission with this name is stored but no longer open, remove it
            SubmissionDescriptorIF tempSub = submissions.get(sub.getName());
            // This applies the same stale-entry rule as the filename overload.
            if (tempSub != null && !tempSub.isBatchOpen())
            {
                submissions.remove(sub.getName());
            }
            sub.openBatch();
            // As above, only an open descriptor is stored in the shared map.
            if (sub.isBatchOpen())
            {
                submissions.put(sub.getName(), sub);
            }
            return sub;
        }
        catch (SubmissionException ex)
        {
            if (sub != null)
            {
                sub.close();
            }
            throw new DispatcherException (ex);
        }
    }

    /**
     * The <code>makeResponseDescriptor</code> method creates a <code>ResponseDescriptor</code> object for the specified
     * file and communication module.
     *
     * @param filename the name of the filename.
     * @param password the password of the <code>ResponseDescriptor</code>.
     * @param module the module to use.
     * @return a <code>ResponseDescriptor</code> for the specified file and communication module.
     * @throws DispatcherException if unable to create the <code>ResponseDescriptor</code> object.
     */
    @Override
    public ResponseDescriptorIF makeResponseDescriptor(String filename, String password, CommIF.Module module) throws DispatcherException
    {
        try
        {
            return new ResponseDescriptor(filename, password, module);
        }
        catch (SubmissionException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * The <code>makeResponseDescriptor</code> method creates a <code>ResponseDescriptor</code> object for the specified
     * file and communication module.
     *
     * @param file the file we are using.
     * @param password the password of the <code>ResponseDescriptor</code>.
     * @param module the module to use.
     * @return a <code>ResponseDescriptor</code> for the specified file and communication module.
     * @throws DispatcherException if unable to create the <code>ResponseDescriptor</code> object.
     */
    @Override
    public ResponseDescriptorIF makeResponseDescriptor(File file, String password, CommIF.Module module) throws DispatcherException
    {
        try
        {
            return new ResponseDescriptor(file, password, module);
        }
        catch (SubmissionException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method instantiates a new <code>FilerIF</code> object.
     *
     * @param header the header to use.
     * @return the newly created Filer, <code>AESFiler</code>.
     * @throws DispatcherException if the <code>Filer</code> is unable to be created.
     */
    @Override
    public FilerIF makeFiler(FileHeader header) throws DispatcherException
    {
        try
        {
            // getEngineLogger() needs the configurator. A failure there propagates as its own
            // DispatcherException, not as a wrapped FilerException.
            return new AESFiler(header, getEngineLogger());
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method instantiates a new <code>Filer</code> object that is created from a file.
     *
     * @param filename the name of the filename to use.
     * @return the newly created <code>Filer</code> for the given filename.
     * @throws DispatcherException if the <code>Filer</code> is unable to be created.
     */
    @Override
    public FilerIF makeFiler(String filename) throws DispatcherException
    {
        try
        {
            return new AESFiler(filename, getEngineLogger());
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method instantiates an empty <code>Filer</code> object.
     *
     * @return an empty <code>Filer</code> object.
     * @throws DispatcherException if the <code>Filer</code> is unable to be created.
     */
    public FilerIF makeFiler() throws DispatcherException
    {
        try
        {
            return new AESFiler(getEngineLogger());
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method instantiates a new OrderWriter object.
     *
     * @param writer - FileWriter object.
     * @param converter - An instantiated ConverterMgr object.
     * @param password the password to use.
     * @return the newly created OrderWriter.
     * @throws DispatcherException if the <code>OrderWriterIF</code> is unable to be created.
     */
    @Override
    public OrderWriterIF makeOrderWriter(FileWriterIF writer, ConverterManagerIF converter, String password) throws DispatcherException
    {
        // Both loggers come from the configurator, so this fails with DispatcherException if it
        // cannot be loaded.
        return new OrderWriter(writer, converter, password, getECommerceLogger(), getEngineLogger());
    }

    /**
     * This method returns the version instance of the configurator.
     *
     * @return the version instance, or null if the configurator could not be loaded.
     */
    @Override
    public VersionIF getVersionInstance()
    {
        try
        {
            // A configurator that cannot be loaded yields null here instead of an exception.
            return getConfigurator().getVersionInstance();
        }
        catch (DispatcherException ex)
        {
            return null;
        }
    }

    /**
     * This method resets templates for the XMLRequests.
     */
    @Override
    public void resetTemplates()
    {
        // Clearing the loaded flag makes the next getVersion call read the version values from the
        // configurator again.
        Request.reset();
        sdkVersion.loaded = false;
    }

    /**
     * This method sets the filename for SFTP.
     *
     * @param response the <code>ResponseDescriptor</code> to use.
     * @param fileName the name of the file to use.
     */
    @Override
    public void setSFTPFileName(ResponseDescriptorIF response, String fileName)
    {
        ((ResponseDescriptor) response).setSFTPFilename(fileName);
    }

    /**
     * This method creates a new instance of <code>PGPFileConverter</code>.
     *
     * @param manager the <code>SecurityManager</code> to use.
     * @return a new instance of the <code>PGPFileConverter</code>.
     * @throws DispatcherException if the <code>PGPFileConverter</code> is unable to be created.
     */
    @Override
    public FileConverterIF makeFileConverter(SFTPSecurityManagerIF manager) throws DispatcherException
    {
        return new PGPFileConverter(manager, this);
    }

    /**
     * This method creates a new instance of FileWrapper for the given file path and name.
     *
     * @param filename the name of the file to use.
     * @return the <code>FileWrapperIF</code> that was newly created.
     */
    @Override
    public FileWrapperIF makeFileWrapper(String filename)
    {
        // A null filename produces a FileWrapper with no file, not an error.
        if (filename == null)
        {
            return new FileWrapper ();
        }
        return new FileWrapper (filename);
    }

    /**
     * This method creates a new instance of FileWrapper for the given File.
     *
     * @param file the <code>File</code> object to use.
     * @return the <code>FileWrapperIF</code> that was newly created.
     */
    @Override
    public FileWrapperIF makeFileWrapper(File file)
    {
        // A null File likewise produces an empty FileWrapper.
        if (file == null)
        {
            return new FileWrapper ();
        }
        return new FileWrapper (file);
    }

    /**
     * This method creates a new instance of FileWrapper from the configurator.
     *
     * @return the newly created <code>FileWrapper</code>.
     * @throws DispatcherException if the configurator could not be retrieved.
     */
    @Override
    public FileWrapperIF makeFileWrapper() throws DispatcherException
    {
        return new FileWrapper (getConfigurator());
    }

    /**
     * This method instantiates a new instance of FileWriter.
     *
     * @param module the module to use.
     * @param netMode the operational mode of the SDK.
     * @return the newly created <code>FileWriter</code>.
     * @throws DispatcherException if the <code>FileWriter</code> object is unable to be created.
     */
    @Override
    public FileWriterIF makeFileWriter(CommIF.Module module, NetMode netMode) throws DispatcherException
    {
        try
        {
            // The FileWriter gets a fresh DispatcherFactory rather than this one. It shares the
            // static configurator, online CommManager, submissions and mode, but has its own
            // version cache and batch CommManager.
            return new FileWriter(module, netMode, new DispatcherFactory ());
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method retrieves the <code>FileReader</code> given the specified pathname.
     *
     * @param filename the name of the file to use.
     * @param password the password of the file.
     * @param submissionName the name of the submission.
     * @throws DispatcherException if the <code>FileReaderIF</code> cannot be retrieved.
     */
    @Override
    public FileReaderIF makeFileReader(String filename, String password, String submissionName) throws DispatcherException
    {
        // new File(null) throws NullPointerException, so filename must not be null.
        return makeFileReader(new File (filename), password, submissionName);
    }

    /**
     * This method retrieves the <code>FileReader</code> given the specified File.
     *
     * @param file the <code>File</code> object to use.
     * @param password the password of the file.
     * @param submissionName the name of the submission.
     * @throws DispatcherException if the <code>FileReaderIF</code> object cannot be retrieved.
     */
    @Override
    public FileReaderIF makeFileReader(File file, String password, String submissionName) throws DispatcherException
    {
        try
        {
            return new FileReader (file, password, submissionName, this);
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method returns a TextFileReader object for the specified file parameter.
     *
     * @param file the file to use.
     * @param submissionName the name of the submission file to be used.
     * @return the text file reader being used.
     * @throws DispatcherException if the <code>FileReaderIF</code> object cannot be retrieved.
     */
    @Override
    public FileReaderIF makeTextFileReader(File file, String submissionName) throws DispatcherException
    {
        try
        {
            FileReaderIF reader = new TextFileReader(file, this);
            // The submission name is set after construction, since TextFileReader takes only the
            // file and factory.
            reader.setSubmissionName(submissionName);
            return reader;
        }
        catch (FilerException ex)
        {
            throw new DispatcherException (ex);
        }
    }

    /**
     * This method gets text file writer.
     *
     * @param file the file to use.
     * @param responseType the response type to use.
     * @return the text file writer being used.
     * @throws DispatcherException if the <code>TextFileWriter</code> object is unable to be retrieved.
     */
    @Override
    public FileWriterIF makeTextFileWriter(File file, String responseType) throws DispatcherException
    {
        return new TextFileWriter (file, responseType, this);
    }

    /**
     * This method returns a submission header for the specified type. It will be used to define the
     * appropriate Header record that can be used for file creation.
     *
     * @param headerType the name of the header.
     * @return the <code>RequestIF</code> header to use.
     * @throws DispatcherException if the <code>RequestIF</code> header cannot be retrieved.
     * @throws RequestException if the <code>RequestIF</code> header cannot be retrieved.
     */
    @Override
    public RequestIF makeSubmissionHeader(String headerType) throws RequestException, DispatcherException
    {
        // The header template name comes from the configurator, and the request is built with the
        // shared netMode. "[%ID%]" tokens in "field" attributes are replaced with headerType.
        Request header = (Request) makeRequest(getConfigurator().getSpecialTemplateNames().getHeader(), netMode);
        header.replaceTokensInAttributes("field", headerType, "[%ID%]");
        // Only the header records its type name; the trailer below does not.
        header.setHeaderInfoName(headerType);
        return header;
    }

    /**
     * This method returns a submission trailer for the specified type. It will be used to define the
     * appropriate Trailer record that can be used for file creation.
     *
     * @param trailerType the trailer type to use.
     * @return the <code>RequestIF</code> trailer to use.
     * @throws DispatcherException if the <code>RequestIF</code> trailer cannot be retrieved.
     * @throws RequestException if the <code>RequestIF</code> trailer cannot be retrieved.
     */
    @Override
    public RequestIF makeSubmissionTrailer(String trailerType) throws RequestException, DispatcherException
    {
        Request trailer;
        // This builds the same way as makeSubmissionHeader, using the configurator's trailer
        // template.
        trailer = (Request) makeRequest(getConfigurator().getSpecialTemplateNames().getTrailer(), netMode);
        trailer.replaceTokensInAttributes("field", trailerType, "[%ID%]");
        return trailer;
    }

    /**
     * This method replaces tokens in attributes of a <code>RequestIF</code>.
     *
     * @param request the <code>RequestIF</code> or <code>TemplateIF</code> to use.
     * @param fieldName the name of the field to use.
     * @param value the value to use.
     * @param replaceWith the token to replace.
     */
    @Override
    public void replaceTokensInAttributes(RequestIF request, String fieldName, String value, String replaceWith)
    {
        ((TemplateIF) request).replaceTokensInAttributes(fieldName, value, replaceWith);
    }

    /**
     * This method creates a SFTPSecurityManager for the specified module.
     *
     * @param comMode the communication module.
     * @return the <code>SFTPSecurityManager</code> that was just created.
     * @throws DispatcherException if the <code>SFTPSecurityManager</code> is unable to be retrieved.
     */
    @Override
    public SFTPSecurityManagerIF makeSFTPSecurityManager(CommIF.Module comMode) throws DispatcherException
    {
        // The cast throws ClassCastException if the manager built for comMode does not implement
        // SFTPSecurityManagerIF.
        return (SFTPSecurityManagerIF)makeSecurityManager(comMode);
    }

    /**
     * This method creates a TCPSecurityManager for the specified module.
     *
     * @param comMode the communication module.
     * @return the <code>TCPSecurityManagerIF</code> that was just created.
     * @throws DispatcherException if the <code>TCPSecurityManagerIF</code> is unable to be retrieved.
     */
    @Override
    public TCPSecurityManagerIF makeTCPSecurityManager(CommIF.Module comMode) throws DispatcherException
    {
        // The cast throws ClassCastException if the manager does not implement
        // TCPSecurityManagerIF.
        return (TCPSecurityManagerIF)makeSecurityManager(comMode);
    }

    /**
     * This method instantiates a new SecurityManager.
     *
     * @param comMode the communication mode to use.
     * @return the <code>SecurityManagerIF</code> that was just created.
     * @throws DispatcherException if the <code>SecurityManagerIF</code> is unable to be retrieved.
     */
    @Override
    public SecurityManagerIF makeSecurityManager(CommIF.Module comMode) throws DispatcherException
    {
        return new SecurityManager(getConfigurator(), comMode);
    }

    /**
     * This method instantiates a new SecurityManager.
     *
     * @param original the <code>SecurityManagerIF</code> to use.
     * @return the new <code>SecurityManagerIF</code> instance.
     */
    @Override
    public SecurityManagerIF makeSecurityManager(SecurityManagerIF original)
    {
        // original must be a SecurityManager instance. Any other SecurityManagerIF implementation
        // throws ClassCastException.
        return new SecurityManager((SecurityManager)original);
    }

    /**
     * This method instantiates a new SecurityManager as a copy of the given one.
     *
     * @param original the <code>SecurityManagerIF</code> to use.
     * @param comMode the communication mode.
     * @return the new <code>SecurityManagerIF</code> instance.
     */
    @Override
    public SecurityManagerIF makeSecurityManager(SecurityManagerIF original, CommIF.Module comMode)
    {
        // This copies original in the same way as the one-argument overload.
        return new SecurityManager((SecurityManager)original);
    }

    /**
     * This method instantiates a new SFTPSecurityManager.
     *
     * @param original - the <code>SecurityManagerIF</code> to use.
     * @return the newly created <code>SFTPSecurityManagerIF</code>.
     */
    @Override
    public SFTPSecurityManagerIF makeSFTPSecurityManager(SecurityManagerIF original)
    {
        return new SecurityManager((SecurityManager)original);
    }

    /**
     * This method instantiates a new TCPSecurityManager.
     *
     * @param original the <code>SecurityManagerIF</code> to use.
     * @return the new <code>TCPSecurityManagerIF</code>
     */
    @Override
    public TCPSecurityManagerIF makeTCPSecurityManager(SecurityManagerIF original)
    {
        return new SecurityManager((SecurityManager)original);
    }

    /**
     * This method instantiates a new HTTPSSecurityManager.
     *
     * @param original - the <code>SecurityManagerIF</code> to use.
     * @return the newly created <code>HTTPSSecurityMangerIF</code>.
     */
    @Override
    public HTTPSSecurityManagerIF makeHTTPSSecurityManager(SecurityManagerIF original)
    {
        return new SecurityManager((SecurityManager)original);
    }

    /**
     * This method instantiates a new instance of a UtilsWrapperIF.
     *
     * @return a new instance of a UtilsWrapperIF.
     */
    @Override
    public UtilsWrapperIF makeUtilsWrapper()
    {
        return new UtilsWrapper ();
    }

    /**
     * This method instantiates a new instance of a TextFileIF.
     *
     * @return a new instance of a TextFileIF.
     */
    @Override
    public TextFileIF makeTextFile()
    {
        return new TextFile ();
    }

    /**
     * This method creates an OnlineProcessor object.
     *
     * @param module the module to use.
     * @param netMode the operational mode of the SDK.
     * @return the newly created OnlineProcessor to return.
     * @throws DispatcherException if the <code>OnlineProcessorIF</code> is unable to be created.
     */
    @Override
    public OnlineProcessorIF makeOnlineProcessor(CommIF.Module module, NetMode netMode) throws DispatcherException
    {
        // UNKNOWN gets its own message because it means the online mode was missing from the
        // configuration. Batch modules land in the generic rejection.
        if (module.equals(CommIF.Module.TCP_CONNECT) || module.equals(CommIF.Module.HTTPS_CONNECT))
        {
            return new OnlineProcessor(module, netMode, this);
        }
        else if (module.equals(CommIF.Module.UNKNOWN))
        {
            String msg = "OnlineCommunicationMode was not set in config.xml.";
            throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
        }
        else
        {
            String msg = Utils.concat("The module \"", module.toString(), "\" is invalid for this operation.");
            throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
        }
    }

    /**
     * This method creates a BatchProcessor object.
     *
     * @param module - Must be TCP_BATCH or SFTP_BATCH.
     * @return The newly created BatchProcessor.
     * @throws DispatcherException - DispatcherException for error.
     */
    @Override
    public BatchProcessorIF makeBatchProcessor(CommIF.Module module) throws DispatcherException
    {
        // Only TCP_BATCH and SFTP_BATCH are accepted. UNKNOWN points at the missing configuration
        // element, and online modules are rejected with the generic message.
        if (module.equals(CommIF.Module.TCP_BATCH))
        {
            return new TCPBatchProcessor(this);
        }
        else if (module.equals(CommIF.Module.SFTP_BATCH))
        {
            return new SFTPBatchProcessor(this);
        }
        else if (module.equals(CommIF.Module.UNKNOWN))
        {
            String msg = "The BatchCommunicationMode element was not set in config.xml.";
            throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
        }
        else
        {
            String msg = Utils.concat("The module \"", module.toString(), "\" is invalid for this operation.");
            throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
        }
    }

    /**
     * This method gets the appropriate Logger for logging Spectrum Engine processes.
     * This method can be used for logging while processing online and batch requests.
     *
     * @return the <code>Logger</code> object being used for Spectrum Engine processes.
     */
    @Override
    public Logger getEngineLogger() throws DispatcherException
    {
        return getConfigurator().getCommonEngineLogger();
    }

    /**
     * This method gets the appropriate Logger for logging ECommerce processes.
     * This method can be used for logging while processing online and batch requests.
     *
     * @return the <code>Logger</code> being used for ECommerce processes.
     */
    @Override
    public Logger getECommerceLogger() throws DispatcherException
    {
        return getConfigurator().getCommonEcommerceLogger();
    }

    /**
     * This method gets the appropriate CommManagerIF for the batch module
     * This method can be used to get the batch CommManager.
     *
     * @return the batch <code>CommManagerIF</code>.
     */
    @Override
    public CommManagerIF getBatchCommManager() throws DispatcherException
    {
        try
        {
            // The batch manager is created at most once per factory instance. commLock is shared
            // with the online manager, so the two creations never run at the same time. If the
            // constructor throws, batchComm stays null and the next call retries.
            synchronized(commLock)
            {
                if (batchComm == null)
                {
                    batchComm = new CommManager();
                }
            }
            return batchComm;
        }
        catch (CommException ex)
        {
            String msg = "Failed to initialize CommManager.";
            throw new DispatcherException (DispatcherIF.Error.INITIALIZATION_ERROR, msg, ex);
        }
    }

    /**
     * This method gets the appropriate CommManagerIF for the current module.
     * This method can be used to get the online CommManager.
     *
     * @return the online <code>CommManagerIF</code>.
     */
    @Override
    public CommManagerIF getCommManager() throws DispatcherException
    {
        try
        {
            // The online manager is created lazily once and shared by all factory instances. If
            // creation fails it stays null and a later call retries.
            if (onlineComm == null)
            {
                synchronized(commLock)
                {
                    if(onlineComm == null)
                        onlineComm = new CommManager();
                }
            }
            return onlineComm;
        }
        catch (CommException ex)
        {
            String msg = "Failed to initialize CommManager.";
            throw new DispatcherException (DispatcherIF.Error.INITIALIZATION_ERROR, msg, ex);
        }
    }

    /**
     * This method can be used to see if the online CommManagerIF has been loaded.
     *
     * @return true if the CommManagerIF has been loaded, false otherwise.
     */
    @Override
    public boolean isCommManagerLoaded()
    {
        // This reports only on the shared online manager, not the batch manager or managers from
        // makeCommManager().
        if (onlineComm == null)
        {
            return false;
        }
        return true;
    }

    /**
     * This method converts a RequestIF to a TemplateIF.
     *
     * @param request - the RequestIF to be converted
     *
     * @return - the converted RequestIF as a TemplateIF.
     */
    @Override
    public TemplateIF requestToTemplate(RequestIF request)
    {
        // This is a plain cast, so a request that does not implement TemplateIF throws
        // ClassCastException.
        return (TemplateIF) request;
    }

    /**
     * This method converts a ResponseIF to a ResponseImplIF.
     *
     * @param response the response to be converted
     *
     * @return - the converted ResponseIF as a ResponseImplIF.
     */
    @Override
    public ResponseImplIF responseToImpl(ResponseIF response)
    {
        // A response that does not implement ResponseImplIF throws ClassCastException.
        return (ResponseImplIF) response;
    }

    /**
     * This Method converts a SubmissionDescriptorIF to a SubmissionDescriptorImplIF.
     *
     * @param submission the submission to be converted
     *
     * @return - the converted SubmissionDescriptorIF as a SubmissionDescriptorImplIF.
     */
    @Override
    public SubmissionDescriptorImplIF submissionToImpl(SubmissionDescriptorIF submission)
    {
        // A submission that does not implement SubmissionDescriptorImplIF throws
        // ClassCastException.
        return (SubmissionDescriptorImplIF) submission;
    }

    /**
     * This Method converts a SubmissionDescriptorIF to a SubmissionDescriptorExIF.
     *
     * @param submission the submission to be converted
     *
     * @return - the converted SubmissionDescriptorIF as a SubmissionDescriptorExIF.
     */
    @Override
    public SubmissionDescriptorExIF submissionToEx(SubmissionDescriptorIF submission)
    {
        return (SubmissionDescriptorExIF)submission;
    }

    /**
     * This method returns the path that is defined as the main Home location for Spectrum.
     *
     * @return the Spectrum Home location.
     */
    @Override
    public String getSpectrumHome()
    {
        return FileHandler.getSDKHomePath();
    }

    /**
     * This method returns the file path of a file for a given name and sub directory.
     *
     * @param fileName the name of the file to get.
     * @param subDirectory the sub directory.
     * @return a string containing the path of the file.
     */
    @Override
    public String getFilePath(String fileName, String subDirectory)
    {
        return FileHandler.getFilePath(this, fileName, subDirectory);
    }

    /**
     * This method returns the version for Spectrum using the batch encryption setting, and sets that value
     * in the request. If the data cannot be determined, a null value will be returned.
     *
     * @param request The template used to add the values to.
     * @param formatType The format type e.g. Internet, Intranet, IntranetSSL
     * @return the version of the data.
     * @throws DispatcherException if the version of the data cannot be retrieved.
     */
    @Override
    public String getVersion(RequestIF request, String formatType) throws DispatcherException
    {
        // This defaults to the batch encryption setting when choosing the intranet value.
        return getVersion(request, formatType, true);
    }

    /**
     * This method returns the version for Spectrum, and sets that value in the request.
     * If the data cannot be determined, a null value will be returned.
     *
     * @param request The template used to add the values to.
     * @param formatType The format type e.g. Internet, Intranet, IntranetSSL
     * @param batch selects the batch or online encryption setting.
     * @return the version of the data.
     * @throws DispatcherException if the version of the data cannot be retrieved.
     */
    @Override
    public String getVersion(RequestIF request, String formatType, boolean batch) throws DispatcherException
    {
        String returnValue = null;
        VersionIF version = getVersionInstance();

        // The version fields are read from the configurator once per factory instance and then
        // reused. A configuration swapped in later through getConfigurator(path) or
        // validateAndSetSpectrumHome is not picked up until resetTemplates() clears the loaded
        // flag.
        if (!sdkVersion.loaded)
        {
            // getConfigurator() is called first so that the static config field is loaded before
            // the next lines read config directly. Moving these reads ahead of it would hand them
            // a null config on a cold start.
            sdkVersion.os = getConfigurator().getOSValue();
            sdkVersion.container = config.getContainerValue();
            sdkVersion.framework = config.getFrameworkValue();
            sdkVersion.version = config.getVersionValue ();
            sdkVersion.internetValue = version.getModeValue ("Internet");
            sdkVersion.intranetValue = version.getModeValue ("Intranet");
            sdkVersion.intranetSSLValue = version.getModeValue ("IntranetSSL");
            try
            {
                // Batch encryption comes from the TCP batch settings and online encryption from
                // the TCP connect settings, whichever module is actually in use.
                sdkVersion.batchEncryption = getConfigurator().getTCPBatch().isEncrypt();
                sdkVersion.onlineEncryption = getConfigurator().getTCPConnect().isEncrypt();
            }
            catch (ConfiguratorException ex)
            {
                throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
            }
            // The flag is set only after every field is filled. If a ConfiguratorException is
            // thrown above, loaded stays false and the next call reads all values again.
            sdkVersion.loaded = true;
        }

        // Any failure while building the version string is logged at debug level and not rethrown.
        // The method then returns null and leaves the request unchanged. A null formatType ends up
        // here too, because equals() in getModeValue throws NullPointerException.
        try
        {
            int mode = sdkVersion.getModeValue (formatType, batch);
            // The argument order is os, framework, mode, container, version, which differs from
            // the order in which the fields are loaded above.
            returnValue = Utils.makeVersion (sdkVersion.os, sdkVersion.framework, mode, sdkVersion.container, sdkVersion.version);
            // A null request is allowed: the version is still computed and returned, just not
            // stored anywhere.
            if(request != null)
            {
                requestToTemplate(request).setVersionString (returnValue);
            }
        }
        catch (Exception ex)
        {
            String msg = "The version data could not be determined.";
            getEngineLogger().debug(msg, ex);
        }
        return returnValue;
    }

    /**
    * This method loads the configuration file from the specified Spectrum Home location.
    *
    * @param home - The home path for the Spectrum SDK, or null for the default configuration.
    * @throws DispatcherException if the Spectrum Home is invalid.
    */
    @Override
    public void validateAndSetSpectrumHome(String home) throws DispatcherException
    {
        synchronized(configLock)
        {
            try
            {
                // A null home loads the default configuration. Otherwise the fixed suffix is
                // appended, so "/opt/sdk" becomes "/opt/sdk/config/SpectrumConfig.xml". If loading
                // throws, the assignment never happens and the previous configurator stays in
                // place.
                if (home == null)
                {
                    config = Configurator.getInstance();
                }
                else
                {
                    config = Configurator.getInstance(home + "/config/SpectrumConfig.xml");
                }
            }
            catch(ConfiguratorException ex)
            {
                // Every load failure here is reported as INVALID_PARAMETER, because the home path
                // is what the caller supplied.
                throw new DispatcherException(DispatcherIF.Error.INVALID_PARAMETER, ex.getMessage(), ex);
            }
        }
    }

    /**
     * This method will make a RuleEngine.
     *
     * @param responseType this is the name of the response type
     * @param configDoc this is a populated DOM Document
     * @return a <code>RuleEngine</code> instance
     * @throws Exception if there is an error creating the <code>RuleEngine</code>
     * @see <code>RuleEngineIF</code>, <code>RuleEngine</code>.
     */
    @Override
    public RuleEngineIF makeRuleEngine(String responseType, Document configDoc) throws Exception
    {
        return new RuleEngine(responseType, configDoc);
    }

    /**
     * This method removes all of the submissions that have been stored through openSubmission.
     * Submissions that are opened without openSubmission are not stored here.
     */
    public static void clearAllSubmissions()
    {
        // This clears the same shared map as clearSubmissions(), without needing a factory
        // instance.
        submissions.clear();// remove all of elements from the map.
    }

    /**
     * This method clears the submission map. This will not remove the submissions from disk, nor the
     * <code>SubmissionDescriptorIF</code> objects, but it will make them inaccessible through the
     * <code>getFirstSubmission()</code> method.
     */
    @Override
    public void clearSubmissions()
    {
        // The map is static, so this empties it for every factory instance.
        submissions.clear();
    }

    /**
     * This method removes a submission from the opened submission map. The name specified is
     * the name of the submission that will be removed.
     *
     * @param name the name of the submission to remove.
     * @return the submission that was removed from the internal cache, or null if
     * no submission with the specified name was found.
     */
    @Override
    public SubmissionDescriptorIF removeSubmission(String name)
    {
        return submissions.remove(name);
    }

    /**
     * This method retrieves the first submission that is stored in the submission map.
     *
     * @return the first <code>SubmissionDescriptorIF</code> object.
     */
    @Override
    public SubmissionDescriptorIF getFirstSubmission()
    {
        return submissions.getFirst();
    }

    /**
     * This method retrieves the submission associated with the specified name.
     *
     * @param name the name of the submission to retrieve.
     * @return the <code>SubmissionDescriptorIF</code> object associated with this name.
     */
    @Override
    public SubmissionDescriptorIF getSubmission(String name)
    {
        return submissions.get(name);
    }

    /**
     * This method adds a submission to the submission map for later retrieval.
     *
     * @param name the name of the submission
     * @param submission the submission.
     */
    @Override
    public void addSubmission(String name, SubmissionDescriptorIF submission)
    {
        // This stores the submission without the isBatchOpen check that openSubmission applies.
        submissions.put(name, submission);
    }
}
