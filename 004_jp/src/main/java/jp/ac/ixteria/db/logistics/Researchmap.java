/*
 * Recognises Researchmap identifiers and location paths through two IdHandler subclasses. Each
 * handler first cleans input text by stripping known site prefixes and collapsing the text with
 * TextUtility.textToOneWord. It then checks the result against a regular expression through the
 * static textIs methods. The textBe methods return the text unchanged. getRootCertificates hands
 * out the two stored base64 certificate texts.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics.IdCreator;
import jp.ac.ixteria.db.logistics.Logistics.IdHandler;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandler;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandlerCreator;

/**
 * Researchmap
 */
public class Researchmap
{
	public static class RIDHandler<U extends UTLFHandler> extends IdHandler<U> implements Serializable
	{
		public RIDHandler(String n, String id, int f, String t, IdCreator<U> idCreator, UTLFHandlerCreator<U> aCreator) {super(n,id,f,t, false,idCreator, aCreator);}

		private String modifyRIDText(String id)
		{
			if(!TextUtility.textIsValid(id)) id = "";
			else
			{
				String[] prs = new String[]{"Researchmap","http://researchmap.jp/","https://researchmap.jp/"};
				for(String pre : prs)
				{
					// The colon form is checked before the bare prefix. Otherwise "Researchmap:X"
					// would keep a leading ":".
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":", "");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"", "");
					// This repeats both checks with the lowercase prefix, so "researchmap:X" also
					// becomes "X". It only changes the loop variable, not the array.
					pre = pre.toLowerCase();
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":", "");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"", "");
				}
				id = TextUtility.textToOneWord(id);
				if(Researchmap.textIsRID(id)) id = Researchmap.textBeRID(id);
			}
			return id;
		}

		@Override public boolean checkIDText(String id) {return Researchmap.textIsRID(id);}
		@Override public String modifyIDText(String id) {return modifyRIDText(id);}
	}
	
	/**
	 * Only uppercase ASCII letters and digits are accepted, so "ABC123" passes and "abc123" or
	 * "AB-1" fail. Because of the star the pattern also matches "", but textIsRID rejects invalid
	 * text before it gets here.
	 */
	private final static String RID_PATTERN1 = "^[A-Z\\d]*$";
	private static Pattern rid_pattern1 = Pattern.compile(RID_PATTERN1);
	public final static boolean textIsRID(String s)
	{
		if(!TextUtility.textIsValid(s)) return false;
		Matcher m;
		if((m = rid_pattern1.matcher(s))!=null)
		{
			if(m.matches()) return true;
		}
		return false;
	}
	/**
	 * Returns its input unchanged. modifyRIDText calls it only after textIsRID has passed.
	 */
	public final static String textBeRID(String s)
	{
		return s;
	}
	
	// root 証明書
	private final static String ROOT_CERTIFICATE =
			  "MIIDxTCCAq2gAwIBAgIQAqxcJmoLQJuPC3nyrkYldzANBgkqhkiG9w0BAQUFADBs\n"
			+ "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n"
			+ "d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5j\n"
			+ "ZSBFViBSb290IENBMB4XDTA2MTExMDAwMDAwMFoXDTMxMTExMDAwMDAwMFowbDEL\n"
			+ "MAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3\n"
			+ "LmRpZ2ljZXJ0LmNvbTErMCkGA1UEAxMiRGlnaUNlcnQgSGlnaCBBc3N1cmFuY2Ug\n"
			+ "RVYgUm9vdCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMbM5XPm\n"
			+ "+9S75S0tMqbf5YE/yc0lSbZxKsPVlDRnogocsF9ppkCxxLeyj9CYpKlBWTrT3JTW\n"
			+ "PNt0OKRKzE0lgvdKpVMSOO7zSW1xkX5jtqumX8OkhPhPYlG++MXs2ziS4wblCJEM\n"
			+ "xChBVfvLWokVfnHoNb9Ncgk9vjo4UFt3MRuNs8ckRZqnrG0AFFoEt7oT61EKmEFB\n"
			+ "Ik5lYYeBQVCmeVyJ3hlKV9Uu5l0cUyx+mM0aBhakaHPQNAQTXKFx01p8VdteZOE3\n"
			+ "hzBWBOURtCmAEvF5OYiiAhF8J2a3iLd48soKqDirCmTCv2ZdlYTBoSUeh10aUAsg\n"
			+ "EsxBu24LUTi4S8sCAwEAAaNjMGEwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQF\n"
			+ "MAMBAf8wHQYDVR0OBBYEFLE+w2kD+L9HAdSYJhoIAu9jZCvDMB8GA1UdIwQYMBaA\n"
			+ "FLE+w2kD+L9HAdSYJhoIAu9jZCvDMA0GCSqGSIb3DQEBBQUAA4IBAQAcGgaX3Nec\n"
			+ "nzyIZgYIVyHbIUf4KmeqvxgydkAQV8GK83rZEWWONfqe/EW1ntlMMUu4kehDLI6z\n"
			+ "eM7b41N5cdblIZQB2lWHmiRk9opmzN6cN82oNLFpmyPInngiK3BD41VHMWEZ71jF\n"
			+ "hS9OMPagMRYjyOfiZRYzy78aG6A9+MpeizGLYAiJLQwGXFK3xPkKmNEVX58Svnw2\n"
			+ "Yzi9RKR/5CYrCsSXaQ3pjOLAEFe4yHYSkVXySGnYvCoCWw9E1CAx2/S6cCZdkGCe\n"
			+ "vEsXCS+0yx5DaMkHJ8HSXPfqIbloEpw8nL+e/IBcm2PN7EeqJSdnoDfzAIJ9VNep\n"
			+ "+OkuE6N36B9K\n";
	private final static String ROOT_CERTIFICATE2 =
			  "MIIDjjCCAnagAwIBAgIQAzrx5qcRqaC7KGSxHQn65TANBgkqhkiG9w0BAQsFADBh\n"
			+ "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n"
			+ "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBH\n"
			+ "MjAeFw0xMzA4MDExMjAwMDBaFw0zODAxMTUxMjAwMDBaMGExCzAJBgNVBAYTAlVT\n"
			+ "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\n"
			+ "b20xIDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IEcyMIIBIjANBgkqhkiG\n"
			+ "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuzfNNNx7a8myaJCtSnX/RrohCgiN9RlUyfuI\n"
			+ "2/Ou8jqJkTx65qsGGmvPrC3oXgkkRLpimn7Wo6h+4FR1IAWsULecYxpsMNzaHxmx\n"
			+ "1x7e/dfgy5SDN67sH0NO3Xss0r0upS/kqbitOtSZpLYl6ZtrAGCSYP9PIUkY92eQ\n"
			+ "q2EGnI/yuum06ZIya7XzV+hdG82MHauVBJVJ8zUtluNJbd134/tJS7SsVQepj5Wz\n"
			+ "tCO7TG1F8PapspUwtP1MVYwnSlcUfIKdzXOS0xZKBgyMUNGPHgm+F6HmIcr9g+UQ\n"
			+ "vIOlCsRnKPZzFBQ9RnbDhxSJITRNrw9FDKZJobq7nMWxM4MphQIDAQABo0IwQDAP\n"
			+ "BgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBhjAdBgNVHQ4EFgQUTiJUIBiV\n"
			+ "5uNu5g/6+rkS7QYXjzkwDQYJKoZIhvcNAQELBQADggEBAGBnKJRvDkhj6zHd6mcY\n"
			+ "1Yl9PMWLSn/pvtsrF9+wX3N3KjITOYFnQoQj8kVnNeyIv/iPsGEMNKSuIEyExtv4\n"
			+ "NeF22d+mQrvHRAiGfzZ0JFrabA0UWTW98kndth/Jsw1HKj2ZL7tcu7XUIOGZX1NG\n"
			+ "Fdtom/DzMNU+MeKNhJ7jitralj41E6Vf8PlwUHBHQRFXGU7Aj64GxJUTFy8bJZ91\n"
			+ "8rGOmaFvE7FBcf6IKshPECBV1/MUReXgRPTqh5Uykw7+U0b6LJ3/iyK5S9kJRaTe\n"
			+ "pLiaWN0bfVKfjllDiIGknibVb63dDcY3fe0Dkhvld1927jyNxF1WW6LZZm6zNTfl\n"
			+ "MrY=\n";
	/**
	 * Each call builds a new list, so callers may change it freely. It always holds the two texts
	 * in the same order, ROOT_CERTIFICATE first.
	 */
	public static List<String> getRootCertificates(){
		List<String> certs = new ArrayList<String>();
		certs.add(ROOT_CERTIFICATE);
		certs.add(ROOT_CERTIFICATE2);
		return certs;
	}
	
	//Location
	public static class LocationHandler<U extends UTLFHandler> extends IdHandler<U> implements Serializable
	{
		/**
		 * Unlike RIDHandler, this passes true as the flag and supplies no IdCreator.
		 */
		public LocationHandler(String n, String id, int f, String t, UTLFHandlerCreator<U> aCreator) {super(n,id,f,t, true,null, aCreator);}

		private String modifyLocationText(String id)
		{
			if(!TextUtility.textIsValid(id)) id = "";
			else
			{
				String[] prs = new String[]{"Researchmap","http://researchmap.jp/","https://researchmap.jp/","https://api.researchmap.jp/"};
				for(String pre : prs)
				{
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":", "");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"", "");
					pre = pre.toLowerCase();
					if(id.startsWith(pre+":")) id = id.replaceAll("^"+pre+":", "");
					if(id.startsWith(pre)) id = id.replaceAll("^"+pre+"", "");
				}
				id = TextUtility.textToOneWord(id);
				if(Researchmap.textIsLocation(id)) id = Researchmap.textBeLocation(id);
			}
			return id;
		}

		@Override public boolean checkIDText(String id) {return Researchmap.textIsLocation(id);}
		@Override public String modifyIDText(String id) {return modifyLocationText(id);}
	}
	
	/**
	 * The text must have exactly three slash-separated parts: the first part is word characters or
	 * hyphens, the second is word characters only, and the third is digits only. "abc-def/x/12345"
	 * matches, while "abc/x/12a" and "a/b" do not.
	 */
	private final static String Location_PATTERN1 = "^[\\w\\-]+/[\\w]+/[\\d]+$";
	private static Pattern location_pattern1 = Pattern.compile(Location_PATTERN1);
	public final static boolean textIsLocation(String s)
	{
		if(!TextUtility.textIsValid(s)) return false;
		Matcher m;
		if((m = location_pattern1.matcher(s))!=null)
		{
			if(m.matches()) return true;
		}
		return false;
	}
	/**
	 * Returns its input unchanged. modifyLocationText calls it only after textIsLocation has
	 * passed.
	 */
	public final static String textBeLocation(String s)
	{
		return s;
	}
}
