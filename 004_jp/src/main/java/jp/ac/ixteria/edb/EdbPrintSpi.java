/*
 * Base class for print-format modules that turn EDB objects into EdbDoc.Content; EdbPrint holds
 * the module registry and dispatches to them. Subclasses must supply getStyle, the listing start
 * and end hooks, and the tuple and datum converters, while the other hooks default to blank
 * output. epCreate(TCPrint) gathers a column's data and wraps each item in a DPrint, then hands it
 * back to ep.createContent. That call in turn reaches epCreate(DPrint), which recurses into child
 * TCPrints, so nested output passes back and forth between this class and EdbPrint. propagate and
 * duplicate carry settings and the style-to-class module map between instances, and the map is
 * copied before the first write.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.tuple.EdbPatent;

/**
 * EDBデータを印刷形式で出力するSPI
 * 各EDBオブジェクトを対応する出力メソッドで印刷形式に変換して出力
 */
public abstract class EdbPrintSpi implements Cloneable{
	/**
	 * 出力フォーマットの文字列表現(スタイル)を静的に登録(新しい出力フォーマットの利用)
	 * @param style スタイル
	 * @param c EdbPrintSpiを継承したスタイルに応じた出力フォーマットを定義したクラス
	 */
	static protected void registerPrintSpiModule(String style,Class<? extends EdbPrintSpi> c){
		EdbPrint.registerSpi(style, c);
	}
	/**
	 * XML名ごとの出力フォーマットの文字列表現(スタイル)を静的に登録(新しい出力フォーマットの利用)
	 * @param style スタイル
	 * @param c EdbPrintSpiを継承したスタイルに応じた出力フォーマットを定義したクラス
	 */
	static protected void registerPrintSpiModule(String style,String xn,Class<? extends EdbPrintSpi> c){
		EdbPrint.registerXNSpi(style, xn, c);
	}

	/**
	 * The create methods call into this printer without null checks, so it must be set before any
	 * of them runs.
	 */
	protected EdbPrint ep;
	EdbPrintSpi p=null;
	int language=0;
	boolean underlineEnabled=true;
	boolean anytime=false;
	/**
	 * Holds 1-based positions joined by ':'; for example, the second item inside item "3" gets
	 * "3:2".
	 */
	protected String tcdIdx="";//identifier (index) of TCPrint
	int listingMode=0;
	protected int tableMode=0;

	/**
	 * The module map is shared by reference here, not copied.
	 */
	void propagate(EdbPrintSpi e){
		printModules=e.printModules;
		language=e.language;
		tcdIdx=e.tcdIdx;
		listingMode=e.listingMode;
		tableMode=e.tableMode;
		underlineEnabled=e.underlineEnabled;
		anytime=e.anytime;
	}
	/**
	 * own_printModules records whether this instance created the current map and so may write to
	 * it directly.
	 */
	private Map<String,Class<? extends EdbPrintSpi>> printModules=null;
	private boolean own_printModules=false;
	/**
	 * Copies pm into a new synchronized map, so later puts never reach the caller's map.
	 */
	void setPrintModules(Map<String,Class<? extends EdbPrintSpi>> pm){
		printModules=Collections.synchronizedMap(new HashMap<>(pm));
		own_printModules=true;
	}
	Class<? extends EdbPrintSpi> getPrintModule(String sty){
		return printModules.get(sty);
	}
	/**
	 * Looks up the key built from style and XML name first, then falls back to the plain style.
	 */
	Class<? extends EdbPrintSpi> getPrintModule(String sty,String xn0){
		Class<? extends EdbPrintSpi> c=printModules.get(EdbPrint.xnModuleName(sty, xn0));
		if(c!=null)return c;
		return getPrintModule(sty);
	}
	Class<? extends EdbPrintSpi> getPrintModule(String sty,String xn0,String xn){
		Class<? extends EdbPrintSpi> c=printModules.get(EdbPrint.xnModuleName(sty,xn));
		if(c!=null)return c;
		return getPrintModule(sty,xn0);
	}
	/**
	 * Lookup order is type for this style, type for "*", xn, xn0, then the bare style; for
	 * example, a "*" type entry overrides any XML-name entry.
	 */
	Class<? extends EdbPrintSpi> getPrintModule(String sty,String xn0,String xn,String type){
		Class<? extends EdbPrintSpi> c=printModules.get(EdbPrint.typeModuleName(sty, type));
		if(c!=null)return c;
		c=printModules.get(EdbPrint.typeModuleName("*", type));
		if(c!=null)return c;
		return getPrintModule(sty,xn0,xn);
	}
	/**
	 * Copy-on-write: the map is created on the first put, or a shared map is copied before its
	 * first put.
	 */
	void putPrintModule(String mn,Class<? extends EdbPrintSpi> c){
		if(printModules==null){
			printModules=Collections.synchronizedMap(new HashMap<>());
			own_printModules=true;
		}else if(!own_printModules){
			printModules=Collections.synchronizedMap(new HashMap<>(printModules));
			own_printModules=true;
		}
		printModules.put(mn, c);
	}
	/**
	 * The clone is shallow and shares printModules, so clearing the flag makes its first put copy
	 * the map; null is returned if cloning fails.
	 */
	protected EdbPrintSpi duplicate(){
		EdbPrintSpi n=null;
		try{
			n=(EdbPrintSpi)clone();
			n.own_printModules=false;
		}catch(CloneNotSupportedException ex){
			ep.getEDB().trace(ex);
		}
		return n;
	}

	protected void epInit(){}
	/**
	 * スタイルの文字表現を返す
	 * @return スタイルの文字表現
	 */
	abstract protected String getStyle();

	//output
	/**
	 * 印刷の開始
	 * 特に必要なければ何もせずfalseを返すようにする
	 * @return 何かを行った場合にはtrue
	 */
	protected boolean epPrintStart(){
		return false;
	}
	/**
	 * 印刷の終了
	 * 特に必要なければ何もせずfalseを返すようにする
	 * @return 何かを行った場合にはtrue
	 */
	protected boolean epPrintEnd(){
		return false;
	}
	/**
	 * リスティング開始/再開
	 * @param mode リスティングモード
	 * @return 呼び出し元の出力処理を継続するならtrue
	 */
	abstract protected boolean epListingStart(int mode);
	abstract protected boolean epListingEnd(int mode);

	//general entry for EdbObject
	/**
	 * 指定したEDBオブジェクトを印刷用出力に変換するための一般的なメソッド。
	 * 出力対象として認識されない場合は空を返す
	 */
	protected EdbDoc.Content epCreate(EdbObject object){
		if(object.isTable())return ep.createContent((EdbTable)object);
		if(object.isTuple())return ep.createContent((EdbTuple)object);
		return EdbDoc.Text.Blank;
	}

	//id
	protected int epDecideLanguage(EdbTable table){
		// 2 means Japanese and 1 means English, as in decideLanguageByDatumText below; 0 means
		// undecided.
		return 2;
	}
	protected int epDecideLanguage(EdbTuple tuple){
		return 2;
	}

	//table
	protected EdbDoc.Content epCreatePrefix(EdbTable table){
		return EdbDoc.Text.Blank;
	}
	protected EdbDoc.Content epCreatePostfix(EdbTable table){
		return EdbDoc.Text.Blank;
	}
	protected EdbDoc.Content epCreate(EdbTable table){
		return EdbDoc.Text.Blank;
	}
	//tuple
	protected EdbDoc.Content epCreatePrefix(EdbTuple tuple){
		return EdbDoc.Text.Blank;
	}
	protected EdbDoc.Content epCreatePostfix(EdbTuple tuple){
		return EdbDoc.Text.Blank;
	}
	/**
	 * EDBチューブルを印刷用出力に変換
	 */
	abstract protected EdbDoc.Content epCreate(EdbTuple tuple);

	//list of data
	protected EdbDoc.Content epCreate(EdbPrint.TCPrint tcp) {
		EdbTC tc=tcp.tc;
		// When no TC is supplied, it is looked up from the parent datum and XML name.
		if(tc==null)tc=tcp.tuple.seek(tcp.parent, tcp.xn);
		if(tc==null)return EdbDoc.Text.Blank;
		ArrayList<EdbDatum> list=new ArrayList<>();
		String prefix=tcdIdx;
		if(TextUtility.textIsValid(prefix))prefix+=":";
		// First pass keeps only current data unless anytime is set; alias columns contribute at
		// most their first datum.
		for(EdbDatum datum:tc){
			if(anytime||datum.atPresent())
				list.add(datum);
			if(tc.getColumn().isAlias())break;
		}
		int size=list.size();
		// If no datum is current, every datum is taken instead, so the column still prints.
		if(size==0){
			for(EdbDatum datum:tc){
				list.add(datum);
				if(tc.getColumn().isAlias())break;
			}
		}
		size=list.size();
		if(size==0)return EdbDoc.Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		container.add(tcp.prefix);
		int idx=0;
		for(EdbDatum datum:list){
			// Set before each createContent call so that nested output builds its own index from
			// this one.
			tcdIdx=prefix+(idx+1);
			// dprefix goes before every item but the first, and dpostfix goes after every item but
			// the last; with AND it is also left off the second-to-last item. In English that
			// gives "A, B and C" for three items.
			EdbPrint.DPrint dp=new EdbPrint.DPrint(
					(idx>0?tcp.dprefix:null),datum,
					tcp.children,
					(idx+1<size&&(idx+2<size||!tcp.AND)?tcp.dpostfix:null),
					null,tcp.alert);
			container.add(ep.createContent(dp));
			if(tc.getColumn().isAlias())break;
			if(tcp.AND&&idx+2==size){
				if(ep.languageIsEnglish())
					container.add(new EdbDoc.ANDText());
			}
			idx++;
		}
		container.add(tcp.postfix);
		return container;
	}
	protected EdbDoc.Content epCreate(EdbTC tc){
		if(tc.isEmpty())return EdbDoc.Text.Blank;
		String tn=tc.getTypeName();
		if(tn.equals("SENTENCE")||tn.equals("PARAGRAPH")){
			// SENTENCE and PARAGRAPH values are joined with no separator; other types use ", ".
			return epCreate(new EdbPrint.TCPrint(null,null,tc,null,null,null,null,0));
		}
		return epCreate(new EdbPrint.TCPrint(null,null,tc,null,new EdbDoc.Text(", "),null,null,0));	
	}
	protected EdbDoc.Content epCreate(EdbPrint.DPrint dp) {
		if(!EdbDatum.isUsable(dp.datum))return EdbDoc.Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		container.add(dp.prefix);
		container.add(epCreatePrefix(dp.datum));
		container.add(dp.eoi?epCreateEOI(dp.datum):epCreate(dp.datum));
		container.add(epCreatePostfix(dp.datum));
		// Each child TCPrint is rebuilt with this datum's tuple and with this datum as its parent,
		// so its column is found relative to the item being printed.
		if(dp.children!=null){
			for(int i=0;i<dp.children.length;i++){
				EdbPrint.TCPrint t=dp.children[i];
				if(t!=null)container.add(ep.createContent(new EdbPrint.TCPrint(dp.datum.getTuple(),dp.datum,
						t.prefix,t.dprefix,t.xn,t.children,t.dpostfix,t.postfix,t.substitute,t.alert)));
			}
		}
		container.add(dp.postfix);
		return container;
	}
	//entry point
	/**
	 * 印刷する編集可能な(データ/文章)オブジェクト
	 * 変換パターンの主要なエントリーポイント
	 */
	abstract protected EdbDoc.Content epCreate(EdbDatum datum);
	/**
	 * Datum作成
	 */
	protected EdbDoc.Content epCreateEOI(EdbDatum datum){
		EdbDoc.Content con=epCreate(datum);
		// Wraps the content with the datum's EID marker only when underlining is on; a null datum
		// uses EdbEID.NULL.
		if(underlineEnabled)return ep.createEOI((datum!=null?datum.eid():EdbEID.NULL),con);
		return con;
	}
	protected EdbDoc.Content epCreateValue(EdbDatum datum){
		if(datum==null||!datum.isUsable())return EdbDoc.Text.Blank;
		// English output falls back to the Japanese text, marked as a warning.
		if(ep.languageIsEnglish()){
			if(datum.EnglishIsUsable())return EdbPrint.createEnglish(datum);
			return ep.createWarning(EdbPrint.createJapanese(datum));
		}
		return EdbPrint.createJapanese(datum);
	}
	//column
	protected EdbDoc.Content epCreatePrefix(EdbColumn ci){
		if(ci!=null&&ci.prefix!=null)
			return new EdbDoc.Text(ep.languageIsEnglish()?ci.prefix.english:ci.prefix.japanese);
		return EdbDoc.Text.Blank;
	}
	protected EdbDoc.Content epCreatePostfix(EdbColumn ci){
		if(ci!=null&&ci.suffix!=null)
			return new EdbDoc.Text(ep.languageIsEnglish()?ci.suffix.english:ci.suffix.japanese);
		return EdbDoc.Text.Blank;
	}
	//data
	protected EdbDoc.Content epCreatePrefix(EdbDatum datum){
		return EdbDoc.Text.Blank;
	}
	protected EdbDoc.Content epCreatePostfix(EdbDatum datum){
		return EdbDoc.Text.Blank;
	}
	//language
	protected int decideLanguageByDatumEID(EdbTuple tuple,String xn){
		// Decided by the first datum with a valid EID: 2 if the EDB treats it as Japanese,
		// otherwise 1; 0 if none has one.
		int lang=0;
		for(EdbDatum d:tuple.iterable(xn)){
			if(!d.eidIsValid())continue;
			return (tuple.getEDB().languageAsJapanese(d)?2:1);
		}
		return lang;
	}
	protected int decideLanguageByDatumText(EdbTuple tuple,String xn){
		int lang=0;
		for(EdbDatum d:tuple.iterable(xn)){
			// Empty data are skipped, and Japanese text wins over English within the same datum.
			if(d.isEmpty())continue;
			if(d.JapaneseIsUsable())return 2;
			if(d.EnglishIsUsable())return 1;
		}
		return lang;
	}
	//value
	/**
	 * 全半角混在の氏名の適切な姓・中・名表記を生成
	 * - 印刷用
	 * @param datum 姓・中・名スペース区切りデータ
	 * @return 出力用ドキュメント
	 */
	protected EdbDoc.Content epCreatePersonName(EdbDatum datum){
		boolean alert=false;
		// Switches the printer to whichever language the name actually has; falling back to
		// Japanese in English output alerts the whole name. The switch remains on ep after return.
		if(ep.languageIsJapanese()){
			if(datum.EnglishIsValid()&&!datum.JapaneseIsValid()){
				ep.setLanguage(1);
			}
		}else{
			if(!datum.EnglishIsValid()&&datum.JapaneseIsValid()){
				ep.setLanguage(2);alert=true;
			}
		}
		EdbDoc.Container container=new EdbDoc.Container();
		if(ep.languageIsJapanese()&&datum.JapaneseIsUsable()){
			String ja=datum.getJapanese();
			// A leading '.' prints the rest as is, with no splitting into name parts.
			if(ja.charAt(0)=='.'){
				container.add(new EdbDoc.Text(ja.substring(1)));
			}else{
				// Commas become spaces; the first token is the surname, the last is the given
				// name, and any between form the middle name. For example, "Yamada Taro" gives
				// surname Yamada and given name Taro, and a single token marks the given name
				// "(名)" as an alert.
				ja=TextUtility.textToOneLine(ja.replaceAll(","," "));
				String[] ss=ja.split(" ");
				int nfields=ss.length;
				EdbDoc.Content sname=(nfields>=1?new EdbDoc.Text(ss[0]):ep.createAlert(new EdbDoc.Text("(姓)")));
				EdbDoc.Content gname=(nfields>=2?new EdbDoc.Text(ss[nfields-1]):ep.createAlert(new EdbDoc.Text("(名)")));
				StringBuilder mn=new StringBuilder();
				for(int i=1;i<nfields-1;i++)mn.append((i>1?" ":"")+ss[i]);
				EdbDoc.Content mname=(TextUtility.textIsValid(mn)?new EdbDoc.Text(mn):null);
				container.add(new EdbDoc.NameSMG(sname,mname,gname));
			}
		}else if(datum.EnglishIsValid()){
			String en=datum.getEnglish();
			if(en.charAt(0)=='.'){
				container.add(new EdbDoc.Text(en.substring(1)));
			}else{
				en=TextUtility.textToOneLine(en.replaceAll(","," "));
				String[] ss=en.split(" ");
				int nfields=ss.length;
				// An English surname containing '.' or shorter than 2 characters is marked as a
				// warning; output is given, middle, surname.
				EdbDoc.Content sname=(nfields>=1?(ss[0].indexOf('.')>=0||ss[0].length()<2?ep.createWarning(new EdbDoc.Text(ss[0])):new EdbDoc.Text(ss[0])):ep.createAlert(new EdbDoc.Text("(姓)")));
				EdbDoc.Content gname=(nfields>=2?new EdbDoc.Text(ss[nfields-1]):ep.createAlert(new EdbDoc.Text("(名)")));
				StringBuilder mn=new StringBuilder();
				for(int i=1;i<nfields-1;i++)mn.append((i>1?" ":"")+ss[i]);
				EdbDoc.Content mname=(TextUtility.textIsValid(mn)?new EdbDoc.Text(mn):null);
				container.add(new EdbDoc.NameGMS(gname,mname,sname));
			}
		}
		if(alert)return ep.createAlert(container);
		return container;
	}
	protected EdbDoc.Content epCreatePageNumber(EdbDatum datum){
		if(!datum.EnglishIsUsable())return EdbDoc.Text.Blank;
		return new EdbDoc.PageNumberText(datum.getText2(),ep.languageIsEnglish());
	}

	protected EdbDoc.Content epCreatePatentNumber(EdbDatum datum){
		if(!datum.EnglishIsUsable())return EdbDoc.Text.Blank;
		StringBuilder sb=new StringBuilder();
		//xn="patent.apply"|"patent.disclosure"|"patent.number"
		EdbPatent patent=ep.getEDB().getTuple(EdbPatent.class, datum.getTuple());
		// For a patent tuple whose kind differs from that code, the English number is printed as
		// is.
		if(patent!=null&&!patent.getKind().equals(10463)){
			sb.append(datum.getEnglish());
		}else if(ep.languageIsEnglish()){
			sb.append(datum.getEnglish());
		}else if(ep.languageIsJapanese()){
			// Japanese output adds a prefix chosen by the XML name and replaces a leading letter
			// with its kanji: for example, "H10-123" under patent.apply becomes 特願平10-123.
			String xn=datum.getXN();
			String postfix="";
			if(xn.equals("patent.apply")){sb.append("特願");
			}else if(xn.equals("patent.disclosure")){sb.append("特開");
			}else if(xn.equals("patent.number")){sb.append("特許第");postfix="号";
			}
			String s=datum.getEnglish();
			char c=s.charAt(0);
			switch(c){
			case 'H': sb.append("平").append(s.substring(1));break;
			case 'R': sb.append("令").append(s.substring(1));break;
			case 'S': sb.append("昭").append(s.substring(1));break;
			case 'T': sb.append("大").append(s.substring(1));break;
			case 'M': sb.append("明").append(s.substring(1));break;
			default: sb.append(s);break;
			}
			sb.append(postfix);
		}
		return new EdbDoc.Text(sb);
	}
}
