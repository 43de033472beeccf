/*
 * Packs any file into UTLF content as Base64 text through the static file2Content, which MediaCSV
 * also uses for its "CSV" format. An instance holds a target UTLF, and addFileInfo sends a file to
 * at most one of the POI, PDF or RTF helpers to add metadata. It then records the file's
 * modification time when the UTLF has no top subject yet.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;

import org.dalbelia.graph.Node;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * MediaConverterクラス
 * 
 * 一般ファイルをBase64エンコードされたUTLFに変換する
 *
 */
public class MediaConverter
{
	String filename;
	/**
	 * Target that every add*Info method writes into.
	 */
	UTLF utlf;

	public MediaConverter(UTLF u,String fn)
	{
		utlf = u;
		filename = fn;
	}
	
	public void addFileInfo(Node top, String filename)
	{
		// The first matching type wins, so a file gets only one helper's metadata.
		if (MediaPOI.isPOI(filename))
			addPOIInfo(top, filename);
		else 	if (MediaPDF.isPDF(filename))
			addPDFInfo(top, filename);
		else 	if (MediaRTF.isRTF(filename))
			addRTFInfo(top, filename);
		try{
			// The modified date is added only while the UTLF has no top subject; a missing file
			// reports lastModified as 0, which gives the epoch date.
			if (utlf.getTopSubject() == null)
			{
				File file = new File(filename);
				if(file == null ) return;
				Date d = new Date(file.lastModified());
				utlf.add(UTLF.voModified, d.toString());
			}
		}catch (Exception ex){
			System.err.println(ex);
		}
	}
	
	public void addPDFInfo(Node r, String filename)
	{
		MediaPDF pdf = new MediaPDF(filename);
		pdf.addPDFInfo(utlf,r);
	}
	
	public void addPOIInfo(Node r, String filename)
	{
		MediaPOI poi = new MediaPOI(filename);
		poi.addPOIInfo(utlf,r);
	}
	
	public void addRTFInfo(Node r, String filename)
	{
		MediaRTF.addRTFInfo(utlf,r,filename);
	}
	
	/**
	 * ファイルをBase64エンコードしてUTLFコンテントに変換する
	 * 
	 * @param filename ファイルパス名
	 * @return 変換された UTLFContent
	 */
	static public UTLFContent file2Content(String filename)
	{
		File file = null;
		String localfn="";
		String ctype="";
		String UTLF_URL = UTLF.getBaseURI();
		Document doc = null;
		String encoded=null;
		
		try{
			file = new File(filename);
		}catch (Exception e){
			System.err.println(e);
		}
		if(file == null ) return null;
		
		localfn = file.getName();
		// The content type comes from case-sensitive suffixes; .csv and every unknown suffix both
		// get text/plain.
		if(filename.endsWith(".doc") || filename.endsWith(".docx")){
			ctype = "application/msword";
		}else if(filename.endsWith(".xls") || filename.endsWith(".xlsx")){
			ctype = "application/vnd.ms-excel";
		}else if(filename.endsWith(".ppt") || filename.endsWith(".pptx")){
			ctype = "application/vnd.ms-powerpoint";
		}else if(filename.endsWith(".pdf")){
			ctype = "application/pdf";
		}else if(filename.endsWith(".csv")){
			ctype = "text/plain";
		}else{
			ctype = "text/plain";
		}

		try{
			// The loop reads until the buffer is full or end of stream; an empty file ends at
			// once, since a zero-length read returns 0 and offset already equals the length.
			int file_length = (int)file.length();
			int read_bytes, offset = 0;
			FileInputStream fis = new FileInputStream(file);
			byte[] data = new byte[file_length];
			while ((read_bytes = fis.read(data, offset, file_length - offset)) != -1)
			{
				offset += read_bytes;
				if(offset == file_length) break;
			}
			fis.close();
			encoded = Base64.encode(data); // Base64 encode
		} catch (Exception e)
		{
			System.err.println(e);
		}
		// Any read failure leaves encoded null, and no document is built.
		if(encoded == null) return null;
		
		try{
			DocumentBuilder loader = XMLUtility.xmlCreateBuilder(true,false,false,null);
			// DOMImplementationを取得
			loader.getDOMImplementation();
			doc = loader.newDocument();
			Element content = doc.createElementNS(UTLF_URL,"utlf:content");
			doc.appendChild(content);
			Element data = doc.createElementNS(UTLF_URL,"utlf:data");
			data.setAttributeNS(UTLF_URL,"utlf:data.type",ctype);
			// CSV files are marked with data.format "CSV" in place of a file name, matching the
			// format MediaCSV passes through.
			if(!filename.endsWith(".csv")){
				data.setAttributeNS(UTLF_URL,"utlf:data.name",localfn);
			}else{
				data.setAttributeNS(UTLF_URL,"utlf:data.format","CSV");
			}
			data.appendChild(doc.createTextNode(encoded));
			content.appendChild(data);
		} catch (Exception e)
		{
			System.err.println(e);
		}
		// If the builder fails, doc is null and is still wrapped.
		return new UTLFContent(doc);
	}

}
