package com.teltavel.sdk.filer;

import com.teltavel.sdk.comm.CommIF.Module;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FilerIF.Error;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * PGPFileConverter is a concrete implementation of the FileConverterIF. It's
 * purpose is to provide the utilities necessary to convert a plain text file
 * into a PGP encrypted file and a PGP encrypted file into an AES encrypted file.
 * 
 * 
 */
public class PGPFileConverter implements FileConverterIF
{
    private SecurityManagerIF	 manager			= null;
    private DispatcherFactoryIF	 factory			= null;
    private Module	 mod				= null;
    private Logger				 logger				= null;
    private boolean				 verifySignature	= false;

    static
    {
        // the PGP calls below ask for the Bouncy Castle provider by its name "BC"
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Create a new instance of the PGPFileConverter using the security manager.
     * 
     * @param manager
     * @param factory
     * @throws DispatcherException 
     */
    public PGPFileConverter(SFTPSecurityManagerIF manager, DispatcherFactoryIF factory) throws DispatcherException
    {
        mod = manager.getProtocol();
        this.manager = manager;
        this.factory = factory;
        logger = factory.getEngineLogger();
        String configData=null;
        if(mod== Module.SFTP_BATCH)
        {
        	configData=factory.getConfigurator().getValue("//SFTPBatchConfig/VerifyPGPSignature/text()");
        	if(((SFTPSecurityManagerIF)this.manager).getPGPMerchantPassPhrase()==null)
        	{
        		((SFTPSecurityManagerIF)this.manager).setPGPMerchantPassPhrase("");
        	}
        }
        if(mod== Module.TCP_BATCH)
        {
        	configData=factory.getConfigurator().getValue("//TCPBatchConfig/VerifyPGPSignature/text()");
        	if(((TCPSecurityManagerIF)this.manager).getPGPMerchantPassPhrase()==null)
        	{
        		((TCPSecurityManagerIF)this.manager).setPGPMerchantPassPhrase("");
        	}
        }
        verifySignature = (configData==null)?false:configData.toUpperCase().equals("TRUE");
    }

    /**
     * Convert the specified file into a PGP encrypted file with the specified
     * filename.
     * 
     * @param reader -
     *            The FileReaderIF implementation containing the unencrypted
     *            data.
     * @param filename -
     *            The filename to use to create the encrypted file.
     * @throws FilerException
     *             Thrown if any of the following conditions are met:
     *             <ul>
     *             <li>There is an issue reading or writing to the file
     *             system.</li>
     *             <li>The security certificate cannot be loaded</li>
     *             <li>The file type for the reader is incompatible.</li>
     *             </ul>
     * 
     *             See cause for exact details of encountered issue.
     */
    @Override
    public void convertTo(FileReaderIF reader, String filename)
            throws FilerException
    {
        convertTo(reader, new File(filename), null);
    }

    /**
     * Convert the specified file into a PGP encrypted file at the specified
     * location and filename.
     * 
     * @param reader -
     *            The FileReaderIF implementation containing the unencrypted
     *            data.
     * @param pgpFile
     *            The file to write the encoded value to.
     * @param keyFile
     *            The public pgp key file; the configured key is used if null.
     * @throws FilerException
     *             Thrown if any of the following conditions are met:
     *             <ul>
     *             <li>There is an issue reading or writing to the file
     *             system.</li>
     *             <li>The security certificate cannot be loaded</li>
     *             <li>The file type for the reader is incompatible.</li>
     *             </ul>
     * 
     *             See cause for exact details of encountered issue.
     */
    @Override
    public void convertTo(FileReaderIF reader, File pgpFile, File keyFile)
            throws FilerException
    {
        PGPPublicKey key = null;
        // validate merchants security manager
        this.validateSecurityManager((SFTPSecurityManagerIF)manager, false);
        try
        {
            if (keyFile == null)
            {
                key = getPublicKey();
            }
            else
            {
                InputStream in;
                try
                {
                    in = new FileInputStream(keyFile);
                    key = readPublicKey(in);
                }
                catch (FileNotFoundException ex)
                {
                    throw makeError(Error.ENCRYPTION_ERROR, "Public key file not found.");
                }
            }
            OutputStream out = null;
            try
            {
                // open an output stream to the pgp file.
                out = new FileOutputStream(pgpFile);
            }
            catch (FileNotFoundException ex)
            {             
                throw makeError(Error.ENCRYPTION_ERROR,
                        "Output file could not be created", ex);
            }
            ArmoredOutputStream aOut = new ArmoredOutputStream(out);
            PGPEncryptedDataGenerator cPk;
            cPk = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true,
                    new SecureRandom(), "BC");
            cPk.addMethod(key);
            OutputStream cOut = null;
                cOut = cPk.open(aOut, new byte[65536]);
                PGPCompressedDataGenerator comData;
                comData = new PGPCompressedDataGenerator(
                        PGPCompressedDataGenerator.ZIP);
                writeFileToLiteralData(cOut, PGPLiteralData.BINARY, reader);
                comData.close();
            cOut.close();
            cPk.close();
            aOut.close();
            out.close();
        }
        catch (Exception ex)
        {
            throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Convert a PGP encrypted file into an AES encrypted file at the specified
     * location and filename.
     * 
     * @param aesFile
     *            The AES file to write the decoded value to.
     */
    @Override
    public void convertFrom(String pgpFile, String aesFile)
            throws FilerException, DispatcherException
    {
        convertFrom(new File(pgpFile), new File(aesFile), null);
    }
    
    public void writeCompressedData(Object data, File aesFile, int lineLength, String aesPassword, int bufferSize, PGPObjectFactory fact) throws FilerException, DispatcherException
    {
    	FileWriterIF writer=null;
    	Object obj = data;
    	PGPObjectFactory comFact = null;
    	if (fact!=null)
    	{
    	    comFact = fact;
    	}
    	try
    	{
    	    writer = factory.makeFileWriter(Module.SFTP_BATCH, NetMode.INTERNET);
        
    	    writer.createFile(aesFile, aesPassword, createFileHeader(lineLength));
    	    if (obj instanceof PGPCompressedData)
    	    {
    	        PGPCompressedData comData=(PGPCompressedData)data;
    	        // decompress it if it is
    	        comFact = new PGPObjectFactory(comData.getDataStream());
    	        obj = comFact.nextObject();
    	        if (obj instanceof PGPLiteralData)
    	        {	
    	            writePGPToAES(obj, bufferSize, writer, aesPassword, lineLength);   	         		
    	        }	            	        	       
    	   } 	
    	   if (obj instanceof PGPOnePassSignatureList)
    	   {
               if (verifySignature)
               {
                   InputStream pubKey = getPublicKey(null);                
                   PGPOnePassSignatureList opsList = (PGPOnePassSignatureList) obj;                
                   PGPOnePassSignature ops = opsList.get(0);
                   PGPLiteralData literalData = null;
                   
                   literalData = (PGPLiteralData) comFact.nextObject();
                   InputStream dIn = literalData.getInputStream();
                  
                   int ch;
                   PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(pubKey));                
                   PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());
                   if (key != null && key.getKeyID() == ops.getKeyID())
                   {
                       ops.initVerify(key, "BC");                
                       StringBuffer buff = new StringBuffer(bufferSize);
                       
                       while ((ch = dIn.read()) >= 0)
                       {    
                           //need to verify the signature while traversing the content
                           buff.append((char) ch);
                           ops.update((byte) ch);
                           if (buff.length() == bufferSize)
                           {
                               writer.writeRecord(new String(buff)
                               .getBytes());
                               buff.delete(0, buff.length());
                           }                           
                       }                    
                       if (buff.length() > 0)
                       {                    
                           writer
                           .writeRecord(new String(buff)
                                           .getBytes());
                           buff.delete(0, buff.length());
                       }
                       if (writer.getRecordTerminator() != null)
                       {
                           writer.writeRecord(writer.getRecordTerminator());
                       }                                     
                       writer.close();                              
                       
                       PGPSignatureList sigList = (PGPSignatureList)comFact.nextObject();
                       
                       if (!ops.verify(sigList.get(0)))
                       {
                           throw makeError(Error.DECRYPTION_ERROR, " Failed to verify the signature");
                       }
                   }
                   else
                   {
                       writer.close();
                       throw makeError(Error.DECRYPTION_ERROR, " Failed to verify the signature");
                   }
               }
               else
               {
            	   Object nextObj = comFact.nextObject();
            	   if (nextObj instanceof PGPLiteralData)
            	   {
                       writePGPToAES(nextObj, bufferSize, writer, aesPassword, lineLength);
                       writer.close();
            	   }
            	   else
            	   {
            		   writer.close();
            		   throw makeError(Error.DECRYPTION_ERROR, "Unexpected PGP data format withing the signed data");
            	   }
               }    	       
           }    	    	    	
    	}
    	catch (FilerException ex) 
    	{
    		// close the file writer
    	    writer.close();
        	throw ex;    		
    	}
    	catch (Exception ex) 
    	{
    		// close the file writer
    		writer.close();
    	    throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    	}
    }

    /**
     * Convert a PGP encrypted file into an AES encrypted file at the specified
     * location and filename, decrypting it with the merchant's private PGP key.
     * 
     * @param aesFile
     *            The AES file to write the decoded value to.
     * @param keyFile
     *            The private pgp key file used to decrypt the pgpFile data.
     * @throws FilerException
     *             Thrown if any of the following conditions are met:
     *             <ul>
     *             <li>There is an issue reading or writing to the file
     *             system.</li>
     *             <li>The security certificate cannot be loaded</li>
     *             <li>The key file and the key used to encrypt do not match.</li>
     *             <li>The key file password does not match</li>
     *             <li>The decrypted data fails its integrity check</li>
     *             </ul>
     * 
     *             See cause for exact details of encountered issue.
     * @throws DispatcherException 
     */
    @Override
    public void convertFrom(File pgpFile, File aesFile, File keyFile)
            throws FilerException, DispatcherException
    {
        InputStream in = createInputStream(pgpFile);
    	//  lets get the AES password
    	String aesPassword=null;
        String passPhrase=null;
        if(mod== Module.SFTP_BATCH)
        {
        	aesPassword=((SFTPSecurityManagerIF)manager).getAESPassword();
        	passPhrase=((SFTPSecurityManagerIF)manager).getPGPMerchantPassPhrase();
        }
        if(mod== Module.TCP_BATCH)
        {
        	aesPassword=((TCPSecurityManagerIF)manager).getAESPassword();
        	passPhrase=((TCPSecurityManagerIF)manager).getPGPMerchantPassPhrase();
        }
        int lineLength = 0;
        ConverterManagerIF converter = factory.makeConverterMgr(Module.SFTP_BATCH, NetMode.INTERNET);
        lineLength = converter.getRecordLength();
        // buffer size used when reading the decrypted data
        int bufferSize = 65536;

        try
        {
            in = PGPUtil.getDecoderStream(in);
        }
        catch (IOException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
        try
        {
        	PGPObjectFactory pgpF = new PGPObjectFactory(in);
        	PGPEncryptedDataList enc = null;
        	
        	//lets check is the first object compressed data
        	Object first = pgpF.nextObject();
        	// lets make sure its the encrypted data first
        	if (first instanceof PGPEncryptedDataList)
        	{
        		enc = (PGPEncryptedDataList) first;
        	}
        	else if (first instanceof PGPCompressedData)
        	{
        		writeCompressedData(first, aesFile, lineLength, aesPassword, bufferSize, null);
        		
                return;
        	}
        	else
        	{
        	    // it has to be a PGPEncryptedDataList so lets force type it
        	    enc = (PGPEncryptedDataList) pgpF.nextObject();
        	}
        	
        	if (enc == null)
        	{
        	   throw makeError(Error.INVALID_FILE_TYPE, "The file is not PGP encrypted.");
        	}

            Iterator it = enc.getEncryptedDataObjects();
            PGPPrivateKey sKey = null;
            PGPPublicKeyEncryptedData pbe = null;
            InputStream keyIn = getPrivateKey(keyFile);
            
            if (keyIn == null)
            {
                throw makeError(Error.DECRYPTION_ERROR, "Merchant PGP private key file is null.");
            }
                        
            // read once, so that the lookup for each key starts at the top of the key file
            byte[] keyData = keyIn.readAllBytes();
            while (sKey == null && it.hasNext())
            {                
                pbe = (PGPPublicKeyEncryptedData) it.next();               
                sKey = findSecretKey(new ByteArrayInputStream(keyData), pbe.getKeyID(), passPhrase);                
            }

            if (sKey == null)
            {    
    		  logger.debug("Exception while converting PGP to AES");
    		  logger.debug("PGP private key["+(keyFile == null ? null : keyFile.getName())+"]");
              throw makeError(Error.DECRYPTION_ERROR, "Make sure PGP private key/passphrase is accurate ");
            }
            
            InputStream clear = pbe.getDataStream(sKey, "BC");
            PGPObjectFactory plainFact = new PGPObjectFactory(clear);

            Object message = plainFact.nextObject();
            
            // Lets now write the new file

            FileWriterIF writer = factory.makeFileWriter(Module.SFTP_BATCH, NetMode.INTERNET);
            writer.createFile(aesFile, aesPassword, createFileHeader(lineLength));

            if (message instanceof PGPLiteralData)
            {
            	try
            	{              		
            		writePGPToAES(message, bufferSize, writer, aesPassword, lineLength);
            	}
            	catch (FilerException ex) 
            	{
            		// close the filewriter            		
            	    writer.close();
          			throw ex;    		
            	}
            	catch (Exception ex) 
            	{
            		// close the filewriter
            		writer.close(); 
            	    throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
            	}

            }
            else if (message instanceof PGPCompressedData)
            {
            	writer.close();
            	writeCompressedData(message, aesFile, lineLength, aesPassword, bufferSize, null);
            }
            else if (message instanceof PGPOnePassSignatureList)
            {
            	writer.close();
            	writeCompressedData(message, aesFile, lineLength, aesPassword, bufferSize, plainFact);
            }
            else
            {
                writer.close();
                StringBuffer msg = new StringBuffer("message is not a simple ");
                msg.append("encrypted file - type unknown.");
                throw makeError(Error.DECRYPTION_ERROR, msg.toString());
            }
            if (pbe.isIntegrityProtected() && !pbe.verify())
            {
                throw makeError(Error.DECRYPTION_ERROR, "message failed integrity check");
            }
        }
        catch (PGPException e)
        {
            throw makeError(Error.DECRYPTION_ERROR, e.getMessage(), e);
        }
        catch (IOException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
        catch (NoSuchProviderException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
	    catch (FilerException e)
	    {
	    		throw e;
	    }
        finally
        {
        	try
        	{
        		in.close();
        	}
        	catch (IOException ex)
        	{
        		
        	}
        }
    }

    /**
     * Decrypt a PGP encrypted file and return its contents as a string.
     * 
     * @param pgpFile
     *            The name of the PGP file to decrypt
     * @throws FilerException
     *             Thrown if any of the following conditions are met:
     *             <ul>
     *             <li>There is an issue reading or writing to the file
     *             system.</li>
     *             <li>The security certificate cannot be loaded</li>
     *             <li>The file type for the reader is incompatible.</li>
     *             </ul>
     * 
     *             See cause for exact details of encountered issue.
     * @throws DispatcherException 
     */
    @Override
    public String convertErrorFrom(String pgpFile) throws FilerException, DispatcherException
    {
    	return convertErrorFrom(new File(pgpFile), null);
    }
    
    
    /**
     * Decrypt a PGP encrypted file and return its contents as a string.
     * 
     * @param pgpFile
     *            The PGP File to decrypt
     * @throws FilerException
     *             Thrown if any of the following conditions are met:
     *             <ul>
     *             <li>There is an issue reading or writing to the file
     *             system.</li>
     *             <li>The security certificate cannot be loaded</li>
     *             <li>The file type for the reader is incompatible.</li>
     *             </ul>
     * 
     *             See cause for exact details of encountered issue.
     * @throws DispatcherException 
     */
    @Override
    public String convertErrorFrom(File pgpFile, File keyFile)
            throws FilerException, DispatcherException
    {
        InputStream in = createInputStream(pgpFile);
        InputStream keyIn = getPrivateKey(keyFile);
    	String aesPassword=null;
        String passPhrase=null;
        if(mod== Module.SFTP_BATCH)
        {
        	aesPassword=((SFTPSecurityManagerIF)manager).getAESPassword();
        	passPhrase=((SFTPSecurityManagerIF)manager).getPGPMerchantPassPhrase();
        }
        if(mod== Module.TCP_BATCH)
        {
        	aesPassword=((TCPSecurityManagerIF)manager).getAESPassword();
        	passPhrase=((TCPSecurityManagerIF)manager).getPGPMerchantPassPhrase();
        }
        int lineLength = 0;
        ConverterManagerIF converter = factory.makeConverterMgr(Module.SFTP_BATCH, NetMode.INTERNET);
        lineLength = converter.getRecordLength();
        // buffer size used when reading the decrypted data
        int bufferSize = 65536;

        try
        {
            in = PGPUtil.getDecoderStream(in);
        }
        catch (IOException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
        try
        {
        	PGPObjectFactory pgpF = new PGPObjectFactory(in);
        	PGPEncryptedDataList enc = null;

        	// lets make sure its the encrypted data first
        	Object first = pgpF.nextObject();
        	if (first instanceof PGPEncryptedDataList)
        	{
        		enc = (PGPEncryptedDataList) first;
        	}
        	else
        	{
        	    // it has to be a PGPEncryptedDataList so lets force type it
        	    enc = (PGPEncryptedDataList) pgpF.nextObject();
        	}
        	
        	if (enc == null)
        	{
        	    throw makeError(Error.INVALID_FILE_TYPE, "The file is not PGP encrypted.");
        	}

            Iterator it = enc.getEncryptedDataObjects();
            PGPPrivateKey sKey = null;
            PGPPublicKeyEncryptedData pbe = null;
            // read once, so that the lookup for each key starts at the top of the key file
            byte[] keyData = keyIn.readAllBytes();
            while (sKey == null && it.hasNext())
            {
                pbe = (PGPPublicKeyEncryptedData) it.next();
                sKey = findSecretKey(new ByteArrayInputStream(keyData), pbe.getKeyID(), passPhrase);
                
            }

            if (sKey == null)
            {
	    		  logger.debug("Exception while converting PGP to AES");
			  logger.debug("PGP private key["+(keyFile == null ? null : keyFile.getName())+"]");
	                  throw makeError(Error.DECRYPTION_ERROR, "Make sure PGP private key/passphrase is accurate ");
            }
            InputStream clear = pbe.getDataStream(sKey, "BC");
            PGPObjectFactory plainFact = new PGPObjectFactory(clear);

            Object message = plainFact.nextObject();
            if (message instanceof PGPCompressedData)
            {
                plainFact = new PGPObjectFactory(((PGPCompressedData) message).getDataStream());
                message = plainFact.nextObject();
            }
            // a signed message holds its literal data after the one-pass signature list
            if (message instanceof PGPOnePassSignatureList)
            {
                message = plainFact.nextObject();
            }
            // Lets now write the new file
            FileWriterIF writer = new BufferFileWriter();

            if (message instanceof PGPLiteralData)
            {
            	try
            	{              		
            		writePGPToAES(message, bufferSize, writer, aesPassword, lineLength);
            	}
            	catch (Exception ex) 
            	{
            		// close the filewriter
            		writer.close(); 
            	    throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
            	}

            }
            else if (message instanceof PGPOnePassSignatureList)
            {
                StringBuffer msg = new StringBuffer("encrypted message ");
                msg.append("contains a signed message - not literal data.");
                throw makeError(Error.DECRYPTION_ERROR, msg.toString());
            }
            else
            {
                StringBuffer msg = new StringBuffer("message is not a simple ");
                msg.append("encrypted file - type unknown.");
                throw makeError(Error.DECRYPTION_ERROR, msg.toString());
            }
            in.close();
            if (pbe.isIntegrityProtected())
            {
                if (!pbe.verify())
                {
                    throw makeError(Error.DECRYPTION_ERROR, "message failed integrity check");
                }
                else
                {
                    System.err.println("message integrity check passed");
                }
            }
            return writer.toString();
        }
        catch (PGPException e)
        {
            throw makeError(Error.DECRYPTION_ERROR, e.getMessage(), e);
        }
        catch (IOException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
        catch (NoSuchProviderException ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * create a file header object
     * 
     * @param lineLength
     * @return FileHeader
     */
    private FileHeader createFileHeader(int lineLength)
    {
        FileHeader header = new FileHeader();
        header.setBatchClosed(true);
        header.setLineLength(lineLength);
        return header;
    }

    /**
     * Validate the security manager.
     * 
     * @param manager
     * @throws FilerException
     */
    private void validateSecurityManager(SFTPSecurityManagerIF manager, boolean decrypt)
            throws FilerException
    {
        boolean isError = false;
        StringBuffer msg = new StringBuffer("The following fields are null ");
        msg.append("and must be set in the SecurityManager/SFTPBatch section ");
        msg.append("of the config file: ");
        if (decrypt)
        {
            if (manager.getPGPMerchantPrivateKey() == null)
            {
                msg.append("PGPMerchantPrivateKey");
                isError = true;
            }    
            if (isError)
            {
                throw makeError(Error.DECRYPTION_ERROR, msg.toString());
            }
        }
        else
        {
            if (manager.getPGPTeltavelPublicKey() == null)
            {
                msg.append("PGPTeltavelPublicKey");
                isError = true;
            }
            if (isError)
            {
                throw makeError(Error.ENCRYPTION_ERROR, msg.toString());
            }
        }
    }

    /**
     * Get the public key.
     * 
     * @return the encryption key read from the configured public key file
     */
    private PGPPublicKey getPublicKey() throws FilerException
    {
        try
        {
            String keyName=null;
            if(mod== Module.SFTP_BATCH)
            {
               keyName=((SFTPSecurityManagerIF)manager).getPGPTeltavelPublicKey();
            }
            if(mod== Module.TCP_BATCH)
            {
               keyName=((TCPSecurityManagerIF)manager).getPGPTeltavelPublicKey();
            }
            
            String path = FileHandler.getFilePath(this, keyName, "config");
    
            if (path == null)
            {
            	throw makeError(Error.FILE_NOT_FOUND, "The public key could not be found for [" + mod.toString() + "]");
            }
            
            InputStream in = null;
            if (path != null)
            {
                in = FileHandler.getFileAsInputStream(this, path);
            }
            if (in == null)
            {
                if (path == null)
                {
                	throw makeError(Error.FILE_NOT_FOUND, "The public key could not be found for [" + mod.toString() + "]");
                }
                in = new FileInputStream(path);
            }
           
            return readPublicKey(in);
        }
        catch (FileNotFoundException ex)
        {
            throw makeError(Error.ENCRYPTION_ERROR, "Public key file not found for [" + mod.toString() + "]", ex);
        }
    }

    /**
     * Read the PGP public key from the input stream and return a PGPPublicKey
     * object.
     * 
     * @param in
     *            The input stream to read from.
     * @return Return a PGP public key from the input stream or throw an
     *         exception.
     * @throws FilerException
     */
    private PGPPublicKey readPublicKey(InputStream in) throws FilerException
    {
        try
        {
            PGPPublicKeyRing pgpPub = new PGPPublicKeyRing(PGPUtil
                    .getDecoderStream(in));
            Iterator it = pgpPub.getPublicKeys();
            while (it.hasNext())
            {
                PGPPublicKey key = (PGPPublicKey) it.next();
                if (key.isEncryptionKey())
                {
                    return key;
                }
            }
            throw makeError(Error.ENCRYPTION_ERROR, "Could not find an encryption key in the key file.");
        }
        catch (IOException io)
        {
            throw makeError(Error.ENCRYPTION_ERROR, "Failed to read public key file.", io);
        }
    }

    /**
     * Write the specified file to the open output stream using PGP packaging
     * rules.
     * 
     * @param out
     *            The PGP output stream to package the input file in.
     * @param fileType
     *            The PGPLiteralData.BINARY or PGPLiteralData.TEXT constant the
     *            specifies the type of file to encode.
     * @param reader
     *            The file to write to the outputstream.
     * @throws IOException
     * @throws FilerException
     */
    private void writeFileToLiteralData(OutputStream out, char fileType,
            FileReaderIF reader) throws IOException, FilerException
    {
        File file = reader.getFile();
        byte[] buffer = new byte[reader.getFileHeader().getLineLength() + 1];
        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        OutputStream pOut = lData.open(out, fileType, file.getName(), new Date(
                file.lastModified()), buffer);
        try
        {
            while (reader.hasNextRecord())
            {
                StringBuffer line = new StringBuffer(
                        new String(reader.getNextRecord()));
                line.append('\n');
                pOut.write(line.toString().getBytes(), 0, line.length());
            }
        }
        catch (FilerException ex)
        {
            throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
        }
        lData.close();
        reader.close();
    }

    /**
     * Create an InputStream that will read input from the specified File. If the
     * file does not exist, a FilerException is thrown.
     * 
     * @param file
     *            The file to create the InputStream for.
     * @return An InputStream that will read input from the specified file.
     * @throws FilerException
     *             Thrown if the file does not exist.
     */
    private InputStream createInputStream(File file) throws FilerException
    {
        try
        {
            return new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            StringBuffer msg = new StringBuffer("The file ");
            msg.append(file.getAbsolutePath());
            msg.append(" could not be found.");
            throw makeError(Error.FILE_NOT_FOUND, msg.toString(), ex);
        }
    }

    /**
     * Get the private key file for this merchant.
     * 
     * @param keyFile
     *            the private key file; the configured key is used if null or missing
     * @throws FilerException
     */
    private InputStream getPrivateKey(File keyFile) throws FilerException
    {
        try
        {
            if (keyFile != null)
            {
                try
                {
                    return new FileInputStream(keyFile);
                }
                catch (FileNotFoundException ex)
                {
                	
                }
            }
            String keyName=null;
            if(mod== Module.SFTP_BATCH)
            {
               keyName=((SFTPSecurityManagerIF)manager).getPGPMerchantPrivateKey();
            }
            if(mod== Module.TCP_BATCH)
            {
               keyName=((TCPSecurityManagerIF)manager).getPGPMerchantPrivateKey();
            }
            String path = FileHandler.getFilePath(this, keyName, "config");
            if (path == null)
            {
            	throw makeError(Error.FILE_NOT_FOUND, "The private key could not be found for [" + mod.toString() + "]");
            }
            InputStream in = FileHandler.getFileAsInputStream(this, path);
            if (in == null)
            {
                if (path == null)
                {
                	throw makeError(Error.FILE_NOT_FOUND, "The private key could not be found for [" + mod.toString() + "]");
                }
                return new FileInputStream(path);
            }
            return in;
        }
        catch (FileNotFoundException ex)
        {
            throw makeError(Error.ENCRYPTION_ERROR, "Private key file not found for [" + mod.toString() + "]", ex);
        }
    }
    
    /**
     * Get the public key provided by CPS
     * 
     * @param keyFile
     *            the public key file; the configured key is used if null or missing
     * @throws FilerException
     */
    private InputStream getPublicKey(File keyFile) throws FilerException
    {
        try
        {
            if (keyFile != null)
            {
                try
                {
                    return new FileInputStream(keyFile);
                }
                catch (FileNotFoundException ex)
                {
                	
                }
            }
            String keyName=null;
            if(mod== Module.SFTP_BATCH)
            {
               keyName=((SFTPSecurityManagerIF)manager).getPGPTeltavelPublicKey();
            }
            if(mod== Module.TCP_BATCH)
            {
               keyName=((TCPSecurityManagerIF)manager).getPGPTeltavelPublicKey();
            }
            
            String path = FileHandler.getFilePath(this, keyName, "config");
            if (path == null)
            {
            	throw makeError(Error.FILE_NOT_FOUND, "The CPS PGP public key could not be found for [" + mod.toString() + "]");
            }
            InputStream in = FileHandler.getFileAsInputStream(this, path);
            if (in == null)
            {
                if (path == null)
                {
                	throw makeError(Error.FILE_NOT_FOUND, "The CPS PGP public key could not be found for [" + mod.toString() + "]");
                }
                return new FileInputStream(path);
            }
            return in;
        }
        catch (FileNotFoundException ex)
        {
            throw makeError(Error.ENCRYPTION_ERROR, "The CPS PGP public key could not be found for [" + mod.toString() + "]", ex);
        }
    }

    /**
     * Find a secret key
     * 
     * @param keyIn
     * @param keyID
     * @param passphrase
     * @return PGPPrivateKey
     */
    private PGPPrivateKey findSecretKey(InputStream keyIn, long keyID,
            String passphrase) throws FilerException
    {
        char[] pass=null;
        if(passphrase==null)
            pass=new char[0];
        else
            pass = passphrase.toCharArray();
        
        try
        {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil
                    .getDecoderStream(keyIn));
            PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);
            if (pgpSecKey == null)
            {
                return null;
            }

            return pgpSecKey.extractPrivateKey(pass, "BC");
        }
        catch (Exception ex)
        {
            throw makeError(Error.DECRYPTION_ERROR, "Failed to find the secret key.", ex);
        }
    }
    
    private void writePGPToAES(Object message, int bufferSize, FileWriterIF writer, String aesPassword, int lineLength) throws IOException, FilerException
    {
            PGPLiteralData ld = (PGPLiteralData) message;
    		BufferedInputStream unc = new BufferedInputStream(ld
    				.getInputStream(), bufferSize);
    		int bytesRead = 0;
    		String buff = "";
    		byte[] buffer = new byte[bufferSize];
    		while ((bytesRead = unc.read(buffer)) != -1)
    		{
    			buff = Utils.concat(buff, new String(buffer, 0, bytesRead));
    			String line = "";
    			while (buff.length() >= lineLength-1)
    			{
    				line = buff.substring(0, lineLength-1);
    				buff = buff.substring(lineLength-1);
    				writer.writeRecord(line.getBytes());
    			}            			
    		}
    		if (buff.length() > 0)
    		{
    			writer.writeRecord(buff.getBytes());
    		}
    		if (writer.getRecordTerminator() != null)
    		{
    			writer.writeRecord(writer.getRecordTerminator());
    		}            		
    		writer.close();
    }
    
    /**
     * Log the error and wrap it in a FilerException.
     * 
     * @param error
     * @param message
     * @return the FilerException to throw
     */
    private FilerException makeError(Error error, String message)
    {
        logger.error(message);
        return new FilerException(error, message);
    }
    
    /**
     * Log the error and wrap it in a FilerException.
     * 
     * @param error
     * @param message
     * @param ex
     * @return the FilerException to throw
     */
    private FilerException makeError(Error error, String message, Exception ex)
    {
        logger.error(message, ex);
        return new FilerException(error, message, ex);
    }
}
