/*
 * Reads document metadata from Office files and adds it to a UTLF record, choosing the route by
 * file suffix. OOXML files (.docx, .xlsx, .pptx) are opened as zip archives, and docProps/core.xml
 * is copied out and walked as a DOM, so that the text of each element that matches a Dublin Core
 * name becomes a value. Binary files are streamed through a POIFSReader whose two listeners
 * receive the summary and document-summary property sets. Each listener turns its set into a
 * key-value map and writes the entries keyed by a vocabulary term. Every failure is printed to
 * standard error and is not rethrown.
 */
package jp.ac.ixteria.db.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.DCTypes;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFVocabulary;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;
import org.dalbelia.graph.Node;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.URIReference;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MediaPOI {
	/**
	 * When this is null, addPOIInfo returns at once and adds nothing.
	 */
	File file=null;

	public MediaPOI(File file)
	{
		this.file=file;
	}
	/**
	 * new File throws only for a null name; the exception is caught and printed, so file stays
	 * null and the object adds no metadata later.
	 */
	public MediaPOI(String filename){
		try{
			File file=new File(filename);
			this.file=file;
		}
		catch(Exception e){
			System.err.println(e);
		}
	}
	// true for Office documents, both binary (POIFS) and OOXML
	public static boolean isPOI(String filename){
		return(filename.endsWith(".doc")||filename.endsWith(".xls")||filename.endsWith(".ppt")
				||filename.endsWith(".docx")||filename.endsWith(".xlsx")||filename.endsWith(".pptx"));
	}

	public void addPOIInfo(UTLF utlf,Node s){
		if(file==null)return;
		String localfn=file.getName();
		// If no core.xml stream is found, getXProperty returns null, DocumentBuilder.parse rejects
		// the null stream, and addPOIXInfo prints that exception.
		if(localfn.endsWith(".docx")||localfn.endsWith(".xlsx")||localfn.endsWith(".pptx")){
			addPOIXInfo(utlf, s, getXProperty(file));
		}
		else
		try{
			// The reader calls each registered listener when read reaches the stream of that name,
			// so both property sets are handled within this one read call.
			POIFSReader fsr = new POIFSReader();
			fsr.registerListener (new DSIReaderListener(utlf,s), "\005DocumentSummaryInformation");
			fsr.registerListener (new SIReaderListener(utlf,s), "\005SummaryInformation");
			fsr.read (new FileInputStream(file));
		}catch(Exception e){
			System.err.println(e);
		}
	}

	/**
	 * The cast to PredicateNode can fail, and a failure of any kind is printed here so that the
	 * remaining properties are still added.
	 */
	void UTLFadd(UTLF utlf,Node s,Node p,String o){
		try{
			utlf.add((PredicateNode)p, o);
		}
		catch(Exception e)
		{ System.err.println(e); }
	}
	void UTLFaddvo(UTLF utlf,Node pre,UTLFVocabulary vo,String v){
		try{
			utlf.add(vo, v);
		}
		catch(Exception e)
		{ System.err.println(e); }
	}

	// returns a stream of docProps/core.xml inside the OOXML zip, or null
	InputStream getXProperty(File file){
		// The entry's bytes are copied into memory before try-with-resources closes the zip,
		// because a stream from a closed ZipFile can no longer be read.
		try(ZipFile zipFile = new ZipFile(file)){
			if(zipFile.size()==0)return null;
			StringBuilder sb=new StringBuilder();
			for (Enumeration<? extends ZipEntry> enumeration=zipFile.entries();
				 enumeration.hasMoreElements();
				  ) {
				ZipEntry entry = enumeration.nextElement();
				if (entry.isDirectory())continue;
				File parent=(new File(entry.getName())).getParentFile();
				if(parent==null)continue;
				if(entry.getName().equals("docProps/core.xml"))
					return new ByteArrayInputStream(zipFile.getInputStream(entry).readAllBytes());
			}
		}
		catch(IOException e){
			System.err.println(e);
		}
		return null;
	}

	void addPOIXInfo(UTLF utlf,Node content,InputStream xprops){
		try{
			DocumentBuilder builder=XMLUtility.xmlCreateBuilder(false, false, false, null);
			Document doc=builder.parse(xprops);
			org.w3c.dom.Node root=doc.getDocumentElement();
			addDCNode(utlf,content,root);
		}
		catch(Exception e)
		{ System.err.println(e); }
	}
	/**
	 * The walk is recursive, and each call has its own catch, so an exception in one child subtree
	 * is printed and the parent goes on with its next sibling. For example, in dc:title containing
	 * "Report", the element name starts with "dc", and if DCmatch returns a term, "Report" is
	 * added under that term.
	 */
	void addDCNode(UTLF utlf,Node s,org.w3c.dom.Node root)
	{
		if(!root.hasChildNodes())return;
		try{
			NodeList nodes=root.getChildNodes();

			boolean b_dc=false;
			UTLFVocabulary vo=null;
			if(root.getNodeName().startsWith("dc"))
				if(null!=(vo=UTLF.DCmatch(root.getNodeName())))
					b_dc=true;

			// NodeList.item returns null past the last index, which ends this loop.
			for(int i=0;true;i++){
				org.w3c.dom.Node node=nodes.item(i);
				if(node==null) break;
				if(node.getNodeType()==org.w3c.dom.Node.TEXT_NODE){
					// Text directly under a non-matching element such as cp:keywords is not added,
					// but element children are still visited.
					if(b_dc)
						UTLFaddvo(utlf,s,vo,node.getNodeValue());
				}
				else if(node.getNodeType()==org.w3c.dom.Node.ELEMENT_NODE)
					addDCNode(utlf,s,node);
			}
		}
		catch(Exception e)
		{ System.err.println(e); }
	}

	class SIReaderListener implements POIFSReaderListener{
		UTLF utlf;
		Node content;
		SIReaderListener(UTLF utlf,Node content){
			this.utlf=utlf;
			this.content=content;
		}
		@Override
		public void processPOIFSReaderEvent(POIFSReaderEvent event)
		{
			SummaryInformation si = null;
			try
			{
			  si = (SummaryInformation)PropertySetFactory.create(event.getStream());
			}
			catch (Exception ex)
			{
			  System.err.println(ex);
			  return;
			}
			Map<Object,Object> hm=SI2Hash(utlf,si);
			if(hm==null)return;
			// Both arrays come from the same unchanged HashMap, so key[i] and v[i] are a pair.
			Object[] key=hm.keySet().toArray();
			Object[] v=hm.values().toArray();
			for(int i=0;i<key.length;i++){
				Object p=null;
				// Only keys that are UTLFVocabulary instances set p, so only those entries are
				// written to the UTLF.
				if(key[i] instanceof String){
					String pstr=key[i].toString();
				}
				else if(key[i] instanceof UTLFVocabulary)
					p=((UTLFVocabulary)key[i]);
				if(p!=null){
					if(p instanceof URIReference)
						UTLFadd(utlf,content, (URIReference)p, v[i].toString());
					else if(p instanceof UTLFVocabulary)
						UTLFaddvo(utlf,content, (UTLFVocabulary)p, v[i].toString());
				}
			}
		}
	}
	class DSIReaderListener implements POIFSReaderListener{
		UTLF utlf;
		Node content;
		DSIReaderListener(UTLF utlf,Node content){
			this.utlf=utlf;
			this.content=content;
		}
		@Override
		public void processPOIFSReaderEvent(POIFSReaderEvent event)
		{
			DocumentSummaryInformation dsi = null;
			try
			{
			  dsi = (DocumentSummaryInformation)PropertySetFactory.create(event.getStream());
			}
			catch (Exception ex)
			{
			  System.err.println(ex);
			  return;
			}
			Map<Object,Object> hm=DSI2Hash(utlf,dsi);
			if(hm==null)return;
			Object[] key=hm.keySet().toArray();
			Object[] v=hm.values().toArray();
			for(int i=0;i<key.length;i++){
				Object p=null;
				if(key[i] instanceof String){
					String pstr=key[i].toString();
				}
				else if(key[i] instanceof UTLFVocabulary)
					p=((UTLFVocabulary)key[i]);
				if(p!=null){
					if(p instanceof URIReference)
						UTLFadd(utlf,content, (URIReference)p, v[i].toString());
					else if(p instanceof UTLFVocabulary)
						UTLFaddvo(utlf,content, (UTLFVocabulary)p, v[i].toString());
				}
			}
		}
	}

	/**
	 * A property is put only when it is non-null, non-zero or true, so a real count of zero is not
	 * recorded. The result is null instead of an empty map, and callers check for that.
	 */
	Map<Object,Object> DSI2Hash(UTLF utlf,DocumentSummaryInformation dsi){
		Map<Object,Object> hm=new HashMap<>();
		if(dsi.getByteOrder()!=0)hm.put("ByteOrder",dsi.getByteOrder()); //int
		if(dsi.getClassID()!=null)hm.put("ClassID",dsi.getClassID()); //ClassID
		if(dsi.getFirstSection()!=null)hm.put("FirstSection",dsi.getFirstSection()); //Section
		if(dsi.getFormat()!=0)hm.put("Format",dsi.getFormat()); //int
		if(dsi.getOSVersion()!=0)hm.put("OSVersion",dsi.getOSVersion()); //int
		if(dsi.getSectionCount()!=0)hm.put("SectionCount",dsi.getSectionCount()); //int
		if(dsi.getSections()!=null)hm.put("Sections",dsi.getSections()); //List

		// The company value is stored twice: under the publisher term and under the string key
		// "Company".
		if(dsi.getCompany()!=null)hm.put(UTLF.voPublisher,dsi.getCompany());
		if(dsi.getByteCount()!=0)hm.put("ByteCount",dsi.getByteCount()); //int
		if(dsi.getCategory()!=null)hm.put("Category",dsi.getCategory()); //String
		if(dsi.getCompany()!=null)hm.put("Company",dsi.getCompany()); //String
		if(dsi.getCustomProperties()!=null)hm.put("CustomProperties",dsi.getCustomProperties()); //CustomProperties
		if(dsi.getHiddenCount()!=0)hm.put("HiddenCount",dsi.getHiddenCount()); //int
		if(dsi.getLineCount()!=0)hm.put("LineCount",dsi.getLineCount()); //int
		if(dsi.getLinksDirty())hm.put("LinksDirty",dsi.getLinksDirty()); //boolean
		if(dsi.getManager()!=null)hm.put("Manager",dsi.getManager()); //String
		if(dsi.getMMClipCount()!=0)hm.put("MMClipCount",dsi.getMMClipCount()); //int
		if(dsi.getNoteCount()!=0)hm.put("NoteCount",dsi.getNoteCount()); //int
		if(dsi.getParCount()!=0)hm.put("ParCount",dsi.getParCount()); //int
		if(dsi.getPresentationFormat()!=null)hm.put("PresentationFormat",dsi.getPresentationFormat()); //String
		if(dsi.getScale())hm.put("Scale",dsi.getScale()); //boolean
		if(dsi.getSlideCount()!=0)hm.put("SlideCount",dsi.getSlideCount()); //int
		if(hm.size()!=0)return(hm);
		return null;
	}

	Map<Object,Object> SI2Hash(UTLF utlf,SummaryInformation si){
		Map<Object,Object> hm=new HashMap<>();
		if(si.getApplicationName()!=null){
			hm.put(DCTypes.Software,si.getApplicationName());
			// The check is indexOf > 0, so the product word must come after the first character:
			// "Microsoft Excel" gives 10 and sets the format, while a bare "Excel" gives 0 and
			// does not. If more than one word matches, the later check overwrites the format.
			if(si.getApplicationName().indexOf("Excel")>0)
				hm.put(UTLF.voFormat,"application/vnd.ms-excel");
			if(si.getApplicationName().indexOf("Word")>0)
				hm.put(UTLF.voFormat,"application/msword");
			if(si.getApplicationName().indexOf("PowerPoint")>0)
				hm.put(UTLF.voFormat,"application/vnd.ms-powerpoint");
		}
		if(si.getAuthor()!=null)hm.put(UTLF.voCreator,si.getAuthor());
		if(si.getComments()!=null)hm.put(UTLF.voDescription,si.getComments());
		if(si.getTitle()!=null)hm.put(UTLF.voTitle,si.getTitle());
		if(si.getSubject()!=null)hm.put(UTLF.voSubject,si.getSubject());
		if(si.getCreateDateTime()!=null)hm.put(UTLF.voCreated,si.getCreateDateTime());
		// The value is a text label, for example revision "3" becomes "Office Document ver.3".
		if(si.getRevNumber()!=null)hm.put(UTLF.voIsVersionOf,"Office Document ver."+si.getRevNumber());
		if(si.getLastSaveDateTime()!=null)hm.put(UTLF.voModified,si.getLastSaveDateTime());
		if(si.getTemplate()!=null)hm.put(UTLF.voRequires,si.getTemplate());
		if(si.getSecurity()!=0){
			// Only the single values 1, 2, 4 and 8 have a message; a combination such as 3 (1 plus
			// 2) falls through to the default text.
			switch(si.getSecurity()){
			case 1:
				hm.put(UTLF.voAccessRights,"document is password protected");
				break;
			case 2:
				hm.put(UTLF.voAccessRights,"document is read-only recommended");
				break;
			case 4:
				hm.put(UTLF.voAccessRights,"document is read-only enforced");
				break;
			case 8:
				hm.put(UTLF.voAccessRights,"document is locked for annotations");
				break;
			default:
				hm.put(UTLF.voAccessRights,"unknown protect option");
			}
		}
		if(si.getApplicationName()!=null)hm.put("ApplicationName",si.getApplicationName()); //String
		if(si.getAuthor()!=null)hm.put("Author",si.getAuthor()); //String
		if(si.getComments()!=null)hm.put("Comments",si.getComments()); //String
		if(si.getTitle()!=null)hm.put("Title",si.getTitle()); //String
		if(si.getSubject()!=null)hm.put("Subject",si.getSubject()); //String
		if(si.getCreateDateTime()!=null)hm.put("CreateDateTime",si.getCreateDateTime()); //Date
		if(si.getLastSaveDateTime()!=null)hm.put("LastSaveDateTime",si.getLastSaveDateTime()); //Date
		if(si.getRevNumber()!=null)hm.put("RevNumber",si.getRevNumber()); //String
		if(si.getEditTime()!=0)hm.put("EditTime",si.getEditTime()); //long
		if(si.getKeywords()!=null)hm.put("Keywords",si.getKeywords()); //String
		if(si.getLastAuthor()!=null)hm.put("LastAuthor",si.getLastAuthor()); //String
		if(si.getLastPrinted()!=null)hm.put("LastPrinted",si.getLastPrinted()); //Date
		if(si.getSecurity()!=0)hm.put("Security",si.getSecurity()); //int
		if(si.getTemplate()!=null)hm.put("Template",si.getTemplate()); //String
		if(si.getCharCount()!=0)	hm.put("Charcount",si.getCharCount());
		if(si.getWordCount()!=0)	hm.put("Wordcount",si.getWordCount());
		if(si.getPageCount()!=0)	hm.put("PageCount",si.getPageCount());
		if(hm.size()!=0)return(hm);
		return null;
	}
}
