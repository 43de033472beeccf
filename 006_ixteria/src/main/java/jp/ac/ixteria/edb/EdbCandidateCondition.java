/*
 * Holds a table XML name and a textual condition, and turns the condition into either a query
 * string (makeCondition) or an EdbCondition object (makeColumnCondition) for a given table and
 * tuple. Both parse it the same way. They pick the operator, split the text into left and right
 * sides, and classify the right side as a tuple reference, one EID, a comma list of EIDs, or other
 * text.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbCandidateCondition extends EdbCondition{
	EdbTable table;
	String tableXN;
	String condition;
	public static final String Special_INSIDE = "INSIDE";
	public EdbCandidateCondition(EDB edb, String txn, String cond) {
		super(edb, 1);
		tableXN = txn;
		condition = cond;
	}
	
	public EdbTable getTable() {
		if (table != null) {
			return table;
		}
		// Looks the table up by tableXN on every call unless the table field is set.
		return edb.getTable(tableXN);
	}
	
	@Override
	public String makeEGCondition() {
		// Only the table name is returned here; the condition text is not included.
		return tableXN;
	}

	public String makeCondition(EdbTable table, EdbTuple tuple) {
		if (!TextUtility.textIsValid(condition)) {
			return "";
		}
		// INSIDE on an organization table matches the top organization itself or any entry whose
		// @.upper is that top.
		if (condition.equals(Special_INSIDE) && table.isOrganization()) {
			return "OR{EID=\\E{"+EDB.EID_MyOrganizationTop+"} @.upper=\\E{"+EDB.EID_MyOrganizationTop+"}}";
		}
		char op = '=';
		int idx1 = condition.indexOf(op), idx2 = condition.indexOf('~');
		// '~' is chosen when there is no '=' or a '~' comes first: 'a~b=c' gives '~', while
		// 'a=b~c' gives '='.
		if (idx1 < 0 || (idx2 >= 0 && idx2 < idx1)) {
			op = '~';
		}
		String lvalue = TextUtility.textCar(condition, op), rvalue = TextUtility.textCdr(condition, op);
		if (TextUtility.textIsValid(lvalue) && TextUtility.textIsValid(rvalue)) {
			rvalue = TextUtility.textToOneLine(rvalue);
			String values = "";
			List<String> value_list = new ArrayList<String>();
			// value_list becomes null at the first non-numeric element, so '12,34' keeps a list
			// and '12,x' does not.
			for (String s : rvalue.split(",")) {
				if (!TextUtility.textIsDigit(s)) { value_list = null; break; }
				value_list.add(s);
			}
			// A right side starting with '@@1' refers to the given tuple: '@@1' alone gives its
			// EID, while '@@1.member' iterates the tuple's '@.member' data, using each datum's EID
			// or else its quoted English text.
			if (rvalue.length() >= 3 && rvalue.charAt(0) == '@' && rvalue.charAt(1) == '@' && rvalue.charAt(2) == '1') {
				if (rvalue.length() == 3) {
					values += "\\E{"+tuple.eid()+"}";
				} else {
					for (EdbDatum datum : tuple.iterable("@"+rvalue.substring(3))) {
						if (datum.eidIsValid()) {
							values += " \\E{"+datum.eid()+"}";
						} else {
							values += " \""+datum.getEnglish()+"\"";
						}
					}
				}
				values = TextUtility.textToOneLine(values);
				if (!TextUtility.textIsValid(values)) {
					return "";
				}
				return lvalue + "={"+values+"}";
			} else if (TextUtility.textIsDigit(rvalue)) {
				values += "\\E{"+rvalue+"}";
				values = TextUtility.textToOneLine(values);
				if (!TextUtility.textIsValid(values)) {
					return "";
				}
				return lvalue + "={"+values+"}";
			} else if (value_list != null) {
				for (String s : value_list) {
					values += " \\E{"+s+"}";
				}
				values = TextUtility.textToOneLine(values);
				if (!TextUtility.textIsValid(values)) {
					return "";
				}
				return lvalue + "={"+values+"}";
			} else {
				// Any other right side returns the original condition text unchanged.
				return condition;
			}
		}
		// null means one side of the operator was empty, whereas "" means no value was produced.
		return null;
	}
	
	public EdbCondition makeColumnCondition(EdbTable table, EdbTuple tuple) {
		if (!TextUtility.textIsValid(condition)) {
			return null;
		}
		if (condition.equals(Special_INSIDE) && table.isOrganization()) {
			EdbCondition cc = EdbCondition.applyLogic(table.getEDB(), 2, new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(table.getEDB(), "EID", EDB.EID_MyOrganizationTop),
					EdbColumnCondition.createCondition(table, "@.upper", EDB.EID_MyOrganizationTop)});
			return cc;
		}
		char op = '=';
		int idx1 = condition.indexOf(op), idx2 = condition.indexOf('~');
		if (idx1 < 0 || (idx2 >= 0 && idx2 < idx1)) {
			op = '~';
		}
		String lvalue = TextUtility.textCar(condition, op);
		String rvalue = TextUtility.textCdr(condition, op);
		if (TextUtility.textIsValid(lvalue) && TextUtility.textIsValid(rvalue)) {
			rvalue = TextUtility.textToOneLine(rvalue);
			EdbColumnCondition cc = EdbColumnCondition.createCondition(table, lvalue);
			List<String> value_list = new ArrayList<String>();
			for (String s : rvalue.split(",")) {
				if (!TextUtility.textIsDigit(s)) { value_list = null; break; }
				value_list.add(s);
			}
			if (rvalue.length() >= 3 && rvalue.charAt(0) == '@' && rvalue.charAt(1) == '@' && rvalue.charAt(2) == '1') {
				if (rvalue.length() == 3) {
					cc.addValue(tuple.eid());
				} else {
					for (EdbDatum datum : tuple.iterable("@"+rvalue.substring(3))) {
						if (datum.eidIsValid()) {
							cc.addValue(datum.eid());
						} else {
							cc.addValue(datum.getEnglish());
						}
					}
				}
			} else if (TextUtility.textIsDigit(rvalue)) {
				cc.addValue(new EdbEID(TextUtility.textToInteger(rvalue)));
			} else if (value_list != null) {
				for (String s : value_list) {
					cc.addValue(new EdbEID(TextUtility.textToInteger(s)));
				}
			} else {
				// Only double-quoted right sides get a value here: quotes are stripped and '~'
				// selects a regex condition. An unquoted, non-numeric right side returns the
				// column condition with no values.
				if (rvalue.charAt(0) == '\"') {
					String s = rvalue.replaceAll("\"", "");
					if (op == '~') {
						cc = EdbColumnCondition.createRegexCondition(table, lvalue);
						cc.addValue(s);
					} else {
						cc = EdbColumnCondition.createCondition(table, lvalue);
						cc.addValue(s);
					}
				}
			}
			return cc;
		}
		return null;
	}
}
