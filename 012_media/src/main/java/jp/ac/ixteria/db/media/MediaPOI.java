package jp.ac.ixteria.db.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
	File file = null;
	public MediaPOI(File file) {
		this.file = file;
	}
	public MediaPOI(String filename) {
		try {
			File file;
			file = new File(filename);
			this.file = file;
		} catch (Exception e) {
			System.err.println(e);
		}
	}
	public static boolean isPOI(String filename) {
		return (filename.endsWith(".doc") || filename.endsWith(".xls") || filename.endsWith(".ppt")
				|| filename.endsWith(".docx") || filename.endsWith(".xlsx") || filename.endsWith(".pptx"));
	}

	public void addPOIInfo(UTLF utlf, Node content) {
		if (file == null) return;
		String localfn = file.getName();
		if (localfn.endsWith(".docx") || localfn.endsWith(".xlsx") || localfn.endsWith(".pptx")) {
			addPOIXInfo(utlf,content,getXProperty(file));
		} else {
			FileInputStream fis = null;
			try {
				POIFSReader fsr = new POIFSReader();
				fsr.registerListener(new DSIReaderListener(utlf,content),"\u0005DocumentSummaryInformation");
				fsr.registerListener(new SIReaderListener(utlf,content),"\u0005SummaryInformation");
				fis = new FileInputStream(file);
				fsr.read(fis);
			} catch (Exception e) {
				System.err.println(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						System.err.println(e);
					}
				}
			}
		}
	}

	void UTLFadd(UTLF utlf, Node s, Node p, String o) {
		try {
			utlf.add((PredicateNode)p,o);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	void UTLFaddvo(UTLF utlf, Node pre, UTLFVocabulary vo, String v) {
		try {
			utlf.add(vo,v);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	InputStream getXProperty(File file) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			if (zipFile.size() == 0) return null;
			StringBuilder buf = new StringBuilder("");
		    Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
		    while (enumeration.hasMoreElements()) {
		        ZipEntry entry = (ZipEntry) enumeration.nextElement();
		        if (entry.isDirectory()) continue;
		        File parent = new File(entry.getName()).getParentFile();
		        if (parent != null && entry.getName().equals("docProps/core.xml")) {
					InputStream in = zipFile.getInputStream(entry);
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						int n;
						while ((n = in.read(b)) != -1) out.write(b, 0, n);
						return new ByteArrayInputStream(out.toByteArray());
					} finally {
						in.close();
					}
		        }
		    }
			return null;
		} catch (IOException e) {
			System.err.println(e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
		return null;
	}

	void addPOIXInfo(UTLF utlf, Node content, InputStream xprops) {
		try {
			DocumentBuilder ddb = XMLUtility.xmlCreateBuilder(false,false,false,null);
			Document doc = ddb.parse(xprops);
			org.w3c.dom.Node root = doc.getDocumentElement();
			addDCNode(utlf,content,root);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	void addDCNode(UTLF utlf,Node content, org.w3c.dom.Node root) {
		if (! root.hasChildNodes()) return;
		try {
			NodeList nodes = root.getChildNodes();
			boolean b_dc = false;
			UTLFVocabulary vo = null;
			if (root.getNodeName().startsWith("dc")) {
				if ((vo = UTLF.DCmatch(root.getNodeName())) != null) b_dc = true;
			}
			for (int i = 0;;i++) {
				org.w3c.dom.Node node = nodes.item(i);
				if (node == null) break;
				if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
					if (b_dc) UTLFaddvo(utlf,content,vo,node.getNodeValue());
				} else if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					addDCNode(utlf,content,node);
				}
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	class DSIReaderListener implements POIFSReaderListener {
		UTLF utlf;
		Node content;
		DSIReaderListener(UTLF utlf, Node content) {
			super();
			this.utlf = utlf;
			this.content = content;
		}
		public void processPOIFSReaderEvent(POIFSReaderEvent event) {
			DocumentSummaryInformation dsi = null;
			try {
				dsi = (DocumentSummaryInformation) PropertySetFactory.create(event.getStream());
			} catch (Exception ex) {
				System.err.println(ex);
				return;
			}
			Map<Object, Object> hm = DSI2Hash(utlf,dsi);
			if (hm == null) return;
			Object[] key = hm.keySet().toArray();
			Object[] v = hm.values().toArray();
			for (int i = 0; i < key.length; i++) {
				Object p = null;
				if (key[i] instanceof String) {
					// plain string keys are not mapped to a vocabulary
					key[i].toString();
				} else if (key[i] instanceof UTLFVocabulary) {
					p = key[i];
				}
				if (p == null) continue;
				if (p instanceof URIReference) {
					UTLFadd(utlf,content,(URIReference)p,v[i].toString());
				} else if (p instanceof UTLFVocabulary) {
					UTLFaddvo(utlf,content,(UTLFVocabulary)p,v[i].toString());
				}
			}
		}
	}

	class SIReaderListener implements POIFSReaderListener {
		UTLF utlf;
		Node content;
		SIReaderListener(UTLF utlf, Node content) {
			super();
			this.utlf = utlf;
			this.content = content;
		}
		public void processPOIFSReaderEvent(POIFSReaderEvent event) {
			SummaryInformation si = null;
			try {
				si = (SummaryInformation) PropertySetFactory.create(event.getStream());
			} catch (Exception ex) {
				System.err.println(ex);
				return;
			}
			Map<Object,Object> hm = SI2Hash(utlf,si);
			if (hm == null) return;
			Object[] key = hm.keySet().toArray();
			Object[] v = hm.values().toArray();
			for (int i = 0; i < key.length; i++) {
				Object p = null;
				if (key[i] instanceof String) {
					// plain string keys are not mapped to a vocabulary
					key[i].toString();
				} else if (key[i] instanceof UTLFVocabulary) {
					p = key[i];
				}
				if (p == null) continue;
				if (p instanceof URIReference) {
					UTLFadd(utlf,content,(URIReference)p,v[i].toString());
				} else if (p instanceof UTLFVocabulary) {
					UTLFaddvo(utlf,content,(UTLFVocabulary)p,v[i].toString());
				}
			}
		}
	}

	Map<Object,Object> DSI2Hash(UTLF utlf,DocumentSummaryInformation dsi) {
		Map<Object,Object> hm = new HashMap<Object,Object>();
		if (dsi.getByteOrder() != 0x0000) {
			hm.put("ByteOrder", new Integer(dsi.getByteOrder()));
		}
		if (dsi.getClassID() != null) {
				hm.put("ClassID", dsi.getClassID());
		}
		if (dsi.getFirstSection() != null) {
			hm.put("FirstSection", dsi.getFirstSection());
		}
		if (dsi.getFormat() != 0x0000) {
			hm.put("Format", new Integer(dsi.getFormat()));
		}
		if (dsi.getOSVersion() != 0) {
			hm.put("OSVersion", new Integer(dsi.getOSVersion()));
		}
		if (dsi.getSectionCount() != 0) {
			hm.put("SectionCount", new Integer(dsi.getSectionCount()));
		}
		if (dsi.getSections() != null) {
			hm.put("Sections", dsi.getSections());
		}
		if (dsi.getCompany() != null) {
			hm.put(UTLF.voPublisher, dsi.getCompany());
		}
		if (dsi.getByteCount() != 0) {
			hm.put("ByteCount", new Integer(dsi.getByteCount()));
		}
		if (dsi.getCategory() != null) {
			hm.put("Category", dsi.getCategory());
		}
		if (dsi.getCompany() != null) {
			hm.put("Company", dsi.getCompany());
		}
		if (dsi.getCustomProperties() != null) {
			hm.put("CustomProperties", dsi.getCustomProperties());
		}
		if (dsi.getHiddenCount() != 0) {
			hm.put("HiddenCount", new Integer(dsi.getHiddenCount()));
		}
		if (dsi.getLineCount() != 0) {
			hm.put("LineCount", new Integer(dsi.getLineCount()));
		}
		if (dsi.getLinksDirty()) {
			hm.put("LinksDirty", new Boolean(dsi.getLinksDirty()));
		}
		if (dsi.getManager() != null) {
			hm.put("Manager", dsi.getManager());
		}
		if (dsi.getMMClipCount() != 0) {
			hm.put("MMClipCount", new Integer(dsi.getMMClipCount()));
		}
		if (dsi.getNoteCount() != 0) {
			hm.put("NoteCount", new Integer(dsi.getNoteCount()));
		}
		if (dsi.getParCount() != 0) {
			hm.put("ParCount", new Integer(dsi.getParCount()));
		}
		if (dsi.getPresentationFormat() != null) {
			hm.put("PresentationFormat", dsi.getPresentationFormat());
		}
		if (dsi.getScale()) {
			hm.put("Scale", new Boolean(dsi.getScale()));
		}
		if (dsi.getSlideCount() != 0) {
			hm.put("SlideCount", new Integer(dsi.getSlideCount()));
		}
		if (hm.size() != 0) return(hm);
		return(null);
	}

	Map<Object,Object> SI2Hash(UTLF utlf,SummaryInformation si) {
		Map<Object,Object> hm = new HashMap<Object,Object>();

		if (si.getApplicationName() != null) {
			hm.put(DCTypes.Software, si.getApplicationName());
			if (si.getApplicationName().indexOf("Excel") > 0) {
				hm.put(UTLF.voFormat,"application/vnd.ms-excel");
			}
			if (si.getApplicationName().indexOf("Word") > 0) {
				hm.put(UTLF.voFormat,"application/msword");
			}
			if (si.getApplicationName().indexOf("PowerPoint") > 0) {
				hm.put(UTLF.voFormat,"application/vnd.ms-powerpoint");
			}
		}

		if (si.getAuthor() != null) {
			hm.put(UTLF.voCreator, si.getAuthor());
		}

		if (si.getComments() != null) {
			hm.put(UTLF.voDescription, si.getComments());
		}

		if (si.getTitle() != null) {
			hm.put(UTLF.voTitle, si.getTitle());
		}

		if (si.getSubject() != null) {
			hm.put(UTLF.voSubject, si.getSubject());
		}

		if (si.getCreateDateTime() != null) {
			hm.put(UTLF.voCreated, si.getCreateDateTime());
		}

		if (si.getRevNumber() != null) {
			hm.put(UTLF.voIsVersionOf, "Office Document ver." + si.getRevNumber());
		}

		if (si.getLastSaveDateTime() != null) {
			hm.put(UTLF.voModified, si.getLastSaveDateTime());
		}

		if (si.getTemplate() != null) {
			hm.put(UTLF.voRequires, si.getTemplate());
		}

		if (si.getSecurity() != 0) {
			switch (si.getSecurity()) {
				case 1: {
					hm.put(UTLF.voAccessRights,"document is password protected");
					break;
				}
				case 2: {
					hm.put(UTLF.voAccessRights,"document is read-only recommended");
					break;
				}
				case 4: {
					hm.put(UTLF.voAccessRights,"document is read-only enforced");
					break;
				}
				case 8: {
					hm.put(UTLF.voAccessRights,"document is locked for annotations");
					break;
				}
				default: {
					hm.put(UTLF.voAccessRights,"unknown protect option");
				}
			}
		}

		if (si.getApplicationName() != null) {
			hm.put("ApplicationName", si.getApplicationName());
		}

		if (si.getAuthor() != null) {
			hm.put("Author", si.getAuthor());
		}

		if (si.getComments() != null) {
			hm.put("Comments", si.getComments());
		}

		if (si.getTitle() != null) {
			hm.put("Title", si.getTitle());
		}

		if (si.getSubject() != null) {
			hm.put("Subject", si.getSubject());
		}

		if (si.getCreateDateTime() != null) {
			hm.put("CreateDateTime", si.getCreateDateTime());
		}

		if (si.getLastSaveDateTime() != null) {
			hm.put("LastSaveDateTime", si.getLastSaveDateTime());
		}

		if (si.getRevNumber() != null) {
			hm.put("RevNumber", si.getRevNumber());
		}

		if (si.getEditTime() != 0x00L) {
			hm.put("EditTime", new Long(si.getEditTime()));
		}

		if (si.getKeywords() != null) {
			hm.put("Keywords", si.getKeywords());
		}

		if (si.getLastAuthor() != null) {
			hm.put("LastAuthor", si.getLastAuthor());
		}

		if (si.getLastPrinted() != null) {
			hm.put("LastPrinted", si.getLastPrinted());
		}

		if (si.getSecurity() != 0) {
			hm.put("Security", new Integer(si.getSecurity()));
		}

		if (si.getTemplate() != null) {
			hm.put("Template", si.getTemplate());
		}

		if (si.getCharCount() != 0) {
			hm.put("Charcount", new Integer(si.getCharCount()));
		}

		if (si.getWordCount() != 0) {
			hm.put("Wordcount", new Integer(si.getWordCount()));
		}
		if (si.getPageCount() != 0) {
			hm.put("PageCount", new Integer(si.getPageCount()));
		}
		if (hm.size() != 0) return(hm);
		return(null);
	}
}
