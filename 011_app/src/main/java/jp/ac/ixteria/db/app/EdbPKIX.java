/*
 * Builds a PKCS#10 certificate signing request for a client key pair and returns it as PEM text.
 * The subject joins fixed name constants with a caller-given common name, and the pair's private
 * key signs it. Any failure is printed to standard error and yields null, so callers must check
 * the result.
 */
package jp.ac.ixteria.db.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
    EDB PKI Utility Class.
*/
public class EdbPKIX
{
    /**
     * These five values fill every subject field except CN, so requests differ only by common name
     * and key.
     */
    static final String EDB_PKI_DN_C = "JP";
    static final String EDB_PKI_DN_ST = "Example Prefecture";
    static final String EDB_PKI_DN_L = "Example City";
    static final String EDB_PKI_DN_O = "Example University";    
    static final String EDB_PKI_DN_OU = "EDB";    

    /**
        クライアント公開鍵証明書の申請用 PKCS#10 形式データを生成して返す。

        @param  cn      common name フィールドに入れる値。クライアント公開鍵の識別名にあたる。
        @param  kp      クライアント用秘密鍵と公開鍵のペア
        @return  PKCS#10 data converted to a string, otherwise null if failed to generate it.
     */
    public static String generateCertificateRequest( String cn, KeyPair kp )
    {
        try {
            PrivateKey client_sk = kp.getPrivate();
            PublicKey client_pk = kp.getPublic();

            // The signer builder resolves this to RSA over SHA-1, so a non-RSA key pair makes the
            // build throw OperatorCreationException.
            String sigName = "SHA1withRSA";

            // RDNs are encoded in the order added, giving a subject like C=JP, ST=..., L=...,
            // O=..., OU=EDB, CN=<cn>.
            X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
            x500NameBld.addRDN(BCStyle.C, EDB_PKI_DN_C);
            x500NameBld.addRDN(BCStyle.ST, EDB_PKI_DN_ST);
            x500NameBld.addRDN(BCStyle.L, EDB_PKI_DN_L);
            x500NameBld.addRDN(BCStyle.O, EDB_PKI_DN_O);
            x500NameBld.addRDN(BCStyle.OU, EDB_PKI_DN_OU);
            x500NameBld.addRDN(BCStyle.CN, cn);
            X500Name subj = x500NameBld.build();
            
            PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subj, kp.getPublic());
            // The private key signs the subject and public key, proving possession of the key to
            // the issuer.
            PKCS10CertificationRequest req1 = requestBuilder.build(new JcaContentSignerBuilder(sigName).build(kp.getPrivate()));
            byte[] pkcs10 = req1.getEncoded();
            if (pkcs10 == null) return(null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(pkcs10, 0, pkcs10.length);
            baos.close();
            // The request goes to the server as PEM text (base64 of the DER form between the
            // CERTIFICATE REQUEST armour lines).
            StringWriter sw = new StringWriter();
            // Closing the writer flushes its buffer into sw, so sw is read only after this block.
            try (PemWriter pw = new PemWriter(sw)) {
                pw.writeObject(new PemObject("CERTIFICATE REQUEST", baos.toByteArray()));
            }
            return sw.toString();

        } catch (OperatorCreationException ex) {
            // Thrown when the signer cannot be built, for example an unsupported key.
            System.err.println(ex);
            return(null);
        } catch (IOException ex) {
            System.err.println(ex);
            return(null);
        }
    }

    /**
        test main.
    */
    public static void main(String[] args)
    {
    }
}
