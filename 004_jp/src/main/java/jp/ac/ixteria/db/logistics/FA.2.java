package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.fa.Budget;

public class FA {

	public static final String UTLF_SystemID="FA.jim.tokushima-u.ac.jp";

	/**
	 * Identifiers expand into "Form=予算差引簿/BID=<id>" under the FA system ID.
	 */
	public static Logistics.DefaultIdHandler idHandler_BudgetBook = new Logistics.DefaultIdHandler("財務/予算簿", UTLF_SystemID, 1, "Form=予算差引簿/BID=$1", false);

	/**
	 * Budget IDs share the FA system ID but use the bare "BID=$1" form, so they stay distinct from
	 * budget-book IDs.
	 */
	public static class BIDHandler extends Logistics.IdHandlerSpi<BIDHandler,Budget> implements Serializable { public BIDHandler(){super("財務/予算",UTLF_SystemID,1,"BID=$1",false,Budget::new);} }

}
