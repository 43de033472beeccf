/*
 * Reads delimited text files into rows, or into a flat list of fields, using Apache Commons CSV
 * with the EXCEL format. A file's encoding is guessed by EdbCKEncoding and the file is then read
 * whole in that encoding. The delimiter is guessed from SPLIT_PATTERN by counting occurrences, and
 * reviseCSVfmt repairs stray quotes before parsing. SPLIT_PATTERN is static, so set_splitter
 * changes the candidate delimiters for every caller.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class EdbCSV {

	static String SPLIT_PATTERN = "\t,;:|";

	public void set_splitter(String s_pattern){
		SPLIT_PATTERN = s_pattern;
	}

	/**
	 * Picks the most frequent candidate, with the earliest winning ties, only if it occurs more
	 * than once and more often than newlines; otherwise it picks comma. E.g. "a;b;c\nd;e;f\n" has
	 * 4 semicolons and 2 newlines, so ';' is chosen, while "a|b\n" falls back to ','.
	 */
	static char get_splitter(String s_pattern, String str){
		int maxmatch = 0;
		char retsp = ',';
		
		int nlf = 0;
		for(int i=0; i < str.length(); i++){
			if(str.charAt(i) == '\n'){
				nlf++;
			}
		}
		
		for(int i=0; i < s_pattern.length(); i++){
			Pattern pattern = Pattern.compile("[" + s_pattern.charAt(i) + "]");
			Matcher matcher = pattern.matcher(str);
			int match = 0;
		    while (matcher.find()) {
		    	match++;
		    }
		    if(match > maxmatch){
		    	maxmatch = match;
		    	retsp = s_pattern.charAt(i);
		    }
		}
		
		if(maxmatch > 1 && maxmatch > nlf){
			return retsp;
		} else {
			return ',';
		}
	}
	
	/**
	 * Quotes count as balanced when their number is even.
	 */
	private static boolean checkCSVfmt(String body){

		int ndq = 0;
		for(int i=0; i < body.length(); i++){
			if(body.charAt(i) == '"'){
				ndq++;
			}
		}

		if(ndq % 2 == 0){
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * The first pass doubles a quote that sits inside a field: not at the start of the text, a
	 * line or a field, not beside another quote, not before a newline or the delimiter, and not
	 * last. E.g. with ',' the text a"b becomes a""b. If quotes are still odd, each line is rebuilt
	 * field by field, closing fields that open with a quote, and a delimiter is appended after
	 * every field, including the last.
	 */
	private static String reviseCSVfmt(String body, char sp){

		StringBuilder sb = new StringBuilder();
		for(int i=0; i < body.length(); i++){
			sb.append(body.charAt(i));
			if(body.charAt(i) == '\"' && !(i==0 || body.charAt(i-1) == sp || body.charAt(i-1) == '\n')
					&& !(i>0 && body.charAt(i-1) == '\"') && !(i<body.length()-1 && body.charAt(i+1) == '\"')
					&& !(i<body.length()-1 && body.charAt(i+1) == '\n') &&
					!( i < body.length()-1 && body.charAt(i+1) == sp ) && i != body.length()-1){
				sb.append("" + "\"");
			}
		}

		if(!checkCSVfmt(sb.toString())){
			String str = sb.toString();
			sb = new StringBuilder();

			String[] lines = str.split("\\Q\n");
			
			for(int i=0; i < lines.length; i++){
				String[] ss = lines[i].split(Pattern.quote(sp+""));
				for(int ii=0; ii < ss.length; ii++){
					if(ss[ii].startsWith("\"")){
						sb.append(ss[ii]);
						if(!ss[ii].endsWith("\"")) sb.append("\"");
					} else {
						if(ss[ii].endsWith("\"")) sb.append("\"");
						sb.append(ss[ii]);
					}
					sb.append(sp);
				}
				sb.append("\n");
			}
		}

		return sb.toString();
	}


	/**
	 * Returns logical records, not fields: physical lines are joined with LF while the running
	 * quote count is odd, so the lines a,"x and y",b give the single entry a,"x\ny",b. Returns
	 * null when the encoding is undetected.
	 */
	public static List<String> readCSV(File file){
		
		List<String> v = new ArrayList<String>();
		EdbCKEncoding enc = new EdbCKEncoding(file);
		if(enc.getEncoding() == null || enc.getEncoding().equals("null")) return null;
		System.out.println(file.getPath() + ": " + enc.getEncoding());

		try {
			String str = "";
			String line = "";
			

			InputStreamReader fis = new InputStreamReader(new FileInputStream(file.getPath()), enc.getEncoding());
			BufferedReader br = new BufferedReader(fis);

			while ((str = br.readLine()) != null)  {
				line += str;
				
				int ndq = 0;
				for(int i=0; i < line.length(); i++){
					if(line.charAt(i) == '"'){
						ndq++;
					}
				}
				if(ndq % 2 == 0){
					v.add(line);
					line = "";
				} else {
					line += "\n";
				}
			
			}

			br.close();
			fis.close();
			return v;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		return v;
	}

	/**
	 * Reads the whole file with every line ended by LF, guesses the delimiter and repairs quotes,
	 * then passes the text to parsetostring, which guesses and repairs again on the revised text.
	 */
	public static String[][] parse(File file){
		StringBuilder sb = new StringBuilder();
		EdbCKEncoding enc = new EdbCKEncoding(file);
		// As in readCSV, an unreadable file gives a Java null here, which is checked before equals.
		if(enc.getEncoding() != null && !enc.getEncoding().equals("null")){
		} else {
			System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
			return null;
		}
		
		System.out.println("\nInput File Encoding: " + enc.getEncoding());
		
		try{
			FileInputStream fis = new FileInputStream(file.getPath());
			InputStreamReader isr = new InputStreamReader(fis, enc.getEncoding());
			BufferedReader br = new BufferedReader(isr);
			
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}

			br.close();
			isr.close();
			fis.close();
			
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}

		String body = sb.toString();

		char sp = get_splitter(SPLIT_PATTERN, body);
		
		body = reviseCSVfmt(body, sp);
		

		return parsetostring(body);
		



	}
	
	
	/**
	 * Reads and repairs the file as parse does, but returns the fields of all records as one flat
	 * list.
	 */
	public static List<String> parsetoarray(File file){
		StringBuilder sb = new StringBuilder();
		EdbCKEncoding enc = new EdbCKEncoding(file);
		if(enc.getEncoding() != null && !enc.getEncoding().equals("null")){
		} else {
			System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
			return null;
		}
		
		System.out.println("\nInput File Encoding: " + enc.getEncoding());
		
		try{
			FileInputStream fis = new FileInputStream(file.getPath());
			InputStreamReader isr = new InputStreamReader(fis, enc.getEncoding());
			BufferedReader br = new BufferedReader(isr);
			
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}

			br.close();
			isr.close();
			fis.close();
			
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}

		String body = sb.toString();

		char sp = get_splitter(SPLIT_PATTERN, body);
		
		body = reviseCSVfmt(body, sp);
		
		return parsetoarray(body);

	}

	/**
	 * Returns null for null or empty input, and also when parsing throws, because contents is
	 * assigned only after all records have been read.
	 */
	public static String[][] parsetostring(String body){

		if(body == null || body.equals("")){
			return (String[][])null;
		}
		
		String[][] contents = (String [][])null;
		try {

		char sp = get_splitter(SPLIT_PATTERN, body);
		
		// CRLF must be replaced before a lone CR, or each CRLF would turn into two LFs.
		body = body.replaceAll("\\Q\r\n", "\n");
		body = body.replaceAll("\\Q\r", "\n");

		body = reviseCSVfmt(body, sp);
		
		ArrayList<String[]> list = new ArrayList<String[]>();
		
		// The guessed delimiter steers both the quote repair and the EXCEL-based parsing.
		org.apache.commons.csv.CSVParser csvp = new org.apache.commons.csv.CSVParser(new StringReader(body), org.apache.commons.csv.CSVFormat.EXCEL.builder().setDelimiter(sp).build());
		try {
			for (CSVRecord rec: csvp) {
		        ArrayList<String> row = new ArrayList<>();
				for (String v: rec) {
					row.add(v);
				}
				list.add(row.toArray(new String[]{}));
			}
		} finally {
			csvp.close();
		}
		contents = list.toArray(new String[][]{});
		
		
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return contents;
	}
	
	
	/**
	 * Null or empty input gives an empty list, not null as in parsetostring.
	 */
	public static List<String> parsetoarray(String body){

		if(body == null || body.equals("")){
			return new ArrayList<String>();
		}
		
		char sp = get_splitter(SPLIT_PATTERN, body);
		List<String> aList = parsetoarray(body, sp);

		return aList;
	}

	/**
	 * Row boundaries are lost, e.g. "a,b\nc" gives [a, b, c]; any exception, including one from
	 * null input, yields an empty list.
	 */
	public static List<String> parsetoarray(String body, char sp){
		
		try {


		body = body.replaceAll("\\Q\r\n", "\n").replaceAll("\\Q\r", "\n");

		body = reviseCSVfmt(body, sp);
		
		ArrayList<String> allList = new ArrayList<String>();
		
		org.apache.commons.csv.CSVParser csvp = new org.apache.commons.csv.CSVParser(new StringReader(body), org.apache.commons.csv.CSVFormat.EXCEL.builder().setDelimiter(sp).build());
		try {
			for (CSVRecord rec: csvp) {
				for (String v: rec) {
					allList.add(v);
				}
			}
		} finally {
			csvp.close();
		}
		

		return allList;
		
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return new ArrayList<String>();
		
	}
	
	public static void saveCSV(
			File file, 
			String[][] contents 
	){

	}

	
	
}
