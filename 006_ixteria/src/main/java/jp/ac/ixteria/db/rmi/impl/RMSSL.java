/*
 * Builds a TLSv1.2 SSLContext from PEM CA files, an optional PKCS12 server key, CRLs downloaded
 * from URLs kept in files, and an optional list of accepted client subject names. Each
 * X509TrustManager is wrapped in RMSSLTrustManager. After the standard chain check, the wrapper
 * rejects any chain certificate revoked by its issuer's CRL, and for clients it requires the leaf
 * subject to be on the list. CA certificates are loaded before CRLs because each CRL is verified
 * against the CA found by its issuer DN. The CA and CRL maps are static, so they are shared by
 * every instance.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * RMSSL として独自に信頼関係にある通信の認証．
 * SSL通信において，X.509証明書の検証をした上で，X.500 識別名をアプリケーションプログラムが確認する．
 * crl を別途URLから取得して確認する．
 */
public class RMSSL {
	/**
	 * The socket factories read this context after construction to get their socket factories.
	 */
	SSLContext ctx;
	/**
	 * Entries are compared exactly with the trimmed string form of the leaf certificate's subject
	 * X500Principal. This set is not in the OpenSSL-style form that getX509DN produces.
	 */
	Set<String> clientPrincipals = new HashSet<>();
	/**
	 * ファイルからパスフレーズを得る
	 * @param file ファイル
	 * @return パスフレーズ
	 * @throws IOException I/O関連の例外． とくに FileNotFoundException
	 */
	public static char[] readPassphrase(File file) throws IOException {
		BufferedReader sin = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		// A single read of at most 1024 chars, so a longer passphrase is cut short.
		int len = sin.read(buf, 0, buf.length);
		sin.close();
		// Only one trailing '\n' is dropped; for example "abc\n" gives len 4 and then 3. A
		// preceding '\r' would be kept.
		if(buf[len-1]=='\n') len--;
		char[] passphrase = new char[len];
		System.arraycopy(buf, 0, passphrase, 0, len);
		return passphrase;
	}
	/**
	 * 信頼リソースを確認して準備する
	 * @param caPEM 証明書（CA）リスト
	 * @param serverPKCS12 サーバー証明書
	 * @param serverPassphrase サーバー証明書のパスフレーズ
	 * @param crlURLs CRL URL
	 * @param clientPrincipals 信頼クライアントリスト
	 * @throws NoSuchProviderException プロパイダー関連の例外
	 * @throws NoSuchAlgorithmException アルゴリズム関連の例外
	 * @throws KeyManagementException キー関連の例外
	 * @throws KeyStoreException キー関連の例外
	 * @throws UnrecoverableKeyException キー関連の例外
	 * @throws CertificateException 証明書関連の例外
	 * @throws CRLException CRL関連の例外
	 * @throws IOException I/O関連の例外． とくに FileNotFoundException
	 */
	public RMSSL(File[] caPEM, File serverPKCS12, char[] serverPassphrase, File[] crlURLs, File clientPrincipals) throws NoSuchProviderException,NoSuchAlgorithmException,KeyManagementException,KeyStoreException,UnrecoverableKeyException,CertificateException,CRLException,IOException {
		// 信頼および資格確認のマネージャー
		KeyManagerFactory kmf = null;
		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		// Seeds the generator with 20 bytes from its own seed source.
		secureRandom.setSeed(secureRandom.generateSeed(20));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		// 鍵ストア
		KeyStore tks = KeyStore.getInstance("JKS");
		// Loading with nulls creates an empty keystore, which must happen before
		// setCertificateEntry can be used.
		tks.load(null,null);
		// 有効なCAリスト
		// PEM：CAとIntermediate
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		int n = 0;
		for(File f: caPEM){
			try {
				InputStream is;
				X509Certificate cacert = (X509Certificate)cf.generateCertificate(is=new FileInputStream(f));
				is.close();
				// Aliases run ROOT1, ROOT2 and so on, counting only files that could be opened,
				// since missing files are skipped before n increments.
				tks.setCertificateEntry("ROOT"+(++n), cacert);
				// Keyed by OpenSSL-style subject DN, so a later CA with the same DN replaces an
				// earlier one here.
				m_CACerts.put(getSubjectX509DN(cacert), cacert);
			} catch(FileNotFoundException e){}
		}
		// Initialized only after all CA entries are added, so the trust managers see the full CA
		// set.
		tmf.init(tks);
		// Without both the file and the passphrase, kmf stays null and null is passed as the key
		// managers to ctx.init.
		if (serverPKCS12 != null && serverPassphrase != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12","SunJSSE");
			InputStream is;
			ks.load(is=new FileInputStream(serverPKCS12), serverPassphrase);
			is.close();
			// 資格確認
			kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, serverPassphrase);
		}
		// カスタマイズする
		TrustManager[] tm = tmf.getTrustManagers();
		TrustManager[] tm2 = new TrustManager[tm.length];
		for(int i=0;i<tm.length;i++){
			// Non-X509 trust managers are passed through unchanged.
			tm2[i] = tm[i] instanceof X509TrustManager ? new RMSSLTrustManager(this, (X509TrustManager)tm[i]) : tm[i];
		}
		// SSLContextを初期化
		ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf!=null?kmf.getKeyManagers():null, tm2, secureRandom);
		// CRLの動的なURLからのダウンロードがある場合
		for(File f: crlURLs){
			try {
				BufferedReader r = new BufferedReader(new FileReader(f));
				// Only the first line of each file is used, as the CRL URL.
				String url = r.readLine();
				r.close();
				InputStream is;
				X509CRL crl = (X509CRL)cf.generateCRL(is=new URL(url).openStream());
				is.close();
				X509Certificate issuer = m_CACerts.get(getIssuerX509DN(crl));
				// A CRL whose issuer DN matches no loaded CA aborts the constructor. Only
				// FileNotFoundException is swallowed in this loop.
				if (issuer == null) throw new CRLException("No root certificate for CRL issuer.");
				try {
					crl.verify(issuer.getPublicKey());
				} catch(InvalidKeyException|SignatureException e){
					throw new CRLException(e);
				}
				// Stored by issuer DN, which is the same key getCRL builds from a certificate's
				// issuer.
				m_CRLs.put(getIssuerX509DN(crl), crl);
			} catch(FileNotFoundException e){}
		}
		if (clientPrincipals != null) {
			BufferedReader br = new BufferedReader(new FileReader(clientPrincipals));
			String cl;
			while ((cl=br.readLine())!=null) this.clientPrincipals.add(cl.trim());
			br.close();
		}
	}
	private static Map<String, X509Certificate> m_CACerts = new HashMap<>();
	private static Map<String, X509CRL> m_CRLs = new HashMap<>();
	/**
	 * X509Certificateに関するCRLを取得する
	 * @param c X509Certificate
	 * @return CRL
	 */
	public X509CRL getCRL(X509Certificate c){
		// Returns the CRL issued by this certificate's issuer, or null if none was loaded, in
		// which case no revocation check is made.
		return m_CRLs.get(getIssuerX509DN(c));
	}
	static class RMSSLTrustManager implements X509TrustManager {
		RMSSL rmssl;
		X509TrustManager tmf;
		RMSSLTrustManager(RMSSL rs, X509TrustManager t){
			rmssl = rs;
			tmf = t;
		}
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// 証明書と認証確認と，crlとclient principalsの確認．
			tmf.checkClientTrusted(chain, authType);
			// Revoke given Certificate and/or Intermediate
			for(X509Certificate c: chain){
				X509CRL crl = rmssl.getCRL(c);
				// Every certificate in the chain is checked, so a revoked intermediate rejects the
				// chain as well as a revoked leaf.
				if (crl != null && crl.isRevoked(c)) {
					throw new CertificateException("Certificate is revoked.");
				}
			}
			// Only the leaf, chain[0], is matched against the accepted client list. An empty chain
			// skips this check.
			if (chain.length > 0 && !rmssl.clientPrincipals.contains(chain[0].getSubjectX500Principal().toString().trim())) {
				throw new CertificateException("Client is not acceptable: \"" + chain[0].getSubjectX500Principal().toString().trim()+"\"");
			}
		}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Servers get the same revocation check but no principal list.
			tmf.checkServerTrusted(chain, authType);
			// Revoke given Certificate, Intermediate
			for(X509Certificate c: chain){
				X509CRL crl = rmssl.getCRL(c);
				if (crl != null && crl.isRevoked(c)) {
					throw new CertificateException("Certificate is revoked.");
				}
			}
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tmf.getAcceptedIssuers();
		}
	}
	/**
	 * OpenSSL形式D.Nを作り出す
	 * @param prin X500Principal
	 * @return DN
	 */
	public static String getX509DN(X500Principal prin){
		String dn = prin.toString();
		// Renames the EMAILADDRESS attribute to OpenSSL's emailAddress spelling.
		dn = dn.replaceAll("EMAILADDRESS=", "emailAddress=");
		String[] field = dn.split(", ");
		dn = "";
		// The fields are reversed into slash form; for example "CN=a, O=b, C=JP" becomes
		// "/C=JP/O=b/CN=a".
		for (int i=field.length-1;i>=0;i--) {
			dn += "/" + field[i];
		}
		return dn;
	}
	/**
	 * OpenSSL形式D.Nを作り出す
	 * @param x509cert X509Certificate
	 * @return DN of Issuer
	 */
	public static String getIssuerX509DN(X509Certificate x509cert){
		X500Principal prin = x509cert.getIssuerX500Principal();
		return getX509DN(prin);
	}
	/**
	 * OpenSSL形式D.Nを作り出す
	 * @param x509cert X509Certificate
	 * @return DN of Subject
	 */
	public static String getSubjectX509DN(X509Certificate x509cert){
		X500Principal prin = x509cert.getSubjectX500Principal();
		return getX509DN(prin);
	}
	/**
	 * OpenSSL形式D.Nを作り出す
	 * @param x509crl X509CRL
	 * @return DN of Issuer
	 */
	public static String getIssuerX509DN(X509CRL x509crl){
		X500Principal prin = x509crl.getIssuerX500Principal();
		return getX509DN(prin);
	}
}
