/*
 * Declares the factory contract for the dispatcher layer. It is the single place that hands out
 * configurators, communication and converter managers, requests and responses, submission and
 * response descriptors, filers, file readers and writers, security managers, loggers and online or
 * batch processors. Most creation methods take a CommIF.Module, and several also take a NetMode,
 * so the caller picks the module and network mode while the implementation picks the concrete
 * classes. Failures mostly surface as the checked DispatcherException. Request and response
 * construction use RequestException and ResponseException instead, makeCommManager uses
 * CommException and makeRuleEngine declares plain Exception. Alongside creation, it declares a
 * String-keyed store of SubmissionDescriptorIF instances.
 */
package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.RuleEngineIF;
import com.teltavel.sdk.common.TextFileIF;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.VersionIF;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.BatchProcessorIF;
import com.teltavel.sdk.framework.FileWrapperIF;
import com.teltavel.sdk.framework.OnlineProcessorIF;
import com.teltavel.sdk.framework.ResponseImplIF;
import com.teltavel.sdk.framework.TemplateIF;
import com.teltavel.sdk.framework.batch.OrderWriterIF;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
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

/**
 * The abstract modifiers here change nothing, because Java interfaces, and interface methods
 * without bodies, are implicitly abstract and public.
 */
public abstract interface DispatcherFactoryIF {

    /**
     * Same RequestIF-to-TemplateIF signature as RequestFactoryIF.toTemplate. With no throws
     * clause, a failed conversion can only show as an unchecked exception, as the cast in
     * RequestFactory does with ClassCastException.
     */
    public abstract TemplateIF requestToTemplate(RequestIF request);

    /**
     * Both getConfigurator overloads report failure as DispatcherException rather than the
     * RequestException used by RequestFactoryIF.getConfigurator.
     */
    public abstract ConfiguratorIF getConfigurator()
            throws DispatcherException;

    /**
     * setNetMode and getNetMode hold a NetMode at factory level. makeConverterMgr, makeRequest,
     * makeFileWriter and makeOnlineProcessor take a NetMode per call instead.
     */
    public abstract void setNetMode(NetMode netMode);

    public abstract NetMode getNetMode();

    public abstract ConfiguratorIF getConfigurator(String configName)
            throws DispatcherException;

    /**
     * Unlike getCommManager and getBatchCommManager further down, which throw DispatcherException,
     * this one throws CommException.
     */
    public abstract CommManagerIF makeCommManager()
            throws CommException;

    public abstract ConverterIF makeConverter(
            CommIF.Module module)
            throws DispatcherException;

    /**
     * The ConverterManagerIF returned here is the type makeOrderWriter expects as its
     * converterManager argument.
     */
    public abstract ConverterManagerIF makeConverterMgr(
            CommIF.Module module, NetMode netMode)
            throws DispatcherException;

    /**
     * Builds a request from a transaction type name and a NetMode. makeSubmissionHeader and
     * makeSubmissionTrailer also return RequestIF, but they take only a name and can also throw
     * DispatcherException.
     */
    public abstract RequestIF makeRequest(String transactionType,
                                          NetMode netMode)
            throws RequestException;

    /**
     * Takes the parsed DOM Document together with the raw text, a version string and a BooleanMap
     * of duplicate fields. responseToImpl later narrows the resulting ResponseIF to
     * ResponseImplIF.
     */
    public abstract ResponseIF makeResponse(Document document,
                                            String rawData, String version,
                                            BooleanMap duplicateFields)
            throws ResponseException;

    /**
     * makeSubmission and openSubmission share the parameters module, path-or-file and password.
     * Only the File overload of makeSubmission returns the extended SubmissionDescriptorExIF; the
     * other three return the base SubmissionDescriptorIF.
     */
    public abstract SubmissionDescriptorIF makeSubmission(
            CommIF.Module module, String path,
            String password)
            throws DispatcherException;

    public abstract SubmissionDescriptorExIF makeSubmission(
            CommIF.Module module, File file, String password)
            throws DispatcherException;

    public abstract SubmissionDescriptorIF openSubmission(
            CommIF.Module module, String path,
            String password)
            throws DispatcherException;

    public abstract SubmissionDescriptorIF openSubmission(
            CommIF.Module module, File file, String password)
            throws DispatcherException;

    /**
     * Mirrors the submission methods with a String path and a File overload, but puts the module
     * last.
     */
    public abstract ResponseDescriptorIF makeResponseDescriptor(
            String path, String password,
            CommIF.Module module)
            throws DispatcherException;

    public abstract ResponseDescriptorIF makeResponseDescriptor(
            File file, String password,
            CommIF.Module module)
            throws DispatcherException;

    /**
     * A filer can be built from a FileHeader or from a file name.
     */
    public abstract FilerIF makeFiler(FileHeader header)
            throws DispatcherException;

    public abstract FilerIF makeFiler(String fileName)
            throws DispatcherException;

    /**
     * Combines a FileWriterIF, such as one from makeFileWriter or makeTextFileWriter, with a
     * ConverterManagerIF from makeConverterMgr and a password.
     */
    public abstract OrderWriterIF makeOrderWriter(
            FileWriterIF writer,
            ConverterManagerIF converterManager, String password)
            throws DispatcherException;

    public abstract VersionIF getVersionInstance();

    public abstract void resetTemplates();

    /**
     * Returns nothing, so the file name has to be applied to the descriptor passed in.
     */
    public abstract void setSFTPFileName(
            ResponseDescriptorIF descriptor,
            String fileName);

    /**
     * Needs an SFTPSecurityManagerIF, which makeSFTPSecurityManager supplies either from a module
     * or from an existing SecurityManagerIF.
     */
    public abstract FileConverterIF makeFileConverter(
            SFTPSecurityManagerIF securityManager)
            throws DispatcherException;

    public abstract FileWrapperIF makeFileWrapper(String fileName);

    public abstract FileWrapperIF makeFileWrapper(File file);

    /**
     * The String and File overloads above declare no checked exception; only this no-argument form
     * can throw DispatcherException.
     */
    public abstract FileWrapperIF makeFileWrapper()
            throws DispatcherException;

    public abstract FileWriterIF makeTextFileWriter(
            File file, String responseType)
            throws DispatcherException;

    public abstract FileWriterIF makeFileWriter(CommIF.Module module,
                                                NetMode netMode)
            throws DispatcherException;

    /**
     * The File and String overloads take the same password and submissionName. makeTextFileReader
     * below takes a File and a name without a password.
     */
    public abstract FileReaderIF makeFileReader(File file,
                                                String password, String submissionName)
            throws DispatcherException;

    public abstract FileReaderIF makeFileReader(String fileName,
                                                String password, String submissionName)
            throws DispatcherException;

    public abstract FileReaderIF makeTextFileReader(
            File file, String name)
            throws DispatcherException;

    /**
     * The module-based security manager overloads can throw DispatcherException, while those built
     * from an existing SecurityManagerIF declare none.
     */
    public abstract SecurityManagerIF makeSecurityManager(
            CommIF.Module module)
            throws DispatcherException;

    public abstract SFTPSecurityManagerIF makeSFTPSecurityManager(
            CommIF.Module module)
            throws DispatcherException;

    public abstract TCPSecurityManagerIF makeTCPSecurityManager(
            CommIF.Module module)
            throws DispatcherException;

    /**
     * HTTPS is offered only from an existing SecurityManagerIF. The overload taking both a manager
     * and a module combines the two inputs.
     */
    public abstract SecurityManagerIF makeSecurityManager(
            SecurityManagerIF securityManager);

    public abstract SecurityManagerIF makeSecurityManager(
            SecurityManagerIF securityManager,
            CommIF.Module module);

    public abstract SFTPSecurityManagerIF makeSFTPSecurityManager(
            SecurityManagerIF securityManager);

    public abstract TCPSecurityManagerIF makeTCPSecurityManager(
            SecurityManagerIF securityManager);

    public abstract HTTPSSecurityManagerIF makeHTTPSSecurityManager(
            SecurityManagerIF securityManager);

    public abstract UtilsWrapperIF makeUtilsWrapper();

    public abstract TextFileIF makeTextFile();

    /**
     * makeOnlineProcessor needs a module and a NetMode; makeBatchProcessor needs only the module.
     */
    public abstract OnlineProcessorIF makeOnlineProcessor(
            CommIF.Module module, NetMode netMode)
            throws DispatcherException;

    public abstract BatchProcessorIF makeBatchProcessor(
            CommIF.Module module)
            throws DispatcherException;

    /**
     * Both logger getters return org.apache.log4j.Logger and can fail with DispatcherException.
     */
    public abstract Logger getEngineLogger()
            throws DispatcherException;

    public abstract Logger getECommerceLogger()
            throws DispatcherException;

    public abstract CommManagerIF getCommManager()
            throws DispatcherException;

    public abstract CommManagerIF getBatchCommManager()
            throws DispatcherException;

    /**
     * Takes no arguments and declares no exception, so callers can query it before calling either
     * comm manager getter.
     */
    public abstract boolean isCommManagerLoaded();

    /**
     * These three conversions narrow an interface to a richer type and declare no checked
     * exception.
     */
    public abstract ResponseImplIF responseToImpl(ResponseIF response);

    public abstract SubmissionDescriptorImplIF submissionToImpl(
            SubmissionDescriptorIF submission);

    public abstract SubmissionDescriptorExIF submissionToEx(SubmissionDescriptorIF submission);

    public abstract String getVersion(RequestIF request,
                                      String formatType)
            throws DispatcherException;

    /**
     * Same as the two-argument getVersion plus a batch flag.
     */
    public abstract String getVersion(RequestIF request,
                                      String formatType, boolean batch)
            throws DispatcherException;

    /**
     * Can fail with DispatcherException. getSpectrumHome below declares no exception.
     */
    public abstract void validateAndSetSpectrumHome(String spectrumHome)
            throws DispatcherException;

    public abstract String getSpectrumHome();

    /**
     * Same signature as RequestFactoryIF.getFilePath, which RequestFactory passes to
     * FileHandler.getFilePath.
     */
    public abstract String getFilePath(String filename,
                                       String subDirectory);

    /**
     * Declares plain Exception, so callers must catch Exception itself.
     */
    public abstract RuleEngineIF makeRuleEngine(
            String responseType, Document document)
            throws Exception;

    public abstract RequestIF makeSubmissionHeader(
            String name)
            throws RequestException, DispatcherException;

    public abstract RequestIF makeSubmissionTrailer(
            String name)
            throws RequestException, DispatcherException;

    public abstract void replaceTokensInAttributes(
            RequestIF request, String fieldName,
            String value, String token);

    /**
     * The submission store is keyed by String. getFirstSubmission takes no key, so which entry
     * counts as first depends on how the implementation orders its storage.
     */
    public abstract void clearSubmissions();

    public abstract SubmissionDescriptorIF removeSubmission(
            String key);

    public abstract SubmissionDescriptorIF getFirstSubmission();

    public abstract SubmissionDescriptorIF getSubmission(
            String key);

    public abstract void addSubmission(String key,
                                       SubmissionDescriptorIF submission);
}
