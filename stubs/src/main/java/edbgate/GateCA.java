/*
 * EDB gate stand-in: its certificate authority (BouncyCastle). Makes (or reuses) the CA key and
 * certificate in the PKI folder it is given, makes a fresh server key and certificate at each
 * start, keeps the CRL, signs PKCS#10 requests (CACERTSIGN), revokes the certificate a new one
 * replaces, and checks client certificates.
 */
package edbgate;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

final class GateCA {

	private static final String SIG = "SHA256withRSA";
	private static final long DAY = 86400000L;

	final File dir;
	private PrivateKey caKey;
	X509Certificate caCert;
	private KeyPair serverKeys;
	X509Certificate serverCert;
	private final Map<BigInteger, Long> revoked = new LinkedHashMap<>();
	private BigInteger serial;
	private byte[] crl;

	GateCA(File dir, String host) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		File keyFile = new File(dir, "ca.key"), certFile = new File(dir, "ca.crt");
		File serialFile = new File(dir, "serial");
		serial = serialFile.exists() ? new BigInteger(read(serialFile).trim(), 16) : BigInteger.ONE;
		if (keyFile.exists() && certFile.exists()) {
			caKey = (PrivateKey) readPEM(read(keyFile));
			caCert = (X509Certificate) readPEM(read(certFile));
		} else {
			KeyPair kp = rsa();
			X500Name name = new X500Name("C=JP,O=EDB gate stand-in,OU=EDB,CN=root2nd-ca.edb.example");
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, nextSerial(), new Date(now - DAY),
					new Date(now + 3650 * DAY), name, kp.getPublic());
			JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			b.addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(kp.getPublic()));
			caKey = kp.getPrivate();
			caCert = convert(b.build(signer(caKey)));
			write(keyFile, pem(caKey));
			write(certFile, pem(caCert));
		}
		File rf = new File(dir, "revoked.txt");
		if (rf.exists()) {
			for (String l : Files.readAllLines(rf.toPath(), StandardCharsets.UTF_8)) {
				String[] ss = l.trim().split("\\s+");
				if (ss.length == 2) {
					revoked.put(new BigInteger(ss[0], 16), Long.parseLong(ss[1]));
				}
			}
		}
		// The server's own key and certificate, made new at each start.
		serverKeys = rsa();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, nextSerial(), new Date(now - DAY),
				new Date(now + 365 * DAY), new X500Name("C=JP,O=EDB gate stand-in,OU=EDB,CN=" + host), serverKeys.getPublic());
		List<GeneralName> names = new ArrayList<>();
		names.add(new GeneralName(GeneralName.dNSName, host));
		names.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		serverCert = convert(b.build(signer(caKey)));
		makeCRL();
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, new SecureRandom());
		return g.generateKeyPair();
	}

	private static ContentSigner signer(PrivateKey k) throws Exception {
		return new JcaContentSignerBuilder(SIG).build(k);
	}

	private static X509Certificate convert(X509CertificateHolder h) throws CertificateException {
		return new JcaX509CertificateConverter().getCertificate(h);
	}

	private synchronized BigInteger nextSerial() throws IOException {
		BigInteger s = serial;
		serial = serial.add(BigInteger.ONE);
		write(new File(dir, "serial"), serial.toString(16) + "\n");
		return s;
	}

	/** The CRL (DER) as served over HTTP. */
	synchronized byte[] crl() {
		return crl;
	}

	private synchronized void makeCRL() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), now);
		b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		for (Map.Entry<BigInteger, Long> e : revoked.entrySet()) {
			b.addCRLEntry(e.getKey(), new Date(e.getValue() * 1000L), CRLReason.superseded);
		}
		crl = new JcaX509CRLConverter().getCRL(b.build(signer(caKey))).getEncoded();
	}

	synchronized void revoke(BigInteger s) throws Exception {
		if (revoked.containsKey(s)) {
			return;
		}
		revoked.put(s, System.currentTimeMillis() / 1000L);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<BigInteger, Long> e : revoked.entrySet()) {
			sb.append(e.getKey().toString(16)).append(' ').append(e.getValue()).append('\n');
		}
		write(new File(dir, "revoked.txt"), sb.toString());
		makeCRL();
	}

	/**
	 * Signs a PKCS#10 request (PEM, or base64 of the DER) whose common name must be cn. The
	 * certificate has the request's subject and key, for client authentication, for one year.
	 */
	X509Certificate sign(String request, String cn) throws Exception {
		String b64 = request.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(java.util.Base64.getDecoder().decode(b64));
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
			throw new IllegalArgumentException("the request's signature is not valid");
		}
		String rcn = commonName(req.getSubject());
		if (!cn.equals(rcn)) {
			throw new IllegalArgumentException("the request is for " + rcn + ", not " + cn);
		}
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				nextSerial(), new Date(now - DAY), new Date(now + 365 * DAY), req.getSubject(), req.getSubjectPublicKeyInfo());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		return convert(b.build(signer(caKey)));
	}

	static String commonName(X500Name n) {
		RDN[] cns = n.getRDNs(BCStyle.CN);
		return cns.length == 0 ? "" : IETFUtils.valueToString(cns[0].getFirst().getValue());
	}

	static String commonName(X509Certificate c) {
		return commonName(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()));
	}

	/** A certificate this CA issued, in its validity period and not revoked. */
	synchronized boolean isValid(X509Certificate c) {
		try {
			if (!c.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
				return false;
			}
			c.verify(caCert.getPublicKey());
			c.checkValidity();
			return !revoked.containsKey(c.getSerialNumber());
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The server's TLS context: its key and certificate chain; a client certificate is accepted at
	 * the handshake and judged afterwards (isValid), so that a connection without one, or with
	 * another, still gets an anonymous session.
	 */
	SSLContext serverContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "edbgate".toCharArray();
		ks.setKeyEntry("server", serverKeys.getPrivate(), pw, new X509Certificate[]{serverCert, caCert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("server side only");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[]{caCert};
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[]{tm}, new SecureRandom());
		return ctx;
	}

	//
	// PEM.
	//
	static String pem(Object o) throws IOException {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		return sw.toString();
	}

	private static Object readPEM(String s) throws Exception {
		try (PEMParser p = new PEMParser(new StringReader(s))) {
			Object o = p.readObject();
			if (o instanceof X509CertificateHolder) {
				return convert((X509CertificateHolder) o);
			}
			if (o instanceof PrivateKeyInfo) {
				return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
			}
			if (o instanceof org.bouncycastle.openssl.PEMKeyPair) {
				return new JcaPEMKeyConverter().getKeyPair((org.bouncycastle.openssl.PEMKeyPair) o).getPrivate();
			}
			throw new IOException("unexpected PEM object " + o);
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String s) throws IOException {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
