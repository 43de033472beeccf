/*
 * Converts EdbDoc content into XHTML text. It is an EdbDocSpi engine that writes markup through
 * enginePuts, escapes text, and maps EdbDoc containers and attributes to HTML elements and CSS.
 * The nested Attr, Style and Attr_Style types describe tag attributes, while Text, RawText and Tag
 * form an HTML-specific content tree with quick-builder methods. enginePrintContent walks a tree:
 * generic containers become a Tag through a type switch, convertAttribute translates their
 * attributes, and Style values merge into one style attribute per tag. Each Tag is then printed
 * with indentation tracked by HTMLContext.content_indents and the content_tol line-start flag,
 * which lastcp (set in enginePutc) keeps in step with text output.
 */
package jp.ac.ixteria.edb.doc;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

/**
 * EdbDoc HTML engine class
 */
public class HTML extends EdbDocSpi<HTML.HTMLContext> {
	
	/**
	 * Name this engine adds to its DML set; Text.collectText checks a printer's set for it, so
	 * Text content only yields text for engines that report this name.
	 */
	public static final String engineDMLName = "HTML";

	@Override
	public String engineGetDML(){
		return "HTML";
	}

	@Override
	public Set<String> engineGetDMLSet(){
		// Extends the inherited set rather than replacing it, so the engine still answers to every
		// name the superclass reports as well as "HTML".
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add("HTML");
		return s_dml;
	}

	/**
	 * Default file extension.
	 * 
	 * @see EdbDocSpi#engineGetDefaultFileExtension
	 * @return {@code "html"}
	 */
	@Override
	public String engineGetDefaultFileExtension(){
		return "html";
	}
	
	/**
	 * When true, the document header links an external stylesheet and opens container and header
	 * divs, and the trailer writes a footer and closes the container; it must not change between
	 * the two calls or the div nesting no longer matches.
	 */
	boolean useEDBStyleSheet = true;

	// URLエンコード不要な記号
	private static final String URL_SAFE_CHARs = "!#$&'()*+,-./:;=?@_~";
	
	public HTML(){
		super();
	}

	// ********************************************************************
	// ********************************************************************
	// HTML filter
	// ********************************************************************
	// ********************************************************************
	// ********************************************************************
	
	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineMathEnter(){
		// Math runs are wrapped in var elements; engineMathLeave closes the same element, so enter
		// and leave calls must pair.
		enginePuts("<var>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineMathLeave(){
		enginePuts("</var>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void enginePutc(int cp){
		// lastcp remembers the last code point written here; enginePrintContent compares it with a
		// newline to decide whether the next tag starts at the beginning of a line.
		lastcp = cp;
		append(cp);
	}

	// ********************************************************************
	// ********************************************************************
	// HTML engine
	// ********************************************************************
	// ********************************************************************
	// ********************************************************************

	static CharSequence textToHTMLString(CharSequence cs){
		// Maps each code point to its escaped form and concatenates them: "a<b\nc" becomes
		// "a&lt;b<br />c". Supplementary characters survive because codePoints and
		// Character.toChars work on whole code points, not UTF-16 units.
		StringBuilder dst = cs.codePoints().mapToObj(cp->{
			return switch(cp){
				case 0x3C//<
						-> "&lt;";
				case 0x3E//>
						-> "&gt;";
				case 0x22//"
						-> "&quot;";
				case 0x26//&
						-> "&amp;";
				case 0x0A//\n
						-> "<br />";
				default
						-> String.valueOf(Character.toChars(cp));
			};
		}).collect(StringBuilder::new, StringBuilder::append, StringBuilder::append);
		return dst;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTextPutc(int cp){
		// Streaming counterpart of textToHTMLString with the same five substitutions; ordinary
		// characters go through enginePutc, which records them in lastcp.
		switch(cp){
		case 0x3C://<
			enginePuts("&lt;");
			break;
		case 0x3E://>
			enginePuts("&gt;");
			break;
		case 0x22://"
			enginePuts("&quot;");
			break;
		case 0x26://&
			enginePuts("&amp;");
			break;
		case 0x0A://\n
			enginePuts("<br />");
			break;
		default:
			enginePutc(cp);
			break;
		}
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTextParse(int sc,final CharSequence s){
		// sc is the command letter and s its argument. Braces and the backslash are printed as
		// literal characters, 'L' writes a line break even with an empty argument, and every other
		// command is dropped entirely when s is not valid text.
		switch(sc){
		case '{':
		case '}':
		case '\\':
			engineTextPutc(sc);
			break;
		default:
			switch(sc){
			case 'L':
				enginePuts("<br />");
				break;
			default:
				if(!TextUtility.textIsValid(s)) break;
				switch(sc){
				case 'A':
					engineTextPuts3("<span style=\"color:red;\">",s,"</span>");
					break;
				case 'C':
					enginePuts(edbtext.ccNameToHTML(s));
					break;
				case 'M':
					// Outside math, s is typeset in EXPL math mode; inside math the current mode
					// is saved, left for s, then re-entered, so the command toggles rather than
					// nests.
					if(!isMath()){
						mathEnter(MATH.EXPL);
						engineTextPuts(s);
						mathLeave();
					} else{
						MATH msave = getMathMode();
						mathLeave();
						engineTextPuts(s);
						mathEnter(msave);
					}
					break;
				case '_':
					engineTextPuts3("<sub>",s,"</sub>");
					break;
				case '^':
					engineTextPuts3("<sup>",s,"</sup>");
					break;
				case 'P':
					// The picture id is URL-encoded and then HTML-escaped for src, while alt shows
					// the original \P{...} form escaped; an id containing a space appears as %20
					// in the URL.
					enginePuts("<img src=\"/cgi-bin/edb_browse?ACT=PICTURE&EID="+textToHTMLString(url_encode(s))+"\" alt=\"\\P{"+textToHTMLString(s)+"}\" height=\"32\" align=\"top\">");
					break;
				case 'N':
					engineTextPuts3("<i>",s,"</i>");
					break;
				case 'D':
					engineTextPuts3("<s>",s,"</s>");
					break;
				case 'I':
					engineTextPuts3("<i>",s,"</i>");
					break;
				default:
					engineTextPuts(s);
				}
				break;
			}
			break;
		}
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void enginePutComment(final CharSequence s){
		// s is written without escaping, between "<!-- " and "-->" and followed by a newline.
		enginePuts("<!-- "+s+"-->\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected EdbDoc.Content engineCreateAND(){
		// Conjunction text whose italic look comes from a TextShape attribute on the Text.
		return new EdbDoc.Text(" and ").add(EdbDoc.TextShape.Italic);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void enginePutDocumentHeader(final CharSequence title){
		// Writes an XHTML 1.0 Transitional prologue declaring UTF-8 and Japanese language; markup
		// goes through enginePuts while the title passes through engineTextPuts3.
		enginePuts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		enginePuts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		enginePuts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
		enginePuts("\t<head>\n");
		enginePuts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		enginePuts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
		if(useEDBStyleSheet) enginePuts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"http://web.db.tokushima-u.ac.jp/edb-css/edb.css\" />\n");
		engineTextPuts3("\t\t<title>",title,"</title>\n");
		enginePuts("\t</head>\n");
		enginePuts("\t<body>\n");
		// Opens the container and header divs; only enginePutDocumentTrailer closes the container,
		// and only while useEDBStyleSheet is still true.
		if(useEDBStyleSheet){
			enginePuts("\t\t<div id=\"container\">\n");
			enginePuts("\t\t\t<div id=\"header\">\n");
			engineTextPuts3("\t\t\t\t<h1>",title,"</h1>\n");
			enginePuts("\t\t\t</div>\n");
		}
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void enginePutDocumentTrailer(){
		// Writes the footer and then closes the container div opened by the header.
		if(useEDBStyleSheet){
			enginePuts("\t\t\t<div id=\"footer\">\n");
			engineTextPuts3("\t\t\t\t<p>","This page is created by EDB Working Group.","</p>\n");
			enginePuts("\t\t\t</div>\n");
			enginePuts("\t\t</div>\n");
		}
		enginePuts("\t</body>\n");
		enginePuts("</html>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineListingBegin(boolean o){
		// o selects an ordered list (ol) over an unordered one (ul); the matching end call must
		// receive the same flag.
		enginePuts(o? "<ol>\n":"<ul>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineListingEnd(boolean o){
		enginePuts(o? "</ol>\n":"</ul>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineListingItemBegin(CharSequence label){
		// The label is ignored; HTML list items number or bullet themselves.
		enginePuts("<li>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineListingItemEnd(CharSequence label){
		enginePuts("</li>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableBegin(int cols){
		// cols is ignored; every table is written with a border and no cell spacing.
		enginePuts("<table border=\"1\" cellspacing=\"0\">\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableEnd(){
		enginePuts("</table>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableHeaderBegin(){
		enginePuts("<thead>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableHeaderEnd(){
		enginePuts("</thead>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableBodyBegin(){
		enginePuts("<tbody>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableBodyEnd(){
		enginePuts("</tbody>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableRowBegin(){
		enginePuts("<tr>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableRowEnd(){
		enginePuts("</tr>\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableCellBegin(){
		// tableHeader, kept by the superclass, chooses th or td; engineTableCellEnd reads it
		// again, so it must not change between the two calls.
		enginePuts(tableHeader? "<th>":"<td>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineTableCellEnd(){
		enginePuts((tableHeader? "</th>":"</td>")+"\n");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineColorBegin(int fgc){
		// Keeps only the low 24 bits and left-pads to six hex digits: 0xFF gives "00000000ff",
		// whose last six characters are "0000ff"; 0x80FF0000 loses its top byte and gives
		// "ff0000".
		final String s = "00000000"+Integer.toHexString(fgc&0xFFFFFF);
		enginePuts("<span style=\"color:#"+s.substring(s.length()-6)+";\">");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineColorEnd(){
		enginePuts("</span>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineUnderlineBegin(){
		enginePuts("<u>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineUnderlineEnd(){
		enginePuts("</u>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineBoldBegin(){
		enginePuts("<b>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineBoldEnd(){
		enginePuts("</b>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineItalicBegin(){
		enginePuts("<i>");
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected void engineItalicEnd(){
		enginePuts("</i>");
	}

	// ********************************************************************
	// ********************************************************************
	// HTML tag attribute
	// ********************************************************************
	// ********************************************************************
	// ********************************************************************
	public static abstract class Attribute extends EdbDoc.AttributeSpi {
		/**
		 * The package-private constructor keeps subclasses of this attribute type inside this
		 * package.
		 */
		Attribute(String n){
			super(n);
		}
	}

	/**
	 * Letters, digits and URL_SAFE_CHARs are returned unchanged. Other ASCII code points become
	 * %hh with lowercase hex, so a space gives "%20"; non-ASCII code points are encoded to UTF-8
	 * and each byte becomes %hh, so U+00E9 gives "%c3%a9". Masking with 0xF after the shift
	 * removes the sign extension of negative bytes.
	 */
	private static CharSequence url_encode_1char(final int cp){
		//Systemに頼らないURLエンコード処理
		if(!TextUtility.textIsAlNum(cp) && (URL_SAFE_CHARs.indexOf(cp)<0)){
			final StringBuilder sb = new StringBuilder();
			if(TextUtility.textIsAscii(cp)){
				sb.append('%');
				final int b1 = (cp>>4)&0xF;
				final int b2 = cp&0xF;
				sb.append((char) ((b1<10)?('0'+b1):('a'+b1-10)));
				sb.append((char) ((b2<10)?('0'+b2):('a'+b2-10)));
			} else for(final byte b:new String((new int[]{ cp }),0,1).getBytes(IOUtility.CS_UTF8)){
				sb.append('%');
				final int b1 = (b>>4)&0xF;
				final int b2 = b&0xF;
				sb.append((char) ((b1<10)?('0'+b1):('a'+b1-10)));
				sb.append((char) ((b2<10)?('0'+b2):('a'+b2-10)));
			}
			return sb;
		}
		return String.valueOf(Character.toChars(cp));
	}

	/**
	 * Matches any single-line string holding a percent sign followed by two hex digits; since '.'
	 * excludes line terminators, text containing a newline never matches.
	 */
	private static Pattern ptn_decide_already_encoded = Pattern.compile(".*%[0-9A-Fa-f][0-9A-Fa-f].*");

	/**
	 * エンコード
	 * @param src 元文字列
	 * @return エンコード文字列
	 */
	public static CharSequence url_encode(final CharSequence src){
		// Input that textIsValid rejects yields an empty string.
		if(!TextUtility.textIsValid(src)) return "";
		final String ssrc = src.toString();
		// ASCII text without spaces that already contains a %hh sequence counts as encoded: only
		// '"', '<' and '>' are escaped, so "a%20b<c" becomes "a%20b%3cc" and the existing %20 is
		// not encoded a second time.
		if(ssrc.indexOf(' ')<0 && TextUtility.textIsAscii(src)){
			if(ssrc.indexOf('%')>=0 && ptn_decide_already_encoded.matcher(ssrc).matches()) return src.codePoints().mapToObj(cp->(cp=='"'||cp=='<'||cp=='>')? url_encode_1char(cp):String.valueOf((char)cp)).collect(StringBuilder::new,StringBuilder::append,StringBuilder::append);
		}
		// Returns the input object itself when no code point needs encoding, so plain URLs are not
		// copied.
		boolean needToEncode = false;
		for(final int cp:src.codePoints().toArray()){
			if(!TextUtility.textIsAlNum(cp) && (URL_SAFE_CHARs.indexOf(cp)<0)){
				needToEncode = true;
				break;
			}
		}
		if(!needToEncode) return src;
		// The parallel stream is ordered, so collect keeps the code points in their original
		// order.
		return src.codePoints().parallel().mapToObj(HTML::url_encode_1char).collect(StringBuilder::new,StringBuilder::append,StringBuilder::append);
	}

	// ********************************************************************
	// HTML tag value/attribute/property
	// ********************************************************************
	public static class Attr extends Attribute implements Serializable {
		/**
		 * Either a RawText built from a string value or any content passed in; getValue decides
		 * how it is rendered.
		 */
		final EdbDoc.Content content;

		public Attr(final String n,final CharSequence v){
			super(n);
			// Wrapping in RawText means getValue later returns the value verbatim, so a string
			// passed here must already be valid attribute text; v_href and v_src pass url_encode
			// output.
			content = new RawText(v);
		}

		public Attr(final String n,final EdbDoc.Content v){
			super(n);
			content = v;
		}

		@Override
		public Attr duplicate(){
			// The copy refers to the same content object rather than duplicating it.
			return new Attr(getName(),content);
		}

		@Override
		public CharSequence getValue(){
			// Raw text of either kind is returned as-is, plain Text of either kind is escaped with
			// textToHTMLString, and null or any other content type yields an empty string, which
			// tag printing then omits.
			if(content==null){
				return "";
			}else
			if(content instanceof RawText){
				return ((RawText)content).text;
			}else
			if(content instanceof jp.ac.ixteria.edb.EdbDoc.RawText){
				return ((jp.ac.ixteria.edb.EdbDoc.RawText)content).getText();
			}else
			if(content instanceof Text){
				return HTML.textToHTMLString(((Text)content).text);
			}else
			if(content instanceof jp.ac.ixteria.edb.EdbDoc.Text){
				return HTML.textToHTMLString(((jp.ac.ixteria.edb.EdbDoc.Text)content).getText());
			}
			return "";
		}

		/**
		 * Boolean HTML attributes repeat their own name as the value, since XHTML needs an
		 * explicit value.
		 */
		public static final Attr Selected = new Attr("selected","selected");
		public static final Attr Disabled = new Attr("disabled","disabled");
		public static final Attr Checked = new Attr("checked","checked");

		public static Attr v_alt(final CharSequence v){
			return new Attr("alt",v);
		}
		public static Attr v_class(final CharSequence v){
			return new Attr("class",v+"");
		}
		public static final Attr Class_contents = v_class("contents");
		public static final Attr Class_infoBox = v_class("infoBox");
		public static final Attr Class_cautionBox = v_class("cautionBox");
		/**
		 * Numeric attributes turn their int into a decimal String before wrapping.
		 */
		static Attr v_colspan(int v){
			return new Attr("colspan",v+"");
		}
		public static Attr v_height(final CharSequence v){
			return new Attr("height",v);
		}
		/**
		 * href and src values are URL-encoded before they are stored; the other factories store
		 * their value untouched.
		 */
		public static Attr v_href(final CharSequence v){
			return new Attr("href",url_encode(v));
		}
		public static Attr v_href(final URL u){
			return new Attr("href",url_encode(u.toString()));
		}
		public static Attr v_id(final CharSequence v){
			return new Attr("id",v);
		}
		public static Attr v_id(final EdbDoc.Content v){
			return new Attr("id",v);
		}
		public static Attr v_language(final CharSequence v){
			return new Attr("language",v);
		}
		public static Attr v_name(final CharSequence v){
			return new Attr("name",v);
		}
		public static Attr v_onclick(final CharSequence v){
			return new Attr("onclick",v);
		}
		static Attr v_rowspan(int v){
			return new Attr("rowspan",v+"");
		}
		public static Attr v_size(int v){
			return new Attr("size",v+"");
		}
		public static Attr v_src(final CharSequence v){
			return new Attr("src",url_encode(v));
		}
		public static Attr v_target(final CharSequence v){
			return new Attr("target",v);
		}
		public static final Attr Target_top = new Attr("target","_top");
		public static final Attr Target_blank = new Attr("target","_blank");
		public static Attr v_title(final CharSequence v){
			return new Attr("title",v);
		}
		public static Attr v_title(final EdbDoc.Content v){
			return new Attr("title",v);
		}
		public static Attr v_type(final CharSequence v){
			return new Attr("type",v);
		}
		public static Attr v_value(final CharSequence v){
			return new Attr("value",v);
		}
		public static Attr v_value(final EdbDoc.Content v){
			return new Attr("value",v);
		}
		public static Attr v_width(final CharSequence v){
			return new Attr("width",v);
		}
		public static final Attr Width_p100 = v_width("100%");
	}

	// ********************************************************************
	// HTML tag style/attribute/property
	// ********************************************************************
	public static class Style extends Attribute implements Serializable {
		/**
		 * CSS property name and value; Tag.add merges them into the tag's single Attr_Style
		 * instead of storing the Style itself.
		 */
		final String style_name;// background-color, color, width, border
		final CharSequence style_value;// red, #FF0000

		public Style(final String n,final CharSequence v){
			// Every Style reports the attribute name "style"; the property name lives only in
			// style_name.
			super("style");
			style_name = n;
			style_value = v;
		}

		@Override
		public Style duplicate(){
			return new Style(style_name,style_value);
		}

		@Override
		public CharSequence getValue(){
			// Returns only the property value without its name; the full "name:value;" text is
			// built by Attr_Style.
			return style_value;
		}

		public static Style v_backgroundColor(final CharSequence v){
			return new Style("background-color",v);
		}
		public static Style v_color(final CharSequence v){
			return new Style("color",v);
		}
		public static Style v_display(final CharSequence v){
			return new Style("display",v);
		}
		public static final Style Display_none = v_display("none");
		public static final Style Display_block = v_display("block");
		public static final Style Display_inline = v_display("inline");
		public static final Style Display_inlineBlock = v_display("inline-block");
		public static final Style Display_inlineTable = v_display("inline-table");
		public static Style v_float(final CharSequence v){
			return new Style("float",v);
		}
		static Style v_textDecoration(final CharSequence tdv){
			return new Style("text-decoration",tdv);
		}
		static final Style TextDecoration_none = v_textDecoration("none");// 装飾が無くなります（そうでないブラウザでは下線が適用）。
		static final Style TextDecoration_overline = v_textDecoration("overline");// 要素の上に線が引かれます。
		static final Style TextDecoration_underline = v_textDecoration("underline");// 要素に下線が引かれます。
		static final Style TextDecoration_lineThrough = v_textDecoration("line-through");// 要素に取り消し線が引かれます。
		static Style v_fontSize(final CharSequence size){
			return new Style("font-size",size);
		}
		static Style v_fontWeight(final CharSequence size){
			return new Style("font-weight",size);
		}
		static final Style FontWeight_normal = v_fontWeight("normal");
		static final Style FontWeight_bold = v_fontWeight("bold");
		static Style v_fontStyle(final CharSequence size){
			return new Style("font-style",size);
		}
		static final Style FontStyle_normal = v_fontStyle("normal");
		static final Style FontStyle_italic = v_fontStyle("italic");
		static final Style FontStyle_oblique = v_fontStyle("oblique");
		public static Style v_height(final CharSequence v){
			return new Style("height",v);
		}
		static Style v_textAlign(final CharSequence size){
			return new Style("text-align",size);
		}
		static final Style TextAlign_left = v_textAlign("left");
		static final Style TextAlign_center = v_textAlign("center");
		static final Style TextAlign_right = v_textAlign("right");
		static Style v_verticalAlign(final CharSequence size){
			return new Style("vertical-align",size);
		}
		static final Style VerticalAlign_top = v_verticalAlign("top");
		static final Style VerticalAlign_middle = v_verticalAlign("middle");
		static final Style VerticalAlign_bottom = v_verticalAlign("bottom");
		public static Style v_width(final CharSequence v){
			return new Style("width",v);
		}
		public static final Style Width_p100 = v_width("100%");
		public static final Style Border_none = new Style("border","0 none");
		static final Style WhiteSpace_nowrap = new Style("white-space","nowrap");
		public static Style v_textIndent(final CharSequence size){
			return new Style("text-indent",size);
		}
		public static final Style TextIndent_0em = v_textIndent("0em");
		public static final Style TextIndent_1em = v_textIndent("1em");
		public static final Style TextIndent_1em_hanging = v_textIndent("1em hanging");
	}

	// ********************************************************************
	// HTML tag attribute/property style
	// ********************************************************************
	public static class Attr_Style extends Attribute implements Serializable {
		/**
		 * Insertion-ordered map from property name to value; putting an existing name replaces its
		 * value but keeps its original position.
		 */
		LinkedHashMap<String,String> m_styles = new LinkedHashMap<String,String>();
		private Attr_Style(){
			super("style");
		}
		@Override
		public Attr_Style duplicate(){
			Attr_Style style = new Attr_Style();
			// The copy gets its own map, so later appends to either style leave the other
			// unchanged.
			style.m_styles = new LinkedHashMap<String,String>(m_styles);
			return style;
		}
		public Attr_Style append(final String n,final CharSequence v){
			m_styles.put(n,v.toString());
			return this;
		}
		public Attr_Style remove(String n){
			m_styles.remove(n);
			return this;
		}
		@Override
		public CharSequence getValue(){
			// Joins valid pairs as "name:value;" separated by single spaces: color red then width
			// 100% gives "color:red; width:100%;". Pairs with an invalid name or value are
			// skipped, so an empty map gives an empty value that tag printing leaves out.
			final StringBuilder sb = new StringBuilder();
			for(final Map.Entry<String,String> entry:m_styles.entrySet()){
				String k = entry.getKey();
				String v = entry.getValue();
				if(TextUtility.textIsValid(k)){
					if(TextUtility.textIsValid(v)){
						if(TextUtility.textIsValid(sb)) sb.append(" ");
						sb.append(k).append(":").append(v).append(";");
					}
				}
			}
			return sb;
		}
	}

	// ********************************************************************
	// ContentBuilder
	// ********************************************************************
	// ********************************************************************
	// HTML tag/content
	// ********************************************************************
	abstract static class Content extends EdbDoc.Content implements Serializable {
		@Override
		public abstract Content duplicate();

		// ********************************************************************
		// QuickBuilderTools
		// ********************************************************************
		@Override
		public Tag enclosedBy(final String tag,final EdbDoc.AttributeSpi... attrs){
			// Builds a new Tag whose only child is this content, with the given attributes on the
			// new tag.
			return new Tag(tag,attrs).add(this);
		}

		@Override
		public Tag linkTo(final CharSequence to,final EdbDoc.AttributeSpi... attrs){
			return enclosedBy("a",Attr.v_href(to)).add(attrs);
		}

		@Override
		public Tag linkTo(final URL url,final EdbDoc.AttributeSpi... attrs){
			return enclosedBy("a",Attr.v_href(url)).add(attrs);
		}

		@Override
		public Tag fgc(CharSequence v){
			// Plain content holds no attributes, so colours and attributes go on a span that wraps
			// it.
			return enclosedBy("span").fgc(v);
		}

		@Override
		public Tag bgc(CharSequence v){
			return enclosedBy("span").bgc(v);
		}

		@Override
		public Tag add(EdbDoc.AttributeSpi... attrs){
			return enclosedBy("span").add(attrs);
		}
	}

	// ********************************************************************
	// HTML tag/content
	// ********************************************************************
	public static class Text extends Content implements Serializable {
		CharSequence text;

		public Text(final CharSequence t){
			text = t;
		}

		public Text(final MLText t){
			text = t.get();
		}

		public CharSequence getText(){
			return text;
		}

		@Override
		public Text duplicate(){
			return new Text(text);
		}

		@Override
		public boolean hasContent(){
			return TextUtility.textIsValid(text);
		}

		@Override
		public CharSequence collectText(EdbDocSpi spi){
			// Yields the text only for engines whose DML set includes the HTML name; any other
			// engine, or a null one, collects an empty string.
			return ((spi==null)||(!spi.engineGetDMLSet().contains(HTML.engineDMLName)))? "":getText();
		}

		public static final Text Space = new Text(" ");
		public static final Text Blank = new Text("");
		public static final Text NewLine = new Text("\n");
	}

	// ********************************************************************
	// HTML tag/content
	// ********************************************************************
	public static class RawText extends Content implements Serializable {
		CharSequence text;

		public RawText(final CharSequence t){
			text = t;
		}

		public CharSequence getText(){
			return text;
		}

		@Override
		public RawText duplicate(){
			return new RawText(text);
		}

		@Override
		public boolean hasContent(){
			return TextUtility.textIsValid(text);
		}

		@Override
		public CharSequence collectText(EdbDocSpi spi){
			// Raw markup never adds to collected text.
			return "";
		}

		public static final RawText NewLine = new RawText("\n");
		public static final RawText Tab = new RawText("\t");
		public static final RawText Space = new RawText(" ");

		/**
		 * The entity is written verbatim, since RawText is printed without escaping.
		 */
		public static final RawText NBSpace = new RawText("&nbsp;");
	}

	// ********************************************************************
	// HTML tag/content
	// ********************************************************************
	public static class Tag extends EdbDoc.Container implements Serializable {
		String tag;

		public Tag(final String t,final EdbDoc.AttributeSpi... attrs){
			// The container is typed HTMLTag and htmlTag gets the element name, which the generic
			// printer reads through getHTMLTag; tag keeps the same name for this file's printers.
			super(EdbDoc.CT.HTMLTag);
			htmlTag = t;
			this.tag = t;
			add(attrs);
		}

		@Override
		public Tag duplicate(){
			Tag obj = new Tag(tag);
			if(m_attrs!=null){
				for(EdbDoc.AttributeSpi a:m_attrs.values()) if(a!=null) obj.add(a.duplicate());
				// A copied Attr_Style is neither a Style nor a generic attribute, so add stores it
				// under "style" without setting the style field. It is re-linked here and replaced
				// by a private copy; otherwise a later Style would create a fresh Attr_Style and
				// drop the copied properties.
				obj.style = (Attr_Style)obj.m_attrs.get("style");
				if(obj.style!=null) obj.m_attrs.put("style",obj.style = obj.style.duplicate());
			}
			for(EdbDoc.Content c:this) if(c!=null) obj.add(c.duplicate());
			return obj;
		}

		/**
		 * Attributes keyed by name, created on the first add; a later attribute with the same name
		 * replaces the earlier one in place.
		 */
		LinkedHashMap<String,EdbDoc.AttributeSpi> m_attrs;

		/**
		 * The tag's merged CSS, also held in m_attrs under "style"; every Style added to the tag
		 * is appended here.
		 */
		Attr_Style style = null;

		@Override
		public Tag add(EdbDoc.AttributeSpi... attrs){
			// The inherited checkChangable call runs before the map is touched.
			checkChangable();
			for(EdbDoc.AttributeSpi attr:attrs) if(attr!=null){
				if(m_attrs==null) m_attrs = new LinkedHashMap<String,EdbDoc.AttributeSpi>();
				if(attr instanceof Style){
					// The first Style creates the shared Attr_Style and later ones append to it,
					// so adding a colour and a width yields one attribute, style="color:...;
					// width:...;".
					if(this.style==null) m_attrs.put("style",this.style = new Attr_Style());
					this.style.append(((Style)attr).style_name,((Style)attr).style_value);
				}else
				if(attr instanceof jp.ac.ixteria.edb.EdbDoc.Attribute){
					// Generic EdbDoc attributes are translated into zero or more HTML attributes
					// and styles, each added back through this same method.
					for(Attribute a:convertAttribute((jp.ac.ixteria.edb.EdbDoc.Attribute)attr)){
						add(a);
					}
				}else{
					m_attrs.put(attr.getName(),attr);
				}
			}
			return this;
		}

		/**
		 * Only properties of the merged style are removed; other attributes stay.
		 */
		public Tag removeStyle(String... names){
			if(this.style!=null) for(String n:names) this.style.remove(n);
			return this;
		}

		@Override
		public Tag add(EdbDoc.Content... cons){
			super.add(cons);
			return this;
		}

		@Override
		public Tag add(Collection<? extends EdbDoc.Content> cons){
			super.add(cons);
			return this;
		}

		@Override
		public Tag addText(final CharSequence t){
			super.addText(t);
			return this;
		}

		@Override
		public Tag addText(MLText t){
			super.addText(t);
			return this;
		}

		// ********************************************************************
		// QuickBuilderTools
		// ********************************************************************
		@Override
		public Tag enclosedBy(final String tag1,final EdbDoc.AttributeSpi... attrs){
			return new Tag(tag1,attrs).add(this);
		}

		@Override
		public Tag linkTo(final CharSequence to,final EdbDoc.AttributeSpi... attrs){
			return enclosedBy("a",Attr.v_href(to)).add(attrs);
		}

		@Override
		public Tag linkTo(final URL url,final EdbDoc.AttributeSpi... attrs){
			return enclosedBy("a",Attr.v_href(url)).add(attrs);
		}

		@Override
		public Tag fgc(CharSequence v){
			// Invalid colour text leaves the tag unchanged and returns it.
			return TextUtility.textIsValid(v)? add(Style.v_color(v)):this;
		}

		@Override
		public Tag bgc(CharSequence v){
			return TextUtility.textIsValid(v)? add(Style.v_backgroundColor(v)):this;
		}

		/**
		 * A newline follows these start tags, so their children begin on a fresh line.
		 */
		private static HashSet<String> NL_tags_begin = new HashSet<String>(Arrays.asList(new String[] { "head","div","table","thead","tbody","tr","dl","ul","ol","form","select","iframe" }));
		/**
		 * A newline follows these end tags, or their self-closed form when enginePrintContent
		 * writes one.
		 */
		private static HashSet<String> NL_tags_end = new HashSet<String>(Arrays.asList(new String[] { "head","meta","link","title","div","h1","h2","h3","h4","h5","h6","h7","table","thead","tbody","tr","th","td","dl","dt","dd","ul","ol","li","p","form","select","option","iframe","hr" }));
		/**
		 * These always get an explicit end tag, even without children: an empty div at depth 0
		 * prints as "<div>\n</div>\n" rather than "<div />".
		 */
		private static HashSet<String> NotEmpty_tags = new HashSet<String>(Arrays.asList(new String[] { "div","table","ul","ol","dl","script" }));

		/**
		 * Writes the start tag straight to the document without indentation, skipping attributes
		 * whose value is invalid; unlike enginePrintContent it never self-closes and accepts any
		 * attribute type.
		 */
		public void begin(EdbDoc doc){
			doc.puts("<");
			doc.puts(tag);
			if(m_attrs!=null){
				for(EdbDoc.AttributeSpi a:m_attrs.values()){
					CharSequence v = a.getValue();
					if(!TextUtility.textIsValid(v)) continue;
					doc.puts(" ");
					doc.puts(a.getName());
					doc.puts("=\"");
					doc.puts(v);
					doc.puts("\"");
				}
			}
			doc.puts(">");
			if(NL_tags_begin.contains(tag)) doc.puts("\n");
		}

		/**
		 * Pairs with begin for the same tag and writes the newline that NL_tags_end asks for.
		 */
		public void end(EdbDoc doc){
			doc.puts("</");
			doc.puts(tag);
			doc.puts(">");
			if(NL_tags_end.contains(tag)) doc.puts("\n");
		}
	}

	public static final Tag BR_clear_all = new Tag("br",new Attr("clear","all"));

	public static Tag createInput_hidden(final CharSequence name,final EdbDoc.Content value,final EdbDoc.AttributeSpi... attrs){
		// The value is escaped when it is Text and written verbatim when it is RawText, as
		// Attr.getValue decides.
		return new Tag("input",Attr.v_type("hidden"),Attr.v_name(name),Attr.v_value(value)).add(attrs);
	}

	public static final EdbDoc.Content HorizontalRule = new Tag("hr").fix();

	public static Tag createInput_button(final EdbDoc.Content value,final EdbDoc.AttributeSpi... attrs){
		return new Tag("input",Attr.v_type("button"),Attr.v_value(value)).add(attrs);
	}

	public static EdbDoc.Content createJavaScript(final File src,final EdbDoc.AttributeSpi... attrs){
		// The file path is URL-encoded as src, so "js/a b.js" becomes "js/a%20b.js".
		return new Tag("script",
				Attr.v_language("JavaScript"),
				Attr.v_type("text/javascript"),
				Attr.v_src(src.toString())
				).add(attrs);
	}

	public static EdbDoc.Content createJavaScript(CharSequence... css){
		// Each script text is added as raw content followed by a newline, between an opening
		// "<!--" and a closing "// -->".
		EdbDoc.Container script = new Tag("script",
				Attr.v_language("JavaScript"),
				Attr.v_type("text/javascript")
				).add(new RawText("<!--\n"));
		for(CharSequence cs:css) script.add(new RawText(cs),RawText.NewLine);
		return script.add(new RawText("// -->"));
	}

	public static EdbDoc.Content createStyleSheet(CharSequence... css){
		// Same layout as the script form: each text is raw and on its own line, between "<!--" and
		// a closing "// -->".
		EdbDoc.Container stylesheet = new Tag("style",Attr.v_type("text/css")
				).add(new RawText("<!--\n"));
		for(CharSequence cs:css) stylesheet.add(new RawText(cs),RawText.NewLine);
		return stylesheet.add(new RawText("// -->"));
	}

	public static Tag createInput_submit(EdbDoc.Content value,final EdbDoc.AttributeSpi... attrs){
		return new Tag("input",Attr.v_type("submit"),Attr.v_value(value)).add(attrs);
	}

	// ********************************************************************
	// ********************************************************************
	// content printer(版)
	// ********************************************************************
	// ********************************************************************
	// ********************************************************************
	public static class HTMLContext extends ContentPrinterContext {

		/**
		 * Current nesting depth for indentation; enginePrintContent raises it around a tag's
		 * children and lowers it afterwards.
		 */
		protected int content_indents = 0;

		/**
		 * Table state set by the Table, TableHead, TableBody and TableRow containers, and cleared
		 * only by Table. in_table_head makes cells default to th, and in_table_row stops a thead
		 * from being written for a head met inside a row.
		 */
		protected boolean in_table;
		protected boolean in_table_head;
		protected boolean in_table_body;
		protected boolean in_table_row;

		@Override
		public HTMLContext duplicate(){
			HTMLContext nctxt = null;
			try{
				// clone makes a shallow copy; l_specials is cleared so the copy does not share it
				// with this context.
				nctxt = (HTMLContext)this.clone();
			}catch(CloneNotSupportedException ex){
				// (ignore) NEVER OCCURS
				System.err.println(ex);
			}
			nctxt.l_specials = null;
			return nctxt;
		}
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	protected HTMLContext createContext(){
		return new HTMLContext();
	}

	/**
	 * 行頭にいる場合(整形用)
	 */
	protected boolean content_tol = true;

	/**
	 * インデントを行う
	 */
	protected void do_indent(int indents){
		// Writes one tab per level; zero or a negative count writes nothing.
		for(int i = 0; i<indents; i++) enginePuts("\t");
	}

	@Override
	public void enginePrintContent(EdbDoc.Content content){
		// Null content prints nothing.
		if(content==null) return;
		//** 各コンテンツへの対応
		if(content instanceof Tag){
			//* タグ
			Tag tcon = (Tag)content;
			// The start tag is indented only when output sits at line start, so inline tags stay
			// on the current line.
			if(content_tol) do_indent(current_context.content_indents);
			enginePuts("<");
			enginePuts(tcon.tag);
			if(tcon.m_attrs!=null){
				for(EdbDoc.AttributeSpi a:tcon.m_attrs.values()){
					// Only this file's attribute types are printed, and attributes with empty
					// values are skipped, so an empty Attr_Style never yields style="".
					if(!(a instanceof Attribute)) continue;
					CharSequence v = a.getValue();
					if(!TextUtility.textIsValid(v)) continue;
					enginePuts(" ");
					enginePuts(a.getName());
					enginePuts("=\"");
					enginePuts(v);
					enginePuts("\"");
				}
			}
			// Childless tags outside NotEmpty_tags self-close: new Tag("br") prints "<br />".
			if(tcon.contentSize()==0&&!Tag.NotEmpty_tags.contains(tcon.tag)){
				enginePuts(" />");
				content_tol = false;
			}else{
				enginePuts(">");
				content_tol = false;
				if(Tag.NL_tags_begin.contains(tcon.tag)){
					enginePuts("\n");
					content_tol = true;
				}
				// Children print one level deeper through enginePrint. At depth 0, a ul holding
				// one empty li prints "<ul>\n", then "\t<li />\n", then "</ul>\n": ul leaves
				// content_tol true, so the li gets a tab, and the li's newline leaves it true
				// again before the ul end tag.
				current_context.content_indents++;
				for(EdbDoc.Content con:tcon) enginePrint(con);
				current_context.content_indents--;
				if(content_tol) do_indent(current_context.content_indents);
				enginePuts("</");
				enginePuts(tcon.tag);
				enginePuts(">");
				content_tol = false;
			}
			if(Tag.NL_tags_end.contains(tcon.tag)){
				enginePuts("\n");
				content_tol = true;
			}
		}else
		if(content instanceof Text){
			engineTextPuts((((Text)content).getText()));
			// After text, the line-start flag follows the last code point recorded by enginePutc,
			// so text ending in a newline lets the next tag indent.
			content_tol = lastcp==0x0A;
		}else
		if(content instanceof RawText){
			enginePuts(((RawText)content).getText());
			content_tol = lastcp==0x0A;
		}else
		if(content instanceof jp.ac.ixteria.edb.EdbDoc.Container){
			//* 含有物
			jp.ac.ixteria.edb.EdbDoc.Container con = ((jp.ac.ixteria.edb.EdbDoc.Container)content);
			// ********************************************************************
			// Element Tag
			// ********************************************************************
			Tag tag = null;
			// Picks the HTML element for each container type; when tag stays null, the children
			// print without any wrapper.
			switch(con.getType()){
			case Heading1:
				tag = new Tag("h1");
				break;
			case Heading2:
				tag = new Tag("h2");
				break;
			case Heading3:
				tag = new Tag("h3");
				break;
			case Heading4:
				tag = new Tag("h4");
				break;
			case Heading5:
				tag = new Tag("h5");
				break;
			case Heading6:
				tag = new Tag("h6");
				break;
			case Division:
				tag = new Tag("div");
				break;
			case Paragraph:
				tag = new Tag("p");
				break;
			case DefinitionList:
				tag = new Tag("dl");
				break;
			case DefinitionTerm:
				tag = new Tag("dt");
				break;
			case DefinitionDescription:
				tag = new Tag("dd");
				break;
			case Table:
				tag = new Tag("table");
				current_context.in_table = true;
				// Starting a table clears the section flags left by any earlier table.
				current_context.in_table_row = current_context.in_table_body = current_context.in_table_head = false;
				break;
			case TableTitle:
				// Table titles are not printed, and neither are their children.
				return;
			case TableCaption:
				tag = new Tag("caption");
				break;
			case TableHead:
				// A head met inside a row gets no thead wrapper but still marks the following
				// cells as headers.
				tag = (current_context.in_table_row)? (null):(new Tag("thead"));
				current_context.in_table_head = true;
				break;
			case TableBody:
				tag = new Tag("tbody");
				current_context.in_table_body = true;
				break;
			case TableRow:
				tag = new Tag("tr");
				current_context.in_table_row = true;
				break;
			case Cell:
				// Default is th inside a head or when the context marks header cells, and td
				// otherwise; a HeaderCell attribute on the cell can override it.
				tag = new Tag(decide_cellTag(con,(current_context.in_table_head||current_context.cell_is_header)? "th":"td"));
				break;
			case UnorderedList:
				tag = new Tag("ul");
				break;
			case OrderedList:
				tag = new Tag("ol");
				break;
			case Listing:
				tag = new Tag(decide_listingTag(con,"ul"));
				break;
			case ListingTitle:
				return;
			case ListItem:
				tag = new Tag("li");
				break;
			case LinkTo:
				tag = new Tag("a");
				break;
			case Block:
				// Block, superscript and subscript containers without content print their children
				// bare; None gets a span only when the container carries attributes.
				tag = con.hasContent()? (new Tag("span")):(null);
				break;
			case Superscript:
				tag = con.hasContent()? (new Tag("sup")):(null);
				break;
			case Subscript:
				tag = con.hasContent()? (new Tag("sub")):(null);
				break;
			case Image:
				tag = new Tag("img");
				break;
			case NewPage:
				engineNewPage();
				return;
			case LimitDML:
				// DML limits print no element of their own: the children print unwrapped when this
				// engine is allowed, and nothing is printed otherwise.
				if(!dmlIsInLimited(con)) return;
				break;
			case LimitExceptDML:
				if(dmlIsInLimited(con)) return;
				break;
			case HTMLTag:
				tag = new Tag(con.getHTMLTag());
				break;
			case None:
				tag = (con.attributeSize()==0)? (null):(new Tag("span"));
				break;
			default:
				// Unknown types are reported and their children printed without a wrapper.
				System.err.println("ContentPrinter.print: unresolved container: "+con.getType());
				break;
			}
			if(tag!=null){
				if(tag.tag.equals("span")){
					// ********************************************************************
					// TextShape TextDecoration検査
					// ********************************************************************
					Tag tag0 = copyAttribute(con,new Tag("span"));
					if(tag0.style!=null){
						// ********************************************************************
						// 前のcontextが TextShape や TextDecoration あれば継承する
						// ********************************************************************
						HTMLContext prev = context_stack.peek();
						if(prev!=null){
							// Oblique and italic both become font-style:italic. All decorations
							// share the text-decoration property, so when several are set the last
							// one added wins: underline together with line-through yields only
							// line-through.
							if(prev.oblique||prev.italic) tag.add(Style.FontStyle_italic);
							if(prev.bold) tag.add(Style.FontWeight_bold);
							if(prev.underline) tag.add(Style.TextDecoration_underline);
							if(prev.overline) tag.add(Style.TextDecoration_overline);
							if(prev.lineThrough) tag.add(Style.TextDecoration_lineThrough);
						}
					}
				}
				// ********************************************************************
				// containerよりattributeセット後contentセット
				// ********************************************************************
				tag = copyAttribute(con,tag);
				// The container's attributes were copied after the inherited styles, so its own
				// values replace inherited ones for the same property; its children are then moved
				// into the tag, and the whole tag prints through the Tag branch.
				for(EdbDoc.Content c:con) tag.add(c);
				enginePrint(tag);
			}else{
				for(EdbDoc.Content c:con) enginePrint(c);
			}
		}else{
			super.enginePrintContent(content);
			// Other content is printed by the superclass, and the line-start flag is derived from
			// lastcp.
			content_tol = lastcp==0x0A;
		}
	}

	/**
	 * Generic attributes are converted, this file's Attribute types are added directly, and any
	 * other attribute type is ignored; Tag.add returns the same tag, so the reassignment keeps the
	 * same object.
	 */
	private Tag copyAttribute(jp.ac.ixteria.edb.EdbDoc.Container con,Tag tag){
		//** att
		for(EdbDoc.AttributeSpi a:con.getAttributes()){
			if(a instanceof jp.ac.ixteria.edb.EdbDoc.Attribute){
				for(Attribute aa:convertAttribute((jp.ac.ixteria.edb.EdbDoc.Attribute)a)) tag = tag.add(aa);
			}else
			if(a instanceof Attribute){
				tag = tag.add(a);
			}
		}
		return tag;
	}

	/**
	 * Scans every attribute and lets the last HeaderCell win: "true" gives th, "false" gives td,
	 * and any other value is reported and keeps the current choice. A cell in a head with
	 * HeaderCell false prints as td.
	 */
	private String decide_cellTag(jp.ac.ixteria.edb.EdbDoc.Container con,String tag){
		//** att
		for(EdbDoc.AttributeSpi a:con.getAttributes()){
			if((a instanceof jp.ac.ixteria.edb.EdbDoc.Attribute)&&(((jp.ac.ixteria.edb.EdbDoc.Attribute)a).getType()==EdbDoc.ATT.HeaderCell)){
				CharSequence value = a.getValue();
				tag = switch(TextUtility.textToNonNullString(value)){
				case "true" -> "th";
				case "false" -> "td";
				default -> {
					System.err.println("ContentPrinter.decide_cellTag: unresolved mode: "+value);
					yield tag;
				}
				};
			}
		}
		return tag;
	}

	/**
	 * Same scan for ListingType: "definition", "unordered" and "ordered" map to dl, ul and ol;
	 * unknown values are reported and leave the default.
	 */
	private String decide_listingTag(jp.ac.ixteria.edb.EdbDoc.Container con,String tag){
		//** att
		for(EdbDoc.AttributeSpi a:con.getAttributes()){
			if((a instanceof jp.ac.ixteria.edb.EdbDoc.Attribute)&&(((jp.ac.ixteria.edb.EdbDoc.Attribute)a).getType()==EdbDoc.ATT.ListingType)){
				CharSequence value = a.getValue();
				tag = switch(TextUtility.textToNonNullString(value)){
				case "definition" -> "dl";
				case "unordered" -> "ul";
				case "ordered" -> "ol";
				default -> {
					System.err.println("ContentPrinter.decide_listingTag: unresolved type: "+value);
					yield tag;
				}
				};
			}
		}
		return tag;
	}

	/**
	 * 属性変換
	 */
	private static List<Attribute> convertAttribute(jp.ac.ixteria.edb.EdbDoc.Attribute ca){
		// Types that only steer element choice or layout produce no HTML attribute here;
		// HeaderCell and ListingType are read by decide_cellTag and decide_listingTag instead.
		List<Attribute> list = new ArrayList<Attribute>();
		switch(ca.getType()){
		case DML:// ignore
		case HeaderCell:
		case TableWidth:
		case TableAlign:
		case CellAlign:
		case ListingType:
			break;
		case TextAlign:
			// One TextAlign attribute can add two styles, horizontal then vertical; BOTH is
			// written as left. LEFT and TOP are passed to the getters as defaults.
			switch(ca.getHorizontalAlign(EdbDoc.ALIGN.LEFT)){
			case LEFT:
			case BOTH:
				list.add(Style.TextAlign_left);
				break;
			case CENTER:
				list.add(Style.TextAlign_center);
				break;
			case RIGHT:
				list.add(Style.TextAlign_right);
				break;
			default:
				break;
			}
			switch(ca.getVerticalAlign(EdbDoc.ALIGN.TOP)){
			case TOP:
				list.add(Style.VerticalAlign_top);
				break;
			case MIDDLE:
				list.add(Style.VerticalAlign_middle);
				break;
			case BOTTOM:
				list.add(Style.VerticalAlign_bottom);
				break;
			default:
				break;
			}
			break;
		case HyperReference:
			// Link targets go through url_encode by way of v_href.
			list.add(Attr.v_href(ca.getValue()));
			break;
		case TextSize:
			String size = TextUtility.textToNonNullString(ca.getValue());
			// Only percentage sizes are kept: "120%" gives font-size:120%, while "12pt" adds
			// nothing.
			if(size.endsWith("%")) list.add(Style.v_fontSize(size));
			break;
		case TextShape:// italic oblique とかの区別があるが・・・
			switch(TextUtility.textToNonNullString(ca.getValue())){
			case "normal":
				list.add(Style.FontStyle_normal);
				break;
			case "italic":
				list.add(Style.FontStyle_italic);
				break;
			case "oblique":
				// oblique is written as italic, matching how enginePrintContent inherits text
				// shape.
				list.add(Style.FontStyle_italic);
				break;
			default:
				break;
			}
			break;
		case TextWeight:// ボールド指定
			switch(TextUtility.textToNonNullString(ca.getValue())){
			case "bold":
				list.add(Style.FontWeight_bold);
				break;
			case "normal":
				list.add(Style.FontWeight_normal);
				break;
			default:
				break;
			}
			break;
		case TextDecoration:// 下線など
			switch(TextUtility.textToNonNullString(ca.getValue())){
			case "none":// 装飾が無くなります（そうでないブラウザでは下線が適用）。
				list.add(Style.TextDecoration_none);
				break;
			case "underline":// 要素に下線が引かれます。
				list.add(Style.TextDecoration_underline);
				break;
			case "overline":// 要素の上に線が引かれます。
				list.add(Style.TextDecoration_overline);
				break;
			case "line-through":// 要素に取り消し線が引かれます。
				list.add(Style.TextDecoration_lineThrough);
				break;
			default:
				break;
			}
			break;
		case ForegroundColor:
			list.add(Style.v_color(ca.getValue()));
			break;
		case BackgroundColor:
			list.add(Style.v_backgroundColor(ca.getValue()));
			break;
		case ItemLabel:
			list.add(Attr.v_value(ca.getValue()));
			break;
		case Source:
			list.add(Attr.v_src(ca.getValue()));
			break;
		case ColSpan:
			// Span counts come from getIntValue and are written as decimal strings.
			list.add(Attr.v_colspan(ca.getIntValue()));
			break;
		case RowSpan:
			list.add(Attr.v_rowspan(ca.getIntValue()));
			break;
		case NoWrap:
			list.add(Style.WhiteSpace_nowrap);
			break;
		default:
			// Unknown types are reported and produce an empty list.
			System.err.println("ContentPrinter.print: unresolved attribute: "+ca.getType());
			break;
		}
		return list;
	}

}
