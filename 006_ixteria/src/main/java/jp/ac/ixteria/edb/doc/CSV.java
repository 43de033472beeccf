/*
 * Renders a document as comma-separated text, one line per table row, with listings treated as
 * one-column tables. Between engineTableCellBegin and engineTableCellEnd, characters are gathered
 * in cellValue instead of being appended. At cell end the buffer goes through adjustCellValue and
 * is appended. nthcol counts cells so that a comma precedes every cell but the first. The title is
 * written as a "! " comment line unless omitSheetNames is set.
 */
package jp.ac.ixteria.edb.doc;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

public class CSV extends EdbDocSpi<EdbDocSpi.ContentPrinterContext> {

	// Engine Specific
	// ////////////////////////////////////////////////////////////////
	public static final String engineDMLName = "CSV";

	@Override
	public String engineGetDML() {
		return engineDMLName;
	}

	@Override
	public Set<String> engineGetDMLSet() {
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add(engineDMLName);
		return s_dml;
	}

	@Override
	public String engineGetDefaultFileExtension() {
		return "csv";
	}

	/**
	 * When true, a cell with no comma, double quote, CR or LF is written bare; otherwise every
	 * cell is wrapped in double quotes.
	 */
	protected boolean flexValue = false;
	public void setFlexValue(boolean value){
		flexValue=value;
	}
	protected boolean omitSheetNames=false;
	public void setOmitSheetNames(boolean value){
		omitSheetNames=value;
	}

	/**
	 * Set from cell begin to cell end, and makes enginePutc write into cellValue instead of the
	 * output.
	 */
	protected boolean insideCell = false;
	protected StringBuilder cellValue = new StringBuilder();

	@Override
	protected void enginePutc(int cp) {
		if (this.insideCell) {
			this.cellValue.appendCodePoint(this.lastcp=cp);
		} else {
			append(this.lastcp=cp);
		}
	}

	@Override
	protected void engineTextPutc(int cp) {
		// Inside a cell the quote stays single because adjustCellValue doubles it when the cell is
		// flushed; doubling here as well would turn one quote into four.
		if (this.insideCell) {
			enginePutc(cp);
		} else {
			if (cp == '\"')
				enginePutc(cp);
			enginePutc(cp);
		}
	}

	// Content Parser
	// ////////////////////////////////////////////////////////////////
	@Override
	protected void engineTextParse(int sc, CharSequence s) {
		// Brace and backslash codes print the character itself, and 'L' prints a line break.
		if (sc == '{' || sc == '}' || sc == '\\') {
			engineTextPutc(sc);
			return;
		}
		if (sc == 'L') {
			enginePuts("\n");
			return;
		}
		if (!TextUtility.textIsValid(s))
			return;
		// Most codes print their text escaped; 'C' goes through ccNameToText unescaped, and 'D'
		// prints nothing.
		if (sc == 'A')
			engineTextPuts(s);
		else if (sc == 'C')
			enginePuts(edbtext.ccNameToText(s));
		else if (sc == 'M')
			engineTextPuts(s);
		else if (sc == '_')
			engineTextPuts(s);
		else if (sc == '^')
			engineTextPuts(s);
		else if (sc == 'P')
			engineTextPuts(s);
		else if (sc == 'N')
			engineTextPuts(s);
		else if (sc == 'D')
			;
		else if (sc == 'I')
			engineTextPuts(s);
		else
			engineTextPuts(s);
	}

	@Override
	protected void enginePutComment(CharSequence s) {
		enginePuts("! " + s + "\n");
	}

	@Override
	protected EdbDoc.Content engineCreateAND() {
		return new EdbDoc.Text(" and ");
	}

	// Document
	// ////////////////////////////////////////////////////////////////
	@Override
	protected void enginePutDocumentHeader(CharSequence title) {
		if(!omitSheetNames) enginePutComment(title);
	}

	@Override
	protected void enginePutDocumentTrailer() {
	}

	@Override
	protected void engineListingBegin(boolean ordered_listing) {
		// Each listing item becomes a row, so every item ends up on its own line.
		engineTableBegin(0);
	}

	@Override
	protected void engineListingEnd(boolean ordered_listing) {
		engineTableEnd();
	}

	@Override
	protected void engineListingItemBegin(CharSequence s) {
		engineTableRowBegin();
	}

	@Override
	protected void engineListingItemEnd(CharSequence s) {
		engineTableRowEnd();
	}

	@Override
	protected void engineTableBegin(int cols) {
	}
	@Override
	protected void engineTableEnd() {
	}

	protected int nthcol = 0;

	@Override
	protected void engineTableRowBegin() {
		nthcol = 0;
	}

	@Override
	protected void engineTableRowEnd() {
		enginePutc('\n');
		nthcol = 0;
	}
	/**
	 * Quoting the pattern and the replacement keeps replaceAll from reading the quote characters
	 * as regex or group syntax.
	 */
	private String p_quote=Pattern.quote("\"");
	private String r_quote=Matcher.quoteReplacement("\"\"");
	private String adjustCellValue(String s){
		if(flexValue && s.indexOf(',')<0 && s.indexOf('\"')<0
		   && s.indexOf('\r')<0 && s.indexOf('\n')<0) return s;
		// Example: the text say "hi" becomes "say ""hi""", with each quote doubled and the whole
		// value wrapped in quotes.
		return "\""+s.replaceAll(p_quote, r_quote)+"\"";
	}

	@Override
	protected void engineTableCellBegin() {
		if (nthcol != 0)
			enginePutc(',');
		this.insideCell = true;
	}

	@Override
	protected void engineTableCellEnd() {
		this.insideCell = false;
		// When cellValue fails textIsValid nothing is appended, but nthcol still advances, so the
		// next cell keeps its leading comma.
		if (TextUtility.textIsValid(this.cellValue))
			append(adjustCellValue(this.cellValue.toString()));
		// A fresh buffer for each cell, so that text from one cell never carries into the next.
		this.cellValue = new StringBuilder();
		++nthcol;
	}
}
