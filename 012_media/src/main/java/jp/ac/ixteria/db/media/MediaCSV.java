/*
 * Turns a .csv or .xls file into a UTLF content DOM of nested utlf:array and utlf:dict elements,
 * chosen by a format string. Both public methods send the "CSV" format to
 * MediaConverter.file2Content as a Base64 copy. Otherwise they read lines through EdbCSV.readCSV
 * or EdbExcel.parsetoarray and split each line with EdbCSV.parsetoarray. Formats ending in WN,
 * plus CSVKN and CSVKK, emit one inner element per line. NW, CSVMK and CSVKK.NW emit one per
 * column by re-scanning every line once per column. CSV2Content makes numbered keys (K1, C1, ...),
 * while CSV2KeyContent takes keys from the first line and first column.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.edb.EdbCSV;
import jp.ac.ixteria.edb.EdbExcel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * MediaCSVクラス
 * 
 * CSVメディアからの変換を行う
 *
 */
public class MediaCSV
{
	/**
	 * CSVからContentに変換する　csv/xlsファイルから読み込み行う。
	 * 
	 * @param filename CSVファイルパス/xlsファイルパス
	 * @return content変換された UTLFContent
	 */
	
	static public UTLFContent CSV2Content(String filename){
		// With no format given, the file is stored whole as Base64 rather than parsed.
		return CSV2Content(filename,"CSV");
	}
	/**
	 * CSVからContentに変換する　csv/xlsファイルから読み込み行う。
	 * 
	 * @param filename CSVファイルパス/xlsファイルパス
	 * @param format CSVの形式。
	 * 		<table>
	 * 			<tr><td>CSV</td><td>ファイルをBase64で格納する。</td></tr>
	 * 			<tr><td>CSV.WN</td><td>行単位の配列。</td></tr>
	 * 			<tr><td>CSV.NW</td><td>列単位の配列。</td></tr>
	 * 			<tr><td>CSVKN</td><td>行単位。行を辞書のキーにする。</td></tr>
	 * 			<tr><td>CSVMK</td><td>列単位。列を辞書のキーにする。</td></tr>
	 * 			<tr><td>CSVKK.WN</td><td>行単位の二次元辞書。</td></tr>
	 * 			<tr><td>CSVKK.NW</td><td>列単位の二次元辞書。</td></tr>
	 * 			<tr><td>CSVKK</td><td>行単位の二次元辞書。</td></tr>
	 * 		</table>
	 * @return content変換された UTLFContent
	 */
	static public UTLFContent CSV2Content(String filename,String format){
		// This check comes before the suffix test, so any file type is accepted in "CSV" format.
		if(format.equals("CSV")){ //XML形式(base64格納)
			return MediaConverter.file2Content(filename);
		}
		// Unknown formats return null before the file is touched.
		if(format.equals("CSV.WN") || format.equals("CSV.NW") ||
				format.equals("CSVKN") || format.equals("CSVMK") ||
					format.equals("CSVKK") || format.equals("CSVKK.WN") || format.equals("CSVKK.NW") ){
			
		}else{
			System.err.println(format + ": unknown CSV format type.");
			return null;
		}
		List<String> list=null;
		File file = null;
		try{
			// A null filename makes the File constructor throw, so file stays null and the method
			// returns null.
			file = new File(filename);
		}catch (Exception e){
			System.err.println(e);
		}
		if(file == null) return null;
		// Only the exact, case-sensitive suffixes .csv and .xls are read; any other name leaves
		// list null and the method returns null.
		if(filename.endsWith(".csv")){
		    list = EdbCSV.readCSV(file);
		}else if(filename.endsWith(".xls")){
		    list = EdbExcel.parsetoarray(file);
		}
		if(list == null) return null;
		String coltype = "utlf:array";
		String rowtype = "utlf:array";

		// Array rows for WN/NW, dict rows for KN/MK, dict rows of dict columns for the KK formats;
		// the first branch only restates the defaults.
		if(format.equals("CSV.WN") || format.equals("CSV.NW")){
			rowtype = "utlf:array";
			coltype = "utlf:array";
		}else if(format.equals("CSVKN") || format.equals("CSVMK")){
			rowtype = "utlf:dict";
			coltype = "utlf:array";
		}else if(format.equals("CSVKK") || format.equals("CSVKK.WN") || format.equals("CSVKK.NW")){
			rowtype = "utlf:dict";
			coltype = "utlf:dict";
		}

		String UTLF_URL = UTLF.getBaseURI();
		Document doc = null;
		try{
			DocumentBuilder loader = XMLUtility.xmlCreateBuilder(true,false,false,null);
			// DOMImplementationを取得
			loader.getDOMImplementation();
			doc = loader.newDocument();
			Element content = doc.createElementNS(UTLF_URL,"utlf:content");
			doc.appendChild(content);
			Element data = doc.createElementNS(UTLF_URL,"utlf:data");
			data.setAttributeNS(UTLF_URL,"utlf:data.type","text/plain");
			data.setAttributeNS(UTLF_URL,"utlf:data.format",format);
			content.appendChild(data);
			// Only when both levels are dicts, a fixed outer key "K0" is placed before the rows
			// element inside data.
			if(rowtype.equals("utlf:dict") && coltype.equals("utlf:dict")){
				Element obj = doc.createElementNS(UTLF_URL,"utlf:key");
				obj.appendChild(doc.createTextNode("K0"));
				data.appendChild(obj);
			}
			Element rows = doc.createElementNS(UTLF_URL,rowtype);
			data.appendChild(rows);
			// Row-major layout: each line becomes one coltype element inside rows.
			if(format.equals("CSV.WN") || format.equals("CSVKN") || format.equals("CSVKK") || format.equals("CSVKK.WN")){
				for(int i=0;i< list.size();i++){
					String s = list.get(i);
					List<String> v = EdbCSV.parsetoarray(s);
					Element cols = doc.createElementNS(UTLF_URL,coltype);
					// Blank lines add nothing, yet i still advances, so key numbers skip them:
					// lines "a,b", blank, "c" give keys K1 and K3.
					if(v.size() > 0){
						// A dict is written as alternating sibling utlf:key and value elements, so
						// each key goes in just before its value.
						if(rowtype.equals("utlf:dict")){
							Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
							obj.appendChild(doc.createTextNode("K" + (i+1))); 
							rows.appendChild(obj);
						}
						rows.appendChild(cols);
						for(int ii=0;ii<v.size();ii++){
							// Column keys count from one per line, so the third cell is keyed C3.
							if(coltype.equals("utlf:dict")){
								Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
								obj.appendChild(doc.createTextNode("C" + (ii+1))); 
								cols.appendChild(obj);
							}
							Element obj = doc.createElementNS(UTLF_URL,"utlf:object"); 
							obj.appendChild(doc.createTextNode(v.get(ii)));
							cols.appendChild(obj);
						}
					}
				}
			}else if(format.equals("CSV.NW") || format.equals("CSVMK") || format.equals("CSVKK.NW")){
				// Despite its name, nrow is the column index now being collected.
				int nrow=0;
				boolean b_read=true;
				// 列ごとに全行を走査し、値のある行がなくなるまで続ける
				while(b_read){
					int ncel=0;
					Element cols = doc.createElementNS(UTLF_URL,coltype);
					for(int i=0;i< list.size();i++){
						String s = list.get(i);
						List<String> v = EdbCSV.parsetoarray(s);
						// Lines shorter than the current column are skipped, so later columns can
						// hold fewer values; in dict columns, the K key still records the line
						// number.
						if(v.size() > nrow){
							if(coltype.equals("utlf:dict")){
								Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
								obj.appendChild(doc.createTextNode("K" + (i+1))); 
								cols.appendChild(obj);
							}
							Element obj = doc.createElementNS(UTLF_URL,"utlf:object"); 
							obj.appendChild(doc.createTextNode(v.get(nrow)));
							cols.appendChild(obj);
							ncel++;
						}
					}
					// The loop stops at the first column index that no line reaches, so the pass
					// count is the widest line's cell count plus one.
					if(ncel == 0){
						b_read = false;
					}else{
						// Each emitted column gets key C(nrow+1) when rows are a dict.
						if(rowtype.equals("utlf:dict")){
							Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
							obj.appendChild(doc.createTextNode("C" + (nrow+1))); 
							rows.appendChild(obj);
						}
						rows.appendChild(cols);
					}
					nrow++;
				}
			}
		} catch (Exception e)
		{
			// Errors are only printed; doc may be partly built, or null if the builder failed, and
			// is still wrapped.
			System.err.println(e);
		}
		return new UTLFContent(doc);
	}
	/**
	 * CSVからKeyContentに変換する　csv/xlsファイルから読み込み行う。
	 * 
	 * @param filename CSVファイルパス
	 * @param format CSV形式タイプ
	 * @return keycontent変換された UTLFContent
	 */
	static public UTLFContent CSV2KeyContent(String filename,String format){
		// Same Base64 short-circuit as CSV2Content.
		if(format.equals("CSV")){ //XML形式(base64格納)
			return MediaConverter.file2Content(filename);
		}
		// WN/NW have no keys, so the numbered-key builder gives the same result.
		if(format.equals("CSV.WN") || format.equals("CSV.NW")){
			return CSV2Content(filename,format);	
		}else if(format.equals("CSVKN") || format.equals("CSVMK") ||
				format.equals("CSVKK") || format.equals("CSVKK.WN") || format.equals("CSVKK.NW") ){
		}else{
			System.err.println(format + ": unknown CSV format type.");
			return null;
		}
		List<String> list=null;
		File file = null;
		try{
			file = new File(filename);
		}catch (Exception e){
			System.err.println(e);
		}
		if(file == null) return null;
		if(filename.endsWith(".csv")){
		    list = EdbCSV.readCSV(file);
		}else if(filename.endsWith(".xls")){
		    list = EdbExcel.parsetoarray(file);
		}
		if(list == null) return null;
		String coltype = "utlf:array";
		String rowtype = "utlf:array";

		if(format.equals("CSVKN") || format.equals("CSVMK")){
			rowtype = "utlf:dict";
			coltype = "utlf:array";
		}else if(format.equals("CSVKK") || format.equals("CSVKK.WN") || format.equals("CSVKK.NW")){
			rowtype = "utlf:dict";
			coltype = "utlf:dict";
		}

		String UTLF_URL = UTLF.getBaseURI();
		Document doc = null;
		try{
			DocumentBuilder loader = XMLUtility.xmlCreateBuilder(true,false,false,null);
			// DOMImplementationを取得
			loader.getDOMImplementation();
			doc = loader.newDocument();
			Element content = doc.createElementNS(UTLF_URL,"utlf:content");
			doc.appendChild(content);
			Element data = doc.createElementNS(UTLF_URL,"utlf:data");
			data.setAttributeNS(UTLF_URL,"utlf:data.type","text/plain");
			data.setAttributeNS(UTLF_URL,"utlf:data.format",format);
			content.appendChild(data);
			// For two-level dicts, the outer key is the top-left cell; an empty list makes get(0)
			// throw, and the method returns null.
			if(rowtype.equals("utlf:dict") && coltype.equals("utlf:dict")){
				List<String> v = EdbCSV.parsetoarray(list.get(0));
				Element obj = doc.createElementNS(UTLF_URL,"utlf:key");
				obj.appendChild(doc.createTextNode(v.get(0)));
				data.appendChild(obj);
			}
			Element rows = doc.createElementNS(UTLF_URL,rowtype);
			data.appendChild(rows);
			// Row-major: the first cell of each line is its row key; with dict columns, the first
			// line is a header (kv) and is skipped as data.
			if(format.equals("CSVKN") || format.equals("CSVKK") || format.equals("CSVKK.WN")){
				int istart=0;
				int iistart=0;
				List<String> kv = null;
				if(coltype.equals("utlf:dict")){
					kv = EdbCSV.parsetoarray(list.get(0));
					istart=1;
				}
				for(int i=istart;i< list.size();i++){
					String s = list.get(i);
					List<String> v = EdbCSV.parsetoarray(s);
					Element cols = doc.createElementNS(UTLF_URL,coltype);
					if(v.size() > 0){
						// All three formats here have dict rows, so iistart becomes 1 and the key
						// cell is not repeated as a value.
						if(rowtype.equals("utlf:dict")){
							Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
							obj.appendChild(doc.createTextNode(v.get(0))); 
							rows.appendChild(obj);
							iistart=1;
						}
						rows.appendChild(cols);
						for(int ii=iistart;ii<v.size();ii++){
							if(coltype.equals("utlf:dict")){
								Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
								obj.appendChild(doc.createTextNode(kv.get(ii)+ i));
								cols.appendChild(obj);
							}
							Element obj = doc.createElementNS(UTLF_URL,"utlf:object"); 
							obj.appendChild(doc.createTextNode(v.get(ii)));
							cols.appendChild(obj);
						}
					}
				}
			}else if(format.equals("CSVMK") || format.equals("CSVKK.NW")){
				// Column-major: krv is the first line, giving one key per column; kcv gathers
				// first-column cells as row-within-column keys.
				int nrow=0;
				int istart=0;
				boolean b_read=true;
				List<String> kcv = null;
				List<String> krv = null;
				if(coltype.equals("utlf:dict")){
					kcv = new ArrayList<String>();
				}
				// Both formats here have dict rows, so the first line is always taken as keys and
				// skipped as data.
				if(rowtype.equals("utlf:dict")){
					krv = EdbCSV.parsetoarray(list.get(0));
					istart=1;
				}
				// 最初の列は列キーとして集めるだけで出力しない
				while(b_read){
					int ncel=0;
					Element cols = doc.createElementNS(UTLF_URL,coltype);
					for(int i=istart;i< list.size();i++){
						String s = list.get(i);
						List<String> v = EdbCSV.parsetoarray(s);
						// On the first pass, a blank line adds an empty key so that kcv index i-1
						// still matches line i (istart is 1).
						if(nrow==0 && kcv != null && v.size()==0) kcv.add("");
						if(v.size() > nrow){
							if(coltype.equals("utlf:dict")){
								// The first column only fills kcv; its value objects still go into
								// cols, but that cols is dropped below.
								if(nrow==0){
									kcv.add(v.get(0));
								}else{
									Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
									// The key joins the line's first cell and the column index:
									// cell "tokyo" in column 2 gives "tokyo2".
									obj.appendChild(doc.createTextNode(kcv.get(i-1)+nrow)); 
									cols.appendChild(obj);
								}
							}
							Element obj = doc.createElementNS(UTLF_URL,"utlf:object"); 
							obj.appendChild(doc.createTextNode(v.get(nrow)));
							cols.appendChild(obj);
							ncel++;
						}
					}
					if(ncel == 0){
						b_read = false;
					}else{
						// With dict columns, column 0 is never emitted because it served only as
						// key source; CSVMK (array columns) does emit it.
						if(nrow==0 && coltype.equals("utlf:dict")){
						}else{
							if(rowtype.equals("utlf:dict")){
								Element obj = doc.createElementNS(UTLF_URL,"utlf:key"); 
								// krv must have an entry for every column index reached, or this
								// throws and null is returned.
								obj.appendChild(doc.createTextNode(krv.get(nrow))); 
								rows.appendChild(obj);
							}
							rows.appendChild(cols);
						}
					}
					nrow++;
				}
			}
		} catch (Exception e)
		{
			// Unlike CSV2Content, any error here yields null instead of a partial document.
			System.err.println(e);
			return null;
		}
		return new UTLFContent(doc);
	}
	
}
