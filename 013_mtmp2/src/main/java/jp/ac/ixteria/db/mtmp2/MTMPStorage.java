/*
 * Stores mid-term goal and plan documents as UTLF content. It has two term-specific layers and a
 * remote client for each term. The abstract base fixes the operations (fetch, store, permission
 * checks, year and achievement labels) and supplies shared helpers. MTMP2 and MTMP3 fill in
 * constant names, format URIs and per-year tables taken from Category2 or Category3. Client2 and
 * Client3 carry out fetches and stores through EDB external-storage requests, each under its own
 * tag. Bulk fetches come back as one UTLF whose dict holds each document Base64-encoded, and
 * multiContentsToMap unpacks it into a code-sorted map.
 */
package jp.ac.ixteria.db.mtmp2;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbGate;

/**
 * MTMPStorage.java<br>
 * <br>
 * UTLFとしての中期目標・中期計画の格納だけの抽象クラス．
 * <br>
 */

public abstract class MTMPStorage<C extends Category> {

	/**
	 * EDB connection given at construction; the clients send all their GET and PUT requests and
	 * their trace output through it.
	 */
	protected EDB edb;
	EDB getEDB() { return edb; }
	protected MTMPStorage(EDB ec){
		edb = ec;
	}
	
	/**
	 * Term number, 2 or 3 in the nested subclasses.
	 */
	public abstract int getVersion();
	
	public abstract String getNameOfMTMP();			//中期計画及び中期目標

	public abstract String getTermOfMTMP();			//第x期

	public abstract String getTermTitleOfMTMP();	//第x期中期目標期間（平成ｘｘｘｘ年度〜平成ｙｙｙｙ年度）

	public abstract URI getFormatOfMaster();		//マスターフォーマット
	public abstract URI getFormatOfPlan();		//プランフォーマット
	public abstract URI getFormatOfMaintainer();	//メインテナーフォーマット

	public abstract String getDataDir();
	
	public abstract int getStartYear();				//2010

	/**
	 * Fixed at six for both terms here. Each year index passed to the methods below is expected to
	 * lie from 0 to getNumberOfYears()-1. The subclasses index their tables directly, so an index
	 * outside a table throws ArrayIndexOutOfBoundsException.
	 */
	public int getNumberOfYears() { return 6; }			//6
	public abstract String getKeyOfYear(int idx);		//y10 y11 y12 y13 y14 y15
	public abstract String[] getKeyOfYears();			//{"y10", "y11", "y12", "y13", "y14", "y15"};
	public abstract String getNameOfJYear(int idx);		//平成２２年度	jYear
	public abstract String getNameOfADJYear(int idx);	//平成２２（２０１０）年度	jYear with ADYear
	public abstract String getNameOfJEraOnlyYear(int idx);	//平成２２年	jYear but no 年度
	public abstract String getNameOfUntilYear(int idx);	//平成２２年度まで	number of years until this year
	public abstract String getNameOfAfterYear(int idx);	//平成２２年度以降	number of years after this year

	//実績の個数
	public abstract int getNumberOfAchievements();
	//実績のキーたち
	public abstract String getKeyOfAchievement(int idx);
	/**
	 * Label lookups for an achievement index paired with getKeyOfAchievement; valid indexes run
	 * from 0 to getNumberOfAchievements()-1.
	 */
	public abstract String getNameOfADJAchievement(int idx);
	public abstract String getNameOfJAchievement(int idx);


	//UDictからカテゴリーを作る
	public abstract C dictToCategory(Category parent, UDict dict, String pathStr);
	
	//空のYSetを取得する
	public abstract YSet createEmptyYSet();
	//空のASetを取得する
	public abstract ASet createEmptyASet();

	//edb dirの下にあるコードのリストを得る
	public abstract Set<String> getListOfDocuments(String dir);


	//code のcontentを得る
	public abstract List<String> retrieveContentHistory(String code);
	/**
	 * Fetches the current content of one document by code; the client implementations return null
	 * when the request fails or the response cannot be parsed.
	 */
	public abstract UTLF retrieveContent(String code);
	/**
	 * Timestamped variant; the client implementations do not use the timestamp and return the same
	 * result as the one-argument form.
	 */
	public abstract UTLF retrieveContent(String code, String timestamp);

	/**
	 * Default bulk fetch: one retrieveContent call per code, gathered in a TreeMap so keys come
	 * back sorted. A code whose fetch yields null is still present with a null value, and a
	 * repeated code is fetched again and overwrites its entry. The clients replace this with a
	 * single combined request.
	 */
	public Map<String, UTLF> retrieveContents(List<String> codes) {
		TreeMap<String, UTLF> dump = new TreeMap<String, UTLF>();
    	for (String code : codes) {
    		dump.put(code, retrieveContent(code));
    	}
		return dump;
	}
	public abstract Map<String, UTLF> retrieveContentAll();

	/**
	 * Unpacks a bulk response: each key of the content dict is a document code, and its text is
	 * the Base64 form of that document's UTF-8 UTLF text. A null response or a missing dict gives
	 * an empty map.
	 */
	protected Map<String, UTLF> multiContentsToMap(UTLF content) {
		TreeMap<String, UTLF> dump = new TreeMap<String, UTLF>();
		if (content == null) return dump;
		UDict dict= content.getContentDict();
		if (dict == null) return dump;
		for (String code : dict.getKeySet()) {
			String b64 = dict.getText(code, null);
			// Keys without text are skipped rather than mapped to null, so the result holds only
			// documents that decoded and parsed.
			if (b64 == null) continue;
			try {
				byte[] b = Base64.decode(b64);
				if (b == null) continue;
				UTLF uu = null;
				try (StringReader rdr = new StringReader(new String(b, IOUtility.CS_UTF8))) {
					uu = new UTLF(rdr);
				}
				if (uu == null) continue;
				dump.put(code, uu);
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
			}
		}
		return dump;
	}
	//master/maintainerのcontentを得る
	public abstract UTLF retrieveMaster();
	public abstract UTLF retrieveMaintainer();
	
	
	public abstract String getProgressHTML();		//progress2.html　または　progress3.html


	//codeのContentを変更する
	public abstract boolean storeContent(String code, UTLF content);
	/**
	 * Stores the master and maintainer documents under fixed names; the clients return false on
	 * failure.
	 */
	public abstract boolean storeMaster(UTLF uTLF);
	public abstract boolean storeMaintainer(UTLF uTLF);

	//編集者かどうかの判定
	//コードに対して
	public abstract boolean canRead(Category cat);
	/**
	 * Permission checks; the clients defer to the category's own canBeRead and canBeWritten.
	 */
	public abstract boolean canWrite(Category cat);
	//編集のURL
	public abstract String createEditorURL(String code);


	

    //////簡易棒グラフ生成（設定していればファイルを生成）	
	public void makeAchievementGraph(String pngName, String title, String[] xs, double[] planData, double[] actData, double max) {}
	/**
	 * Both graph hooks are empty here, so no file is written unless a subclass overrides them.
	 */
	public void makeGradeCountGraph(String pngName, String title, String[] grades, MMPrinter.GradeCount[] gradeCounts, boolean with) {}
    
	
	
	
	

	/**
	 * Second-term settings: fixed names, format URIs, and year and achievement tables read from
	 * Category2's static arrays. Storage operations are left to subclasses such as Client2.
	 */
	public static abstract class MTMP2 extends MTMPStorage<Category2> {

		protected final static String TERM_MTMP2 = "第2期";
		protected final static String NAME_MTMP2 = "第2期中期目標・中期計画";

		/**
		 * Format URIs that identify the UTLF forms for this term's master, plan and maintainer
		 * documents.
		 */
		protected final static URI FORMAT_MTMP2MASTER = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2010/master.utlf");
		protected final static URI FORMAT_MTMP2PLAN = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2010/plan.utlf");
		protected final static URI FORMAT_MTMP2MAINTAINER = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2010/maintainer.utlf");

		protected MTMP2(EDB ec){
			super(ec);
		}
		public int getVersion() { return 2; }
		
		public String getNameOfMTMP() { return NAME_MTMP2; }
		
		public String getTermOfMTMP() { return TERM_MTMP2; }
		
		public String getTermTitleOfMTMP() { return "第2期中期目標期間（平成22〜27年度）"; }

		public URI getFormatOfMaster() { return FORMAT_MTMP2MASTER; }
		public URI getFormatOfPlan() { return FORMAT_MTMP2PLAN; }
		public URI getFormatOfMaintainer() { return FORMAT_MTMP2MAINTAINER; }

		public String getProgressHTML() { return "progress2.html"; }
		
		/**
		 * Directory name covering this term's span of years.
		 */
		public String getDataDir() { return "2010-2015"; }
		
		public int getStartYear() { return 2010; }				//2010

		public String getKeyOfYear(int idx) { return Category2.keyOfYears[idx]; }		//y10 y11 y12 y13 y14 y15
		/**
		 * Returns the shared static array itself, so a caller that writes into it changes the keys
		 * for every user of Category2.
		 */
		public String[] getKeyOfYears() { return Category2.keyOfYears; }			//{"y10", "y11", "y12", "y13", "y14", "y15"};
		public String getNameOfJYear(int idx) { return Category2.nameOfJYears[idx]; }		//平成２２年度	jYear
		public String getNameOfADJYear(int idx) { return Category2.nameOfADJYears[idx]; }	//平成２２（２０１０）年度	jYear with ADYear
		public String getNameOfJEraOnlyYear(int idx) { return Category2.nameOfJEraOnlyYears[idx]; }	//平成２２年	jYear but no 年度
		public String getNameOfUntilYear(int idx) { return Category2.nameOfUntilYears[idx]; }	//平成２２年度まで	number of years until this year
		public String getNameOfAfterYear(int idx) { return Category2.nameOfAfterYears[idx]; }	//平成２２年度以降	number of years after this year

		//実績の個数
		public int getNumberOfAchievements() { return Category2.keyOfAchievements.length; }
		//実績のキーたち
		public String getKeyOfAchievement(int idx) { return Category2.keyOfAchievements[idx]; }
		public String getNameOfADJAchievement(int idx) { return Category2.nameOfADJAchievements[idx]; }
		public String getNameOfJAchievement(int idx) { return Category2.nameOfJAchievements[idx]; }

		
		//UDictからカテゴリーを作る
		public Category2 dictToCategory(Category parent, UDict dict, String pathStr) { return new Category2(this, parent, dict, pathStr); }
		
		//空のYSetを取得する
		public YSet2 createEmptyYSet() { return new YSet2(null, null, null, new UDict(), ""); }
		//空のASetを取得する
		public ASet2 createEmptyASet() { return new ASet2(null, null, null, new UDict(), ""); }
		
		//編集のURL
		public String createEditorURL(String code) { return "http://web.edb.example/cgi-bin/edbclient?args=mtmp2%20" + code; }

	}
	/**
	 * Third-term counterpart of MTMP2 with the same shape. It reads its tables from Category3 and
	 * uses its own names, format URIs, directory and progress page.
	 */
	public static abstract class MTMP3 extends MTMPStorage<Category3> {

		protected final static String TERM_MTMP3 = "第3期";
		protected final static String NAME_MTMP3 = "第3期中期目標・中期計画";

		protected final static URI FORMAT_MTMP3MASTER = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2016/master.utlf");
		protected final static URI FORMAT_MTMP3PLAN = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2016/plan.utlf");
		protected final static URI FORMAT_MTMP3MAINTAINER = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2016/maintainer.utlf");

		protected MTMP3(EDB ec){
			super(ec);
		}
		public int getVersion() { return 3; }
		
		public String getNameOfMTMP() { return NAME_MTMP3; }
		
		public String getTermOfMTMP() { return TERM_MTMP3; }
		
		public String getTermTitleOfMTMP() { return "第3期中期目標期間（平成28〜令和3年度）"; }

		public URI getFormatOfMaster() { return FORMAT_MTMP3MASTER; }
		public URI getFormatOfPlan() { return FORMAT_MTMP3PLAN; }
		public URI getFormatOfMaintainer() { return FORMAT_MTMP3MAINTAINER; }

		public String getProgressHTML() { return "progress3.html"; }
		
		public String getDataDir() { return "2016-2021"; }
		
		public int getStartYear() { return 2016; }

		public String getKeyOfYear(int idx) { return Category3.keyOfYears[idx]; }
		/**
		 * Like MTMP2, hands out Category3's shared array rather than a copy.
		 */
		public String[] getKeyOfYears() { return Category3.keyOfYears; }
		public String getNameOfJYear(int idx) { return Category3.nameOfJYears[idx]; }
		public String getNameOfADJYear(int idx) { return Category3.nameOfADJYears[idx]; }
		public String getNameOfJEraOnlyYear(int idx) { return Category3.nameOfJEraOnlyYears[idx]; }
		public String getNameOfUntilYear(int idx) { return Category3.nameOfUntilYears[idx]; }
		public String getNameOfAfterYear(int idx) { return Category3.nameOfAfterYears[idx]; }

		//実績の個数
		public int getNumberOfAchievements() { return Category3.keyOfAchievements.length; }
		//実績のキーたち
		public String getKeyOfAchievement(int idx) { return Category3.keyOfAchievements[idx]; }
		public String getNameOfADJAchievement(int idx) { return Category3.nameOfADJAchievements[idx]; }
		public String getNameOfJAchievement(int idx) { return Category3.nameOfJAchievements[idx]; }


		//UDictからカテゴリーを作る
		public Category3 dictToCategory(Category parent, UDict dict, String pathStr) { return new Category3(this, parent, dict, pathStr); }
		
		//空のYSetを取得する
		public YSet3 createEmptyYSet() { return new YSet3(null, null, null, new UDict(), ""); }
		//空のASetを取得する
		public ASet3 createEmptyASet() { return new ASet3(null, null, null, new UDict(), ""); }
		
		//編集のURL
		public String createEditorURL(String code) { return "http://web.edb.example/cgi-bin/edbclient?args=mtmp3%20" + code; }

	}



	// =================================================================================================
	// MTMPClient
	// =================================================================================================
	
	public static class Client2 extends MTMP2 {
		
		/**
		 * Caps concurrent GET and PUT requests through this client instance at 32. The field is
		 * per instance, so two clients each get their own 32 permits.
		 */
		Semaphore limitter = new Semaphore(32);

		public Client2(EDB ec){
			super(ec);
		}
		
		public List<String> retrieveContentHistory(String code) {
			return new ArrayList<String>();
		}
		
		/**
		 * Single request path for every fetch. pathStr is a code, a space-separated list of codes,
		 * or one of master, maintainer or ALL, and is sent as a GET under the MTMP2 tag. A failed
		 * request, a null decoded response and a UTLF parse error all yield null.
		 */
		private UTLF retrieveFile(String pathStr){
			// Waiting here ignores interrupts. The finally block returns the permit on every exit,
			// including the early null returns and caught exceptions.
			limitter.acquireUninterruptibly();
			try {
				EdbGate.ExtStorage es = new EdbGate.ExtStorage("MTMP2", "GET", pathStr);
				if (!edb.egExtStorage(es)) return null;
				String r = es.getBase64DecodedResponseAsString();
				if (r == null) return null;
				try (StringReader rdr = new StringReader(r)) {
					return new UTLF(rdr);
				}
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
				return null;
			}finally{
				limitter.release();
			}
		}
	
		
		public UTLF retrieveContent(String code, String datetime) {
			return retrieveFile(code);
		}
		
		public UTLF retrieveContent(String code) {
			return retrieveFile(code);
		}

		/**
		 * A single code is fetched directly and its parsed UTLF is stored as is, possibly null.
		 * Two or more codes go in one request whose reply is unpacked by multiContentsToMap.
		 */
		public Map<String, UTLF> retrieveContents(List<String> codes) {
			if (codes.size() == 1) {
				String code = codes.get(0);
				TreeMap<String, UTLF> dump = new TreeMap<String, UTLF>();
	    		dump.put(code, retrieveFile(code));
	    		return dump;
			}
			//コードを空白区切りでまとめて取得する
			StringBuilder args = new StringBuilder();
			for (String code : codes){
				// The separator goes only between codes: for codes A1, B2, C3 the path becomes "A1
				// B2 C3".
				if (TextUtility.textIsValid(args)) args.append(" ");
				args.append(code);
			}
    		return multiContentsToMap(retrieveFile(args.toString()));
		}

		public Map<String, UTLF> retrieveContentAll() {
    		// ALL requests every document in one reply, unpacked the same way as a multi-code
    		// request.
    		return multiContentsToMap(retrieveFile("ALL"));
		}

		/**
		 * master/maintainerのcontentを取得
		 */
		public UTLF retrieveMaster(){
			return retrieveFile("master");
		}
		public UTLF retrieveMaintainer(){
			return retrieveFile("maintainer");
		}
		
		/**
		 * Sends the content's RDF text Base64-encoded as a PUT under name, returning true only
		 * when the gate call succeeds. A UTLFException from getRDF is printed and gives false. The
		 * permit is returned in finally, as in retrieveFile.
		 */
		private boolean storeFile(String name, UTLF content){
			edb.trace("MTMPStorage: store " + name);
			limitter.acquireUninterruptibly();
			try {
				EdbGate.ExtStorage es = new EdbGate.ExtStorage("MTMP2", "PUT", name);
				es.setDataBase64Encode(content.getRDF());
				return (edb.egExtStorage(es)) ? true : false;
			}catch(UTLFException ex){
				System.err.println(ex);
			}finally{
				limitter.release();
			}
			return false;
		}
		
		public boolean storeContent(String code, UTLF content){
			return storeFile(code, content);
		}
		
		public boolean storeMaster(UTLF content){
			return storeFile("master", content);
		}
		
		public boolean storeMaintainer(UTLF content){
			return storeFile("maintainer", content);
		}

		public boolean canRead(Category cat){
			return cat.canBeRead();
		}
		
		public boolean canWrite(Category cat){
			return cat.canBeWritten();
		}

		/**
		 * This client offers no listing: callers get a new empty set, just as
		 * retrieveContentHistory returns an empty list.
		 */
		public Set<String> getListOfDocuments(String dir) {
			return new HashSet<String>();
		}
	}

	/**
	 * Same behavior as Client2, but every request carries the MTMP3 tag, so it reads and writes
	 * the third-term store.
	 */
	public static class Client3 extends MTMP3 {
		
		/**
		 * Separate 32-permit limit for this instance, independent of any Client2.
		 */
		Semaphore limitter = new Semaphore(32);

		public Client3(EDB ec){
			super(ec);
		}
		
		public List<String> retrieveContentHistory(String code) {
			return new ArrayList<String>();
		}
		
		/**
		 * Same GET path as Client2.retrieveFile, with the MTMP3 tag; failures give null and the
		 * permit is released on every exit.
		 */
		private UTLF retrieveFile(String pathStr){
			limitter.acquireUninterruptibly();
			try {
				EdbGate.ExtStorage es = new EdbGate.ExtStorage("MTMP3", "GET", pathStr);
				if (!edb.egExtStorage(es)) return null;
				String r = es.getBase64DecodedResponseAsString();
				if (r == null) return null;
				try (StringReader rdr = new StringReader(r)) {
					return new UTLF(rdr);
				}
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
				return null;
			}finally{
				limitter.release();
			}
		}
	
		
		public UTLF retrieveContent(String code, String datetime) {
			return retrieveFile(code);
		}
		
		public UTLF retrieveContent(String code) {
			return retrieveFile(code);
		}

		/**
		 * Same split as Client2: a single code is fetched directly, and several codes are joined
		 * into one request.
		 */
		public Map<String, UTLF> retrieveContents(List<String> codes) {
			if (codes.size() == 1) {
				String code = codes.get(0);
				TreeMap<String, UTLF> dump = new TreeMap<String, UTLF>();
	    		dump.put(code, retrieveFile(code));
	    		return dump;
			}
			//コードを空白区切りでまとめて取得する
			StringBuilder args = new StringBuilder();
			for (String code : codes){
				if (TextUtility.textIsValid(args)) args.append(" ");
				args.append(code);
			}
    		return multiContentsToMap(retrieveFile(args.toString()));
		}

		public Map<String, UTLF> retrieveContentAll() {
    		return multiContentsToMap(retrieveFile("ALL"));
		}

		/**
		 * master/maintainerのcontentを取得
		 */
		public UTLF retrieveMaster(){
			return retrieveFile("master");
		}
		public UTLF retrieveMaintainer(){
			return retrieveFile("maintainer");
		}
		
		/**
		 * PUT under the MTMP3 tag; returns false on a failed call or an RDF conversion error.
		 */
		private boolean storeFile(String name, UTLF content){
			edb.trace("MTMPStorage: store " + name);
			limitter.acquireUninterruptibly();
			try {
				EdbGate.ExtStorage es = new EdbGate.ExtStorage("MTMP3", "PUT", name);
				es.setDataBase64Encode(content.getRDF());
				return (edb.egExtStorage(es)) ? true : false;
			}catch(UTLFException ex){
				System.err.println(ex);
			}finally{
				limitter.release();
			}
			return false;
		}
		
		public boolean storeContent(String code, UTLF content){
			return storeFile(code, content);
		}
		
		public boolean storeMaster(UTLF content){
			return storeFile("master", content);
		}
		
		public boolean storeMaintainer(UTLF content){
			return storeFile("maintainer", content);
		}

		public boolean canRead(Category cat){
			return cat.canBeRead();
		}
		
		public boolean canWrite(Category cat){
			return cat.canBeWritten();
		}

		public Set<String> getListOfDocuments(String dir) {
			return new HashSet<String>();
		}
	}
}
