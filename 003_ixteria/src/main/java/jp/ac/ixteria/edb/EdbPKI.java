/*
 * Keeps the process-wide PKI state in static fields: two built-in root CA certificates and an
 * optional extra root, their CRLs, a trust manager factory, an optional client key manager, and a
 * TLS context that also becomes the default HttpsURLConnection socket factory. initialize fills
 * this state, and checkValidate, generateRSAKeyPair and generateCertificateRequest call it lazily,
 * with no key store, when it has not run yet. Certificates and CRLs are matched to their CA by DN
 * strings built by getX509DN, so the CA map and the CRL map share one key format. Certificate
 * requests are built by a class loaded at run time from a remote jar and called through
 * reflection, while the remaining helpers write PKCS#12 files, format DNs and infer a
 * certificate's generation.
 */
package jp.ac.ixteria.edb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.tuple.EdbInethost;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPersonification;

/** EdbPKI
 * 
 * EDB公開鍵基盤関連
 */
public class EdbPKI {

	//////////////////////////////////////////////////////////////////////////
	//初期化
	public static String certificate2pem(EDB edb, String certificate) {
		// Keeps the text between the BEGIN and END markers and turns each whitespace character
		// into a newline, so " AAA BBB " becomes "\nAAA\nBBB\n" between the markers; two adjacent
		// spaces give two newlines. The END marker must be present: otherwise to is -1 and
		// substring throws. Without the BEGIN marker, from becomes -1+27=26 and the body is taken
		// from character 26.
		String prefix = "-----BEGIN CERTIFICATE-----", postfix = "-----END CERTIFICATE-----";
		int from = certificate.indexOf(prefix)+prefix.length(), to = certificate.indexOf(postfix);
		String cert = prefix + certificate.substring(from, to).replaceAll("\\s", "\n") + postfix;
		return cert;
	}

	/**
	 * Returns null when parsing fails, after tracing the cause; an exception from certificate2pem
	 * is thrown before the try block, so it reaches the caller.
	 */
	public static X509Certificate generateX509Certificate(EDB edb, String certificate) {
		String cert = certificate2pem(edb, certificate);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert.getBytes()));
		} catch(Exception ex) {
			edb.trace(ex);
		}
		return null;
	}
	
	/**
	 * Set at the very start of initialize, before any step can fail, so the lazy calls elsewhere
	 * never run initialize a second time, even after a failed attempt.
	 */
	private static boolean initialized = false;
	private static TrustManagerFactory edbpkiTMF = null;
	private static KeyManagerFactory edbpkiKMF = null;
	private static X509Certificate edbpkiCACert = null;
	private static X509Certificate edbpkiCACert2nd = null;
	/**
	 * Keyed by the subject DN of each root; lookups use the issuer DN of a certificate or CRL,
	 * which matches because both strings come from getX509DN.
	 */
	private static Map<String,X509Certificate> m_edbpkiCACert = new HashMap<String,X509Certificate>();
	private static X509CRL edbpkiCRL = null;
	private static X509CRL edbpkiCRL2nd = null;
	/**
	 * Keyed by CRL issuer DN; checkValidate looks a certificate's issuer DN up here, so each root
	 * needs a CRL under its own DN.
	 */
	private static Map<String,X509CRL> m_edbpkiCRL = new HashMap<String,X509CRL>();
	private static SSLContext edbpkiSSLCtx = null;
	private static SecureRandom secureRandom;

	/**
	 * The roots must be in m_edbpkiCACert before the CRLs are read, because verifyCRL finds the
	 * signing CA there. Returns true only when every step passes, both CRL downloads included; on
	 * failure it traces the cause and returns false, leaving whatever fields were set so far.
	 */
	static boolean initialize(EDB edb, String pkcs12file, char[] passphrase) {
		initialized = true;
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
			// Seeds the generator with 20 bytes from its own seed source; this same instance feeds
			// the TLS context and RSA key generation.
			secureRandom.setSeed(secureRandom.generateSeed(20));
			edbpkiTMF = TrustManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("PKCS12", "SunJSSE"), tks = KeyStore.getInstance("JKS");
			// A key store must be loaded before entries can be added; loading with null creates an
			// empty in-memory trust store.
			tks.load(null, null);
			// A client key is loaded only when both the file and the passphrase are given;
			// otherwise edbpkiKMF stays as it is and, when null, the TLS context below gets no key
			// managers.
			if(pkcs12file!=null && passphrase!=null) {
				edbpkiKMF = KeyManagerFactory.getInstance("SunX509");
				// The same passphrase opens the store and recovers the private key.
				ks.load(new FileInputStream(pkcs12file), passphrase);
				edbpkiKMF.init(ks, passphrase);
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream is;
			//一世代目ルート認証局
			edbpkiCACert = (X509Certificate)cf.generateCertificate(is = new ByteArrayInputStream(
								(
								"-----BEGIN CERTIFICATE-----\n"+
								"MIIFdzCCBF+gAwIBAgIBADANBgkqhkiG9w0BAQUFADCBxDELMAkGA1UEBhMCSlAx\n"+
								"EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"+
								"BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"+
								"MSUwIwYDVQQDExxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZI\n"+
								"hvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMDUwMjA5\n"+
								"MDk0NjQyWhcNMTUwMjA3MDk0NjQyWjCBxDELMAkGA1UEBhMCSlAxEjAQBgNVBAgT\n"+
								"CVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoTG1Ro\n"+
								"ZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSUwIwYDVQQD\n"+
								"Exxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcNAQkBFh5l\n"+
								"ZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggEiMA0GCSqGSIb3DQEBAQUA\n"+
								"A4IBDwAwggEKAoIBAQDT7JxPbUAEJYVh6lnzOAuMSU6L4XjUk7r9hCwfii9HCkxf\n"+
								"pai9GWKoBeN0RedhVVQZ7afDz3BMDDRfYjzwNmuq1Jo+VYWwjqhBVNlVihFnb8CI\n"+
								"OPKMguxd+jd9q2XYFEOpveY/Ioj76DafYsnQUOxW1KGAg9RWeKHLnFVZ6MeeqRDU\n"+
								"CtK/MkoBg27gs07dkDK8cvfaIcoDFjSZdTDuAHxqm72KD0j3nfeuvRdwcr5vmwUD\n"+
								"XtNDCA1z7AulVjbdimgIWlnX4HolG7Yc79E+HTXuCMAvXFpx53hnHE10VWHyryz9\n"+
								"vjxRaU+FOPJohTkGurgZQvLnzNUsufTwSWhF5ToPAgMBAAGjggFwMIIBbDAdBgNV\n"+
								"HQ4EFgQUhQTxECDurRiFjHzoBTdvANiHxMYwgfEGA1UdIwSB6TCB5oAUhQTxECDu\n"+
								"rRiFjHzoBTdvANiHxMahgcqkgccwgcQxCzAJBgNVBAYTAkpQMRIwEAYDVQQIEwlU\n"+
								"b2t1c2hpbWExFzAVBgNVBAcTDlRva3VzaGltYSBDaXR5MSQwIgYDVQQKExtUaGUg\n"+
								"VW5pdmVyc2l0eSBvZiBUb2t1c2hpbWExDDAKBgNVBAsTA0VEQjElMCMGA1UEAxMc\n"+
								"cm9vdC1jYS5kYi50b2t1c2hpbWEtdS5hYy5qcDEtMCsGCSqGSIb3DQEJARYeZWRi\n"+
								"LWFkbWluQGRiLnRva3VzaGltYS11LmFjLmpwggEAMAwGA1UdEwQFMAMBAf8wCwYD\n"+
								"VR0PBAQDAgEGMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHBzOi8vY2EuZGIudG9rdXNo\n"+
								"aW1hLXUuYWMuanAvY2EvY2VydC5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKPcuwTp\n"+
								"CGOa2EYO4I1PovLMBVfyQ69iMbr+8SJPApJOHYIteFBD1Y0wFyEuRpgEFvUuI80n\n"+
								"3of6M1fJ7GStolJlmB6wLgcmyGe4fyxEkT2Tuv3YtnB8kp6rd0K3vxzSsZ5Luo5P\n"+
								"GbvpxUrq/NETWLbMQNq7B0j7EisABQYWwXYzS/Yu3790v4IrOVvlayajkaNIbDfO\n"+
								"4d1sUpM/IQXWWcWWO9j+ppjVFR3NGfkIg4KczQyERwEKoDIC4B0wVLaMhLXd/b2x\n"+
								"VAuqd3zChTh7bQRUb2FyvzFT91JoGfJociGt6Il+EvHo+4A29Ky33Cvt/4abSjIT\n"+
								"3px51gZ27/bUDt8=\n"+
								"-----END CERTIFICATE-----"
								).getBytes()
								));
			is.close();
			// Each root gets a distinct alias (ROOT, ROOT2ND, ROOT-EXTRA), because setting an
			// existing alias would replace that entry.
			tks.setCertificateEntry("ROOT", edbpkiCACert);
			m_edbpkiCACert.put(getSubjectX509DN(edbpkiCACert), edbpkiCACert);
			
			//二世代目ルート認証局
			edbpkiCACert2nd = (X509Certificate)cf.generateCertificate(is = new ByteArrayInputStream(
								(
								"-----BEGIN CERTIFICATE-----\n"+
								"MIIHiDCCBXCgAwIBAgIBADANBgkqhkiG9w0BAQsFADCBxzELMAkGA1UEBhMCSlAx\n"+
								"EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"+
								"BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"+
								"MSgwJgYDVQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJ\n"+
								"KoZIhvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMTUx\n"+
								"MDE3MTMyNDQ5WhcNMzUxMDEyMTMyNDQ5WjCBxzELMAkGA1UEBhMCSlAxEjAQBgNV\n"+
								"BAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoT\n"+
								"G1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSgwJgYD\n"+
								"VQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcN\n"+
								"AQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggIiMA0GCSqGSIb3\n"+
								"DQEBAQUAA4ICDwAwggIKAoICAQC/SZqtdcUoZ1aeDGTYfQh05zTotIQhYm0ndR/a\n"+
								"Y3Pfhyqa05/icm2j805jmjl08qyPJNNL1vrdd2/iRLv6a1fUHtWikUg3ws2CZyc6\n"+
								"69iSMIdR3EB19BB5/NK5WtuzxrRfThBe/4GVUf5xiCKtKwz8cr4XeCPAm+v8mV+Z\n"+
								"OFr3o72HL6iGeXzwjeF574Ui91/iGinmwVbIKE+4QgzAbpfpX9vCpiJDbG1kAvik\n"+
								"gPNjTRv8yeErXsXa3dG1GZrYQ0yNdSXSWy0P/bjBbNGiuhrDKxW7hPzSWQocTMPJ\n"+
								"/3pccU0qBZd31XIWCpv0cbJvYGnzD8FdGr4Am6dx3Gc5PtDbDoEBQvOziSbhHpjJ\n"+
								"zify9bXg2knBJB+SeyHKaCQD8tS3MXHxl3Uvxb/qpQ8X83mAkrQqrgBC8RIyyb53\n"+
								"O9WJrvQX+shXUcDe3a2gJp44Rhm2FzVMLzgwqjBECzlzDEs5lo5W3e071+JyXAET\n"+
								"7QPROP7lMkqLGPqwb2mY+BRrPAB3PoehkqfTEaOPPWtgE4FOkITvS6nZNLj8eTWt\n"+
								"/5W6NKK4SFMZ05I6NzghLh38umZKcaz/EQ04XiBb2rNKTDdmNJDGDMgYABXV/r5O\n"+
								"Xile9yc0b4Ur7laYa0iEO0E1mIkINGmhUCMFcLr8pMS/re19yfn00sua9Q/ERuL4\n"+
								"R/XJAwIDAQABo4IBezCCAXcwHQYDVR0OBBYEFLeQKQ7UzA8txF9bip+YQ50aZHzU\n"+
								"MIH0BgNVHSMEgewwgemAFLeQKQ7UzA8txF9bip+YQ50aZHzUoYHNpIHKMIHHMQsw\n"+
								"CQYDVQQGEwJKUDESMBAGA1UECBMJVG9rdXNoaW1hMRcwFQYDVQQHEw5Ub2t1c2hp\n"+
								"bWEgQ2l0eTEkMCIGA1UEChMbVGhlIFVuaXZlcnNpdHkgb2YgVG9rdXNoaW1hMQww\n"+
								"CgYDVQQLEwNFREIxKDAmBgNVBAMTH3Jvb3QybmQtY2EuZGIudG9rdXNoaW1hLXUu\n"+
								"YWMuanAxLTArBgkqhkiG9w0BCQEWHmVkYi1hZG1pbkBkYi50b2t1c2hpbWEtdS5h\n"+
								"Yy5qcIIBADAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjA+BgNVHR8E\n"+
								"NzA1MDOgMaAvhi1odHRwOi8vY2EuZGIudG9rdXNoaW1hLXUuYWMuanAvY2EvY2Vy\n"+
								"dDJuZC5jcmwwDQYJKoZIhvcNAQELBQADggIBAB+plM6fgRmQrmHFBN9K0DA5iq4R\n"+
								"Zu/EYaUYuP7GESNPlva+Pg7Z082HLjRgG5EjeunzhccAJYxS4depCcdkVWYHDZaH\n"+
								"w50JsYVNJR6Q4FpIqmFvNWi89X6y8zBQ2ayV603uIhqrgYLxlRA3JWQKL/3+w91Q\n"+
								"n2gwkE9uB51ekElgc0TlS+k2o8f3qlBNuI3hs/Fj0vnX8qi8uE3UHXtLrfOMSA/F\n"+
								"6/y7Bz5cpr2h2u5FEMlKtwj1Hj64uSWFjRh4ggDHcn0/49pOcPRtUdMK8RuHsLS/\n"+
								"da2aP1Ox4LAyStmzqvyftUidcr5JkVZDXhgmNWXWG+SprDOuQaADuYcA/fbf4Bj7\n"+
								"riPnVmpLOE2PrScfHg2aX5IPizSdzN1Q7vtQsEOStJay5lh5jCkGCGRrewhm2ZY3\n"+
								"cliK7OkjzeBVwl6a7cep1okvbim4k3vgypfBzGXJb6RAWjYScFHCoU/Ug3zWyaAq\n"+
								"/hicXxXedF1jWZW2cCsj6IlXaSVXJOc7KEFj4YMSx9Gl9+PClHgZjc7VYw9EAGxV\n"+
								"1Rxtq6ZKzxjV3QDTCQazYmzyj73UrGedYTnI3OG4p/Q/JwFINTGyV9XIKD/ZeFn6\n"+
								"pjAUqIBc/bYQNWI2ZYbkd5pSgrnuGM/7rpO1486YI0uaNtJw+FwNQdr4vVmX/wmA\n"+
								"ZTSg+Z9PZ+5z3ocg\n"+
								"-----END CERTIFICATE-----"
								).getBytes()
								));
			is.close();
			tks.setCertificateEntry("ROOT2ND", edbpkiCACert2nd);
			m_edbpkiCACert.put(getSubjectX509DN(edbpkiCACert2nd), edbpkiCACert2nd);

			//追加のルート認証局 (system property edb.pki.root: a certificate file or URL)
			String extraRoot = System.getProperty("edb.pki.root");
			// A value containing "://" is opened as a URL, any other value as a local file path.
			// If this root's DN equals one already loaded, the map entry is replaced, but its
			// trust store entry is added alongside.
			if(extraRoot!=null) {
				X509Certificate edbpkiCACertExtra = (X509Certificate)cf.generateCertificate(is = extraRoot.contains("://") ? new URI(extraRoot).toURL().openStream() : new FileInputStream(extraRoot));
				is.close();
				tks.setCertificateEntry("ROOT-EXTRA", edbpkiCACertExtra);
				m_edbpkiCACert.put(getSubjectX509DN(edbpkiCACertExtra), edbpkiCACertExtra);
			}
			
			//認証局証明書を設定
			edbpkiTMF.init(tks);
			edbpkiSSLCtx = SSLContext.getInstance("TLSv1.2");
			if(edbpkiKMF!=null) edbpkiSSLCtx.init(edbpkiKMF.getKeyManagers(), edbpkiTMF.getTrustManagers(), secureRandom);
			else edbpkiSSLCtx.init(null, edbpkiTMF.getTrustManagers(), secureRandom);
			// Changes the default for every HttpsURLConnection opened later in this JVM that does
			// not set its own factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(edbpkiSSLCtx.getSocketFactory());
			//CRLをセット
			edbpkiCRL = (X509CRL)cf.generateCRL(is = new URI(System.getProperty("edb.pki.crl", "http://ca.edb.example/ca/cert.crl")).toURL().openStream());
			is.close();
			verifyCRL(edbpkiCRL);
			m_edbpkiCRL.put(getIssuerX509DN(edbpkiCRL), edbpkiCRL);
			edbpkiCRL2nd = (X509CRL)cf.generateCRL(is = new URI(System.getProperty("edb.pki.crl2nd", "http://ca.edb.example/ca/cert2nd.crl")).toURL().openStream());
			is.close();
			verifyCRL(edbpkiCRL2nd);
			// If both CRLs name the same issuer, the second replaces the first in the map.
			m_edbpkiCRL.put(getIssuerX509DN(edbpkiCRL2nd), edbpkiCRL2nd);
			return true;
		} catch (NoSuchAlgorithmException | CRLException | KeyManagementException| KeyStoreException | CertificateException | UnrecoverableKeyException | NoSuchProviderException | InvalidKeyException | SignatureException | URISyntaxException | IOException ex) {
			edb.traceAlert(ex);
		}
		return false;
	}

	/**
	 * Checks the CRL's signature against the public key of the root whose subject DN equals the
	 * CRL issuer DN; an issuer with no matching root is rejected with CRLException.
	 */
	private static void verifyCRL(X509CRL crl) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		X509Certificate cacert = m_edbpkiCACert.get(getIssuerX509DN(crl));
		if(cacert==null) throw new CRLException("Unknown CRL issuer: "+getIssuerX509DN(crl));
		crl.verify(cacert.getPublicKey());
	}
	
	/**
	 * Needs initialize to have got past creating the TLS context; before that edbpkiSSLCtx is null
	 * and this call throws NullPointerException.
	 */
	public static SSLSocketFactory createSSLSocketFactory() {
		return edbpkiSSLCtx.getSocketFactory();
	}
	
	//////////////////////////////////////////////////////////////////////////
	//ユーザ証明書の検証
	public static boolean checkValidate(EDB edb, X509Certificate certificate){
		// Collects messages from the three-argument overload in memory and traces them in finally,
		// after the result is computed, and only when some text was written. The PrintWriter is
		// closed first, but the StringWriter buffer can still be read.
		StringWriter sw = new StringWriter();
		try(PrintWriter pw = new PrintWriter(sw)) { 
			return checkValidate(edb, certificate, pw);
		} finally {
			StringBuffer sb = sw.getBuffer();
			if(TextUtility.textIsValid(sb)) edb.trace(sb);
		}
	}
	/**
	 * Steps run in order: validity dates, lazy initialization, signature by a loaded root, CRL
	 * presence and revocation, then the JSSE trust manager. Each failure writes its reason to err
	 * where one exists and returns false. The dates are checked before initializing, so an expired
	 * certificate is rejected without loading anything.
	 */
	public static boolean checkValidate(EDB edb, X509Certificate certificate, PrintWriter err){
		try {
			certificate.checkValidity();
			// The result of initialize is ignored here; a failed setup shows up as the null checks
			// below.
			if(!initialized) initialize(edb,null,null);
		} catch(CertificateExpiredException | CertificateNotYetValidException ex) {
			err.println(getSubjectX509DN(certificate)+":"+ex);
			return false;
		} catch(Exception ex) {
			err.println(ex);
			return false;
		}
		if(edbpkiTMF==null) return false;
		//検証できる認証局証明書を探す
		X509Certificate cacert = m_edbpkiCACert.get(getIssuerX509DN(certificate));
		if(cacert==null) return false;
		//検証
		try {
			certificate.verify(cacert.getPublicKey());
		} catch(Exception ex) {
			err.println(ex);
			return false;
		}
		//検証できるCRLを探す
		X509CRL crl = m_edbpkiCRL.get(getIssuerX509DN(certificate));
		// A missing CRL counts as failure. For example, a root added through edb.pki.root has no
		// CRL loaded, so its certificates always stop here unless its DN matches one of the two
		// CRL issuers.
		if(crl==null) return false;
		if(crl!=null) if(crl.isRevoked(certificate)) return false;
		TrustManager[] tms = edbpkiTMF.getTrustManagers();
		if(tms==null||tms.length==0) return false;
		// A certificate is accepted when any X509TrustManager accepts it either as a client or as
		// a server chain, with auth type "RSA". Both errors are printed only when both checks fail
		// for that manager.
		for(int i = 0; i < tms.length; i++) {
			if(tms[i] instanceof X509TrustManager) {
				X509TrustManager tm = (X509TrustManager)tms[i];
				Exception ex1 = null, ex2 = null;
				try {
					tm.checkClientTrusted(new X509Certificate[]{certificate}, "RSA");
					return true;
				} catch(Exception ex) {
					ex1 = ex;
				}
				try {
					tm.checkServerTrusted(new X509Certificate[]{certificate}, "RSA");
					return true;
				} catch(Exception ex) {
					ex2 = ex;
				}
				if(ex1!=null) err.println(ex1);
				if(ex2!=null) err.println(ex2);
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	//RSA鍵生成
	public static KeyPair generateRSAKeyPair(EDB edb, int generation) {
		// Initializes first so that secureRandom is set before it is used below.
		if(!initialized) initialize(edb, null, null);
		KeyPair kp = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			int bits = 2048;
			// Generation 2 or above gives 4096-bit keys, and anything lower, such as 1 or 0, gives
			// 2048 bits; F4 is the public exponent 65537. Returns null if generation fails.
			if(generation>=2) bits = 4096;
			RSAKeyGenParameterSpec kgps = new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4);
			kpg.initialize(kgps, secureRandom);
			kp = kpg.genKeyPair();
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
			edb.traceAlert(ex);
		}
		return kp;
	}

	//////////////////////////////////////////////////////////////////////////
	//証明書要求作成
	
	//証明書印刷番号生成
	public static String getCommonName(EdbTuple subject) {
		// Persons and personifications map to "S" followed by the eid, for example eid 123 gives
		// "S123", and hosts map to their FQDN. Null or any other type gives "", which makes
		// generateCertificateRequest return null.
		if(subject==null) return "";
		if(subject instanceof EdbPerson) return "S"+subject.eid();
		else if(subject instanceof EdbPersonification) return "S"+subject.eid();
		else if(subject instanceof EdbInethost) return ((EdbInethost)subject).getFQDN();
		else return "";
	}

	/**
	 * Cached across calls once loaded; if both jars fail to load it stays null, and the load is
	 * tried again on the next call.
	 */
	private static Class<?> edbPkix_Class = null;
	public static String generateCertificateRequest(EDB edb, int generation, EdbTuple subject, KeyPair kp) {
		if(!initialized) initialize(edb, null, null);
		String cn = getCommonName(subject);
		if(!TextUtility.textIsValid(cn)) return null;
		// Tries the first jar and falls back to the second only when the class could not be loaded
		// from the first.
		if(edbPkix_Class==null) {
			try {
				System.err.println("Try to load "+EdbPKIXJAR);
				URLClassLoader ucl = URLClassLoader.newInstance(new URL[]{new URI(EdbPKIXJAR).toURL()});
				edbPkix_Class = ucl.loadClass(EdbPKIXClassName);
			} catch(ClassNotFoundException|URISyntaxException|MalformedURLException ex) { System.err.println(ex); }
			if(edbPkix_Class==null) try {
				System.err.println("Try to load "+EdbPKIXJAR_signed);
				URLClassLoader ucl = URLClassLoader.newInstance(new URL[]{new URI(EdbPKIXJAR_signed).toURL()});
				edbPkix_Class = ucl.loadClass(EdbPKIXClassName);
			} catch(ClassNotFoundException|URISyntaxException|MalformedURLException ex) { System.err.println(ex); }
		}
		if(edbPkix_Class!=null) {
			try {
				// The target must be a public static method taking (String, KeyPair), since it is
				// invoked with a null instance. Any result that is not a String yields null.
				Method m = edbPkix_Class.getMethod("generateCertificateRequest", String.class, KeyPair.class);
				Object obj = m.invoke(null, cn, kp);
				if(obj==null||!(obj instanceof String)) return null;
				return (String)obj;
			} catch(NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
				edb.traceAlert(ex);
			}
		}
		return null;
	}
	private final static String EdbPKIXClassName = "jp.ac.ixteria.db.app.EdbPKIX";
	private final static String EdbPKIXJAR =        "jar:https://cms.edb.example/dist/EDB/Java/EdbPKIX/EdbPKIX.jar!/";
	private final static String EdbPKIXJAR_signed = "jar:https://cms.edb.example/dist/EDB/Java/EdbPKIX/EdbPKIX-signed.jar!/";

	//////////////////////////////////////////////////////////////////////////
	//PKCS#12ファイルの生成
	public static boolean storePKCS12(EDB edb, int generation, File file, char[] password, String alias, X509Certificate mycert, KeyPair kp) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", "SunJSSE");
			ks.load(null, null);
			ks.setKeyEntry(alias, kp.getPrivate(), password, new X509Certificate[]{mycert});
			ks.store(new FileOutputStream(file), password);
		} catch(NoSuchAlgorithmException | KeyStoreException | CertificateException | NoSuchProviderException | IOException ex) {
			edb.traceAlert(ex);
			return false;
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	//EDB側からの操作
	public static EdbColumn getCertificateColumn(EdbTuple tuple) {
		if(tuple==null) return null;
		return tuple.getTable().getCertificateColumn();
	}
	public static String getCertificatePEM(EdbTuple tuple) {
		// Returns null for a null tuple or empty certificate text; otherwise the text is rewrapped
		// by certificate2pem.
		if(tuple==null) return null;
		String cert = tuple.getCertificate();
		if(TextUtility.textIsValid(cert)) return certificate2pem(tuple.getEDB(), cert);
		else return null;
	}

	//////////////////////////////////////////////////////////////////////////
	//X500Principal
	public static String getX509DN(X500Principal prin) {
		// The principal's string lists attributes from most specific to least, separated by ", ";
		// they are reversed and joined with "/". For example, "CN=h, OU=EDB, C=JP" becomes
		// "/C=JP/OU=EDB/CN=h". An attribute value that itself contains ", " is split as well.
		String dn = prin.toString();
		dn = dn.replaceAll("EMAILADDRESS=","emailAddress=");
		String[] field = dn.split(", ");
		dn = "";
		for(int i=field.length-1;i>=0;--i) {
			dn+="/"+field[i];
		}
		return dn;
	}
	public static String getIssuerX509DN(X509Certificate x509cert) {
		return getX509DN(x509cert.getIssuerX500Principal());
	}
	public static String getSubjectX509DN(X509Certificate x509cert) {
		return getX509DN(x509cert.getSubjectX500Principal());
	}
	public static String getIssuerX509DN(X509CRL x509crl) {
		return getX509DN(x509crl.getIssuerX500Principal());
	}
	
	//////////////////////////////////////////////////////////////////////////
	//証明書世代
	public static int getCertificateGeneration(X509Certificate x509cert) {
		// Matches substrings of the issuer string: the first root's name gives 1, the second
		// root's gives 2, and anything else gives 0. The first test cannot match the second root's
		// name, because that name has "2nd" between "root" and "-ca".
		String issuer = x509cert.getIssuerX500Principal().toString();
		if(issuer.indexOf("root-ca.edb.example")>=0) return 1;
		if(issuer.indexOf("root2nd-ca.edb.example")>=0) return 2;
		return 0;
	}
	public static int getCertificateGeneration(EDB edb, String cert) {
		// generateX509Certificate returns null on unparsable text, and the overload then throws
		// NullPointerException.
		return getCertificateGeneration(generateX509Certificate(edb, cert));
	}

}
