/*
 * Groups the UTLF's object list into nested dictionaries, one level per key path, and makes the
 * result the UTLF's content. The first path splits the array into a UDict, and each entry's object
 * list is split again by the next path until the paths run out.
 */
package jp.ac.ixteria.db.utlf.operation;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 *
 * [UObject]による辞書作成オペレーション
 *
 */
public class UOp_EnDict extends UOp implements Serializable {

	List<UPath> enDictKeys;
	boolean unique;

	/**
	 * コンストラクタ
	 *
	 * @param k 辞書キーパス
	 * @param uni 一意フラグ
	 */
	public UOp_EnDict(List<UPath> k, boolean uni) {
		enDictKeys = k;
		unique = uni;
	}

	// keysは書き換えられるので注意
	private UDict enDict(UArray array, List<UPath> keys, boolean uni) throws UTLFException {
		if(keys.isEmpty())
			return null;
		// remove(0) consumes the list, so doOperation passes a copy to keep enDictKeys intact, and
		// each recursive branch gets its own copy.
		UPath key = keys.remove(0);
		UDict dict = array.enDict(key, uni);
		if(!keys.isEmpty()) {
			// The key set is copied because putObject replaces entries while the loop runs.
			for(String kn : new ArrayList<String>(dict.getKeySet())) {
				dict.putObject(kn, enDict(new UArray(dict.getObjectList(UObject.class, kn)), new ArrayList<UPath>(keys), uni));
			}
		}
		return dict;
	}
	@Override
	public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
		if(enDictKeys == null || enDictKeys.isEmpty())
			return true;

		UArray array = new UArray(var.utlf.getObjectList());
		if(array == null) {
			return false;
		}
		List<UPath> keys = new ArrayList<UPath>(enDictKeys);
		UDict dict = enDict(array, keys, unique);
		var.utlf.setContentDict(dict);
		return true;
	}
}
