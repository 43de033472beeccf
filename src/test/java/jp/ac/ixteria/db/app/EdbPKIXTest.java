package jp.ac.ixteria.db.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

/**
 * EdbPKIX's certificate request as the CA reads it: PEM text of a PKCS#10 request for the CN,
 * signed with the key pair's private key.
 */
class EdbPKIXTest {

	@Test
	void requestIsPemParsedBackWithItsCommonName() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();

		String pem = EdbPKIX.generateCertificateRequest("S100002", kp);

		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pem);
		PKCS10CertificationRequest req;
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			// PEMParser turns a CERTIFICATE REQUEST block into a PKCS10CertificationRequest.
			req = (PKCS10CertificationRequest) parser.readObject();
		}
		assertEquals("S100002", IETFUtils.valueToString(req.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
		// Only the CN is passed in; generateCertificateRequest adds OU=EDB.
		assertEquals("EDB", IETFUtils.valueToString(req.getSubject().getRDNs(BCStyle.OU)[0].getFirst().getValue()));
		// Verifying with the public key shows the request was signed with the pair's private key.
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(kp.getPublic())));
	}
}
