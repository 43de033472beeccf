package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.db.media.MediaConverter;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UKey;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbCSV;
import jp.ac.ixteria.edb.EdbExcel;

import org.dalbelia.JRDFFactory;
import org.dalbelia.SortedMemoryJRDFFactoryImpl;
import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.graph.URIReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* CSV<->UTLF converter
*/
public class CSV {
	private static final JRDFFactory JRDF_FACTORY = SortedMemoryJRDFFactoryImpl.getFactory();
	public static final String[] CSVFMT
		= {"CSV.WN", "CSV.NW", "CSVKN", "CSVMK", "CSVKK", "CSVKK.WN", "CSVKK.NW"};
	/**
	 * These settings are static, so every CSV instance shares them and the last setter called
	 * wins. An empty DB or ID leaves keys without the "ID=key/DB" form.
	 */
	static String TOPDB = "";
	static String COLDB = "";
	static String ROWDB = "";
	static String TOPID = "";
	static String COLID = "";
	static String ROWID = "";
	private static DocumentBuilderFactory factory = null;

	/**
	* Constructor.
	*/
	public CSV(){
	}

	/**
	* Constructor with three DB identifiers.
	* @param topdb URI string of the top container.
	* @param coldb URI string of the column container.
	* @param rowdb URI string of the row container.
	*/
	public CSV(String topdb, String coldb, String rowdb,
				String topid, String colid, String rowid){
		setTopKey(topdb, topid);
		setColKey(coldb, colid);
		setRowKey(rowdb, rowid);
	}

	/**
	* Constructor with one DB identifier.
	* @param db URI string of the container.
	*/
	public CSV(String db, String id){
		setDB(db);
		setID(id);
	}

	/**
	* Set DB identifier.
	* @param db URI string of the container.
	*/
	public void setDB(String db){
		setTopDB(db);
		setColDB(db);
		setRowDB(db);
	}

	/**
	* Set three DB identifier.
	* @param topdb URI string of the top container.
	* @param coldb URI string of the column container.
	* @param rowdb URI string of the row container.
	*/
	public void setDB(String topdb, String coldb, String rowdb){
		setTopDB(topdb);
		setColDB(coldb);
		setRowDB(rowdb);
	}

	/**
	* Set DB identifier.
	* @param topdb URI string of the top container.
	*/
	public void setTopDB(String topdb){TOPDB = topdb;}

	/**
	* Set DB identifier.
	* @param coldb URI string of the column container.
	*/
	public void setColDB(String coldb){COLDB = coldb;}

	/**
	* Set DB identifier.
	* @param rowdb URI string of the row container.
	*/
	public void setRowDB(String rowdb){ROWDB = rowdb;}

	/**
	* Set record identifier.
	* @param id String of the id for converting
	*/
	public void setID(String id){
		setTopID(id);
		setColID(id);
		setRowID(id);
	}

	/**
	* Set record identifier.
	* @param topid String of the top id for converting
	* @param colid String of the col id for converting
	* @param rowid String of the row id for converting
	*/
	public void setID(String topid, String colid, String rowid){
		setTopID(topid);
		setColID(colid);
		setRowID(rowid);
	}

	/**
	* Set record identifier.
	* @param topid String of the id for converting
	*/
	public void setTopID(String topid){TOPID = topid;}

	/**
	* Set record identifier.
	* @param colid String of the id for converting
	*/
	public void setColID(String colid){COLID = colid;}

	/**
	* Set record identifier.
	* @param rowid String of the id for converting
	*/
	public void setRowID(String rowid){ROWID = rowid;}

	public void setTopKey(String topdb, String topid){
		setTopDB(topdb);
		setTopID(topid);
	}

	public void setColKey(String coldb, String colid){
		setColDB(coldb);
		setColID(colid);
	}

	public void setRowKey(String rowdb, String rowid){
		setRowDB(rowdb);
		setRowID(rowid);
	}

	/**
	* Judge CSV format.
	* @return target string is with .csv extension.
	*/
	public static boolean isCSV(String filename){
		if(filename.toLowerCase().endsWith(".csv")) return true;
		return false;
	}

	/**
	* Judge Excel format.
	* @return target string is with .xls extension.
	*/
	public static boolean isXLS(String filename){
		if(filename.toLowerCase().endsWith(".xls")) return true;
		return false;
	}

	private static boolean isCSVfmt(String fmt){
		for(int i=0; i<CSVFMT.length; i++){
			if(CSVFMT[i].equals(fmt)) return true;
		}
		System.err.println(fmt + ": unknown CSV format type.");
		return false;
	}

	/**
	* Convert CSV/Excel file to UTLF.
	* @param uri String of the URI for converted UTLF.
	* @param filename File object to be converted
	* @param format Format type of CSV file to be converted
	* @return UTLF Object as UTLF of CSV file to be converted
	*/
	public static UTLF CSV2UTLF(String uri, String filename, String format) throws UTLFException {
		// Only files ending in .csv or .xls, in any case, are handled; others give null, not an
		// exception.
		if(!isCSV(filename) && !isXLS(filename)) return null;

		UTLF utlf = new UTLF();
		try {
			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			URIReference top = gef.createResource(new URI(uri));
			utlf.setTopSubject(top.getURI());

			new MediaConverter(utlf, filename).addFileInfo(top, filename);

			UTLFContent uc = CSV2Content(filename,format);
			// A null result means unreadable or unsupported input and gives null, not an empty
			// record.
			if(uc==null) return null;

			utlf.setContent(uc);
			return utlf;
		} catch(Exception e){
			throw new UTLFException(e);
		}
	}

	/**
	* Convert CSV/Excel file to UTLF.
	* @param uri String of the URI for converted UTLF.
	* @param filename File object to be converted
	* @param format Format type of CSV file to be converted
	* @return UTLF Object as UTLF of CSV file to be converted
	*/
	public static UTLF CSV2KeyUTLF(String uri, String filename, String format) throws UTLFException {
		if(!isCSV(filename) && !isXLS(filename)) return null;

		UTLF utlf = new UTLF();
		try {
			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			URIReference top = gef.createResource(new URI(uri));
			utlf.setTopSubject(top.getURI());

			new MediaConverter(utlf, filename).addFileInfo(top, filename);

			UTLFContent uc = CSV2KeyContent(filename,format);
			if(uc==null) return null;

			utlf.setContent(uc);
			return utlf;
		} catch(Exception e){
			throw new UTLFException(e);
		}
	}

	/**
	* Convert UTLFContent to CSV.
	* @param uc This is a target records of UTLFcontent.
	* @return ArrayList ArrayList of converted records.
	*/
	public static ArrayList Content2CSV(UTLFContent uc) throws UTLFException {
		Document doc = uc.getDocument();
		if(doc==null) return null;

		// Model → ArrayList
		ArrayList<String> csv = new ArrayList();
		node2CSV(doc.getDocumentElement(),csv);
		return csv;
	}

	/**
	* Convert UTLFContent to first line keys.
	* @param uc This is a target records of UTLFcontent.
	* @return ArrayList ArrayList of first line keys.
	*/
	public static ArrayList Content2TopKey(UTLFContent uc) throws UTLFException {
		Document doc = uc.getDocument();
		if(doc==null) return null;

		// Model → ArrayList
		ArrayList<String> topkey = new ArrayList();
		node2Key(doc.getDocumentElement(),topkey,1,0);
		return topkey;
	}

	/**
	* Convert UTLFContent to column name keys.
	* @param uc This is a target records of UTLFcontent.
	* @return ArrayList ArrayList of column name keys.
	*/
	public static ArrayList Content2ColKey(UTLFContent uc) throws UTLFException {
		Document doc = uc.getDocument();
		if(doc==null) return null;

		// Model → ArrayList
		ArrayList<String> colkey = new ArrayList();
		node2Key(doc.getDocumentElement(),colkey,2,0);
		return colkey;
	}

	/**
	* Convert UTLFContent to row name keys.
	* @param	uc This is a target records of UTLFcontent.
	* @return ArrayList ArrayList of row name keys.
	*/
	public static ArrayList Content2RowKey(UTLFContent uc) throws UTLFException {
		Document doc = uc.getDocument();
		if(doc==null) return null;

		// Model → ArrayList
		ArrayList<String> rowkey = new ArrayList();
		node2Key(doc.getDocumentElement(),rowkey,3,0);
		return rowkey;
	}

	/**
	* Convert CSV/Excel file to UTLFContent.
	* @param filename File object to be converted
	* @return UTLFContent Object as UTLFContent of CSV file to be converted
	*/
	public static UTLFContent CSV2Content(String filename) throws UTLFException {
		return CSV2Content(filename,"CSV");
	}

	/**
	* Convert CSV/Excel file to UTLFContent.
	* @param filename File object to be converted
	* @param format Format type of CSV file to be converted
	* @return UTLFContent Object as UTLFContent of CSV file to be converted
	*/
	public static UTLFContent CSV2Content(String filename, String format) throws UTLFException {
		// The plain "CSV" format stores the file as is; the other formats build a table structure.
		if(format.equals("CSV")) return MediaConverter.file2Content(filename);

		// An unknown format prints a message and returns null and does not throw.
		if(!isCSVfmt(format)) return null;

		// ワークベースとモデル変数
		ArrayList list = null;
		File file = null;
		try {file = new File(filename);}
		catch(Exception e){System.err.println(e);}
		if(file==null) return null;

		if(isCSV(filename)) list = asArrayList(EdbCSV.readCSV(file));
		else if(isXLS(filename)) list = asArrayList(EdbExcel.parsetoarray(file));

		// CSVデータが無しの場合はnullを返却
		if(list==null) return null;

		return CSV2Content(list, format, null, null);
	}

	/**
	* Convert CSV/Excel file to UTLFContent.
	* @param filename File object to be converted
	* @param format Format type of CSV file to be converted
	* @return UTLFContent Object as UTLFContent of CSV file to be converted
	*/
	public static UTLFContent CSV2KeyContent(String filename, String format) throws UTLFException {
		if(format.equals("CSV")) return MediaConverter.file2Content(filename);
		// The plain WN and NW formats carry no keys, so key extraction is skipped for them.
		if(format.equals("CSV.WN") || format.equals("CSV.NW"))
			return CSV2Content(filename,format);

		if(!isCSVfmt(format)) return null;

		// ワークベースとモデル変数
		ArrayList list = null;
		File file = null;
		try {file = new File(filename);}
		catch(Exception e){System.err.println(e);}
		if(file==null) return null;

		if(isCSV(filename)) list = asArrayList(EdbCSV.readCSV(file));
		else if(isXLS(filename)) list = asArrayList(EdbExcel.parsetoarray(file));

		// CSVデータが無しの場合はnullを返却
		if(list==null) return null;

		// Keys are derived from the data itself, so the header line and column are still inside
		// list when passed on.
		ArrayList rowkey = getRowKey(list);
		ArrayList colkey = getColKey(list);

		return CSV2Content(list, format, rowkey, colkey);
	}

	/**
	* Convert two CSV/Excel files to diff the UTLF.
	* @param uri String of the URI for converted UTLF.
	* @param utlf1 UTLF object to be converted first
	* @param utlf2 UTLF object to be converted second
	* @return UTLF Object as UTLF of CSV file to be converted
	*/
	public static UTLF diffCSV(String uri, UTLF utlf1, UTLF utlf2) throws UTLFException {
		UTLF utlf = new UTLF();
		try {
			Document doc1 = utlf1.getContent().getDocument(); // src
			Document doc2 = utlf2.getContent().getDocument(); // dst
			if(doc1==null || doc2==null) return null;

			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			URIReference top = gef.createResource(new URI(uri));
			utlf.setTopSubject(top.getURI());

			Date d = new Date();
			// The modified date uses Date.toString, whose text depends on the default time zone.
			utlf.add(UTLF.voModified,d.toString());
			utlf.add(UTLF.voFormat, "text/csv");

			// diff
			Document doc = diffDocument(doc1, doc2);
			if(doc == null) return null;
			UTLFContent uc = new UTLFContent(doc);
			if(uc==null) return null;

			utlf.setContent(uc);
			return utlf;
		} catch(Exception e){
			throw new UTLFException(e);
		}
	}

	/**
	* Convert two CSV/Excel files to merged UTLF.
	* @param uri String of the URI for converted UTLF.
	* @param utlf1 UTLF object to be converted first
	* @param utlf2 UTLF object to be converted second
	* @return UTLF Object as UTLF of CSV file to be converted
	*/
	public static UTLF mergeCSV(String uri, UTLF utlf1, UTLF utlf2) throws UTLFException {
		UTLF utlf = new UTLF();
		try {
			Document doc1 = utlf1.getContent().getDocument(); // src
			Document doc2 = utlf2.getContent().getDocument(); // dst
			if(doc1==null || doc2==null) return null;

			GraphElementFactory gef = UTLFFactory.getNewGraph().getElementFactory();
			URIReference top = gef.createResource(new URI(uri));
			utlf.setTopSubject(top.getURI());

			Date d = new Date();
			utlf.add(UTLF.voModified,d.toString());
			utlf.add(UTLF.voFormat, "text/csv");

			// key check
			ArrayList top1 = Content2TopKey(utlf1.getContent());
			ArrayList top2 = Content2TopKey(utlf2.getContent());
			// A document without keys skips its check, so keyed and unkeyed documents can merge.
			if(top1.size()>0 && top2.size()>0){
				if(diffKey(top1,top2)){
					System.err.println("top key information is not matched.");
					return null;
				}
			} 

			ArrayList row1 = Content2RowKey(utlf1.getContent());
			ArrayList row2 = Content2RowKey(utlf2.getContent());
			if(row1.size()>0 && row2.size()>0){
				if(diffKey(row1,row2)){
					System.err.println("row key information is not matched.");
					return null;
				}
			}

			ArrayList col1 = Content2ColKey(utlf1.getContent());
			ArrayList col2 = Content2ColKey(utlf2.getContent());
			if(col1.size()>0 && col2.size()>0){
				if(diffKey(col1,col2)){
					System.err.println("column key information is not matched.");
					return null;
				}
			}

			// merge
			Document doc = mergeDocument(doc1, doc2);
			if(doc == null) return null;
			UTLFContent uc = new UTLFContent(doc);
			if(uc==null) return null;

			utlf.setContent(uc);
			return utlf;
		} catch(Exception e){
			throw new UTLFException(e);
		}
	}

	/**
	* Search from UTLF with Query.
	* @param utlf UTLF Object to be searched
	* @param query Search query string
	* @return ArrayList Found string object from UTLF
	*/
	public static ArrayList select(UTLF utlf, String query) throws UTLFException {
		UTLFContent uc = utlf.getContent();
		if(uc==null) return null;

		ArrayList word = asArrayList(EdbCSV.parsetoarray(query,' '));

		ArrayList find = null;
		ArrayList<String> key = new ArrayList();
		ArrayList<String> value = new ArrayList();

		// Words are read in pairs with the one before them: "select a,b where k=v and k2=v2" sets
		// find to [a,b] and two key/value conditions. A condition lacking "=" fails on v.get(1).
		for(int i=1; i<word.size(); i++){
			String pre = (String) word.get(i-1);
			if(pre.equals("select")) find = asArrayList(EdbCSV.parsetoarray((String) word.get(i)));
			if(pre.equals("where") || pre.equals("and")){
				ArrayList v = asArrayList(EdbCSV.parsetoarray((String) word.get(i),'='));
				key.add((String) v.get(0));
				value.add((String) v.get(1));
			}
		}

		// With no select list or no where condition the query is refused instead of matching
		// everything.
		if(find == null
			|| key.size() == 0
			|| value.size() == 0
			|| key.size() != value.size()) return null;

		Document doc = uc.getDocument();
		if(doc==null) return null;

		ArrayList<String> found = new ArrayList();
		queryNode(doc.getDocumentElement(),find,key,value,found);
		if(found.size()>0) return found;
		else return null;
	}

	// EdbCSV/EdbExcel のリストを ArrayList にする(nullはnullのまま)
	private static ArrayList asArrayList(List<String> list){
		return list != null ? new ArrayList<>(list) : null;
	}

	// 変換元リストを生成(絶対パス指定)
	private static ArrayList getList(String filename){
		ArrayList list = null;
		File file = null;
		try {
			file = new File(filename);
			if(isCSV(filename)) list = asArrayList(EdbCSV.readCSV(file));
			else if(isXLS(filename)) list = asArrayList(EdbExcel.parsetoarray(file));
			else return null;
		} catch(Exception e) {System.err.println(e);}

		return list;
	}

	//変換元リストを生成(絶対パス指定)
	private static ArrayList getNewList(String filenameA, String filenameB){
		ArrayList list = null;
		File fileA = null;
		File fileB = null;
		try {
			fileA = new File(filenameA);
			fileB = new File(filenameB);

			Date dA = new Date(fileA.lastModified());
			Date dB = new Date(fileB.lastModified());
			// When both files have the same timestamp, the first file wins. A missing file reports
			// 0 as its time and so loses to an existing one.
			if(dA.compareTo(dB)>=0){
				if(isCSV(filenameA)) return asArrayList(EdbCSV.readCSV(fileA));
				else if(isXLS(filenameA)) return asArrayList(EdbExcel.parsetoarray(fileA));
				else return null;
			} else {
				if(isCSV(filenameB)) return asArrayList(EdbCSV.readCSV(fileB));
				else if(isXLS(filenameB)) return asArrayList(EdbExcel.parsetoarray(fileB));
				else return null;
			}
		} catch(Exception e) {System.err.println(e);}

		return list;
	}

	private static UTLFContent CSV2Content(ArrayList list, String format,
											ArrayList rowkey, ArrayList colkey) throws UTLFException {
		int s_row = 0;
		int s_col = 0;

		// 変換後のモデル生成
		String coltype = UArray.FQEN;
		String rowtype = UArray.FQEN;

		// Formats choose the shape: ".WN", "MK" and "KK.NW" walk the list line by line, the others
		// walk column by column. "KN" keys columns from the first line, "MK" keys rows from the
		// first column, "KK" keys both.
		if(format.equals("CSV.WN") || format.equals("CSV.NW")){
			rowtype = UArray.FQEN;
			coltype = UArray.FQEN;
		} else if(format.equals("CSVKN")){
			rowtype = UArray.FQEN;
			coltype = UDict.FQEN;
			// With keys present, the header line or column is skipped so it is not stored again as
			// data.
			if(rowkey!=null) s_col = 1;
		} else if(format.equals("CSVMK")){
			rowtype = UArray.FQEN;
			coltype = UDict.FQEN;
			if(colkey!=null) s_row = 1;
		} else if(format.startsWith("CSVKK")){
			rowtype = UDict.FQEN;
			coltype = UDict.FQEN;
			if(rowkey!=null) s_row = 1;
			if(colkey!=null) s_col = 1;
		}

		Document doc = null;
		try {
			DocumentBuilder parser = getParser();
			doc = parser.newDocument();

			Element content = null;
			content = doc.createElement(UTLFContent.getEN());
			doc.appendChild(content);

			if(rowtype.equals(UDict.FQEN) && coltype.equals(UDict.FQEN)){
				String key = "K0";
				Element obj = doc.createElement(UKey.FQEN);

				// The top key is the first header cell, which is the corner cell of the table. It
				// is guarded by colkey but reads rowkey, so both are expected together, as
				// CSV2KeyContent always supplies.
				if(colkey!=null){
					// With a top DB and ID set, a key is written as "ID=key/DB", e.g.
					// "id=Name/db".
					if(TOPDB.length()>0 && TOPID.length()>0)
						key = TOPID + "=" + (String) rowkey.get(0) + "/" + TOPDB;
					else key = (String) rowkey.get(0);
				}
				obj.appendChild(doc.createTextNode(key));
				content.appendChild(obj);
			}

			Element rows = doc.createElement(rowtype);
			content.appendChild(rows);

			if(format.equals("CSV.WN") || format.equals("CSVMK") || format.equals("CSVKK.NW")){
				// Column変換タイプ -----
				// 行単位で文字列変換
				// 各行データをArrayListとして再構成しdomに登録

				// row-----------------------------------
				for(int i=s_row; i < list.size(); i++){
					String line = (String)list.get(i);

					ArrayList v = null;
					// An empty line still makes one empty cell, keeping one output row per input
					// line.
					if(line.equals("")){
						ArrayList<String> vv = new ArrayList();
						vv.add("");
						v = vv;
					} else v = asArrayList(EdbCSV.parsetoarray(line));

					// element-----------------------------------
					Element cols = doc.createElement(coltype);

					// 行の見出しセルの保存
					if(rowtype.equals(UDict.FQEN)){
						// Without a header, row keys default to "K" plus the one-based line
						// number, and column keys to "C" plus the one-based column number.
						String key = "K" + (i+1);
						Element obj = doc.createElement(UKey.FQEN);
						if(colkey!=null && i<colkey.size()){
							key = (String) colkey.get(i);
							if(COLDB.length()>0 && COLID.length()>0)
								key = COLID + "=" + key + "/" + COLDB;
						}
						obj.appendChild(doc.createTextNode(key));
						rows.appendChild(obj);
					}
					rows.appendChild(cols);

					for(int ii=s_col; ii < v.size(); ii++){
						if(coltype.equals(UDict.FQEN)){
							Element obj = doc.createElement(UKey.FQEN);
							String key = "C" + (ii+1);
							if(rowkey!=null && ii<rowkey.size()){
								key = (String) rowkey.get(ii);
								if(ROWDB.length()>0 && ROWID.length()>0)
									key = ROWID + "=" + key + "/" + ROWDB;
							}
							obj.appendChild(doc.createTextNode(key));
							cols.appendChild(obj);
						}
						Element obj = doc.createElement(UString.FQEN);
						obj.appendChild(doc.createTextNode((String)v.get(ii)));
						cols.appendChild(obj);
					}
				}
			} else if(format.equals("CSV.NW") || format.equals("CSVKN")
						|| format.equals("CSVKK") || format.equals("CSVKK.WN")){
				// Row変換タイプ -----
				// 列単位で文字列変換
				// 各行データをArrayListとして再構成しdomに登録
				// 0出ないカラムが発生した時点で登録を終了（載ってない列データは取り込まない）

				int nrow = s_col;
				boolean b_read = true;
				// Column by column: each pass takes cell nrow from every line and stops at the
				// first column where no line has a value. A column empty in every line ends the
				// read, and later columns are dropped.
				while(b_read){

					int ncel = 0;

					Element cols = doc.createElement(coltype);

					for(int i=s_row; i < list.size(); i++){
						String line = (String)list.get(i);
						// Every line is parsed again on each column pass, so the cost grows with
						// lines times columns.
						ArrayList v = asArrayList(EdbCSV.parsetoarray(line));

						if(coltype.equals(UDict.FQEN)){
							String key = "K" + (i+1);
							Element obj = doc.createElement(UKey.FQEN);
							if(colkey!=null && i<colkey.size()){
								key = (String) colkey.get(i);
								if(COLDB.length()>0 && COLID.length()>0)
									key = COLID + "=" + key + "/" + COLDB;
							}
							obj.appendChild(doc.createTextNode(key));
							cols.appendChild(obj);
						}

						Element obj = doc.createElement(UString.FQEN);
						// Short lines get an empty string so every column has one cell per line,
						// keeping keys and values aligned.
						if(v!=null && v.size()>nrow){
							obj.appendChild(doc.createTextNode((String)v.get(nrow)));
							cols.appendChild(obj);
							ncel++;
						} else {
							obj.appendChild(doc.createTextNode(""));
							cols.appendChild(obj);
						}
					}
					// ncelが0の時ループを終了
					if(ncel == 0) b_read = false;
					else {
						if(rowtype.equals(UDict.FQEN)){
							String key = "C" + (nrow+1);
							Element obj = doc.createElement(UKey.FQEN);
							if(rowkey!=null && nrow<rowkey.size()){
								key = (String) rowkey.get(nrow);
								if(ROWDB.length()>0 && ROWID.length()>0)
									key = ROWID + "=" + key + "/" + ROWDB;
							}
							obj.appendChild(doc.createTextNode(key));
							rows.appendChild(obj);
						}
						rows.appendChild(cols);
					}

					nrow++;
				}
			}
		} catch (Exception e) {
			throw new UTLFException(e);
		}

		return new UTLFContent(doc);
	}

	private static String node2XML(Node node){
		try{
		    TransformerFactory transFactory = TransformerFactory.newInstance();
		    Transformer transformer = transFactory.newTransformer();
		    DOMSource dSource = new DOMSource(node);
		    StringWriter sw = new StringWriter();
		    StreamResult sr = new StreamResult(sw);
		    transformer.transform(dSource, sr);
		    StringWriter anotherSW = (StringWriter) sr.getWriter();
		    StringBuffer sBuffer = anotherSW.getBuffer();
		    String xml = sBuffer.toString();
		    // A line break follows every ">", including any inside text values.
		    xml = xml.replaceAll(">", ">\n");
		    return xml;
		}catch(Exception e){System.err.println(e);}

		return "";
	}

	private static DocumentBuilder getParser(){
		DocumentBuilder parser = null;
		try{
			// The factory is built once and kept in a shared static field; namespace and
			// validation settings carry over to every later parser.
			if(factory == null){
				// Namespaceに対応した空のDocumentを作るDocumentBuilderFactoryを取得
				factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				factory.setIgnoringElementContentWhitespace(true); // 変化スペース/コメントはNodeから除去
			}

			// On configuration failure this prints the error and returns null, so callers fail
			// later with a null pointer wrapped in a UTLFException.
			parser = factory.newDocumentBuilder();
		} catch(ParserConfigurationException ex){System.err.println(ex);}

		return parser;
	}

	private static boolean diffKey(ArrayList key1, ArrayList key2){
		int n_match = 0;
		int kl1 = key1.size();
		int kl2 = key2.size();
		// Key lists match only with the same size and each key of the first found in the second,
		// in any order. A key repeated in the second list adds to the count, which can make lists
		// differ in content yet still pass.
		if(kl1!=kl2) return true;

		for(int i=0; i<key1.size(); i++){
			String ks1 = (String) key1.get(i);
			for(int ii=0; ii<key2.size(); ii++){
				String ks2 = (String) key2.get(ii);
				if(ks1.equals(ks2)) n_match++;
			}
		}
		if(n_match == kl1) return false;
		return true;
	}

	private static ArrayList getRowKey(ArrayList list){
		ArrayList<String> rowkey = new ArrayList();

		// Only the first line supplies column keys; an empty first line yields the single key "".
		ArrayList row = asArrayList(EdbCSV.parsetoarray((String)list.get(0)));
		if(row!=null && row.size()>0){
			for(int i=0; i<row.size(); i++){
				String rks = (String) row.get(i);
				int count = 2;
				// Duplicate headers get a counter, so "A","A","A" become "A", "A (2)", "A (3)",
				// and keys stay unique for lookup.
				while(rowkey.contains(rks)){
					rks = (String) row.get(i) + " ("+count+")";
					count++;
				}
				rowkey.add(rks);
			}
		} else rowkey.add("");

		return rowkey;
	}

	private static ArrayList getColKey(ArrayList list){
		ArrayList<String> colkey = new ArrayList();

		// Row keys come from the first cell of every line, including the header line, so index i
		// matches the list index used during conversion.
		for(int i=0; i<list.size(); i++){
			ArrayList col = asArrayList(EdbCSV.parsetoarray((String)list.get(i)));
			if(col!=null && col.size()>0){
				String cks = (String) col.get(0);
				int count = 2;
				while(colkey.contains(cks)){
					cks = (String) col.get(0) + " ("+count+")";
					count++;
				}
				colkey.add(cks);
			} else colkey.add("");
		}

		return colkey;
	}

	// 差分ドキュメントを生成
	private static Document diffDocument(Document doc1, Document doc2) throws UTLFException {
		try {
			Node root1 = doc1.getDocumentElement();
			Node root2 = doc2.getDocumentElement();
			if(root1==null || root2==null) return null;

			DocumentBuilder parser = getParser();
			Document doc = parser.newDocument(); // 作成したDocument
			Node root = doc.createElement(UTLFContent.getEN());
			doc.appendChild(root);

			diffNode(doc,root,root1,root2);

			return doc;

		} catch(Exception ex){
			throw new UTLFException(ex);
		}
	}

	// マージしたドキュメントを生成
	private static Document mergeDocument(Document doc1, Document doc2) throws UTLFException {
		try {
			Node root1 = doc1.getDocumentElement();
			Node root2 = doc2.getDocumentElement();
			if(root1==null || root2==null) return null;

			DocumentBuilder parser = getParser();
			Document doc = parser.newDocument(); // 作成したDocument
			Node root = null;
			Node content = doc.createElement(UTLFContent.getEN());

			// The first child is taken as the top key when it is a key element; the body is then
			// the next child. Whitespace text between elements would break this layout.
			Node node1 = root1.getChildNodes().item(0);
			Node node2 = root2.getChildNodes().item(0);

			// 最初のキー(タグ名&値)をコピー
			if(node1.getNodeName().equals(UKey.FQEN)){
				String key = node1.getChildNodes().item(0).getNodeValue();
				Element node = doc.createElement(node1.getNodeName());

				node.appendChild(doc.createTextNode(key));
				content.appendChild(node);

				node1 = root1.getChildNodes().item(1);
				node2 = root2.getChildNodes().item(1);
			}

			root = doc.createElement(node1.getNodeName());
			doc.appendChild(content);
			content.appendChild(root);
			// Children of both documents go under one copy of the first body element in order,
			// appending the second's rows after the first's. Only the first document's top key is
			// kept.
			mergeNode(doc,root,node1);
			mergeNode(doc,root,node2);

			return doc;

		} catch(Exception ex){
			throw new UTLFException(ex);
		}
	}

	private static String node2CSV(Node root, ArrayList<String> csv) throws UTLFException{
		String nn = root.getNodeName();
		// An empty dict or array still writes an empty line so row counts survive a round trip.
		if(!root.hasChildNodes()){
			if(UDict.FQEN.equals(nn)
				|| UArray.FQEN.equals(nn)) csv.add("");
			return null;
		}

		// ルートノードのタグ処理
		try{
			StringBuffer sb = new StringBuffer();
			NodeList nodes = root.getChildNodes();
			Node node;
			for(int i=0; (node=nodes.item(i))!=null; i++){
				if(node.getNodeType() == Node.TEXT_NODE){
					// For a string element the first text child is the cell value; key elements
					// return null and so never reach the CSV line.
					if(UString.FQEN.equals(nn)) return node.getNodeValue();
				} else if(node.getNodeType() == Node.ELEMENT_NODE){
					String cell = node2CSV(node, csv);
					if(cell!=null){
						// Cells holding a comma, double quote or line break are quoted, and inner
						// double quotes are doubled.
						if(cell.indexOf(',')>=0 || cell.indexOf('\"')>=0
							|| cell.indexOf('\n')>=0 || cell.indexOf('\r')>=0){
							sb.append('\"');
							sb.append(cell.replace("\"", "\"\""));
							sb.append('\"');
						} else sb.append(cell);

						// The comma test uses the position in all children, not only cells, so a
						// trailing non-cell child can leave a dangling comma.
						if(i!=nodes.getLength()-1) sb.append(",");
					}
				}
			}

			if((UDict.FQEN.equals(nn)
				|| UArray.FQEN.equals(nn)) && sb.length()!=0){
				csv.add(sb.toString());
			}
		} catch(Exception e) {throw new UTLFException(e);}

		return null;
	}

	private static String node2Key(Node root, ArrayList<String> key, int target, int level) throws UTLFException{
		// Only element levels down to target are visited; deeper ones are never read.
		if(level>target) return null;

		String nn = root.getNodeName();
		if(!root.hasChildNodes()){
			if(UDict.FQEN.equals(nn)
				|| UArray.FQEN.equals(nn)) key.add("");
			return null;
		}

		// ルートノードのタグ処理
		try{
			NodeList nodes = root.getChildNodes();
			ArrayList<String> tempkey = new ArrayList();
			Node node;
			for(int i=0; (node=nodes.item(i))!=null; i++){
				if(node.getNodeType() == Node.TEXT_NODE){
					// Inside a key element the text is returned as the key; every other text child
					// is ignored.
					if(UKey.FQEN.equals(nn)) return node.getNodeValue();
				} else if(node.getNodeType() == Node.ELEMENT_NODE){
					String cell = node2Key(node, key, target, level+1);
					if(cell!=null) tempkey.add(cell);
				}
			}

			if((UTLFContent.getEN().equals(nn)
				|| UDict.FQEN.equals(nn)
				|| UArray.FQEN.equals(nn))
				&& level+1==target
				&& key.size()==0) key.addAll(tempkey);
		} catch(Exception e) {throw new UTLFException(e);}

		return null;
	}

	// キーノード取得
	private static Node getKeyNode(Node root, String key) throws UTLFException{
		String nn = root.getNodeName();
		if(!root.hasChildNodes()) return null;

		try{
			NodeList nodes = root.getChildNodes();
			Node node;
			for(int i=0; (node=nodes.item(i))!=null; i++){
				if(node.getNodeType() == Node.TEXT_NODE){
					// A key only counts when its key element sits directly in a dict, so key
					// elements elsewhere never match.
					Node par = root.getParentNode();
					if(par!=null
						&& UDict.FQEN.equals(par.getNodeName()))
						if(UKey.FQEN.equals(nn)
							&& key.equals(node.getNodeValue())) return root;
				} else if(node.getNodeType() == Node.ELEMENT_NODE){
					Node kn = getKeyNode(node, key);
					// On a key match this returns the sibling after the element that holds the
					// key, which is the value paired with that key in a dict, not the key node
					// itself.
					if(kn!=null) return nodes.item(i+1);
				}
			}
		} catch(Exception e) {throw new UTLFException(e);}

		return null;
	}

	// キーノード値取得
	private static Node getKeyValue(Node root, String key) throws UTLFException{
		String nn = root.getNodeName();
		if(!root.hasChildNodes()) return null;

		try{
			NodeList nodes = root.getChildNodes();
			Node node;
			for(int i=0; (node=nodes.item(i))!=null; i++){
				if(UKey.FQEN.equals(node.getNodeName())){
					Node kn = node.getChildNodes().item(0);
					if(kn!=null && key.equals(kn.getNodeValue())){
						if(i+1<nodes.getLength()){
							Node sn = nodes.item(i+1).getChildNodes().item(0);
							return sn;
						}
					}
				}
			}
		} catch(Exception e) {throw new UTLFException(e);}

		return null;
	}

	private static String queryNode(Node root, ArrayList find, ArrayList key, ArrayList value, ArrayList<String> found) throws UTLFException{
		String nn = root.getNodeName();
		if(!root.hasChildNodes()) return null;

		try{
			NodeList nodes = root.getChildNodes();
			int n_match = 0;
			for(int i=0; i<nodes.getLength(); i++){
				Node node = nodes.item(i);
				// A text child ends the walk at once and hands its value up, which is how the
				// caller learns the text of a key element.
				if(node.getNodeType() == Node.TEXT_NODE) return node.getNodeValue();
				else if(node.getNodeType() == Node.ELEMENT_NODE){
					String ns = queryNode(node, find, key, value, found);
					// KeyNode以外はnsはnull
					if(ns!=null && UKey.FQEN.equals(node.getNodeName())){
						// キー名が同じKeyNodeを探す
						for(int ki=0; ki<key.size(); ki++){
							if(ns.equals((String) key.get(ki))){
								Node n_next = nodes.item(i+1);
								if(n_next!=null){
									String vs = null;
									if(UString.FQEN.equals(n_next.getNodeName())){
										// 後続ノードが値の場合
										Node nsn = n_next.getChildNodes().item(0);
										if(nsn!=null){
											vs = nsn.getNodeValue();
											for(int vi=0; vi<value.size(); vi++){
												if(vs.equals((String) value.get(vi))){
													n_match++;
													// Each matched value also advances i, so the paired
													// value node is skipped and not walked as a key
													// candidate; two matches on one key skip two nodes.
													i++;
												}
											}
										}
									} else if(UDict.FQEN.equals(n_next.getNodeName())) {
										// 後続ノードが連想配列の場合
										for(int vi=0; vi<value.size(); vi++){
											Node kn = getKeyNode(n_next,(String) value.get(vi));
											if(kn!=null){n_match++; i++;}
										}
									}
								}
							}
						}
					}
				}
			}

			// queryの検索条件と一致しない場合は取り込まない
			if(n_match!=key.size()) return null;

			return queryValue(root, find, key, value, found);

		} catch(Exception e) {throw new UTLFException(e);}
	}

	private static String queryValue(Node root, ArrayList find, ArrayList key, ArrayList value, ArrayList<String> found) throws UTLFException{
		String nn = root.getNodeName();
		if(!root.hasChildNodes()) return null;

		try{
			NodeList nodes = root.getChildNodes();
			StringBuffer sb = new StringBuffer();
			for(int fi=0; fi<find.size(); fi++){
				Node node;
				for(int i=0; (node=nodes.item(i))!=null; i++){
					// queryNodeでマッチしているかを確認する
					String ns = queryNode(node, find, key, value, found);
					if(ns!=null && UKey.FQEN.equals(node.getNodeName())){
						Node n_next = nodes.item(i+1);
						if(n_next!=null){
							String vs = null;
							if(UString.FQEN.equals(n_next.getNodeName())){
								if(ns.equals((String) find.get(fi))){
									Node sn = n_next.getChildNodes().item(0);
									if(sn!=null) vs = sn.getNodeValue();
								}
							} else if(UDict.FQEN.equals(n_next.getNodeName())) {
									// For nested dicts only the first query value is used to pick
									// the inner entry, whatever the number of conditions.
									Node kn = getKeyNode(n_next,(String) value.get(0));
									if(kn!=null) kn = getKeyValue(kn,(String) find.get(fi));
									if(kn!=null) vs = kn.getNodeValue();
							}

							if(vs!=null){
								// この間に複数値が存在した場合は","を間に挟向む
								if(sb.length()>0) sb.append(",");
								sb.append(vs);
							}
						}
					}
				}
			}
			// 一塊にした結果をfoundに登録
			if(sb.length()>0) found.add(sb.toString());
		} catch(Exception e) {throw new UTLFException(e);}

		return null;
	}

	private static void diffNode(Document doc, Node root, Node root1, Node root2) throws UTLFException{
		String nn1 = root1.getNodeName();
		String nn2 = (root2!=null) ? root2.getNodeName() : "";

		// Empty containers in the driving document stay as empty elements, so the shape matches.
		if(!root1.hasChildNodes()){
			if(UDict.FQEN.equals(nn1)
				|| UArray.FQEN.equals(nn1)) root.appendChild(doc.createElement(nn1));
			return;
		}

		// ルートノードのタグ処理
		try{
			NodeList nodes1 = null;
			NodeList nodes2 = null;
			if(root2==null){
				nodes1 = root1.getChildNodes();
			} else {
				// 要素の多い方を差分のベースにする
				NodeList nl1 = root1.getChildNodes();
				NodeList nl2 = root2.getChildNodes();
				// The list with more children drives the walk, so when the second document is
				// longer its values come first in each "v1;v2" pair and its tag names are the ones
				// copied.
				nodes1 = (nl1.getLength()>=nl2.getLength()) ? nl1 : nl2;
				nodes2 = (nl1.getLength()>=nl2.getLength()) ? nl2 : nl1;
			}

			for(int i=0; i<nodes1.getLength(); i++){
				Node node1 = nodes1.item(i);
				// node2 is taken when i equals nodes2's length too; NodeList.item returns null
				// past the end, so that index pairs node1 with no counterpart.
				Node node2 = (nodes2!=null && i<=nodes2.getLength()) ? nodes2.item(i) : null;

				if(node1.getNodeType() == Node.TEXT_NODE){
					Element node = null;

					String v1 = node1.getNodeValue();
					String v2 = (node2!=null) ? node2.getNodeValue() : "";

					// An empty or absent counterpart value counts as no difference, so a cell
					// cleared in one document keeps the other value without a ";" marker.
					if(v2.equals("") || v1.equals(v2)){
						// 第1要素のみ超過した場合と同一値の場合
						node = doc.createElement(nn1);
						node.appendChild(doc.createTextNode(v1));
					} else {
						// 差分要素のみ記録(;で繋ぐ)
						node = doc.createElement(nn1);
						// Differing text is stored as "first;second", e.g. "10" and "12" become
						// "10;12"; a value that already holds ";" cannot be split back apart.
						node.appendChild(doc.createTextNode(v1 + ";" + v2));
					}

					root.appendChild(node);

				} else if(node1.getNodeType() == Node.ELEMENT_NODE){
					Element node = doc.createElement(node1.getNodeName());
					if(node!=null){
						root.appendChild(node);
						diffNode(doc, node, node1, node2);
					}
				}
			}

		} catch(Exception e) {throw new UTLFException(e);}

	}

	private static void mergeNode(Document doc, Node root, Node root1) throws UTLFException{
		String nn = root.getNodeName();

		// An empty dict or array is kept as an empty element of the target's own tag.
		if(!root1.hasChildNodes()){
			if(UDict.FQEN.equals(nn)
				|| UArray.FQEN.equals(nn)) root.appendChild(doc.createElement(nn));
			return;
		}

		// ルートノードのタグ処理
		try{
			NodeList nodes = root1.getChildNodes();
			for(int i=0; i<nodes.getLength(); i++){
				Node node = nodes.item(i);
				if(node.getNodeType() == Node.TEXT_NODE){
					root.appendChild(doc.createTextNode(node.getNodeValue()));
				} else if(node.getNodeType() == Node.ELEMENT_NODE){
					Element n = doc.createElement(node.getNodeName());
					root.appendChild(n);
					mergeNode(doc, n, node);
				}
			}

		} catch(Exception e) {throw new UTLFException(e);}

	}
}
