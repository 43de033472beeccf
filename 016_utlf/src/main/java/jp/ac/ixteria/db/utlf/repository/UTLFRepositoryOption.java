/*
 * Defines bit flags for repository retrieval and builds their URL query text; opt 3 with depth 2
 * gives "OPT=replaces&DEPTH=2".
 */
package jp.ac.ixteria.db.utlf.repository;

public class UTLFRepositoryOption {
	public static final int RepOpt_REPLACES = 0x1;
	public static final int RepOpt_EXPAND = 0x2;
	static public String RepOpt_makeURLOption(int opt,int depth) {
		StringBuilder sb = new StringBuilder();
		if((opt & RepOpt_REPLACES) != 0) {
			sb.append("OPT=replaces");
		}
		// A depth of zero or less is dropped even when EXPAND is set.
		if((opt & RepOpt_EXPAND) != 0 && depth > 0) {
			if(sb.length() > 0) sb.append("&");
			sb.append("DEPTH=" + depth);
		}
		return sb.toString();
	}
}
