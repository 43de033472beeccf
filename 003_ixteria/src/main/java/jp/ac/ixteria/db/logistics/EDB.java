/*
 * Holds the base64 text of one embedded root certificate, returned by getRootCertificates, and two
 * id handlers that turn UTLF ids into browse URLs by putting a local EID into a shared URL
 * template. Both handlers' createURL follow the same path. First they reject an id the handler
 * does not own, then EID text that fails checkIDText. Then they build a URI and convert it to a
 * URL, returning null on every failure. FormedEIDHandler differs only in which local id slot holds
 * the EID.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.utlf.UTLFId;

public class EDB {

    /**
     * Passed as the system id to every handler constructor here, so both handler kinds are tied to
     * the same system.
     */
    public static final String UTLF_SystemID = "EDB.db.tokushima-u.ac.jp";
    /**
     * Base64 lines joined with newline endings; getRootCertificates returns this text unchanged.
     */
    private static final String ROOT_CERTIFICATE_EDB_2nd_sha256 = ""
            +"MIIHiDCCBXCgAwIBAgIBADANBgkqhkiG9w0BAQsFADCBxzELMAkGA1UEBhMCSlAx\n"
            +"EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"
            +"BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"
            +"MSgwJgYDVQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJ\n"
            +"KoZIhvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMTUx\n"
            +"MDE3MTMyNDQ5WhcNMzUxMDEyMTMyNDQ5WjCBxzELMAkGA1UEBhMCSlAxEjAQBgNV\n"
            +"BAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoT\n"
            +"G1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSgwJgYD\n"
            +"VQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcN\n"
            +"AQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggIiMA0GCSqGSIb3\n"
            +"DQEBAQUAA4ICDwAwggIKAoICAQC/SZqtdcUoZ1aeDGTYfQh05zTotIQhYm0ndR/a\n"
            +"Y3Pfhyqa05/icm2j805jmjl08qyPJNNL1vrdd2/iRLv6a1fUHtWikUg3ws2CZyc6\n"
            +"69iSMIdR3EB19BB5/NK5WtuzxrRfThBe/4GVUf5xiCKtKwz8cr4XeCPAm+v8mV+Z\n"
            +"OFr3o72HL6iGeXzwjeF574Ui91/iGinmwVbIKE+4QgzAbpfpX9vCpiJDbG1kAvik\n"
            +"gPNjTRv8yeErXsXa3dG1GZrYQ0yNdSXSWy0P/bjBbNGiuhrDKxW7hPzSWQocTMPJ\n"
            +"/3pccU0qBZd31XIWCpv0cbJvYGnzD8FdGr4Am6dx3Gc5PtDbDoEBQvOziSbhHpjJ\n"
            +"zify9bXg2knBJB+SeyHKaCQD8tS3MXHxl3Uvxb/qpQ8X83mAkrQqrgBC8RIyyb53\n"
            +"O9WJrvQX+shXUcDe3a2gJp44Rhm2FzVMLzgwqjBECzlzDEs5lo5W3e071+JyXAET\n"
            +"7QPROP7lMkqLGPqwb2mY+BRrPAB3PoehkqfTEaOPPWtgE4FOkITvS6nZNLj8eTWt\n"
            +"/5W6NKK4SFMZ05I6NzghLh38umZKcaz/EQ04XiBb2rNKTDdmNJDGDMgYABXV/r5O\n"
            +"Xile9yc0b4Ur7laYa0iEO0E1mIkINGmhUCMFcLr8pMS/re19yfn00sua9Q/ERuL4\n"
            +"R/XJAwIDAQABo4IBezCCAXcwHQYDVR0OBBYEFLeQKQ7UzA8txF9bip+YQ50aZHzU\n"
            +"MIH0BgNVHSMEgewwgemAFLeQKQ7UzA8txF9bip+YQ50aZHzUoYHNpIHKMIHHMQsw\n"
            +"CQYDVQQGEwJKUDESMBAGA1UECBMJVG9rdXNoaW1hMRcwFQYDVQQHEw5Ub2t1c2hp\n"
            +"bWEgQ2l0eTEkMCIGA1UEChMbVGhlIFVuaXZlcnNpdHkgb2YgVG9rdXNoaW1hMQww\n"
            +"CgYDVQQLEwNFREIxKDAmBgNVBAMTH3Jvb3QybmQtY2EuZGIudG9rdXNoaW1hLXUu\n"
            +"YWMuanAxLTArBgkqhkiG9w0BCQEWHmVkYi1hZG1pbkBkYi50b2t1c2hpbWEtdS5h\n"
            +"Yy5qcIIBADAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjA+BgNVHR8E\n"
            +"NzA1MDOgMaAvhi1odHRwOi8vY2EuZGIudG9rdXNoaW1hLXUuYWMuanAvY2EvY2Vy\n"
            +"dDJuZC5jcmwwDQYJKoZIhvcNAQELBQADggIBAB+plM6fgRmQrmHFBN9K0DA5iq4R\n"
            +"Zu/EYaUYuP7GESNPlva+Pg7Z082HLjRgG5EjeunzhccAJYxS4depCcdkVWYHDZaH\n"
            +"w50JsYVNJR6Q4FpIqmFvNWi89X6y8zBQ2ayV603uIhqrgYLxlRA3JWQKL/3+w91Q\n"
            +"n2gwkE9uB51ekElgc0TlS+k2o8f3qlBNuI3hs/Fj0vnX8qi8uE3UHXtLrfOMSA/F\n"
            +"6/y7Bz5cpr2h2u5FEMlKtwj1Hj64uSWFjRh4ggDHcn0/49pOcPRtUdMK8RuHsLS/\n"
            +"da2aP1Ox4LAyStmzqvyftUidcr5JkVZDXhgmNWXWG+SprDOuQaADuYcA/fbf4Bj7\n"
            +"riPnVmpLOE2PrScfHg2aX5IPizSdzN1Q7vtQsEOStJay5lh5jCkGCGRrewhm2ZY3\n"
            +"cliK7OkjzeBVwl6a7cep1okvbim4k3vgypfBzGXJb6RAWjYScFHCoU/Ug3zWyaAq\n"
            +"/hicXxXedF1jWZW2cCsj6IlXaSVXJOc7KEFj4YMSx9Gl9+PClHgZjc7VYw9EAGxV\n"
            +"1Rxtq6ZKzxjV3QDTCQazYmzyj73UrGedYTnI3OG4p/Q/JwFINTGyV9XIKD/ZeFn6\n"
            +"pjAUqIBc/bYQNWI2ZYbkd5pSgrnuGM/7rpO1486YI0uaNtJw+FwNQdr4vVmX/wmA\n"
            +"ZTSg+Z9PZ+5z3ocg\n"
            +"";


    /**
     * String.replace swaps every literal $eid$ for the EID text without escaping it, so odd
     * characters can make the URI constructor throw, which createURL catches.
     */
    static final String EID_URL_PATTERN
            = "https://web.edb.example/Assistance/browse?eid=$eid$";

    /**
     * Builds a new list on each call holding the one certificate, so a caller that changes its
     * list does not affect other callers.
     */
    public static List<String> getRootCertificates() {
        ArrayList<String> certs = new ArrayList<>();
        certs.add(ROOT_CERTIFICATE_EDB_2nd_sha256);
        return certs;
    }

    public static class EIDHandler extends Logistics.IdHandler<EID>
            implements Serializable {

        public EIDHandler() {
            // The slot count 1 and the "$1" template match createURL reading the EID from local id
            // slot 1; EID::new is passed as a constructor reference.
            super("EDB/EID", UTLF_SystemID, 1, "EID=$1", false,
                    null, EID::new
            );
        }

        @Override
        public URL createURL(UTLFId id) {
            try {
                // Each rejection returns null instead of throwing, so callers must treat null as
                // "no URL for this id".
                if (!isHandlerOf(id)) {
                    return null;
                }
                // Validates the extracted EID text before it is put into the URL template.
                if (!checkIDText(getLocalId(id, 1))) {
                    return null;
                }
                // Example: an owned id whose slot 1 holds 123 yields the template with eid=123 in
                // place of $eid$.
                return new URI(EID_URL_PATTERN.replace("$eid$",
                        getLocalId(id, 1))).toURL();
            } catch (URISyntaxException | MalformedURLException ex) {
                // The trace goes to standard error, and the caller sees only null, as on the
                // rejection paths.
                ex.printStackTrace(System.err);
                return null;
            }
        }
    }

    public static class FormedEIDHandler extends Logistics.DefaultIdHandler
            implements Serializable {

        /**
         * Index of the local id slot holding the EID: 2 for the default constructor, where the
         * form is a slot, and 1 when the form is fixed.
         */
        private final int eidSlot;

        public FormedEIDHandler() {
            // Two slots, form first and EID second, matching eidSlot = 2.
            super("EDB/FormedEID", UTLF_SystemID, 2, "Form=$1/EID=$2", false);
            eidSlot = 2;
        }

        public FormedEIDHandler(String xn) {
            // xn is built into both the handler name and the template. For example, xn "A" gives
            // "EDB/FormedEID(A)" and "Form=A/EID=$1", which leaves one slot.
            super("EDB/FormedEID(" + xn + ")", UTLF_SystemID, 1, "Form=" + xn + "/EID=$1", false);
            eidSlot = 1;
        }

        @Override
        public URL createURL(UTLFId id) {
            try {
                if (!isHandlerOf(id)) {
                    return null;
                }
                // Reading eidSlot lets this one method serve both constructor variants.
                if (!checkIDText(getLocalId(id, eidSlot))) {
                    return null;
                }
                return new URI(EID_URL_PATTERN.replace("$eid$",
                        getLocalId(id, eidSlot))).toURL();
            } catch (URISyntaxException | MalformedURLException ex) {
                ex.printStackTrace(System.err);
                return null;
            }
        }
    }
}
