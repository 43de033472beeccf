/*
 * EDB gate stand-in: the LOOK/COUNT/CLASSIFY condition language as EdbTableCondition,
 * EdbColumnCondition and the client's own condition strings write it, parsed and evaluated over
 * the stored tuples. Forms: "xn", "xn.{...}" (more ".{...}" groups are ANDed), "\E{eid}";
 * items "col=value", "col~\"regex\"", "col.{...}=value" (a condition on the same datum's
 * columns), AND{} OR{} NOT{} NAND{} NOR{} XOR{} XNOR{} groups, and bare words (text anywhere).
 * Values: "text" (a space-separated pair of numbers is a range), \E{eid} (that EID or anything
 * under it in its hierarchy), \e{eid} (that EID only), \E{NULL} (no datum), ANY, value groups.
 * Special columns: EID CAP ALL REF OWN PERM MAP DATE PARENT.
 */
package edbgate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import jp.ac.ixteria.edb.EdbDate;

final class Condition {

	/** A test on one tuple, where column names are read relative to a scope (the table or a datum). */
	interface Test {
		boolean test(GateData data, GateData.Obj o, Element scope, String scopeXn);
	}

	/** A value of a column condition, tested against one datum. */
	interface Value {
		boolean match(GateData data, String op, Datum d);

		/** For values that speak of the datum list as a whole (\E{NULL}, ANY); null otherwise. */
		default Boolean matchList(List<Datum> l) {
			return null;
		}
	}

	/** A datum as the conditions see it: the EID it refers to and its texts. */
	static final class Datum {
		final int eid;
		final List<String> texts;
		final Element element;

		Datum(int eid, List<String> texts, Element element) {
			this.eid = eid;
			this.texts = texts;
			this.element = element;
		}
	}

	final String tableXn; // null for a \E{eid} look over all objects
	private final Test test;

	private Condition(String tableXn, Test test) {
		this.tableXn = tableXn;
		this.test = test;
	}

	boolean matches(GateData data, GateData.Obj o) {
		if (tableXn != null && (o.isTable || !o.xn.equals(tableXn))) {
			return false;
		}
		return test == null || test.test(data, o, o.root, tableXn != null ? tableXn : o.xn);
	}

	//
	// Parser.
	//
	private final static class Parser {
		final String s;
		int p;

		Parser(String s) {
			this.s = s;
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + p + " in: " + s);
		}

		void ws() {
			while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
				p++;
			}
		}

		boolean at(String t) {
			return s.startsWith(t, p);
		}

		char peek() {
			return p < s.length() ? s.charAt(p) : 0;
		}

		void expect(char c) {
			if (peek() != c) {
				throw error("'" + c + "' expected");
			}
			p++;
		}

		/** An upper-case logic word directly followed by '{', or "" before a plain '{'; null if neither. */
		String logicWord() {
			int q = p;
			while (q < s.length() && Character.isUpperCase(s.charAt(q))) {
				q++;
			}
			if (q < s.length() && s.charAt(q) == '{') {
				String w = s.substring(p, q);
				if (w.isEmpty() || w.matches("NOT|AND|OR|NAND|NOR|XOR|XNOR")) {
					return w;
				}
			}
			return null;
		}

		Test group(String defaultLogic) {
			String w = logicWord();
			if (w == null) {
				throw error("group expected");
			}
			List<Test> items = braced(w, this::item);
			String logic = w.isEmpty() ? defaultLogic : w;
			return (data, o, scope, sxn) -> {
				int n = 0;
				for (Test t : items) {
					if (t.test(data, o, scope, sxn)) {
						n++;
					}
				}
				return logic(logic, n, items.size());
			};
		}

		/** The logic word w, '{', the items up to '}' and the '}'. */
		<T> List<T> braced(String w, Supplier<T> next) {
			p += w.length();
			expect('{');
			List<T> items = new ArrayList<>();
			for (;;) {
				ws();
				if (peek() == '}') {
					p++;
					return items;
				}
				if (p >= s.length()) {
					throw error("'}' expected");
				}
				items.add(next.get());
			}
		}

		Test item() {
			if (logicWord() != null) {
				return group("AND");
			}
			if (peek() == '"') {
				return column("ALL", null, "~", new Text(Pattern.quote(quoted())));
			}
			if (peek() == '\\') {
				return column("EID", null, "=", value());
			}
			int q = p;
			while (p < s.length()) {
				char c = s.charAt(p);
				if (c == '.' && p + 1 < s.length() && (s.charAt(p + 1) == '{' || Character.isUpperCase(s.charAt(p + 1)) && logicAfterDot())) {
					break;
				}
				if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.' || c == '-') {
					p++;
				} else {
					break;
				}
			}
			String name = s.substring(q, p);
			if (name.isEmpty()) {
				throw error("column expected");
			}
			Test collateral = null;
			if (peek() == '.') {
				p++;
				collateral = group("AND");
			}
			ws();
			String op = operator();
			if (op == null) {
				if (collateral != null) {
					return column(name, collateral, "=", new Any());
				}
				// A bare word: the text anywhere in the tuple.
				return column("ALL", null, "~", new Text(Pattern.quote(name)));
			}
			ws();
			return column(name, collateral, op, valueExpr());
		}

		private boolean logicAfterDot() {
			int save = p;
			p++;
			boolean r = logicWord() != null;
			p = save;
			return r;
		}

		String operator() {
			for (String op : new String[]{"!=", "!~", "<=", ">=", "=", "~", "<", ">"}) {
				if (at(op)) {
					p += op.length();
					return op;
				}
			}
			return null;
		}

		Value valueExpr() {
			String w = logicWord();
			if (w != null) {
				return new Group(w.isEmpty() ? "OR" : w, braced(w, this::valueExpr));
			}
			return value();
		}

		Value value() {
			if (peek() == '"') {
				return new Text(quoted());
			}
			if (at("ANY")) {
				p += 3;
				return new Any();
			}
			if (at("\\E{") || at("\\e{")) {
				boolean expand = s.charAt(p + 1) == 'E';
				p += 3;
				int q = s.indexOf('}', p);
				if (q < 0) {
					throw error("'}' expected");
				}
				String v = s.substring(p, q).trim();
				p = q + 1;
				if (v.equals("NULL")) {
					return new Null();
				}
				try {
					return new Eid(Integer.parseInt(v), expand);
				} catch (NumberFormatException ex) {
					throw error("EID expected");
				}
			}
			// An unquoted word.
			int q = p;
			while (p < s.length() && !Character.isWhitespace(s.charAt(p)) && s.charAt(p) != '}') {
				p++;
			}
			if (q == p) {
				throw error("value expected");
			}
			return new Text(s.substring(q, p));
		}

		String quoted() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (p < s.length() && s.charAt(p) != '"') {
				char c = s.charAt(p++);
				if (c == '\\' && p < s.length() && (s.charAt(p) == '"' || s.charAt(p) == '\\')) {
					c = s.charAt(p++);
				}
				sb.append(c);
			}
			expect('"');
			return sb.toString();
		}
	}

	static boolean logic(String logic, int trues, int count) {
		switch (logic) {
			case "OR": return trues > 0;
			case "NOT": return trues == 0;
			case "NAND": return trues < count;
			case "NOR": return trues == 0;
			case "XOR": return trues % 2 == 1;
			case "XNOR": return trues % 2 == 0;
			default: return trues == count; // AND
		}
	}

	/** Parses a condition; IllegalArgumentException when it is not one. */
	static Condition parse(String cond) {
		Parser ps = new Parser(cond.trim());
		ps.ws();
		if (ps.peek() == '\\') {
			Value v = ps.value();
			ps.ws();
			if (ps.p < ps.s.length()) {
				throw ps.error("end expected");
			}
			return new Condition(null, column("EID", null, "=", v));
		}
		int q = ps.p;
		while (ps.p < ps.s.length() && (Character.isLetterOrDigit(ps.peek()) || ps.peek() == '_')) {
			ps.p++;
		}
		String xn = ps.s.substring(q, ps.p);
		if (xn.isEmpty()) {
			throw ps.error("table expected");
		}
		List<Test> groups = new ArrayList<>();
		while (ps.peek() == '.') {
			ps.p++;
			groups.add(ps.group("AND"));
		}
		ps.ws();
		if (ps.p < ps.s.length()) {
			throw ps.error("end expected");
		}
		Test t = groups.isEmpty() ? null : (data, o, scope, sxn) -> {
			for (Test g : groups) {
				if (!g.test(data, o, scope, sxn)) {
					return false;
				}
			}
			return true;
		};
		return new Condition(xn, t);
	}

	//
	// Column conditions.
	//
	static Test column(String name, Test collateral, String op, Value value) {
		return (data, o, scope, sxn) -> {
			String cxn = name.startsWith("@.") ? sxn + name.substring(1) : name;
			List<Datum> ds = datums(data, o, scope, cxn);
			if (collateral != null) {
				List<Datum> l = new ArrayList<>();
				for (Datum d : ds) {
					if (d.element != null && collateral.test(data, o, d.element, cxn)) {
						l.add(d);
					}
				}
				ds = l;
			}
			boolean negate = op.startsWith("!");
			String mop = negate ? op.substring(1) : op;
			Boolean r = value.matchList(ds);
			if (r == null) {
				r = false;
				for (Datum d : ds) {
					if (value.match(data, mop, d)) {
						r = true;
						break;
					}
				}
			}
			return negate != r;
		};
	}

	static List<Datum> datums(GateData data, GateData.Obj o, Element scope, String cxn) {
		List<Datum> l = new ArrayList<>();
		switch (cxn) {
			case "EID":
				l.add(new Datum(o.eid(), List.of(String.valueOf(o.eid())), null));
				return l;
			case "CAP":
				l.add(new Datum(0, List.of(data.caption(o, 4)), null));
				return l;
			case "OWN":
				l.add(new Datum(o.baseInt("owner", 0), List.of(), null));
				return l;
			case "MAP":
				l.add(new Datum(o.baseInt("mapto", 0), List.of(), null));
				return l;
			case "PARENT":
				l.add(new Datum(data.hierarchyParent(o), List.of(), null));
				return l;
			case "DATE":
				l.add(new Datum(0, List.of(o.baseInt("date.from", EdbDate.DATE_MIN) + " " + o.baseInt("date.to", EdbDate.DATE_MAX)), null));
				return l;
			case "ALL":
			case "REF":
				for (org.w3c.dom.Element d : GateData.allDatums(scope)) {
					l.add(new Datum(GateData.datumEid(d), GateData.datumTexts(d), d));
				}
				return l;
			case "PERM": {
				GateData.Table t = data.tableOf(o);
				if (t != null) {
					for (GateData.Column c : t.all.values()) {
						if (c.authorize) {
							for (Element d : GateData.datums(o.root, c.xn)) {
								l.add(new Datum(GateData.datumEid(d), GateData.datumTexts(d), d));
							}
						}
					}
				}
				return l;
			}
			default:
				for (Element d : GateData.datums(scope, cxn)) {
					l.add(new Datum(GateData.datumEid(d), GateData.datumTexts(d), d));
				}
				return l;
		}
	}

	static final class Text implements Value {
		final String v;
		private Pattern pattern;

		Text(String v) {
			this.v = v;
		}

		@Override
		public boolean match(GateData data, String op, Datum d) {
			if (op.equals("~")) {
				if (pattern == null) {
					try {
						pattern = Pattern.compile(v, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					} catch (PatternSyntaxException ex) {
						pattern = Pattern.compile(Pattern.quote(v), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					}
				}
				for (String t : d.texts) {
					if (pattern.matcher(t).find()) {
						return true;
					}
				}
				return false;
			}
			String[] range = v.trim().split("\\s+");
			for (String t : d.texts) {
				if (op.equals("=") && t.equalsIgnoreCase(v)) {
					return true;
				}
				Double x = number(t.trim().split("\\s+")[0]);
				if (x == null) {
					continue;
				}
				if (op.equals("=") && range.length == 2 && number(range[0]) != null && number(range[1]) != null) {
					// A range "from to"; a datum that is itself a range "a b" matches when they overlap.
					String[] tt = t.trim().split("\\s+");
					Double y = tt.length == 2 ? number(tt[1]) : x;
					if (y != null && x <= number(range[1]) && y >= number(range[0])) {
						return true;
					}
				}
				Double w = number(v.trim());
				if (w != null) {
					switch (op) {
						case "<": if (x < w) return true; break;
						case ">": if (x > w) return true; break;
						case "<=": if (x <= w) return true; break;
						case ">=": if (x >= w) return true; break;
						default: break;
					}
				}
			}
			return false;
		}

		private static Double number(String s) {
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
	}

	static final class Eid implements Value {
		final int eid;
		final boolean expand;

		Eid(int eid, boolean expand) {
			this.eid = eid;
			this.expand = expand;
		}

		@Override
		public boolean match(GateData data, String op, Datum d) {
			if (d.eid == 0) {
				return false;
			}
			return d.eid == eid || (expand && data.within(d.eid, eid));
		}
	}

	static final class Null implements Value {
		@Override
		public boolean match(GateData data, String op, Datum d) {
			return false;
		}

		@Override
		public Boolean matchList(List<Datum> l) {
			for (Datum d : l) {
				if (d.eid != 0 || !d.texts.isEmpty() && !d.texts.get(0).isEmpty()) {
					return false;
				}
			}
			return true;
		}
	}

	static final class Any implements Value {
		@Override
		public boolean match(GateData data, String op, Datum d) {
			return true;
		}

		@Override
		public Boolean matchList(List<Datum> l) {
			return true;
		}
	}

	static final class Group implements Value {
		final String logic;
		final List<Value> values;

		Group(String logic, List<Value> values) {
			this.logic = logic;
			this.values = values;
		}

		@Override
		public boolean match(GateData data, String op, Datum d) {
			int n = 0;
			for (Value v : values) {
				Boolean r = v.matchList(List.of(d));
				if (r == null) {
					r = v.match(data, op, d);
				}
				if (r) {
					n++;
				}
			}
			return logic(logic, n, values.size());
		}

		@Override
		public Boolean matchList(List<Datum> l) {
			// NOT{\E{NULL}} and the like speak of the list; other groups are tested per datum.
			boolean listwise = true;
			for (Value v : values) {
				if (v.matchList(l) == null) {
					listwise = false;
				}
			}
			if (!listwise || values.isEmpty()) {
				return null;
			}
			int n = 0;
			for (Value v : values) {
				if (v.matchList(l)) {
					n++;
				}
			}
			return logic(logic, n, values.size());
		}
	}
}
