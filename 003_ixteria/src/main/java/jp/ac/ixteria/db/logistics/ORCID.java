/*
 * Models ORCID identifiers inside the Logistics id framework. It turns free text into the
 * hyphenated 16-character form, validates it by pattern and by the ISO 7064 MOD 11-2 check digit,
 * and builds the https record address on the ORCID site. Both constructors go through the shared
 * static orcidHandler, which routes checking and normalising back to the static helpers
 * textIsORCID, modifyORCIDText and textBeORCID. Two generic item handlers reuse the same helpers
 * for ids scoped to an item, one holding a bare ORCID and one holding a three-segment path of
 * ORCID, section and put code. getRootCertificates exposes the embedded base64 certificate bodies
 * to whatever code opens connections.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.orcid.Item;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * An Id whose handler is always the shared orcidHandler, so every instance checks and normalises
 * its text the same way.
 */
public class ORCID extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable{
	/*
	 * UTLF Index SystemID
	 */
	public static final String UTLF_SystemID = "ORCID.org";

	/*
	 * Configuration ID
	 */
	public static final UTLFId ID_Configuration = new UTLFId("Configuration",UTLF_SystemID);
	
	/*
	 * Root certificates for the ORCID server
	 */
	private static final String ROOT_CERTIFICATE
			= "MIIF3jCCA8agAwIBAgIQAf1tMPyjylGoG7xkDjUDLTANBgkqhkiG9w0BAQwFADCB\n"
			+ "iDELMAkGA1UEBhMCVVMxEzARBgNVBAgTCk5ldyBKZXJzZXkxFDASBgNVBAcTC0pl\n"
			+ "cnNleSBDaXR5MR4wHAYDVQQKExVUaGUgVVNFUlRSVVNUIE5ldHdvcmsxLjAsBgNV\n"
			+ "BAMTJVVTRVJUcnVzdCBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTAw\n"
			+ "MjAxMDAwMDAwWhcNMzgwMTE4MjM1OTU5WjCBiDELMAkGA1UEBhMCVVMxEzARBgNV\n"
			+ "BAgTCk5ldyBKZXJzZXkxFDASBgNVBAcTC0plcnNleSBDaXR5MR4wHAYDVQQKExVU\n"
			+ "aGUgVVNFUlRSVVNUIE5ldHdvcmsxLjAsBgNVBAMTJVVTRVJUcnVzdCBSU0EgQ2Vy\n"
			+ "dGlmaWNhdGlvbiBBdXRob3JpdHkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIK\n"
			+ "AoICAQCAEmUXNg7D2wiz0KxXDXbtzSfTTK1Qg2HiqiBNCS1kCdzOiZ/MPans9s/B\n"
			+ "3PHTsdZ7NygRK0faOca8Ohm0X6a9fZ2jY0K2dvKpOyuR+OJv0OwWIJAJPuLodMkY\n"
			+ "tJHUYmTbf6MG8YgYapAiPLz+E/CHFHv25B+O1ORRxhFnRghRy4YUVD+8M/5+bJz/\n"
			+ "Fp0YvVGONaanZshyZ9shZrHUm3gDwFA66Mzw3LyeTP6vBZY1H1dat//O+T23LLb2\n"
			+ "VN3I5xI6Ta5MirdcmrS3ID3KfyI0rn47aGYBROcBTkZTmzNg95S+UzeQc0PzMsNT\n"
			+ "79uq/nROacdrjGCT3sTHDN/hMq7MkztReJVni+49Vv4M0GkPGw/zJSZrM233bkf6\n"
			+ "c0Plfg6lZrEpfDKEY1WJxA3Bk1QwGROs0303p+tdOmw1XNtB1xLaqUkL39iAigmT\n"
			+ "Yo61Zs8liM2EuLE/pDkP2QKe6xJMlXzzawWpXhaDzLhn4ugTncxbgtNMs+1b/97l\n"
			+ "c6wjOy0AvzVVdAlJ2ElYGn+SNuZRkg7zJn0cTRe8yexDJtC/QV9AqURE9JnnV4ee\n"
			+ "UB9XVKg+/XRjL7FQZQnmWEIuQxpMtPAlR1n6BB6T1CZGSlCBst6+eLf8ZxXhyVeE\n"
			+ "Hg9j1uliutZfVS7qXMYoCAQlObgOK6nyTJccBz8NUvXt7y+CDwIDAQABo0IwQDAd\n"
			+ "BgNVHQ4EFgQUU3m/WqorSs9UgOHYm8Cd8rIDZsswDgYDVR0PAQH/BAQDAgEGMA8G\n"
			+ "A1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIBAFzUfA3P9wF9QZllDHPF\n"
			+ "Up/L+M+ZBn8b2kMVn54CVVeWFPFSPCeHlCjtHzoBN6J2/FNQwISbxmtOuowhT6KO\n"
			+ "VWKR82kV2LyI48SqC/3vqOlLVSoGIG1VeCkZ7l8wXEskEVX/JJpuXior7gtNn3/3\n"
			+ "ATiUFJVDBwn7YKnuHKsSjKCaXqeYalltiz8I+8jRRa8YFWSQEg9zKC7F4iRO/Fjs\n"
			+ "8PRF/iKz6y+O0tlFYQXBl2+odnKPi4w2r78NBc5xjeambx9spnFixdjQg3IM8WcR\n"
			+ "iQycE0xyNN+81XHfqnHd4blsjDwSXWXavVcStkNr/+XeTWYRUc+ZruwXtuhxkYze\n"
			+ "Sf7dNXGiFSeUHM9h4ya7b6NnJSFd5t0dCy5oGzuCr+yDZ4XUmFF0sbmZgIn/f3gZ\n"
			+ "XHlKYC6SQK5MNyosycdiyA5d9zZbyuAlJQG03RoHnHcAP9Dc1ew91Pq7P8yF1m9/\n"
			+ "qS3fuQL39ZeatTXaw2ewh0qpKJ4jjv9cJ2vhsE/zB+4ALtRZh8tSQZXq9EfX7mRB\n"
			+ "VXyNWQKV3WKdwrnuWih0hKWbt5DHDAff9Yk2dDLWKMGwsAvgnEzDHNb842m1R0aB\n"
			+ "L6KCq9NjRHDEjf8tM7qtj3u1cIiuPhnPQCjY/MiQu12ZIvVS5ljFH4gxQ+6IHdfG\n"
			+ "jjxDah2nGN59PRbxYvnKkKj9\n";

	/**
	 * Another base64 certificate body, kept alongside the first one and returned second by
	 * getRootCertificates.
	 */
	private static final String ROOT_CERTIFICATE2
			= "MIIGEzCCA/ugAwIBAgIQfVtRJrR2uhHbdBYLvFMNpzANBgkqhkiG9w0BAQwFADCB\n"
			+ "iDELMAkGA1UEBhMCVVMxEzARBgNVBAgTCk5ldyBKZXJzZXkxFDASBgNVBAcTC0pl\n"
			+ "cnNleSBDaXR5MR4wHAYDVQQKExVUaGUgVVNFUlRSVVNUIE5ldHdvcmsxLjAsBgNV\n"
			+ "BAMTJVVTRVJUcnVzdCBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTgx\n"
			+ "MTAyMDAwMDAwWhcNMzAxMjMxMjM1OTU5WjCBjzELMAkGA1UEBhMCR0IxGzAZBgNV\n"
			+ "BAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEYMBYGA1UE\n"
			+ "ChMPU2VjdGlnbyBMaW1pdGVkMTcwNQYDVQQDEy5TZWN0aWdvIFJTQSBEb21haW4g\n"
			+ "VmFsaWRhdGlvbiBTZWN1cmUgU2VydmVyIENBMIIBIjANBgkqhkiG9w0BAQEFAAOC\n"
			+ "AQ8AMIIBCgKCAQEA1nMz1tc8INAA0hdFuNY+B6I/x0HuMjDJsGz99J/LEpgPLT+N\n"
			+ "TQEMgg8Xf2Iu6bhIefsWg06t1zIlk7cHv7lQP6lMw0Aq6Tn/2YHKHxYyQdqAJrkj\n"
			+ "eocgHuP/IJo8lURvh3UGkEC0MpMWCRAIIz7S3YcPb11RFGoKacVPAXJpz9OTTG0E\n"
			+ "oKMbgn6xmrntxZ7FN3ifmgg0+1YuWMQJDgZkW7w33PGfKGioVrCSo1yfu4iYCBsk\n"
			+ "Haswha6vsC6eep3BwEIc4gLw6uBK0u+QDrTBQBbwb4VCSmT3pDCg/r8uoydajotY\n"
			+ "uK3DGReEY+1vVv2Dy2A0xHS+5p3b4eTlygxfFQIDAQABo4IBbjCCAWowHwYDVR0j\n"
			+ "BBgwFoAUU3m/WqorSs9UgOHYm8Cd8rIDZsswHQYDVR0OBBYEFI2MXsRUrYrhd+mb\n"
			+ "+ZsF4bgBjWHhMA4GA1UdDwEB/wQEAwIBhjASBgNVHRMBAf8ECDAGAQH/AgEAMB0G\n"
			+ "A1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjAbBgNVHSAEFDASMAYGBFUdIAAw\n"
			+ "CAYGZ4EMAQIBMFAGA1UdHwRJMEcwRaBDoEGGP2h0dHA6Ly9jcmwudXNlcnRydXN0\n"
			+ "LmNvbS9VU0VSVHJ1c3RSU0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDB2Bggr\n"
			+ "BgEFBQcBAQRqMGgwPwYIKwYBBQUHMAKGM2h0dHA6Ly9jcnQudXNlcnRydXN0LmNv\n"
			+ "bS9VU0VSVHJ1c3RSU0FBZGRUcnVzdENBLmNydDAlBggrBgEFBQcwAYYZaHR0cDov\n"
			+ "L29jc3AudXNlcnRydXN0LmNvbTANBgkqhkiG9w0BAQwFAAOCAgEAMr9hvQ5Iw0/H\n"
			+ "ukdN+Jx4GQHcEx2Ab/zDcLRSmjEzmldS+zGea6TvVKqJjUAXaPgREHzSyrHxVYbH\n"
			+ "7rM2kYb2OVG/Rr8PoLq0935JxCo2F57kaDl6r5ROVm+yezu/Coa9zcV3HAO4OLGi\n"
			+ "H19+24rcRki2aArPsrW04jTkZ6k4Zgle0rj8nSg6F0AnwnJOKf0hPHzPE/uWLMUx\n"
			+ "RP0T7dWbqWlod3zu4f+k+TY4CFM5ooQ0nBnzvg6s1SQ36yOoeNDT5++SR2RiOSLv\n"
			+ "xvcRviKFxmZEJCaOEDKNyJOuB56DPi/Z+fVGjmO+wea03KbNIaiGCpXZLoUmGv38\n"
			+ "sbZXQm2V0TP2ORQGgkE49Y9Y3IBbpNV9lXj9p5v//cWoaasm56ekBYdbqbe4oyAL\n"
			+ "l6lFhd2zi+WJN44pDfwGF/Y4QA5C5BIG+3vzxhFoYt/jmPQT2BVPi7Fp2RBgvGQq\n"
			+ "6jG35LWjOhSbJuMLe/0CjraZwTiXWTb2qHSihrZe68Zk6s+go/lunrotEbaGmAhY\n"
			+ "LcmsJWTyXnW0OMGuf1pGg+pRyrbxmRE1a6Vqe8YAsOf4vmSyrcjC8azjUeqkk+B5\n"
			+ "yOGBQMkKW+ESPMFgKuOXwIlCypTPRpgSabuY0MLTDXJLR27lk8QyKGOHQ+SwMj4K\n"
			+ "00u/I5sUKUErmgQfky3xxzlIPK1aEn8=\n";

	
	/**
	 * Third base64 certificate body; its place in the returned list follows declaration order.
	 */
	private static final String ROOT_CERTIFICATE3
			= "MIIGlTCCBH2gAwIBAgIRANJ/u8HeNZ5SFq1hSVhgmcQwDQYJKoZIhvcNAQEMBQAw\n"
			+ "gYgxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpOZXcgSmVyc2V5MRQwEgYDVQQHEwtK\n"
			+ "ZXJzZXkgQ2l0eTEeMBwGA1UEChMVVGhlIFVTRVJUUlVTVCBOZXR3b3JrMS4wLAYD\n"
			+ "VQQDEyVVU0VSVHJ1c3QgUlNBIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTIx\n"
			+ "MDMyMjAwMDAwMFoXDTM4MDExODIzNTk1OVowXzELMAkGA1UEBhMCR0IxGDAWBgNV\n"
			+ "BAoTD1NlY3RpZ28gTGltaXRlZDE2MDQGA1UEAxMtU2VjdGlnbyBQdWJsaWMgU2Vy\n"
			+ "dmVyIEF1dGhlbnRpY2F0aW9uIFJvb3QgUjQ2MIICIjANBgkqhkiG9w0BAQEFAAOC\n"
			+ "Ag8AMIICCgKCAgEAk77VNlJ12AEjoBxHQknuY7a3If3EldVIKyZ8FFMQ2nn9K7ct\n"
			+ "pNQs+uoy3UnCub0PSD17WphUr55dMXRPB/xQId2kz2hPGxJjbSWZTCqZ80gwYfqB\n"
			+ "fB6nCErcPiscHxhMcao1jK34bug7StnllALWiYQTqm3ITzPMUJY3kjPcX4jnn1TZ\n"
			+ "SPCYQ9Zm/Z8XOEPFAVEL1+MjDxRdWxTnS77d9MjaAzfR1jmhIVEwg7Bt1zBOlluR\n"
			+ "8HAkq79FgWRDDb0hOi886Z4NyyC1QifM2m+b7mQwkDnNk2WBITG1I1AzNyLjOO34\n"
			+ "MTDMRf5i+dFdMnlCh99qzFYZQE3Oqrv5tXZJlPEn+JGlg+UGs2MOgNzgElWApjtm\n"
			+ "tDmHLcjw0NEU6eQNTQ72XVdyxTscR1ad4tX7gWGMzE2AkDRbt9cUddzYBEifwMEo\n"
			+ "iLTpHMqnsfFWt3tJTFnlIBWohAIp+jiUaZpJBo/NH3kUFxIMg3reH7GX7vmXeCik\n"
			+ "yESS6X0mBaZYcpt5E9gRX67FOGI0aLKGMI74kGGeMmz1BzbNokxu7Io27fLmmRVE\n"
			+ "cMN8vJw5wLTha/eDJSNX2RKA5UnwdQ/vjescm1QotCE8/HwK/+97a3X/ix2gGQWr\n"
			+ "+vgrgULoOLq7+6r9PeDzyt9Ol5cp7fMYVumllqy9w5CYsuD5otSmR0N8bc8CAwEA\n"
			+ "AaOCASAwggEcMB8GA1UdIwQYMBaAFFN5v1qqK0rPVIDh2JvAnfKyA2bLMB0GA1Ud\n"
			+ "DgQWBBRWc1hklfmSGrASKgRieaFAFYghSTAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0T\n"
			+ "AQH/BAUwAwEB/zAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwEQYDVR0g\n"
			+ "BAowCDAGBgRVHSAAMFAGA1UdHwRJMEcwRaBDoEGGP2h0dHA6Ly9jcmwudXNlcnRy\n"
			+ "dXN0LmNvbS9VU0VSVHJ1c3RSU0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDA1\n"
			+ "BggrBgEFBQcBAQQpMCcwJQYIKwYBBQUHMAGGGWh0dHA6Ly9vY3NwLnVzZXJ0cnVz\n"
			+ "dC5jb20wDQYJKoZIhvcNAQEMBQADggIBADpvBIlq7bMU0cFDT/9P9+BsgCkRgQs0\n"
			+ "S6Bf7vJSlWMHwby0VGvxCS0hrbi0K2BINZbEbsVsgpQq04431yyoVn3Hldorgq24\n"
			+ "RldRDOOipEZDTFB9wC9HYt1thHF00XeG2C8KC1plwoEzKAIhPvefI/C3cT0CfTXJ\n"
			+ "uFjUbKIgSwjNjw6YHtLgoy/hd5+JLUlLco/gzFX/qWbT7tEquOMYpsNKWZj8TLqP\n"
			+ "q6zMiG4Na6feEZte6YPXGrMWlTWN341vDedc+yxQqSug79HJUQcOZs7KyDWztmae\n"
			+ "QxsPE49UV/8XwrfZtZaYyrs4FpD94Z4Q8dzXGL8+qEJjxgcza7W6PROaClubavd1\n"
			+ "VKPm8+aCW77u7SxpR2TFGL6kPdxsKyFijpcunR5V79sUyROfNdzjrAcFWZXK8sbb\n"
			+ "9FlnwuVG677JLv+ZVTX5AxLvW5OB4zt5uS+zB62wJ/Wv+jXGAttSAcJec4iFgCWH\n"
			+ "Rvdi/jJoSzRLa3nEzx6pFIzclSCnh0u1xCeLcUBypSiPga8W+6PkuoyQq8U9qs9E\n"
			+ "oxG5NvrvlyshwUS9yvcZRGw7Ljlx4jJH/BhIPR8kIBCQj1vna9TziZOrw1Of8hDU\n"
			+ "bHKFG9Pm8Dp2vbjz/2JH39qvxshPKVllGfq+5klPm7yZRUYTiCMAbqwNdL/nsqF2\n"
			+ "Rnnyp58XRStJ\n"; 
	
	/**
	 * Fourth base64 certificate body and the last entry of the list returned by
	 * getRootCertificates.
	 */
	private static final String ROOT_CERTIFICATE4
			= "MIIGTDCCBDSgAwIBAgIQOXpmzCdWNi4NqofKbqvjsTANBgkqhkiG9w0BAQwFADBf\n"
			+ "MQswCQYDVQQGEwJHQjEYMBYGA1UEChMPU2VjdGlnbyBMaW1pdGVkMTYwNAYDVQQD\n"
			+ "Ey1TZWN0aWdvIFB1YmxpYyBTZXJ2ZXIgQXV0aGVudGljYXRpb24gUm9vdCBSNDYw\n"
			+ "HhcNMjEwMzIyMDAwMDAwWhcNMzYwMzIxMjM1OTU5WjBgMQswCQYDVQQGEwJHQjEY\n"
			+ "MBYGA1UEChMPU2VjdGlnbyBMaW1pdGVkMTcwNQYDVQQDEy5TZWN0aWdvIFB1Ymxp\n"
			+ "YyBTZXJ2ZXIgQXV0aGVudGljYXRpb24gQ0EgRFYgUjM2MIIBojANBgkqhkiG9w0B\n"
			+ "AQEFAAOCAY8AMIIBigKCAYEAljZf2HIz7+SPUPQCQObZYcrxLTHYdf1ZtMRe7Yeq\n"
			+ "RPSwygz16qJ9cAWtWNTcuICc++p8Dct7zNGxCpqmEtqifO7NvuB5dEVexXn9RFFH\n"
			+ "12Hm+NtPRQgXIFjx6MSJcNWuVO3XGE57L1mHlcQYj+g4hny90aFh2SCZCDEVkAja\n"
			+ "EMMfYPKuCjHuuF+bzHFb/9gV8P9+ekcHENF2nR1efGWSKwnfG5RawlkaQDpRtZTm\n"
			+ "M64TIsv/r7cyFO4nSjs1jLdXYdz5q3a4L0NoabZfbdxVb+CUEHfB0bpulZQtH1Rv\n"
			+ "38e/lIdP7OTTIlZh6OYL6NhxP8So0/sht/4J9mqIGxRFc0/pC8suja+wcIUna0HB\n"
			+ "pXKfXTKpzgis+zmXDL06ASJf5E4A2/m+Hp6b84sfPAwQ766rI65mh50S0Di9E3Pn\n"
			+ "2WcaJc+PILsBmYpgtmgWTR9eV9otfKRUBfzHUHcVgarub/XluEpRlTtZudU5xbFN\n"
			+ "xx/DgMrXLUAPaI60fZ6wA+PTAgMBAAGjggGBMIIBfTAfBgNVHSMEGDAWgBRWc1hk\n"
			+ "lfmSGrASKgRieaFAFYghSTAdBgNVHQ4EFgQUaMASFhgOr872h6YyV6NGUV3LBycw\n"
			+ "DgYDVR0PAQH/BAQDAgGGMBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0lBBYwFAYI\n"
			+ "KwYBBQUHAwEGCCsGAQUFBwMCMBsGA1UdIAQUMBIwBgYEVR0gADAIBgZngQwBAgEw\n"
			+ "VAYDVR0fBE0wSzBJoEegRYZDaHR0cDovL2NybC5zZWN0aWdvLmNvbS9TZWN0aWdv\n"
			+ "UHVibGljU2VydmVyQXV0aGVudGljYXRpb25Sb290UjQ2LmNybDCBhAYIKwYBBQUH\n"
			+ "AQEEeDB2ME8GCCsGAQUFBzAChkNodHRwOi8vY3J0LnNlY3RpZ28uY29tL1NlY3Rp\n"
			+ "Z29QdWJsaWNTZXJ2ZXJBdXRoZW50aWNhdGlvblJvb3RSNDYucDdjMCMGCCsGAQUF\n"
			+ "BzABhhdodHRwOi8vb2NzcC5zZWN0aWdvLmNvbTANBgkqhkiG9w0BAQwFAAOCAgEA\n"
			+ "YtOC9Fy+TqECFw40IospI92kLGgoSZGPOSQXMBqmsGWZUQ7rux7cj1du6d9rD6C8\n"
			+ "ze1B2eQjkrGkIL/OF1s7vSmgYVafsRoZd/IHUrkoQvX8FZwUsmPu7amgBfaY3g+d\n"
			+ "q1x0jNGKb6I6Bzdl6LgMD9qxp+3i7GQOnd9J8LFSietY6Z4jUBzVoOoz8iAU84OF\n"
			+ "h2HhAuiPw1ai0VnY38RTI+8kepGWVfGxfBWzwH9uIjeooIeaosVFvE8cmYUB4TSH\n"
			+ "5dUyD0jHct2+8ceKEtIoFU/FfHq/mDaVnvcDCZXtIgitdMFQdMZaVehmObyhRdDD\n"
			+ "4NQCs0gaI9AAgFj4L9QtkARzhQLNyRf87Kln+YU0lgCGr9HLg3rGO8q+Y4ppLsOd\n"
			+ "unQZ6ZxPNGIfOApbPVf5hCe58EZwiWdHIMn9lPP6+F404y8NNugbQixBber+x536\n"
			+ "WrZhFZLjEkhp7fFXf9r32rNPfb74X/U90Bdy4lzp3+X1ukh1BuMxA/EEhDoTOS3l\n"
			+ "7ABvc7BYSQubQ2490OcdkIzUh3ZwDrakMVrbaTxUM2p24N6dB+ns2zptWCva6jzW\n"
			+ "r8IWKIMxzxLPv5Kt3ePKcUdvkBU/smqujSczTzzSjIoR5QqQA6lN1ZRSnuHIWCvh\n"
			+ "JEltkYnTAH41QJ6SAWO66GrrUESwN/cgZzL4JLEqz1Y=\n";
	
	
	/**
	 * Builds a fresh list on each call, with the four constants in declaration order, so a caller
	 * that edits the list leaves the constants and other callers unaffected.
	 */
	public static List<String> getRootCertificates(){
		ArrayList<String> certs = new ArrayList<String>();
		certs.add(ROOT_CERTIFICATE);
		certs.add(ROOT_CERTIFICATE2);
		certs.add(ROOT_CERTIFICATE3);
		certs.add(ROOT_CERTIFICATE4);
		return certs;
	}
	
	/**
	 * Normalises user text to an ORCID where possible; text that TextUtility.textIsValid rejects
	 * becomes "" rather than null, and anything that still fails textIsORCID after prefix
	 * stripping is returned stripped but unhyphenated.
	 */
	private static final String modifyORCIDText(String id){
		if(!TextUtility.textIsValid(id)){
			id = "";
		}else{
			for(String pre : new String[]{"ORCID","http://orcid.org/","https://orcid.org/"}){
				if(id.startsWith(pre+":")){
					id = id.replaceAll("^"+pre+":","");
				}
				if(id.startsWith(pre)){
					id = id.replaceAll("^"+pre+"","");
				}
				// Reassigning pre changes only the loop variable, so the lower-case pass covers
				// the same prefix without altering the array.
				pre = pre.toLowerCase();
				if(id.startsWith(pre+":")){
					id = id.replaceAll("^"+pre+":","");
				}
				if(id.startsWith(pre)){
					id = id.replaceAll("^"+pre+"","");
				}
			}
			// Collapsing via textToOneWord happens only after prefix stripping, and before
			// validation, so the check sees the reduced text.
			id = TextUtility.textToOneWord(id);
			// Hyphens are inserted only for valid ids, so "000000000000001X" becomes
			// "0000-0000-0000-001X".
			if(ORCID.textIsORCID(id)){
				id = ORCID.textBeORCID(id);
			}
		}
		return id;
	}

	/*
	 * ORCID
	 */
	public static class IDHandler extends Logistics.IdHandler<Logistics.DefaultUTLFHandler> implements Serializable{
		/**
		 * Registers the "ORCID/ID" name, the shared system id, one local-id slot filled by the
		 * "ID=$1" template, and ORCID::new as the id creator; getLocalId(id,1) elsewhere reads
		 * that same slot.
		 */
		public IDHandler(Logistics.IdCreator<Logistics.DefaultUTLFHandler> idCreator) {
			super("ORCID/ID", UTLF_SystemID,1,"ID=$1",false,idCreator,Logistics.DefaultUTLFHandler::new);
		}
		@Override
		public boolean checkIDText(String id){
			return ORCID.textIsORCID(id);
		}
		@Override
		public String modifyIDText(String id){
			return ORCID.modifyORCIDText(id);
		}
		@Override
		public URL createURL(UTLFId id){
			try{
				if(!isHandlerOf(id)) return null;
				if(!checkIDText(getLocalId(id,1))) return null;
				return new URI("https://orcid.org/"+getLocalId(id,1)).toURL();
			}catch(URISyntaxException | MalformedURLException ex){
				ex.printStackTrace(System.err);
				return null;
			}
		}
		@Override
		public ORCID createId(UTLFId utlfid) {
			return new ORCID(getLocalId(utlfid,1));
		}
	}
	/**
	 * Single handler shared by all ORCID instances; both constructors rely on it being initialised
	 * before they run.
	 */
	public static final IDHandler orcidHandler = new IDHandler(ORCID::new);
	
	/**
	 * Converts raw text into a UTLFId by asking orcidHandler.createId(String).
	 */
	public ORCID(String id){
		super(orcidHandler.createId(id),orcidHandler);
		return ;
	}
	/**
	 * Wraps an existing UTLFId as it is, with no text conversion.
	 */
	public ORCID(UTLFId utlfId) {
		super(utlfId, orcidHandler);
		return ;
	}

	/**
	 * Returns the same object when it is already an ORCID; any other Id has its first local id
	 * treated as ORCID text and rebuilt.
	 */
	public static <U extends Logistics.UTLFHandler> ORCID create(Logistics.Id<U> id){
		if(id instanceof ORCID) return (ORCID)id;
		return new ORCID(id.getLocalId(1));
	}

	@Override
	public IDHandler getIdHandler() {
		// Both constructors hand orcidHandler to the superclass, so the handler stored in idhdr is
		// expected to be that IDHandler.
		return (IDHandler)idhdr;
	}


	/**
	 * Accepts four groups of digits, each hyphen optional, so fully, partly or un-hyphenated text
	 * all reach the checksum step.
	 */
	private static final String ORCID_PATTERN1 = "^[\\d]{4}-?[\\d]{4}-?[\\d]{4}-?[\\d]{3}[\\d,X]$";
	private static Pattern orcid_pattern1 = Pattern.compile(ORCID_PATTERN1);
	/**
	 * Null or invalid text is rejected before matching; after the pattern passes, hyphens are
	 * removed so the checksum always reads 16 characters.
	 */
	public static final boolean textIsORCID(String s){
		if(!TextUtility.textIsValid(s)) return false;
		Matcher matcher;
		if( (matcher = orcid_pattern1.matcher(s)) != null){
			if(matcher.matches()){
				String ss = s.replaceAll("-", "");
				
				// check digit (ISO 7064 MOD 11-2)
				int sum = 0;
				// Doubles the running total after adding each of the first 15 digits. For
				// "000000000000001X" the total stays 0 until the last digit, ending at (0+1)*2 =
				// 2.
				for(int i=0;i<15;i++){ sum = (sum + (ss.charAt(i) - 0x30) ) * 2; }
				char cs = ss.charAt(15);
				// An upper-case X stands for the value 10; a lower-case x is never accepted by the
				// pattern.
				int check1 = (cs=='X')? 10:(cs - 0x30 );
				// Yields 0 to 10. With sum 2, (12-2)%11 = 10, matching X; with fifteen zeros, sum
				// 0 gives (12-0)%11 = 1, so "0000000000000001" is valid.
				int check2 = (12-sum%11)%11 ;
				return (check1==check2);
			}
		}
		return false;
	}
	/**
	 * Inserts a hyphen at index 4, then 9, then 14 where one is missing, each step counting
	 * indexes already shifted by earlier inserts; hyphenated input comes back unchanged. Callers
	 * in this class pass only text that already passed textIsORCID, and a null argument would
	 * throw.
	 */
	public static final String textBeORCID(String s){
		if(s.length()>4 && s.charAt(4)!='-'){
			s = s.substring(0, 4)+"-"+s.substring(4);
		}
		if(s.length()>9 && s.charAt(9)!='-'){
			s = s.substring(0, 9)+"-"+s.substring(9);
		}
		if(s.length()>14 && s.charAt(14)!='-'){
			s = s.substring(0, 14)+"-"+s.substring(14);
		}
		return s;
	}

	/*
	 * ID Handlers for Item
	 */
	public static class ItemIdHandler<U extends Item> extends Logistics.IdHandler<U> implements Serializable{
		/**
		 * Id handler for ORCIDs scoped to an item, with the template
		 * "Item=<item>/Scope=<scope>/ID=$1". No id creator is given, only the item handler
		 * creator, and checking and normalising match the plain ORCID handler.
		 */
		public ItemIdHandler(String name, String item, String scope, Logistics.UTLFHandlerCreator<U> iCreator) {
			super("ORCID/"+name, UTLF_SystemID,1,"Item="+item+"/Scope="+scope+"/ID=$1",false,null,iCreator);
		}
		@Override
		public boolean checkIDText(String id){
			return ORCID.textIsORCID(id);
		}
		@Override
		public String modifyIDText(String id){
			return ORCID.modifyORCIDText(id);
		}
	}

	public static class ItemPath3IdHandler<U extends Item> extends Logistics.IdHandler<U> implements Serializable{
		/**
		 * Item name given to the constructor; checkIDText demands it as the middle segment and
		 * modifyIDText writes it there.
		 */
		String section;
		public ItemPath3IdHandler(String name, String item, String scope, Logistics.UTLFHandlerCreator<U> iCreator) {
			super("ORCID/"+name, UTLF_SystemID,1,"Item="+item+"/Scope="+scope+"/Path=$1",false,null,iCreator);
			section = item;
		}
		@Override
		public boolean checkIDText(String path){
			if(!TextUtility.textIsValid(path)){
				return false;
			}else if(path.startsWith("/")){
				return false;
			}
			// {ORCID}/{SECTION}/{PUT CODE}
			String[] ss = path.split("/");
			if(ss==null || ss.length!=3){
			}else if(!section.equals(ss[1])){
			}else if(!TextUtility.textIsLong(ss[2])){
			}else{
				if(ORCID.textIsORCID(ss[0])) return true;
			}
			return false;
		}
		@Override
		public String modifyIDText(String path){
			if(!TextUtility.textIsValid(path)){
				return "";
			}else if(path.startsWith("/")){
				return path;
			}
			String[] ss = path.split("/");
			if(ss==null || ss.length!=3){
			}else return ORCID.modifyORCIDText(ss[0])+"/"+section+"/"+ss[2];
			return path;
		}
		/**
		 * Returns the raw local path with no validation or splitting.
		 */
		public String getPath(Logistics.Id<U> id){
			return id.getLocalId(1);
		}
		/**
		 * Wraps the first segment in a new ORCID without checking it; a path made only of slashes
		 * splits to an empty array and yields null.
		 */
		public ORCID getORCID(Logistics.Id<U> id){
			String path = id.getLocalId(1);
			if(!TextUtility.textIsValid(path)) return null;
			String[] ss = path.split("/");
			if(ss==null || ss.length<1) return null;
			else return new ORCID(ss[0]);
		}
		/**
		 * Returns "" rather than null when the path is invalid or has fewer than two segments.
		 */
		public String getSection(Logistics.Id<U> id){
			String path = id.getLocalId(1);
			if(!TextUtility.textIsValid(path)) return "";
			String[] ss = path.split("/");
			if(ss==null || ss.length<2) return "";
			else return ss[1];
		}
		/**
		 * Returns the third segment as text, or "" when there are fewer than three segments; it is
		 * not parsed as a number here.
		 */
		public String getPutCode(Logistics.Id<U> id){
			String path = id.getLocalId(1);
			if(!TextUtility.textIsValid(path)) return "";
			String[] ss = path.split("/");
			if(ss==null || ss.length<3) return "";
			else return ss[2];
		}
	}

}
