/*
 * Maps JSON text to a tree of typed nodes and back again, using javax.json. A caller first shapes
 * a JSONObject by defining named child nodes with defineNode or defineArray; parse then walks a
 * JsonObject and hands each known key's value to the matching node, which parses and checks it.
 * Keys that were never defined are reported. A JSONContext travels down the walk with the dotted
 * key path and the error writer, so messages name where they arose. createJsonValue rebuilds JSON
 * from the tree, and JSONPath addresses single nodes for get and put.
 */
package jp.ac.ixteria.db.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

public class JSONUtility {

	/**
	 * Temporary key used by JSONText.createJsonValue: the string is stored under it in a one-field
	 * object and read back out as a JsonValue.
	 */
	private static String BUILDER_DUMMY = "@@@";

	/**
	 * JSONの中の場所を表す
	 */
	public static class JSONPath {
		/**
		 * Key names from outermost to innermost; can be null if the varargs constructor is given
		 * null, which depth, car and cdr guard against.
		 */
		String[] names;
		public JSONPath(String... name) {
			names = name;
		}
		/**
		 * Copies rmp's names before appending, so rmp is left unchanged; e.g. path ("a") plus
		 * "b","c" gives a path of depth 3, a.b.c.
		 */
		public JSONPath(JSONPath rmp,String... name) {
			ArrayList<String> list = new ArrayList<>(Arrays.asList(rmp.names));
			for ( String n : name ) list.add(n);
			names = list.toArray(new String[0]);
		}

		public int depth() {
			if ( names != null )
				return names.length;
			return 0;
		}
		/**
		 * Returns the first name, or "" for an empty path.
		 */
		public String car() {
			if ( names != null && names.length > 0 )
				return names[0];
			return "";
		}
		/**
		 * Returns the remaining names, but null rather than an empty path when one or none remain,
		 * so callers test depth()==1 before recursing.
		 */
		public JSONPath cdr() {
			if ( names != null && names.length > 1 )
				return new JSONPath(Arrays.copyOfRange(names, 1, names.length));
			return null;
		}
	}

	/**
	 * JSONを解析する時に適用する手順を表す
	 */
	public static class JSONContext implements Cloneable {
		/**
		 * Keys from the root to the current node; push gives each child context its own list
		 * instead of changing this one.
		 */
		ArrayList<String> path = new ArrayList<>();
		PrintWriter err;
		public JSONContext(PrintWriter errOut,String... paths) {
			err = errOut;
			for ( String p : paths )
				path.add(p);
		}
		
		/**
		 * Shallow clone, so the copy shares err and, until push replaces it, the same path list.
		 */
		public JSONContext duplicate() {
			try {
				return (JSONContext)clone();
			} catch ( CloneNotSupportedException ex ) {
				if ( err == null ) ex.printStackTrace(System.err);
				else ex.printStackTrace(err);
			}
			return null;
		}

		/**
		 * Siblings in a parse loop each get their own copy, so one key never leaks into another's
		 * path; if cloning fails, this context is returned without the name.
		 */
		public JSONContext push(String name) {
			JSONContext ctxt = duplicate();
			if ( ctxt == null ) return this;
			ctxt.path = new ArrayList<>(path);
			ctxt.path.add(name);
			return ctxt;
		}
		
		/**
		 * Joins the keys with dots, adding a separator only once the builder already holds text;
		 * e.g. keys root and items give "root.items".
		 */
		public CharSequence pathToString() {
			StringBuilder sb = new StringBuilder();
			for ( String s : path ) {
				if ( TextUtility.textIsValid(sb) ) sb.append(".");
				sb.append(s);
			}
			return sb;
		}
		
		/**
		 * With no writer given, messages go to System.err.
		 */
		public void error(CharSequence s) {
			s = "ERROR: " + pathToString() + " : " + s;
			if ( err == null )
				System.err.println(s);
			else
				err.println(s);
		}

		public void warning(CharSequence s) {
			s = "Warning: " + pathToString() + " : " + s;
			if ( err == null )
				System.err.println(s);
			else
				err.println(s);
		}
		
		public void print(Exception ex) {
			if ( err == null ) ex.printStackTrace(System.err);
			else ex.printStackTrace(err);
		}
		
		
	}

	
	/**
	 * JSONのデータを表現するためのインターフェース
	 */
	public interface JSONValue {
		public void parse(JsonValue obj,JSONContext ctx);
		public void check(JSONContext ctx);

		public String get();
		public void put(String value,JSONContext ctx);

		public JsonValue createJsonValue(JSONContext ctx);
	}

	/**
	 * JSONの項目の新たなインスンスを生成するためのインターフェース
	 */
	public interface JSONValueCreator<T extends JSONValue> {
		public T createValue();
	}

	/**
	 * JSONの項目を表現する事のできるクラス
	 */
	public static class JSONObject implements JSONValue {
		/**
		 * LinkedHashMap keeps definition order, so createJsonValue writes keys in the order they
		 * were defined. A value is null when defineNode got a null creator; that key is then
		 * accepted by parse but ignored.
		 */
		protected HashMap<String,JSONValue> m_nodes = new LinkedHashMap<String,JSONValue>();

		@Override
		public void parse(JsonValue obj,JSONContext ctx) {
			switch ( obj.getValueType() ) {
			case OBJECT:
				for ( Map.Entry<String, JsonValue> entry : ((JsonObject)obj).entrySet() ) {
					String key = entry.getKey();
					JSONContext ctx2 = ctx.push(key);
					JsonValue value = entry.getValue();
					// A key defined with a null node is skipped silently; an undefined key is
					// reported against the parent path, not the child one.
					if ( m_nodes.containsKey(key) ) {
						JSONValue parser = m_nodes.get(key);
						if ( parser != null ) {
							parser.parse(value,ctx2);
							parser.check(ctx2);
						}
					} else {
						ctx.error(""+entry);
					}
				}
				break;
			default:
				ctx.error(""+obj);
			}
		}
		public void parse(CharSequence text,JSONContext ctx) {
			// Empty text returns without parsing; readObject requires the top level to be an
			// object.
			if ( TextUtility.textIsValid(text) == false ) return;
			try (
				JsonReader jsonReader = Json.createReader(new StringReader(text.toString()));
			) {
				parse(jsonReader.readObject(),ctx);
			}
		}
		public void parse(Reader src,JSONContext ctx) throws IOException {
			try (
				JsonReader jsonReader = Json.createReader(src);
			) {
				parse(jsonReader.readObject(),ctx);
			}
		}
		@Override
		public void check(JSONContext ctx) {
		}

		/**
		 * Redefining a name only warns and replaces the earlier node. The returned node is what
		 * the caller keeps to read values after parse.
		 */
		public <T extends JSONValue> T defineNode(String name,JSONValueCreator<T> creator) {
			T parser = (creator != null) ? creator.createValue() : null;
			if ( m_nodes.containsKey(name) ) {
				System.err.println("defineNode: "+name+" is already defined.");
			}
			m_nodes.put(name, parser);
			return parser;
		}
		public <T extends JSONValue> JSONArray<T> defineArray(String name,JSONValueCreator<T> creator) {
			if ( m_nodes.containsKey(name) ) {
				System.err.println("defineArray: "+name+" is already defined.");
			}
			JSONArray<T> aparser = new JSONArray<T>(creator);
			m_nodes.put(name, aparser);
			return aparser;
		}

		/**
		 * Returns null when no child produced a value, so an empty object is left out by its
		 * parent instead of written as {}; e.g. an object whose only JSONText is empty yields
		 * null.
		 */
		@Override
		public JsonValue createJsonValue(JSONContext ctx) {
			javax.json.JsonObjectBuilder builder = javax.json.Json.createObjectBuilder();
			int objs = 0;
			for ( Map.Entry<String,JSONValue> entry : m_nodes.entrySet() ) {
				String name = entry.getKey();
				JSONValue obj = entry.getValue();
				if ( obj != null ) {
					JsonValue value = obj.createJsonValue(ctx.push(name));
					if ( value != null ) {
						builder.add(name, value);
						++objs;
					}
				}
			}
			if ( objs > 0 )
				return builder.build();
			return null;
		}

		@Override
		public String get() {
			System.err.println("JSONObject.get(): this is a object.");
			return null;
		}
		/**
		 * For path ("a","b"), looks up a, requires it to be a JSONObject, then returns b only if b
		 * is a JSONText; arrays or objects at the end give null.
		 */
		public String get(JSONPath path) {
			if ( path == null || path.depth() == 0 ) return null;
			String name = path.car();
			JSONValue obj = m_nodes.get(name);
			if ( obj == null ) {
				System.err.println("JSONObject.get(): " + name + " is not found");
				return null;
			}
			if ( path.depth() == 1 ) {
				if ( obj instanceof JSONText )
					return ((JSONText)obj).get();
				else
					return null;
			}
			if ( obj instanceof JSONObject )
				return ((JSONObject)obj).get(path.cdr());
			else
				return null;
		}
		public JSONValue getValue(JSONPath path) {
			// Same walk as get(JSONPath) but returns the node itself; an empty path returns this
			// object.
			if ( path == null || path.depth() == 0 ) return this;
			String name = path.car();
			JSONValue obj = m_nodes.get(name);
			if ( obj == null ) {
				System.err.println("JSONObject.get(): " + name + " is not found");
				return null;
			}
			if ( path.depth() == 1 ) return obj;
			if ( obj instanceof JSONObject )
				return ((JSONObject)obj).getValue(path.cdr());
			else
				return null;
		}
		@Override
		public void put(String text,JSONContext ctx) {
			ctx.error("JSONObject.put() is called ("+text+").");
		}
		/**
		 * At the last name the node's own put runs. An array in the middle of the path receives
		 * the rest of the path through add, which creates a new element each call.
		 */
		public void put(String text, JSONContext ctx, JSONPath path) {
			if ( path == null || path.depth() == 0 ) {
				put(text,ctx);
				return;
			}
			String name = path.car();
			JSONValue obj = m_nodes.get(name);
			if ( obj == null ) {
				ctx.error("Node ("+name+") is not defined.");
			} else {
				if ( path.depth() == 1 ) {
					obj.put(text,ctx.push(name));
				} else {
					if ( obj instanceof JSONObject ) {
						((JSONObject) obj).put(text, ctx.push(name), path.cdr());
					} else if ( obj instanceof JSONArray ) {
						((JSONArray)obj).add(text, ctx.push(name), path.cdr());
					} else {
						ctx.error("Node ("+name+") is not processed ("+text+").");
					}
				}
			}
		}
		/**
		 * Hands an already parsed JsonValue to the node at the path; an empty path or null value
		 * does nothing, and arrays mid-path are not walked but reported.
		 */
		public void putValue(JsonValue obj, JSONContext ctx, JSONPath path) {
			if ( path == null || path.depth() == 0 ) {
				return;
			}
			if ( obj == null ) return;
			String name = path.car();
			JSONValue attr = m_nodes.get(name);
			if ( attr == null ) {
				ctx.error("Node (" + name + ") is not defined.");
			} else {
				if ( path.depth() == 1 ) {
					if ( attr instanceof JSONArray )
						((JSONArray)attr).parse(obj,ctx.push(name));
					else
						attr.parse(obj,ctx.push(name));
				} else {
					if ( attr instanceof JSONObject ) {
						((JSONObject)attr).putValue(obj,ctx.push(name),path.cdr());
					} else {
						ctx.error("Node (" + name + ") is not processed (" + obj + ").");
					}
				}
			}
		}
	}

	/**
	 * JSON配列を表現するクラス
	 * @param <T> 配列要素のクラス
	 */
	public static class JSONArray<T extends JSONValue> implements JSONValue,Iterable<T> {
		/**
		 * Filled by parse, put and both add methods, never cleared, so parsing twice accumulates
		 * elements.
		 */
		ArrayList<T> l_values = new ArrayList<T>();
		public final Iterator<T> iterator() {
			return l_values.iterator();
		}
		public int size() {
			return l_values.size();
		}

		JSONValueCreator<? extends T> creator;
		public JSONArray(JSONValueCreator<? extends T> cr) {
			creator = cr;
		}

		@Override
		public void parse(JsonValue obj,JSONContext ctx) {
			// Each array member gets a fresh element from the creator that is parsed, checked and
			// appended; a non-array value becomes a single element. With no creator nothing is
			// added.
			switch ( obj.getValueType() ) {
			case ARRAY:
				if ( creator != null ) {
					for ( JsonValue value : (JsonArray)obj ) {
						T aObj = creator.createValue();
						aObj.parse(value, ctx);
						aObj.check(ctx);
						l_values.add(aObj);					
					}
				}
				break;
			default:
				if ( creator != null ) {
					T aObj = creator.createValue();
					aObj.parse(obj, ctx);
					aObj.check(ctx);
					l_values.add(aObj);					
				}
			}
		}
		@Override
		public void check(JSONContext ctx) {			
		}
		
		@Override
		public JsonValue createJsonValue(JSONContext ctx) {
			javax.json.JsonArrayBuilder builder = javax.json.Json.createArrayBuilder();
			int objs = 0;
			// Elements that produce null are skipped; if all do, null is returned and the parent
			// omits the key.
			for ( T obj : this ) {
				JsonValue value = obj.createJsonValue(ctx);
				if ( value != null ) {
					builder.add(value);
					++objs;
				}
			}
			if ( objs > 0 )
				return builder.build();
			return null;
		}

		@Override
		public String get() {
			System.err.println("JSONArray.get(): this is array object.");
			return null;
		}

		@Override
		public void put(String value, JSONContext ctx) {
			if ( creator == null ) return;
			T aObj = creator.createValue();
			aObj.put(value,ctx);
			l_values.add(aObj);
		}
		/**
		 * Creates one new element per call and, when it is an object and path remains, stores text
		 * at that path inside it.
		 */
		public void add(String text,JSONContext ctx,JSONPath path) {
			if ( creator == null ) return;
			T aObj = creator.createValue();
			if ( path != null && path.depth() > 0 && aObj instanceof JSONObject )
				((JSONObject)aObj).put(text, ctx, path);
			else
				aObj.put(text, ctx);
			l_values.add(aObj);
		}
		/**
		 * Appends the value as given; neither the creator nor ctx is used.
		 */
		public void add(JSONValue value,JSONContext ctx) {
			l_values.add((T)value);
		}
	}

	/**
	 * 文字列を表現するクラス
	 */
	public static class JSONText implements JSONValue {
		/**
		 * Allowed values; null allows any text.
		 */
		Set<String> s_selections;
		protected String v_text;
		public JSONText(Set<String> s_sels) {
			s_selections = s_sels;
		}
		public JSONText() {
			this(null);
		}

		public boolean isValid() {
			return TextUtility.textIsValid(v_text);
		}
		
		public void set(String v) {
			v_text = v;
		}
		@Override
		public String get() {
			return v_text;
		}

		@Override
		public void put(String v, JSONContext ctx) {
			v_text = v;
			check(ctx);
		}
	
		@Override
		public void parse(JsonValue value,JSONContext ctx) {
			switch ( value.getValueType() ) {
			case STRING:
				set(((JsonString)value).getString());
				break;
			// A non-string value is reported and leaves the previous text unchanged.
			default:
				ctx.error(value + " is NOT STRING");
			}
		}

		@Override
		public void check(JSONContext ctx) {
			String s = get();
			// Empty text skips the selection test, so an absent value passes.
			if ( ! TextUtility.textIsValid(s) ) return;
			if ( s_selections != null && s_selections.contains(s) == false )
				ctx.error("Not in selection: "+s);
		}
		@Override
		public JsonValue createJsonValue(JSONContext ctx) {
			// Empty text yields null so the parent object leaves the key out.
			if ( TextUtility.textIsValid(v_text) )
				return Json.createObjectBuilder().add(BUILDER_DUMMY,v_text).build().get(BUILDER_DUMMY);
			return null;
		}
	}

}
