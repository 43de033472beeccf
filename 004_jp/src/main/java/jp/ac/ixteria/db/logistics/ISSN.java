/*
 * Represents ISSN identifiers as Logistics IDs, with a handler that normalizes loose ISSN text and
 * accepts only text that TextUtility recognizes as an ISSN. The shared issnHandler serves both as
 * the handler and as the source of IDs built by the constructors.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * ＩＳＳＮの処理.
 * ＩＳＳＮテキストを処理するクラス.
 */
public class ISSN extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {
	/**
	 * ユニークＩＤの世界所属コード.
	 */
	public static final String UTLF_SystemID = "ISSN.org";

	/**
	 * ＩＤ種別ハンドラクラス(ISSN).
	 */
	public static class IDHandler extends Logistics.IdHandler<Logistics.DefaultUTLFHandler> implements Serializable {
		public IDHandler(Logistics.IdCreator<Logistics.DefaultUTLFHandler> idCreator) {
			super("ISSN/ID", UTLF_SystemID, 1, "ISSN=$1",
					false, idCreator, Logistics.DefaultUTLFHandler::new);
		}

		/**
		 * ＩＳＳＮテキストの修正.
		 * 余分な文字が入っていて標準形式ではないISSNテキストの正規化を行う．
		 * @param id ＩＳＳＮ.
		 * @return ＩＳＳＮ.
		 */
		private String modifyISSNText(String id) {
			// Invalid text becomes an empty string. Otherwise suffixes are stripped, then prefixes
			// in upper and lower case with or without a colon; e.g. "ISSN:1234-5678(Print)" loses
			// "(Print)" and then "ISSN:", leaving "1234-5678" before the one-word and separator
			// steps.
			if (!TextUtility.textIsValid(id)) {
				id = "";
			} else {
				/* 接尾を除去する */
				for (String post : new String[]{ "(Print)", "(Electronic)" }) {
					if (id.endsWith(post)) {
						id = id.replaceAll(Pattern.quote(post)+"$", "");
					}
				}
				/* 接頭を除去する */
				for (String pre : new String[]{ "ISSN", "ISBN/ISSN" }) {
					// The colon form is tried first so "ISSN:" is removed whole; the bare check
					// then catches text such as "ISSN 1234", and the lower-cased pass covers
					// "issn:".
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^"+pre+":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^"+pre+"", "");
					}
					pre = pre.toLowerCase();
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^"+pre+":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^"+pre+"", "");
					}
				}
				/* １単語化処理 */
				id = TextUtility.textToOneWord(id);
				/* 厳密なセパレータ処理 */
				if (TextUtility.textIsISSN(id)) {
					id = TextUtility.textBeISSN(id);
				}
			}
			return id;
		}

		/**
		 * ＩＳＳＮテキストの状態を確認する.
		 * @param id ＩＳＳＮ.
		 * @return 状態が許容できるならtrue.
		 */
		@Override
		public boolean checkIDText(String id) {
			return TextUtility.textIsISSN(id);
		}

		/**
		 * ＩＳＳＮテキストの修正.
		 * @param id ＩＳＳＮ.
		 * @return ＩＳＳＮ.
		 */
		@Override
		public String modifyIDText(String id) {
			return modifyISSNText(id);
		}

		/**
		 * LogisticsIDの作成.
		 */
		@Override
		public ISSN createId(UTLFId utlfid) {
			return new ISSN(getLocalId(utlfid, 1));
		}
	}

	/**
	 * ＩＤ種別ハンドラの共通インスタンス.
	 */
	public static IDHandler issnHandler = new IDHandler(ISSN::new);

	/**
	 * コンストラクタ.
	 * @param id ＩＳＳＮ.
	 */
	public ISSN(String id) {
		super(issnHandler.createId(id), issnHandler);
	}

	/**
	 * コンストラクタ.
	 * @param utlfId ＩＤ種別ハンドラの属するUTLFのID.
	 */
	public ISSN(UTLFId utlfId) {
		super(utlfId, issnHandler);
	}

	/**
	 * LogisticsIDからISSNを得る.
	 * @param id LogisticsIDを実装したもの.
	 * @return ISSN.
	 */
	public static <U extends Logistics.UTLFHandler> ISSN create(Logistics.Id<U> id) {
		// An existing ISSN is returned unchanged; any other ID is rebuilt from its first local
		// part.
		if (id instanceof ISSN) {
			return (ISSN)id;
		}
		return new ISSN(id.getLocalId(1));
	}

	/**
	 * ＩＤ種別ハンドラの獲得.
	 * このIdに対応するIdHandlerを得る.
	 * @return IdHandler.
	 */
	@Override
	public IDHandler getIdHandler() {
		return (IDHandler)idhdr;
	}
}
