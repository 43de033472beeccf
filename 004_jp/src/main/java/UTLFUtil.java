/*
 * Helpers that read and reshape UTLF dictionaries: an integer lookup with a default, get-or-create
 * of a child dictionary, and grouping of a list of dictionaries into nested dictionaries keyed by
 * successive fields.
 */
import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * UTLFUtil 便利関数
 */
public class UTLFUtil {
	/**UDict 内にある整数値を取得する*/
	static int getHierarchyInteger(UDict dict, UPath path, int v) {
		// If the path is absent, the caller's default v is returned unchanged.
		UObject vo = dict.getNodeObject(path);
		if(vo != null)
			v = TextUtility.textToInteger(vo.getText());
		return v;
	}
	/**UDict 内にあるキー kn の下の UDict を作る*/
	static UDict makeDict(UDict pdict, String kn) {
		UObject uo = pdict.getObject(kn);
		UDict dict;
		// Three cases. A missing key gets a new empty child. A non-dictionary value is removed and
		// wrapped in a new child under the same key, and that child is added to pdict under the
		// empty key. An existing dictionary is returned as it is.
		if(uo == null) {
			dict = new UDict();
			pdict.putObject(kn, dict);
		} else if(!uo.isDict()) {
			pdict.removeObject(kn);
			dict = new UDict();
			dict.putObject(kn, uo);
			pdict.addObject("",dict);
		} else {
			dict = uo.asDict();
		}
		return dict;
	}
	/**UDict のリストから階層構造の構成された UDict を作成する
	   @param list UDict のリスト
	   @param path 階層化の構造を与えるキーのパス
	   @return 階層化された UDict*/
	static UDict makeHierarchyDict(List<UDict> list, UPath path) {
		UDict ndict = new UDict();
		// Entries are grouped by the text of the first key in path, and entries without that key
		// are dropped. With path (A, B), each A value maps to a dictionary that maps each B value
		// to the matching entries.
		String kn = path.get(0);
		for(UDict ud: list) {
			UObject co = ud.getObject(kn);
			if(co == null) continue;
			ndict.addObject(co.getText(), ud);
		}
		if(path.size() == 1) return ndict;
		UPath npath = path.cdr();
		UDict nndict = new UDict();
		for(String key: ndict.getKeySet())
			nndict.putObject(key, makeHierarchyDict(ndict.getObjectList(UDict.class, key), npath));
		return nndict;
	}
	/**ファイルから階層構造の構成された UDict を作成する
	   @param file UTLF ファイル
	   @param path 階層化の構造を与えるキーのパス
	   @return 階層化された UDict*/
	static UDict makeHierarchyDict(File file, UPath path) {
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if(dict == null) return null;
			// Only a top-level array under the empty key is used. Any other content, or a read or
			// parse error, gives null.
			UObject uo = dict.getObject("");
			if(uo != null && uo.isArray()) {
				UDict ndict = makeHierarchyDict(uo.asArray().getObjectList(UDict.class), path);
				return ndict;
			}
		} catch(UTLFException ex) {
			System.err.println(ex);
		} catch(IOException ex) {
			System.err.println(ex);
		}
		return null;
	}
}
