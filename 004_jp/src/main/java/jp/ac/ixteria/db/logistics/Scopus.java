/*
 * Defines how Scopus identifiers are parsed, validated, turned into UTLF ids and web URLs, and
 * resolved into record handlers within the Logistics id framework. The kinds covered are sources,
 * article EIDs, author ids, ASJC subjects and subject areas, and affiliations. Most kinds pair an
 * IdHandler subclass with an Id subclass. The handler carries the name, system id, local-id count,
 * template and factories. The Id subclass's constructors route through one shared handler, such as
 * eidHandler, auidHandler, afidHandler or an idHandler field of a record class. Article text is
 * reduced from URLs or "eid=" forms to a bare EID and checked against a pattern, while author ids
 * collect article lists by following moved profiles and aliases. Lookups use the external
 * relational repository when Logistics.useExtRDBClusterAsRepository is set and a cluster exists,
 * and UTLF resolution otherwise.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubjectArea;
import jp.ac.ixteria.db.logistics.scopus.Affiliation;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.logistics.scopus.AuthorArticle;
import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;
import jp.ac.ixteria.db.logistics.scopus.Common;
import jp.ac.ixteria.db.logistics.scopus.ScopusSource;
import jp.ac.ixteria.db.logistics.scopus.Source;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;


/**
 * Apart from the three UTLFId fields, every member is static, so the nested handlers and ids are
 * used without creating a Scopus object.
 */
public class Scopus {
    /**
     * System id passed to every handler constructor in this class and to ID_Configuration, so all
     * ids built here belong to one UTLF system.
     */
    public static final String UTLF_SystemID = "Scopus.com";
    /**
     * Instance field, so each Scopus object builds its own Configuration id; the two list ids
     * below only copy references that ASJCSubject and ScopusSource hold themselves.
     */
    public UTLFId ID_Configuration = new UTLFId("Configuration", UTLF_SystemID);
    public UTLFId ID_SubjectList = ASJCSubject.ID_SubjectList;
    public UTLFId ID_SourceList = ScopusSource.ID_SourceList;

    /**
     * The root certificate constants are Base64 text split into lines, each ending in a newline,
     * with no header or footer lines; nothing in this class reads them except getRootCertificates.
     */
    private static final String ROOT_CERTIFICATE_ST = "MIIDuDCCAqCgAwIBAgIQDPCOXAgWpa1Cf/DrJxhZ0DANBgkqhkiG9w0BAQUFADBI\n"
+ "MQswCQYDVQQGEwJVUzEgMB4GA1UEChMXU2VjdXJlVHJ1c3QgQ29ycG9yYXRpb24x\n"
+ "FzAVBgNVBAMTDlNlY3VyZVRydXN0IENBMB4XDTA2MTEwNzE5MzExOFoXDTI5MTIz\n"
+ "MTE5NDA1NVowSDELMAkGA1UEBhMCVVMxIDAeBgNVBAoTF1NlY3VyZVRydXN0IENv\n"
+ "cnBvcmF0aW9uMRcwFQYDVQQDEw5TZWN1cmVUcnVzdCBDQTCCASIwDQYJKoZIhvcN\n"
+ "AQEBBQADggEPADCCAQoCggEBAKukgeWVzfX2FI7CT8rU4niVWJxB4Q2ZQCQXOZEz\n"
+ "Zum+4YOvYlyJ0fwkW2Gz4BERQRwdbvC4u/jep4G6pkjGnx29vo6pQT64lO0pGtSO\n"
+ "0gMdA+9tDWccV9cGrcrI9f4Or2YlSASWC12juhbDCE/RRvgUXPLIXgGZbf2IzIao\n"
+ "wW8xQmxSPmjL8xk037uHGFaAJsTQ3MBv396gwpEWoGQRS0S8Hvbn+mPeZqx2pHGj\n"
+ "7DaUaHp3pLHnDi+BeuK1cobvomuL8A/b01k/unK8RCSc43Oz969XL0Imnal0ugBS\n"
+ "8kvNU3xHCzaFDmapCJcWNFfBZveA4+1wVMeT4C4oFVmHursCAwEAAaOBnTCBmjAT\n"
+ "BgkrBgEEAYI3FAIEBh4EAEMAQTALBgNVHQ8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB\n"
+ "/zAdBgNVHQ4EFgQUQjK2FvoE/f5dS3rD/fdMQB1aQ68wNAYDVR0fBC0wKzApoCeg\n"
+ "JYYjaHR0cDovL2NybC5zZWN1cmV0cnVzdC5jb20vU1RDQS5jcmwwEAYJKwYBBAGC\n"
+ "NxUBBAMCAQAwDQYJKoZIhvcNAQEFBQADggEBADDtT0rhWDpSclu1pqNlGKa7UTt3\n"
+ "6Z3q059c4EVlew3KW+JwULKUBRSuSceNQQcSc5R+DCMh/bwQf2AQWnL1mA6s7Ll/\n"
+ "3XpvXdMc9P+IBWlCqQVxyLesJugutIxq/3HcuLHfmbx8IVQr5Fiiu1cprp6poxkm\n"
+ "D5kuCLDv/WnPmRoJjeOnnyvJNjR7JLN4TJUXpAYmHrZkUjZfYGfZnMUFdAvnZyPS\n"
+ "CPyI6a6Lf+Ew9Dd+/cYy2i2eRDAwbO4H3tI0/NL/QPZL9GZGBlSm8jIKYyYwa5vR\n"
+ "3ItHuuG51WLQoqD0ZwV4KWMabwTW+MZMo5qxN7SN5ShLHZ4swrhovO0C7jE=\n";

    private static final String ROOT_CERTIFICATE_BCT = "MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJ\n"
+ "RTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYD\n"
+ "VQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoX\n"
+ "DTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMCSUUxEjAQBgNVBAoTCUJhbHRpbW9y\n"
+ "ZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFsdGltb3JlIEN5YmVy\n"
+ "VHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKMEuyKr\n"
+ "mD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjr\n"
+ "IZ3AQSsBUnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeK\n"
+ "mpYcqWe4PwzV9/lSEy/CG9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSu\n"
+ "XmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9XbIGevOF6uvUA65ehD5f/xXtabz5OTZy\n"
+ "dc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjprl3RjM71oGDHweI12v/ye\n"
+ "jl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoIVDaGezq1\n"
+ "BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3\n"
+ "DQEBBQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT92\n"
+ "9hkTI7gQCvlYpNRhcL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3Wgx\n"
+ "jkzSswF07r51XgdIGn9w/xZchMB5hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0\n"
+ "Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsaY71k5h+3zvDyny67G7fyUIhz\n"
+ "ksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9HRCwBXbsdtTLS\n"
+ "R9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp\n";


    private static final String ROOT_CERTIFICATE_GS_NV_SA = "MIIDdTCCAl2gAwIBAgILBAAAAAABFUtaw5QwDQYJKoZIhvcNAQEFBQAwVzELMAkG\n"
+ "A1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\n"
+ "b3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw05ODA5MDExMjAw\n"
+ "MDBaFw0yODAxMjgxMjAwMDBaMFcxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\n"
+ "YWxTaWduIG52LXNhMRAwDgYDVQQLEwdSb290IENBMRswGQYDVQQDExJHbG9iYWxT\n"
+ "aWduIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDaDuaZ\n"
+ "jc6j40+Kfvvxi4Mla+pIH/EqsLmVEQS98GPR4mdmzxzdzxtIK+6NiY6arymAZavp\n"
+ "xy0Sy6scTHAHoT0KMM0VjU/43dSMUBUc71DuxC73/OlS8pF94G3VNTCOXkNz8kHp\n"
+ "1Wrjsok6Vjk4bwY8iGlbKk3Fp1S4bInMm/k8yuX9ifUSPJJ4ltbcdG6TRGHRjcdG\n"
+ "snUOhugZitVtbNV4FpWi6cgKOOvyJBNPc1STE4U6G7weNLWLBYy5d4ux2x8gkasJ\n"
+ "U26Qzns3dLlwR5EiUWMWea6xrkEmCMgZK9FGqkjWZCrXgzT/LCrBbBlDSgeF59N8\n"
+ "9iFo7+ryUp9/k5DPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E\n"
+ "BTADAQH/MB0GA1UdDgQWBBRge2YaRQ2XyolQL30EzTSo//z9SzANBgkqhkiG9w0B\n"
+ "AQUFAAOCAQEA1nPnfE920I2/7LqivjTFKDK1fPxsnCwrvQmeU79rXqoRSLblCKOz\n"
+ "yj1hTdNGCbM+w6DjY1Ub8rrvrTnhQ7k4o+YviiY776BQVvnGCv04zcQLcFGUl5gE\n"
+ "38NflNUVyRRBnMRddWQVDf9VMOyGj/8N7yy5Y0b2qvzfvGn9LhJIZJrglfCm7ymP\n"
+ "AbEVtQwdpf5pLGkkeB6zpxxxYu7KyJesF12KwvhHhm4qxFYxldBniYUr+WymXUad\n"
+ "DKqC5JlR3XC321Y9YeRq4VzW9v493kHMB65jUr9TU/Qr6cf9tveCX4XSQRjbgbME\n"
+ "HMUfpIBvFSDJ3gyICh3WZlXi/EjJKSZp4A==\n";

    private static final String ROOT_CERTIFICATE_GS3 = "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\n"
+ "A1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\n"
+ "Z24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\n"
+ "MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\n"
+ "A1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\n"
+ "hvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\n"
+ "RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\n"
+ "gHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\n"
+ "KPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\n"
+ "QQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\n"
+ "XriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\n"
+ "DgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\n"
+ "LkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\n"
+ "RUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\n"
+ "jjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n"
+ "6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\n"
+ "mcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\n"
+ "Mx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\n"
+ "WD9f\n";

    private static final String ROOT_CERTIFICATE_GS6 = "MIIFgzCCA2ugAwIBAgIORea7A4Mzw4VlSOb/RVEwDQYJKoZIhvcNAQEMBQAwTDEg\n"
+ "MB4GA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjYxEzARBgNVBAoTCkdsb2Jh\n"
+ "bFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMTQxMjEwMDAwMDAwWhcNMzQx\n"
+ "MjEwMDAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSNjET\n"
+ "MBEGA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCAiIwDQYJ\n"
+ "KoZIhvcNAQEBBQADggIPADCCAgoCggIBAJUH6HPKZvnsFMp7PPcNCPG0RQssgrRI\n"
+ "xutbPK6DuEGSMxSkb3/pKszGsIhrxbaJ0cay/xTOURQh7ErdG1rG1ofuTToVBu1k\n"
+ "ZguSgMpE3nOUTvOniX9PeGMIyBJQbUJmL025eShNUhqKGoC3GYEOfsSKvGRMIRxD\n"
+ "aNc9PIrFsmbVkJq3MQbFvuJtMgamHvm566qjuL++gmNQ0PAYid/kD3n16qIfKtJw\n"
+ "LnvnvJO7bVPiSHyMEAc4/2ayd2F+4OqMPKq0pPbzlUoSB239jLKJz9CgYXfIWHSw\n"
+ "1CM69106yqLbnQneXUQtkPGBzVeS+n68UARjNN9rkxi+azayOeSsJDa38O+2HBNX\n"
+ "k7besvjihbdzorg1qkXy4J02oW9UivFyVm4uiMVRQkQVlO6jxTiWm05OWgtH8wY2\n"
+ "SXcwvHE35absIQh1/OZhFj931dmRl4QKbNQCTXTAFO39OfuD8l4UoQSwC+n+7o/h\n"
+ "bguyCLNhZglqsQY6ZZZZwPA1/cnaKI0aEYdwgQqomnUdnjqGBQCe24DWJfncBZ4n\n"
+ "WUx2OVvq+aWh2IMP0f/fMBH5hc8zSPXKbWQULHpYT9NLCEnFlWQaYw55PfWzjMpY\n"
+ "rZxCRXluDocZXFSxZba/jJvcE+kNb7gu3GduyYsRtYQUigAZcIN5kZeR1Bonvzce\n"
+ "MgfYFGM8KEyvAgMBAAGjYzBhMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTAD\n"
+ "AQH/MB0GA1UdDgQWBBSubAWjkxPioufi1xzWx/B/yGdToDAfBgNVHSMEGDAWgBSu\n"
+ "bAWjkxPioufi1xzWx/B/yGdToDANBgkqhkiG9w0BAQwFAAOCAgEAgyXt6NH9lVLN\n"
+ "nsAEoJFp5lzQhN7craJP6Ed41mWYqVuoPId8AorRbrcWc+ZfwFSY1XS+wc3iEZGt\n"
+ "Ixg93eFyRJa0lV7Ae46ZeBZDE1ZXs6KzO7V33EByrKPrmzU+sQghoefEQzd5Mr61\n"
+ "55wsTLxDKZmOMNOsIeDjHfrYBzN2VAAiKrlNIC5waNrlU/yDXNOd8v9EDERm8tLj\n"
+ "vUYAGm0CuiVdjaExUd1URhxN25mW7xocBFymFe944Hn+Xds+qkxV/ZoVqW/hpvvf\n"
+ "cDDpw+5CRu3CkwWJ+n1jez/QcYF8AOiYrg54NMMl+68KnyBr3TsTjxKM4kEaSHpz\n"
+ "oHdpx7Zcf4LIHv5YGygrqGytXm3ABdJ7t+uA/iU3/gKbaKxCXcPu9czc8FB10jZp\n"
+ "nOZ7BN9uBmm23goJSFmH63sUYHpkqmlD75HHTOwY3WzvUy2MmeFe8nI+z1TIvWfs\n"
+ "pA9MRf/TuTAjB0yPEL+GltmZWrSZVxykzLsViVO6LAUP5MSeGbEYNNVMnbrt9x+v\n"
+ "JJUEeKgDu+6B5dpffItKoZB0JaezPkvILFa9x8jvOOJckvB595yEunQtYQEgfn7R\n"
+ "8k8HWV+LLUNS60YMlOH1Zkd5d9VUWx+tJDfLRVpOoERIyNiwmcUVhAn21klJwGW4\n"
+ "5hpxbqCo8YLoRT5s1gLXCmeDBVrJpBA=\n";

    private static final String ROOT_CERTIFICATE_ISRG_ROOT_X1 = "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n"
+ "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n"
+ "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n"
+ "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n"
+ "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n"
+ "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n"
+ "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n"
+ "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n"
+ "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n"
+ "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n"
+ "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n"
+ "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n"
+ "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n"
+ "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n"
+ "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n"
+ "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n"
+ "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n"
+ "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n"
+ "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n"
+ "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n"
+ "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n"
+ "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n"
+ "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n"
+ "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n"
+ "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n"
+ "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n"
+ "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n"
+ "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n"
+ "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n";

    private static final String ROOT_CERTIFICATE_ISRG_ROOT_X2 = "MIICGzCCAaGgAwIBAgIQQdKd0XLq7qeAwSxs6S+HUjAKBggqhkjOPQQDAzBPMQsw\n"
+ "CQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2gg\n"
+ "R3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMjAeFw0yMDA5MDQwMDAwMDBaFw00\n"
+ "MDA5MTcxNjAwMDBaME8xCzAJBgNVBAYTAlVTMSkwJwYDVQQKEyBJbnRlcm5ldCBT\n"
+ "ZWN1cml0eSBSZXNlYXJjaCBHcm91cDEVMBMGA1UEAxMMSVNSRyBSb290IFgyMHYw\n"
+ "EAYHKoZIzj0CAQYFK4EEACIDYgAEzZvVn4CDCuwJSvMWSj5cz3es3mcFDR0HttwW\n"
+ "+1qLFNvicWDEukWVEYmO6gbf9yoWHKS5xcUy4APgHoIYOIvXRdgKam7mAHf7AlF9\n"
+ "ItgKbppbd9/w+kHsOdx1ymgHDB/qo0IwQDAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0T\n"
+ "AQH/BAUwAwEB/zAdBgNVHQ4EFgQUfEKWrt5LSDv6kviejM9ti6lyN5UwCgYIKoZI\n"
+ "zj0EAwMDaAAwZQIwe3lORlCEwkSHRhtFcP9Ymd70/aTSVaYgLXTWNLxBo1BfASdW\n"
+ "tL4ndQavEi51mI38AjEAi/V3bNTIZargCyzuFJ0nN6T5U6VR5CmD1/iQMVtCnwr1\n"
+ "/q4AaOeMSQ+2b1tbFfLn\n";

    private static final String ROOT_CERTIFICATE_E1 = "MIICxjCCAk2gAwIBAgIRALO93/inhFu86QOgQTWzSkUwCgYIKoZIzj0EAwMwTzEL\n"
+ "MAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNo\n"
+ "IEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDIwHhcNMjAwOTA0MDAwMDAwWhcN\n"
+ "MjUwOTE1MTYwMDAwWjAyMQswCQYDVQQGEwJVUzEWMBQGA1UEChMNTGV0J3MgRW5j\n"
+ "cnlwdDELMAkGA1UEAxMCRTEwdjAQBgcqhkjOPQIBBgUrgQQAIgNiAAQkXC2iKv0c\n"
+ "S6Zdl3MnMayyoGli72XoprDwrEuf/xwLcA/TmC9N/A8AmzfwdAVXMpcuBe8qQyWj\n"
+ "+240JxP2T35p0wKZXuskR5LBJJvmsSGPwSSB/GjMH2m6WPUZIvd0xhajggEIMIIB\n"
+ "BDAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMB\n"
+ "MBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFFrz7Sv8NsI3eblSMOpUb89V\n"
+ "yy6sMB8GA1UdIwQYMBaAFHxClq7eS0g7+pL4nozPbYupcjeVMDIGCCsGAQUFBwEB\n"
+ "BCYwJDAiBggrBgEFBQcwAoYWaHR0cDovL3gyLmkubGVuY3Iub3JnLzAnBgNVHR8E\n"
+ "IDAeMBygGqAYhhZodHRwOi8veDIuYy5sZW5jci5vcmcvMCIGA1UdIAQbMBkwCAYG\n"
+ "Z4EMAQIBMA0GCysGAQQBgt8TAQEBMAoGCCqGSM49BAMDA2cAMGQCMHt01VITjWH+\n"
+ "Dbo/AwCd89eYhNlXLr3pD5xcSAQh8suzYHKOl9YST8pE9kLJ03uGqQIwWrGxtO3q\n"
+ "YJkgsTgDyj2gJrjubi1K9sZmHzOa25JK1fUpE8ZwYii6I4zPPS/Lgul/\n";

    private static final String ROOT_CERTIFICATE_E6 = "MIIEVzCCAj+gAwIBAgIRALBXPpFzlydw27SHyzpFKzgwDQYJKoZIhvcNAQELBQAw\n"
+ "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n"
+ "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMjQwMzEzMDAwMDAw\n"
+ "WhcNMjcwMzEyMjM1OTU5WjAyMQswCQYDVQQGEwJVUzEWMBQGA1UEChMNTGV0J3Mg\n"
+ "RW5jcnlwdDELMAkGA1UEAxMCRTYwdjAQBgcqhkjOPQIBBgUrgQQAIgNiAATZ8Z5G\n"
+ "h/ghcWCoJuuj+rnq2h25EqfUJtlRFLFhfHWWvyILOR/VvtEKRqotPEoJhC6+QJVV\n"
+ "6RlAN2Z17TJOdwRJ+HB7wxjnzvdxEP6sdNgA1O1tHHMWMxCcOrLqbGL0vbijgfgw\n"
+ "gfUwDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcD\n"
+ "ATASBgNVHRMBAf8ECDAGAQH/AgEAMB0GA1UdDgQWBBSTJ0aYA6lRaI6Y1sRCSNsj\n"
+ "v1iU0jAfBgNVHSMEGDAWgBR5tFnme7bl5AFzgAiIyBpY9umbbjAyBggrBgEFBQcB\n"
+ "AQQmMCQwIgYIKwYBBQUHMAKGFmh0dHA6Ly94MS5pLmxlbmNyLm9yZy8wEwYDVR0g\n"
+ "BAwwCjAIBgZngQwBAgEwJwYDVR0fBCAwHjAcoBqgGIYWaHR0cDovL3gxLmMubGVu\n"
+ "Y3Iub3JnLzANBgkqhkiG9w0BAQsFAAOCAgEAfYt7SiA1sgWGCIpunk46r4AExIRc\n"
+ "MxkKgUhNlrrv1B21hOaXN/5miE+LOTbrcmU/M9yvC6MVY730GNFoL8IhJ8j8vrOL\n"
+ "pMY22OP6baS1k9YMrtDTlwJHoGby04ThTUeBDksS9RiuHvicZqBedQdIF65pZuhp\n"
+ "eDcGBcLiYasQr/EO5gxxtLyTmgsHSOVSBcFOn9lgv7LECPq9i7mfH3mpxgrRKSxH\n"
+ "pOoZ0KXMcB+hHuvlklHntvcI0mMMQ0mhYj6qtMFStkF1RpCG3IPdIwpVCQqu8GV7\n"
+ "s8ubknRzs+3C/Bm19RFOoiPpDkwvyNfvmQ14XkyqqKK5oZ8zhD32kFRQkxa8uZSu\n"
+ "h4aTImFxknu39waBxIRXE4jKxlAmQc4QjFZoq1KmQqQg0J/1JF8RlFvJas1VcjLv\n"
+ "YlvUB2t6npO6oQjB3l+PNf0DpQH7iUx3Wz5AjQCi6L25FjyE06q6BZ/QlmtYdl/8\n"
+ "ZYao4SRqPEs/6cAiF+Qf5zg2UkaWtDphl1LKMuTNLotvsX99HP69V2faNyegodQ0\n"
+ "LyTApr/vT01YPE46vNsDLgK+4cL6TrzC/a4WcmF5SRJ938zrv/duJHLXQIku5v0+\n"
+ "EwOy59Hdm0PT/Er/84dDV0CSjdR/2XuZM3kpysSKLgD1cKiDA+IRguODCxfO9cyY\n"
+ "Ig46v9mFmBvyH04=\n";

    private static final String ROOT_CERTIFICATE_id_elsevier_com = "MIIDfTCCAwOgAwIBAgISBO+GgIxkcpibfT4dxrSwDE+TMAoGCCqGSM49BAMDMDIx\n"
+ "CzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1MZXQncyBFbmNyeXB0MQswCQYDVQQDEwJF\n"
+ "NjAeFw0yNDA3MTkwMDAwNDJaFw0yNDEwMTcwMDAwNDFaMBoxGDAWBgNVBAMTD2lk\n"
+ "LmVsc2V2aWVyLmNvbTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABPPoQ/nwAggq\n"
+ "uvtkhnxRTWYROQh3LrsV6q3HMabOXnWGmfV/OhsDJzbZ/wiyGcXoVOdjwWiVqSfA\n"
+ "EZhdTsdNz5+jggIPMIICCzAOBgNVHQ8BAf8EBAMCB4AwHQYDVR0lBBYwFAYIKwYB\n"
+ "BQUHAwEGCCsGAQUFBwMCMAwGA1UdEwEB/wQCMAAwHQYDVR0OBBYEFBqaukwN/K9y\n"
+ "SE9507UCIVll8SAlMB8GA1UdIwQYMBaAFJMnRpgDqVFojpjWxEJI2yO/WJTSMFUG\n"
+ "CCsGAQUFBwEBBEkwRzAhBggrBgEFBQcwAYYVaHR0cDovL2U2Lm8ubGVuY3Iub3Jn\n"
+ "MCIGCCsGAQUFBzAChhZodHRwOi8vZTYuaS5sZW5jci5vcmcvMBoGA1UdEQQTMBGC\n"
+ "D2lkLmVsc2V2aWVyLmNvbTATBgNVHSAEDDAKMAgGBmeBDAECATCCAQIGCisGAQQB\n"
+ "1nkCBAIEgfMEgfAA7gB1AD8XS0/XIkdYlB1lHIS+DRLtkDd/H4Vq68G/KIXs+GRu\n"
+ "AAABkMiBaHsAAAQDAEYwRAIgQerbWMWzrCXE45b43+Q9JQktvqmoHwUu6v2ipwyw\n"
+ "OvECIGXzDP787nfCccO1KXvPbqhPz11L1VOCELB1fZ/q2uWwAHUAGZgQcQnw1lIu\n"
+ "MIDSnj9ku4NuKMz5D1KO7t/OSj8WtMoAAAGQyIFongAABAMARjBEAiBYlV4UFtth\n"
+ "+LqwL1OfZ1yCjnhJwc/+DPujAwiUvnNfBQIgYTeJfXSfp8c5Euak4MkBuZAyvo54\n"
+ "REWRvlKZ0MALCnswCgYIKoZIzj0EAwMDaAAwZQIxALnuLL/j3dRvnGxNGtTtFfhp\n"
+ "JFYEwU4ubmhTjPlvZgK3W0/I2O2CUE2BweRanBwEfwIwF++NznsZ/R8Cyt3/n+YT\n"
+ "yc/ek9p8RV28kH2GRFMUYjqCLW8YUFaoOngXOMX0tnT1\n";

    /**
     * Builds a new ArrayList from the ten constants on every call, in the order of the add calls,
     * so a caller may change the returned list without affecting later calls.
     */
    public static List<String> getRootCertificates() {
        ArrayList<String> certs = new ArrayList<>();


        certs.add(ROOT_CERTIFICATE_ST);
        certs.add(ROOT_CERTIFICATE_BCT);
        certs.add(ROOT_CERTIFICATE_GS_NV_SA);
        certs.add(ROOT_CERTIFICATE_GS3);
        certs.add(ROOT_CERTIFICATE_GS6);

        certs.add(ROOT_CERTIFICATE_ISRG_ROOT_X1);
        certs.add(ROOT_CERTIFICATE_ISRG_ROOT_X2);
        certs.add(ROOT_CERTIFICATE_E1);
        certs.add(ROOT_CERTIFICATE_E6);
        certs.add(ROOT_CERTIFICATE_id_elsevier_com);

        return certs;
    }




    /**
     * Source ids have one local id filled into "Source=$1"; this handler supplies
     * ScopusSourceId::new and ScopusSource::new as the factories for ids and record handlers.
     */
    public static class ScopusSourceIdHandler extends Logistics.IdHandler<ScopusSource> implements Serializable {
        public ScopusSourceIdHandler() {
            super("Scopus/Source", UTLF_SystemID, 1, "Source=$1", true,
                    ScopusSourceId::new, ScopusSource::new);
        }
    }
    /**
     * Both constructors bind to ScopusSource.idHandler, so that handler decides how a source
     * string becomes a UTLFId.
     */
    public static class ScopusSourceId extends Logistics.Id<ScopusSource> implements Serializable {
        public ScopusSourceId(String source) {
            super(ScopusSource.idHandler.createId(source), ScopusSource.idHandler);
        }
        public ScopusSourceId(UTLFId utlfId) {
            super(utlfId, ScopusSource.idHandler);
        }
        /**
         * Returns the argument itself if it already is a ScopusSourceId, otherwise rebuilds one
         * from its first local id, so an id made by another handler converts across; an id whose
         * first local id is "12345" becomes ScopusSourceId("12345").
         */
        public static <U extends ScopusSource> ScopusSourceId create(Logistics.Id<U> id) {
            if (id instanceof ScopusSourceId) {
                return (ScopusSourceId)id;
            }
            return (new ScopusSourceId(id.getLocalId(1)));
        }
    }


    /**
     * Matches a bare EID over the whole string: digit, "-s", digit, ".", digit, "-", then one or
     * more digits, as in "2-s2.0-85012345678"; a bare number such as "85012345678" fails.
     */
    private static Pattern eid_pattern = Pattern.compile("^\\d-s\\d\\.\\d-[\\d]+$");

    // Reduces a publication URL or an "eid=" form to a bare EID; invalid input gives "".
    private static String eid_modifyIDText(String id) {
        // Three passes run in order, each on the output of the last: the publications-page prefix,
        // then a generic query string, then a leading "EID=" or "eid=".
        if (TextUtility.textIsValid(id)) {
            // The text after this prefix is only the numeric part, so "2-s2.0-" is put in front;
            // the prefix followed by "85012345678?origin=x" becomes "2-s2.0-85012345678?origin=x",
            // then "2-s2.0-85012345678" after the cut at "?".
            String[] prefixes = new String[] {
                "https://www.scopus.com/pages/publications/",
            };
            for (String prefix: prefixes) {
                if (id.startsWith(prefix)) {
                    id = "2-s2.0-" + id.substring(prefix.length());
                    int idx;
                    // The index always lies past the added "2-s2.0-", so the test holds whenever
                    // "?" occurs; "&" is cut as well for text that has no "?".
                    if ((idx = id.indexOf("?"))>0) {
                        id = id.substring(0, idx);
                    }
                    if ((idx = id.indexOf("&"))>0) {
                        id = id.substring(0, idx);
                    }
                    // Only the first matching prefix is used, and the rewritten text no longer
                    // starts with "http", so the next block leaves it alone.
                    break;
                }
            }
            // Any other URL keeps the query from "?" on, then the text from "eid=" on, then the
            // part before "&"; a URL ending "?eid=2-s2.0-850&origin=x" becomes
            // "?eid=2-s2.0-850&origin=x", then "eid=2-s2.0-850&origin=x", then "eid=2-s2.0-850".
            if (id.startsWith("http:") || id.startsWith("https:")) {
                int idx;
                if ((idx = id.indexOf("?"))>0) {
                    // Keeping the "?" puts any "eid=" at index 1 or later, which the >0 test below
                    // requires.
                    id = id.substring(idx);
                }
                if ((idx = id.indexOf("eid="))>0) {
                    id = id.substring(idx);
                }
                if ((idx = id.indexOf("&"))>0) {
                    id = id.substring(0, idx);
                }
            }
            // "EID=" is tried first, then the lower-cased "eid=", so "eid=2-s2.0-850" becomes
            // "2-s2.0-850"; mixed case such as "Eid=" is not stripped, and the anchored regex
            // removes only the leading occurrence.
            for (String pre: new String[]{"EID"}) {
                if (id.startsWith(pre+"=")) {
                    id = id.replaceAll("^"+pre+"=", "");
                }
                pre = pre.toLowerCase();
                if (id.startsWith(pre+"=")) {
                    id = id.replaceAll("^"+pre+"=", "");
                }
            }
            // Applied to every valid input, whether or not a prefix or query was found.
            id = TextUtility.textToOneWord(id);
        } else {
            // Text rejected by TextUtility.textIsValid yields "", never null.
            id = "";
        }
        return id;
    }

    /**
     * False for text rejected by TextUtility.textIsValid; otherwise the whole string must match
     * eid_pattern, so URLs and "eid=" forms fail unless first passed through eid_modifyIDText.
     */
    private static boolean eid_checkIDText(String id) {
        if (!TextUtility.textIsValid(id)) return false;
        Matcher matcher;
        if ((matcher = eid_pattern.matcher(id))==null) return false;
        return matcher.matches();
    }

    /**
     * Article handler with one local id and the caller's template; checkIDText and modifyIDText
     * delegate to the static EID helpers, so every ArticleIdHandler treats EIDs the same way.
     */
    public static class ArticleIdHandler<U extends Common> extends Logistics.IdHandler<U> implements Serializable {
        public ArticleIdHandler(String name, String article, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
            super("Scopus/"+name, UTLF_SystemID, 1, article, false, idCreator, uhCreator);
        }
        @Override
        public boolean checkIDText(String id) {
            return eid_checkIDText(id);
        }
        @Override
        public String modifyIDText(String id) {
            return eid_modifyIDText(id);
        }
        /**
         * $eid$ receives the EID without its "2-s2.0-" prefix, the reverse of the prefix rewrite
         * in eid_modifyIDText.
         */
        static final String EID_URL_PATTERN = "https://www.scopus.com/pages/publications/$eid$";
        @Override
        public URL createURL(UTLFId id) {
            try {
                if (!isHandlerOf(id)) return null;
                String scopusid = getLocalId(id, 1);
                if (!checkIDText(scopusid)) return null;
                if (scopusid.startsWith("2-s2.0-")) {
                    scopusid = scopusid.substring("2-s2.0-".length());
                }
                return (new URL(EID_URL_PATTERN.replace("$eid$", scopusid)));
            } catch (MalformedURLException ex) {
                ex.printStackTrace(System.err);
                return null;
            }
        }
        /**
         * Rebuilds a ScopusArticleId from the first local id of any UTLFId, so the result is
         * always bound to eidHandler.
         */
        public ScopusArticleId createArticleId(UTLFId utlfid) {
            return new ScopusArticleId(getLocalId(utlfid, 1));
        }
    };
    /**
     * Shared handler for every ScopusArticleId, named "Scopus/eid" with template "eid=$1"; its
     * record handlers are Common objects.
     */
    public static final ArticleIdHandler<Common> eidHandler = new ArticleIdHandler<>("eid", "eid=$1", ScopusArticleId::new, Common::new);
    public static class ScopusArticleId extends Logistics.Id<Common> implements Serializable {
        public ScopusArticleId(String scopusid) {
            super(eidHandler.createId(scopusid), eidHandler);
        }
        public ScopusArticleId(UTLFId utlfId) {
            super(utlfId, eidHandler);
        }
        /**
         * Same reuse-or-rebuild rule as ScopusSourceId.create, using the first local id.
         */
        public static <U extends Common> ScopusArticleId create(Logistics.Id<U> id) {
            if (id instanceof ScopusArticleId) {
                return (ScopusArticleId)id;
            }
            return (new ScopusArticleId(id.getLocalId(1)));
        }
        /**
         * Narrows the stored handler so callers reach createURL and createArticleId without a
         * cast.
         */
        @Override
        public ArticleIdHandler<Common> getIdHandler() {
            return (ArticleIdHandler<Common>)idhdr;
        }
        /**
         * Two sources are used. With the external repository flag set and a cluster present,
         * values come from ArticleMetrics.extrdbRetrieveMetricValues. Otherwise an ArticleMetrics
         * id is built from this id's local ids and resolved, and null means the record was not
         * resolved or is not available.
         */
        public ArticleMetrics.Values getMetricValues() {
            if (Logistics.useExtRDBClusterAsRepository && Logistics.extrdbCluster!=null) {
                return ArticleMetrics.extrdbRetrieveMetricValues(this);
            }
            ArticleMetrics metrics = ArticleMetrics.idHandler.createId(getLocalIds()).resolveAndCreateUTLFHandler(null);
            if (metrics!=null && metrics.isAvailable()) {
                return metrics.getValues();
            }
            return null;
        }
    }


    /**
     * Author handler with one local id and the caller's template; text must be all digits and is
     * not rewritten.
     */
    public static class AuthorIdHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandler<U> implements Serializable {
        public AuthorIdHandler(String name, String text, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
            super("Scopus/"+name, UTLF_SystemID, 1, text, true, idCreator, uhCreator);
        }
        /**
         * One or more digits over the whole string, such as "12345"; "12a45", "-12" and "" fail.
         */
        private static Pattern Author_pattern = Pattern.compile("^[\\d]+$");
        @Override
        public boolean checkIDText(String id) {
            if (!TextUtility.textIsValid(id)) return false;
            Matcher matcher;
            if ((matcher = Author_pattern.matcher(id))==null) return false;
            return matcher.matches();
        }
        @Override
        public String modifyIDText(String id) {
            if (!TextUtility.textIsValid(id)) {
                id = "";
            }
            return id;
        }
        public ScopusAuId createAuId(UTLFId auid) {
            return new ScopusAuId(getLocalId(auid, 1));
        }
        /**
         * Resolves the AuthorProfile with the same local ids as the given id, whichever handler
         * created that id.
         */
        public <U extends Logistics.UTLFHandler> AuthorProfile getProfile(Logistics.Id<U> auid) {
            return AuthorProfile.idHandler.createId(auid.getLocalIds()).resolveAndCreateUTLFHandler(null);
        }
        /**
         * Converts the id with ScopusAuId.create, so the article list includes redirected profiles
         * and aliases.
         */
        public <U extends Logistics.UTLFHandler> Set<ScopusArticleId> getArticleIds(Logistics.Id<U> auid) {
            return ScopusAuId.create(auid).getArticleIds();
        }
        static final String AUID_URL_PATTERN = "https://www.scopus.com/authid/detail.url?authorId=$id$";
        @Override
        public URL createURL(UTLFId id) {
            try {
                if (!isHandlerOf(id)) return null;
                if (!checkIDText(getLocalId(id, 1))) return null;
                return (new URL(AUID_URL_PATTERN.replace("$id$", getLocalId(id, 1))));
            } catch (MalformedURLException ex) {
                ex.printStackTrace(System.err);
                return null;
            }
        }
    };
    /**
     * Shared handler behind every ScopusAuId, named "Scopus/Author" with template "Author=$1" and
     * DefaultUTLFHandler as its record type.
     */
    public static final AuthorIdHandler<Logistics.DefaultUTLFHandler> auidHandler = new AuthorIdHandler<>("Author", "Author=$1", ScopusAuId::new, Logistics.DefaultUTLFHandler::new);
    public static class ScopusAuId extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {
        public ScopusAuId(String auid) {
            super(auidHandler.createId(auid), auidHandler);
        }
        public ScopusAuId(UTLFId utlfId) {
            super(utlfId, auidHandler);
        }
        /**
         * Reuses a ScopusAuId as is; any other id is rebuilt from its first local id.
         */
        public static <U extends Logistics.UTLFHandler> ScopusAuId create(Logistics.Id<U> id) {
            if (id instanceof Scopus.ScopusAuId) return (ScopusAuId)id;
            return new ScopusAuId(id.getLocalId(1));
        }
        @Override
        public AuthorIdHandler<Logistics.DefaultUTLFHandler> getIdHandler() {
            return (AuthorIdHandler<Logistics.DefaultUTLFHandler>)idhdr;
        }
        /**
         * The profile id reuses this id's local ids under AuthorProfile.idHandler, so author
         * "12345" maps to the profile stored for "12345".
         */
        public Logistics.Id<AuthorProfile> createProfileId() {
            return AuthorProfile.idHandler.createId(getLocalIds());
        }
        public AuthorProfile getProfile() {
            return createProfileId().resolveAndCreateUTLFHandler(null);
        }
        // Follows a moved author profile at most 'recurse' times before reading its article list.
        private Set<ScopusArticleId> getArticleIds(int recurse) {
            // With the external repository, a profile marked as moved is followed through its
            // moveto id. If that returns null, or recurse is already 0 (logged to standard error),
            // the articles stored under this id are returned.
            if (Logistics.useExtRDBClusterAsRepository && Logistics.extrdbCluster!=null) {
                AuthorProfile.Values profile = AuthorProfile.extrdbRetrieveProfile(this);
                if (profile!=null && profile.hasBeenMoved()) {
                    if (recurse>0) {
                        Set<ScopusArticleId> set = profile.moveto.getArticleIds(recurse-1);
                        if (set!=null) return (set);
                    } else {
                        System.err.println("Scopus.Author.getArticleIds: too many redirection : "+this);
                    }
                }
                return AuthorArticle.extrdbRetrieveArticleIds(this);
            }
            // Without the repository, a redirect shows as an available profile whose AuId differs
            // from this id. If A's profile names B and B's names C, A's call with 5 calls B with
            // 4, then C with 3, and C, whose profile names itself, returns its own list.
            AuthorProfile profile = getProfile();
            if (profile!=null && profile.isAvailable() && !this.equals(profile.getAuId())) {
                if (recurse>0) {
                    Set<ScopusArticleId> set = profile.getAuId().getArticleIds(recurse-1);
                    if (set!=null) return (set);
                } else {
                    System.err.println("Scopus.Author.getArticleIds: too many redirection : "+this);
                }
            }
            // Final fallback is the AuthorArticle record under this id's local ids; if it cannot
            // be resolved, this branch returns an empty set, not null.
            AuthorArticle author_articles = AuthorArticle.idHandler.createId(this.getLocalIds()).resolveAndCreateUTLFHandler(null);
            if (author_articles!=null) return author_articles.getArticleIds();
            return new HashSet<>();
        }
        /**
         * Gives this id and each alias a budget of five redirects and merges every result into one
         * new HashSet, so ids that are equal appear once. Aliases are read from getProfile only
         * when the profile is available and reports isAlias.
         */
        public Set<ScopusArticleId> getArticleIds() {
            Set<ScopusArticleId> set = new HashSet<>();
            set.addAll(getArticleIds(5));
            AuthorProfile profile = getProfile();
            if (profile!=null && profile.isAvailable() && profile.isAlias()) {
                for (ScopusAuId alias : profile.getAliasAuIds()) {
                    set.addAll(alias.getArticleIds(5));
                }
            }
            return set;
        }
    }


    /**
     * Subject ids have one local id in "Subject=$1"; the handler supplies ASJCSubjectId and
     * ASJCSubject as its factories.
     */
    public static class ASJCSubjectIdHandler extends Logistics.IdHandler<ASJCSubject> implements Serializable {
        public ASJCSubjectIdHandler() {
            super("Scopus/Subject", UTLF_SystemID, 1, "Subject=$1", true,
                    ASJCSubjectId::new, ASJCSubject::new);
        }
    }
    public static class ASJCSubjectId extends Logistics.Id<ASJCSubject> implements Serializable {
        public ASJCSubjectId(String subject) {
            super(ASJCSubject.idHandler.createId(subject), ASJCSubject.idHandler);
        }
        public ASJCSubjectId(UTLFId utlfId) {
            super(utlfId, ASJCSubject.idHandler);
        }
        public static <U extends ASJCSubject> ASJCSubjectId create(Logistics.Id<U> id) {
            if (id instanceof ASJCSubjectId) {
                return (ASJCSubjectId)id;
            }
            return (new ASJCSubjectId(id.getLocalId(1)));
        }
    }
    /**
     * Subject areas need two local ids, matching $1 and $2 in "Subject=$1/Area=$2", which is why
     * the count here is 2.
     */
    public static class ASJCSubjectAreaIdHandler extends Logistics.IdHandler<ASJCSubjectArea> implements Serializable {
        public ASJCSubjectAreaIdHandler() {
            super("Scopus/SubjectArea", UTLF_SystemID, 2, "Subject=$1/Area=$2", true,
                    ASJCSubjectAreaId::new, ASJCSubjectArea::new);
        }
    }
    public static class ASJCSubjectAreaId extends Logistics.Id<ASJCSubjectArea> implements Serializable {
        /**
         * Takes subject and area together as an array, passed whole to
         * ASJCSubjectArea.idHandler.createId.
         */
        public ASJCSubjectAreaId(String[] area) {
            super(ASJCSubjectArea.idHandler.createId(area), ASJCSubjectArea.idHandler);
        }
        public ASJCSubjectAreaId(UTLFId utlfId) {
            super(utlfId, ASJCSubjectArea.idHandler);
        }
        /**
         * Copies all local ids rather than only the first, since both the subject and the area are
         * needed.
         */
        public static <U extends ASJCSubjectArea> ASJCSubjectAreaId create(Logistics.Id<U> id) {
            if (id instanceof ASJCSubjectAreaId) {
                return (ASJCSubjectAreaId)id;
            }
            return (new ASJCSubjectAreaId(id.getLocalIds()));
        }
    }


    /**
     * Handlers of the UTLF records read by scopus.Source, scopus.Subject and scopus.SubjectArea.
     * They use the same id forms as ScopusSourceIdHandler, ASJCSubjectIdHandler and
     * ASJCSubjectAreaIdHandler.
     */
    public static class SourceIdHandler extends Logistics.IdHandler<Source> implements Serializable {
        /**
         * Passes null where the ASJC and ScopusSource handlers pass an Id constructor; only the
         * record factory is given.
         */
        public SourceIdHandler() {
            super("Scopus/Source", UTLF_SystemID, 1, "Source=$1", true, null, Source::new);
        }
    }
    public static class SubjectIdHandler extends Logistics.IdHandler<Subject> implements Serializable {
        public SubjectIdHandler() {
            super("Scopus/Subject", UTLF_SystemID, 1, "Subject=$1", true, null, Subject::new);
        }
    }
    public static class SubjectAreaIdHandler extends Logistics.IdHandler<SubjectArea> implements Serializable {
        public SubjectAreaIdHandler() {
            super("Scopus/SubjectArea", UTLF_SystemID, 2, "Subject=$1/Area=$2", true, null, SubjectArea::new);
        }
    }


    /**
     * Generic handler with one local id and "Scopus/"+name as its name; it passes false for the
     * flag that the author and affiliation handlers set to true, and this class creates no
     * instance of it.
     */
    public static class SerialIdHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandler<U> implements Serializable {
        public SerialIdHandler(String name, String text, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
            super("Scopus/"+name, UTLF_SystemID, 1, text, false, idCreator, uhCreator);
        }
    }


    /**
     * Affiliation handler with one local id and the caller's template; createAfId rebuilds a
     * ScopusAfId from the first local id of any UTLFId.
     */
    public static class AffiliationIdHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandler<U> implements Serializable {
        public AffiliationIdHandler(String name, String text, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
            super("Scopus/"+name, UTLF_SystemID, 1, text, true, idCreator, uhCreator);
        }
        public ScopusAfId createAfId(UTLFId utlfid) {
            return new ScopusAfId(getLocalId(utlfid, 1));
        }
    }
    /**
     * The single affiliation handler, with template "Affiliation=$1" and Affiliation records; it
     * is an anonymous subclass so that content can be read from the external repository.
     */
    public static final AffiliationIdHandler<Affiliation> afidHandler = new AffiliationIdHandler<Affiliation>("Affiliation", "Affiliation=$1", ScopusAfId::new, Affiliation::new) {
        @Override
        public UTLF extrdbRetrieveContent(Logistics.Id<Affiliation> id) {
            return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
                id, id.getLocalId(1),
                Affiliation.extrdb_t_xml, Affiliation.extrdb_c_content,
                Affiliation.extrdb_c_afid.eq(ScopusAfId.create(id)),
                "application/xml",
                "public"
            );
        }
    };
    public static class ScopusAfId extends Logistics.Id<Affiliation> implements Serializable {
        public ScopusAfId(String afid) {
            super(afidHandler.createId(afid), afidHandler);
        }
        public ScopusAfId(UTLFId utlfId) {
            super(utlfId, afidHandler);
        }
        /**
         * Same reuse-or-rebuild rule as the other create methods, using the first local id.
         */
        public static <U extends Logistics.UTLFHandler> ScopusAfId create(Logistics.Id<U> id) {
            if (id instanceof ScopusAfId) {
                return (ScopusAfId)id;
            }
            return (new ScopusAfId(id.getLocalId(1)));
        }
        /**
         * Narrows the stored handler so callers reach createAfId without a cast.
         */
        @Override
        public AffiliationIdHandler<Affiliation> getIdHandler() {
            return (AffiliationIdHandler<Affiliation>)idhdr;
        }
    }
}
