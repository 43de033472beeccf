import java.io.File;
import java.io.IOException;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

public class OrganizationEvaluation extends Evaluation {
	
	/**
	 * no is matched against 番号 in each request row; path is the category/attribute under which the
	 * answer is stored, with the year appended.
	 */
	static class AppendRequestOrgItem {
		String no;
		UPath path;
		AppendRequestOrgItem(String no,UPath path){
			this.no = no;
			this.path = path;
		}
	}
	/**
	 * Also used for 2009.
	 */
	static AppendRequestOrgItem [] appendRequestOrg2008Items = new AppendRequestOrgItem[] {
		//項目で識別
		new AppendRequestOrgItem("2.29",null),
		new AppendRequestOrgItem("2.3",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.30.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の表彰制度")),
		new AppendRequestOrgItem("2.32",new UPath(DatabookConfiguration.NameOfCategories[1],"安全教育実施状況")),
		new AppendRequestOrgItem("2.34",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),
		new AppendRequestOrgItem("4.9",new UPath(DatabookConfiguration.NameOfCategories[3],"ボランティア活動件数")),
		new AppendRequestOrgItem("4.14",new UPath(DatabookConfiguration.NameOfCategories[3],"社会貢献推進のための方策")),
		new AppendRequestOrgItem("5.1",new UPath(DatabookConfiguration.NameOfCategories[4],"FDの取り組み状況")),
		new AppendRequestOrgItem("5.7",new UPath(DatabookConfiguration.NameOfCategories[4],"教員の表彰制度")),
		new AppendRequestOrgItem("6.1",new UPath(DatabookConfiguration.NameOfCategories[5],"外部評価の実施状況")),
		new AppendRequestOrgItem("6.11",new UPath(DatabookConfiguration.NameOfCategories[5],"自己点検・評価の実施状況")),
		new AppendRequestOrgItem("6.12",new UPath(DatabookConfiguration.NameOfCategories[5],"危機管理マニュアルの整備状況")),
		new AppendRequestOrgItem("6.13",new UPath(DatabookConfiguration.NameOfCategories[5],"安全管理")),
		new AppendRequestOrgItem("6.23",new UPath(DatabookConfiguration.NameOfCategories[5],"資金運用(インセンティブ)への取り組み")),
		new AppendRequestOrgItem("6.26",new UPath(DatabookConfiguration.NameOfCategories[5],"資産運用(共同利用設備)")),
		new AppendRequestOrgItem("6.28",new UPath(DatabookConfiguration.NameOfCategories[5],"環境問題への取り組み")),
		new AppendRequestOrgItem("6.29",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修会")),
		new AppendRequestOrgItem("6.31",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修参加")),
	};
	//2009 identical to 2008
	static AppendRequestOrgItem [] appendRequestOrg2010Items = new AppendRequestOrgItem[] {
		//項目で識別
		new AppendRequestOrgItem("2.2",new UPath(DatabookConfiguration.NameOfCategories[1],"教育課程の編成・実施方針")),
		new AppendRequestOrgItem("2.5.1",new UPath(DatabookConfiguration.NameOfCategories[1],"学位授与方針")),
		new AppendRequestOrgItem("2.6.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.6.4",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),
		new AppendRequestOrgItem("2.29",null),
		new AppendRequestOrgItem("2.6.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.6.4",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),

		new AppendRequestOrgItem("4.6",new UPath(DatabookConfiguration.NameOfCategories[3],"ボランティア活動件数")),
		new AppendRequestOrgItem("4.7",new UPath(DatabookConfiguration.NameOfCategories[3],"社会貢献推進のための方策")),

		//属性(UPath)指定
		new AppendRequestOrgItem("5.1.1",new UPath(DatabookConfiguration.NameOfCategories[4],"自己点検・評価の状況")),
		new AppendRequestOrgItem("5.1.2",new UPath(DatabookConfiguration.NameOfCategories[4],"学生及び教職員からの意見聴取と改善内容")),
		new AppendRequestOrgItem("5.1.3",new UPath(DatabookConfiguration.NameOfCategories[4],"学外関係者からの意見聴取と改善内容")),
		new AppendRequestOrgItem("5.2",new UPath(DatabookConfiguration.NameOfCategories[4],"FDの取り組み状況")),

		new AppendRequestOrgItem("6.1.1",new UPath(DatabookConfiguration.NameOfCategories[5],"外部評価の実施状況")),
		new AppendRequestOrgItem("6.1.2",new UPath(DatabookConfiguration.NameOfCategories[5],"自己点検・評価の実施状況")),
		new AppendRequestOrgItem("6.2.1",new UPath(DatabookConfiguration.NameOfCategories[5],"危機管理マニュアルの整備状況")),
		new AppendRequestOrgItem("6.2.2",new UPath(DatabookConfiguration.NameOfCategories[5],"安全管理")),
		new AppendRequestOrgItem("6.3.1",new UPath(DatabookConfiguration.NameOfCategories[5],"資金運用(インセンティブ)への取り組み")),
		new AppendRequestOrgItem("6.3.2",new UPath(DatabookConfiguration.NameOfCategories[5],"資産運用(共同利用設備)")),
		new AppendRequestOrgItem("6.4.1",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修会")),
		new AppendRequestOrgItem("6.4.2",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修参加")),
	};
	private static void appendRequestToOrg(String oname,AppendRequestOrgItem[] items,UDict dst,int year,UDict src){
		String yString = ""+year;
		UObject uo;
		String no   = ((uo=src.getNodeObject("番号")) != null) ? uo.getText() : null;
		String sub  = ((uo=src.getNodeObject("事項")) != null) ? uo.getText() : null;
		String item = ((uo=src.getNodeObject("項目")) != null) ? uo.getText() : null;
		String yesno= ((uo=src.getNodeObject("該当")) != null) ? uo.getText() : null;
		String ans  = ((uo=src.getNodeObject("回答")) != null) ? uo.getText() : null;
		String basis= ((uo=src.getNodeObject("根拠")) != null) ? uo.getText() : null;
		boolean err = false;
		
		if ("1.1".equals(no)){
			//組織の基本的な目標をコピーする
			if (ans != null){
				String v = ans;
				// Example: 回答 "A" with 根拠 "B" is stored as "A(根拠資料: B)"; an invalid 根拠 leaves just
				// "A".
				if (TextUtility.textIsValid(basis)){
					v += "(根拠資料: "+basis+")";
				}
				dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"基本的な目標",yString),new UString(v));
			}
		} else if (no != null && no.startsWith("1.") && ("評価分野のウェイト".equals(sub) || "評価分野に関するコメント".equals(sub))){
			if (yesno != null && ans != null){
				//該当に評価分野名が直接入っている
				boolean put = false;
				for (int i = 0; i < DatabookConfiguration.NameOfCategories.length; ++i){
					if (DatabookConfiguration.NameOfCategories[i].equals(yesno)){
						dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価分野に関するコメント",yesno,yString),new UString(ans));
						put = true;
					}
				}
				// 固有評価 is accepted as a category name only when it matched none of
				// NameOfCategories; any other unknown name is reported.
				if (put == false && "固有評価".equals(yesno)){ //固有評価を追加
					dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価分野に関するコメント",yesno,yString),new UString(ans));
					put = true;
				}
				if (put == false) err = true;
			}
		} else {
			// err starts true so a 番号 that matches no item is reported below.
			err = true;
			// The first entry whose number equals 番号 wins, so a repeated number later in a list
			// (such as 2.6.2 and 2.6.4 in the 2010 list) is never reached.
			for (AppendRequestOrgItem it : items){
				if (it.no.equals(no)){ //項目で識別
					UObject o;
					// A row without 該当 is treated as "無", so "無" is stored for that item and year.
					if (yesno == null) yesno = "無";
					if ("有".equals(yesno) && ans != null){
						o = new UString(ans);
					} else if ("無".equals(yesno)){
						o = new UString("無");
					} else {
						err = false;
						break;
					}
					// A null path, as for 2.29, marks the number as known: the row is accepted
					// without error but nothing is written.
					if (it.path != null){
						UPath path = new UPath(it.path,yString);
						dst.putNodeObject(path,o);
						if (TextUtility.textIsValid(basis)){
							path = new UPath(path,"Basis");
							dst.putNodeObject(path, new UString(basis));
						}
					}
					err = false;
					break;
				}
			}
		}
		if (err){
			System.err.println("Cannot put: "+oname+":"+year+":"+no+":"+sub+":"+item+":"+yesno+":"+ans);
		}
	}
	/**
	 * Read and conversion errors are printed, not thrown; organisations updated before the error
	 * keep their changes.
	 */
	public static void appendRequestTo(int year,File file){
		try {
			int line = 0;
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					// Each entry is expected to carry 組織.
					String name = d.getObject("組織").getText();
					// The organisation name is prefixed with "徳島大学|" before conversion; a name
					// that does not convert is skipped silently.
					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("appendRequestTo ("+year+"): cannot find ("+name+")");
					} else {
						AppendRequestOrgItem[] items;
						// default sits on the 2010 case, so any year not listed here, like 2011,
						// uses the 2010 items; 2008 and 2009 share one list.
						switch (year){
						default:
						case 2010: items = appendRequestOrg2010Items; break;
						case 2007: items = appendRequestOrg2007Items; break;
						case 2008:
						case 2009: items = appendRequestOrg2008Items; break;
						case 2011: items = appendRequestOrg2010Items; break;
						}
						appendRequestToOrg(name,items,odict,year,d);
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	/**
	 * 項目 and ID must both be present, since they are split on ":". Example: 項目 "A:B", ID "x", year
	 * 2010 gives 固有評価/A/B/x/2010.
	 */
	private static void appendRequestOrgNative(UDict dst,int year,UDict src){
		String yString = ""+year;
		UObject uo;
		String no  = ((uo=src.getNodeObject("番号")) != null) ? uo.getText() : null;
		String item= ((uo=src.getNodeObject("項目")) != null) ? uo.getText() : null;
		String ID   = ((uo=src.getNodeObject("ID")) != null) ? uo.getText() : null;
		String type = ((uo=src.getNodeObject("形態")) != null) ? uo.getText() : null;
		String ans = ((uo=src.getNodeObject("回答")) != null) ? uo.getText() : null;
		String ans2= ((uo=src.getNodeObject("内容")) != null) ? uo.getText() : null;
		String unit = ((uo=src.getNodeObject("単位")) != null) ? uo.getText() : null;
		String basis= ((uo=src.getNodeObject("根拠")) != null) ? uo.getText() : null;
		boolean err = false;

		UPath path = new UPath("固有評価");
		path = new UPath(path,item.split(":")); //項目:項目:項目
		path = new UPath(path,ID.split(":")); //ID:ID:ID
		path = new UPath(path,yString);
		// When 回答 is not valid text the 内容 value is stored instead.
		if (!TextUtility.textIsValid(ans)){
			ans = ans2; //回答が無効なら内容を使う
		}
		dst.putNodeObject(path, new UString(ans));
		// Type, Basis and Unit are stored as children of the year node, only when the value is
		// valid text.
		if (TextUtility.textIsValid(type)){
			dst.putNodeObject(new UPath(path,"Type"), new UString(type));
		}
		if (TextUtility.textIsValid(basis)){
			dst.putNodeObject(new UPath(path,"Basis"), new UString(basis));
		}
		if (TextUtility.textIsValid(unit)){
			dst.putNodeObject(new UPath(path,"Unit"), new UString(unit));
		}
		
		if (err){
			System.err.println(year+":"+no);
			System.err.println(year+":"+item);
			System.err.println(year+":"+ID);
			System.err.println(year+":"+ans);
			System.err.println(year+":"+ans2);
		}
	}
	public static void appendRequestNative(int year,File file){
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					String name = d.getObject("組織").getText();

					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("appendRequestNative: cannot find ("+name+")");
					} else {
						appendRequestOrgNative(odict,year,d);
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	public static void removeRequestNative(int year,File file){
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					String name = d.getObject("組織").getText();
					
					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("removeRequestNative: cannot find ("+name+")");
					} else {
						// Drops the whole 固有評価 subtree, entries for every year included.
						odict.removeObject("固有評価");
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	/**
	 * Matches when the text under key equals any listed value; a missing key never matches. values
	 * must not hold null.
	 */
	static class ImportCondition {
		String key;
		String []values;
		ImportCondition(String keyName,String value){
			key = keyName;
			values = new String[] { value };
		}
		ImportCondition(String keyName,String []valueList){
			key = keyName;
			values = valueList;
		}
		boolean checkCondition(UDict dict){
			UObject valueObject = dict.getObject(key);
			if (valueObject == null) return false;
			String v = valueObject.getText();
			for (int i = 0; i < values.length; ++i){
				if (values[i].equals(v)){
					return true;
				}
			}
			return false;
		}
	}

	static String NIAD_SOSHIKI_CD = "";

	//srcpath の内容を組織ごとの辞書の dstpath へ写す
	public static void importUTLF(File file,UDict configDict){
		try {
			UTLF utlf = new UTLF(file);

			// The ID/組織 setting names the key in each record that holds the organisation
			// identifier.
			String orgid = configDict.getText("ID","組織");
			List<UString> paths = configDict.getObjectList(UString.class,"srcpath");
			UPath srcpath = new UPath();
			// srcpath and dstpath are built part by part from string lists; an empty list gives an
			// empty UPath.
			for (UString part : paths) srcpath = new UPath(srcpath,part.getText());
			paths = configDict.getObjectList(UString.class,"dstpath");
			UPath dstpath = new UPath();
			for (UString part : paths) dstpath = new UPath(dstpath,part.getText());

			for (UDict dict : utlf.getObjectList(UDict.class)){
				// Every record is expected to contain the node named by orgid.
				String id = dict.getNodeObject(orgid).getText();
				if (id != null)
					id = tryToIDConversion(id);
				if (id == null) continue;
				UDict odict = getDictionary(id);
				UObject oo = dict.getObject(srcpath);
				// An unknown organisation is reported only when the record has a value at srcpath;
				// otherwise the record is skipped quietly.
				if (odict == null && oo != null) {
					System.err.println("importUTLF: cannot find :"+id);
				} else {
                    if (oo != null){
						// Stores the source object as is under dstpath, replacing whatever was
						// there.
						odict.putObject(dstpath,oo);
                    }
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}

}
