/*
 * Builds a TLS 1.2 socket factory that trusts only the Base64 root certificates passed in, and
 * adds a revocation check against CRLs fetched when the object is built. The constructor loads the
 * roots into an in-memory key store and into a map keyed by DN. It then wraps each X509 trust
 * manager in ExtSSLHandlerTrustManager, and finally downloads, verifies and stores each CRL by
 * issuer DN. During a handshake the wrapper first lets the standard manager validate the chain,
 * then asks getCRL for each certificate's issuer CRL. Every DN key comes from getX509DN, so stores
 * and lookups must keep that one format.
 */
package jp.ac.ixteria.db.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class ExtSSLHandler{
    /**
     * Initialised by the constructor; getSSLSocketFactory reads it afterwards.
     */
    SSLContext ctx;
    
    public ExtSSLHandler(String[] rootCerts,File[] crlURLs) throws NoSuchProviderException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, IOException{
        KeyManagerFactory kmf=null;
        
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(secureRandom.generateSeed(20));
        
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        
        // An empty JKS store created in memory by load(null, null); it receives only the root
        // certificates below, so the trust managers built from it trust nothing else.
        KeyStore tks = KeyStore.getInstance("JKS");
        tks.load(null, null);

	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	int n=0;
        // Entries rejected by TextUtility.textIsValid are skipped; each remaining string is
        // Base64-decoded and parsed as one X.509 certificate, and a parse failure throws
        // CertificateException out of the constructor.
        if(rootCerts!=null)
            for (String root:rootCerts)
                if(TextUtility.textIsValid(root))
                    try {
                    InputStream is;
                    X509Certificate cacert = (X509Certificate)cf.generateCertificate(is=new ByteArrayInputStream(Base64.decode(root)));
                    is.close();
                    
                    // Aliases are numbered only for accepted certificates, as ROOT1, ROOT2 and so
                    // on. m_CACerts is already initialised here because field initialisers run
                    // before the constructor body; it is keyed by subject DN, so two roots with
                    // the same subject leave only the later one in the map.
                    tks.setCertificateEntry("ROOT"+(++n), cacert);
                    m_CACerts.put(getSubjectX509DN(cacert), cacert);
                    
                } catch (FileNotFoundException e) {
                }
        
        
        
        // Called after every root is in the store, so the trust managers are built from the
        // complete set.
        tmf.init(tks);
        
        
        TrustManager tm[]=tmf.getTrustManagers();
        TrustManager tm2[]=new TrustManager[tm.length];
        // Each X509 trust manager is replaced by a wrapper that adds the CRL check; any other kind
        // is passed through unchanged.
        for(int i=0;i<tm.length;i++)
            tm2[i]=(tm[i] instanceof X509TrustManager)?(new ExtSSLHandlerTrustManager(this,(X509TrustManager)tm[i])):tm[i];
        
        ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init((kmf!=null)?kmf.getKeyManagers():null,tm2,secureRandom);
        
        
        // Each file holds a CRL URL on its first line, and the CRL is downloaded from it. A
        // missing file is skipped, but an unknown issuer, a bad signature or a passed nextUpdate
        // throws CRLException and aborts the constructor. Running after ctx.init still works
        // because the wrappers read m_CRLs through getCRL at handshake time.
        if(crlURLs!=null)
            for (File crlurl:crlURLs)
            try{
                BufferedReader r=new BufferedReader(new FileReader(crlurl));
                String url=r.readLine();
                r.close();
                InputStream is;
                X509CRL crl=(X509CRL)cf.generateCRL(is=new URL(url).openStream());
                is.close();
                // The issuer is matched only by DN string against the roots loaded above, so a CRL
                // is accepted only when it is signed by one of those roots.
                X509Certificate issuer=m_CACerts.get(getIssuerX509DN(crl));
                if(issuer==null)
                    throw new CRLException("No root certificate for CRL issuer.");
                try{
                    crl.verify(issuer.getPublicKey());
                }catch(InvalidKeyException e){
                    throw new CRLException(e);
                }catch(SignatureException e){
                    throw new CRLException(e);
                }
                if(crl.getNextUpdate()!=null&&crl.getNextUpdate().before(new Date()))
                    throw new CRLException("CRL is out of date.");
                // Stored under the same issuer-DN key that getCRL builds from a certificate, so a
                // later CRL from the same issuer replaces an earlier one.
                m_CRLs.put(getIssuerX509DN(crl),crl);
            } catch (FileNotFoundException e) {
            } 
    }

    public ExtSSLHandler(Collection<String> rootCerts,Collection<File> crlURLs) throws NoSuchProviderException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, IOException{
        // Turns each collection into an array but keeps null as null, so the main constructor
        // skips that input.
        this((rootCerts!=null)?rootCerts.toArray(new String[0]):null,(crlURLs!=null)?crlURLs.toArray(new File[0]):null);
    }
    
    public SSLSocketFactory getSSLSocketFactory() {
      return ctx.getSocketFactory();
    }

    /**
     * Decorates a standard X509 trust manager: the delegate's path validation runs first, then
     * each chain certificate is checked against the CRL stored for its issuer.
     */
    class ExtSSLHandlerTrustManager implements X509TrustManager{
        ExtSSLHandler extdbSSL;
        X509TrustManager tmf;
        
        ExtSSLHandlerTrustManager(ExtSSLHandler rs,X509TrustManager t){
            extdbSSL=rs;
            tmf=t;
        }
        
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try{
                tmf.checkClientTrusted(chain, authType);
            }   catch (CertificateException ex){
                // On failure the chain's subjects are written to stderr, and the original
                // exception is rethrown unchanged.
                for(X509Certificate c:chain){
                    System.err.println("ExtSSLHandlerTrustManager.checkClientTrusted:"+c.getSubjectX500Principal());
                }
                throw ex;
            }
            
            // A certificate whose issuer has no stored CRL gets no revocation check; one revoked
            // certificate anywhere in the chain fails the whole check.
            for(X509Certificate c:chain){
                X509CRL crl=extdbSSL.getCRL(c);
                if(crl!=null)
                    if(crl.isRevoked(c))
                        throw new CertificateException("Certificate is revoked.");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try{
                tmf.checkServerTrusted(chain, authType);
            }   catch (CertificateException ex){
                for(X509Certificate c:chain){
                    System.err.println("ExtSSLHandlerTrustManager.checkServerTrusted:"+c.getSubjectX500Principal());
                }
                throw ex;
            }
            
            for(X509Certificate c:chain){
                // Same revocation pass as for clients, run only after the delegate accepts the
                // chain.
                X509CRL crl=extdbSSL.getCRL(c);
                if(crl!=null)
                    if(crl.isRevoked(c))
                        throw new CertificateException("Certificate is revoked.");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return tmf.getAcceptedIssuers();
        }
        
    }


    /**
     * Reverses the principal's comma-separated string into a slash path after rewriting
     * EMAILADDRESS= as emailAddress=. For example, "CN=Root, O=Org, C=JP" becomes
     * "/C=JP/O=Org/CN=Root". These strings key both maps.
     */
    public String getX509DN(X500Principal prin){
        String dn=prin.toString();
        dn=dn.replaceAll("EMAILADDRESS=", "emailAddress="); 
        String[] field=dn.split(", ");
        dn="";
        for(int i=field.length-1;i>=0;i--)
            dn+="/"+field[i];
        return dn;
    }
    
    public String getIssuerX509DN(X509Certificate x509cert){
        return getX509DN(x509cert.getIssuerX500Principal());
    }
    public String getSubjectX509DN(X509Certificate x509cert){
        return getX509DN(x509cert.getSubjectX500Principal());
    }
    public String getIssuerX509DN(X509CRL x509crl){
        return getX509DN(x509crl.getIssuerX500Principal());
    }
    
    private Map<String,X509Certificate> m_CACerts=new HashMap<String,X509Certificate>();
    private Map<String,X509CRL> m_CRLs=new HashMap<String,X509CRL>();
    
    /**
     * Returns null when no CRL was loaded for the certificate's issuer DN, which the trust manager
     * treats as not revoked.
     */
    public X509CRL getCRL(X509Certificate c){
        return m_CRLs.get(getIssuerX509DN(c));
    }
    
}
