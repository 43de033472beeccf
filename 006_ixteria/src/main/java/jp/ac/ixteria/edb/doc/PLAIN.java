/*
 * Renders a document as plain text, with every character going straight to the output through
 * enginePutc. The title becomes a "! " comment line. Listing items and table rows each end with a
 * newline. Table cells are written unquoted, each followed by a comma, so a row with cells a and b
 * prints as "a,b," and then a line break.
 */
package jp.ac.ixteria.edb.doc;

import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

public class PLAIN extends EdbDocSpi<EdbDocSpi.ContentPrinterContext> {

	// Engine Specific
	// ////////////////////////////////////////////////////////////////
	public static final String engineDMLName = "PLAIN";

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
		return "txt";
	}

	@Override
	protected void enginePutc(int cp) {
		// Each write through here also records the code point in lastcp.
		append(this.lastcp=cp);
	}

	@Override
	protected void engineTextPutc(int cp) {
		enginePutc(cp);
	}

	// Content Parser
	// ////////////////////////////////////////////////////////////////
	@Override
	protected void engineTextParse(int sc, CharSequence s) {
		// Brace and backslash codes print the character itself, 'L' prints a line break, and any
		// other code with invalid text prints nothing.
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
		// Most codes print their text unchanged; 'C' is mapped through ccNameToText, and 'D'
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
		enginePutComment(title);
	}

	@Override
	protected void enginePutDocumentTrailer() {
	}

	@Override
	protected void engineListingBegin(boolean ordered_listing) {
	}

	@Override
	protected void engineListingEnd(boolean ordered_listing) {
	}

	@Override
	protected void engineListingItemBegin(CharSequence s) {
	}

	@Override
	protected void engineListingItemEnd(CharSequence s) {
		// Only the end of an item produces output, so each item ends up on its own line.
		enginePuts("\n");
	}

	@Override
	protected void engineTableBegin(int cols) {
	}
	@Override
	protected void engineTableEnd() {
	}

	@Override
	protected void engineTableRowBegin() {
	}

	@Override
	protected void engineTableRowEnd() {
		enginePutc('\n');
	}

	@Override
	protected void engineTableCellBegin() {
	}

	@Override
	protected void engineTableCellEnd() {
		// Every cell gets a trailing comma, the last one in a row included.
		enginePutc(',');
	}
}
