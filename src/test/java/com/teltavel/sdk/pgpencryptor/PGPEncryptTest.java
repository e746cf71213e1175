/*
 * Runs PGPEncrypt.main with "aes" and "pgp" argument lists on files made in a temporary folder,
 * using key files found relative to SPECTRUM_HOME. The AES test encrypts a file, reads its header
 * with FileReader and decrypts it again. The PGP tests turn a PGP file into an AES file with a
 * secret key and check the result through aesDecrypt with the configured password "aessecret".
 * message builds signed or unsigned PGP messages with Bouncy Castle so that signature checks and
 * tampering can be tested; every failure checked here is a FilerException with DECRYPTION_ERROR.
 * The last test captures System.out to check the usage text.
 */
package com.teltavel.sdk.pgpencryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PGPEncrypt run as its users run it, on files made here and the test keys in stubs/keys. The
 * shipped configuration names the merchant's secret key, the gateway's public key, the AES
 * password "aessecret" and turns VerifyPGPSignature on.
 */
public class PGPEncryptTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Registered once when the class loads; the "BC" provider name that message uses depends on
	 * it.
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * If SPECTRUM_HOME is unset, getenv gives null and File treats the path as relative to the
	 * working directory.
	 */
	private static final String KEYS = new File(System.getenv("SPECTRUM_HOME"), "../stubs/keys").getPath();

	/** A record as the gateway's SFTP files hold it: 120 characters and a new line. */
	private static String rec(String text)
	{
		// 120 padded characters and "\n" make each record 121 characters long.
		return String.format("%-120s\n", text);
	}

	private static String key(String name)
	{
		return new File(KEYS, name).getPath();
	}

	private File clearFile(String text) throws Exception
	{
		File clear = temp.newFile();
		Files.write(clear.toPath(), text.getBytes());
		return clear;
	}

	/** Runs "aes -d password in" and returns the clear text it writes. */
	private String aesDecrypt(String password, File in) throws Exception
	{
		// The clear output goes next to the input in the temporary root, named after the input
		// plus ".clear".
		File out = new File(temp.getRoot(), in.getName() + ".clear");
		PGPEncrypt.main(new String[] { "aes", "-d", password, in.getPath(), out.getPath() });
		return new String(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void aesEncryptsAndDecryptsAFile() throws Exception
	{
		// The last line has no line end, to test how the final line is handled.
		String text = rec("PID=123456 HDR BATCH001") + rec("SORDER1") + "\nlast line without a new line";
		File clear = clearFile(text);
		File encrypted = new File(temp.getRoot(), "clear.aes");
		PGPEncrypt.main(new String[] { "aes", "-e", "secret", clear.getPath(), encrypted.getPath() });
		// The three-argument FileReader opens the file by path with the password and no batch
		// name, only to read its header.
		FileHeader header = new FileReader(encrypted.getPath(), "secret", null).getFileHeader();
		assertTrue(header.isBatchClosed());
		assertEquals(122, header.getLineLength());
		// Decryption returns the text with "\n" added after the last line, which had none.
		assertEquals(text + "\n", aesDecrypt("secret", encrypted));
		try
		{
			// A wrong password must surface as DECRYPTION_ERROR, not as unreadable output.
			aesDecrypt("wrong", encrypted);
			fail("a wrong password must fail");
		}
		catch (FilerException ex)
		{
			assertEquals(FilerIF.Error.DECRYPTION_ERROR, ex.getError());
		}
	}

	@Test
	public void pgpEncryptedFileOpensWithTheMatchingPrivateKey() throws Exception
	{
		String text = rec("PID=123456 HDR BATCH001") + rec("SORDER1") + rec("PID=123456 END");
		File clear = clearFile(text);
		File pgp = new File(temp.getRoot(), "send.pgp");
		// Encrypting with "-e" for a public key writes an ASCII-armored message.
		PGPEncrypt.main(new String[] { "pgp", "-e", key("merchant-public.asc"), clear.getPath(), pgp.getPath() });
		assertTrue(new String(Files.readAllBytes(pgp.toPath())).startsWith("-----BEGIN PGP MESSAGE-----"));

		File aes = new File(temp.getRoot(), "send.aes");
		// The merchant's secret key decrypts the file; "merchant" is also the name that message
		// uses as a key's passphrase.
		PGPEncrypt.main(new String[] { "pgp", "merchant", key("merchant-secret.asc"), pgp.getPath(), aes.getPath() });
		assertEquals(text, aesDecrypt("aessecret", aes));

		// This overwrites send.pgp with a message for the gateway's key, which the merchant's key
		// cannot open.
		PGPEncrypt.main(new String[] { "pgp", "-e", key("gateway-public.asc"), clear.getPath(), pgp.getPath() });
		try
		{
			PGPEncrypt.main(new String[] { "pgp", "merchant", key("merchant-secret.asc"), pgp.getPath(), aes.getPath() });
			fail("a file for another key must fail");
		}
		catch (FilerException ex)
		{
			assertEquals(FilerIF.Error.DECRYPTION_ERROR, ex.getError());
		}
	}

	private static PGPSecretKey secretKey(String name) throws Exception
	{
		// The decoder stream accepts armored and binary key files alike; the ring's first secret
		// key is returned.
		InputStream in = PGPUtil.getDecoderStream(new FileInputStream(key(name + "-secret.asc")));
		return new PGPSecretKeyRing(in).getSecretKey();
	}

	/**
	 * A response as the gateway sends it: encrypted for the recipients' public keys and, unless
	 * signer is null, signed with the signer's secret key (its passphrase is its name).
	 */
	private File message(String signer, String text, String... recipients) throws Exception
	{
		File file = temp.newFile();
		OutputStream armored = new ArmoredOutputStream(new FileOutputStream(file));
		// CAST5 with the integrity flag set, so the message carries the integrity packet that the
		// tampering test depends on.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
		for (String recipient : recipients)
		{
			InputStream in = PGPUtil.getDecoderStream(new FileInputStream(key(recipient + "-public.asc")));
			enc.addMethod(new PGPPublicKeyRing(in).getPublicKey());
		}
		// The 4096-byte buffer makes the generator write the encrypted data in chunks instead of
		// one packet of known length.
		OutputStream out = enc.open(armored, new byte[4096]);
		PGPSignatureGenerator sig = null;
		if (signer != null)
		{
			PGPSecretKey secret = secretKey(signer);
			sig = new PGPSignatureGenerator(secret.getPublicKey().getAlgorithm(), PGPUtil.SHA1, "BC");
			sig.initSign(PGPSignature.BINARY_DOCUMENT, secret.extractPrivateKey(signer.toCharArray(), "BC"));
			// A one-pass signature header must come before the literal data and its signature
			// after it; this code writes them in that order.
			sig.generateOnePassVersion(false).encode(out);
		}
		PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
		// The declared length counts characters, which equals the byte count only for ASCII text
		// such as these records.
		OutputStream data = literal.open(out, PGPLiteralData.BINARY, "response", text.length(), new Date());
		data.write(text.getBytes());
		literal.close();
		if (sig != null)
		{
			// The signature covers the same bytes that were written as literal data.
			sig.update(text.getBytes());
			sig.generate().encode(out);
		}
		// The encryption stream closes before the armor, so the armor wraps the complete message.
		enc.close();
		armored.close();
		return file;
	}

	@Test
	public void signedPgpFileIsCheckedAgainstTheGatewayKey() throws Exception
	{
		String text = rec("PID=123456 RESPONSE") + rec("SORDER1") + rec("PID=123456 END");
		File aes = new File(temp.getRoot(), "response.aes");
		// "-d" and "-s" are passed before the passphrase; the message is signed by the gateway,
		// whose key the configuration names for verification.
		PGPEncrypt.main(new String[] { "pgp", "-d", "-s", "merchant", key("merchant-secret.asc"),
				message("gateway", text, "merchant").getPath(), aes.getPath() });
		assertEquals(text, aesDecrypt("aessecret", aes));
		try
		{
			// VerifyPGPSignature is on: a signature by another key than the gateway's fails
			PGPEncrypt.main(new String[] { "pgp", "-s", "merchant", key("merchant-secret.asc"),
					message("merchant", text, "merchant").getPath(), aes.getPath() });
			fail("a signature by another key must fail");
		}
		catch (FilerException ex)
		{
			assertEquals(FilerIF.Error.DECRYPTION_ERROR, ex.getError());
		}
	}

	@Test
	public void pgpFileOpensWithAnyOfItsKeysAndFailsWhenAltered() throws Exception
	{
		String text = rec("PID=123456 RESPONSE") + rec("SORDER1") + rec("PID=123456 END");
		File aes = new File(temp.getRoot(), "response.aes");
		// the merchant's key is the second of the two the file is encrypted for
		PGPEncrypt.main(new String[] { "pgp", "merchant", key("merchant-secret.asc"),
				message(null, text, "gateway", "merchant").getPath(), aes.getPath() });
		assertEquals(text, aesDecrypt("aessecret", aes));

		// one bit of the last record changed on the way (the 22 bytes after it are the integrity packet)
		File altered = message(null, text, "merchant");
		// getDecoderStream removes the armor, so the flipped bit lands in binary ciphertext, and
		// the file is written back unarmored.
		byte[] data = PGPUtil.getDecoderStream(new FileInputStream(altered)).readAllBytes();
		data[data.length - 23] ^= 1;
		Files.write(altered.toPath(), data);
		try
		{
			PGPEncrypt.main(new String[] { "pgp", "merchant", key("merchant-secret.asc"), altered.getPath(), aes.getPath() });
			fail("an altered file must fail its integrity check");
		}
		catch (FilerException ex)
		{
			assertEquals(FilerIF.Error.DECRYPTION_ERROR, ex.getError());
		}
	}

	@Test
	public void tooFewArgumentsPrintTheUsage() throws Exception
	{
		// System.out is swapped out for each argument list and restored in finally, even if an
		// assertion fails.
		PrintStream stdout = System.out;
		// Each list is too short for its command; the first is empty and the second has no command
		// word.
		String[][] lines = { {}, { "-e", "-s" }, { "aes", "-e", "secret", "in" }, { "pgp", "-e", "pub", "in" },
				{ "pgp", "-d", "pass", "key", "in" } };
		try
		{
			for (int i = 0; i < lines.length; i++)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				System.setOut(new PrintStream(out));
				PGPEncrypt.main(lines[i]);
				// Every case must print the same usage text instead of throwing.
				assertTrue(out.toString().contains("Not enough args.\n\nUsage: PGPEncrypt pgp -e pubKey"));
			}
		}
		finally
		{
			System.setOut(stdout);
		}
	}
}
