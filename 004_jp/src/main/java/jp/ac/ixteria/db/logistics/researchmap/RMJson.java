/*
 * Models researcher-profile JSON records as typed trees on top of the JSONUtility framework:
 * profile, affiliations, degrees, identifiers and record metadata. Each RM_Object subclass
 * declares its child nodes in field initializers through defineNode or defineArray and marks each
 * one as updatable or read-only. Parsing fills the leaf nodes, check validates them, and
 * createJsonValue writes back only the updatable nodes that yield a non-null value. RM_Option
 * tables pair codes with Japanese labels and supply the code sets for the chooser nodes, while
 * RM_Boolean and RM_Long convert between JSON literals and the stored text.
 */
package jp.ac.ixteria.db.logistics.researchmap;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility.JSONArray;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONObject;
import jp.ac.ixteria.db.common.JSONUtility.JSONText;
import jp.ac.ixteria.db.common.JSONUtility.JSONValue;
import jp.ac.ixteria.db.common.JSONUtility.JSONValueCreator;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;

public class RMJson {
	
	/**
	 * One selectable code paired with its display label; both are package-private and are read
	 * only by RM_Option when it builds its map.
	 */
	public static class RM_OptionItem{
		String code;
		String desc;
		public RM_OptionItem(String c,String d){
			code = c;
			desc = d;
		}
	}
	/**
	 * Builds optionValues from the items in array order, so if two items share a code the later
	 * label replaces the earlier one. codeSet returns the HashMap key-set view rather than a copy.
	 */
	public static class RM_Option {
		RM_OptionItem[] items;
		public Map<String,String> optionValues = new HashMap<String,String>();
		public RM_Option(RM_OptionItem[] it){
			items = it;
			for(RM_OptionItem item:items){
				optionValues.put(item.code,item.desc);
			}
		}
		public Set<String> codeSet(){
			return optionValues.keySet();
		}
	}
	
	/**
	 * Every RM_Display node draws its codes from this table, so changes here affect every
	 * display_* field at once.
	 */
	public static RM_Option RM_OPT_display       = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("disclosed","公開"),
			new RM_OptionItem("closed","非公開"),
			new RM_OptionItem("researchers_only","研究者のみ公開"),
	});
	public static RM_Option RM_OPT_gender        = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("male","男"),
			new RM_OptionItem("female","女"),
			new RM_OptionItem("other","その他")
	});
	public static RM_Option RM_OPT_role           = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("researcher","研究者(researchmap会員)"),
			new RM_OptionItem("support_clerk_and_student","研究支援事務員・修士課程以下の学生"),
			new RM_OptionItem("assistant","代理人"),
			new RM_OptionItem("read_member","研究者(read会員)")
	});
	public static RM_Option RM_OPT_creator_type  = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("myself","本人による登録"),
			new RM_OptionItem("coauthor","共著者による登録"),
			new RM_OptionItem("assistant","代理人による登録"),
			new RM_OptionItem("trusted_institution","信頼できる機関による登録"),
			new RM_OptionItem("institution","機関による登録"),
			new RM_OptionItem("ai","AIによる登録"),
			new RM_OptionItem("system","システムによる登録"),
	});
	/**
	 * The same instance as the creator table, so creator and modifier types always accept the same
	 * codes and share one map.
	 */
	public static RM_Option RM_OPT_modifier_type = RM_OPT_creator_type;
	
	/**
	 * The empty-string code is a real entry, so an empty job_class value is in this table's code
	 * set.
	 */
	public static RM_Option RM_OPT_job_class = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("","未設定"),
			new RM_OptionItem("executive","機関の長相当"),
			new RM_OptionItem("prof_lv","教授相当"),
			new RM_OptionItem("associate_prof_lecturer_lv","准教授・常勤専門講師相当"),
			new RM_OptionItem("assistant_prof_lv","助教相当"),
			new RM_OptionItem("researcher_postdoc_lv","研究員・ポスドク相当"),
			new RM_OptionItem("lecturer","非常勤講師相当"),
			new RM_OptionItem("research_assistance","研究・教育補助者相当"),
			new RM_OptionItem("research_admin","研究管理者相当"),
			new RM_OptionItem("r_d_engineer","研究開発・技術者相当"),
			new RM_OptionItem("curator","司書・学芸員相当"),
			new RM_OptionItem("expert_etc","医師・看護士・弁護士等の専門家相当"),
			new RM_OptionItem("teacher","専門学校・小中高等の教員相当"),
			new RM_OptionItem("communicator","コミュニケーター相当"),
			new RM_OptionItem("others","その他"),
	});
	
	public static RM_Option RM_OPT_affiliation_type = new RM_Option(new RM_OptionItem[]{
			new RM_OptionItem("general_full_time_researcher","(大学，高等専門学校，研究開発法人，政府系研究機関等)常勤研究者"),
			new RM_OptionItem("general_full_time_staff","(大学，高等専門学校，研究開発法人，政府系研究機関等)常勤職員(URA等)"),
			new RM_OptionItem("general_part_time_researcher","(大学，高等専門学校，研究開発法人，政府系研究機関等)非常勤研究員，職員"),
			new RM_OptionItem("general_doctoral_researcher","(大学，高等専門学校，研究開発法人，政府系研究機関等)博士研究員(ポスドク)"),
			new RM_OptionItem("general_doctoral_course","(大学，高等専門学校，研究開発法人，政府系研究機関等)学生(博士課程)"),
			new RM_OptionItem("general_masters_course","(大学，高等専門学校，研究開発法人，政府系研究機関等)学生(修士課程)"),
			new RM_OptionItem("general_undergraduate","(大学，高等専門学校，研究開発法人，政府系研究機関等)学生(学部)"),
			new RM_OptionItem("general_others","(大学，高等専門学校，研究開発法人，政府系研究機関等)その他"),
			new RM_OptionItem("company","企業"),
			new RM_OptionItem("government","政府，地方自治体"),
			new RM_OptionItem("npo_ngo","NPO，NGO"),
			new RM_OptionItem("independent_researcher","独立系研究者"),
			new RM_OptionItem("others","その他"),
	});

	/**
	 * The code set given to RM_Boolean by its no-argument constructor, which is the one used by
	 * the RM_Boolean::new references in RM_Profile.
	 */
	private static Set<String> RM_OPT_boolean   = new HashSet<String>(Arrays.asList(new String[]{"true","false"}));
	
	/**
	 * RM_Boolean stores these strings as its text; isTrue and isFalse compare against them with
	 * equals.
	 */
	private static String Boolean_True = "true";
	private static String Boolean_False = "false";
	// temporary key used to obtain a JsonValue for a plain number
	private static String BUILDER_DUMMY = "@@@";
	
	/**
	 * Plain text node; the no-argument constructor hands a null code set to JSONText, while
	 * subclasses pass option codes instead.
	 */
	public static class RM_Text extends JSONText {
		public RM_Text(){
			this(null);
		}
		public RM_Text(Set<String> s_opts){
			super(s_opts);
		}
	}
	/**
	 * The varargs constructor builds a raw HashSet from the given strings, so any strings may
	 * serve as codes without an RM_Option table.
	 */
	public static class RM_Chooser extends RM_Text implements JSONValue  {
		public RM_Chooser(RM_Option option) {
			super(option.codeSet());
		}
		public RM_Chooser(String... vs) {
			super(new HashSet(Arrays.asList(vs)));
		}
	}
	/**
	 * Each createValue call returns a new chooser tied to the same shared option table; defineNode
	 * uses this creator to build the node.
	 */
	public static class RM_ChooserCreator implements JSONValueCreator<RM_Chooser> {
		RM_Option option;
		public RM_ChooserCreator(RM_Option opt){
			option = opt;
		}
		@Override
		public RM_Chooser createValue() {
			return new RM_Chooser(option);
		}
	}
	/**
	 * Keeps a JSON boolean as the text "true" or "false", so the generic text handling can still
	 * be applied to it.
	 */
	public static class RM_Boolean extends RM_Text implements JSONValue {
		public RM_Boolean(){
			super(RM_OPT_boolean);
		}
		public RM_Boolean(RM_Option option){
			super(option.codeSet());
		}
		@Override
		public void parse(JsonValue value, JSONContext context) {
			switch(value.getValueType()){
			case TRUE:
				set(Boolean_True);
				break;
			case FALSE:
				set(Boolean_False);
				break;
			default:
				System.err.println("Unknown boolean value: "+value);
			}
		}
		public boolean isTrue(){
			return Boolean_True.equals(get());
		}
		public boolean isFalse(){
			return Boolean_False.equals(get());
		}
		@Override
		public JsonValue createJsonValue(JSONContext context) {
			if(isTrue()) return JsonValue.TRUE;
			if(isFalse()) return JsonValue.FALSE;
			return null;
		}
	}
	/**
	 * Used when a boolean field needs a code set other than RM_OPT_boolean; each created node gets
	 * the same option table.
	 */
	public static class RM_BooleanCreator implements JSONValueCreator<RM_Boolean> {
		RM_Option option;
		public RM_BooleanCreator(RM_Option opt){
			option = opt;
		}
		@Override
		public RM_Boolean createValue() {
			return new RM_Boolean(option);
		}
	}
	/**
	 * The default value "disclosed" is suppressed on output: "disclosed" yields null and the key
	 * is dropped, while "closed" or "researchers_only" go through the normal chooser output.
	 */
	public static class RM_Display extends RM_Chooser {
		public RM_Display() {
			super(RM_OPT_display);
		}
		@Override
		public JsonValue createJsonValue(JSONContext context) {
			if("disclosed".equals(get())) return null;
			return super.createJsonValue(context);
		}
	}
	/**
	 * The overloads without the flag pass updatable=true, so only fields declared with false are
	 * kept out of the JSON this object writes.
	 */
	public static class RM_Object extends JSONObject {
		// names of nodes that are written out by createJsonValue
		HashSet<String> s_updatables = new HashSet<>();
		
		/**
		 * Records the name before delegating, so the node is both registered in the base object
		 * and listed for output; nodes declared with false can still be parsed.
		 */
		public <T extends JSONValue> T defineNode(boolean updatable,String name,JSONValueCreator<T> creator){
			if(updatable) s_updatables.add(name);
			return super.defineNode(name, creator);
		}
		@Override
		public <T extends JSONValue> T defineNode(String name,JSONValueCreator<T> creator){
			return defineNode(true, name, creator);
		}
		
		
		public <T extends JSONValue> JSONArray<T> defineArray(boolean updatable,String name,JSONValueCreator<T> creator){
			if(updatable) s_updatables.add(name);
			return super.defineArray(name, creator);
		}

		@Override
		public <T extends JSONValue> JSONArray<T> defineArray(String name,JSONValueCreator<T> creator){
			return defineArray(true, name, creator);
		}
		
		/**
		 * Walks m_nodes, skipping names that are not updatable, missing nodes and nodes that
		 * produce null. Returning null when nothing was added lets empty nested objects vanish
		 * from their parent: an RM_MText whose children all yield null returns null, and the
		 * enclosing affiliation then omits that key. Each child gets context.push(name), so
		 * messages carry the node's path.
		 */
		@Override
		public JsonValue createJsonValue(JSONContext context) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			int objs = 0;
			for(Map.Entry<String,JSONValue> entry: m_nodes.entrySet()){
				String name = entry.getKey();
				if(!s_updatables.contains(name)) continue;
				JSONValue obj = entry.getValue();
				if(obj == null) continue;
				JsonValue value = obj.createJsonValue(context.push(name));
				if(value == null) continue;
				builder.add(name,value);
				objs++;
			}
			if(objs>0) return builder.build();
			return null;
		}		
		
		
		/**
		 * Reads the file as UTF-8 and hands the reader to the base parse. try-with-resources
		 * closes the stream, and an IOException is reported through the context instead of being
		 * thrown, so the caller gets the object in whatever state parsing left it.
		 */
		public void parse(File srcFile,JSONContext context){
			try(Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile),IOUtility.CS_UTF8))){
				parse(reader,context);
			}catch(IOException ex){
				context.print(ex);
			}
		}
	}
	/**
	 * v_long mirrors the stored text as a number; defaultValue is what getLong returns when the
	 * text is not valid.
	 */
	public static class RM_Long extends RM_Text implements JSONValue {
		long v_long;
		long defaultValue;
		public RM_Long(long v){
			defaultValue = v;
		}
		@Override
		public void parse(JsonValue value, JSONContext context) {
			switch(value.getValueType()){
			case NUMBER:
				v_long = ((JsonNumber)value).longValue();
				set(""+v_long);
				break;
			default:
				System.err.println("Unknown boolean value: "+value);
			}
		}
		@Override
		public void check(JSONContext context) {
			return;
		}
		public long getLong(){
			return isValid()?v_long:defaultValue;
		}
		@Override
		public void put(String v,JSONContext context){
			super.put(v, context);
			v_long = TextUtility.textToLong(get());
		}
		@Override
		public JsonValue createJsonValue(JSONContext context) {
			if(!isValid()) return null;
			return Json.createObjectBuilder().add(BUILDER_DUMMY,v_long).build().get(BUILDER_DUMMY);
		}
	}
	/**
	 * Supplies the default to each new RM_Long; effort_rate uses 0, so getLong on an unset rate
	 * returns 0.
	 */
	public static class RM_LongCreator implements JSONValueCreator<RM_Long> {
		long defaultValue;
		public RM_LongCreator(long v){
			defaultValue = v;
		}
		@Override
		public RM_Long createValue() {
			return new RM_Long(defaultValue);
		}
	}
	
	/**
	 * Holds nickname lists per language; both arrays are updatable and are written when they yield
	 * a value.
	 */
	public static class RM_Nickname extends RM_Object {
		public JSONArray<RM_Text> en = defineArray("en",RM_Text::new);
		public JSONArray<RM_Text> ja = defineArray("ja",RM_Text::new);
	}
	public static class RM_ID extends RM_Text {
		/**
		 * An empty or invalid ID is skipped, and an ID with a space only gets a warning, not an
		 * error.
		 */
		@Override
		public void check(JSONContext context) {
			String s = get();
			if(!textIsValid(s)) return;
			if(s.indexOf(" ")>=0) context.warning("ID contains SPACE");
		}
	}
	public static class RM_Date extends RM_Text {
		/**
		 * Patterns run from most to least specific, and the first that parses wins.
		 * MessageFormat.parse accepts a matching prefix, so "2020-04" fails the first pattern at
		 * the missing second dash and matches the second one.
		 */
		static String[] date_patterns = {
			"{0,number,####}-{1,number,##}-{2,number,##}",
			"{0,number,####}-{1,number,##}",
			"{0,number,####}",
		};
		@Override
		public void check(JSONContext context) {
			String s = get();
			if(!textIsValid(s)) return;
			Object[] values = null;
			for(int p=0;p<date_patterns.length;p++){
				try{
					values = new MessageFormat(date_patterns[p]).parse(s);
					break;
				}catch(ParseException ex){}
			}
			boolean err = false;
			if(values == null) err = true;
			else{
				if(values.length >= 1){
					int y = ((Long)values[0]).intValue();
					if(y < 1900) err = true;
				}
				if(values.length >= 2){
					int m = ((Long)values[1]).intValue();
					if(m<=0 || m>12) err = true;
				}
				if(values.length >= 3){
					int d = ((Long)values[2]).intValue();
					if(d<=0 || d>31) err = true;
				}
			}
			if(err) context.error("date format is invalid : "+s);
		}
		
	}
	public static class RM_TimeStamp extends RM_Text {
		/**
		 * Longer patterns must come first, because parse accepts a prefix: the plain date pattern
		 * would also match a full timestamp and silently ignore its time part.
		 */
		static String[] timestamp_patterns = {
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##},{6,number,###}Z",
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}.{6,number,###}Z",
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}Z",
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}",
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}Z",
			"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}Z",
			"{0,number,####}-{1,number,##}-{2,number,##}T",
			"{0,number,####}-{1,number,##}-{2,number,##}",
			"{0,number,####}-{1,number,##}T",
			"{0,number,####}T",
		};
		@Override
		public void check(JSONContext context) {
			String s = get();
			if(!textIsValid(s)) return;
			Object[] values = null;
			for(int p=0;p<timestamp_patterns.length;p++){
				try{
					MessageFormat mf = new MessageFormat(timestamp_patterns[p]);
					// Integer-only parsing stops the seconds at the dot or comma. Otherwise
					// "30.500" would be read as one decimal, the following literal would no longer
					// match, and the value could come back as a Double rather than a Long.
					for(Format f : mf.getFormats()){
						if(f instanceof NumberFormat) ((NumberFormat)f).setParseIntegerOnly(true);
					}
					values = mf.parse(s);
					break;
				}catch(ParseException ex){}
			}
			// "2021-03-04T10:20:30.500Z" fails the comma pattern and matches the dot pattern with
			// seven values; year, month, day, hour, minute and second are range-checked, and the
			// seventh, fractional value is not.
			boolean err = false;
			if(values == null) err = true;
			else{
				if(values.length >= 1){
					int y = ((Long)values[0]).intValue();
					if(y < 1900) err = true;
				}
				if(values.length >= 2){
					int m = ((Long)values[1]).intValue();
					if(m<=0 || m>12) err = true;
				}
				if(values.length >= 3){
					int d = ((Long)values[2]).intValue();
					if(d<=0 || d>31) err = true;
				}
				if(values.length >= 4){
					int hour = ((Long)values[3]).intValue();
					if(hour<0 || hour>23) err = true;
				}
				if(values.length >= 5){
					int min = ((Long)values[4]).intValue();
					if(min<0 || min>59) err = true;
				}
				if(values.length >= 6){
					int sec = ((Long)values[5]).intValue();
					if(sec<0 || sec>59) err = true;
				}
			}
			if(err) context.error("timestamp format is invalid : "+s);
		}
		
	}
	public static class RM_Language extends RM_Text {
		@Override
		public void check(JSONContext context) {
			String s = get();
			if(!textIsValid(s)) return;
			if(s.length() != 3){
				context.error("language is invalid : "+s);
			}
		}
	}
	public static class RM_Country extends RM_Text {
		@Override
		public void check(JSONContext context) {
			String s = get();
			if(!textIsValid(s)) return;
			if(s.length() != 3){
				context.error("country is invalid : "+s);
			}
		}
	}
	/**
	 * Has no behaviour of its own; the separate type only labels the timezone field, and the
	 * e-mail and image types below are the same.
	 */
	public static class RM_TimeZone extends RM_Text {
	}
	public static class RM_EMail extends RM_Text {
	}
	public static class RM_Image extends RM_Text {
	}
	
	/**
	 * The "ja-Kana" key is kept in the field pr, but getMLText combines only ja and en, so the
	 * kana reading is left out of the MLText.
	 */
	public static class RM_MText extends RM_Object {
		public RM_Text en = defineNode("en",RM_Text::new);
		public RM_Text ja = defineNode("ja",RM_Text::new);
		public RM_Text pr = defineNode("ja-Kana",RM_Text::new);
		public MLText getMLText(){
			return new MLText(ja.get(),en.get());
		}
	}
	
	/**
	 * rm:institution_code is parsed but declared non-updatable, so it is never written back; every
	 * other affiliation field is output when it yields a value.
	 */
	public static class RM_Affiliation extends RM_Object {
		public RM_MText affiliation      = defineNode("affiliation",RM_MText::new);
		public RM_Chooser affiliation_type = defineNode("affiliation_type",new RM_ChooserCreator(RM_OPT_affiliation_type));
		public RM_ID rm_institution_code = defineNode(false,"rm:institution_code",RM_ID::new);
		public RM_MText section          = defineNode("section",RM_MText::new);
		public RM_MText job              = defineNode("job",RM_MText::new);
		public RM_MText job_title        = defineNode("job_title",RM_MText::new);
		public RM_Chooser job_class      = defineNode("job_class",new RM_ChooserCreator(RM_OPT_job_class));
		public RM_Chooser display_affiliation = defineNode("display_affiliation",RM_Display::new);
		public RM_Chooser display_job    = defineNode("display_job",RM_Display::new);
		public RM_Long effort_rate       = defineNode("effort_rate",new RM_LongCreator(0));
	}
	
	/**
	 * Same layout as RM_Affiliation for a degree: the institution code is read-only, and
	 * degree_date is checked with the RM_Date patterns.
	 */
	public static class RM_Degree extends RM_Object {
		public RM_MText degree             = defineNode("degree",RM_MText::new);
		public RM_MText degree_institution = defineNode("degree_institution",RM_MText::new);
		public RM_Chooser display_degree   = defineNode("display_degree",RM_Display::new);
		public RM_ID rm_institution_code   = defineNode(false,"rm:institution_code",RM_ID::new);
		public RM_Date degree_date         = defineNode("degree_date",RM_Date::new);
	}
	
	public static class RM_SeeAlso extends RM_Object {
		public RM_Text id = defineNode("@id",RM_Text::new);
		public RM_Text label = defineNode("label",RM_Text::new);
		public String getLabel(){
			return label.get();
		}
		public String getId(){
			return id.get();
		}
	}
	
	/**
	 * orc_id and j_global_id are read-only, so only erad_id and researcher_id can appear in the
	 * JSON this object writes.
	 */
	public static class RM_Identifiers extends RM_Object {
		public JSONArray<RM_ID> erad_id       = defineArray("erad_id",RM_ID::new);
		public JSONArray<RM_ID> orc_id        = defineArray(false,"orc_id",RM_ID::new);
		public JSONArray<RM_ID> researcher_id = defineArray("researcher_id",RM_ID::new);
		public JSONArray<RM_ID> j_global_id   = defineArray(false,"j_global_id",RM_ID::new);
	}
	
	/**
	 * Every node here is declared non-updatable, so a bare RM_Meta writes nothing and its
	 * createJsonValue returns null; subclasses add the fields that are written.
	 */
	public static class RM_Meta extends RM_Object {
		public RM_Text at_context = defineNode(false,"@context",RM_Text::new);
		public RM_ID at_id       = defineNode(false,"@id",RM_ID::new);
		public RM_Text at_type    = defineNode(false,"@type",RM_Text::new);
		public RM_Text at_reverse = defineNode(false,"@reverse",RM_Text::new);
		public JSONValue v1       = defineNode(false,"v1",null);
		public RM_ID rm_creator_id         = defineNode(false,"rm:creator_id",RM_ID::new);
		public RM_Chooser rm_creator_type  = defineNode(false,"rm:creator_type",new RM_ChooserCreator(RM_OPT_creator_type));
		public RM_TimeStamp rm_created     = defineNode(false,"rm:created",RM_TimeStamp::new);
		public RM_ID rm_modifier_id        = defineNode(false,"rm:modifier_id",RM_ID::new);
		public RM_Chooser rm_modifier_type = defineNode(false,"rm:modifier_type",new RM_ChooserCreator(RM_OPT_modifier_type));
		public RM_TimeStamp rm_modified    = defineNode(false,"rm:modified",RM_TimeStamp::new);
		
		public String getModified(){
			return rm_modified.get();
		}
		
		public boolean checkForRegister(StringBuilder err){
			return true;
		}
		public String getAtId(){
			return at_id.get();
		}
		public String getAtType(){
			return at_type.get();
		}
		public String getLocation(){
			// Passes the @id text unchanged to Location.idHandler.modifyIDText and returns
			// whatever that handler makes of it.
			return Location.idHandler.modifyIDText(getAtId());
		}
	}
	
	/**
	 * Adds read-only record and user IDs plus one updatable display flag; these fields are
	 * package-private, unlike those of RM_Profile.
	 */
	public static class RM_BaseSet extends RM_Meta {
		RM_ID rm_id           = defineNode(false,"rm:id",RM_ID::new);
		RM_ID rm_user_id      = defineNode(false,"rm:user_id",RM_ID::new);
		RM_Chooser display      = defineNode("display",RM_Display::new);
		
		public String getId(){
			return rm_id.get();
		}
		
	}
	
	/**
	 * Field initializers run before the constructor bodies, so all nodes are defined before either
	 * parsing constructor calls parse. The user ID, death_date, image and the two *_verified flags
	 * are read only on input.
	 */
	public static class RM_Profile extends RM_Meta {
		public RM_ID rm_user_id      = defineNode(false,"rm:user_id",RM_ID::new);
		public RM_Text permalink                 = defineNode("permalink",RM_Text::new);
		public RM_Chooser role                   = defineNode("role",new RM_ChooserCreator(RM_OPT_role));
		public RM_EMail email                    = defineNode("email",RM_EMail::new);
		public RM_Boolean receive_email          = defineNode("receive_email",RM_Boolean::new);
		public RM_EMail mobile_email             = defineNode("mobile_email",RM_EMail::new);
		public RM_Boolean receive_mobile_email   = defineNode("receive_mobile_email",RM_Boolean::new);
		public RM_EMail other_email              = defineNode("other_email",RM_EMail::new);
		public RM_Boolean receive_other_email    = defineNode("receive_other_email",RM_Boolean::new);
		public RM_Chooser gender                 = defineNode("gender",new RM_ChooserCreator(RM_OPT_gender));
		public RM_Chooser display_gender         = defineNode("display_gender",RM_Display::new);
		public RM_Date   birth_date              = defineNode("birth_date",RM_Date::new);
		public RM_Date    death_date             = defineNode(false,"death_date",RM_Date::new);
		public RM_TimeZone timezone              = defineNode("timezone",RM_TimeZone::new);
		public RM_Language language              = defineNode("language",RM_Language::new);
		public RM_MText family_name              = defineNode("family_name",RM_MText::new);
		public RM_MText given_name               = defineNode("given_name",RM_MText::new);
		public RM_Chooser display_name_kana      = defineNode("display_name_kana",RM_Display::new);
		public RM_Nickname nickname              = defineNode("nickname",RM_Nickname::new);
		public RM_Chooser display_nickname       = defineNode("display_nickname",RM_Display::new);
		public JSONArray<RM_Text> alternate_names = defineArray("alternate_names",RM_Text::new);
		public RM_Image image                    = defineNode(false,"image",RM_Image::new);
		public RM_Chooser display_image          = defineNode("display_image",RM_Display::new);
		public RM_Text nationality               = defineNode("nationality",RM_Text::new);
		public RM_EMail contact_point            = defineNode("contact_point",RM_EMail::new);
		public RM_Chooser display_contact_point   = defineNode("display_contact_point",RM_Display::new);
		public JSONArray<RM_Affiliation> affiliations = defineArray("affiliations",RM_Affiliation::new);
		public JSONArray<RM_Degree> degrees          = defineArray("degrees",RM_Degree::new);
		public RM_MText profile                  = defineNode("profile",RM_MText::new);
		public RM_Chooser display_profile        = defineNode("display_profile",RM_Display::new);
		public JSONArray<RM_SeeAlso> seeAlso         = defineArray("see_also",RM_SeeAlso::new);
		public RM_Chooser display_url            = defineNode("display_url",RM_Display::new);
		public RM_Identifiers identifiers         = defineNode("identifiers",RM_Identifiers::new);
		public RM_Chooser display_erad_id         = defineNode("display_erad_id",RM_Display::new);
		public RM_Chooser display_orc_id          = defineNode("display_orc_id",RM_Display::new);
		public RM_Boolean rm_erad_id_verified     = defineNode(false,"rm:erad_id_verified",RM_Boolean::new);
		public RM_Boolean rm_orc_id_verified      = defineNode(false,"rm:orc_id_verified",RM_Boolean::new);
		public RM_Chooser display_researcher_id   = defineNode("display_researcher_id",RM_Display::new);
		public RM_Chooser display_j_global_id     = defineNode("display_j_global_id",RM_Display::new);
		
		public RM_Profile(){}
		/**
		 * Pushes "profile" onto the context before parsing, so messages from nested nodes carry
		 * that prefix.
		 */
		public RM_Profile(CharSequence text,JSONContext context){
			parse(text, context.push("profile"));
		}
		public RM_Profile(File srcFile,JSONContext context){
			// Same as the text constructor, but the input is read through RM_Object.parse(File),
			// which reports an IOException through the context.
			parse(srcFile, context.push("profile"));
		}
		
		public String getUserId(){
			return rm_user_id.get();
		}
		public MLText getMLName(){
			// Combines the family name, a one-space MLText and the given name in that order; each
			// name part carries only its ja and en text.
			return new MLText(family_name.getMLText(),new MLText(" "),given_name.getMLText());
		}
		public String getPermalink(){
			return permalink.get();
		}

	}
	
	
}
