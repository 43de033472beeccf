/*
 * Declares package-private compile-time constants that describe one deployment of the database:
 * display names, server hosts and the URLs built from them, settings for two generations of its
 * certificate authority, fixed EIDs for tables, organizations, degrees and languages, the default
 * gateway server, and a list of fully qualified class names. Most URLs are concatenated from a few
 * base constants (WEB_SERVER, CMS_SERVER_URL, WHOIS_SERVER), so editing one host moves everything
 * built on it. The String and int constants are constant expressions, so javac copies their values
 * into every class that reads them, and those classes must be recompiled after a change. The
 * interface declares no methods, and every field is implicitly public, static and final.
 */
package jp.ac.ixteria.edb;

/**
 * 機関を特定するための定数定義<br>
 */
interface EdbSite {

  /**
   * Because this flag is a compile-time constant, any if statement that tests it is resolved when
   * the code is compiled rather than at run time.
   */
  static final boolean THE_UNIVERSITY_OF_TOKUSHIMA = true;

  /**
   * EDBの設置されたデータベースの名前
   */
  static final String NAME_OF_DATABASE = "サンプル機関 教育・研究者情報データベース";
  /**
   * A short form of the database name, declared separately from the long display name
   * NAME_OF_DATABASE above it.
   */
  static final String NAME_OF_DB = "EDB";

  /**
   * EDBのサーバ
   */
  static final String WHOIS_SERVER = "db.db.sample-inst.example";
  /**
   * This is a bare host name with no scheme. WEB_PORTAL_URL, WEB_SERVER_URL, the admin mail
   * address, DTD_SERVER, both root certificate URIs and both gateway configuration URLs are all
   * built from it.
   */
  static final String WEB_SERVER = "web.db.sample-inst.example";
  /**
   * The same host as WEB_SERVER_URL, but reached over plain http.
   */
  static final String WEB_PORTAL_URL = "http://" + WEB_SERVER;
  /**
   * Other paths are appended directly to this value, for example "/Assistance/". It therefore has
   * no trailing slash.
   */
  static final String WEB_SERVER_URL = "https://" + WEB_SERVER;
  /**
   * The domain comes from WEB_SERVER, so renaming the web host also changes the admin mail domain.
   * EDB_ADMIN_MAILADDR_SHOW is a separate literal and does not follow such a change.
   */
  static final String EDB_ADMIN_MAILADDR = "edb-admin@" + WEB_SERVER;
  /**
   * CMSサーバ
   */
  static final String CMS_SERVER_URL = "http://cms.db.sample-inst.example";
  /**
   * EDBアプリケーション案内ページ
   */
  static final String GUIDE_URL = CMS_SERVER_URL + "/EDB/share/guide";
  /**
   * EDBクライアントアプリケーション配布サーバ
   */
  static final String EDB_DIST_URL = CMS_SERVER_URL + "/dist/EDB";
  /**
   * This path is built in two steps. "/dist/EDB" is added to CMS_SERVER_URL, then "/Java" is
   * added, so moving the CMS host moves this URL as well.
   */
  static final String JAVA_DIST_URL = EDB_DIST_URL + "/Java";
  /**
   * EDB関連サービスのお知らせ
   */
  static final String EdbAssistance_URL = WEB_SERVER_URL + "/Assistance/";
  /**
   * EDB関連サービスのお知らせ
   */
  static final String Notice_URL = WEB_SERVER_URL + "/Assistance/";
  /**
   * The organization number in this path is written out as a literal rather than taken from
   * another constant.
   */
  static final String FAQ_URL = CMS_SERVER_URL + "/DAV/organization/133039/FAQ/";
  /**
   * This constant currently holds the same value as FAQ_URL, but it spells the path out itself, so
   * editing one does not change the other.
   */
  static final String FAQ_EdbClient_URL = CMS_SERVER_URL + "/DAV/organization/133039/FAQ/";
  /**
   * ERD提供サーバ
   */
  static final String ERD_HOME_URL = "http://pub2.db.sample-inst.example/ERD/";
  /**
   * 表示用の管理者メールアドレス
   */
  static final String EDB_ADMIN_MAILADDR_SHOW = "edb-admin (at) web (dot) db (dot) sample-inst (dot) example";
  /**
   * DTDが提供されるサーバ
   */
  static final String DTD_SERVER = WEB_SERVER;
  /**
   * EDB WG名
   */
  static final String EDB_WG_NAME = "EDB Working Group";

  /**
   * 個人表のEID
   */
  static final int EDB_TABLE_PERSON_EID = 10014;
  /**
   * 人格表のEID
   */
  static final int EDB_TABLE_PERSONIFICATION_EID = 10015;
  /**
   * 所属の最上位となる部局NO
   */
  static final int ORGAN_TOP_EID = 10992;
  /**
   * 所属の最上位となる部局NO
   */
  static final EdbEID EID_MyOrganizationTop = new EdbEID(ORGAN_TOP_EID);

  /**
   * ネットワーク関連データを自動管理するか
   */
  static final boolean EDB_MANAGE_DNS = true;
  /**
   * DNS管理で扱う最小のサブネットマスク
   */
  static final int EDB_DNS_MINIMUM_SUBNETMASK = 16;

  /**
   * PKIを使用するか
   */
  static final boolean EDB_MANAGE_PKI = true;

  /**
   * These are the distinguished-name parts for the first certificate generation, using the
   * standard X.509 attribute types: C is the country, ST the state or province, L the locality, O
   * the organization and OU the organizational unit.
   */
  static final String EDB_PKI_DN_C = "JP";
  static final String EDB_PKI_DN_ST = "Northvale";
  static final String EDB_PKI_DN_L = "Riverton";
  static final String EDB_PKI_DN_O = "Sample Institute";
  static final String EDB_PKI_DN_OU = "EDB";
  /**
   * This generation number is grouped with EDB_PKI_CERT_STRING, EDB_PKI_CACERT and
   * EDB_PKI_RSA_BITs. The second generation uses the matching EDB_PKI2_ constants.
   */
  static final int EDB_PKI_GENERATION = 1;
  /**
   * A human-readable label for the first certificate generation.
   */
  static final String EDB_PKI_CERT_STRING = "EDB/PKI 1st Generation Certificate";
  /**
   * The CA certificate is stored in PEM form. Each base64 line ends with "\n", so the BEGIN and
   * END markers stay on their own lines, and no newline follows the END marker.
   */
  static final String EDB_PKI_CACERT = "-----BEGIN CERTIFICATE-----\n"
      + "MIIFdzCCBF+gAwIBAgIBADANBgkqhkiG9w0BAQUFADCBxDELMAkGA1UEBhMCSlAx\n"
      + "EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"
      + "BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"
      + "MSUwIwYDVQQDExxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZI\n"
      + "hvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMDUwMjA5\n"
      + "MDk0NjQyWhcNMTUwMjA3MDk0NjQyWjCBxDELMAkGA1UEBhMCSlAxEjAQBgNVBAgT\n"
      + "CVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoTG1Ro\n"
      + "ZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSUwIwYDVQQD\n"
      + "Exxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcNAQkBFh5l\n"
      + "ZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggEiMA0GCSqGSIb3DQEBAQUA\n"
      + "A4IBDwAwggEKAoIBAQDT7JxPbUAEJYVh6lnzOAuMSU6L4XjUk7r9hCwfii9HCkxf\n"
      + "pai9GWKoBeN0RedhVVQZ7afDz3BMDDRfYjzwNmuq1Jo+VYWwjqhBVNlVihFnb8CI\n"
      + "OPKMguxd+jd9q2XYFEOpveY/Ioj76DafYsnQUOxW1KGAg9RWeKHLnFVZ6MeeqRDU\n"
      + "CtK/MkoBg27gs07dkDK8cvfaIcoDFjSZdTDuAHxqm72KD0j3nfeuvRdwcr5vmwUD\n"
      + "XtNDCA1z7AulVjbdimgIWlnX4HolG7Yc79E+HTXuCMAvXFpx53hnHE10VWHyryz9\n"
      + "vjxRaU+FOPJohTkGurgZQvLnzNUsufTwSWhF5ToPAgMBAAGjggFwMIIBbDAdBgNV\n"
      + "HQ4EFgQUhQTxECDurRiFjHzoBTdvANiHxMYwgfEGA1UdIwSB6TCB5oAUhQTxECDu\n"
      + "rRiFjHzoBTdvANiHxMahgcqkgccwgcQxCzAJBgNVBAYTAkpQMRIwEAYDVQQIEwlU\n"
      + "b2t1c2hpbWExFzAVBgNVBAcTDlRva3VzaGltYSBDaXR5MSQwIgYDVQQKExtUaGUg\n"
      + "VW5pdmVyc2l0eSBvZiBUb2t1c2hpbWExDDAKBgNVBAsTA0VEQjElMCMGA1UEAxMc\n"
      + "cm9vdC1jYS5kYi50b2t1c2hpbWEtdS5hYy5qcDEtMCsGCSqGSIb3DQEJARYeZWRi\n"
      + "LWFkbWluQGRiLnRva3VzaGltYS11LmFjLmpwggEAMAwGA1UdEwQFMAMBAf8wCwYD\n"
      + "VR0PBAQDAgEGMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHBzOi8vY2EuZGIudG9rdXNo\n"
      + "aW1hLXUuYWMuanAvY2EvY2VydC5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKPcuwTp\n"
      + "CGOa2EYO4I1PovLMBVfyQ69iMbr+8SJPApJOHYIteFBD1Y0wFyEuRpgEFvUuI80n\n"
      + "3of6M1fJ7GStolJlmB6wLgcmyGe4fyxEkT2Tuv3YtnB8kp6rd0K3vxzSsZ5Luo5P\n"
      + "GbvpxUrq/NETWLbMQNq7B0j7EisABQYWwXYzS/Yu3790v4IrOVvlayajkaNIbDfO\n"
      + "4d1sUpM/IQXWWcWWO9j+ppjVFR3NGfkIg4KczQyERwEKoDIC4B0wVLaMhLXd/b2x\n"
      + "VAuqd3zChTh7bQRUb2FyvzFT91JoGfJociGt6Il+EvHo+4A29Ky33Cvt/4abSjIT\n"
      + "3px51gZ27/bUDt8=\n"
      + "-----END CERTIFICATE-----";

  /**
   * The RSA key length in bits for the first generation. The second generation uses 4096.
   */
  static final int EDB_PKI_RSA_BITs = 2048;
  /**
   * The common name of the first-generation root CA.
   */
  static final String EDB_PKI_ROOT_CN = "root-ca.db.sample-inst.example";
  /**
   * The root certificate is published over plain http on WEB_SERVER, under the "/PKI/CA/" path.
   */
  static final String EDB_PKI_ROOT_CRT_URI = "http://" + WEB_SERVER + "/PKI/CA/root.crt";
  /**
   * Unlike the root certificate URI, this address is a full literal and is not built from
   * WEB_SERVER, so a change of host must be edited here separately.
   */
  static final String EDB_PKI_CRL_URI = "http://ca.db.sample-inst.example/ca/cert.crl";
  /**
   * The CA gateway is the same host as WHOIS_SERVER, so changing WHOIS_SERVER also moves the CA
   * gateway.
   */
  static final String EDB_PKI_CA_EDBGATE_SERVER = WHOIS_SERVER;
  /**
   * The same number as EDBGATE_DEFAULT_PORT, but a separate constant, so each can be changed
   * alone.
   */
  static final int EDB_PKI_CA_EDBGATE_PORT = 44443;

  /**
   * The second-generation counterpart of EDB_PKI_GENERATION. It pairs with the EDB_PKI2_ constants
   * that follow.
   */
  static final int EDB_PKI2_GENERATION = 2;
  /**
   * A human-readable label for the second certificate generation.
   */
  static final String EDB_PKI2_CERT_STRING = "EDB/PKI 2nd Generation Certificate";
  /**
   * The second-generation CA certificate, in the same PEM layout as EDB_PKI_CACERT: lines joined
   * with "\n" and no newline after the END marker.
   */
  static final String EDB_PKI2_CACERT = "-----BEGIN CERTIFICATE-----\n"
      + "MIIHiDCCBXCgAwIBAgIBADANBgkqhkiG9w0BAQsFADCBxzELMAkGA1UEBhMCSlAx\n"
      + "EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"
      + "BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"
      + "MSgwJgYDVQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJ\n"
      + "KoZIhvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMTUx\n"
      + "MDE3MTMyNDQ5WhcNMzUxMDEyMTMyNDQ5WjCBxzELMAkGA1UEBhMCSlAxEjAQBgNV\n"
      + "BAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoT\n"
      + "G1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSgwJgYD\n"
      + "VQQDEx9yb290Mm5kLWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcN\n"
      + "AQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggIiMA0GCSqGSIb3\n"
      + "DQEBAQUAA4ICDwAwggIKAoICAQC/SZqtdcUoZ1aeDGTYfQh05zTotIQhYm0ndR/a\n"
      + "Y3Pfhyqa05/icm2j805jmjl08qyPJNNL1vrdd2/iRLv6a1fUHtWikUg3ws2CZyc6\n"
      + "69iSMIdR3EB19BB5/NK5WtuzxrRfThBe/4GVUf5xiCKtKwz8cr4XeCPAm+v8mV+Z\n"
      + "OFr3o72HL6iGeXzwjeF574Ui91/iGinmwVbIKE+4QgzAbpfpX9vCpiJDbG1kAvik\n"
      + "gPNjTRv8yeErXsXa3dG1GZrYQ0yNdSXSWy0P/bjBbNGiuhrDKxW7hPzSWQocTMPJ\n"
      + "/3pccU0qBZd31XIWCpv0cbJvYGnzD8FdGr4Am6dx3Gc5PtDbDoEBQvOziSbhHpjJ\n"
      + "zify9bXg2knBJB+SeyHKaCQD8tS3MXHxl3Uvxb/qpQ8X83mAkrQqrgBC8RIyyb53\n"
      + "O9WJrvQX+shXUcDe3a2gJp44Rhm2FzVMLzgwqjBECzlzDEs5lo5W3e071+JyXAET\n"
      + "7QPROP7lMkqLGPqwb2mY+BRrPAB3PoehkqfTEaOPPWtgE4FOkITvS6nZNLj8eTWt\n"
      + "/5W6NKK4SFMZ05I6NzghLh38umZKcaz/EQ04XiBb2rNKTDdmNJDGDMgYABXV/r5O\n"
      + "Xile9yc0b4Ur7laYa0iEO0E1mIkINGmhUCMFcLr8pMS/re19yfn00sua9Q/ERuL4\n"
      + "R/XJAwIDAQABo4IBezCCAXcwHQYDVR0OBBYEFLeQKQ7UzA8txF9bip+YQ50aZHzU\n"
      + "MIH0BgNVHSMEgewwgemAFLeQKQ7UzA8txF9bip+YQ50aZHzUoYHNpIHKMIHHMQsw\n"
      + "CQYDVQQGEwJKUDESMBAGA1UECBMJVG9rdXNoaW1hMRcwFQYDVQQHEw5Ub2t1c2hp\n"
      + "bWEgQ2l0eTEkMCIGA1UEChMbVGhlIFVuaXZlcnNpdHkgb2YgVG9rdXNoaW1hMQww\n"
      + "CgYDVQQLEwNFREIxKDAmBgNVBAMTH3Jvb3QybmQtY2EuZGIudG9rdXNoaW1hLXUu\n"
      + "YWMuanAxLTArBgkqhkiG9w0BCQEWHmVkYi1hZG1pbkBkYi50b2t1c2hpbWEtdS5h\n"
      + "Yy5qcIIBADAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjA+BgNVHR8E\n"
      + "NzA1MDOgMaAvhi1odHRwOi8vY2EuZGIudG9rdXNoaW1hLXUuYWMuanAvY2EvY2Vy\n"
      + "dDJuZC5jcmwwDQYJKoZIhvcNAQELBQADggIBAB+plM6fgRmQrmHFBN9K0DA5iq4R\n"
      + "Zu/EYaUYuP7GESNPlva+Pg7Z082HLjRgG5EjeunzhccAJYxS4depCcdkVWYHDZaH\n"
      + "w50JsYVNJR6Q4FpIqmFvNWi89X6y8zBQ2ayV603uIhqrgYLxlRA3JWQKL/3+w91Q\n"
      + "n2gwkE9uB51ekElgc0TlS+k2o8f3qlBNuI3hs/Fj0vnX8qi8uE3UHXtLrfOMSA/F\n"
      + "6/y7Bz5cpr2h2u5FEMlKtwj1Hj64uSWFjRh4ggDHcn0/49pOcPRtUdMK8RuHsLS/\n"
      + "da2aP1Ox4LAyStmzqvyftUidcr5JkVZDXhgmNWXWG+SprDOuQaADuYcA/fbf4Bj7\n"
      + "riPnVmpLOE2PrScfHg2aX5IPizSdzN1Q7vtQsEOStJay5lh5jCkGCGRrewhm2ZY3\n"
      + "cliK7OkjzeBVwl6a7cep1okvbim4k3vgypfBzGXJb6RAWjYScFHCoU/Ug3zWyaAq\n"
      + "/hicXxXedF1jWZW2cCsj6IlXaSVXJOc7KEFj4YMSx9Gl9+PClHgZjc7VYw9EAGxV\n"
      + "1Rxtq6ZKzxjV3QDTCQazYmzyj73UrGedYTnI3OG4p/Q/JwFINTGyV9XIKD/ZeFn6\n"
      + "pjAUqIBc/bYQNWI2ZYbkd5pSgrnuGM/7rpO1486YI0uaNtJw+FwNQdr4vVmX/wmA\n"
      + "ZTSg+Z9PZ+5z3ocg\n"
      + "-----END CERTIFICATE-----";

  /**
   * The RSA key length in bits for the second generation, twice the first generation's 2048.
   */
  static final int EDB_PKI2_RSA_BITs = 4096;
  /**
   * The common name of the second-generation root CA.
   */
  static final String EDB_PKI2_ROOT_CN = "root2nd-ca.db.sample-inst.example";
  /**
   * Served from the same "/PKI/CA/" path on WEB_SERVER as the first-generation root certificate,
   * under a different file name.
   */
  static final String EDB_PKI2_ROOT_CRT_URI = "http://" + WEB_SERVER + "/PKI/CA/root2nd.crt";
  /**
   * Like EDB_PKI_CRL_URI, this is a literal that does not follow WEB_SERVER.
   */
  static final String EDB_PKI2_CRL_URI = "http://ca.db.sample-inst.example/ca/cert2nd.crl";

  /**
   * キャプションを省略する部局EID
   */
  static final int[] CAPTION_OMIT_LIST = new int[] {
      ORGAN_TOP_EID // 最上位の部局
  };

  /**
   * 学位の種別を判定するための基準EID
   */
  static final int EID_DEGREE_Diploma = 443398;// ディプロマ
  /**
   * The numeric order of these EIDs does not match the degree levels. For example, the Bachelor
   * EID 10347 is smaller than the Diploma EID 443398, so the values cannot be compared to rank
   * degrees.
   */
  static final int EID_DEGREE_AdvancedDiploma = 443399;// アドバンスト・ディプロマ
  /**
   * Two distinct EIDs are declared at the associate level, EID_DEGREE_Associate1 here and
   * EID_DEGREE_Associate2 on the next line.
   */
  static final int EID_DEGREE_Associate1 = 415423;// 準学士
  static final int EID_DEGREE_Associate2 = 442950;// 短期大学士
  static final int EID_DEGREE_Bachelor = 10347;// 学士
  static final int EID_DEGREE_Master = 10348;// 修士
  static final int EID_DEGREE_Doctor = 10349;// 博士

  /**
   * 日本語で記述してあるかどうか判定することに利用する
   */
  static final int[] LANGUAGE_JAPANESE_LIST = new int[] {
      60002, 60006, 144757
  };

  /**
   * 電話番号の市外局番
   */
  static final String PHONE_EXCHANGE_NO = "088-";// 局番

  /**
   * A fixed host name that is not built from WEB_SERVER or WHOIS_SERVER.
   */
  static final String EDBGATE_DEFAULT_SERVER = "db1.db.sample-inst.example";
  /**
   * The default gateway port, the same value as EDB_PKI_CA_EDBGATE_PORT.
   */
  static final int EDBGATE_DEFAULT_PORT = 44443;

  /**
   * A plain-http URL on WEB_SERVER that points to a file named edbgate.list under "/config/".
   */
  static final String EDBGATE_SERVER_CONFIG = "http://" + WEB_SERVER + "/config/edbgate.list";
  /**
   * The query string "?TYPE=edbgate" is part of this constant itself, so callers receive it
   * already attached.
   */
  static final String EDBGATE_SERVER_CHOOSER = "http://" + WEB_SERVER
      + "/cgi-bin/dbchooser?TYPE=edbgate";

  /**
   * 追加で使用するクラス
   */
  static final String[] extended_classes = new String[] {
      "jp.ac.ixteria.edb.table.EdbTable_article", // 論文表
      "jp.ac.ixteria.edb.tuple.EdbPerson", // 個人
      "jp.ac.ixteria.edb.tuple.EdbPersonification", // 人格
      "jp.ac.ixteria.edb.tuple.EdbOrganization", // 組織
      "jp.ac.ixteria.edb.tuple.EdbInetdomain", // ネットワークドメイン
      "jp.ac.ixteria.edb.tuple.EdbInetnetwork", // ネットワーク
      "jp.ac.ixteria.edb.tuple.EdbInethost", // ネットワークホスト
      "jp.ac.ixteria.edb.tuple.EdbArticle", // 論文
      "jp.ac.ixteria.edb.tuple.EdbCategory", // カテゴリ
      "jp.ac.ixteria.edb.tuple.EdbDegree", // 学位
      "jp.ac.ixteria.edb.tuple.EdbKeyword", // キーワード
      "jp.ac.ixteria.edb.tuple.EdbLanguage", // 言語
      "jp.ac.ixteria.edb.tuple.EdbMagazine", // 雑誌
      "jp.ac.ixteria.edb.tuple.EdbPatent", // 特許
      "jp.ac.ixteria.edb.tuple.EdbPicture", // 写真
      "jp.ac.ixteria.edb.tuple.EdbPrize", // 受賞
      "jp.ac.ixteria.edb.tuple.EdbSex", // 性別
      "jp.ac.ixteria.edb.tuple.EdbTitle", // 称号

      "jp.ac.ixteria.edb.print.XML", "jp.ac.ixteria.edb.print.CATALOGUE",
      "jp.ac.ixteria.edb.print.LaTeX", "jp.ac.ixteria.edb.print.ITEMIZE",
      "jp.ac.ixteria.edb.print.CAPTION", "jp.ac.ixteria.edb.print.ENDNOTE",
      "jp.ac.ixteria.edb.print.LEDGER", "jp.ac.ixteria.edb.print.STANDARD",
      "jp.ac.ixteria.edb.print.SPREADSHEET", "jp.ac.ixteria.edb.print.CSV",

      "jp.ac.ixteria.edb.print.Article", "jp.ac.ixteria.edb.print.AcademicSocietyActivity",
      "jp.ac.ixteria.edb.print.CircleAssist", "jp.ac.ixteria.edb.print.Collaboration",
      "jp.ac.ixteria.edb.print.History", "jp.ac.ixteria.edb.print.Inet",
      "jp.ac.ixteria.edb.print.Keyword", "jp.ac.ixteria.edb.print.Patent",
      "jp.ac.ixteria.edb.print.Person", "jp.ac.ixteria.edb.print.PostHistory",
      "jp.ac.ixteria.edb.print.Prize", "jp.ac.ixteria.edb.print.ResearchActivity",
      "jp.ac.ixteria.edb.print.SocialActivity", "jp.ac.ixteria.edb.print.StudyField",
      "jp.ac.ixteria.edb.print.Teaching", "jp.ac.ixteria.edb.print.Thesis",

      "jp.ac.ixteria.edb.print.DATE", "jp.ac.ixteria.edb.print.DATE2",
      "jp.ac.ixteria.edb.print.MONETARY"

  };

}
