/*
 * Round-trips a generated key pair through the PkiInfo document the PKI module stores. The info is
 * marshalled to UTF-8, parsed back and compared for equality. The keys are then rebuilt from their
 * encoded forms with the JDK KeyFactory and used to sign and verify. A second test has generation
 * refused for an algorithm with no configured generator.
 */
package com.drabenix.server.security.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.server.dataobjects.PkiInfo;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.junit.Test;

/**
 * A key pair generated as pki:generateKeyPair does (the generator found through the shipped
 * pki-config.xml) is stored and read back as the PKI module does, and its keys still sign and verify.
 */
public class GenerateKeyTest {

	@Test
	public void generatedKeyPairSurvivesTheStoredDocument() throws Exception {
		// the module passes the algorithm as written and 0 for no size
		PkiInfo generated = GenerateKey.generateKey("rsa", "secret", "alice", 0);
		// A fixed expiration date, so the written and the parsed document carry the same value for
		// it.
		generated.setExpirationDate(new Date(1700000000000L));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		OutputSequenceSerializer sequence = OutputSequenceSerializer.newInstanceUTF8(stored);
		generated.marshal(new OutputSequenceDocumentHandler(sequence));
		// The sequence is completed before its bytes are read back for parsing.
		sequence.setComplete();
		PkiInfo info = PkiInfo.unmarshalPkiInfo(new InputStreamReader(new ByteArrayInputStream(stored.toByteArray()),
			StandardCharsets.UTF_8));
		assertEquals(generated, info);

		// The stored algorithm name selects the KeyFactory. The public key is decoded as X.509 and
		// the private key as PKCS#8.
		KeyFactory keys = KeyFactory.getInstance(info.getAlgorithm());
		RSAPublicKey publicKey = (RSAPublicKey) keys.generatePublic(
			new X509EncodedKeySpec(info.getPkiInfoChoice().getPublicKey().getContent()));
		// Size 0 was passed, so the 2048-bit modulus comes from the configured key size.
		assertEquals("configured key size", 2048, publicKey.getModulus().bitLength());
		Signature signer = Signature.getInstance("SHA256withRSA");
		// Signing with the decoded private key and verifying with the decoded public key proves
		// the two stored halves still belong together.
		signer.initSign(keys.generatePrivate(new PKCS8EncodedKeySpec(info.getPrivateKey().getContent())));
		signer.update(new byte[] { 1, 2, 3 });
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update(new byte[] { 1, 2, 3 });
		assertTrue(verifier.verify(signature));
	}

	@Test
	public void algorithmWithoutConfiguredGeneratorIsRefused() throws Exception {
		try {
			// A valid size does not help; generation fails with PkiException for an algorithm the
			// configuration has no generator for.
			GenerateKey.generateKey("EC", "", "alice", 256);
			fail("a key was generated for an algorithm pki-config.xml does not name");
		} catch (PkiException expected) {
		}
	}
}
