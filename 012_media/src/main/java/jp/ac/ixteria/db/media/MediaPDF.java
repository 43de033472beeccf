/*
 * Pulls the XMP packet out of a PDF by reading the file as UTF-8 text lines, and keeps its rdf:RDF
 * block in three forms: raw text, an RDF graph and a DOM element. Construction does all parsing at
 * once: parsePDF fills rdf, then parseGraph builds graph and parseRDF locates rdfnode, so the
 * getters and print methods only read these fields and see null when nothing was found. addPDFInfo
 * copies values into a UTLF object in two passes: first by matching graph predicates to UTLF
 * vocabulary URIs, then by walking the DOM for pdf: and xap-prefixed elements whose names are
 * mapped through a fixed table. Most errors are caught and printed to standard error rather than
 * thrown.
 */
package jp.ac.ixteria.db.media;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.DCTypes;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFVocabulary;

import org.dalbelia.graph.AnyObjectNode;
import org.dalbelia.graph.AnyPredicateNode;
import org.dalbelia.graph.AnySubjectNode;
import org.dalbelia.graph.BlankNode;
import org.dalbelia.graph.Graph;
import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.graph.Literal;
import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.Resource;
import org.dalbelia.graph.SubjectNode;
import org.dalbelia.graph.Triple;
import org.dalbelia.graph.URIReference;
import org.dalbelia.parser.GraphStatementHandler;
import org.dalbelia.parser.rdfxml.RdfXmlParser;
import org.dalbelia.util.ClosableIterator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PDFファイルのXMP情報をUTLFに追加します.
 * 
 */
public class MediaPDF {
	/**
	 * Lines of the rdf:RDF block joined with newlines; stays null when no line of the file
	 * contained <rdf:RDF.
	 */
	String rdf;
	/**
	 * Assigned before parsing starts, so a failed parse can leave a partly filled graph rather
	 * than null.
	 */
	Graph graph=null;
	/**
	 * First rdf:RDF element found in the DOM built from rdf, or null.
	 */
	Node rdfnode=null;

	/**
	 * @param file PDFファイル
	 */
	public MediaPDF(File file){
		// parsePDF catches its own exceptions, so the constructor returns even when the file
		// cannot be read; callers must check the getters for null.
		parsePDF(file);
	}

	/**
	 * @param filename PDFファイル名(*.pdf)
	 */
	public MediaPDF(String filename) {
		try {
			// The extra try also covers building the File, for example from a null filename.
			parsePDF(new File(filename));
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * 指定したファイル名がPDFファイルであることを確認します.
	 * @param filename ファイル名
	 * @return PDFファイルである場合にtrue
	 */
	static public boolean isPDF(String filename) {
		// Case-sensitive suffix test: "doc.pdf" gives true, "DOC.PDF" gives false, and a null
		// filename throws.
		return filename.endsWith(".pdf");
	}

	/**
	 * PDFから抽出したRDF+XMLをRDFグラフにして返します.
	 * @return RDF+XMLから変換したグラフ
	 */
	public Graph getGraph(){
		return graph;
	}

	/**
	 * PDFから抽出したRDF+XMLのDOMツリールートノードを返します.
	 * <pre>
	 * &lt;?xpacket begin='...
	 *    &lt;rdf:RDF ...
	 *    &lt;/rdf:RDF&gt;
	 * &lt;?xpacket end='...
	 * </pre>
	 * @return rdf:RDFルートノード
	 */
	public Node getRDFNode(){
		return rdfnode;
	}
	
	/**
	 * PDFに含まれるRDF+XMLを表示します.
	 */
	public void printRDF(){
		if(rdf==null) return;
		System.out.println(rdf);
	}

	/**
	 * PDFから変換したRDFグラフを表示します.
	 */
	public void printGraph(){
		if(graph==null) return;
		try{
			UTLF.getWriter().write(graph,System.out);
		}catch(Exception e){
			System.err.println(e);
		}
	}
	
	/**
	 * PDFから抽出の内容をUTLFオブジェクトに追加します.
	 * @param utlf UTLFオブジェクト
	 * @param pre 上書く先の情報オブジェクトのリソース
	 */
	public void addPDFInfo(UTLF utlf,org.dalbelia.graph.Node pre){
		// If either is missing, nothing is added, and the DOM pass below is skipped too.
		if(rdf==null||graph==null) return;
		try{
			GraphElementFactory gef=graph.getElementFactory();
			Iterator it=UTLF.vocabularyIterator();
			while(it.hasNext()){
				UTLFVocabulary vo=(UTLFVocabulary)it.next();
				Resource resource = gef.createResource(vo.getURI());
				// Each vocabulary URI is used as a predicate, matching triples with any subject
				// and object.
				ClosableIterator ci=graph.find(AnySubjectNode.ANY_SUBJECT_NODE, resource, AnyObjectNode.ANY_OBJECT_NODE);
				while(ci.hasNext()){
					Triple t=(Triple)ci.next();
					t.getSubject();
					URIReference p=(URIReference)t.getPredicate();
					ObjectNode o=t.getObject(); 
					// A literal object is added directly through its string form.
					if(o instanceof Literal){
						UTLFaddvo(utlf,pre,vo,o.toString());
					}else if(o instanceof URIReference||o instanceof BlankNode){
						ClosableIterator<Triple> ci2=graph.find((SubjectNode)o, AnyPredicateNode.ANY_PREDICATE_NODE, AnyObjectNode.ANY_OBJECT_NODE);
						if(ci2.hasNext()){
							Triple tt=ci2.next();
							tt.getSubject();
							tt.getPredicate();
							ObjectNode oo=tt.getObject();
							if(oo instanceof Literal)
								UTLFaddvo(utlf,pre,vo,oo.toString());
						}
						ci2.close();
					}
				}
				ci.close();
			}
		}catch(Exception e){
			System.err.println(e);
		}
		// Runs after the graph pass even when that pass failed, so the same property can reach
		// utlf from both passes.
		addXMPInfo(utlf,pre,rdfnode);
	}
	/**
	 * Adds value o under predicate p; used for table entries that are URIReferences, and any
	 * failure is printed rather than thrown.
	 */
	void UTLFadd(UTLF utlf,org.dalbelia.graph.Node s,org.dalbelia.graph.Node p,String o){
		try{	
			utlf.add((PredicateNode)p,o);
		}catch(Exception e){
			System.err.println(e);
		}
	}
	/**
	 * Adds value v under vocabulary vo, printing any failure so one bad value does not stop the
	 * remaining ones.
	 */
	void UTLFaddvo(UTLF utlf,org.dalbelia.graph.Node pre,UTLFVocabulary vo,String v){
		try{
			utlf.add(vo,v);
		}catch(Exception e){
			System.err.println(e);
		}
	}

	/**
	 * PDFファイルを読み込むためにFileInputStreamを開きます
	 * @param file PDFファイル
	 * @return 読み込み用ストリーム
	 * @throws FileNotFoundException
	 * @throws SecurityException
	 */
	BufferedInputStream openForRead(File file) throws FileNotFoundException,SecurityException{
		// The caller owns the returned stream and must close it.
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * PDFファイルからXMPを抽出します.
	 * <pre>
	 * &lt;?xpacket begin='...
	 *    &lt;rdf:RDF ...
	 *    &lt;/rdf:RDF&gt;
	 * &lt;?xpacket end='...
	 * </pre>
	 */
	void parsePDF(File file){
		try{
			StringBuilder sb=new StringBuilder();
			String line="";
			// The whole PDF is decoded as UTF-8 text; binary sections just become lines that match
			// none of the markers.
			BufferedReader br=new BufferedReader(new InputStreamReader(openForRead(file),"UTF-8"));
			boolean b_xmp=false;
			boolean b_rdf=false;
			boolean b_read=false;
			while((line=br.readLine())!=null){
				// Lines are kept only after a packet start has been seen.
				if(line.startsWith("<?xpacket begin")) 	b_xmp=true;
				// Reading stops at the first packet end, so only the first packet is used.
				if(line.startsWith("<?xpacket end")) 	break;
				// b_read records any rdf:RDF line, even one outside a packet, and that alone makes
				// rdf non-null, possibly empty.
				if(line.indexOf("<rdf:RDF")>=0){
					b_read=true;
					b_rdf=true;
				}
				// Because b_rdf is cleared only after appending, the closing line is kept.
				// Example: "<?xpacket begin...", "<rdf:RDF ...>", "<rdf:Description/>",
				// "</rdf:RDF>" keeps the last three lines.
				if(b_xmp&&b_rdf){
					sb.append(line);
					sb.append("\n");
				}
				if(line.indexOf("</rdf:RDF>")>=0){
					b_rdf=false;
				}
			}
			br.close();
			// With no block seen, rdf, graph and rdfnode all stay null.
			if(!b_read) return;
			rdf=sb.toString();
			// Both steps read rdf, so it must be set first; neither depends on the other's result.
			parseGraph();
			parseRDF();
		}catch(Exception e){
			System.err.println(e);
		}
		
	}
	
	void parseGraph(){
		try{
			// The text is turned back into UTF-8 bytes so the parser reads it through a reader.
			InputStreamReader isr=new InputStreamReader(new ByteArrayInputStream(rdf.getBytes("UTF-8")),"UTF-8");
			graph=UTLFFactory.getNewGraph();
			GraphElementFactory elementFactory = graph.getElementFactory();
			graph.getTripleFactory();
	        RdfXmlParser parser = new RdfXmlParser(elementFactory);
	        // The handler puts each parsed statement into the new graph.
	        parser.setStatementHandler(new GraphStatementHandler(graph));
			parser.setParseStandAloneDocuments(true);
			// Keeps the blank node identifiers written in the XML instead of generating new ones.
			parser.setPreserveBNodeIds(true);
			parser.parse(isr,"");
		}catch(Exception e){
			System.err.println(e);
		}
	}
	void parseRDF(){
		if(rdf==null) return;
		try{
			ByteArrayInputStream bs=new ByteArrayInputStream(rdf.getBytes("UTF-8"));
			rdfnode=getRDFNode(bs);
		}catch(Exception e){
			System.err.println(e);
		}
	}

	Node getRDFNode(InputStream is){
		try{
			// Builds a DOM parser through XMLUtility with all three flags false and no fourth
			// argument.
			DocumentBuilder builder=XMLUtility.xmlCreateBuilder(false,false,false,null);
			Document doc=builder.parse(is);
			Node root=(Node)doc.getDocumentElement();
			// The search starts at the document element, which is itself returned if it is
			// rdf:RDF.
			return getRDFNode(root);
		}catch(Exception e){
			System.err.println(e);
		}
		return null;
	}
	
	Node getRDFNode(Node root){
		// An element with no children gives null, even when it is rdf:RDF.
		if(!root.hasChildNodes()) return null;
		try{
			NodeList nodes=root.getChildNodes();
			// rdf:RDF found
			if("rdf:RDF".equals(root.getNodeName())){
				return root;
			}
			// serch child nodes
			Node node=null;
			// Depth-first in document order over element children; the first match wins.
			for(int i=0;(node=nodes.item(i))!=null;i++){
				if(node.getNodeType()==Node.ELEMENT_NODE){
					Node n=getRDFNode(node);
					if(n!=null) return n;
				}
			}
		}catch(Exception e){
			System.err.println(e);
		}
		return null;
	}

	/**
	 * Recursive DOM walk that sets a key from the element name when it starts with "pdf:" or
	 * "xap", which covers xap:, xapMM:, xapRights: and the other xap prefixes. Attributes are not
	 * visited, so values written as attributes are not read.
	 */
	void addXMPInfo(UTLF utlf,org.dalbelia.graph.Node r,Node root){
		try{
			NodeList nodes=root.getChildNodes();
			boolean b_xmpnode=false;
			String key="";
			if(root.getNodeName().startsWith("pdf:")
			 ||root.getNodeName().startsWith("xap")){
				key=root.getNodeName();
				b_xmpnode=true;
			}
			Node node=null;
			for(int i=0;(node=nodes.item(i))!=null;i++){
				if(node.getNodeType()==Node.TEXT_NODE){
					// Every direct text child of a keyed element, including whitespace between
					// child elements, is passed with its key. Nested elements get their own key or
					// none, so text inside an rdf:li under xap:Title is not passed.
					if(b_xmpnode)
						addXMPInfo(utlf,r,key,node.getNodeValue());
				}else if(node.getNodeType()==Node.ELEMENT_NODE){
					addXMPInfo(utlf,r,node);
				}
			}
		}catch(Exception e){
			System.err.println(e);
		}
	}
	
	void addXMPInfo(UTLF utlf,org.dalbelia.graph.Node r,String key,String value){
		// Maps an XMP name to a UTLF vocabulary or a DCTypes value; null means the name is
		// ignored. Example: key "xap:Title" with text "Report" selects UTLF.voTitle, leading to
		// utlf.add(voTitle, "Report").
		Object p=null;
		if(key.equals("xap:Advisory")){
			p=null; // URI
		}else if(key.equals("xap:Author")){
			p=UTLF.voCreator;
		}else if(key.equals("xap:Authors")){
			p=null; // Seq(creator)
		}else if(key.equals("xap:BaseURL")){
			p=null;
		}else if(key.equals("xap:CreateDate")){
			p=UTLF.voCreated;
		}else if(key.equals("xap:CreatorTool")){
			p=DCTypes.Software;
		}else if(key.equals("xap:Description")){
			p=UTLF.voDescription; // xml:lang
		}else if(key.equals("xap:Format")){
			p=UTLF.voFormat;
		}else if(key.equals("xap:Keywords")){
			p=null; // Subject & xml:lang
		}else if(key.equals("xap:Locale")){
			p=null;
		}else if(key.equals("xap:MetadataDate")){
			p=null;
		}else if(key.equals("xap:ModifyDate")){
			p=UTLF.voModified;
		}else if(key.equals("xap:Nickname")){
			p=null;
		}else if(key.equals("xap:Title")){
			p=UTLF.voTitle;
		}else if(key.equals("xapMM:ContainedResources")){
			p=null; // Bag(ResourceRef)
		}else if(key.equals("xapMM:ContributorResources")){
			p=null; // Bag(ResourceRef)
		}else if(key.equals("xapMM:DocumentID")){
			p=null;
		}else if(key.equals("xapMM:History")){
			p=null; // Seq(ResourceEvent)
		}else if(key.equals("xapMM:LastURL")){
			p=null;
		}else if(key.equals("xapMM:Manager")){
			p=null;
		}else if(key.equals("xapMM:ManageTo")){
			p=null;
		}else if(key.equals("xapMM:RenditionClass")){
			p=null;
		}else if(key.equals("xapMM:RenditionOf")){
			p=null; // ResourceRef
		}else if(key.equals("xapMM:SaveID")){
			p=null;
		}else if(key.equals("xapMM:VersionID")){
			p=null;
		}else if(key.equals("xapMM:Versions")){
			p=UTLF.voHasVersion; // Seq()
		}else if(key.equals("xapS:EntityTag")){
			p=null;
		}else if(key.equals("xapS:FileDesposition")){
			p=null;
		}else if(key.equals("xapS:ResourceID")){
			p=null;
		}else if(key.equals("xapS:Size")){
			p=null;
		}else if(key.equals("xapBJ:JobRef")){
			p=null; // Bag JobRef
		}else if(key.equals("xapRights:Certificate")){
			p=null;
		}else if(key.equals("xapRights:Copyright")){
			p=UTLF.voRights; // xml:lang
		}else if(key.equals("xapRights:Marked")){
			p=null;
		}else if(key.equals("xapRights:Owner")){
			p=null; // Bag Agent
		}else if(key.equals("xapRights:UsageTerms")){
			p=null; // xml:lang
		}else if(key.equals("xapRights:WebStatement")){
			p=null;
		}else if(key.equals("pdf:Author")){
			p=UTLF.voCreator;
		}else if(key.equals("pdf:BaseURL")){
			p=null;
		}else if(key.equals("pdf:CreationDate")){
			p=UTLF.voCreated;
		}else if(key.equals("pdf:Creator")){
			p=UTLF.voCreator;
		}else if(key.equals("pdf:Keywords")){
			p=null;
		}else if(key.equals("pdf:ModDate")){
			p=UTLF.voModified;
		}else if(key.equals("pdf:PDFVersion")){
			p=null;
		}else if(key.equals("pdf:Producer")){
			p=DCTypes.Software;
		}else if(key.equals("pdf:Subject")){
			p=UTLF.voSubject;
		}else if(key.equals("pdf:Title")){
			p=UTLF.voTitle;
		}else if(key.equals("xapG:ColorSpace")){
			p=null; // Seq(Seq(ColorantInfo))
		}else if(key.equals("xapG:Compression")){
			p=null;
		}else if(key.equals("xapG:GraphicsType")){
			p=null;
		}else if(key.equals("xapG:NaturalDimensions")){
			p=null; // DimensionsType
		}else if(key.equals("xapG:NumberOfColor")){
			p=null;
		}else if(key.equals("xapG:numberOfinks")){
			p=null;
		}else if(key.equals("xmlns:xapGImg")){
			p=null; // GImages
		}else if(key.equals("xapGImg:Resolution")){
			p=null; // ComponentPixels
		}else if(key.equals("xapDyn:Duration")){
			p=null;
		}else if(key.equals("xapDyn:Ntracks")){
			p=null;
		}else if(key.equals("xapDyn:Tracks")){
			p=null; // Seq(DynTrack)
		}else if(key.equals("xapDynV:BitRate")){
			p=null; // RationalType
		}else if(key.equals("xapDynV:Dimensions")){
			p=null; // DimensionsType
		}else if(key.equals("xapDynV:Interleaved")){
			p=null;
		}else if(key.equals("xapDynV:NaturalRate")){
			p=null; // RationalType
		}else if(key.equals("xapDynV:Compression")){
			p=null;
		}else if(key.equals("xapDynV:Encoding")){
			p=null;
		}else if(key.equals("xapDynA:ChannelCount")){
			p=null;
		}else if(key.equals("xapDynA:Compression")){
			p=null;
		}else if(key.equals("xapDynA:Rate")){
			p=null;
		}else if(key.equals("xapDynA:SampleSize")){
			p=null;
		}else if(key.equals("xapDynA:Volume")){
			p=null;
		}else if(key.equals("xapT:Encoding")){
			p=null;
		}else if(key.equals("xapT:FontList")){
			p=null; // Bag(Font)
		}else if(key.equals("xapTPg:MaxPageSize")){
			p=null; // DimensionsType
		}else if(key.equals("xapTPg:Npages")){
			p=null;
		}

		// Names mapped to null, and names not listed, add nothing.
		if(p==null) return;
		// Dispatches on the mapped value's runtime type; a value of neither type is dropped.
		if(p instanceof URIReference)
			UTLFadd(utlf,r,(URIReference)p,value);
		else if(p instanceof UTLFVocabulary)
			UTLFaddvo(utlf,r,(UTLFVocabulary)p,value);
	}
}
