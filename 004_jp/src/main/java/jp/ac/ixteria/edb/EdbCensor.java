package jp.ac.ixteria.edb;

import java.awt.Color;

import jp.ac.ixteria.db.common.MLText;

/**
 * 審査状態を表す定数。
 */
public final class EdbCensor implements EdbCensorSpi{
	/**不採用*/
	public static final EdbCensor REJECTED=new EdbCensor(-1,new MLText("不採用","Rejected"),new Color(0.57f,0.43f,0.85f));
	/**審査済み*/
	public static final EdbCensor CONFIRMED=new EdbCensor(0,new MLText("承認済","Confirmed"),new Color(0f,0f,0f));
	/**未審査*/
	public static final EdbCensor UNCONFIRMED=new EdbCensor(1,new MLText("未承認","Unconfirmed"),new Color(1f,0.4f,0.4f));
	/**
	 * -1, 0 and 1 are the numeric codes stored in EdbBase.censor and in XML.
	 */
	private final int censor;
	private final MLText mlt;
	private final Color color;
	/**
	 * The constructor is private, so only the three constants exist and reference comparison
	 * between them is reliable.
	 */
	private EdbCensor(int c,MLText m,Color co){
		censor=c;
		mlt=m;
		color=co;
	}
	/**
	 * 審査状態の値を返す。
	 * @return 審査状態の値
	 */
	public int getValue(){return censor;}
	/**
	 * 審査状態の名前を返す。
	 * @return 審査状態の名前
	 */
	public MLText getMLName(){return mlt;}
	/**
	 * 審査状態ごとの色を返す。
	 * @return 色
	 */
	public Color getColor(){return color;}
	/**
	 * 審査状態が一致するかを判定する。
	 * @param c 審査状態のID値。
	 * @return 一致する場合true。
	 */
	public boolean match(int c){return censor==c;}
	/**
	 * 審査状態が一致するかを判定する。
	 * @param c 審査状態を持つもの。
	 * @return 一致する場合true。
	 */
	public boolean match(EdbCensorSpi c){return match(c.censor().censor);}
	/**
	 * 審査状態のIDからその審査状態を返す。
	 * @param censor 審査状態のID値。
	 */
	public static EdbCensor get(int censor){
		// Any value other than -1 or 1 is read as CONFIRMED, so unknown or corrupt codes count as
		// approved.
		if(REJECTED.match(censor))return REJECTED;
		if(UNCONFIRMED.match(censor))return UNCONFIRMED;
		return CONFIRMED;
	}
	@Override
	public final EdbCensor censor(){return this;}
}
