package jp.ac.ixteria.edb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextConversionTable;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * Text Object Class.
 */
public class EdbText {
	EDB edb;

	EdbText(EDB ec){
		this.edb=ec;
	}

	/**
	 * Symbol callback object
	 */
	@FunctionalInterface
	public interface ParseListener{
		/**
		 * Symbol callback method
		 * @param symbol Escape character
		 * @param body Text symbol body (null if none)
		 */
		public void callback(int symbol, CharSequence body);
	}

	/**
	 * EDB Text parse method for the alternative macro definition
	 <pre>
	Alternative macro symbols:
		\    escape symbol. always assigned for the literal backslash
		{    left brace. case-sensitive
		}    right brace. case-sensitive
		E    Entry prefix symbol
		X    Possessing entry prefix symbol

		L    Literal symbol. case-sensitive
		_    Suffix subscript symbol
		^    Suffix superscript symbol

		A    Accent codes. case-sensitive
		M    Mathematical symbols
		C    Chemical formula and nomenclatures
		P    Phonetic symbols (i.e. IPA)
		N    Numerical	symbols
		D    Darwinian symbols
		I    IUPAC color symbols

		B    General symbol based on the TeX symbolic commands
	 </pre>
	 * @param s String to parse
	 * @param listener Symbol callback object
	 * @return Bytes of the parsed symbol
	 */
	public static int parse(String s, ParseListener listener) {
		// Null or empty input consumes nothing and never calls the listener.
		if(s==null)return 0;
		int slen=s.length();
		if(slen==0)return 0;

		char sc=s.charAt(0);
		// These four symbols never take a braced body, even when a brace follows them.
		if(sc=='\\'||sc=='{'||sc=='}'||sc=='L'){
			if(listener!=null)listener.callback(sc, null);
			return 1;
		} else if(slen==1){
			if(listener!=null)listener.callback(sc, null);
			return 1;
		} else if("_^AMCPNDIEXB".indexOf(sc)>=0 && s.charAt(1)=='{'){
			String e=s.substring(2);
			int len=e.length();
			int i;
			for(i=0;i<len;i++){
				char ec=e.charAt(i);
				if(ec=='\\'){
					// A backslash inside a body skips the escaped symbol, so an escaped brace such
					// as "\}" never ends the body. The recursive call passes no listener, so
					// nested symbols are only measured, not reported.
					i+=parse(e.substring(i+1),null);
					continue;
				} else if(ec=='}'){
					break;
				}
			}
			// Without a closing brace the whole remainder becomes the body.
			if(i<len)e=e.substring(0, i);
			if(listener!=null)listener.callback(sc, e);
			// Return value counts the symbol letter, the opening brace and the body; the closing
			// brace is counted only when one is found. For "_{ab}" the loop stops at i=2 and 5 is
			// returned; with no closing brace i ends at len and the value runs one past the input.
			return i+3;
		} else {
			if(listener!=null)listener.callback(sc, null);
			return 1;
		}
	}

	/**
	 * Class for character conversion table
	 */
	private static class CharacterConversion{
		String name;
		String input;
		String inner;
		String html;
		String tex;
		CharacterConversion(String na,String inp,String inn, String h,String t){
			name=na;
			input=inp;
			inner=inn;
			html=h;
			tex=t;
		}
	}

	private Map<String,CharacterConversion> cc_name=Collections.synchronizedMap(new HashMap<String,CharacterConversion>());
	private Map<String,CharacterConversion> cc_input=Collections.synchronizedMap(new HashMap<String,CharacterConversion>());
	private Map<String,CharacterConversion> cc_inner=Collections.synchronizedMap(new HashMap<String,CharacterConversion>());
	private boolean cc_initialized=false;

	/**
	 * Add new character conversion
	 * @param cc Character Conversion
	 */
	public void addConversion(CharacterConversion cc) {
		// Empty fields are not indexed, so an entry is only reachable through the keys it actually
		// has. A later entry with the same key replaces the earlier one.
		if(TextUtility.textIsValid(cc.name)) cc_name.put(cc.name,cc);
		if(TextUtility.textIsValid(cc.input)) cc_input.put(cc.input,cc);
		if(TextUtility.textIsValid(cc.inner)) cc_inner.put(cc.inner,cc);
	}

	/**
	 * Initialize character conversion table
	 */
	public void ccInitialize(){
		// The table is loaded at most once per instance; with a gate the rows come from it,
		// otherwise from the built-in default table.
		if(cc_initialized)return;
		if(edb.edbgate==null){
			String[] tbl=TextConversionTable.default_text_conversion_table;
			for(int i=0;i<tbl.length;i++) {
				// Empty lines and lines starting with '#' are skipped. Fields are tab separated
				// and a single "." marks an empty field; missing trailing fields also become
				// empty.
				if(tbl[i].length()!=0 && tbl[i].charAt(0)!='#'){
					String ss[]=tbl[i].split("\t");
					CharacterConversion cc=new CharacterConversion(
							ss.length>0 && !".".equals(ss[0])?ss[0]:"",
							ss.length>1 && !".".equals(ss[1])?ss[1]:"",
							ss.length>2 && !".".equals(ss[2])?ss[2]:"",
							ss.length>3 && !".".equals(ss[3])?ss[3]:"",
							ss.length>4 && !".".equals(ss[4])?ss[4]:""
					);
					addConversion(cc);
				}
			}
			cc_initialized=true;
		} else {
			for(EdbGate.ResCTABLE ct:edb.edbgate.command_CTABLE()) {
				addConversion(new CharacterConversion(ct.name,ct.input,ct.inner,ct.html,ct.tex));
			}
			cc_initialized=true;
		}
	}

	/**
	 * Convert the Unicode codepoint to curesponding TeX symbol
	 * @param cp Unicode codepoint
	 * @return TeX symbol
	 */
	public String ccUnicodeToTeX(int cp) {
		// Every lookup returns an empty string, not null, when the table is not loaded or the key
		// is unknown.
		if(!cc_initialized){
			edb.trace("EdbText: conversion table is not initialized!");
			return "";
		}
		// The code point is turned into its UTF-16 string so that characters outside the BMP,
		// which take two chars, are still found by the inner key.
		CharacterConversion cc=cc_inner.get(new String(Character.toChars(cp)));
		if(cc==null)return "";
		return cc.tex;
	}

	/**
	 * Convert the Unicode character to curesponding HTML symbol
	 * @param c Unicode character
	 * @return HTML symbol
	 */
	public String ccUnicodeToHTML(char c){
		if(!cc_initialized){
			edb.trace("EdbText: conversion table is not initialized!");
			return "";
		}
		CharacterConversion cc=cc_inner.get(Character.toString(c));
		if(cc==null)return "";
		return cc.html;
	}

	/**
	 * Convert the EDB character name to curesponding TeX symbol
	 * @param str EDB character name
	 * @return TeX symbol
	 */
	public String ccNameToTeX(final CharSequence str) {
		if(!cc_initialized){
			edb.trace("EdbText: conversion table is not initialized!");
			return "";
		}
		if(str==null)return "";
		CharacterConversion cc=cc_name.get(str.toString());
		if(cc==null)return "";
		return cc.tex;
	}

	/**
	 * Convert the EDB character name to curesponding Unicode character
	 * @param str EDB character name
	 * @return Unicode character
	 */
	public String ccNameToText(final CharSequence str) {
		if(!cc_initialized){
			edb.trace("EdbText: conversion table is not initialized!");
			return "";
		}
		if(str==null)return "";
		CharacterConversion cc=cc_name.get(str.toString());
		if(cc==null)return "";
		return cc.inner;
	}

	/**
	 * Convert the EDB character name to curesponding HTML
	 * @param str EDB character name
	 * @return HTML symbol
	 */
	public String ccNameToHTML(final CharSequence str) {
		if(!cc_initialized){
			edb.trace("EdbText: conversion table is not initialized!");
			return "";
		}
		if(str==null)return "";
		CharacterConversion cc=cc_name.get(str.toString());
		if(cc==null)return "";
		return cc.html;
	}


	/**
	 * Convert an EDB text entry string into the regex pattern-matching string.
	 * @param s source
	 * @return pattern-matching string
	 */
	public static String toRegexText(String s){
		// Double quotes and periods turn into spaces, and each space later becomes ".*", so the
		// words only have to appear in order. For example "a.b" becomes "a.*b".
		s=s.replaceAll("\"", " ");
		s=s.replaceAll("\\.", " ");
		// Single quotes are doubled and parentheses and asterisks are put in character classes so
		// they match literally.
		s=s.replaceAll("'", "''");
		s=s.replaceAll("[(]", "[(]");
		s=s.replaceAll("[)]", "[)]");
		s=s.replaceAll("[*]", "[*]");
		s=s.replaceAll(Pattern.quote("+"), Matcher.quoteReplacement("[+]"));
		s=TextUtility.textToOneLine(s);
		// Runs on the one-line text, so newlines have already been replaced before spaces become
		// wildcards.
		return s.replaceAll(" ", ".*");
	}


	/**
	 * Convert an EDB text entry caption into the regex pattern-matching caption string.
	 * @param s source
	 * @return pattern-matching caption string
	 */
	public static String toRegexCaption(String s) {
		s=s.replaceAll("\"", " ");
		s=s.replaceAll("\\.", " ");
		s=s.replaceAll("'", "''");
		s=s.replaceAll("[(]", "[(]");
		s=s.replaceAll("[)]", "[)]");
		s=s.replaceAll("[*]", "[*]");
		s=s.replaceAll(Pattern.quote("+"), Matcher.quoteReplacement("[+]"));
		// Same escaping as toRegexText, but spaces are kept as they are.
		return TextUtility.textToOneLine(s);
	}


	private static boolean isWhiteSpace(char c) {
		return (c==' ' || c=='\t');
	}

	/**
	 * Return a phrase which is either a word or a word series with "", {} or ''.
	 * @param s source
	 * @return a phrase which is a word or a word series with "", {} or ''
	 */
	static String  getPhrase(String s) {
		int len=s.length();
		int i;
		for(i=0;i<len && isWhiteSpace(s.charAt(i)); i++);
		if(i>=len)return "";
		int brace=0;      // Number of the braces
		boolean wquote=false;  // True if inside of the "
		boolean quote=false;  // True if inside of the '
		for(;i<len;i++) {
			char c=s.charAt(i);
			switch (c){
			case '"': wquote=!wquote; break;
			case '\'': quote=!quote; break;
			case '{': brace++; break;
			case '}':
				if(brace>0)brace--;
				break;
			case ' ': break;
			}
			// A tab or space ends the phrase only outside braces and quotes; for "{a b} c" the
			// phrase is "{a b}". A stray '}' never makes the brace count negative.
			if(brace==0 && !quote && !wquote &&  isWhiteSpace (c))break;
		}
		// Leading whitespace stays in the returned phrase. Text that is only whitespace gives an
		// empty string.
		return s.substring(0,i);
	}

	/**
	 * Return the E-text content type information.
	 *
	 * @param data E-text String
	 * @return Type name (e.g. EMPTY, NAME, INTEGER, TEXT, SENTENCE)
	 */
	public static String get_etextType(EDB edb, String data) {
		String etextType = null;
		// The literal words "null" and "none" count as empty, the same as a null or empty string.
		if(data==null || data.equals("") || data.equals("null") || data.equals("none")) {
			etextType="EMPTY";
		} else if(isText(data)){
			// The order matters: an all-digit string is tested as a date, then a year, then 0 or
			// 1, and only after that as an EID. So "1" is always BOOL and an eight-digit valid
			// date is never an EID.
			if(TextUtility.textIsInteger(data)) {
				if(isDate(data))     { etextType="DATE"; }
				else if(TextUtility.textIsYear(data))     { etextType="YEAR"; }
				else if(isBool(data))         { etextType="BOOL"; }
				else {
					// The value has already passed textIsInteger.
					int eid=Integer.parseInt(data);
					if(EIDisValid(edb, eid))	{ etextType="EID"; }
					else			{ etextType="INTEGER"; }
				}
			} else if(TextUtility.textIsReal(data))	 { etextType="REAL";	 }
			else if(isText2(data)) {
				if(isTerm(data)) { etextType="DATE2"; }
				else if(isName(data))	{ etextType="NAME";	}
				else			{ etextType="TEXT2";}
			} else if(TextUtility.textIsEMail(data)) { etextType="EMAIL";  }
			else if(TextUtility.textIsURL(data))   { etextType="URL";    }
			else if(TextUtility.textIsPhone(data)) { etextType="PHONE";  }
			else if(isDate(data))     { etextType="DATE";   }
			else if(TextUtility.textIsInetCIDR(data)) { etextType="IPv4ADDR";    }
			else if(TextUtility.textIsInetHost(data)) { etextType="IPv4ADDR";    }
			else if(isName(data))           { etextType="NAME";   }
			else  					{ etextType="TEXT";   }
		} else {
			if(isName(data))               { etextType="NAME";    }
			else if(JNameCheck(data))      { etextType="NAME";    }
			else if(isDate(data))          { etextType="DATE";    }
			else                           { etextType="SENTENCE"; }
		}
	    return etextType;
	}


	/**
	 * Return the E-text content tyape information. (and return String)
	 * @param data E-text String
	 * @return Type ID
	 */
	public static String get_jtextType(EDB edb, String data) {
		// The decision order is the same as in get_etextType; only the returned labels differ,
		// except that a CIDR and a host address get different labels here.
		String etextType = null;
		if(data==null || data.equals("") || data.equals("null") || data.equals("none")) {
			etextType="EMPTY";
		} else if(isText(data)) {
			if(TextUtility.textIsInteger(data))    {
				if(isDate(data))          {etextType="データ型：日付";		}
				else if(TextUtility.textIsYear(data))     {etextType="データ型：西暦年";	}
				else if(isBool(data))        {etextType="データ型：論理値"; 	}
				else {
					int eid=Integer.parseInt(data);
					if(EIDisValid(edb, eid))	etextType="データ型：参照";
					else			etextType="データ型：整数";
				}
			} else if(TextUtility.textIsReal(data))   {etextType="データ型：実数";}
			else if(isText2(data)) {
				if(isTerm(data)) { etextType="データ型：期間"; }
				else if(isName(data)) { etextType="データ型：名称"; }
				else                  {etextType="データ型：テキスト2語"; }
			} else if(TextUtility.textIsEMail(data)) {etextType="データ型：メールアドレス"; }
			else if(TextUtility.textIsURL(data))   {etextType="データ型：URL";}
			else if(TextUtility.textIsPhone(data)) {etextType="データ型：電話番号";}
			else if(isDate(data))    {etextType="データ型：日付";}
			else if(TextUtility.textIsInetCIDR(data))           {etextType="データ型：ネットワークアドレス";}
			else if(TextUtility.textIsInetHost(data))           {etextType="データ型：IPアドレス";}
			else if(isName(data))   {etextType="データ型：名称";}
			else  		   {etextType="データ型：テキスト";}
		} else {
			if(isName(data))   {etextType="データ型：名称";}
			else if(JNameCheck(data))   {etextType="データ型：名称";}
			else if(isDate(data))      {etextType="データ型：日付";}
			else              {etextType="データ型：文";}
		}
		return etextType;
	}

	public static boolean EIDisValid(EDB edb, int eid) {
		if(!EDB.EIDisValid(eid))return false;
		// An EID counts as valid only up to the largest EID reported by the gate, whether or not
		// the entry exists; isEID looks the entry up instead.
		if(eid > edb.egGetMaxEID())return false;
	    return true;
	}

		/**
		 * Check whether an entry with the EID exists
		 * @param eid EID
		 * @return true if the entry exists
		 */
	 public static boolean isEID(EDB edb, int eid) {
			if(!EDB.EIDisValid(eid))return false;
	    	String s="\\E{"+eid+"}";
			if(edb.egLook(s).toList().size()>0)	return true;
	     	else	return false;
	  }

	 /**
	 * Text format (Basic Latin characters only)
	 */
	 private static final String TEXT_PATTERN = "^[\\p{InBasicLatin}]+$";
	 private static Pattern text_pattern = Pattern.compile(TEXT_PATTERN);

	 public static boolean isText(String s){

		Matcher m;
		m = text_pattern.matcher(s);
		if (m != null) {
			if(m.matches())	return true;
			else	return false;
		} else return false;
	 }

	 /**
	 * Text(2words) format
	 */
	 private static final String LATIN_PATTERN = "\\p{InBasicLatin}";
	 private static final String JSTR_PATTERN = "\\p{InBasicLatin}+|\\p{InHiragana}+|\\p{InKatakana}+|\\p{InCJKUnifiedIdeographs}+";
	 private static final String TEXT2_PATTERN = "^[\\p{InBasicLatin}]+\\s[\\p{InBasicLatin}]+$";

	 private static Pattern text2_pattern = Pattern.compile(TEXT2_PATTERN);

	 public static boolean isText2(String s){

		// Splitting on a single space drops trailing empty parts, so "a b " also counts as two
		// words.
		int length=Pattern.compile(" ").split(s).length;

		if(length!=2){
			return false;
		}

		String[] name = Pattern.compile(" ").split(s);

		for(int i=0; i<name.length; i++){
			Matcher m;
			m = text_pattern.matcher(name[i]);
			if(m==null || !m.matches()){
				return false;
			}
		}
		return true;
	 }

	/**
	 * Japanese letter
	 */
	 private static final String[] JSTR_PATTERNS = {"\\p{InBasicLatin}", "\\p{InHiragana}", "\\p{InKatakana}", "\\p{InCJKUnifiedIdeographs}"};
     private static final String NAME_SPLITTER = "\t,;:\u007C\u3001\u30FB\u3002\uFF0C\uFF0E\uFF1A\uFF1B\uFF08\uFF09\u300C\u300D\u3010\u3011";

	 public static boolean isName(String s) {

		String[] name = Pattern.compile(" ").split(s);   // space
		if(name.length!=2 && name.length!=3){
			return false;
		}

		// reject text containing any separator character
		for(int i=0; i<NAME_SPLITTER.length(); i++){
			// Any one separator character anywhere in the text rejects it as a name.
			if(s.split("\\Q"+NAME_SPLITTER.charAt(i)).length - 1 > 0)   return false;
		}

		boolean match;
		int lastp = 0;

		for (int i=0; i<name.length; i++) {

			match = false;

			// Each part must be longer than one English letter and must not be an integer.
			if(TextUtility.textIsEnglish(name[i]) && name[i].length()==1)	return false;
			if(TextUtility.textIsInteger(name[i]))   	return false;
			for (int ii=0; ii<JSTR_PATTERNS.length; ii++) {

				Pattern p = Pattern.compile("^[" + JSTR_PATTERNS[ii] + "]+");
				Matcher m = p.matcher(name[i]);

				if(m!=null && m.matches()){
					match = true;
					// A Basic Latin part passes only if every character is a letter.
					if(ii==0){
						for(int iii=0;iii<name[i].length();iii++){
							if(!Character.isLetter(name[i].charAt(iii)))	return false;                    // alphabet
						}
					}

					// every part must be of the same script
					if(i==0) lastp = ii;
					else {
						// Every part of the name must use the same script as the first one;
						// mixing, for example, kanji and katakana fails.
						if(ii != lastp)	return false;
					}
				}
			}

			if (match == false) return false;
		}

		return true;

	 }

	 public static boolean JNameCheck(String s) {

		 int i_stype = 1;
		 int lastp = 0;

		 if(TextUtility.textIsEnglish(s))			return false;
		 if(s.length()==1)							return false;
		 for(int i=0; i<NAME_SPLITTER.length(); i++){
			if(s.split("\\Q"+NAME_SPLITTER.charAt(i)).length - 1 > 0)   return false;
		 }

		 // count the changes of script between characters
		 for (int i=0; i<s.length(); i++){

			  for (int ii=0; ii<JSTR_PATTERNS.length; ii++){
			  Pattern p = Pattern.compile("^[" + JSTR_PATTERNS[ii] + "]+");
			  String c = s.substring(i,i+1);
			  Matcher m = p.matcher(c);

			   if(m!=null && m.matches()){
					   if(ii==0 && !c.equals(" ")) return false;                    // alphabet
					   if(i==0) lastp=ii;
					   else {
							if(ii != lastp){
								lastp=ii;
								if(!c.equals(" ")) i_stype+=1;
							}
					   }
			   }
			  }
		   }

		  // A single run of Basic Latin or Hiragana is not a name; four or more runs are rejected
		  // too.
		  if(i_stype==1 && lastp<2) return false;
		  if(i_stype>=4)  return false;
		  return true;
	  }

	  public static boolean isBool(String s){   // Logical Value
		  if(!s.equals("0") && !s.equals("1")) 		return false;
		  else 						return true;
	  }

	  /**
	  * Term format (two dates separated by a space)
	  */
	  private static final String TERM_PATTERN = "^[\\d]{8}+\\s[\\d]{8}$";
	  private static Pattern term_pattern = Pattern.compile(TERM_PATTERN);

	  public static boolean isTerm(String s) {   // For Only Date format

		  Matcher m;
		  m = term_pattern.matcher(s);
		  if (m != null) {
			  if(m.matches()) {
					String date[] = Pattern.compile(" ").split(s);
					if(!isDate(date[0]))	return false;
					if(!isDate(date[1]))	return false;

					return true;
			  } else return false;
		 } else return false;
	  }

	  /**
	  * 19700101
	  */
	  private static final String DATE_PATTERN = "^\\d{8}$";
	  /**
	  * 1970.1.1
	  */
	  private static final String DATE_PATTERN2 = "^\\d{1,4}+(\\.\\d{1,2}){1,2}$";
	  /**
	  * 1970/1/1
	  */
	  private static final String DATE_PATTERN3 = "^\\d{1,4}+(/\\d{1,2}){1,2}$";
	  private static final String DATE_PATTERN4 = "^\\w{1,4}年+\\w{1,2}月+\\w{1,2}日$";
	  private static final String DATE_PATTERN5 = "^\\W{1,4}年+\\W{1,4}月+\\W{1,4}日$";
	  private static Pattern date_pattern = Pattern.compile(DATE_PATTERN);
	  private static Pattern date_pattern2 = Pattern.compile(DATE_PATTERN2);
	  private static Pattern date_pattern3 = Pattern.compile(DATE_PATTERN3);
	  private static Pattern date_pattern4 = Pattern.compile(DATE_PATTERN4);
	  private static Pattern date_pattern5 = Pattern.compile(DATE_PATTERN5);

	  public static boolean isDate(String s) {
	      Matcher m;
	      int y, mo, d;
	      String[] ss;

	      m = date_pattern.matcher(s);
	            if (m != null && m.matches()) {
	          // "99999999" is accepted as a date before the range check.
	          if(s.equals("99999999"))	return true;		// Now

	          y	= TextUtility.textToInteger(s.substring(0,4));
	          mo= TextUtility.textToInteger(s.substring(4,6));
	          d	= TextUtility.textToInteger(s.substring(6,8));
	          // The year must be from 1900 to 2099 and the month at most 12. A day up to 31, or 32
	          // or 99, is accepted; a month or day of 0 is not rejected.
	          if(y<1900 || y>=2100 || mo>12 || (d>31 && d!=99 && d!=32))	return false;
	          else 	return true;
	      }

	    m = date_pattern2.matcher(s);
	            if(m!=null && m.matches()) {
	              // The pattern allows only two parts, as in "1970.1"; then ss[2] does not exist
	              // and the text is not taken as a date.
	              ss=s.split("\\.");
	              if(ss.length<3)	return false;
	              y = TextUtility.textToInteger(ss[0]);
	              mo= TextUtility.textToInteger(ss[1]);
	              d = TextUtility.textToInteger(ss[2]);
	              if(y<1900 || y>=2100 || mo>12 || (d>31 && d!=99 && d!=32))	return false;
	              else 	return true;
	    }

	    m = date_pattern3.matcher(s);
	            if(m!=null && m.matches()) {
	              ss=s.split("/");
	              if(ss.length<3)	return false;
	              y = TextUtility.textToInteger(ss[0]);
	              mo= TextUtility.textToInteger(ss[1]);
	              d = TextUtility.textToInteger(ss[2]);
	              if(y<1900 || y>=2100 || mo>12 || (d>31 && d!=99 && d!=32))	return false;
	              else 	return true;
	    }

	    m = date_pattern4.matcher(s);
	            if(m!=null && m.matches()) {
	              // The text is split on the 年/月/日 characters, leaving the year, month and day as
	              // the first three parts.
	              ss=s.split("\\p{InCJKUnifiedIdeographs}");
	              y = TextUtility.textToInteger(ss[0]);
	              mo= TextUtility.textToInteger(ss[1]);
	              d = TextUtility.textToInteger(ss[2]);
	              if(y<1900 || y>=2100 || mo>12 || (d>31 && d!=99 && d!=32))	return false;
	              else  return true;
	    }

	    m = date_pattern5.matcher(s);
	            if(m!=null && m.matches()) {
	              ss=s.split("\\p{InCJKUnifiedIdeographs}");
	              // The full-width digits are changed to ASCII before the numbers are read.
	              y = TextUtility.textToInteger(zk2han(ss[0]));
	              mo= TextUtility.textToInteger(zk2han(ss[1]));
	              d = TextUtility.textToInteger(zk2han(ss[2]));
	            if(y<1900 || y>=2100 || mo>12 || (d>31 && d!=99 && d!=32))	return false;
	              else 	return true;
	    }

	    return false;
	  }

	public static EdbDate toDate(String s) {
		if(!isDate(s))return null;
		// An all-digit date is passed to EdbDate as one number, for example 19700101 or 99999999.
		if(TextUtility.textIsInteger(s))return new EdbDate(TextUtility.textToInteger(s));
		int y,mo,d;
		String[] ss;
		ss=s.split("\\.");
		// The separator is found by trial: periods, then slashes, then 年/月/日.
		if(ss.length!=3){
			ss=s.split("/");
			if(ss.length!=3){
				ss=new String[3];
				ss[0]=s.split("年")[0];
				ss[1]=s.split("年")[1].split("月")[0];
				ss[2]=s.split("年")[1].split("月")[1].split("日")[0];
			}
		}
		y = TextUtility.textToInteger(zk2han(ss[0]));
		mo= TextUtility.textToInteger(zk2han(ss[1]));
		d = TextUtility.textToInteger(zk2han(ss[2]));
		return new EdbDate(y,mo,d);
	}

	// Convert full-width ASCII characters and the ideographic space to half-width
	private static String zk2han(String s){
		StringBuilder sb=new StringBuilder(s);
		for(int i=0;i<sb.length();i++){
			char c=sb.charAt(i);
			// Full-width ASCII U+FF01..U+FF5E moves down by 0xFEE0 to U+0021..U+007E, so '１'
			// (U+FF11) becomes '1' (U+0031).
			if(c>=0xff01 && c<=0xff5e)sb.setCharAt(i,(char)(c-0xff01+0x21));
			else if(c==0x3000)sb.setCharAt(i,(char)0x20);
		}
		return sb.toString();
	}

}
