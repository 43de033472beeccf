/*
 * Turns a Refer/BibIX-style text file into EdbArticle tuples, one per blank-line-separated record.
 * createArticle(File,String) reads the file in a given or detected encoding and joins continuation
 * lines onto the '%'-tagged line before them. It then passes each joined line to
 * analyzeReferBibIX, which switches on the tag character. Mapped tags fill columns such as
 * "@.title", "@.author", "@.date" or "@.page"; unmapped tags become notes prefixed with the tag.
 * The authorMatched field is reset for every new article, so at most one author per article is
 * linked to the current operator's EID. Page opening, import URLs and search do nothing here, and
 * createArticle(String) returns null.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 *	Refer/BibIX形式ファイルの取り込み
 */
public abstract class EdbExtDB_ReferBibIX extends EdbExtDBSpi
{
	static String NAME = "ReferBibIX";
	@Override
	public String getName() { return NAME; }
	@Override
	public Color getColor() { return null; }

	static String HELPPAGE = "http://cms.db.tokushima-u.ac.jp/EDB/guide/JAMASToEDB.pdf";
	@Override
	public URL getHelpPage()
	{
		// Gives null, after printing the exception, when the constant cannot be parsed as a URL.
		try {
			return new URL(HELPPAGE);
		} catch (MalformedURLException ex) {
			System.err.println(ex);
			return null;
		}
	}

	public EdbExtDB_ReferBibIX(EDB ec, Logistics.IdHandler hdr)
	{
		super(ec,hdr);
	}
	/**
	 * This source has no home page, per-id page, import URL or search, so these overrides do
	 * nothing or return null.
	 */
	@Override
	public void openHome()
	{
	}
	@Override
	public void openPage(String pmid)
	{
	}
	@Override
	public URL importURL(String pmid)
	{
		return null;
	}
	@Override
	public void search(String term)
	{
	}


	/**
	 * Finds the article's top-level column named xn, creating it from the table definition and
	 * appending it when it is absent. It then adds one datum with the given EID and English,
	 * Japanese and pr text, so repeated calls for the same xn accumulate data in one column.
	 */
	private void addDatum(EdbArticle article, String xn, EdbEID eid, String en, String ja, String pr)
	{
		EdbTable ti = article.getTable();
		EdbTC tc = article.seek(xn);
		if (tc==null) {
			tc = new EdbTC(article,ti.seek(xn));
			if (tc==null) { return; }
			article.append(tc);
		}
		tc.add(new EdbDatum(tc,eid,en,ja,pr));
	}
	/**
	 * Works like the other overload, but the column is looked up and created under the parent
	 * datum pdatum instead of at article level. It is used to nest "@.issn" under the "@.magazine"
	 * datum.
	 */
	private void addDatum(EdbArticle article, EdbDatum pdatum, String xn, EdbEID eid, String en, String ja, String pr)
	{
		EdbTable ti = article.getTable();
		EdbTC tc = article.seek(pdatum,xn);
		if (tc==null) {
			tc = new EdbTC(article,ti.seek(pdatum.getColumn(),xn));
			if (tc==null) { return; }
			pdatum.append(tc);
		}
		tc.add(new EdbDatum(tc,eid,en,ja,pr));
	}

	/**
	 * Skips only when both the EID and the text are invalid, so a valid EID with empty text still
	 * produces a datum. The text goes into the English slot when TextUtility.textIsEnglish accepts
	 * it, otherwise into the Japanese slot.
	 */
	private void addDatumEIDText(EdbArticle article, String cxn, EdbEID eid, String text)
	{
		if ( (!eid.isValid()) && (!TextUtility.textIsValid(text)) ) { return; }
		if (TextUtility.textIsEnglish(text)) {
			addDatum(article,cxn,eid,text,null,null);
		} else {
			addDatum(article,cxn,eid,null,text,null);
		}
	}

	/**
	 * With prefix "%D" and value "1999" the note reads "%D: 1999". Validity is checked after
	 * flattening, so text that is blank once flattened adds nothing.
	 */
	private void addNote(EdbArticle article, String s, String prefix)
	{
		if (prefix!=null) { s = prefix + ": " + s; }
		s = TextUtility.textToOneLine(s);
		if (!TextUtility.textIsValid(s)) { return; }
		addDatumEIDText(article,"@.note",EdbEID.NULL,s);
	}

	/**
	 * Becomes true once an author of the current article has been matched to the operator, which
	 * stops further matching. createArticle clears it before each new article.
	 */
	private boolean authorMatched = false;
	/**
	 * Accepted date shapes, in the order addDatumDate tries them: "Month D, YYYY"; Y-M-D; Y-M; and
	 * a bare year. '-' or '/' may separate the parts.
	 */
	private static final String FMonthDayYear = "^(\\p{Alpha}+)\\s(\\d+),\\s(\\d+)$";
	private static final String F3 = "^(\\d+)[-/](\\d+)[-/](\\d+)$";
	private static final String F2 = "^(\\d+)[-/](\\d+)$";
	private static final String F1 = "^(\\d+)$";

	/**
	 * With no comma the space-separated tokens are reversed, so "First Last" becomes "Last First".
	 * With a comma, the commas become spaces and order is kept. Every one-letter uppercase token
	 * then gets a period, so "Last, F" ends as "Last F.".
	 */
	private void addAuthor(EdbArticle article, String pn)
	{
		if (pn.indexOf(",")<0) {
			String ss[] = pn.split(" ");
			pn = "";
			for (int i=0; i<ss.length; i++) {
				pn = ss[i] + " " + pn;
			}
		} else {
			pn = pn.replaceAll(",", " ");
		}

		//名前とイニシャルの整理
		String ss[] = pn.split(" ");
		pn = "";
		for (int i=0; i<ss.length; i++) {
			pn = pn + ss[i];
			if ((ss[i].length()==1)&&(TextUtility.textIsUpper(ss[i]))) {
				pn = pn + ".";
			}
			pn = pn + " ";
		}
		pn = TextUtility.textToOneLine(pn);

		//同定
		EdbEID eid = EdbEID.NULL;
		// Matching is tried only while no author has matched yet, the name is valid and an
		// operator is set. The name must equal the operator's English or Japanese name, ignoring
		// case, and on a match the datum carries the operator's EID instead of NULL.
		EdbEID op = edb.operator();
		if (
			(!authorMatched) && TextUtility.textIsValid(pn) && op.isValid()
		) {
			EdbPerson person = edb.getPerson(op);
			
			if ((person!=null)&&(
				pn.equalsIgnoreCase(person.getNameEnglish()) ||
				pn.equalsIgnoreCase(person.getNameJapanese())
			)) {
				eid = op;
				authorMatched = true;
			}
		}

		addDatumEIDText(article,"@.author",eid,pn);
	}

	private Pattern pFMonthDayYear = Pattern.compile(FMonthDayYear);
	private Pattern pF3 = Pattern.compile(F3);
	private Pattern pF2 = Pattern.compile(F2);
	private Pattern pF1 = Pattern.compile(F1);
	/**
	 * These static formatters pad to 4 and 2 digits without grouping separators, so a date is
	 * written as YYYYMMDD. Missing parts are written as zeros.
	 */
	static private NumberFormat nf4 = NumberFormat.getIntegerInstance();
	static private NumberFormat nf2 = NumberFormat.getIntegerInstance();
	static{
		nf4.setMinimumIntegerDigits(4);
		nf4.setGroupingUsed(false);
		nf2.setMinimumIntegerDigits(2);
		nf2.setGroupingUsed(false);
	}
	/**
	 * Tries the four patterns in turn and stores the first match as an eight-digit "@.date" datum.
	 * "2020/3/5" gives 20200305, and "2020-3" gives 20200300. A month name that ChronoUtility maps
	 * outside 1..12 returns false, as does text matching no pattern, and the caller then keeps the
	 * value as a note.
	 */
	private boolean addDatumDate(EdbArticle article, String cxn, String s)
	{
		int year = 0, month = 0, day = 0;

		Matcher m;
		if (
			((m = pFMonthDayYear.matcher(s))!=null)&&(m.matches())
		) {
			month = ChronoUtility.monthNameToInteger(m.group(1));
			if ((month<1)||(12<month)) { return false; }
			day = Integer.parseInt(m.group(2));
			year = Integer.parseInt(m.group(3));
		}
		else if (
			((m = pF3.matcher(s))!=null)&&(m.matches())
		) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
		}
		else if (
			((m = pF2.matcher(s))!=null)&&(m.matches())
		) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
		}
		else if (
			((m = pF1.matcher(s))!=null)&&(m.matches())
		) {
			year = Integer.parseInt(m.group(1));
		}
		else {
			return false;
		}

		s = nf4.format(year) + nf2.format(month) + nf2.format(day);
		addDatum(article,cxn,EdbEID.NULL,s,null,null);
		return true;
	}

	/**
	 * A %U value fully matching one of these three URL shapes also has its numeric id stored in
	 * "@.crid", "@.naid" or "@.pmid".
	 */
	private static final String sCRID = "^https://cir.nii.ac.jp/crid/(\\d+)/$";
	private Pattern pCRID = Pattern.compile(sCRID);
	private static final String sNAID = "^https://ci.nii.ac.jp/naid/(\\d+)/$";
	private Pattern pNAID = Pattern.compile(sNAID);
	private static final String sPMID = "^https://www.ncbi.nlm.nih.gov/pubmed/(\\d+)$";
	private Pattern pPMID = Pattern.compile(sPMID);

	/**
	 * Only lines shaped as '%', a tag character, a space and a value are used, for example "%T
	 * Title" gives tag "%T" and value "Title". Anything else, including the invalid separator
	 * entries, is ignored. Tags without their own case fall through to a note.
	 */
	private void analyzeReferBibIX(EdbArticle article, String s)
	{
		if (!TextUtility.textIsValid(s)) { return; }
		if (
			(s.length()>2)&&(s.charAt(0)=='%')&&(s.charAt(2)==' ')
		) {
			String tag = s.substring(0,2);
			String value = s.substring(3);
			value = TextUtility.textToOneLine(value);
			if (!TextUtility.textIsValid(value)) { return; }
			String issn = null;
			switch (s.charAt(1)) {
			case '!':
				addNote(article,value,tag);
				break;
			case '#':
				addNote(article,value,tag);
				break;
			case '$':
				addNote(article,value,tag);
				break;
			case '&':
				addNote(article,value,tag);
				break;
			case '(':
				addNote(article,value,tag);
				break;
			case ')':
				addNote(article,value,tag);
				break;
			case '*':
				addNote(article,value,tag);
				break;
			case '+':
				addNote(article,value,tag);
				break;
			// %0 lines are dropped entirely.
			case '0':
				break;
			case '1':
				addNote(article,value,tag);
				break;
			case '2':
				addNote(article,value,tag);
				break;
			case '3':
				addNote(article,value,tag);
				break;
			case '4':
				addNote(article,value,tag);
				break;
			case '5':
				addNote(article,value,tag);
				break;
			case '6':
				addNote(article,value,tag);
				break;
			case '7':
				addNote(article,value,tag);
				break;
			case '8':
				// A value that parses as a date becomes "@.date"; otherwise it is kept as a note.
				if (!addDatumDate(article,"@.date", value)) {
					addNote(article,value,tag);
				}
				break;
			case '9':
				addNote(article,value,tag);
				break;
			case '<':
				addNote(article,value,tag);
				break;
			case '=':
				addNote(article,value,tag);
				break;
			case '>':
				addNote(article,value,tag);
				break;
			case '?':
				addNote(article,value,tag);
				break;
			case '@':
				// The value is held until after the switch so it can be nested under the magazine
				// datum.
				issn = value;
				break;
			case 'A':
				addAuthor(article,value);
				break;
			case 'B':
				//Subtitle
				addDatumEIDText(article,"@.subtitle",EdbEID.NULL,value);
				break;
			case 'C':
				//City
				addDatumEIDText(article,"@.city",EdbEID.NULL,value);
				break;
			case 'D':
				//Date Published
				addNote(article,value,tag);
				break;
			case 'E':
				addNote(article,value,tag);
				break;
			case 'F':
				addNote(article,value,tag);
				break;
			case 'G':
				//Language
				addDatumEIDText(article,"@.language",EdbEID.NULL,value);
				break;
			case 'H':
				addNote(article,value,tag);
				break;
			case 'I':
				//Name of Publisher
				addDatumEIDText(article,"@.publisher",EdbEID.NULL,value);
				break;
			case 'J':
				addDatumEIDText(article,"@.magazine",EdbEID.NULL,value);
				break;
			case 'K':
				addDatumEIDText(article,"@.keyword",EdbEID.NULL,value);
				break;
			case 'L':
				addNote(article,value,tag);
				break;
			case 'M':
				addNote(article,value,tag);
				break;
			case 'N':
				addDatumEIDText(article,"@.number",EdbEID.NULL,value);
				break;
			case 'O':
				addNote(article,value,tag);
				break;
			case 'P':
				// A single page "12" is stored as "12 12" and a range "12-15" as "12 15". Only the
				// first hyphen is replaced.
				if (value.indexOf("-")<0) {
					addDatumEIDText(article,"@.page", EdbEID.NULL, value + " " + value);
				}else{
					value = value.replaceFirst("-", " ");
					addDatumEIDText(article,"@.page", EdbEID.NULL, value);
				}
				break;
			case 'Q':
				addNote(article,value,tag);
				break;
			case 'R':
				addDatumEIDText(article,"@.doi",EdbEID.NULL,value);
				break;
			case 'S':
				addNote(article,value,tag);
				break;
			case 'T':
				//Primary Title
				addDatumEIDText(article,"@.title",EdbEID.NULL,value);
				break;
			case 'U':
				//URL
				addDatumEIDText(article,"@.url",EdbEID.NULL,value);
				{
					Matcher mr;
					if (
						((mr = pCRID.matcher(value))!=null)&&(mr.matches())
					) {
						addDatumEIDText(article,"@.crid",EdbEID.NULL,mr.group(1));
					}
					else if (
						((mr = pNAID.matcher(value))!=null)&&(mr.matches())
					) {
						addDatumEIDText(article,"@.naid",EdbEID.NULL,mr.group(1));
					}
					else if (
						((mr = pPMID.matcher(value))!=null)&&(mr.matches())
					) {
						addDatumEIDText(article,"@.pmid",EdbEID.NULL,mr.group(1));
					}
				}
				break;
			case 'V':
				//Volume Number
				addDatumEIDText(article,"@.volume",EdbEID.NULL,value);
				break;
			case 'W':
				addNote(article,value,tag);
				break;
			case 'X':
				//Abstract
				addDatumEIDText(article,"@.summary",EdbEID.NULL,value);
				break;
			case 'Y':
				addNote(article,value,tag);
				break;
			case 'Z':
				addNote(article,value,tag);
				break;
			case '[':
				addNote(article,value,tag);
				break;
			case ']':
				addNote(article,value,tag);
				break;
			case '^':
				addNote(article,value,tag);
				break;
			case '~':
				addNote(article,value,tag);
				break;
			default:
				addNote(article,value,tag);
				break;
			}
			// The ISSN is nested under the first "@.magazine" datum only if the value looks like
			// an ISSN and such a datum already exists. Since lines are handled in file order, a %J
			// appearing after %@ leaves the value as an "ISBN/ISSN" note.
			if (TextUtility.textIsValid(issn)) {
				EdbDatum datum;
				if (
					TextUtility.textIsISSN(value) &&
					((datum = EdbTC.getFirstDatum(article.seek("@.magazine")))!=null)
				) {
					addDatum(article,datum,"@.issn",EdbEID.NULL,TextUtility.textBeISSN(issn),null,null);
				}else{
					addNote(article,issn,"ISBN/ISSN");
				}
			}
		}
	}

	/**
	 * Delegates to createArticle(String), which returns null, so no tuple is built from an id.
	 */
	@Override
	public EdbTuple createTuple(String id)
	{
		return createArticle(id);
	}

	public EdbArticle createArticle(String id)
	{
		return null;
	}

	public List<EdbArticle> createTuple(File file, String enc)
	{
		return createArticle(file,enc);
	}

	/**
	 * Returns null if a fresh article tuple cannot be created; otherwise returns the list of
	 * non-empty articles, possibly empty.
	 */
	public List<EdbArticle> createArticle(File file, String enc)
	{
		List<EdbArticle> articles = new ArrayList<>();
		EdbArticle article = EdbArticle.createTuple(edb);
		if (article==null) { return null; }
		authorMatched = false;
		article.getBase().setAvailable(true);

		// Without a valid enc the encoding is detected from the file. UTF-8 is used when detection
		// yields null or the text "null", and the choice is traced.
		if (!TextUtility.textIsValid(enc)) {
			EdbCKEncoding ckenc = new EdbCKEncoding(file);
			enc = ckenc.getEncoding();
			if ((enc==null)||(enc.equals("null"))) {
				enc = "UTF-8";
				edb.trace(file.getPath() + ": unknown encoding, using " + enc);
			}else{
				edb.trace(file.getPath() + ": " + enc);
			}
		}

		// Each line starting with '%', and each blank line, flushes the buffer; other lines are
		// appended with a space as continuations. For example "%T Long" followed by "title"
		// becomes "%T Long title". A blank line leaves an empty buffer that is flushed later as an
		// invalid entry, and the loop's exit flushes the last buffer.
		ArrayList<String> l_lines = new ArrayList<>();
		try (
			BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(file),enc));
		) {
			for (StringBuilder sb = new StringBuilder(); ; ) {
				String s = sin.readLine();
				if (s==null) {
					l_lines.add(TextUtility.textToOneLine(sb));
					break;
				}
				s = TextUtility.textToOneLine(s);
				if (
					(!TextUtility.textIsValid(s)) || (s.charAt(0)=='%')
				) {
					l_lines.add(TextUtility.textToOneLine(sb));
					sb = new StringBuilder();
				}
				if (TextUtility.textIsValid(sb)) { sb.append(" "); }
				sb.append(s);
			}
		} catch (IOException ex) {
			// On a read error only the trace is made, and the lines gathered so far are still
			// parsed below.
			edb.trace(ex);
		}

		// Each invalid entry acts as a record boundary: a non-empty article is saved and a fresh
		// one is started with authorMatched cleared. The leading empty flush and repeated blank
		// lines therefore add no empty articles.
		for (String s : l_lines) {
			analyzeReferBibIX(article,s);
			if (!TextUtility.textIsValid(s)) {
				if (
					(article!=null) && (!article.isEmpty())
				) {
					articles.add(article);
				}
				article = EdbArticle.createTuple(edb);
				if (article==null) { return null; }
				authorMatched = false;
				article.getBase().setAvailable(true);
			}
		}
		// The last record has no trailing boundary entry, so it is added here if non-empty.
		if (
			(article!=null) && (!article.isEmpty())
		) {
			articles.add(article);
		}
		return articles;
	}

}
