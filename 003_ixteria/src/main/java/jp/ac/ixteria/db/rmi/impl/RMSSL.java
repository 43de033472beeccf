/*
 * Builds a TLS context from files. Root CA certificates form the trust store, and an optional
 * PKCS#12 file supplies the key pair. Each CRL file holds a URL from which a revocation list is
 * fetched and verified against a loaded root, and an optional clients file lists accepted subject
 * names. Every X509 trust manager from the platform is wrapped in RMSSLTrustManager. After the
 * normal chain check, the wrapper rejects revoked certificates and, on the client check, any peer
 * whose leaf subject is not listed. Roots and CRLs are kept in static maps keyed by slash-form DN
 * strings and shared JVM-wide, while the client list belongs to each instance.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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
 * SSL utility.
 *
 */
public class RMSSL {
    /**
     * The TLS 1.2 context built by the constructor; the socket factories read it directly.
     */
    SSLContext ctx;
    /**
     * Accepted subject names, compared with the trimmed X500Principal string of the leaf
     * certificate in checkClientTrusted.
     */
    Set<String> clientPrincipals = new HashSet<String>();
    
    /**
     * Reads at most 1024 characters in one read call and drops a single trailing newline. For
     * example, a file holding 'secret\n' yields the 6 characters 'secret'. A carriage return
     * before that newline is kept.
     */
    public static char[] readPassphrase(File file)
        throws IOException {
        BufferedReader sin = new BufferedReader(new FileReader(file));
        char[] buf = new char[1024];
        int len = sin.read(buf, 0, buf.length);
        sin.close();
        if(buf[len-1] == '\n') len--;
        char[] passphrase = new char[len];
        System.arraycopy(buf, 0, passphrase, 0, len);
        return passphrase;
    }

    public RMSSL(File[] rootFiles, File pkcs12file, char[] passphrase, File[] crlURLs, File clients)
        throws NoSuchProviderException,
               NoSuchAlgorithmException,
               KeyManagementException,
               KeyStoreException,
               UnrecoverableKeyException,
               CertificateException,
               CRLException,
               IOException {
        KeyStore ks = null;
        KeyStore tks = null;
        KeyManagerFactory kmf = null;
        // This generator is seeded explicitly with 20 bytes from generateSeed and is then given to
        // the SSL context as its random source.
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(secureRandom.generateSeed(20));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        X509Certificate cacert;
        tks = KeyStore.getInstance("JKS");
        tks.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int n = 0;
        // Each root file that exists is parsed as one X.509 certificate and stored under the alias
        // ROOT1, ROOT2 and so on, counting only loaded files. It is also indexed by subject DN for
        // the later CRL signature checks. A missing file is skipped silently, while a parse error
        // propagates.
        for(final File root: rootFiles) {
            try {
                InputStream is;
                cacert =
                    (X509Certificate)cf.generateCertificate(is=new FileInputStream(root));
                is.close();
                tks.setCertificateEntry("ROOT"+(++n), cacert);
                m_CACerts.put(RMSSL.getSubjectX509DN(cacert), cacert);
            }
            catch(FileNotFoundException ignore) {
            }
        }
        // The trust factory is initialized only after all roots are loaded. If no root file was
        // found, the trust store stays empty.
        tmf.init(tks);

        // Key managers are set only when both a key file and a passphrase are given; otherwise
        // this side presents no certificate. The same passphrase unlocks both the store and its
        // keys.
        if(pkcs12file != null && passphrase != null) {
            ks = KeyStore.getInstance("PKCS12", "SunJSSE");
            InputStream is;
            ks.load(is=new FileInputStream(pkcs12file), passphrase);
            is.close();
            kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, passphrase);
        }

        TrustManager[] tm = tmf.getTrustManagers();
        TrustManager[] tm2 = new TrustManager[tm.length];
        // Only X509 trust managers are wrapped; any other kind passes through unchanged.
        for(int i = 0; i < tm.length; i++) {
            tm2[i] = tm[i] instanceof X509TrustManager ?
                new RMSSLTrustManager(this, (X509TrustManager)tm[i]) : tm[i];
        }
        ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf != null ? kmf.getKeyManagers() : null, tm2, secureRandom);

        // CRLs may be loaded after ctx.init because the wrapped trust managers look them up at
        // handshake time. The first line of each file is a URI. The list it names must come from a
        // loaded root and verify with that root's key, or CRLException aborts construction. A
        // missing file or a malformed URI is skipped. A later list from the same issuer replaces
        // an earlier one.
        for(File crlurl : crlURLs) {
            try {
                BufferedReader r =
                    new BufferedReader(new FileReader(crlurl));
                String url_ =
                    r.readLine();
                r.close();
                InputStream is;
                X509CRL crl =
                    (X509CRL)cf.generateCRL(is=new URI(url_).toURL().openStream());
                is.close();
                X509Certificate issuer = m_CACerts.get(getIssuerX509DN(crl));
                if(issuer == null)
                    throw new CRLException("No root certificate for CRL issuer.");
                try {
                    crl.verify(issuer.getPublicKey());
                }
                catch(InvalidKeyException|SignatureException e) {
                    throw new CRLException(e);
                }
                m_CRLs.put(getIssuerX509DN(crl), crl);
            }
            catch(URISyntaxException|FileNotFoundException ignore) {
            }
        }
        
        // Each line, trimmed, names an accepted subject. With no clients file the set stays empty,
        // so checkClientTrusted rejects every non-empty chain.
        if(clients != null) {
            BufferedReader br = new BufferedReader(new FileReader(clients));
            String cl;
            while((cl = br.readLine()) != null) {
                clientPrincipals.add(cl.trim());
            }
            br.close();
        }
    }

    /**
     * These maps are static, so roots and CRLs from every instance collect in one map each per
     * JVM. They are keyed by getX509DN strings, and a later entry with the same DN overwrites the
     * earlier one.
     */
    private static Map<String, X509Certificate> m_CACerts =
        new HashMap<String, X509Certificate>();
    private static Map<String, X509CRL> m_CRLs =
        new HashMap<String, X509CRL>();

    /**
     * Looks up by the certificate's issuer DN, so it returns the list published by whoever signed
     * c, or null when none was loaded.
     */
    public X509CRL getCRL(X509Certificate c) {
        return m_CRLs.get(getIssuerX509DN(c));
    }

    /**
     * Runs the platform's path validation first, then consults the owning RMSSL for revocation and
     * client acceptance. Throwing CertificateException fails the handshake.
     */
    static class RMSSLTrustManager implements X509TrustManager {
        RMSSL rmssl;
        X509TrustManager tmf;
        RMSSLTrustManager(RMSSL rs, X509TrustManager t) {
            rmssl = rs;
            tmf = t;
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            tmf.checkClientTrusted(chain, authType);
            // Every certificate in the chain, including the root, is checked against its issuer's
            // CRL whenever one is loaded.
            for(X509Certificate c : chain) {
                X509CRL crl = rmssl.getCRL(c);
                if(crl != null && crl.isRevoked(c))
                    throw new CertificateException("Certificate is revoked.");
            }
            // Only the first, end-entity certificate is matched against the accepted list, and an
            // empty chain skips this check.
            if(chain.length > 0 && 
               !rmssl.clientPrincipals.contains(chain[0].getSubjectX500Principal().toString().trim())) {
                throw new CertificateException("Client is not acceptable: \"" + 
                                               chain[0].getSubjectX500Principal().toString().trim() + "\"");
            }
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The server-side check applies revocation only and does not consult the client list.
            tmf.checkServerTrusted(chain, authType);
            for(X509Certificate c : chain) {
                X509CRL crl = rmssl.getCRL(c);
                if(crl != null && crl.isRevoked(c))
                    throw new CertificateException("Certificate is revoked.");
            }
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return tmf.getAcceptedIssuers();
        }
    }

    /**
     * Splits the principal string on comma-space, renames EMAILADDRESS to emailAddress, and joins
     * the parts in reverse order with slashes. For example, 'CN=a, O=b, C=JP' becomes
     * '/C=JP/O=b/CN=a'.
     */
    public static String getX509DN(X500Principal prin) {
        String dn = prin.toString();
        dn = dn.replaceAll("EMAILADDRESS=", "emailAddress=");
        String[] field = dn.split(", ");
        dn = "";
        for(int i = field.length-1; i >= 0; i--) {
            dn = dn + "/" + field[i];
        }
        return dn;
    }
    
    public static String getIssuerX509DN(X509Certificate x509cert)
    {
        return (getX509DN(x509cert.getIssuerX500Principal()));
    }

    public static String getSubjectX509DN(X509Certificate x509cert)
    {
        return (getX509DN(x509cert.getSubjectX500Principal()));
    }

    public static String getIssuerX509DN(X509CRL x509crl)
    {
        return (getX509DN(x509crl.getIssuerX500Principal()));
    }
}
