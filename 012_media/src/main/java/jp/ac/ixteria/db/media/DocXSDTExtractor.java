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

/**
 * OOXML(DocX)のSDT(構造化文書タグ)情報取得クラス.
 * OOXML
 */
public class DocXSDTExtractor implements Cloneable{
// staic code
    static{
	// Executed once at class load, before any constructor opens a document with XWPFDocument.
	ClassUtility.poiXWPFLoader.download();
    }
    //
    HTML.Style cell_border=new HTML.Style("border","1px solid");
    /**
     * Log sink for unknown elements, warnings and stack traces; it is printed to without null
     * checks and flushed when the constructor ends.
     */
    PrintWriter err;
    public String baseName;
    /**
     * The constructor gives header and headerText the same one-line header text; setHeaderText
     * later changes only headerText.
     */
    String header="";
    public String getHeader(){return header;}
    String orgname="";
    String headerText="";
    public String getHeaderText(){return headerText;}
    public void setHeaderText(String s){headerText=s;}
    XWPFDocument xdoc;
    public XWPFDocument getXWPFDocument(){return xdoc;}
    XBody xbody;
    //
    ArrayList<SDT> l_sdts=new ArrayList<>();
    /**
     * Filled by the constructor after parsing. Several SDTs may share one tag, and each list keeps
     * document order.
     */
    private HashMap<String,List<SDT>> m_tag2sdts=new HashMap<>();
    /**
     * An unknown tag gives a fresh empty list, so callers never see null. A known tag gives the
     * internal list itself.
     */
    public List<SDT> getSDTs(String tag){
	List<SDT> list=m_tag2sdts.get(tag);
	if(list==null)
	    return new ArrayList<>();
	return list;
    }
    public List<SDT> getSDTList(){return l_sdts;}
    //
    public static enum Convert{
	ToWord,ToHTML,ToExcel
    }
    //
    public static enum ConvertOptId{
	OpenLink_NewWindow,
	Extract_FirstParagraph,
	Ignore_TextIndent,
	Omit_TextWeight,
	Omit_FGCBlack,
	Omit_BGCWhite,
	//
	Mark_SDTField,
	Eliminate_SDTField,
	Eliminate_EmptyParagraph,
	Eliminate_SpecifiedParagraph,
	Eliminate_LeadingWhiteSpace,
    }
    /**
     * Pairs an option id with an optional text set. Only Eliminate_SpecifiedParagraph reads the
     * set, through getOptionTextSet.
     */
    public static class ConvertOption{
	ConvertOptId optId;
	Set<String> s_texts;
	ConvertOption(ConvertOptId id){
	    this.optId=id;
	}
	public ConvertOption(ConvertOptId id,Set<String> set){
	    this.optId=id;
	    this.s_texts=set;
	}
    }
    /**
     * Linear scan that skips null entries, so callers may pass null in unused slots.
     */
    private boolean hasOption(ConvertOptId id,ConvertOption... opts){
	for(ConvertOption op:opts){
	    if(op==null)
		continue;
	    if(op.optId==id)
		return true;
	}
	return false;
    }
    /**
     * Unions the sets of every option with this id. For example, two options carrying {"A"} and
     * {"B"} give {"A","B"}. Options without a set add nothing.
     */
    private Set<String> getOptionTextSet(ConvertOptId id,ConvertOption... opts){
	Set<String> set=new HashSet<>();
	for(ConvertOption op:opts){
	    if(op==null)
		continue;
	    if(op.optId==id && op.s_texts!=null)
		set.addAll(op.s_texts);
	}
	return set;
    }
    public static ConvertOption Opt_OpenLink_NewWindow=new ConvertOption(ConvertOptId.OpenLink_NewWindow);
    public static ConvertOption Opt_Extract_FirstParagraph=new ConvertOption(ConvertOptId.Extract_FirstParagraph);
    public static ConvertOption Opt_Ignore_TextIndent=new ConvertOption(ConvertOptId.Ignore_TextIndent);
    public static ConvertOption Opt_Omit_TextWeight=new ConvertOption(ConvertOptId.Omit_TextWeight);
    public static ConvertOption Opt_Omit_FGCBlack=new ConvertOption(ConvertOptId.Omit_FGCBlack);
    public static ConvertOption Opt_Omit_BGCWhite=new ConvertOption(ConvertOptId.Omit_BGCWhite);
    public static ConvertOption Opt_Mark_SDTField=new ConvertOption(ConvertOptId.Mark_SDTField);
    public static ConvertOption Opt_Eliminate_SDTField=new ConvertOption(ConvertOptId.Eliminate_SDTField);
    public static ConvertOption Opt_Eliminate_EmptyParagraph=new ConvertOption(ConvertOptId.Eliminate_EmptyParagraph);
    public static ConvertOption Opt_Eliminate_LeadingWhiteSpace=new ConvertOption(ConvertOptId.Eliminate_LeadingWhiteSpace);
    //
    public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	return xbody.getEdbDocContent(media,opts);
    }
    //
    public class XContext implements Cloneable{
	int layer=0;
	double textSize_point=10;
	//
	XContext prev=null;
	/**
	 * Returns a copy linked back to this one, one layer deeper; layer only sets the indentation of
	 * log lines. The result is null if cloning throws.
	 */
	XContext push(){
	    XContext docxCon=null;
	    try {
		docxCon=(XContext)clone();
	    } catch (CloneNotSupportedException ex) {
		ex.printStackTrace(err);
	    }
	    if(docxCon!=null){
		docxCon.prev=this;
		docxCon.layer=layer+1;
	    }
	    return docxCon;
	}
	XContext pop(){return prev;}
	//
	Map<Integer,XCell> m_vMergeCells=new HashMap<>();
	int row_count=0;
	int cell_count=0;
	/**
	 * Only the root context's copy is incremented (see parsePPr), so one count spans the whole
	 * document.
	 */
	int listi=0;
    }
    //
    public abstract class XContent implements Iterable<XContent>,Cloneable{
	XmlObject xobj;
	XContent(XmlObject o){xobj=o;}
	//
	XContent duplicate(){
	    XContent xcon=null;
	    try {
		xcon=(XContent)clone();
	    } catch (CloneNotSupportedException ex) {
		ex.printStackTrace(err);
	    }
	    return xcon;
	}
	//
	ArrayList<XContent> l_children;
	XContent add(XContent child){
	    if(l_children==null)
		l_children=new ArrayList<>();
	    l_children.add(child);
	    return this;
	}
	@Override
	public Iterator<XContent> iterator(){
	    if(l_children==null)
		return new ArrayList<XContent>().iterator();
	    return l_children.iterator();
	}
	public boolean hasChildren(){return l_children!=null && !l_children.isEmpty();}
	//
	void parseChildren(XContext xctxt){
	    parseXmlChildren(xctxt,xobj,this);
	}
	//
	StringBuilder text=new StringBuilder();
	void addText(CharSequence cseq){text.append(cseq);}
	String fgc=null;void fgc(String c){fgc=c;}
	String bgc=null;void bgc(String c){bgc=c;}
	//
	boolean underline=false;void setUnderline(boolean u){underline=u;}
	boolean lineThrough=false;void setLineThrough(boolean u){lineThrough=u;}
	boolean italic=false;void setItalic(boolean b){italic=b;}
	boolean bold=false;void setBold(boolean b){bold=b;}
	//
	String hAlign=null;void setHAlign(String ha){hAlign=ha;}
	String vAlign=null;void setVAlign(String va){vAlign=va;}
	String textIndent=null;void setTextIndent(String ti){textIndent=ti;}
	String textSize=null;void setTextSize(String ts){textSize=ts;}
	//
	boolean eqAttr(String a1,String a2){
	    if(a1==a2)
		return true;
	    if(TextUtility.textIsValid(a1))
		return a1.equals(a2);
	    return false;
	}
	/**
	 * Compares formatting only, not text or children. Two adjacent plain runs may share one output
	 * container only if this holds.
	 */
	boolean eqAttributes(XContent other){
	    if(!eqAttr(fgc,other.fgc))
		return false;
	    if(!eqAttr(bgc,other.bgc))
		return false;
	    if(underline!=other.underline)
		return false;
	    if(lineThrough!=other.lineThrough)
		return false;
	    if(italic!=other.italic)
		return false;
	    if(bold!=other.bold)
		return false;
	    if(!eqAttr(hAlign,other.hAlign))
		return false;
	    if(!eqAttr(vAlign,other.vAlign))
		return false;
	    if(!eqAttr(textIndent,other.textIndent))
		return false;
	    if(!eqAttr(textSize,other.textSize))
		return false;
	    return true;
	}
	//
	EdbDoc.Container makeEdbDocContent(EdbDoc.Container con,Convert media,ConvertOption... opts){
	    if(TextUtility.textIsValid(text))
		con.addText(text);
	    //
	    if(TextUtility.textIsValid(fgc)){
		// With Omit_FGCBlack, "#000000" or "black" is dropped. Since parseRPr turns "auto" into
		// "#000000", automatic colour disappears under this option.
		if(!hasOption(ConvertOptId.Omit_FGCBlack,opts) ||
		    !("#000000".equals(fgc) || "black".equalsIgnoreCase(fgc)))
		    con=con.fgc(fgc);
	    }
	    if(TextUtility.textIsValid(bgc))
		if(!hasOption(ConvertOptId.Omit_BGCWhite,opts) ||
		    !("#ffffff".equals(bgc) || "white".equalsIgnoreCase(bgc)))
		    con=con.bgc(bgc);
	    if(underline) con.add(EdbDoc.TextDecoration.Underline);
	    if(lineThrough) con.add(EdbDoc.TextDecoration.LineThrough);
	    if(italic) con.add(EdbDoc.TextShape.Italic);
	    // Omit_TextWeight suppresses only bold; the other decorations still apply.
	    if(bold && !hasOption(ConvertOptId.Omit_TextWeight,opts))
		con.add(EdbDoc.TextWeight.Bold);
	    //
	    if(TextUtility.textIsValid(hAlign))
		switch(hAlign){
		    case "left": con.add(EdbDoc.TextAlign.Left);break;
		    case "center": con.add(EdbDoc.TextAlign.Center);break;
		    case "right": con.add(EdbDoc.TextAlign.Right);break;
		    case "both": con.add(EdbDoc.TextAlign.Both);break;
		    default: err.println("Unknown HAlign: "+hAlign);break;
		}
	    if(TextUtility.textIsValid(vAlign))
		switch(vAlign){
		    case "top": con.add(EdbDoc.TextAlign.Top);break;
		    case "middle": con.add(EdbDoc.TextAlign.Middle);break;
		    case "bottom": con.add(EdbDoc.TextAlign.Bottom);break;
		    default: err.println("Unknown VAlign: "+vAlign);break;
		}
	    // Sent as a raw CSS text-indent style unless Ignore_TextIndent is given.
	    if(TextUtility.textIsValid(textIndent) && !hasOption(ConvertOptId.Ignore_TextIndent,opts))
		con.add(new HTML.Style("text-indent",textIndent));
	    if(TextUtility.textIsValid(textSize))
		con.add(new EdbDoc.TextSize(textSize));
	    //
	    if(l_children!=null){
		XContent acc=null;
		// Stripping leading whitespace applies only inside a paragraph. It stays on until the
		// gathered text first becomes valid.
		boolean eliminate_lws=this instanceof XParagraph && hasOption(ConvertOptId.Eliminate_LeadingWhiteSpace,opts);
		for(XContent xcon:l_children){
		    EdbDoc.Container child_con=null;
		    if(xcon instanceof XBlock
			&& !(xcon instanceof XSuperscript)
			&& !(xcon instanceof XSubscript)
			&& !xcon.hasChildren()
		    ){
// plain text blocks with equal attributes are merged
			if(acc!=null && acc.eqAttributes(xcon)){
			    // Appending needs no flush: acc already owns a builder separate from xcon's.
			    if(eliminate_lws)
				acc.text.append(xcon.text.toString().replaceAll("^\\h*",""));
			    else
				acc.text.append(xcon.text);
			}
			else{
			    // A run with different attributes closes the pending group before a new one
			    // starts.
			    if(acc!=null){
				child_con=acc.getEdbDocContent(media,opts);
				con.add(child_con);
			    }
			    // The duplicate would share xcon's text builder, so a new builder is set to keep
			    // later appends from changing the parsed run.
			    acc=xcon.duplicate();
			    if(eliminate_lws)
				acc.text=new StringBuilder(xcon.text.toString().replaceAll("^\\h*",""));
			    else
				acc.text=new StringBuilder(xcon.text);
			}
		    }
		    else{
			// Any child that cannot merge (paragraph, table, sub/superscript, run with children)
			// first flushes the pending group, so output order matches input order.
			if(acc!=null){
			    child_con=acc.getEdbDocContent(media,opts);
			    con.add(child_con);
			}
			acc=null;
			child_con=xcon.getEdbDocContent(media,opts);
			con.add(child_con);
		    }
		    // Example: runs " " then " x" with Eliminate_LeadingWhiteSpace. The first leaves acc
		    // empty, the second is stripped to "x", and stripping then stops for later runs.
		    if(acc!=null && TextUtility.textIsValid(acc.text))
			eliminate_lws=false;
		    //
		    if(xcon instanceof XParagraph &&
			hasOption(ConvertOptId.Extract_FirstParagraph,opts)){
			break;
		    }
		}
		// Flushes a group still pending when the loop ends or breaks.
		if(acc!=null){
		    EdbDoc.Container child_con=acc.getEdbDocContent(media,opts);
		    con.add(child_con);
		}
	    }
	    return con;
	}
	//
	public abstract EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts);
	/**
	 * A newline goes before a child's text only if text already exists and the previous non-empty
	 * child was a paragraph, table, row or cell. So paragraph "A" then run "B" gives "A\nB", while
	 * runs "A","B" give "AB".
	 */
	public CharSequence getTextContent(){
	    StringBuilder sb=new StringBuilder();
	    sb.append(text);
	    if(l_children!=null){
		boolean ret=false;
		for(XContent xcon:l_children){
		    CharSequence cs=xcon.getTextContent();
		    if(TextUtility.textIsValid(cs)){
			if(TextUtility.textIsValid(sb) && ret)
			    sb.append("\n");
			sb.append(cs);
			if(xcon instanceof XParagraph
			    || xcon instanceof XTable
			    || xcon instanceof XRow
			    || xcon instanceof XCell
			)
			    ret=true;
			else
			    ret=false;
		    }
		}
	    }
	    return sb;
	}
	/**
	 * Depth-first over children. A matching child is returned without searching inside it, and the
	 * node itself is never tested.
	 */
	public <T extends XContent> List<T> collectContents(Class<T> clas){
	    List<T> list=new ArrayList<>();
	    for(XContent xcon:this){
		if(clas.isInstance(xcon))
		    list.add(clas.cast(xcon));
		else
		    if(xcon!=null)
			list.addAll(xcon.collectContents(clas));
	    }
	    return list;
	}
    }
// XBody
    public class XBody extends XContent{
	XBody(XmlObject o){super(o);}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    return makeEdbDocContent(new EdbDoc.Container(),media,opts);
	}
    }
// XTable
    public class XTable extends XContent{
	/**
	 * Table properties go to parseTblPr, which only logs; the other children go through
	 * parseXmlObject one layer deeper.
	 */
	XTable(XmlObject o){super(o);}
	@Override
	void parseChildren(XContext xctxt){
	    xctxt=xctxt.push();
	    for(XmlObject o:getChildren(xobj))
		if(o instanceof CTTblPr)
		    parseTblPr(xctxt,(CTTblPr)o,this);
		else
		    parseXmlObject(xctxt,xobj,o,this);
	    xctxt=xctxt.pop();
	}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    // For Excel the table structure is dropped into a plain container; the other media get a
	    // full-width table.
	    switch(media){
		case ToExcel:
		    return makeEdbDocContent(new EdbDoc.Container(),media,opts);
		default:
		    return makeEdbDocContent(EdbDoc.createTable(HTML.Attr.Width_p100),media,opts);
	    }
	}
    }
// XRow
    public class XRow extends XContent{
	XRow(XmlObject o){super(o);}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    switch(media){
		case ToExcel:
		    return makeEdbDocContent(new EdbDoc.Container(),media,opts);
		default:
		    return makeEdbDocContent(EdbDoc.createTableRow(),media,opts);
	    }
	}
    }
// XCell
    public class XCell extends XContent{
	/**
	 * rowspan grows by one for each continuing vertical-merge cell below; colspan comes from
	 * gridSpan.
	 */
	XCell(XmlObject o){super(o);}
	int rowspan=1;
	int colspan=1;
	void incrementRowSpan(){rowspan++;}
	void setColSpan(int cols){colspan=cols;}
	public int getRowSpan(){return rowspan;}
	//
	@Override
	void parseChildren(XContext xctxt){
	    xctxt=xctxt.push();
	    for(XmlObject o:getChildren(xobj))
		if(o instanceof CTTcPr)
		    parseTcPr(xctxt,(CTTcPr)o,this);
		else
		    parseXmlObject(xctxt,xobj,o,this);
	    xctxt=xctxt.pop();
	}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    switch(media){
		case ToExcel:
		    return makeEdbDocContent(new EdbDoc.Container(),media,opts);
		default:
		    // Each HTML cell carries the shared border style and a minimum width of 10em.
		    return makeEdbDocContent(EdbDoc.createCell(rowspan,colspan,cell_border,new HTML.Style("min-width","10em")),media,opts);
	    }
	}
    }
// XNewLine
    public class XNewLine extends XContent{
	/**
	 * Emits a line break only; its XML object is not read.
	 */
	XNewLine(XmlObject o){super(o);}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    EdbDoc.Container con=new EdbDoc.Container();
	    con.add(EdbDoc.Text.NewLine);
	    return con;
	}
    }
// XParagraph
    public class XParagraph extends XContent{
	XParagraph(XmlObject o){super(o);}
	@Override
	void parseChildren(XContext xctxt){
	    xctxt=xctxt.push();
	    for(XmlObject o:getChildren(xobj))
		if(o instanceof CTPPr)
		    parsePPr(xctxt,(CTPPr)o,this);
		else
		    parseXmlObject(xctxt,xobj,o,this);
	    xctxt=xctxt.pop();
	}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    // The text is flattened to one line first, so a paragraph with only line breaks can also
	    // yield an empty container.
	    if(hasOption(ConvertOptId.Eliminate_EmptyParagraph,opts)){
		CharSequence cseq=this.getTextContent();
		cseq=TextUtility.textToOneLine(cseq);
		if(!TextUtility.textIsValid(cseq))
		    return new EdbDoc.Container();
	    }
	    if(hasOption(ConvertOptId.Eliminate_SpecifiedParagraph,opts)){
		Set<String> s_eliminates=getOptionTextSet(ConvertOptId.Eliminate_SpecifiedParagraph,opts);
		CharSequence cseq=this.getTextContent();
		if(TextUtility.textIsValid(cseq) && s_eliminates.contains(cseq.toString()))
		    return new EdbDoc.Container();
		if(s_eliminates.contains(trimWideChars(cseq)))
		    return new EdbDoc.Container();
	    }
	    // No paragraph wrapper, so the first paragraph's content merges into its parent.
	    if(hasOption(ConvertOptId.Extract_FirstParagraph,opts))
		return makeEdbDocContent(new EdbDoc.Container(),media,opts);
	    return makeEdbDocContent(EdbDoc.createParagraph(),media,opts);
	}
    }
    /**
     * \h matches horizontal whitespace including the ideographic space U+3000, so full-width
     * padding is removed at both ends.
     */
    static private String trimWideChars(CharSequence cs){
	if(!TextUtility.textIsValid(cs))
	    return "";
	String s_trim=cs.toString().replaceAll("^\\h*","").replaceAll("\\h*$","");
	return s_trim;
    }
//
    public class XBlock extends XContent{
	XBlock(XmlObject o){super(o);}
	String sdtTag=null;
	@Override
	void parseChildren(XContext xctxt){
	    xctxt=xctxt.push();
	    for(XmlObject o:getChildren(xobj))
		if(o instanceof CTRPr)
		    parseRPr(xctxt,(CTRPr)o,this);
		else
		    parseXmlObject(xctxt,xobj,o,this);
	    xctxt=xctxt.pop();
	}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    // Only HTML output reacts to sdtTag. Eliminate_SDTField takes precedence over
	    // Mark_SDTField.
	    switch(media){
		case ToHTML:
		    EdbDoc.Container con=makeEdbDocContent(new EdbDoc.Container(),media,opts);
		    if(TextUtility.textIsValid(sdtTag)){
			if(hasOption(ConvertOptId.Eliminate_SDTField,opts))
			    return new EdbDoc.Container();
			else
			if(hasOption(ConvertOptId.Mark_SDTField,opts)){
			    // Marking wraps the field in a dashed-bordered, light-green, one-cell table whose
			    // title is the tag.
			    con=EdbDoc.createTable(
				new HTML.Style("border","1px dashed green"),
				HTML.Attr.Width_p100,
				HTML.Attr.v_title(sdtTag)
			    ).bgc("#f0fff0").add(
				EdbDoc.createTableRow()
					    .add(EdbDoc.createCell(con))
			    );
			}
		    }
		    return con;
		default:
		    return makeEdbDocContent(new EdbDoc.Container(),media,opts);
	    }
	}
    }
    /**
     * Superscript and subscript are kept out of run merging in makeEdbDocContent, so they keep
     * their own wrapper.
     */
    public class XSuperscript extends XBlock{
	XSuperscript(XmlObject o){super(o);}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    return makeEdbDocContent(new EdbDoc.Container(EdbDoc.CT.Superscript),media,opts);
	}
    }
    public class XSubscript extends XBlock{
	XSubscript(XmlObject o){super(o);}
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    return makeEdbDocContent(new EdbDoc.Container(EdbDoc.CT.Subscript),media,opts);
	}
    }
    /**
     * url stays null when the element has no relationship id or the id is not found.
     */
    public class XHyperlink extends XBlock{
	XHyperlink(XmlObject o){super(o);}
	String url=null;
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    boolean openNewWindow=hasOption(ConvertOptId.OpenLink_NewWindow,opts);
	    EdbDoc.Container con=makeEdbDocContent(new EdbDoc.Container(),media,opts)
		.linkTo(url,openNewWindow?HTML.Attr.Target_blank:null);
	    return con;
	}
    }
//
    public DocXSDTExtractor(File file,PrintWriter log) throws IOException{
	err=log;
	try{
	    baseName=file.toString();
	    if(baseName.endsWith(".docx"))
		baseName=baseName.substring(0,baseName.length()-".docx".length());
	    try(FileInputStream is=new FileInputStream(file)){
		xdoc=new XWPFDocument(is);
		List<XWPFHeader> headers=xdoc.getHeaderList();
		// Each header overwrites headerText, so the last one in getHeaderList wins. An empty list
		// leaves the initial value.
		for(XWPFHeader header:headers)
		    headerText=header.getText();
		headerText=TextUtility.textToOneLine(headerText);
		header=headerText;
		//
		xbody=new XBody(xdoc.getDocument());
		xbody.parseChildren(new XContext());
	    }
	    // A tag that differs from its alias is logged, but the SDT is still indexed.
	    for(SDT sdt:l_sdts){
		if(!sdt.tag.equals(sdt.alias))
		    err.println("タグ!=タイトル: \""+sdt.tag+"\"!=\""+sdt.alias+"\" in "+baseName);
		List<SDT> list=m_tag2sdts.get(sdt.tag);
		if(list==null){
		    m_tag2sdts.put(sdt.tag,list=new ArrayList<>());
		}
		list.add(sdt);
	    }
	}finally{
	    // Flushed even when reading or parsing throws, so logged lines are not lost.
	    err.flush();
	}
    }
    //
    <V> V Get(IsSet set,GetX<V> get,V dv){
	if(!set.isSet()) return dv;
	return get.get();
    }
    void Unset(IsSet set,UnsetX unset){
	if(!set.isSet()) return;
	unset.unset();
    }
    //
    double hps2value(CTHpsMeasure hps,double dv){
	if(hps==null) return dv;
	if(!(hps.getVal() instanceof BigInteger)) return dv;
	BigInteger bi=(BigInteger)hps.getVal();
	return bi.intValue()/2.0;
    }
    /**
     * Twips to points: 240 gives 12.0.
     */
    double twips2value(CTTwipsMeasure hps,double dv){
	if(hps==null) return dv;
	if(!(hps.getVal() instanceof BigInteger)) return dv;
	BigInteger bi=(BigInteger)hps.getVal();
	return bi.intValue()/20.0;
    }
    //
    XParagraph retrieveParagraph(XContext xctxt,XmlObject o){
	XParagraph p=new XParagraph(o);
	p.parseChildren(xctxt);
	if(!p.hasChildren())
	    p.add(new XNewLine(o));
	return p;
    }
    /**
     * The link's id is a relationship id, resolved to a URL through the document.
     */
    XHyperlink retrieveHyperlink(XContext xctxt,XmlObject o){
	XHyperlink l=new XHyperlink(o);
	if(o instanceof CTHyperlink){
	    CTHyperlink link=(CTHyperlink)o;
	    String id=Get(link::isSetId,link::getId,null);
	    if(TextUtility.textIsValid(id)){
		XWPFHyperlink hlink=xdoc.getHyperlinkByID(id);
		if(hlink!=null)
		    l.url=hlink.getURL();
	    }
	}
	l.parseChildren(xctxt);
	return l;
    }
    /**
     * The subclass is chosen from the run's first vertAlign entry. Elements that are not runs, and
     * runs with no or an unlisted value, become a plain XBlock.
     */
    XBlock retrieveBlock(XContext xctxt,XmlObject o){
	XBlock block=null;
	if(o instanceof CTR){
	    CTR ctr=(CTR)o;
	    CTRPr rpr=Get(ctr::isSetRPr,ctr::getRPr,null);
	    if(rpr!=null){
		CTVerticalAlignRun va=Get(()->rpr.sizeOfVertAlignArray()>0,()->rpr.getVertAlignArray(0),null);
		if(va!=null){
		    switch(va.getVal().intValue()){
			case 1:	// baseline
			    block=new XBlock(o);
			    break;
			case 2:	// superscript
			    block=new XSuperscript(o);
			    break;
			case 3:	// subscript
			    block=new XSubscript(o);
			    break;
		    }
		}
	    }
	}
	if(block==null)
	    block=new XBlock(o);
	block.parseChildren(xctxt);
	return block;
    }
    List<XmlObject> getChildren(XmlObject xobj){
	ArrayList<XmlObject> list=new ArrayList<>();
	if(xobj==null) return list;
	XmlCursor cursor=xobj.newCursor();
	cursor.selectPath("./*");
	while(cursor.toNextSelection())
	    list.add(cursor.getObject());
	cursor.dispose();
	return list;
    }
    /**
     * Logs every child whose qualified name is not in s_ignores, reporting property elements this
     * class does not read.
     */
    void checkChildren(XmlObject xobj,Set<String> s_ignores,int layer){
	if(xobj==null) return;
	for(XmlObject o:getChildren(xobj))
	    if(s_ignores.contains(o.getDomNode().getNodeName()))
		;
	    else
		printNodeInfo(xobj,o,layer);
    }
    static String rgb2hexString(byte r,byte g,byte b){
	// Masking with 0xff stops sign extension of negative bytes. Leading zeros are kept, e.g.
	// bytes 0x00,0x80,0xff give "0080ff".
	return String.format("%06x",(((r&0xff)<<16)
		|((g&0xff)<<8)
		|(b&0xff)
		));
    }
    /**
     * The fill arrives as an Object. Only a three-byte array becomes a background, e.g.
     * 0xff,0xff,0x00 gives "#ffff00". Any other form leaves bgc unchanged.
     */
    void parseShd(XContext xctxt,CTShd shd,XContent xcontent){
	if(shd==null) return;
	if(shd.isSetFill()){
	    byte[] bytes=new byte[1];
	    Class clas=bytes.getClass();
	    Object o=shd.getFill();
	    if(clas.isInstance(o)){
		bytes=(byte[])o;
		if(bytes.length==3)
		    xcontent.bgc("#"+rgb2hexString(bytes[0],bytes[1],bytes[2]));
	    }
	}
    }
    void parsePPr(XContext xctxt,CTPPr pr,XParagraph xparagraph){
	if(pr==null) return;
	// Indent is "0em" when there is no w:ind or the sum below is not positive.
	String textIndent="0em";
	CTInd ind=Get(pr::isSetInd,pr::getInd,null);
	if(ind!=null){
	    // leftChars and firstLineChars are in hundredths of a character and are summed. For
	    // example, 100 plus 50 gives 1.5, which is formatted and suffixed with "em".
	    int indent100=0;
	    BigInteger lc=Get(ind::isSetLeftChars,ind::getLeftChars,null);
	    if(lc!=null) indent100+=lc.intValue();
	    BigInteger flc=Get(ind::isSetFirstLineChars,ind::getFirstLineChars,null);
	    if(flc!=null) indent100+=flc.intValue();
	    if(indent100>0)
		textIndent=TextUtility.textFromReal(1,indent100/100.0)+"em";
	}
	xparagraph.setTextIndent(textIndent);
	//
	CTJc jc=Get(pr::isSetJc,pr::getJc,null);
	if(jc!=null)
	    switch(jc.getVal().intValue()){
		case 1: xparagraph.setHAlign("left");break;
		case 2: xparagraph.setHAlign("center");break;
		case 3: xparagraph.setHAlign("right");break;
		case 4: xparagraph.setHAlign("both");break;
	    }
	//
	CTString pStyle=Get(pr::isSetPStyle,pr::getPStyle,null);
	// A paragraph with this style id gets "0em", overriding the indent computed above.
	if(pStyle!=null && pStyle.getVal().equals("af"))
	    xparagraph.setTextIndent("0em");
	//
	CTNumPr numPr=Get(pr::isSetNumPr,pr::getNumPr,null);
	if(numPr!=null){
	    CTDecimalNumber numId=Get(numPr::isSetNumId,numPr::getNumId,null);
	    if(numId!=null){
		int id=numId.getVal().intValue();
		switch(id){
		    case 13:
			// Numbered list items take their counter from the root context, so consecutive
			// paragraphs share one count.
			XContext root=xctxt;
			while(root.prev!=null) root=root.prev;
			xparagraph.addText(++root.listi+".　");
			break;
		    case 10:
			xparagraph.addText("■　");
			break;
		    case 12:
			xparagraph.addText("■　");
			break;
		    case 11:
			xparagraph.addText("●\t");
			break;
		    case 16:
			xparagraph.addText("●\t");
			break;
		    case 17:
			xparagraph.addText("●\t");
			break;
		    case 18:
			xparagraph.addText("●\t");
			break;
		    case 19:
			xparagraph.addText("●\t");
			break;
		    case 21:
			xparagraph.addText("●\t");
			break;
		    default:
			err.println("DocXSDTExtractor.parsePPr: unknown numId="+id);
			break;
		}
	    }
	}
	// Properties of the paragraph mark are only checked for logging and add no formatting.
	parseParaRPr(xctxt,Get(pr::isSetRPr,pr::getRPr,null),xparagraph);
	checkChildren(pr,new HashSet<>(Arrays.asList(
	    "w:ind","w:jc","w:pStyle","w:numPr","w:rPr",
	    "w:tabs","w:widowControl","w:adjustRightInd","w:spacing","w:autoSpaceDE",
	    "w:autoSpaceDN","w:snapToGrid","w:shd","w:overflowPunct","w:textAlignment",
	    "w:suppressAutoHyphens"
	)),xctxt.layer+1);
    }
    /**
     * Each flag is set by the element's presence alone; its value attribute is not examined.
     */
    void parseRPr(XContext xctxt,CTRPr pr,XBlock xblock){
	if(pr==null) return;
	//
	if(pr.sizeOfStrikeArray()>0) xblock.setLineThrough(true);
	if(pr.sizeOfIArray()>0 || pr.sizeOfICsArray()>0) xblock.setItalic(true);
	if(pr.sizeOfBArray()>0) xblock.setBold(true);
	//
	CTColor ctc=Get(()->pr.sizeOfColorArray()>0,()->pr.getColorArray(0),null);
	if(ctc!=null){
	    // "auto" becomes black, so it can be dropped later under Omit_FGCBlack.
	    String c=ctc.xgetVal().getStringValue();
	    if(TextUtility.textIsValid(c)){
		if(c.equals("auto")) c="000000";
		xblock.fgc("#"+c);
	    }
	}
	CTUnderline ul=Get(()->pr.sizeOfUArray()>0,()->pr.getUArray(0),null);
	if(ul!=null) xblock.setUnderline(true);
	//
	CTHpsMeasure hps=Get(()->pr.sizeOfSzArray()>0,()->pr.getSzArray(0),null);
	if(hps==null)
	    hps=Get(()->pr.sizeOfSzCsArray()>0,()->pr.getSzCsArray(0),hps);
	if(hps!=null){
	    double sz=hps2value(hps,0.0);
	    if(sz>0)
		xblock.setTextSize((int)(sz/xctxt.textSize_point*100)+"%");
	}
	/*
	 * none (17)   yellow (7)    darkYellow (14)
	 * black (1)   green (4)     darkGreen (11)
	 * blue (2)    cyan (3)      darkCyan (10)
	 * magenta (5) red (6)       darkRed (13)
	 * white (8)   lightGray (16)
	 *             darkBlue (9)  darkMagenta (12)
	 *             darkGray (15)
	 */
	CTHighlight hl=Get(()->pr.sizeOfHighlightArray()>0,()->pr.getHighlightArray(0),null);
	if(hl!=null){
	    String bgc=null;
	    // Unknown codes are logged and leave bgc unchanged.
	    switch(hl.getVal().intValue()){
		case 1: bgc="black";break;
		case 2: bgc="blue";break;
		case 3: bgc="cyan";break;
		case 9: bgc="#000080";break;
		case 10: bgc="#008080";break;
		case 15: bgc="#404040";break;
		case 11: bgc="#008000";break;
		case 12: bgc="#804000";break;
		case 13: bgc="red";break;
		case 14: bgc="#808000";break;
		case 16: bgc="#c0c0c0";break;
		case 4: bgc="green";break;
		case 5: bgc="magenta";break;
		case 6: bgc="red";break;
		case 8: bgc="white";break;
		case 7: bgc="yellow";break;
		case 17: bgc=null;break;
		default:
		    err.println("Unknown Highlight Color: "+hl.getVal().intValue());break;
	    }
	    if(TextUtility.textIsValid(bgc))
		xblock.bgc(bgc);
	}
	//
	parseShd(xctxt,Get(()->pr.sizeOfShdArray()>0,()->pr.getShdArray(0),null),xblock);
	checkChildren(pr,new HashSet<>(Arrays.asList(
	    "w:strike","w:b","w:bCs",
	    "w:i","w:iCs","w:color","w:sz","w:szCs",
	    "w:rFonts","w:vertAlign","w:noProof","w:kern","w:lang",
	    "w:highlight","w:rStyle","w:shd","w:bdr","w:rPrChange",
	    "w:u","w:w"
	)),xctxt.layer+1);
    }
    /**
     * Logging only: no paragraph-mark run property changes the output.
     */
    void parseParaRPr(XContext xctxt,CTParaRPr pr,XParagraph xparagraph){
	if(pr==null) return;
	checkChildren(pr,new HashSet<>(Arrays.asList(
	    "w:strike","w:b","w:bCs",
	    "w:i","w:iCs","w:color","w:sz","w:szCs",
	    "w:rFonts","w:vertAlign","w:kern","w:lang",
	    "w:shd","w:bdr","w:highlight","w:rStyle",
	    "w:u","w:w"
	)),xctxt.layer+1);
    }
    /**
     * vAlign values 1, 2 and 4 map to top, middle and bottom; others leave it unset. Cell shading
     * becomes the cell background.
     */
    void parseTcPr(XContext xctxt,CTTcPr pr,XCell xcell){
	if(pr==null) return;
	CTVerticalJc vjc=Get(pr::isSetVAlign,pr::getVAlign,null);
	if(vjc!=null)
	    switch(vjc.getVal().intValue()){
		case 1: xcell.setVAlign("top");break;
		case 2: xcell.setVAlign("middle");break;
		case 4: xcell.setVAlign("bottom");break;
	    }
	//
	parseShd(xctxt,Get(pr::isSetShd,pr::getShd,null),xcell);
	//
	checkChildren(pr,new HashSet<>(Arrays.asList(
	    "w:vAlign","w:gridSpan","w:vMerge","w:tcW","w:tcBorders","w:shd"
	)),xctxt.layer+1);
    }
    /**
     * Logging only: table properties do not affect the output.
     */
    void parseTblPr(XContext xctxt,CTTblPr pr,XTable xtable){
	if(pr==null) return;
	checkChildren(pr,new HashSet<>(Arrays.asList(
	    "w:tblLayout","w:tblStyle","w:tblW","w:tblBorders","w:tblInd","w:tblCellMar","w:tblLook"
	)),xctxt.layer+1);
    }
    /**
     * Dispatches first on the XMLBeans type and then on the element's qualified name. Each branch
     * either adds a node to xcontent, adds text to it, descends into the children, or skips the
     * element.
     */
    void parseXmlObject(XContext xctxt,XmlObject parent,final XmlObject o,XContent xcontent){
	final String name=o.getDomNode().getNodeName();
	if(o instanceof CTBody){
	    XBlock block=retrieveBlock(xctxt,o);
	    xcontent.add(block);
	}
	else if(o instanceof CTSdtBlock // 構造化文書タグ
	    || o instanceof CTSdtRun
	    || o instanceof CTSdtRow
	    || o instanceof CTSdtCell
	){
	    // The SDT is registered before its content is parsed, which keeps outer SDTs ahead of
	    // nested ones in l_sdts.
	    SDT sdt=new SDT(o);
	    l_sdts.add(sdt);
	    XBlock block;
	    xcontent.add(sdt.setContent(block=retrieveBlock(xctxt,o)));
	    // Runs after the block is built; reads tag, alias and plain text straight from the XML,
	    // not from the block tree.
	    sdt.collectText(xctxt,o,true);
	    block.sdtTag=sdt.getTag();
	}
	else if(o instanceof CTSdtContentBlock
	    || o instanceof CTSdtContentRun
	    || o instanceof CTSdtContentRow
	    || o instanceof CTSdtContentCell
	){
	    xcontent.add(retrieveBlock(xctxt,o));
	}
	else if(o instanceof CTP){
	    XParagraph para=retrieveParagraph(xctxt,o);
	    xcontent.add(para);
	}
	else if(o instanceof CTRunTrackChange){
	    // Deleted text is skipped; other tracked changes, such as insertions, are parsed as normal
	    // content.
	    if(name.equals("w:del"))
		;
	    else
		parseXmlChildren(xctxt,o,xcontent);
	}
	else if(o instanceof CTR){
	    XBlock block=retrieveBlock(xctxt,o);
	    xcontent.add(block);
	}
	else if(o instanceof CTHyperlink){
	    XHyperlink l=retrieveHyperlink(xctxt,o);
	    xcontent.add(l);
	}
	else if(o instanceof CTTbl){
	    // A fresh merge map per table. For a table nested in a cell this assignment lands on the
	    // cell's pushed context, so the outer table's map is left untouched.
	    xctxt.row_count=0;
	    xctxt.m_vMergeCells=new HashMap<>();
	    XTable tbl=new XTable((CTTbl)o);
	    tbl.parseChildren(xctxt);
	    xcontent.add(tbl);
	    xctxt.m_vMergeCells.clear();
	}
	else if(o instanceof CTTblPr){
	}
	else if(o instanceof CTRow){
	    // Resetting on the table's context gives each row's pushed context a count starting at 0.
	    xctxt.cell_count=0;
	    XRow tr=new XRow((CTRow)o);
	    tr.parseChildren(xctxt);
	    xcontent.add(tr);
	    xctxt.row_count++;
	}
	else if(o instanceof CTTc){
	    XCell cell=new XCell((CTTc)o);
	    //
	    CTTc tc=(CTTc)o;
	    XCell vCell=null;
	    CTTcPr tcpr=Get(tc::isSetTcPr,tc::getTcPr,null);
	    if(tcpr!=null){
		CTVMerge vm=Get(tcpr::isSetVMerge,tcpr::getVMerge,null);
		if(vm!=null && vm.isSetVal() && vm.getVal().intValue()==2)	// restart
		    vCell=cell;
		else if(vm!=null && (vCell=xctxt.m_vMergeCells.get(xctxt.cell_count))!=null){
		    vCell.incrementRowSpan();
		}
		//
		CTDecimalNumber span=Get(tcpr::isSetGridSpan,tcpr::getGridSpan,null);
		if(span!=null){
		    int cols=1;
		    BigInteger bi=span.getVal();
		    if(bi!=null) cols=bi.intValue();
		    cell.setColSpan(cols);
		}
	    }
	    //
	    xctxt.m_vMergeCells.put(xctxt.cell_count, vCell);
	    //
	    cell.parseChildren(xctxt);
	    //
	    if(vCell==null || vCell==cell)
		xcontent.add(cell);
	    xctxt.cell_count++;
	}
	else if(o instanceof CTTcPr){
	    printNodeInfo(parent,o,xctxt.layer);
	}
	else if(o instanceof CTSdtPr
	    || o instanceof CTSdtEndPr
	){
	}
	else if(o instanceof CTPPr){
	    printNodeInfo(parent,o,xctxt.layer);
	}
	else if(o instanceof CTRPr){
	    printNodeInfo(parent,o,xctxt.layer);
	}
	else if(o instanceof CTBr){
	    xcontent.add(new XNewLine(o));
	}
	else if(o instanceof CTSectPr){
	}
	else if("w:t".equals(name) && o instanceof CTText){
	    xcontent.addText(((CTText)o).getStringValue());
	    parseXmlChildren(xctxt,o,xcontent);
	}
	else if("w:t".equals(name) && o instanceof SimpleValue){
	    xcontent.addText(((SimpleValue)o).getStringValue());
	    parseXmlChildren(xctxt,o,xcontent);
	}
	else{
	    // Fallback by name for elements whose type did not match above.
	    switch(name){
		case "w:p":
		    xcontent.add(retrieveParagraph(xctxt,o));
		    break;
		case "w:r":
		    xcontent.add(retrieveBlock(xctxt,o));
		    break;
		// Drawing or text-box content is wrapped in a one-cell table so it renders as a separate
		// box.
		case "w:drawing":
		case "v:textbox":
		    XCell cell=new XCell(o);
		    parseXmlChildren(xctxt,o,cell);
		    xcontent.add(new XTable(o).add(new XRow(o).add(cell)));
		    break;
		case "w:t":
		    if(o instanceof CTText)
			xcontent.addText(((CTText)o).getStringValue());
		    else if(o instanceof SimpleValue)
			xcontent.addText(((SimpleValue)o).getStringValue());
		    parseXmlChildren(xctxt,o,xcontent);
		    break;
		// Listed elements are skipped with their whole subtree.
		case "w:commentRangeStart":
		case "w:commentRangeEnd":
		case "w:commentReference":
		case "w:proofErr":
		case "w:pPr":
		case "w:rPr":
		case "w:lastRenderedPageBreak":
		case "w:color":
		case "w:sz":
		case "w:szCs":
		case "w:b":
		case "w:bCs":
		case "w:i":
		case "w:iCs":
		case "wp:anchor":
		case "v:shapetype":
		case "v:shape":
		case "w:trPr":
		case "w:tblGrid":
		    break;
		// Transparent wrappers: their children are parsed into the current node.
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
		default:
		    // These prefixes are skipped silently. mc:Choice is dropped while mc:Fallback is
		    // parsed, so only the fallback form of alternate content is kept.
		    if(name.startsWith("w10:"))
			break;
		    else
		    if(name.startsWith("wp14:"))
			break;
		    else
		    if(name.startsWith("mc:Choice"))
			break;
		    // Unknown elements are logged, then their children are still parsed.
		    printNodeInfo(parent,o,xctxt.layer);
		    parseXmlChildren(xctxt,o,xcontent);
		    break;
	    }
	}
    }
    void parseXmlChildren(XContext xctxt,XmlObject xobj,XContent xcontent){
	if(xobj==null) return;
	// Pushing only deepens the layer used for logging; pop leaves the caller's own context
	// unchanged.
	xctxt=xctxt.push();
	for(XmlObject o:getChildren(xobj))
	    parseXmlObject(xctxt,xobj,o,xcontent);
	xctxt=xctxt.pop();
    }
    //
    public class SDT extends XContent{
	SDT(XmlObject o){super(o);}
	String alias="";
	public String getAlias(){return alias;}
	String tag="";
	/**
	 * Extra w:tag values met after the first while tags are picked up; each is also logged.
	 */
	private List<String> l_tag_nested=null;
	public List<String> nestedTags(){
	    if(l_tag_nested!=null) return l_tag_nested;
	    return new ArrayList<>();
	}
	public String getTag(){return tag;}
	StringBuilder text_content=new StringBuilder();
	/**
	 * Gives the text gathered by collectText, not its children's text.
	 */
	@Override
	public CharSequence getTextContent(){return text_content;}
	//
	XContent xcontent;
	public XContent getContent(){return xcontent;}
	XContent setContent(XContent xcon){xcontent=xcon;return xcon;}
	//
	@Override
	public EdbDoc.Container getEdbDocContent(Convert media,ConvertOption... opts){
	    return xcontent.getEdbDocContent(media,opts);
	}
	//
	void collectText(XContext xctxt,XmlObject xobj,boolean pickupTag){
	    if(xobj==null) return;
	    xctxt=xctxt.push();
	    // Text inside nested SDTs is still gathered into this SDT's text.
	    for(XmlObject o:getChildren(xobj))
		if(o instanceof CTSdtBlock
		    || o instanceof CTSdtRun
		    || o instanceof CTSdtRow
		    || o instanceof CTSdtCell
		    || o instanceof CTSdtContentBlock
		    || o instanceof CTSdtContentRun
		    || o instanceof CTSdtContentRow
		    || o instanceof CTSdtContentCell
		)
		    collectText(xctxt,o,false);
		else{
		    final String name=o.getDomNode().getNodeName();
		    switch(name){
			case "w:t":
			    if(o instanceof CTText)
				text_content.append(DocXSDTExtractor.getTextValue((CTText)o,""));
			    break;
			case "w:p":
			    // A newline separates paragraphs, but none goes before the first text.
			    if(TextUtility.textIsValid(text_content))
				text_content.append("\n");
			    collectText(xctxt,o,pickupTag);
			    break;
			case "w:pPr":
			case "w:rPr":
			case "w:placeholder":
			case "w:showingPlcHdr":
			case "w:lastRenderedPageBreak":
			case "w:br":
			case "w:tblPr":
			case "w:tblGrid":
			case "w:trPr":
			    break;
			case "w:sdtEndPr": break;
			case "w:tbl":
			case "w:tr":
			case "w:tc":
			case "w:r":
			case "w:hyperlink":
			case "w:ins":
			case "w:sdtPr":
			case "w:bookmarkStart":
			case "w:bookmarkEnd":
			case "w:customXmlInsRangeStart":
			case "w:customXmlInsRangeEnd":
			    collectText(xctxt,o,pickupTag);
			    break;
			case "w:tcPr":
			case "w:id":
			case "w:proofErr":
			    break;
			case "w:tag":
			    // The first tag becomes this SDT's tag; any later one is logged and listed as
			    // nested.
			    if(pickupTag && o instanceof CTString)
				if(TextUtility.textIsValid(tag)){
				    String ntag=DocXSDTExtractor.getStringValue((CTString)o,null);
				    warning("Nested Tag: "+tag+" -> "+ntag);
				    if(l_tag_nested==null)
					l_tag_nested=new ArrayList<>();
				    l_tag_nested.add(ntag);
				}
				else
				    tag=DocXSDTExtractor.getStringValue((CTString)o,null);
			    break;
			case "w:alias":
			    // Keeps the first alias; a later one is logged only.
			    if(pickupTag && o instanceof CTString)
				if(TextUtility.textIsValid(alias))
				    warning("Nested Alias: "+alias+" -> "+DocXSDTExtractor.getStringValue((CTString)o,null));
				else
				    alias=DocXSDTExtractor.getStringValue((CTString)o,null);
			    break;
			case "w:del":
			    // 削除文字は除外
			    break;
			default:
			    // Unknown elements are logged, then their children are still scanned.
			    printNodeInfo(xobj,o,xctxt.layer);
			    collectText(xctxt,o,pickupTag);
			    break;
		    }
		}
	    xctxt=xctxt.pop();
	}
    }
    /**
     * A null element gives dv.
     */
    private static String getTextValue(CTText s,String dv){
	if(s==null) return dv;
	return s.getStringValue();
    }
    /**
     * A null element gives dv, otherwise its val attribute.
     */
    private static String getStringValue(CTString s,String dv){
	if(s==null) return dv;
	return s.getVal();
    }
// others
    private void printNodeInfo(XmlObject p,XmlObject o,int layer){
	StringBuilder sb=new StringBuilder();
	if(TextUtility.textIsValid(baseName))
	    sb.append(baseName);
	for(int i=0;i<layer;i++)
	    sb.append("  ");
	sb.append(p.getDomNode().getNodeName()+" . "+o.getDomNode().getNodeName()+" "+o.getClass().getName());
	err.println(sb.toString());
    }
    /**
     * Prefixes the message with the file's base name when one is set.
     */
    private void warning(String message){
	StringBuilder sb=new StringBuilder();
	if(TextUtility.textIsValid(baseName))
	    sb.append(baseName);
	sb.append(" "+message);
	err.println(sb.toString());
    }
// @FunctionalInterface
    @FunctionalInterface
    static interface GetX<V>{V get();}
    @FunctionalInterface
    static interface UnsetX{void unset();}
    @FunctionalInterface
    static interface IsSet{boolean isSet();}
}
