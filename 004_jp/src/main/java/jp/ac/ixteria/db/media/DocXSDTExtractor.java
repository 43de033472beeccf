/*
 * Reads a .docx file with Apache POI and turns its body XML into a tree of XContent nodes (body,
 * paragraphs, runs, tables, rows, cells, hyperlinks, line breaks), recording every structured
 * document tag (SDT) it meets and indexing them by tag. The constructor drives the whole parse:
 * parseXmlObject sends each XML child to a retrieve or parse helper, the node classes'
 * parseChildren overrides read their property elements first, and an XContext chain carries depth,
 * table counters and vertical-merge state down the recursion. Conversion is a second pass:
 * getEdbDocContent walks the tree and builds EdbDoc containers for Word, HTML or Excel output,
 * shaped by ConvertOption flags. Unexpected elements and properties are reported to the
 * PrintWriter given to the constructor rather than stopping the parse.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtEndPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;

public class DocXSDTExtractor implements Cloneable {
	static{
		// Runs once when the class is initialised, so it has completed before any constructor
		// builds an XWPFDocument.
		ClassUtility.poiXWPFLoader.download();
	}
	/**
	 * Receives every warning and node dump; the constructor flushes it in a finally block, so
	 * messages from a failed parse still come out.
	 */
	PrintWriter err;
	/**
	 * Input path with a trailing ".docx" removed; it is prefixed to every diagnostic line.
	 */
	public String baseName;
	
	HTML.Style cell_border = new HTML.Style("border","1px solid");
	
	/**
	 * Set by the constructor to the same one-line text as headerText; setHeaderText later changes
	 * only headerText.
	 */
	String header = "";
	public String getHeader() {
		return header;
	}
	String orgname = "";
	String headerText = "";
	public String getHeaderText() {
		return headerText;
	}
	public void setHeaderText(String s) {
		headerText = s;
	}
	XWPFDocument xdoc;
	public XWPFDocument getXWPFDocument() { return xdoc; }
	XBody xbody;
	/**
	 * Every SDT in document order, with an outer SDT ahead of the SDTs nested in it, because
	 * parseXmlObject appends an SDT before parsing its content.
	 */
	ArrayList<SDT> l_sdts = new ArrayList<>();
	/**
	 * Filled by the constructor after parsing; each list keeps l_sdts order, so a tag used twice
	 * maps to two entries.
	 */
	private HashMap<String,List<SDT>> m_tag2sdts = new HashMap<>();
	
	public List<SDT> getSDTs(String tag) {
		// A missing tag yields a fresh empty list, so adding to it does not register anything in
		// the index.
		List<SDT> list = m_tag2sdts.get(tag);
		if(list==null) list = new ArrayList<>();
		return list;
	}
	
	public List<SDT> getSDTList() {
		return l_sdts;
	}
	
	
	/**
	 * Shared option instances without text sets; Eliminate_SpecifiedParagraph has no instance here
	 * because it needs a set, passed through the public two-argument constructor.
	 */
	public static ConvertOption Opt_OpenLink_NewWindow 				= new ConvertOption(ConvertOptId.OpenLink_NewWindow);
	public static ConvertOption Opt_Extract_FirstParagraph 			= new ConvertOption(ConvertOptId.Extract_FirstParagraph);
	public static ConvertOption Opt_Ignore_TextIndent 				= new ConvertOption(ConvertOptId.Ignore_TextIndent);
	public static ConvertOption Opt_Omit_TextWeight					= new ConvertOption(ConvertOptId.Omit_TextWeight);
	public static ConvertOption Opt_Omit_FGCBlack					= new ConvertOption(ConvertOptId.Omit_FGCBlack);
	public static ConvertOption Opt_Omit_BGCWhite					= new ConvertOption(ConvertOptId.Omit_BGCWhite);
	public static ConvertOption Opt_Mark_SDTField					= new ConvertOption(ConvertOptId.Mark_SDTField);
	public static ConvertOption Opt_Eliminate_SDTField				= new ConvertOption(ConvertOptId.Eliminate_SDTField);
	public static ConvertOption Opt_Eliminate_EmptyParagraph		= new ConvertOption(ConvertOptId.Eliminate_EmptyParagraph);
	public static ConvertOption Opt_Eliminate_LeadingWhiteSpace		= new ConvertOption(ConvertOptId.Eliminate_LeadingWhiteSpace);

	public enum ConvertOptId {
		OpenLink_NewWindow,
		Extract_FirstParagraph,
		Ignore_TextIndent,
		Omit_TextWeight,
		Omit_FGCBlack,
		Omit_BGCWhite,
		Mark_SDTField,
		Eliminate_SDTField,
		Eliminate_EmptyParagraph,
		Eliminate_SpecifiedParagraph,
		Eliminate_LeadingWhiteSpace,
	}
	
	/**
	 * A flag for getEdbDocContent; only Eliminate_SpecifiedParagraph reads s_texts, as the
	 * paragraph texts to drop.
	 */
	public static class ConvertOption {
		ConvertOptId optId;
		Set<String> s_texts;
		ConvertOption(ConvertOptId id) {
			this.optId = id;
		}
		public ConvertOption(ConvertOptId id, Set<String> set) {
			this.optId = id;
			this.s_texts = set;
		}
	}
	
	/**
	 * Null entries in opts are skipped, so callers may pass null options.
	 */
	private boolean hasOption(ConvertOptId id, ConvertOption ...opts) {
		for(ConvertOption op:opts) {
			if(op!=null && op.optId==id) return true;
		}
		return false;
	}
	/**
	 * Unions the text sets of every matching option; options with a null set add nothing, and no
	 * match gives an empty set.
	 */
	private Set<String> getOptionTextSet(ConvertOptId id, ConvertOption ...opts) {
		Set<String> set = new HashSet<>();
		for(ConvertOption op:opts) {
			if(op!=null && op.optId==id && op.s_texts!=null) set.addAll(op.s_texts);
		}
		return set;
	}
	
	/**
	 * Depends on the constructor having set xbody; the body converts to a plain container holding
	 * the top-level content.
	 */
	public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) { return xbody.getEdbDocContent(media,opts); }
	
	public static enum Convert {
		ToWord,
		ToHTML,
		ToExcel,
	}
	/**
	 * Parsing happens eagerly here; an IOException from opening or reading the file propagates
	 * after err is flushed.
	 */
	public DocXSDTExtractor(File f, PrintWriter err) throws IOException {
		this.err = err;
		try{
			baseName = f.toString();
			if(baseName.endsWith(".docx")) baseName = baseName.substring(0,baseName.length()-".docx".length());
			try(FileInputStream is = new FileInputStream(f)){
				xdoc = new XWPFDocument(is);
				// Each header overwrites headerText, so with several headers only the last one's
				// text survives.
				List<XWPFHeader> headers = xdoc.getHeaderList();
				for(XWPFHeader header:headers) {
					headerText = header.getText();
				}
				headerText = TextUtility.textToOneLine(headerText);
				this.header = headerText;
				
				// The root XContext starts at layer 0 with a 10-point base size, which parseRPr
				// uses to turn run sizes into percentages.
				xbody = new XBody(xdoc.getDocument());
				xbody.parseChildren(new XContext());
			}
			// Runs after parsing because l_sdts is filled during it; an SDT whose tag differs from
			// its alias is reported but still indexed under its tag.
			for(SDT sdt:l_sdts){
				if(!sdt.tag.equals(sdt.alias)){
					err.println("タグ!=タイトル: \"" + sdt.tag + "\"!=\"" + sdt.alias + "\" in " + baseName);
				}
				List<SDT> list = m_tag2sdts.get(sdt.tag);
				if(list==null){
					m_tag2sdts.put(sdt.tag,list = new ArrayList<>());
				}
				list.add(sdt);
			}
		}finally{
			err.flush();
		}
	}

	/**
	 * Per-level parse state. push clones it, so counters changed at a child level do not flow back
	 * to the parent, while the clone shares the parent's m_vMergeCells map because Object.clone
	 * copies references.
	 */
	public class XContext implements Cloneable {
		int layer = 0;
		double textSize_point = 10;
		XContext prev = null;
		XContext push() {
			XContext docxCon = null;
			try{
				docxCon = (XContext) this.clone();
			}catch(CloneNotSupportedException ex){ ex.printStackTrace(err); }
			if(docxCon!=null){
				docxCon.prev = this;
				docxCon.layer = this.layer+1;
			}
			return docxCon;
		}
		/**
		 * Gives the parent context back; callers only reassign their local variable, so the
		 * parent's own fields keep the values they had before the push.
		 */
		XContext pop() {
			return prev;
		}
		
		/**
		 * Maps a cell's position in its row (cell_count) to the cell that started a vertical merge
		 * there, or to null when that position is not merged; parseXmlObject replaces it for each
		 * table.
		 */
		Map<Integer,XCell> m_vMergeCells = new HashMap<>();
		int row_count = 0;
		int cell_count = 0;
		/**
		 * Numbered-list counter; parsePPr reads and increments only the root context's copy.
		 */
		int listi = 0;
	}
	
	/**
	 * Base of the parse tree. Each node keeps its XML object, optional children, its own text and
	 * the formatting read from property elements; makeEdbDocContent turns these into EdbDoc
	 * content, and each subclass's getEdbDocContent picks the container it starts from.
	 */
	public abstract class XContent implements Iterable<XContent>, Cloneable {
		XmlObject xobj;
		XContent(XmlObject o){
			this.xobj = o;
		}
		/**
		 * Shallow clone: the copy shares xobj, l_children and the text builder with the original
		 * until one of those fields is reassigned.
		 */
		XContent duplicate() {
			XContent xcon = null;
			try{
				xcon = (XContent) this.clone();
			}catch(CloneNotSupportedException ex){ ex.printStackTrace(err); }
			return xcon;
		}
		ArrayList<XContent> l_children;
		XContent add(XContent child){
			if(l_children==null) l_children = new ArrayList<>();
			l_children.add(child);
			return this;
		}
		public Iterator<XContent> iterator(){ 
			if(l_children==null) return new ArrayList<XContent>().iterator();
			return l_children.iterator(); 
		}
		public boolean hasChildren(){ return l_children!=null && !l_children.isEmpty(); }
		/**
		 * Default parsing hands every XML child to parseXmlObject with this node as the parent;
		 * subclasses override it to consume their property element first.
		 */
		void parseChildren(XContext xctxt){ parseXmlChildren(xctxt,xobj,this); }
		StringBuilder text = new StringBuilder();
		void addText(CharSequence cseq){
			text.append(cseq);
		}
		String fgc = null;
		void fgc(String c){ fgc = c; }
		String bgc = null;
		void bgc(String c){ bgc = c; }
		boolean underline = false;
		void setUnderline(boolean u){ this.underline = u; }
		boolean lineThrough = false;
		void setLineThrough(boolean u){ this.lineThrough = u; }
		boolean italic = false;
		void setItalic(boolean b){ this.italic = b; }
		boolean bold = false;
		void setBold(boolean b){ this.bold = b; }
		String hAlign = null;
		void 	setHAlign(String ha){ this.hAlign = ha; }
		String vAlign = null;
		void 	setVAlign(String va){ this.vAlign = va; }
		String textIndent = null;
		void  	setTextIndent(String ti){ this.textIndent = ti; }

		String textSize = null;
		void 	setTextSize(String ts){ this.textSize = ts; }
		
		/**
		 * Identical references, including two nulls, are equal; otherwise a1 must pass
		 * TextUtility.textIsValid and equal a2, so an invalid a1 matches only the very same
		 * reference.
		 */
		boolean eqAttr(String a1, String a2){
			if(a1==a2) return true;
			if(TextUtility.textIsValid(a1)) return a1.equals(a2);
			return false;
		}
		/**
		 * Decides whether adjacent runs may be merged into one piece of text; every formatting
		 * field must match.
		 */
		boolean eqAttributes(XContent other){
			if(!eqAttr(this.fgc,other.fgc)) return false;
			if(!eqAttr(this.bgc,other.bgc)) return false;
			if(this.underline!=other.underline) return false;
			if(this.lineThrough!=other.lineThrough) return false;
			if(this.italic  !=other.italic)   return false;
			if(this.bold    !=other.bold)     return false;
			if(!eqAttr(this.hAlign     ,other.hAlign))   return false;
			if(!eqAttr(this.vAlign     ,other.vAlign))   return false;
			if(!eqAttr(this.textIndent ,other.textIndent)) return false;
			if(!eqAttr(this.textSize   ,other.textSize))  return false;
			return true;
		}
		
		/**
		 * Applies this node's text and formatting to con, then appends the converted children.
		 * Text goes in before children, so list prefixes added to a paragraph's own text appear
		 * ahead of its runs.
		 */
		EdbDoc.Container makeEdbDocContent(EdbDoc.Container con, Convert media, ConvertOption ...opts){
			if(TextUtility.textIsValid(text)) con.addText(text);
			
			// With Omit_FGCBlack only "#000000" (exact case) or "black" (any case) is dropped;
			// "#000000" is also what parseRPr sets for an auto colour.
			if(TextUtility.textIsValid(fgc) 
			&& !(hasOption(ConvertOptId.Omit_FGCBlack,opts) && ("#000000".equals(fgc) || "black".equalsIgnoreCase(fgc)))){
				// The container returned by fgc replaces con, so all later attributes and children
				// go to that returned container.
				con = con.fgc(fgc);
			}
			if(TextUtility.textIsValid(bgc) 
			&& !(hasOption(ConvertOptId.Omit_BGCWhite,opts) && ("#ffffff".equals(bgc) || "white".equalsIgnoreCase(bgc)))){
				con = con.bgc(bgc);
			}
			if(underline) {
				con.add(EdbDoc.TextDecoration.Underline);
			}
			if(lineThrough) {
				con.add(EdbDoc.TextDecoration.LineThrough);
			}
			if(italic) {
				con.add(EdbDoc.TextShape.Italic);
			}
			if(bold && !hasOption(ConvertOptId.Omit_TextWeight,opts)) {
				con.add(EdbDoc.TextWeight.Bold);
			}
			if(TextUtility.textIsValid(hAlign)) {
				// Values come from parsePPr; anything else is logged and skipped.
				switch(hAlign){
				case "center": con.add(EdbDoc.TextAlign.Center); break;
				case "left":   con.add(EdbDoc.TextAlign.Left); break;
				case "right":  con.add(EdbDoc.TextAlign.Right); break;
				case "both":   con.add(EdbDoc.TextAlign.Both); break;
				default: err.println("Unknown HAlign: "+hAlign); break;
				}
			}
			if(TextUtility.textIsValid(vAlign)) {
				switch(vAlign){
				case "top":    con.add(EdbDoc.TextAlign.Top); break;
				case "middle": con.add(EdbDoc.TextAlign.Middle); break;
				case "bottom": con.add(EdbDoc.TextAlign.Bottom); break;
				default: err.println("Unknown VAlign: "+vAlign); break;
				}
			}
			if(TextUtility.textIsValid(textIndent) && !hasOption(ConvertOptId.Ignore_TextIndent,opts)) {
				con.add(new HTML.Style("text-indent",textIndent));
			}
			if(TextUtility.textIsValid(textSize)) {
				con.add(new EdbDoc.TextSize(textSize));
			}
			// Adjacent leaf runs (plain XBlocks without children, not superscript or subscript)
			// with equal attributes are fused into one accumulator, giving one piece of output per
			// formatting change. Example: runs "Hel" and "lo", both bold, become one bold "Hello";
			// a following italic run first flushes the bold accumulator and then starts its own.
			if(l_children!=null) {
				XContent acc = null;
				// Leading-whitespace stripping applies only inside a paragraph and only until some
				// accumulated text is valid.
				boolean eliminate_lws = this instanceof XParagraph && hasOption(ConvertOptId.Eliminate_LeadingWhiteSpace,opts);
				for(XContent xcon:l_children) {
					if(xcon instanceof XBlock && !(xcon instanceof XSuperscript) && !(xcon instanceof XSubscript) && !xcon.hasChildren()) {
						if(acc!=null && acc.eqAttributes(xcon)){
							if(eliminate_lws) {
								acc.text.append(xcon.text.toString().replaceAll("^\\h*",""));
							}else {
								acc.text.append(xcon.text);
							}
						}else{
							if(acc!=null) con.add(acc.getEdbDocContent(media,opts));
							// The duplicate needs the new StringBuilder set below, because the
							// clone shares its builder with xcon and appending to it would change
							// the original run's text.
							acc = xcon.duplicate();
							if(eliminate_lws) {
								acc.text = new StringBuilder(xcon.text.toString().replaceAll("^\\h*",""));
							}else {
								acc.text = new StringBuilder(xcon.text);
							}
						}
					}else{
						// A non-leaf child flushes the pending accumulator first so document order
						// is kept.
						if(acc!=null) con.add(acc.getEdbDocContent(media,opts));
						acc = null;
						con.add(xcon.getEdbDocContent(media,opts));
					}
					// Example: runs "  " and "  abc" with equal attributes: the first leaves empty
					// text, the second appends "abc", and from then on later runs keep their
					// leading spaces.
					if(acc!=null && TextUtility.textIsValid(acc.text)) eliminate_lws = false;
					
					// With Extract_FirstParagraph the loop stops after the first paragraph child;
					// the pending accumulator is still flushed below.
					if(xcon instanceof XParagraph && hasOption(ConvertOptId.Extract_FirstParagraph,opts)) break;
				}
				if(acc!=null) con.add(acc.getEdbDocContent(media,opts));
				return con;
			}
			return con;
		}
		public abstract EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts);
		/**
		 * Joins own text with the children's text, putting a newline before a child's text only
		 * when the previous non-empty child was a paragraph, table, row or cell and valid text is
		 * already present. Example: paragraphs "a" and "b" give "a\nb"; runs "x" and "y" give
		 * "xy".
		 */
		public CharSequence getTextContent(){
			StringBuilder sb = new StringBuilder();
			sb.append(text);
			if(l_children!=null){
				boolean ret = false;
				for(XContent xcon:l_children) {
					CharSequence cs = xcon.getTextContent();
					if(TextUtility.textIsValid(cs)) {
						if(TextUtility.textIsValid(sb) && ret) sb.append("\n");
						sb.append(cs);
						if(xcon instanceof XParagraph || xcon instanceof XTable || xcon instanceof XRow || xcon instanceof XCell) { 
							ret = true;
						}else{ 
							ret = false;
						}
					}
				}
			}
			return sb;
		}
		/**
		 * Depth-first search that stops descending at a match, so descendants of a matching node
		 * are not returned separately.
		 */
		public <T extends XContent> List<T> collectContents(Class<T> clas) {
			List<T> list = new ArrayList<>();
			for(XContent xcon:this){
				if(clas.isInstance(xcon)) {
					list.add(clas.cast(xcon));
				}else if(xcon!=null) {
					list.addAll(xcon.collectContents(clas));
				}
			}
			return list;
		}
	}
	
	/**
	 * Root node; converts to a plain container for every medium.
	 */
	public class XBody extends XContent {
		XBody(XmlObject o){ 
			super(o);
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) { return makeEdbDocContent(new EdbDoc.Container(),media,opts); }
	}
	
	public class XTable extends XContent {
		XTable(XmlObject o){
			super(o);
		}
		/**
		 * The context is pushed once per table, so all its rows are parsed on one level that
		 * shares the merge map set up by parseXmlObject.
		 */
		@Override void parseChildren(XContext xctxt){
			xctxt = xctxt.push();
			for(XmlObject o:getChildren(xobj)){
				if(o instanceof CTTblPr){ parseTblPr(xctxt,(CTTblPr)o,this); continue; }
				parseXmlObject(xctxt,xobj,o,this);
			}
			xctxt = xctxt.pop();
		}
		/**
		 * Excel output gets a plain container; other media get a full-width table.
		 */
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			switch(media){
			case ToExcel:
				return makeEdbDocContent(new EdbDoc.Container(),media,opts);
			default:
				return makeEdbDocContent(EdbDoc.createTable(HTML.Attr.Width_p100),media,opts);
			}
		}
	}
	public class XRow extends XContent {
		XRow(XmlObject o){
			super(o);
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			switch(media){
			case ToExcel:
				return makeEdbDocContent(new EdbDoc.Container(),media,opts);
			default:
				return makeEdbDocContent(EdbDoc.createTableRow(),media,opts);
			}
		}
	}
	/**
	 * rowspan grows as continuation cells in later rows are found; colspan is taken from gridSpan.
	 */
	public class XCell extends XContent {
		XCell(XmlObject o){
			super(o);
		}
		int rowspan=1;int colspan=1;
		void incrementRowSpan(){
			rowspan++;
		}
		void setColSpan(int cols){ colspan = cols; }
		public int getRowSpan(){ return rowspan; }
		@Override void parseChildren(XContext xctxt){
			xctxt = xctxt.push();
			for(XmlObject o:getChildren(xobj)){
				if(o instanceof CTTcPr){ parseTcPr(xctxt,(CTTcPr)o,this); continue; }
				parseXmlObject(xctxt,xobj,o,this);
			}
			xctxt = xctxt.pop();
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			switch(media){
			case ToExcel:
				return makeEdbDocContent(new EdbDoc.Container(),media,opts);
			default:
				// Each Word or HTML cell gets a 1px border and a minimum width of 10em.
				return makeEdbDocContent(EdbDoc.createCell(rowspan,colspan,cell_border,new HTML.Style("min-width","10em")),media,opts);
			}
		}
	}
	/**
	 * Line-break node; it carries no text, so it adds nothing to getTextContent.
	 */
	public class XNewLine extends XContent {
		XNewLine(XmlObject o){
			super(o);
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			EdbDoc.Container con = new EdbDoc.Container();
			con.add(EdbDoc.Text.NewLine);
			return con;
		}
	}
	public class XParagraph extends XContent {
		XParagraph(XmlObject o){
			super(o);
		}
		@Override void parseChildren(XContext xctxt){
			xctxt = xctxt.push();
			for(XmlObject o:getChildren(xobj)){
				if(o instanceof CTPPr){ parsePPr(xctxt,(CTPPr)o,this); continue; }
				parseXmlObject(xctxt,xobj,o,this);
			}
			xctxt = xctxt.pop();
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			// The emptiness test uses the text content after TextUtility.textToOneLine, so a
			// paragraph holding only a line break counts as empty.
			if(hasOption(ConvertOptId.Eliminate_EmptyParagraph,opts)) {
				CharSequence cseq = getTextContent();
				cseq = TextUtility.textToOneLine(cseq);
				if(!TextUtility.textIsValid(cseq)) return new EdbDoc.Container();
			}
			if(hasOption(ConvertOptId.Eliminate_SpecifiedParagraph,opts)) {
				Set<String> s_eliminates = getOptionTextSet(ConvertOptId.Eliminate_SpecifiedParagraph,opts);
				CharSequence cseq = getTextContent();
				// A paragraph is dropped when its exact text, or its text with leading and
				// trailing horizontal whitespace removed, is in the set. Example: with set
				// {"End"}, a paragraph "  End " is dropped through the trimmed form.
				if((TextUtility.textIsValid(cseq) && s_eliminates.contains(cseq.toString())) || s_eliminates.contains(trimWideChars(cseq))) {
					return new EdbDoc.Container();
				}
			}
			// A plain container instead of a paragraph lets the first paragraph's content be
			// embedded inline.
			if(hasOption(ConvertOptId.Extract_FirstParagraph,opts)) return makeEdbDocContent(new EdbDoc.Container(),media,opts);
			return makeEdbDocContent(EdbDoc.createParagraph(),media,opts);
		}
		
	}
	/**
	 * Java's \h class covers space, tab, no-break space and the ideographic space among others, so
	 * full-width spaces are trimmed as well; invalid input gives "".
	 */
	private static String trimWideChars(CharSequence cs){
		if(!TextUtility.textIsValid(cs)) return "";
		return cs.toString().replaceAll("^\\h*","").replaceAll("\\h*$","");
	}
	
	/**
	 * A run or other wrapper, including SDT and SDT-content elements; sdtTag is set only on the
	 * block created for an SDT element itself.
	 */
	public class XBlock extends XContent {
		String sdtTag = null;
		XBlock(XmlObject o){
			super(o);
		}
		@Override void parseChildren(XContext xctxt){
			xctxt = xctxt.push();
			for(XmlObject o:getChildren(xobj)){
				if(o instanceof CTRPr){ parseRPr(xctxt,(CTRPr)o,this); continue; }
				parseXmlObject(xctxt,xobj,o,this);
			}
			xctxt = xctxt.pop();
		}
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			switch(media){
			case ToHTML:
				{
					EdbDoc.Container con = makeEdbDocContent(new EdbDoc.Container(),media,opts);
					if(TextUtility.textIsValid(sdtTag)){
						// Elimination is checked before marking, so it wins when both options are
						// given.
						if(hasOption(ConvertOptId.Eliminate_SDTField,opts)) {
							return new EdbDoc.Container();
						}
						if(hasOption(ConvertOptId.Mark_SDTField,opts)) {
							// A marked field becomes a one-cell, full-width table with a dashed
							// green border, a light green background and the tag as its title.
							con = EdbDoc.createTable(new HTML.Style("border","1px dashed green"),HTML.Attr.Width_p100,HTML.Attr.v_title(sdtTag))
						.bgc("#f0fff0")
						.add(EdbDoc.createTableRow().add(EdbDoc.createCell(con)));
						}
					}
					return con;
				}
			default:
				return makeEdbDocContent(new EdbDoc.Container(),media,opts);
			}
		}
	}
	/**
	 * Superscript and subscript runs are kept apart from neighbouring runs because
	 * makeEdbDocContent leaves them out of the accumulator; their conversion ignores the medium
	 * and the SDT options.
	 */
	public class XSuperscript extends XBlock {
		XSuperscript(XmlObject o) { super(o); }
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			return makeEdbDocContent(new EdbDoc.Container(EdbDoc.CT.Superscript),media,opts);
		}
	}
	public class XSubscript extends XBlock {
		XSubscript(XmlObject o) { super(o); }
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			return makeEdbDocContent(new EdbDoc.Container(EdbDoc.CT.Subscript),media,opts);
		}
	}
	
	public class XHyperlink extends XBlock {
		String url = null;
		XHyperlink(XmlObject o){
			super(o);
		}
		/**
		 * url stays null when the relationship id is absent or not found, and the link is then
		 * built with that null.
		 */
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			boolean openNewWindow = hasOption(ConvertOptId.OpenLink_NewWindow,opts);
			return makeEdbDocContent(new EdbDoc.Container(),media,opts).linkTo(url,openNewWindow?HTML.Attr.Target_blank:null);
		}
	}

	<V> V Get(IsSet set, GetX<V> get, V dv){ if(!set.isSet()) return dv; return get.get(); }
	/**
	 * Get calls the getter only when this isSet test passes and otherwise returns the default, so
	 * absent XML elements are not read; Unset below calls the unset action under the same test.
	 */
	@FunctionalInterface interface IsSet { boolean isSet(); }
	@FunctionalInterface interface GetX<V> { V get(); }
	void Unset(IsSet set, UnsetX unset){ if(!set.isSet()) return; unset.unset(); }
	@FunctionalInterface interface UnsetX { void unset(); }
	
	
	/**
	 * Half-points to points: a value of 21 gives 10.5. A missing element or value gives dv.
	 */
	double hps2value(CTHpsMeasure hps, double dv){
		if(hps==null) return dv;
		BigInteger bi = hps.getVal();
		if(bi==null) return dv;
		return bi.intValue()/2.0;
	}
	/**
	 * Twentieths of a point to points: 240 gives 12.0. A missing element or value gives dv.
	 */
	double twips2value(CTTwipsMeasure hps, double dv){
		if(hps==null) return dv;
		BigInteger bi = hps.getVal();
		if(bi==null) return dv;
		return bi.intValue()/20.0;
	}
	
	/**
	 * A paragraph with no children gets an XNewLine, so an empty paragraph still yields a line
	 * break in the output.
	 */
	XParagraph retrieveParagraph(XContext xctxt, XmlObject o) {
		XParagraph p = new XParagraph(o);
		p.parseChildren(xctxt);
		if(!p.hasChildren()) p.add(new XNewLine(o));
		return p;
	}	
	
	/**
	 * The relationship id is resolved through the document's hyperlink table before the link's
	 * runs are parsed.
	 */
	XHyperlink retrieveHyperlink(XContext xctxt, XmlObject o) {
		XHyperlink l = new XHyperlink(o);
		if(o instanceof CTHyperlink) {
			CTHyperlink link = (CTHyperlink)o;
			String id = Get(link::isSetId,link::getId,null);
			if(TextUtility.textIsValid(id)) {
				XWPFHyperlink hlink = xdoc.getHyperlinkByID(id);
				if(hlink!=null) l.url = hlink.getURL();
			}
		}
		l.parseChildren(xctxt);
		return l;
	}	

	/**
	 * Only a run with vertAlign set can pick a subclass; any value not matched below leaves block
	 * null, and the fallback then makes a plain XBlock.
	 */
	XBlock retrieveBlock(XContext xctxt, XmlObject o) {
		XBlock block = null;
		if(o instanceof CTR) {
			CTR ctr = (CTR)o;
			CTRPr rpr = Get(ctr::isSetRPr,ctr::getRPr,null);
			if(rpr!=null) {
				CTVerticalAlignRun va = Get(rpr::isSetVertAlign,rpr::getVertAlign,null);
				if(va!=null) {
					// 1: baseline, 2: superscript, 3: subscript
					switch(va.getVal().intValue()) {
					case 1: block = new XBlock(o); break;
					case 2: block = new XSuperscript(o); break;
					case 3: block = new XSubscript(o); break;
					}
				}
			}
		}
		if(block==null) {
			block = new XBlock(o);
		}
		block.parseChildren(xctxt);
		return block;
	}
	
	/**
	 * Returns direct element children in document order via an XmlCursor, which is disposed before
	 * returning; null gives an empty list.
	 */
	List<XmlObject> getChildren(XmlObject xobj){
		ArrayList<XmlObject> list = new ArrayList<>();
		if(xobj==null) return list;
		XmlCursor cursor = xobj.newCursor();
		cursor.selectPath("./*");
		while(cursor.toNextSelection()){
			list.add(cursor.getObject());
		}
		cursor.dispose();
		return list;
	}
	
	/**
	 * Reports each child whose qualified name is not in s_ignores; it reads no values, it only
	 * flags property elements the parser does not interpret.
	 */
	void checkChildren(XmlObject xobj, Set<String> s_ignores, int layer){
		if(xobj==null) return;
		for(XmlObject o:getChildren(xobj)){
			if(s_ignores.contains(o.getDomNode().getNodeName())) continue;
			printNodeInfo(xobj,o,layer);
		}
	}
	
	
	/**
	 * Masks each byte to 0..255 before shifting; bytes (-1, 0, 16) give "ff0010".
	 */
	static String rgb2hexString(byte r, byte g, byte b){
		return String.format("%06x", ((r&0xff)<<16) | ((g&0xff)<<8) | (b&0xff));
	}
	
	/**
	 * Only a fill that POI returns as a three-byte array sets the background; any other fill
	 * leaves bgc unchanged. parseRPr calls this after the highlight, so shading replaces a
	 * highlight colour.
	 */
	void parseShd(XContext xctxt, CTShd shd, XContent xcontent){
		if(shd==null || !shd.isSetFill()) return;
		{
			byte[] bytes = new byte[1];
			Class clas = bytes.getClass();
			Object o = shd.getFill();
			if(clas.isInstance(o)){
				bytes = (byte[])o;
				if(bytes.length==3
				){
					xcontent.bgc("#"+rgb2hexString(bytes[0],bytes[1],bytes[2]));
				}
			}
		}
	}
	
	/**
	 * Copies indent, justification, style and numbering into the paragraph, then checks paragraph
	 * run properties and reports unhandled property children.
	 */
	void parsePPr(XContext xctxt, CTPPr pr, XParagraph xparagraph){
		if(pr==null) return;
		
		// Any paragraph with a pPr gets a text indent, "0em" unless ind yields a positive sum.
		String textIndent = "0em";
		{
			CTInd ind = Get(pr::isSetInd,pr::getInd,null);
			if(ind!=null){
				int indent100 = 0;
				BigInteger lc = Get(ind::isSetLeftChars,ind::getLeftChars,null);
				if(lc!=null) indent100 += lc.intValue();
				BigInteger flc = Get(ind::isSetFirstLineChars,ind::getFirstLineChars,null);
				if(flc!=null) indent100 += flc.intValue();
				if(indent100>0) textIndent = TextUtility.textFromReal(1,indent100/100.0)+"em";
			}
			xparagraph.setTextIndent(textIndent);
		}
		
		{
			CTJc jc = Get(pr::isSetJc,pr::getJc,null);
			if(jc!=null) {
				switch(jc.getVal().intValue()){
				case 1: xparagraph.setHAlign("left"); break;
				case 2: xparagraph.setHAlign("center"); break;
				case 3: xparagraph.setHAlign("right"); break;
				case 4: xparagraph.setHAlign("both"); break;
				}
			}
		}
		
		{
			CTString pStyle = Get(pr::isSetPStyle,pr::getPStyle,null);
			// This style value overrides the indent computed above with "0em".
			if(pStyle!=null && pStyle.getVal().equals("af")){
				xparagraph.setTextIndent("0em");
			}
		}
		
		{
			CTNumPr numPr = Get(pr::isSetNumPr,pr::getNumPr,null);
			if(numPr!=null){
				CTDecimalNumber numId = Get(numPr::isSetNumId,numPr::getNumId,null);
				if(numId!=null){
					int id = numId.getVal().intValue();
					switch(id){
					// The prefix goes into the paragraph's own text, which makeEdbDocContent emits
					// ahead of the runs; unlisted ids add nothing and are logged.
					case 11:  xparagraph.addText("●\t"); break;
					case 10:  xparagraph.addText("■　"); break;
					case 12:  xparagraph.addText("■　"); break;
					// Numbering counts up across the whole parse context and is never reset. The
					// counter is kept in the root context, so it continues across all context
					// levels.
					case 13:  {
						XContext root = xctxt;
						while(root.prev!=null) root = root.prev;
						xparagraph.addText((++root.listi)+".　");
					} break;
					case 16:  xparagraph.addText("●\t"); break;
					case 17:  xparagraph.addText("●\t"); break;
					case 18:  xparagraph.addText("●\t"); break;
					case 19:  xparagraph.addText("●\t"); break;
					case 21:  xparagraph.addText("●\t"); break;
					default:
						err.println("DocXSDTExtractor.parsePPr: unknown numId="+id);
						break;
					}
				}
			}
		}
		
		// Paragraph-level run properties are only checked for unexpected children; no formatting
		// is taken from them.
		parseParaRPr(xctxt,Get(pr::isSetRPr,pr::getRPr,null),xparagraph);
		
		checkChildren(pr,new HashSet<String>(Arrays.asList(
"w:ind",
"w:jc",
"w:pStyle",
"w:numPr",
"w:rPr",
"w:tabs",
"w:widowControl",
"w:adjustRightInd",
"w:spacing",
"w:autoSpaceDE",
"w:autoSpaceDN",
"w:snapToGrid",
"w:shd",
"w:overflowPunct",
"w:textAlignment",
"w:suppressAutoHyphens"
)),xctxt.layer+1);
	}
	
	/**
	 * Sets strike, italic, bold, colour, underline, size, highlight and shading on the block.
	 * Order matters only for bgc, where shading read last replaces the highlight.
	 */
	void parseRPr(XContext xctxt, CTRPr pr, XBlock xblock){
		if(pr==null) return;

		{
			if(pr.isSetStrike() /* strike */) {
				xblock.setLineThrough(true);
			}
		}
		{
			if(pr.isSetI() || pr.isSetICs() /* i:italic */) {
				xblock.setItalic(true);
			}
		}
		{
			if(pr.isSetB() /* b:bold */) {
				xblock.setBold(true);
			}
		}
		
		{
			CTColor ctc = Get(pr::isSetColor,pr::getColor,null);
			if(ctc!=null){
				String c = ctc.xgetVal().getStringValue();
				if(TextUtility.textIsValid(c)){
					// An auto colour becomes black so that Omit_FGCBlack can drop it.
					if(c.equals("auto")) c = "000000";
					xblock.fgc("#"+c);
				}
			}
		}
		{
			CTUnderline ul = Get(pr::isSetU,pr::getU,null);
			if(ul!=null){
				xblock.setUnderline(true);
			}
			// w:u
		}
		
		{
			CTHpsMeasure hps = Get(pr::isSetSz,pr::getSz,null);
			// Falls back to the complex-script size when sz is absent.
			if(hps==null) hps = Get(pr::isSetSzCs,pr::getSzCs,hps);
			if(hps!=null){
				double sz = hps2value(hps,0);
				if(sz>0){
					// Size relative to the context's textSize_point, truncated: w:sz 24 is 12pt,
					// 12/10*100 = 120, giving "120%"; w:sz 21 gives "105%".
					xblock.setTextSize((int)(sz/xctxt.textSize_point*100)+"%");
				}
			}
		}
		
		{
			CTHighlight hl = Get(pr::isSetHighlight,pr::getHighlight,null);
			if(hl!=null) {
				String bgc = null;
				// Maps the highlight code to a CSS colour; 17 sets nothing and unknown codes are
				// logged.
				switch(hl.getVal().intValue()){
				case 1: bgc = "black"; break;
				case 2: bgc = "blue"; break;
				case 3: bgc = "cyan"; break;
				case 4: bgc = "green"; break;
				case 5: bgc = "magenta"; break;
				case 6: bgc = "red"; break;
				case 7: bgc = "yellow"; break;
				case 8: bgc = "white"; break;
				case 9: bgc = "#000080"; break;
				case 10: bgc = "#008080"; break;
				case 11: bgc = "#008000"; break;
				case 12: bgc = "#804000"; break;
				case 13: bgc = "red"; break;
				case 14: bgc = "#808000"; break;
				case 15: bgc = "#404040"; break;
				case 16: bgc = "#c0c0c0"; break;
				case 17: bgc = null; break; // none
				default: 
					err.println("Unknown Highlight Color: "+hl.getVal().intValue());
					break;
				}
				if(TextUtility.textIsValid(bgc)) xblock.bgc(bgc);
			}
		}

		parseShd(xctxt,Get(pr::isSetShd,pr::getShd,null),xblock);
		
		checkChildren(pr,new HashSet<String>(Arrays.asList(
"w:strike",
"w:b",
"w:bCs",
"w:i",
"w:iCs",
"w:color",

"w:sz",   // Font size
"w:szCs", // Font size (complex script)
"w:rFonts",
"w:vertAlign", // superscript | subscript | baseline
"w:noProof",
"w:kern",
"w:lang",
"w:highlight",
"w:rStyle",
"w:shd",
"w:bdr",
"w:rPrChange",

"w:u",
"w:w"
)),xctxt.layer+1);
	}

	void parseParaRPr(XContext xctxt, CTParaRPr pr, XParagraph xparagraph){
		if(pr==null) return;
		checkChildren(pr,new HashSet<String>(Arrays.asList(
"w:strike",
"w:b",
"w:bCs",
"w:i",
"w:iCs",
"w:color",

"w:sz",   // Font size
"w:szCs", // Font size (complex script)
"w:rFonts",
"w:vertAlign", // superscript | subscript | baseline
"w:kern",
"w:lang",
"w:shd",
"w:bdr",
"w:highlight",
"w:rStyle",

"w:u",
"w:w"
)),xctxt.layer+1);
	}

	/**
	 * Reads vertical alignment and shading; codes other than 1, 2 and 4 leave vAlign unset. Merge
	 * and span are read in parseXmlObject instead.
	 */
	void parseTcPr(XContext xctxt, CTTcPr pr, XCell xcell){
		if(pr==null) return;
		
		{
			CTVerticalJc vjc = Get(pr::isSetVAlign,pr::getVAlign,null);
			if(vjc!=null){ 
				switch(vjc.getVal().intValue()){
				case 1: xcell.setVAlign("top"); break;
				case 2: xcell.setVAlign("middle"); break;
				case 4: xcell.setVAlign("bottom"); break;
				}
			}
		}
		
		parseShd(xctxt,Get(pr::isSetShd,pr::getShd,null),xcell);
		
		checkChildren(pr,new HashSet<String>(Arrays.asList(
"w:vAlign",
"w:gridSpan",
"w:vMerge",
"w:tcW",
"w:tcBorders",
"w:shd"
)),xctxt.layer+1);
	}
	
	/**
	 * Table properties are not applied; only unexpected children are reported.
	 */
	void parseTblPr(XContext xctxt, CTTblPr pr, XTable xtable){
		if(pr==null) return;
		checkChildren(pr,new HashSet<String>(Arrays.asList(
"w:tblLayout",
"w:tblStyle",
"w:tblW",
"w:tblBorders",
"w:tblInd",
"w:tblCellMar",
"w:tblLook"
)),xctxt.layer+1);
	}
	
	/**
	 * Handles one XML child, first by bean type, then by qualified name. The order matters: SDT
	 * checks come before the paragraph and run checks, and "w:t" text is taken before the generic
	 * switch. Elements with no case are logged and their children parsed into the same parent.
	 */
	void parseXmlObject(XContext xctxt, XmlObject parent, XmlObject o, XContent xcontent){
		String name = o.getDomNode().getNodeName();
		if(o instanceof CTBody){ 
			xcontent.add(retrieveBlock(xctxt,o));
			return; 
		}
		
		// The block built from the SDT element, not the SDT itself, goes into the tree; the SDT
		// keeps it as its content. sdtTag is copied after collectText because the tag is read
		// there.
		if(o instanceof CTSdtBlock || o instanceof CTSdtRun || o instanceof CTSdtRow || o instanceof CTSdtCell){
			SDT sdt = new SDT(o);
			l_sdts.add(sdt);
			XBlock block;
			xcontent.add(sdt.setContent(block=retrieveBlock(xctxt,o)));
			sdt.collectText(xctxt,o,true);
			block.sdtTag = sdt.getTag();
			return;
		}
		if(o instanceof CTSdtContentBlock || o instanceof CTSdtContentRun || o instanceof CTSdtContentRow || o instanceof CTSdtContentCell){
			xcontent.add(retrieveBlock(xctxt,o));
			return;
		}
		
		if(o instanceof CTP){ 
			xcontent.add(retrieveParagraph(xctxt,o));
			return; 
		}
		// Deleted text (w:del) is dropped; other tracked changes such as insertions are flattened
		// into the current parent.
		if(o instanceof CTRunTrackChange){
			if(!name.equals("w:del")) {
				parseXmlChildren(xctxt,o,xcontent);
			}
			return;
		}
		if(o instanceof CTR){ 
			xcontent.add(retrieveBlock(xctxt,o));
			return; 
		}
		if(o instanceof CTHyperlink){ 
			xcontent.add(retrieveHyperlink(xctxt,o));
			return; 
		}
		
		// Row counter and merge map are reset on the current context before XTable pushes, so the
		// table's levels share the new map; it is cleared once the table is done.
		if(o instanceof CTTbl){ 
			xctxt.row_count = 0;
			xctxt.m_vMergeCells = new HashMap<>();
			XTable tbl = new XTable((CTTbl)o);
			tbl.parseChildren(xctxt);
			xcontent.add(tbl);
			xctxt.m_vMergeCells.clear();
			return;
		}
		if(o instanceof CTTblPr){ return; }
		// cell_count is reset here, and the cells are parsed one level down, where
		// parseXmlChildren pushes once for the row, so all cells of a row count on that same
		// level.
		if(o instanceof CTRow){ 
			xctxt.cell_count = 0;
			XRow tr = new XRow((CTRow)o);
			tr.parseChildren(xctxt);
			xcontent.add(tr);
			xctxt.row_count++;
			return; 
		}
		// Vertical merge example: row 0 column 1 has a vMerge restart, storing cell A at key 1;
		// row 1 column 1 has vMerge without that value, so A's rowspan becomes 2 and the new cell
		// is parsed but not added; row 2 without vMerge stores null at key 1, ending the merge.
		if(o instanceof CTTc){ 
			XCell cell = new XCell((CTTc)o);
			{
				CTTc tc = (CTTc) o;
				XCell vCell = null;
				CTTcPr tcpr = Get(tc::isSetTcPr,tc::getTcPr,null);
				if(tcpr!=null){
					CTVMerge vm = Get(tcpr::isSetVMerge,tcpr::getVMerge,null);
					// 2: restart of a vertical merge
					if(vm!=null && vm.isSetVal() && vm.getVal().intValue()==2){
						vCell = cell;
					}else if(vm!=null && (vCell=xctxt.m_vMergeCells.get(xctxt.cell_count))!=null){
						vCell.incrementRowSpan();
					}
					CTDecimalNumber span = Get(tcpr::isSetGridSpan,tcpr::getGridSpan,null);
					if(span!=null){
						int cols = 1;
						BigInteger bi = span.getVal();
						if(bi!=null) cols = bi.intValue();
						cell.setColSpan(cols);
					}
				}
				// The key is the cell's index among the row's tc elements, not its grid column, so
				// a gridSpan does not shift later keys.
				xctxt.m_vMergeCells.put(xctxt.cell_count,vCell);
				cell.parseChildren(xctxt);
				// Continuation cells stay out of the tree, yet their content is still parsed and
				// any SDTs in them are recorded.
				if(vCell==null || vCell==cell) xcontent.add(cell);
			}
			xctxt.cell_count++;
			return; 
		}
		// Reached when a cell property element appears outside XCell.parseChildren; it is logged
		// and ignored.
		if(o instanceof CTTcPr){ 
			printNodeInfo(parent,o,xctxt.layer);
			return; 
		}
		
		if(o instanceof CTSdtPr || o instanceof CTSdtEndPr){
			return;
		}
		if(o instanceof CTPPr){
			printNodeInfo(parent,o,xctxt.layer);
			return;
		}
		if(o instanceof CTRPr){
			printNodeInfo(parent,o,xctxt.layer);
			return;
		}
		if(o instanceof CTBr){
			xcontent.add(new XNewLine(o));
			return;
		}
		
		if(o instanceof CTSectPr){
			return;
		}
		
		// Text is appended to the current node's own text.
		if("w:t".equals(name) && o instanceof CTText){
			xcontent.addText(((CTText)o).getStringValue());
			parseXmlChildren(xctxt,o,xcontent);
			return;
		}
		if("w:t".equals(name) && o instanceof SimpleValue){
			xcontent.addText(((SimpleValue)o).getStringValue());
			parseXmlChildren(xctxt,o,xcontent);
			return;
		}

		switch(name){
		case "w:p": xcontent.add(retrieveParagraph(xctxt,o)); break;
		case "w:r": xcontent.add(retrieveBlock(xctxt,o)); break;
		case "wp:anchor":
			break;
		
		case "w:t":  // always handled by paired objects
			if(o instanceof CTText){
				xcontent.addText(((CTText)o).getStringValue());
			}else if(o instanceof SimpleValue){
				xcontent.addText(((SimpleValue)o).getStringValue());
			}
			parseXmlChildren(xctxt,o,xcontent);
			break;
		
		case "w:pPr":   // always handled by paired objects
		case "w:trPr":  // always handled by paired objects
		case "w:color": // always handled by paired objects
		case "w:sz":    // always handled by paired objects
		case "w:szCs":  // always handled by paired objects
		case "w:b":     // always handled by paired objects
		case "w:bCs":   // always handled by paired objects
		case "w:i":     // always handled by paired objects
		case "w:iCs":   // always handled by paired objects
			break;
		case "w:rPr":   // always handled by paired objects
		case "w:commentRangeStart":
		case "w:commentRangeEnd":
		case "w:commentReference":
		case "v:shapetype":
		case "v:shape":
		case "w:proofErr":
		case "w:tblGrid":
		case "w:lastRenderedPageBreak": break;
			
		case "mc:AlternateContent":
		case "mc:Fallback":
		case "w:pict":
		case "v:rect":
		case "v:stroke":
		case "w:bookmarkStart":
		case "w:bookmarkEnd":
		case "w:txbxContent":
		case "w:customXmlInsRangeStart":
		case "w:customXmlInsRangeEnd":
			parseXmlChildren(xctxt,o,xcontent);
			break;

		// Text boxes and drawings are wrapped in a one-row, one-cell table so their content stays
		// a separate block; the cell's children are parsed directly, without parseTcPr.
		case "v:textbox":
			{
				XCell cell = new XCell(o);
				parseXmlChildren(xctxt,o,cell);
				xcontent.add(new XTable(o).add(new XRow(o).add(cell)));
			}
			break;
		case "w:drawing":
			{
				XCell cell = new XCell(o);
				parseXmlChildren(xctxt,o,cell);
				xcontent.add(new XTable(o).add(new XRow(o).add(cell)));
			}
			break;
		default: 
			// Elements with these prefixes are skipped silently together with everything under
			// them.
			if(
			  name.startsWith("w10:")
			||name.startsWith("wp14:")
			||name.startsWith("mc:Choice")
			){
			
			}else{
				printNodeInfo(parent,o,xctxt.layer);
				parseXmlChildren(xctxt,o,xcontent);
			}
		}
	}
	/**
	 * Pushing raises the layer used to indent diagnostics and keeps counter changes made by the
	 * children from reaching this level.
	 */
	void parseXmlChildren(XContext xctxt, XmlObject xobj, XContent xcontent){
		if(xobj==null) return;
		xctxt = xctxt.push();
		for(XmlObject o:getChildren(xobj)){
			parseXmlObject(xctxt,xobj,o,xcontent);
		}
		xctxt = xctxt.pop();
	}
	
	/**
	 * Record for one structured document tag: alias, tag, nested tags and plain text gathered by
	 * collectText, plus the parsed content block. Its getTextContent returns that gathered text
	 * instead of walking children, since parsing adds no children to it.
	 */
	public class SDT extends XContent {
		SDT(XmlObject o){
			super(o);
		}
		String alias = "";
		public String getAlias(){ return alias; }
		String tag = "";
		/**
		 * Tags found while pickupTag is true after the first tag was already set.
		 */
		private List<String> l_tag_nested = null;
		public List<String> nestedTags(){
			if(l_tag_nested!=null) return l_tag_nested; 
			return new ArrayList<>(); 
		}
		public String getTag(){ return tag; }
		StringBuilder text_content = new StringBuilder();
		public CharSequence getTextContent(){ return text_content; }
		XContent xcontent;
		public XContent getContent(){ return xcontent; }
		XContent setContent(XContent xcon){
			this.xcontent = xcon;
			return xcon;
		}
		/**
		 * Needs setContent to have been called, which parseXmlObject does right after creating the
		 * SDT.
		 */
		public EdbDoc.Container getEdbDocContent(Convert media, ConvertOption ...opts) {
			return xcontent.getEdbDocContent(media,opts);
		}
		/**
		 * Walks the raw XML rather than the parsed tree. pickupTag is true only at this SDT's own
		 * level; nested SDT and SDT-content elements are walked with false, so their text joins
		 * this SDT but their alias and tag are ignored.
		 */
		void collectText(XContext xctxt, XmlObject xobj, boolean pickupTag){
			if(xobj==null) return;
			xctxt = xctxt.push();
			for(XmlObject o:getChildren(xobj)){
				if(o instanceof CTSdtBlock || o instanceof CTSdtRun || o instanceof CTSdtRow || o instanceof CTSdtCell
				|| o instanceof CTSdtContentBlock || o instanceof CTSdtContentRun || o instanceof CTSdtContentRow || o instanceof CTSdtContentCell
				){
					collectText(xctxt,o,false);
					continue;
				}
				String name = o.getDomNode().getNodeName();
				switch(name){
				case "w:p": 
					// A newline separates paragraphs once some text exists, so the first paragraph
					// gets no leading newline.
					if(TextUtility.textIsValid(text_content)) text_content.append("\n");
					collectText(xctxt,o,pickupTag);
					break;
				case "w:tbl": 
				case "w:tr":  
				case "w:tc":  
				case "w:r": 
				case "w:hyperlink":
				case "w:ins":
				case "w:sdtPr": 
					collectText(xctxt,o,pickupTag);
					break;
				case "w:customXmlInsRangeStart":
				case "w:customXmlInsRangeEnd":
					collectText(xctxt,o,pickupTag);
					break;
				case "w:bookmarkStart":
				case "w:bookmarkEnd":
					collectText(xctxt,o,pickupTag);
					break;
				// Deleted text is left out, as in the tree parse.
				case "w:del":
					break;
				case "w:alias":
					if(pickupTag && o instanceof CTString) {
						// The first alias is kept; a later one only produces a warning.
						if(TextUtility.textIsValid(alias)) { 
							printWarning("Nested Alias: "+alias+" -> "+getStringValue((CTString)o,null));
							continue;
						}
						alias = getStringValue((CTString)o,null);
					}
					break;
				case "w:tag":
					if(pickupTag && o instanceof CTString) {
						if(TextUtility.textIsValid(tag)) { 
							String ntag = getStringValue((CTString)o,null);
							printWarning("Nested Tag: "+tag+" -> "+ntag);
							if(l_tag_nested==null) {
								l_tag_nested = new ArrayList<>();
							}
							l_tag_nested.add(ntag);
							continue;
						}
						tag = getStringValue((CTString)o,null);
					}
					break;
				case "w:sdtEndPr": break;
				case "w:id":           break;
				case "w:placeholder":  break;
				case "w:showingPlcHdr": break;
				
				case "w:pPr":
				case "w:rPr":    break;
				// Only text that POI returns as CTText is collected.
				case "w:t":    if(o instanceof CTText) text_content.append(getTextValue((CTText)o,""));     break;
				// Line breaks add nothing here, so text on either side of a w:br is joined
				// directly.
				case "w:br":   break;
				
				case "w:tblPr": break;
				case "w:tblGrid": break;
				case "w:trPr": break;
				case "w:tcPr": break;
				case "w:proofErr":            break;
				case "w:lastRenderedPageBreak": break;
				// Unknown elements are logged and walked, so their text is still collected.
				default: 
					printNodeInfo(xobj,o,xctxt.layer);
					collectText(xctxt,o,pickupTag);
				}
			}
			xctxt = xctxt.pop();
		}
	}
	private static String getTextValue(CTText s, String dv){ if(s==null) return dv; return s.getStringValue(); }
	private static String getStringValue(CTString s, String dv){ if(s==null) return dv; return s.getVal(); }
	
	/**
	 * One line per node: base name, two spaces per layer, then the parent name, the child name and
	 * the child's XML bean class.
	 */
	private void printNodeInfo(XmlObject p, XmlObject o, int layer){
		StringBuilder sb = new StringBuilder();
		if(TextUtility.textIsValid(baseName)){ sb.append(baseName); }
		for(int i=0;i<layer;i++) sb.append("  ");
		sb.append(p.getDomNode().getNodeName()+" . "+o.getDomNode().getNodeName() + " " + o.getClass().getName());
		err.println(sb.toString());
	}
	private void printWarning(String message){
		StringBuilder sb = new StringBuilder();
		if(TextUtility.textIsValid(baseName)){ sb.append(baseName); }
		sb.append(" "+message);
		err.println(sb.toString());
	}

}
