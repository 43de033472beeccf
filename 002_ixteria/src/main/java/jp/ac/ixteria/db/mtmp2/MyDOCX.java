/*
 * Word document engine on the shared DOCX engine, registered under the DML name MyDOCX, that adds
 * document metadata, a centred title header and a page-numbered footer. enginePutDocumentHeader
 * writes all three from the given title. ThinLine supplies a low one-space paragraph for use as a
 * thin spacer.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.Set;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.DOCX;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

// Word生成ライブラリ
public class MyDOCX extends DOCX {

	public static final String engineDMLName = "MyDOCX";
	@Override
	public String engineGetDML() { return engineDMLName; }
	/**
	 * Adds this engine's name to the inherited set, so the set lists both this name and the
	 * inherited ones.
	 */
	@Override
	public Set<String> engineGetDMLSet() {
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add(engineDMLName);
		return s_dml;
	}

	// Constructor
	public MyDOCX() {
		super();
	}
	public MyDOCX(float fs, boolean bd) {
		super(fs, bd);
	}
	/**
	 * Chooses A3 or A4 paper and passes landscape before the bold flag, the order the
	 * four-argument super constructor takes.
	 */
	public MyDOCX(float fs, boolean bd, boolean a3, boolean landscape) {
		super((a3 ? "A3" : "A4"), fs, landscape, bd);
	}

	// Flush
	@Override protected void flush() { super.flush(); }

	// Interface: Document Header
	@Override
	public void enginePutDocumentHeader(CharSequence title) {
		// Title and subject both take the title text; the creator is a fixed string.
		POIXMLProperties.CoreProperties core =  document.getProperties().getCoreProperties();
		core.setTitle(title.toString());
		core.setSubjectProperty(title.toString());
		core.setCreator("サンプル大学 調査室");

		// Header
		XWPFHeader header = document.createHeader(HeaderFooterType.DEFAULT);
		XWPFParagraph p = header.createParagraph();
		p.setAlignment(ParagraphAlignment.CENTER);
		XWPFRun r = p.createRun();
		r.setText(title.toString());
		r.setFontSize(8);

		// Footer with PG
		XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);
		XWPFParagraph p1 = footer.createParagraph();
		p1.setAlignment(ParagraphAlignment.CENTER);
		p1.createRun().setText("--- ");
		p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
		p1.createRun().getCTR().addNewInstrText().setStringValue("PAGE \\* MERGEFORMAT");
		p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
		p1.createRun().setText(" / ");
		p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
		p1.createRun().getCTR().addNewInstrText().setStringValue("NUMPAGES \\* MERGEFORMAT");
		p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
		p1.createRun().setText(" ---");
		// Sizing runs only after all of them exist gives every footer run, the fields included,
		// the same 8-point text as the header.
		for (XWPFRun r1 : p1.getRuns()) {
			r1.setFontSize(8);
		}
	}

	/**
	 * Spacer paragraph holding a single space at line height 4.
	 */
	static EdbDoc.Container ThinLine = new EdbDoc.Container(EdbDoc.createParagraph(new DOCX.LineHeight(4d)).add(EdbDoc.Text.Space));
}
