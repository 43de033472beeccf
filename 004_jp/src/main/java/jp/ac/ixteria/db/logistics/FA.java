/*
 * Defines finance ID handlers under one world code: a default handler whose IDs map to budget-book
 * forms, and a handler class whose IDs create Budget objects.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.fa.Budget;

public class FA {
	/**
	 * ユニークＩＤの世界所属コード.
	 */
	public static final String UTLF_SystemID = "FA.jim.tokushima-u.ac.jp";

	public static Logistics.DefaultIdHandler idHandler_BudgetBook =
		new Logistics.DefaultIdHandler("財務/予算簿",
			UTLF_SystemID, 1, "Form=予算差引簿/BID=$1",
			false);

	/**
	 * ＩＤ種別ハンドラクラス(BID).
	 */
	public static class BIDHandler extends Logistics.IdHandler<Budget> implements Serializable {
		public BIDHandler() {
			super("財務/予算", UTLF_SystemID, 1, "BID=$1",
					false, null, Budget::new);
		}
	};

}
