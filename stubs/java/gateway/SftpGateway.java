// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * A plain stand-in for the payment gateway's batch side over SFTP, which can't be had here. The
 * SFTP server itself is the real Apache MINA SSHD (sshd-core, sshd-sftp); this class only runs it
 * on localhost, rooted at a folder, and plays the gateway behind it: each uploaded batch is opened
 * with the gateway's PGP private key and answered in the same folder with "name.resp", the
 * response file (BatchResponse.build, records ended by LF) signed with the gateway key and
 * encrypted for the merchant's public key. An upload it cannot open is answered with "name.err", a NetConnect error file made
 * the same way.
 * <p>
 * Keys, from the keys folder (stubs/keys): sftp-host.key (host key), sftp-merchant.pub (the one
 * login key accepted, any user name), gateway-secret.asc (pass phrase "gateway") and
 * merchant-public.asc.
 */
public class SftpGateway
{
    private static final Logger logger = Logger.getLogger(SftpGateway.class);

    static
    {
        // MINA SSHD would take the old Bouncy Castle on the class path (1.46, for the SDK's PGP)
        // as its provider, which lacks the EC curves it needs; it uses the JDK's instead.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    private final SshServer sshd;

    private final File keys;

    /**
     * Starts the server.
     * @param port The port on localhost, 0 for a free one.
     * @param root The folder the SFTP root ("/") is mapped to.
     * @param keys The folder of the key files named above.
     * @return The running stand-in.
     */
    public static SftpGateway start(int port, File root, File keys) throws IOException
    {
        return new SftpGateway(port, root, keys);
    }

    private SftpGateway(int port, File root, File keys) throws IOException
    {
        Security.addProvider(new BouncyCastleProvider());
        this.keys = keys;
        root.mkdirs();
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener()
        {
            public void closed(ServerSession session, String remoteHandle, Handle handle, Throwable thrown)
            {
                if (thrown == null && handle instanceof FileHandle
                        && ((FileHandle) handle).getOpenOptions().contains(StandardOpenOption.WRITE))
                    answer(handle.getFile());
            }
        });
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new FileKeyPairProvider(new File(keys, "sftp-host.key").toPath()));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(keys, "sftp-merchant.pub").toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(sftp));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
        sshd.start();
    }

    /**
     * @return The port the server listens on.
     */
    public int getPort()
    {
        return sshd.getPort();
    }

    /**
     * @return The MD5 fingerprint of the host key as the SDK's configuration holds it
     * (colon-separated hex, no "MD5:" prefix).
     */
    public String getFingerPrint() throws Exception
    {
        String print = KeyUtils.getFingerPrint(BuiltinDigests.md5,
                sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        return print.substring(print.indexOf(':') + 1);
    }

    /**
     * Stops the server.
     */
    public void close() throws IOException
    {
        sshd.stop(true);
    }

    /**
     * Writes the answer to an upload next to it; the stand-in's own answers are left alone.
     */
    private void answer(Path upload)
    {
        String name = upload.getFileName().toString();
        if (name.endsWith(".resp") || name.endsWith(".err"))
            return;
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        try
        {
            String text;
            String answerName;
            try
            {
                text = BatchResponse.build(open(upload.toFile()), "\n", "");
                answerName = base + ".resp";
            }
            catch (Exception ex)
            {
                logger.warn("The upload " + name + " could not be opened: " + ex);
                text = "Batch ID: " + name + "\n999: The submission could not be decrypted\n";
                answerName = base + ".err";
            }
            File tmp = upload.resolveSibling(answerName + ".tmp").toFile();
            try (OutputStream out = new FileOutputStream(tmp))
            {
                seal(text.getBytes(StandardCharsets.ISO_8859_1), answerName, keys, out);
            }
            Files.move(tmp.toPath(), upload.resolveSibling(answerName));
        }
        catch (Exception ex)
        {
            logger.error("No answer written for " + name, ex);
        }
    }

    /**
     * Opens an upload with the gateway's private key.
     * @return The clear text.
     */
    private String open(File upload) throws Exception
    {
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(upload));
             InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(new File(keys, "gateway-secret.asc"))))
        {
            PGPObjectFactory factory = new PGPObjectFactory(in);
            Object first = factory.nextObject();
            PGPEncryptedDataList list = (PGPEncryptedDataList) (first instanceof PGPEncryptedDataList ? first : factory.nextObject());
            PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
            PGPPrivateKey key = new PGPSecretKeyRingCollection(keyIn).getSecretKey(data.getKeyID())
                    .extractPrivateKey("gateway".toCharArray(), "BC");
            Object message = new PGPObjectFactory(data.getDataStream(key, "BC")).nextObject();
            if (message instanceof PGPCompressedData)
                message = new PGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
            InputStream literal = ((PGPLiteralData) message).getInputStream();
            ByteArrayOutputStream clear = new ByteArrayOutputStream();
            literal.transferTo(clear);
            return new String(clear.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Writes data as an armored PGP message, signed (one-pass, not compressed) with the gateway's
     * key and encrypted for the merchant's public key, both from the keys folder. The TCP batch
     * stand-in seals its PGP responses the same way.
     */
    static void seal(byte[] data, String name, File keys, OutputStream out) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        PGPSecretKey signKey;
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(new File(keys, "gateway-secret.asc"))))
        {
            signKey = (PGPSecretKey) ((PGPSecretKeyRing) new PGPSecretKeyRingCollection(in).getKeyRings().next()).getSecretKeys().next();
        }
        PGPPublicKey encKey = null;
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(new File(keys, "merchant-public.asc"))))
        {
            Iterator it = ((PGPPublicKeyRing) new PGPPublicKeyRingCollection(in).getKeyRings().next()).getPublicKeys();
            while (encKey == null && it.hasNext())
            {
                PGPPublicKey key = (PGPPublicKey) it.next();
                if (key.isEncryptionKey())
                    encKey = key;
            }
        }
        ArmoredOutputStream armored = new ArmoredOutputStream(out);
        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
        encGen.addMethod(encKey);
        OutputStream encOut = encGen.open(armored, new byte[4096]);
        PGPSignatureGenerator sigGen = new PGPSignatureGenerator(signKey.getPublicKey().getAlgorithm(), PGPUtil.SHA1, "BC");
        sigGen.initSign(PGPSignature.BINARY_DOCUMENT, signKey.extractPrivateKey("gateway".toCharArray(), "BC"));
        sigGen.generateOnePassVersion(false).encode(encOut);
        PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
        OutputStream litOut = litGen.open(encOut, PGPLiteralData.BINARY, name, data.length, new Date());
        litOut.write(data);
        sigGen.update(data);
        litGen.close();
        sigGen.generate().encode(encOut);
        encOut.close();
        encGen.close();
        armored.close();
    }
}
