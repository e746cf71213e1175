/*
 * Runs the Dispatcher's SFTP batch calls end to end against an SftpGateway SSH server started on a
 * free loopback port for each test. The gateway serves a folder under the test's temporary root,
 * so tests check uploads by listing that folder directly. Setup writes a configuration that points
 * both hosts at the gateway's port and trusts its host key fingerprint. Each test sends
 * submissions built by TestBatch, then reads responses, error files or deletions back, or expects
 * a refused connection. Teardown releases the dispatcher before closing the gateway it connects
 * to.
 */
package com.teltavel.sdk.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.teltavel.sdk.TestBatch;
import com.teltavel.sdk.TestConfig;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.FileWrapper;
import com.teltavel.sdk.framework.SecurityManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import gateway.SftpGateway;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch submissions over SFTP through the Dispatcher (INTERNET, SFTP_BATCH), against the real
 * MINA SSHD server run by the SFTP gateway stand-in on a free loopback port.
 */
public class SftpBatchTest
{
	/**
	 * Each test gets a fresh root that is deleted afterwards; the server folder, every written
	 * configuration, local copies and the SDK's incoming folder all live under it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private SftpGateway gateway;
	private Dispatcher dispatcher;
	private File server;

	@Before
	public void start() throws Exception
	{
		// The gateway serves exactly this directory, so listing it shows every file uploaded or
		// answered, and nothing else.
		server = temp.newFolder("server");
		// Port 0 lets the system pick a free port; the real port is read back through getPort when
		// the configuration is written.
		gateway = SftpGateway.start(0, server, new File("stubs/keys"));
		dispatcher = new Dispatcher(NetMode.INTERNET);
		// The configuration can only be written after the gateway has started, because it needs
		// both the chosen port and the gateway's host key fingerprint.
		dispatcher.reloadConfiguration(config(gateway.getFingerPrint()));
	}

	@After
	public void stop() throws Exception
	{
		dispatcher.reloadConfiguration();
		dispatcher.dispose();
		gateway.close();
	}

	/**
	 * The configuration with the stand-in's port for both hosts and the given host key fingerprint
	 * for both, then the further edits.
	 */
	private String config(String fingerPrint, String... edits) throws Exception
	{
		// Triples of configuration file, regular expression and replacement, handed to
		// TestConfig.write. The patterns are unanchored, so they match any element name ending in
		// Port or FingerPrint; that is how one triple sets the value for both hosts.
		String[] all = {
			"SFTPBatchConfig.xml", "Port>\\d+<", "Port>" + gateway.getPort() + "<",
			"SFTPBatchConfig.xml", "FingerPrint>[0-9a-f:]+<", "FingerPrint>" + fingerPrint + "<",
			"SpectrumConfig.xml", "<Incoming>incoming<", "<Incoming>" + temp.getRoot().getPath() + "<" };
		// Appends the extra triples after the nine fixed entries, so they are applied after the
		// base edits and can override them. For example, three extra triples make nine edits, the
		// array grows to 18 and they land at indexes 9 to 17.
		all = Arrays.copyOf(all, all.length + edits.length);
		System.arraycopy(edits, 0, all, 9, edits.length);
		// A new folder on each call, so a test that reloads the configuration several times never
		// overwrites a configuration the dispatcher has already read.
		return TestConfig.write(temp.newFolder(), all);
	}

	private SecurityManager manager() throws Exception
	{
		// Returns a new manager on each call, so a test can clear or replace a key on it and pass
		// it explicitly without touching the next call's manager.
		return dispatcher.createSecurityManager(CommIF.Module.SFTP_BATCH);
	}

	/**
	 * The names on the server, sorted.
	 */
	private String[] onServer()
	{
		// The folder always exists, so list returns an array. After sorting, an upload's .asc name
		// comes just before its .resp answer, and the tests rely on a later submission's base name
		// sorting after an earlier one.
		String[] names = server.list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Expectations for the BATCH001 response. The file total of 1250 is the first order's 1000
	 * plus the 250 of the second.
	 */
	private void assertOrders(ResponseDescriptorIF rd) throws Exception
	{
		assertEquals("BATCH001", rd.getName());
		assertEquals(2, rd.getOrderCount());
		ResponseIF first = rd.getNextOrder();
		assertEquals("ORDER0001", first.getField("MerchantOrderNumber"));
		assertEquals(1000, first.getLongField("Amount"));
		assertEquals("00", first.getField("ResponseCode"));
		assertEquals("ORDER0002", rd.getNextOrder().getField("MerchantOrderNumber"));
		// Null after the second order marks the end of the orders.
		assertNull(rd.getNextOrder());
		assertEquals(1250, rd.getTotals().getLongField("FileAmountTotal"));
	}

	@Test
	public void submissionIsEncryptedAndUploadedUnderAUniqueName() throws Exception
	{
		// Sent with the dispatcher's own security manager, with no local copy.
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
		String[] names = onServer();
		// One upload and the response the gateway writes for it.
		assertEquals(2, names.length);
		// The 15-digit part keeps upload names distinct, and the .asc suffix marks an armored PGP
		// file.
		assertTrue(names[0], names[0].matches("123456\\.\\d{15}\\.asc"));
		// The response shares the upload's base name, with .resp in place of .asc.
		assertEquals(names[0].replace(".asc", ".resp"), names[1]);
		// the temporary PGP file is gone
		assertFalse(new File(temp.getRoot(), "BATCH001.pgp").exists());

		// with a local copy, which is kept and is what was uploaded
		File copy = new File(temp.getRoot(), "copy.pgp");
		// encrypting for the gateway needs its public key, not the merchant's private one
		SecurityManager manager = manager();
		// Clearing the key checks that encrypting the upload does not depend on it.
		manager.setPGPMerchantPrivateKey(null);
		// The third argument is the file that receives the encrypted submission and is kept after
		// the upload.
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH002"), manager, copy);
		names = onServer();
		// Two upload and response pairs, so the second upload sorts to index 2.
		assertEquals(4, names.length);
		// The kept copy must match the uploaded file byte for byte.
		assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(new File(server, names[2]).toPath()));
	}

	@Test
	public void responseIsDownloadedAndRead() throws Exception
	{
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
		// Downloads the latest response from the server, decrypts it and reads it as a descriptor.
		ResponseDescriptorIF rd = dispatcher.receiveResponse("Response");
		assertOrders(rd);
		assertTrue(rd.getSFTPFilename().endsWith(".resp"));
		rd.close();

		// into files of the caller's, then read again from those files
		File enc = new File(temp.getRoot(), "response.pgp");
		File clear = new File(temp.getRoot(), "response.aes");
		// The encrypted download and the decrypted text go to these two caller-owned files instead
		// of temporary ones.
		rd = dispatcher.receiveResponse(manager(), enc, clear);
		assertOrders(rd);
		rd.close();
		// Builds a descriptor from the kept encrypted file alone, with no server call, decrypting
		// into a new clear file.
		rd = dispatcher.createResponseDescriptor(enc, new File(temp.getRoot(), "again.aes"), manager());
		assertOrders(rd);
		rd.close();
	}

	@Test
	public void latestResponseIsTheLastWrittenEvenIfAnOlderOneWasReadSince() throws Exception
	{
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH002"));
		String[] names = onServer();
		long now = System.currentTimeMillis();
		// After sorting, index 1 is the first response and index 3 the second.
		Path older = new File(server, names[1]).toPath();
		Path newer = new File(server, names[3]).toPath();
		// The older response is modified 120 s ago but accessed now, while the newer one is
		// modified and accessed 60 s ago. Choosing by access time would pick the older file;
		// choosing by modification time picks the newer one.
		Files.setLastModifiedTime(older, FileTime.fromMillis(now - 120000));
		Files.setAttribute(older, "lastAccessTime", FileTime.fromMillis(now));
		Files.setLastModifiedTime(newer, FileTime.fromMillis(now - 60000));
		Files.setAttribute(newer, "lastAccessTime", FileTime.fromMillis(now - 60000));

		ResponseDescriptorIF rd = dispatcher.receiveResponse("Response");
		assertEquals(names[3], rd.getSFTPFilename());
		rd.close();
	}

	@Test
	public void serverFileIsDeleted() throws Exception
	{
		dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
		String upload = onServer()[0];
		// Deleting the upload leaves only its response on the server.
		assertTrue(dispatcher.deleteServerFile(upload));
		assertEquals(1, onServer().length);
		// The overload that takes a manager deletes the remaining response as well.
		assertTrue(dispatcher.deleteServerFile(onServer()[0], manager()));
		assertEquals(0, onServer().length);
	}

	@Test
	public void fileToSendManuallyIsWrittenNotUploadedAndCanBeSentLater() throws Exception
	{
		// Encrypts the submission into a local armored file and returns its path.
		String path = dispatcher.getFileToSendManually(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
		assertTrue(new File(path).getName().matches("123456\\.\\d{15}\\.asc"));
		assertTrue(Files.readString(new File(path).toPath()).startsWith("-----BEGIN PGP MESSAGE-----"));
		// Nothing reaches the server until the file is sent.
		assertEquals(0, onServer().length);

		// sent as it is, under its own name
		dispatcher.sendSubmission(new File(path), null, manager());
		assertEquals(new File(path).getName(), onServer()[0]);
		// The gateway answers this upload like any other, so the normal response can still be
		// read.
		assertOrders(dispatcher.receiveResponse("Response"));
	}

	@Test
	public void netConnectErrorFileBecomesAResponse() throws Exception
	{
		// the gateway answers an upload it cannot open with an error file
		File bad = new File(temp.getRoot(), "123456.BAD.asc");
		// The content is not a PGP message, so the gateway answers with an error file instead of a
		// response.
		Files.writeString(bad.toPath(), "not a PGP message");
		// The file's own name is kept on upload and comes back as the Batch_ID.
		dispatcher.sendSubmission(bad, null, manager());

		File enc = new File(temp.getRoot(), "error.pgp");
		// Downloads the error file into enc and parses it into a single response.
		ResponseIF error = dispatcher.receiveNetConnectError(manager(), enc);
		assertEquals("999", error.getField("Error_Code"));
		assertEquals("The submission could not be decrypted", error.getField("Error_Description"));
		assertEquals("123456.BAD.asc", error.getField("Batch_ID"));
		// The error file takes the upload's base name with .err.
		assertEquals("123456.BAD.err", error.getField("SFTPFile_ID"));

		// Parses the kept download again without the server.
		error = dispatcher.createNetConnectError(enc, manager());
		assertEquals("999", error.getField("Error_Code"));
		assertEquals("123456.BAD.asc", error.getField("Batch_ID"));
		// the error file is deleted once it has been read
		assertFalse(enc.exists());

		// an error file that is not signed, its text compressed or not
		for (int algorithm : new int[] { PGPCompressedData.UNCOMPRESSED, PGPCompressedData.ZIP })
		{
			error = dispatcher.createNetConnectError(errorFile("Batch ID: 123456.BAD.asc\n999: Bad\n", algorithm), manager());
			assertEquals("999", error.getField("Error_Code"));
			assertEquals("123456.BAD.asc", error.getField("Batch_ID"));
		}
	}

	/**
	 * The text encrypted for the merchant's public key, not signed; compressed unless the algorithm
	 * is UNCOMPRESSED.
	 */
	private File errorFile(String text, int algorithm) throws Exception
	{
		// The merchant's public key, so the SDK under test decrypts with the merchant's private
		// key from its configuration.
		InputStream in = PGPUtil.getDecoderStream(new FileInputStream("stubs/keys/merchant-public.asc"));
		File file = temp.newFile();
		OutputStream armored = new ArmoredOutputStream(new FileOutputStream(file));
		// CAST5 with an integrity check packet, using the Bouncy Castle provider.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
		enc.addMethod(new PGPPublicKeyRing(in).getPublicKey());
		// With a buffer, the encrypted data is written in partial-length packets, so its size need
		// not be known in advance.
		OutputStream out = enc.open(armored, new byte[4096]);
		PGPCompressedDataGenerator zip = new PGPCompressedDataGenerator(algorithm);
		if (algorithm != PGPCompressedData.UNCOMPRESSED)
			out = zip.open(out);
		// The declared length is a character count, which equals the byte count only because both
		// texts passed in are ASCII.
		new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY, "error", text.length(), new Date()).write(text.getBytes());
		// Closed from the innermost layer outwards, so each packet is finished before the stream
		// that wraps it.
		zip.close();
		enc.close();
		armored.close();
		return file;
	}

	@Test
	public void loginKeyPackagedOnTheClassPathIsCopiedWhole() throws Exception
	{
		// The key comes from the class loader as a stream in two parts, which reports nothing
		// available at the end of the first part.
		final byte[] key = Files.readAllBytes(new File("stubs/keys/sftp-merchant.pem").toPath());
		// A loader that serves only packaged.pem, split after its first 100 bytes; every other
		// name is reported as not found.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader())
		{
			public InputStream getResourceAsStream(String name)
			{
				return !name.equals("packaged.pem") ? null : new SequenceInputStream(
					new ByteArrayInputStream(key, 0, 100), new ByteArrayInputStream(key, 100, key.length - 100));
			}
		};
		// The proxy carries no behaviour of its own. Its class is defined in the custom loader, so
		// it only gives the code under test a context object whose loader serves the two-part
		// stream.
		Object context = Proxy.newProxyInstance(loader, new Class[] { Runnable.class }, (proxy, method, args) -> null);
		// Returns the path of the copy and a flag, given here as the string true.
		String[] path = new FileWrapper().getPathFromInputStream("packaged.pem", context);
		assertEquals("true", path[1]);
		// The whole key must be copied, not just the 100 bytes read before available() first
		// reports 0.
		assertArrayEquals(key, Files.readAllBytes(new File(path[0]).toPath()));
		// The copy's location is chosen by the code under test, so it is removed explicitly here.
		new File(path[0]).delete();
	}

	@Test
	public void wrongHostKeyOrLoginKeyIsRefused() throws Exception
	{
		// A fingerprint that does not match the gateway's key, set for both hosts.
		dispatcher.reloadConfiguration(config("00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff"));
		try
		{
			dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001"));
			fail("a host with another key was trusted");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.CONNECT_FAILURE, ex.getError());
		}

		// the key registered for the failover host is not taken from the primary host
		int closed;
		// Binding to port 0 and closing at once yields a local port with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		// The primary host keeps the gateway's port but gets a wrong fingerprint. The failover
		// host keeps the correct fingerprint but gets a different host string and the closed port.
		// The only reachable host can therefore succeed only if the failover's key were applied to
		// it.
		dispatcher.reloadConfiguration(config(gateway.getFingerPrint(),
			"SFTPBatchConfig.xml", "PrimaryFingerPrint>[0-9a-f:]+<", "PrimaryFingerPrint>00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff<",
			"SFTPBatchConfig.xml", "<FailOverHost>localhost<", "<FailOverHost>127.0.0.1<",
			"SFTPBatchConfig.xml", "FailOverPort>\\d+<", "FailOverPort>" + closed + "<"));
		try
		{
			dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH003"));
			fail("a host with the key of another host was trusted");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.CONNECT_FAILURE, ex.getError());
		}

		dispatcher.reloadConfiguration(config(gateway.getFingerPrint()));
		File other = new File(temp.getRoot(), "other.pem");
		// A new RSA key that the gateway does not know, used for the SSH login.
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(other.getPath());
		SecurityManager manager = manager();
		manager.setRSAMerchantPrivateKey(other.getPath());
		try
		{
			dispatcher.sendSubmission(TestBatch.submission(dispatcher, temp.getRoot(), "BATCH002"), manager, null);
			fail("a login with another key was accepted");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.CONNECT_FAILURE, ex.getError());
		}
		// None of the three refused attempts uploaded anything.
		assertEquals(0, onServer().length);
	}
}
