package com.lorrevex.cloudjdbc.coreutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JWTGeneratorTest {

	@Test
	void signsATokenThatVerifiesWithTheCertificate(@TempDir Path dir) throws Exception {
		File store = dir.resolve("login.p12").toFile();
		// keytool makes a throwaway 2048-bit RSA pair and a self-signed certificate, so the token
		// can be checked against a real certificate.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "login",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=login", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "changeit".toCharArray());
		PrivateKey key = (PrivateKey) ks.getKey("login", "changeit".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("login");

		// The third argument here is the private key and the fourth the certificate, both as PEM.
		// The UUID lands under a claim named after the issuer.
		String token = new JWTGenerator().generateToken("FenveNex", "casey", pem("PRIVATE KEY", key.getEncoded()),
				pem("CERTIFICATE", cert.getEncoded()), "uuid-7", "fp-9");

		String[] parts = token.split("\\.");
		assertEquals(3, parts.length);
		Signature check = Signature.getInstance("SHA256withRSA");
		check.initVerify(cert.getPublicKey());
		// The signature covers "header.payload" as ASCII, and RS256 verifies as SHA256withRSA.
		check.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(check.verify(Base64.getUrlDecoder().decode(parts[2])));

		JsonObject header = json(parts[0]);
		assertEquals("RS256", header.getString("alg"));
		assertEquals("JWT", header.getString("typ"));
		// x5t is the unpadded base64url SHA-1 of the certificate's DER bytes.
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
				header.getString("x5t"));
		JsonObject claims = json(parts[1]);
		assertEquals("FenveNex", claims.getString("iss"));
		assertEquals("casey", claims.getString("prn"));
		assertEquals("uuid-7", claims.getString("FenveNex"));
		assertEquals("fp-9", claims.getString("cert"));
		// The token lives one hour: exp minus iat is 3600 seconds.
		assertEquals(3600, claims.getJsonNumber("exp").longValue() - claims.getJsonNumber("iat").longValue());
	}

	private static String pem(String type, byte[] der) {
		// MIME encoding breaks the Base64 into 76-character lines, as PEM text is written.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	private static JsonObject json(String part) {
		return Json.createReader(new StringReader(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8))).readObject();
	}
}
