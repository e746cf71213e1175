package com.teltavel.sdk.pgpencryptor;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.PGPFileConverter;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;

import java.util.ArrayList;

/**
 * This class runs from the command line and can be used to encrypt flat files to be posted,
 * or to decrypt response files.
 *
 */
public class PGPEncrypt {

    /**
     * Entry point of the command-line tool.
     *
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printUsage("Not enough args.");
            return;
        }

        // Remove all of the encryption flags and save this until later
        boolean encrypt = false, signed = false;
        // Holds every argument that is not a flag, in its original order, so positions after the
        // mode stay fixed.
        ArrayList list = new ArrayList();
        // Flags may appear anywhere and match without regard to case, with either a "-" or "/"
        // prefix. When both -e and -d are given, the last one wins; with neither, the mode is
        // decrypt. -s only has an effect for PGP decryption.
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equalsIgnoreCase("-e")) || (args[i].equalsIgnoreCase("/e"))) {
                encrypt = true;
            } else if ((args[i].equalsIgnoreCase("-d")) || (args[i].equalsIgnoreCase("/d"))) {
                encrypt = false;
            } else if ((args[i].equalsIgnoreCase("-s")) || (args[i].equalsIgnoreCase("/s"))) {
                signed = true;
            } else {
                list.add(args[i]);
            }
        }

        // Now carry on without the encryption flag.
        args = (String[]) list.toArray(new String[list.size()]);
        // A command line made only of flags leaves nothing here, so the count is checked again.
        if (args.length == 0) {
            printUsage("Not enough args.");
            return;
        }

        // Build the security manager.
        InternetDispatcherIF disp = new Dispatcher(NetMode.INTERNET);
        // This is built before the mode is checked. If the first argument is neither pgp nor aes,
        // no branch matches and main returns without printing anything.
        SFTPSecurityManagerIF manager = disp.createSecurityManager(CommIF.Module.SFTP_BATCH);

        // Encrypt or decrypt a PGP file.
        if (args[0].equalsIgnoreCase("pgp") && encrypt) {
            // Positions are 1 public key, 2 clear source and 3 target. Any extra arguments are
            // ignored.
            if (args.length < 4) {
                printUsage("Not enough args.");
                return;
            }
            manager.setPGPTeltavelPublicKey(args[1]);
            encryptClearFile(manager, args[2], args[3]);
        } else if (args[0].equalsIgnoreCase("pgp") && !encrypt) {
            // Five are needed: 1 passphrase, 2 private key, 3 input and 4 output, e.g. "pgp -d
            // pass key.asc in.pgp out.txt".
            if (args.length < 5) {
                printUsage("Not enough args.");
                return;
            }
            manager.setPGPMerchantPassPhrase(args[1]);
            manager.setPGPMerchantPrivateKey(args[2]);
            // The signed flag is consulted only here. With -e or aes it has no effect.
            if (signed) {
                decryptSignedFile(manager, args[3], args[4]);
            } else {
                decryptFile(manager, args[3], args[4]);
            }
        }
        // Decrypt an AES file.
        else if (args[0].equalsIgnoreCase("aes") && !encrypt) {
            // Positions are 1 password, 2 encrypted input and 3 clear output.
            if (args.length < 4) {
                printUsage("Not enough args.");
                return;
            }
            manager.setAESPassword(args[1]);
            decryptAESFile(manager, args[2], args[3]);
        }
        // Encrypt to an AES file.
        else if (args[0].equalsIgnoreCase("aes") && encrypt) {
            if (args.length < 4) {
                printUsage("Not enough args.");
                return;
            }
            // The password is stored on the manager so encryptAESFile can read it back through
            // getAESPassword.
            manager.setAESPassword(args[1]);
            encryptAESFile(manager, args[2], args[3]);
        }
    }

    /**
     * This method is how we encrypt a file. First we encrypt the clear-text file with AES,
     * then another wrapping with PGP.
     *
     * @param manager the security manager
     * @param source the source (clear text)
     * @param target the destination
     * @throws Exception
     */
    private static void encryptClearFile(SFTPSecurityManagerIF manager, String source, String target) throws Exception {
        FilerIF filer = new AESFiler(Configurator.getInstance().getCommonEcommerceLogger());

        // Encrypt with AES
        String tempFileName = source + ".temp";
        filer.encryptFile(source, tempFileName, "temp");

        // Now wrap with PGP
        FileReaderIF reader = new FileReader(tempFileName, "temp", null);
        FileConverterIF converter = new PGPFileConverter(manager, new DispatcherFactory());
        converter.convertTo(reader, target);
    }

    /**
     * Decrypts a PGP file.
     *
     * @param manager the security manager
     * @param source the source (encrypted) file
     * @param target the destination plain text file.
     * @throws java.lang.Exception
     */
    private static void decryptFile(SFTPSecurityManagerIF manager, String source, String target) throws Exception {
        FileConverterIF converter = new PGPFileConverter(manager, new DispatcherFactory());
        converter.convertFrom(source, target);
    }

    /**
     * Decrypts a signed PGP file.
     *
     * @param manager the security manager
     * @param source the source (encrypted) file
     * @param target the destination plain text file.
     * @throws java.lang.Exception
     */
    private static void decryptSignedFile(SFTPSecurityManagerIF manager, String source, String target) throws Exception {
        FileConverterIF converter = new PGPFileConverter(manager, new DispatcherFactory());
        converter.convertFrom(source, target);
    }

    /**
     * Decrypts an AES encrypted file.
     *
     * @param manager the security manager
     * @param source the source (encrypted) file
     * @param target the destination plain text file.
     * @throws java.lang.Exception
     */
    private static void decryptAESFile(SFTPSecurityManagerIF manager, String source, String target) throws Exception {
        FilerIF filer = new AESFiler(Configurator.getInstance().getCommonEngineLogger());
        // The password set in main reaches the filer only through this manager, so it must be set
        // before decryptFile runs.
        filer.setSecurityManager(manager.toManager());
        filer.decryptFile(source, target);
    }

    /**
     * Encrypts a clear text file with AES.
     *
     * @param manager the security manager
     * @param source the source (clear text) file
     * @param target the destination file to write the encrypted data out to.
     * @throws java.lang.Exception
     */
    private static void encryptAESFile(SFTPSecurityManagerIF manager, String source, String target) throws Exception {
        // Specify line length through the header.
        FilerIF filer = new AESFiler(createFileHeader(122), Configurator.getInstance().getCommonEngineLogger());
        filer.setSecurityManager(manager.toManager());
        // The password is the one stored on the manager in main, not a fixed value as in
        // encryptClearFile.
        filer.encryptFile(source, target, manager.getAESPassword());
    }

    /**
     * Creates a new file header and closes the batch.
     */
    private static FileHeader createFileHeader(int lineLength) {
        FileHeader h = new FileHeader();
        // Every header built here is marked closed. Only the line length varies between callers.
        h.setBatchClosed(true);
        h.setLineLength(lineLength);
        return h;
    }

    /**
     * Prints the usage.
     */
    private static void printUsage(String error) {
        System.out.println("\n" + error);
        System.out.println("\nUsage: PGPEncrypt pgp -e pubKey inputFile outputFile");
        System.out.println("       PGPEncrypt pgp [-d] passphrase privKey inputFile outputFile");
        System.out.println("       PGPEncrypt aes [-d] password inputFile outputFile");
        System.out.println("       PGPEncrypt aes -e password inputFile outputFile\n");

        System.out.println("   pgp       \tUse PGP encryption.");
        System.out.println("   aes       \tUse AES encryption.");
        System.out.println("   -e        \tEncrypt the file.");
        System.out.println("   -d        \tDecrypt the file. This is the default.");
        System.out.println("   -s        \tDecrypt a signed file.");
        System.out.println("   passphrase\tThe password or phrase used to decrypt the file.");
        System.out.println("   pubKey    \tThe filename of the public key.");
        System.out.println("   privKey   \tThe filename of the private key.");
        System.out.println("   inputFile \tThe file to be encrypted.");
        System.out.println("   outputFile\tThe destination file.");
        System.out.println("   password  \tNOTE: Only used when source_type is aes.");
        System.out.println("             \tThe password used to decrypt the AES file.");

        System.out.println("Examples:");
        System.out.println("   To PGP encrypt a clear-text file:");
        System.out.println("      java -jar pgpencrypt.jar pgp -e publickey.asc myclearfile.txt filetosend.pgp");

        System.out.println("\n   To decrypt a PGP file into clear text:");
        System.out.println("      java -jar pgpencrypt.jar pgp -d myprivatekey.asc receivedfile.pgp myclearfile.txt");

        System.out.println("\n   To decrypt a signed PGP file into clear text:");
        System.out.println("      java -jar pgpencrypt.jar pgp -d -s myprivatekey.asc receivedfile.pgp myclearfile.txt");

        System.out.println("\n   To AES encrypt a clear-text file:");
        System.out.println("      java -jar pgpencrypt.jar aes -e myclearfile.txt filetosend.batch");

        System.out.println("\n   To decrypt an AES file to clear text:");
        System.out.println("      java -jar pgpencrypt.jar aes -d filetosend.response myclearfile.txt\n");
    }
}
