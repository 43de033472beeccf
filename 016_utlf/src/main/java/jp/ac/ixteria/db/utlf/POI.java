/*
 * Extracts document metadata from Office files and adds it to a UTLF structure. addPOIInfo picks
 * the route by file extension. For .docx, .xlsx and .pptx, getXProperty opens the zip archive and
 * returns its docProps/core.xml entry, which addDCNode walks recursively, adding text under
 * qualifying dc elements through UTLFaddvo. Any other name is read as an OLE2 file system with
 * POIFSReader, whose two listeners turn the summary property streams into a Hashtable via DSI2Hash
 * or SI2Hash and add the entries keyed by UTLFVocabulary. Each step prints its exceptions to
 * standard error and continues, so a bad file yields fewer or no properties rather than an error.
 */
package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;
import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.graph.Literal;
import org.dalbelia.graph.Node;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.URIReference;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * UTLFのMicrosoft Office拡張XLM結果を扱うクラス。<br>
 */
public class POI {

	/**
	 * Source file; stays null if the String constructor fails, in which case addPOIInfo does
	 * nothing.
	 */
	File file = null;

	/** コンストラクタ */
	public POI(File file){
		this.file = file;
	}

	public POI(String filename){
		// Only a null name makes new File throw here; the NullPointerException is printed and file
		// stays null.
		try{
			File file = new File(filename);
			this.file = file;
		}catch(Exception e){
			System.err.println(e);
		}
	}

	/** 拡張子で判定しMicrosoft Officeの種類を自動判定 */
	public static boolean isXLS(String filename){
		// Case-insensitive suffix test covering both the binary and the zipped form, e.g.
		// REPORT.XLSX gives true; a null name throws NullPointerException.
		return filename.toLowerCase().endsWith(".xls")|| filename.toLowerCase().endsWith(".xlsx");
	}
	/** 拡張子で判定しMicrosoft Officeの種類を自動判定 */
	public static boolean isDOC(String filename){
		return filename.toLowerCase().endsWith(".doc")|| filename.toLowerCase().endsWith(".docx");
	}
	/** 拡張子で判定しMicrosoft Officeの種類を自動判定 */
	public static boolean isPPT(String filename){
		return filename.toLowerCase().endsWith(".ppt")|| filename.toLowerCase().endsWith(".pptx");
	}
	/** 拡張子で判定しMicrosoft Officeの種類を自動判定 */
	public static boolean isPOI(String filename){
		// True when any of the three suffix tests matches, e.g. a.pptx passes through isPPT.
		return (isXLS(filename) || isDOC(filename) || isPPT(filename));
	}

	/**
	 * Microsoft Officeファイルの属性を出力する。<br>
	 * @param utlf 出力木構造
	 * @param content UTLF付加情報を追加するテキストコンテンツのトップノード
	 */
	public void addPOIInfo(UTLF utlf, Node content){
		if (file == null) return;

		String localfn = file.getName().toLowerCase();

		// Only the three zipped extensions take the XML route; everything else, including names
		// that are not Office files at all, goes to the OLE2 reader, where a file that is not OLE2
		// makes read throw and the error is printed.
		if (localfn.endsWith(".docx") || localfn.endsWith(".xlsx") || localfn.endsWith(".pptx")){
			addPOIXInfo(utlf, content, getXProperty(file));
		}else{

			try{
				POIFSReader fsr = new POIFSReader();

				// Listeners are bound to the exact property stream names, the leading \005
				// character being part of each name; both must be registered before read, which
				// hands each matching stream to its listener during its single pass.
				fsr.registerListener(new DSIReaderListener(utlf, content), "\005DocumentSummaryInformation");
				fsr.registerListener(new SIReaderListener(utlf, content), "\005SummaryInformation");

				fsr.read(new FileInputStream(file));
			}catch(Exception e){
				System.err.println(e);
			}
		}
	}

	/**
	 * UTLF構造へのTripleの追加
	 * @param utlf 出力木構造
	 * @param s SubjectNode
	 * @param p PredicateNode
	 * @param o ObjectNode
	 */
	void UTLFadd(UTLF utlf, Node s, Node p, Node o){
		try{
			// The subject s is ignored; o must be a Literal, otherwise the ClassCastException is
			// printed and nothing is added.
			utlf.add((PredicateNode)p, ((Literal)o).getLexicalForm());
		}catch(Exception e){ System.err.println(e); }
	}
	/**
	 * UTLF構造へのTripleの追加
	 * @param utlf 出力木構造
	 * @param gef GraphElementFactory
	 * @param s SubjectNode
	 * @param p PredicateNode
	 * @param o リテラル文字列
	 */
	void UTLFadd(UTLF utlf, GraphElementFactory gef, Node s, Node p, String o){
		try{
			// Both gef and s are ignored; only the predicate, cast to PredicateNode, and the
			// string reach utlf.add.
			utlf.add((PredicateNode)p, o);
		}catch(Exception e){ System.err.println(e); }
	}
	/**
	 * UTLF構造へのUTLFVocabularyの追加
	 * @param utlf 出力木構造
	 * @param pre URIReference
	 * @param vo UTLFVocabulary
	 * @param v String
	 */
	void UTLFaddvo(UTLF utlf, Node pre, UTLFVocabulary vo, String v){
		try{
			// The first value added also fixes the top subject to the URI of pre, so pre must be a
			// URIReference at that point; if the cast fails, the exception is printed and this
			// value is not added. Later calls only add.
			if (utlf.getTopSubject() == null){
				utlf.setTopSubject(((URIReference)pre).getURI());
				utlf.add(vo, v);
			}else{
				utlf.add(vo, v);
			}
		}catch(Exception e){ System.err.println(e); }
	}

	/**
	 * MS Office XMLファイルから属性テーブルを読み出す。
	 * @return 属性テーブルのInputStream
	 * @param file MS Officeファイル
	 */
	InputStream getXProperty(File file){
		try{
			ZipFile zipFile    = new ZipFile(file);
			// An empty archive yields null, as does an archive without docProps/core.xml or one
			// that cannot be opened; addPOIXInfo then fails at parse and prints the error.
			if (zipFile.size() == 0){
				return null;
			}

			StringBuffer text = new StringBuffer();

			ZipEntry zipEntry;
			for (Enumeration enumeration = zipFile.entries(); enumeration.hasMoreElements();){
				zipEntry = (ZipEntry)enumeration.nextElement();
				if (zipEntry.isDirectory()){
					continue;
				}

				// Entries at the archive root have no parent directory and are skipped;
				// docProps/core.xml has the parent docProps and is not affected.
				File zdir = new File(zipEntry.getName()).getParentFile();
				if (zdir == null){
					continue;
				}

				if (zipEntry.getName().equals("docProps/core.xml")){
					return zipFile.getInputStream(zipEntry);
				}
			}
		}catch(IOException e){
			System.err.println(e);
		}

		return null;
	}

	void addPOIXInfo(UTLF utlf, Node content, InputStream xprops){
		try{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// DTDと外部エンティティを受け付けない
			dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbfactory.setExpandEntityReferences(false);
			DocumentBuilder builder          = dbfactory.newDocumentBuilder();

			// With the DOCTYPE feature set above, a document declaring a DOCTYPE fails to parse;
			// the exception is printed and no properties are added.
			Document doc = builder.parse(xprops);
			org.w3c.dom.Node root = doc.getDocumentElement();
			addDCNode(utlf, content, root);
		}catch(Exception e){ System.err.println(e); }
	}

	/**
	 * Walks the DOM depth-first. Text children are added only when their parent element qualifies,
	 * element children are recursed into, and other node types such as comments are ignored.
	 */
	void addDCNode(UTLF utlf, Node content, org.w3c.dom.Node root){
		if (root.hasChildNodes() == false) return;

		try{
			NodeList nodes = root.getChildNodes(); //子ノードの取得

			org.w3c.dom.Node node;
			boolean b_dc = false;
			UTLFVocabulary vo = null;
			// Qualifying needs a name starting with dc and a non-null UTLF.DCmatch result, so
			// dcterms:created also passes the prefix test and then depends on DCmatch; the matched
			// vocabulary is reused for every text child of this element.
			if (root.getNodeName().startsWith("dc")){
				if ((vo = UTLF.DCmatch(root.getNodeName())) != null){
					b_dc = true;
				}
			}
			// NodeList.item returns null past the last index, which ends the loop.
			for(int i = 0; (node = nodes.item(i)) != null; i++){
				if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE){
					if (b_dc){
						UTLFaddvo(utlf, content, vo, node.getNodeValue());
					}
				}else
					if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
					addDCNode(utlf, content, node);
				}
			}
		}catch(Exception e){ System.err.println(e); }
	}



	/**
	 * Receives the DocumentSummaryInformation stream; utlf and content are the targets passed in
	 * from addPOIInfo.
	 */
	class DSIReaderListener implements POIFSReaderListener{
		DSIReaderListener(UTLF utlf, Node content){
			this.utlf    = utlf;
			this.content = content;
		}
		UTLF utlf;
		Node content;

		public void processPOIFSReaderEvent(POIFSReaderEvent event){
			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			DocumentSummaryInformation dsi = null;
			try{
				// A stream that is not a document summary property set makes create or the cast
				// throw; the event is then dropped after printing.
				dsi = (DocumentSummaryInformation)PropertySetFactory.create(event.getStream());
			}catch(Exception ex){
				System.err.println(ex);
				return;
			}
			//Hashtableで対応
			Hashtable hm = DSI2Hash(utlf, dsi);
			// null means no property was set, so nothing is added.
			if (hm == null) return;
			Object[] key = hm.keySet().toArray();
			Object[] v   = hm.values().toArray();
			// key[i] and v[i] are paired by position from the same table. Entries with String keys
			// leave p null and are skipped, so only UTLFVocabulary keys reach the UTLF structure,
			// each value written through toString.
			for(int i = 0; i < key.length; i++){
				Object p = null;
				if (key[i] instanceof String){
					String k = (String)key[i];
				}else
					{
					if (key[i] instanceof UTLFVocabulary){
						p = key[i];
					}
				}
				if (p != null){
					if (p instanceof URIReference){
						UTLFadd(utlf, gef, content, (URIReference)p, v[i].toString());
					}else
						{
						if (p instanceof UTLFVocabulary){
							UTLFaddvo(utlf, content, (UTLFVocabulary)p, v[i].toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Same flow as DSIReaderListener, but for the SummaryInformation stream and SI2Hash.
	 */
	class SIReaderListener implements POIFSReaderListener{
		SIReaderListener(UTLF utlf, Node content){
			this.utlf    = utlf;
			this.content = content;
		}
		UTLF utlf;
		Node content;

		public void processPOIFSReaderEvent(POIFSReaderEvent event){
			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			SummaryInformation si = null;
			try{
				si = (SummaryInformation)PropertySetFactory.create(event.getStream());
			}catch(Exception ex){
				System.err.println(ex);
				return;
			}
			//Hashtableで対応
			Hashtable hm = SI2Hash(utlf, si);
			if (hm == null) return;
			Object[] key = hm.keySet().toArray();
			Object[] v   = hm.values().toArray();
			for(int i = 0; i < key.length; i++){
				Object p = null;
				if (key[i] instanceof String){
					String k = (String)key[i];
				}else{
					if (key[i] instanceof UTLFVocabulary){
						p = key[i];
					}
				}
				if (p != null){
					if (p instanceof URIReference){
						UTLFadd(utlf, gef, content, (URIReference)p, v[i].toString());
					}else
						{
						if (p instanceof UTLFVocabulary){
							UTLFaddvo(utlf, content, (UTLFVocabulary)p, v[i].toString());
						}
					}
				}
			}
		}
	}


	/**
	 * Collects the document summary properties that are set, testing numbers against 0, booleans
	 * for true and objects for null, so a property whose value is 0 or false is treated as absent.
	 * The company name is stored twice: under UTLF.voPublisher, which the listener can write, and
	 * under the plain key Company. Returns null instead of an empty table.
	 */
	Hashtable DSI2Hash(UTLF utlf, DocumentSummaryInformation dsi){
		Hashtable<Object, Object> hm = new Hashtable<Object, Object>();
		if (dsi.getByteOrder() != 0){
			hm.put("ByteOrder", new Integer(dsi.getByteOrder()));
		}
		if (dsi.getClassID() != null){
			hm.put("ClassID", dsi.getClassID());
		}
		if (dsi.getFirstSection() != null){
			hm.put("FirstSection", dsi.getFirstSection());
		}
		if (dsi.getFormat() != 0){
			hm.put("Format", new Integer(dsi.getFormat()));
		}
		if (dsi.getOSVersion() != 0){
			hm.put("OSVersion", new Integer(dsi.getOSVersion()));
		}
		if (dsi.getSectionCount() != 0){
			hm.put("SectionCount", new Integer(dsi.getSectionCount()));
		}
		if (dsi.getSections() != null){
			hm.put("Sections", dsi.getSections());
		}
		if (dsi.getCompany() != null){
			hm.put(UTLF.voPublisher, dsi.getCompany());
		}
		if (dsi.getByteCount() != 0){
			hm.put("ByteCount", new Integer(dsi.getByteCount()));
		}
		if (dsi.getCategory() != null){
			hm.put("Category", dsi.getCategory());
		}
		if (dsi.getCompany() != null){
			hm.put("Company", dsi.getCompany());
		}
		if (dsi.getCustomProperties() != null){
			hm.put("CustomProperties", dsi.getCustomProperties());
		}
		if (dsi.getHiddenCount() != 0){
			hm.put("HiddenCount", new Integer(dsi.getHiddenCount()));
		}
		if (dsi.getLineCount() != 0){
			hm.put("LineCount", new Integer(dsi.getLineCount()));
		}
		if (dsi.getLinksDirty()){
			hm.put("LinksDirty", new Boolean(dsi.getLinksDirty()));
		}
		if (dsi.getManager() != null){
			hm.put("Manager", dsi.getManager());
		}
		if (dsi.getMMClipCount() != 0){
			hm.put("MMClipCount", new Integer(dsi.getMMClipCount()));
		}
		if (dsi.getNoteCount() != 0){
			hm.put("NoteCount", new Integer(dsi.getNoteCount()));
		}
		if (dsi.getParCount() != 0){
			hm.put("ParCount", new Integer(dsi.getParCount()));
		}
		if (dsi.getPresentationFormat() != null){
			hm.put("PresentationFormat", dsi.getPresentationFormat());
		}
		if (dsi.getScale()){
			hm.put("Scale", new Boolean(dsi.getScale()));
		}
		if (dsi.getSlideCount() != 0){
			hm.put("SlideCount", new Integer(dsi.getSlideCount()));
		}
		if (hm.size() != 0){
			return hm;
		}else{
			return null;
		}
	}

	/**
	 * Mirrors DSI2Hash for the summary stream: vocabulary keys carry the values the listener
	 * writes, and the plain String keys after the security block repeat them with raw values.
	 */
	Hashtable SI2Hash(UTLF utlf, SummaryInformation si){
		Hashtable<Object, Object> hm = new Hashtable<Object, Object>();
		if (si.getApplicationName() != null){
			hm.put(DCTypes.Software, si.getApplicationName());
			// Format comes from a substring of the application name; the tests run in order and
			// each match overwrites voFormat, so a name containing both Word and PowerPoint ends
			// with the PowerPoint type.
			if (si.getApplicationName().indexOf("Excel") > 0){
				hm.put(UTLF.voFormat, "application/vnd.ms-excel");
			}
			if (si.getApplicationName().indexOf("Word") > 0){
				hm.put(UTLF.voFormat, "application/msword");
			}
			if (si.getApplicationName().indexOf("PowerPoint") > 0){
				hm.put(UTLF.voFormat, "application/vnd.ms-powerpoint");
			}
		}
		if (si.getAuthor() != null){
			hm.put(UTLF.voCreator, si.getAuthor());
		}
		if (si.getComments() != null){
			hm.put(UTLF.voDescription, si.getComments());
		}
		if (si.getTitle() != null){
			hm.put(UTLF.voTitle, si.getTitle());
		}
		if (si.getSubject() != null){
			hm.put(UTLF.voSubject, si.getSubject());
		}
		if (si.getCreateDateTime() != null){
			hm.put(UTLF.voCreated, si.getCreateDateTime());
		}
		if (si.getRevNumber() != null){
			// The revision is wrapped in text, e.g. revision 3 becomes Office Document ver.3.
			hm.put(UTLF.voIsVersionOf, "Office Document ver." + si.getRevNumber());
		}
		if (si.getLastSaveDateTime() != null){
			hm.put(UTLF.voModified, si.getLastSaveDateTime());
		}
		if (si.getTemplate() != null){
			hm.put(UTLF.voRequires, si.getTemplate());
		}
		if (si.getSecurity() != 0){
			// Only the exact values 1, 2, 4 and 8 get a specific phrase; any other non-zero value,
			// such as 3 for two flags together, falls to the default text.
			switch (si.getSecurity()){
				case 1:
					hm.put(UTLF.voAccessRights, "document is password protected");
					break;
				case 2:
					hm.put(UTLF.voAccessRights, "document is read-only recommended");
					break;
				case 4:
					hm.put(UTLF.voAccessRights, "document is read-only enforced");
					break;
				case 8:
					hm.put(UTLF.voAccessRights, "document is locked for annotations");
					break;
				default:
					hm.put(UTLF.voAccessRights, "unknown protect option");
					break;
			}
		}
		if (si.getApplicationName() != null){
			hm.put("ApplicationName", si.getApplicationName());
		}
		if (si.getAuthor() != null){
			hm.put("Author", si.getAuthor());
		}
		if (si.getComments() != null){
			hm.put("Comments", si.getComments());
		}
		if (si.getTitle() != null){
			hm.put("Title", si.getTitle());
		}
		if (si.getSubject() != null){
			hm.put("Subject", si.getSubject());
		}
		if (si.getCreateDateTime() != null){
			hm.put("CreateDateTime", si.getCreateDateTime());
		}
		if (si.getLastSaveDateTime() != null){
			hm.put("LastSaveDateTime", si.getLastSaveDateTime());
		}
		if (si.getRevNumber() != null){
			hm.put("RevNumber", si.getRevNumber());
		}
		if (si.getEditTime() != 0){
			hm.put("EditTime", new Long(si.getEditTime()));
		}
		if (si.getKeywords() != null){
			hm.put("Keywords", si.getKeywords());
		}
		if (si.getLastAuthor() != null){
			hm.put("LastAuthor", si.getLastAuthor());
		}
		if (si.getLastPrinted() != null){
			hm.put("LastPrinted", si.getLastPrinted());
		}
		if (si.getSecurity() != 0){
			hm.put("Security", new Integer(si.getSecurity()));
		}
		if (si.getTemplate() != null){
			hm.put("Template", si.getTemplate());
		}
		if (si.getCharCount() != 0){
			hm.put("Charcount", new Integer(si.getCharCount()));
		}
		if (si.getWordCount() != 0){
			hm.put("Wordcount", new Integer(si.getWordCount()));
		}
		if (si.getPageCount() != 0){
			hm.put("PageCount", new Integer(si.getPageCount()));
		}
		// Returns null when nothing was found, which makes SIReaderListener return early.
		if (hm.size() != 0){
			return hm;
		}else{
			return null;
		}
	}
}
