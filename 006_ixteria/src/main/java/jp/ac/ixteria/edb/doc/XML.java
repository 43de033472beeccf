/*
 * An EdbDoc output engine that writes characters straight into the document buffer, escaping XML
 * special characters in text. Inline markup sequences are re-emitted as backslash commands, and
 * comments become "! " lines. The document header, trailer, list and table hooks are empty, so
 * they add nothing to the output.
 */
package jp.ac.ixteria.edb.doc;

import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

/**
 * EdbDoc SPI Provider for XML.
 */
public class XML extends EdbDocSpi<EdbDocSpi.ContentPrinterContext> {
	/** DML String to generate */
	public final static String engineDMLName="XML";
	@Override
	public String engineGetDML() {
		return engineDMLName;
	}

	@Override
	public Set<String> engineGetDMLSet() {
		// Adds this engine's DML name to the set returned by the base class.
		Set<String> s_dml=super.engineGetDMLSet();
		s_dml.add(engineDMLName);
		return s_dml;
	}
	
	@Override
	public String engineGetDefaultFileExtension() {
		return "xml";
	}
	
	@Override
	protected void enginePutc(int cp) {
		// lastcp is set before every append, so it always holds the most recently written code
		// point.
		lastcp=cp;
		append(cp);
	}

	@Override
	protected void engineTextPutc(int cp) {
		// Escapes the five XML special characters, so "a<b" is written as "a&lt;b". Every other
		// code point is passed through unchanged.
		switch(cp) {
		case '<':	enginePuts("&lt;");		break;
		case '>':	enginePuts("&gt;");		break;
		case '&':	enginePuts("&amp;");	break;
		case '"':	enginePuts("&quot;");	break;
		case '\'':	enginePuts("&apos;");	break;
		default:	enginePutc(cp);			break;
		}
	}

	@Override
	protected void engineTextParse(int sc, CharSequence s) {
		// A backslash is not one of the escaped characters, so it is written as is.
		if(sc=='{'||sc=='}'||sc=='\\') { // Escape or Unescape open or close brace
			engineTextPutc(sc);
		} else if(sc=='L') {
			// \L is written before the validity check, so it is emitted even when s is empty.
			enginePuts("\\L");
		} else {
			// For the remaining markers, invalid text drops the whole sequence, wrapper included.
			if(!TextUtility.textIsValid(s)) return;
			if(sc=='C') {
				// The converted name is written with enginePuts, so it skips engineTextPutc
				// escaping.
				enginePuts("\\C{"+edbtext.ccNameToText(s)+"}");
			} else if(sc=='M') {
				engineTextPuts3("\\M{",s,"}");
			} else if(sc=='_') {
				engineTextPuts3("\\_{",s,"}");
			} else if(sc=='^') {
				engineTextPuts3("\\^{",s,"}");
			} else if(sc=='P') {
				engineTextPuts3("\\P{",s,"}");
			} else if(sc=='N') {
				engineTextPuts3("\\N{",s,"}");
			} else if(sc=='D') {
				engineTextPuts3("\\D{",s,"}");
			} else if(sc=='I') {
				engineTextPuts3("\\I{",s,"}");
			} else {
				// An unrecognised marker writes only its text, without any wrapper.
				engineTextPuts(s);
			}
		}
	}

	@Override
	protected void enginePutComment(CharSequence s) {
		enginePuts("! "+s+"\n");
	}

	@Override
	protected void enginePutDocumentHeader(CharSequence title) {
	}

	@Override
	protected void enginePutDocumentTrailer() {
	}

	@Override
	protected void engineListingBegin(boolean o) {
	}

	@Override
	protected void engineListingEnd(boolean o) {
	}

	@Override
	protected void engineListingItemBegin(CharSequence s) {
	}

	@Override
	protected void engineListingItemEnd(CharSequence s) {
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
	}

	@Override
	protected void engineTableCellBegin() {
	}

	@Override
	protected void engineTableCellEnd() {
	}

	@Override
	protected EdbDoc.Content engineCreatePageNumber(String[] page, boolean latin) {
		// Joins page[0] and page[1] with a space, so the array needs at least two elements; latin
		// is ignored.
		return new EdbDoc.Text(page[0]+" "+page[1]);
	}

}
