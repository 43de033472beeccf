/*
 * Registers two print styles, "XML" and "cXML", that render tables, tuples, EdbTC objects and data
 * by passing each object's makeXML output through as raw text. Each table or tuple is preceded by
 * a tab-separated eid and EOID prefix, and its non-empty XML is followed by a newline. The two
 * styles differ only in the mode number set in epInit and stored in xmlMode, which every epCreate
 * passes to makeXML.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Simple XML Print module
 */
public class XML extends EdbPrintSpi {

	public static final String StyleName = "XML";

	static {
		// Both styles are registered here, when XML is loaded. The nested cXML style is registered
		// by this block, not by a block of its own.
		registerPrintSpiModule(StyleName, XML.class);
		registerPrintSpiModule(CompletedXML.StyleName, CompletedXML.class);
	}

	public XML() {
	}

	//mode
	protected int xmlMode = 0;

	@Override
	protected void epInit() {
		xmlMode = 0;
	}
	
	@Override
	protected String getStyle(){
		return StyleName;
	}
	
    @Override
    protected boolean epListingStart(int mode) {
    	// Only bit value 4 of the mode is kept, so mode 5 gives listing mode 4 and mode 3 gives 0.
    	ep.setListingMode(mode&4);
        return true;
    }

    @Override
    protected boolean epListingEnd(int mode) {
    	ep.setListingMode(0);
        return true;
    }

	public static class CompletedXML extends XML {

		public static final String StyleName = "cXML";

		public CompletedXML() {
		}

		@Override
		protected void epInit() {
			// Overrides the parent's 0, so every makeXML call in this style uses mode 2.
			xmlMode = 2;
		}
		
		@Override
		protected String getStyle(){
			return StyleName;
		}
		
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbTable table) {
		// The prefix is eid, tab, EOID, tab, so the XML from epCreate follows on the same line as
		// these identifiers.
		return new EdbDoc.RawText(table.eid() + "\t" + table.getEOID() + "\t");
	}

	@Override
	protected EdbDoc.Content epCreatePostfix(EdbTable table) {
		return EdbDoc.RawText.Blank;
	}

	@Override
	protected EdbDoc.Content epCreate(EdbTable table) {
		if (table == null) {
			return EdbDoc.RawText.Blank;
		}
		CharSequence s = table.makeXML(xmlMode);
		// Invalid makeXML output, as judged by textIsValid, yields Blank rather than a lone
		// newline.
		if(!TextUtility.textIsValid(s)){
			return EdbDoc.RawText.Blank;
		}
		return new EdbDoc.RawText(s + "\n");
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbTuple tuple) {
		return new EdbDoc.RawText(tuple.eid() + "\t" + tuple.getEOID() + "\t");
	}

	@Override
	protected EdbDoc.Content epCreatePostfix(EdbTuple tuple) {
		return EdbDoc.RawText.Blank;
	}

	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
		if (tuple == null) {
			return EdbDoc.RawText.Blank;
		}
		CharSequence s = tuple.makeXML(xmlMode);
		if(!TextUtility.textIsValid(s)){
			return EdbDoc.RawText.Blank;
		}
		return new EdbDoc.RawText(s + "\n");
	}

	@Override
	protected EdbDoc.Content epCreate(EdbTC tc) {
		if (!EdbTC.isUsable(tc)) {
			return EdbDoc.RawText.Blank;
		}
		CharSequence s = tc.makeXML(xmlMode);
		if(!TextUtility.textIsValid(s)){
			return EdbDoc.RawText.Blank;
		}
		// Unlike tables and tuples, no newline is appended here or for data.
		return new EdbDoc.RawText(s);
	}

	@Override
	protected EdbDoc.Content epCreate(EdbDatum datum) {
		if (!EdbDatum.isUsable(datum)) {
			return EdbDoc.RawText.Blank;
		}
		CharSequence s=datum.makeXML(xmlMode);
		if(!TextUtility.textIsValid(s)){
			return EdbDoc.RawText.Blank;
		}
		return new EdbDoc.RawText(s);
	}

	@Override
	protected EdbDoc.Content epCreateValue(EdbDatum datum) {
		// In this style a datum's value alone always renders as Blank.
		return EdbDoc.RawText.Blank;
	}
}
