/*
 * Customises the DOCX output device, registered under the DML name "MyDOCX". It fills the
 * document's core properties and adds a page header and footer. The header shows the title centred
 * in 8-point type. The footer shows "--- page / total ---", built from Word PAGE and NUMPAGES
 * fields. ThinLine is a shared container: a single-space paragraph with LineHeight 4.0.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.List;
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

/**
 * 書き出しカスタマイズ用DOCXデバイス.
 */
public class MyDOCX extends DOCX {
    
    public static final String engineDMLName="MyDOCX";
    public String engineGetDML(){
        return engineDMLName;
    }
    @Override
    public Set<String> engineGetDMLSet() {
        // Adds this device's name to the parent's set, so the device can also be chosen by
        // "MyDOCX".
        Set<String> s_dml = super.engineGetDMLSet();
        s_dml.add(engineDMLName);
        return s_dml;
    }

    public MyDOCX() {
        super();
    }

    public MyDOCX(float fs, boolean bd) {
        super(fs,bd);
    }

    public MyDOCX(float fs, boolean bd, boolean a3, boolean landscape) {
        // a3 selects the paper name "A3" or "A4". The arguments are reordered to the parent's
        // order: paper, fs, landscape, bd.
        super((a3?"A3":"A4"),fs,landscape,bd);
    }

    @Override
    protected void flush() {
        super.flush();
    }

    /**
     * ドキュメント情報の書き出し.
     * @param title 表題
     */
    @Override
    public void enginePutDocumentHeader(CharSequence title) {
        POIXMLProperties.CoreProperties core = document.getProperties().getCoreProperties();
        core.setTitle(title.toString());
        core.setSubjectProperty(title.toString());
        // The creator property is a fixed string.
        core.setCreator("見本機構 分析室");

        XWPFHeader header = document.createHeader(HeaderFooterType.DEFAULT);
        XWPFParagraph p = header.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun r = p.createRun();
        r.setText(title.toString());
        r.setFontSize(8);

        XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);

        XWPFParagraph p1 = footer.createParagraph();
        p1.setAlignment(ParagraphAlignment.CENTER);
        p1.createRun().setText("--- ");
        // Each field takes three runs: a BEGIN field character, the instruction text and an END
        // field character. Word fills in the value when the document is shown or printed.
        p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        p1.createRun().getCTR().addNewInstrText().setStringValue("PAGE \\* MERGEFORMAT");
        p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
        p1.createRun().setText(" / ");
        p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        p1.createRun().getCTR().addNewInstrText().setStringValue("NUMPAGES \\* MERGEFORMAT");
        p1.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
        p1.createRun().setText(" ---");
        // The size is applied after all runs exist, so the field runs are also set to 8 points.
        for (XWPFRun r1 : p1.getRuns()) {
            r1.setFontSize(8);
        }
    }
    
    /**
     * A paragraph holding only a space, with line height 4.0, used as thin vertical spacing.
     */
    static EdbDoc.Container ThinLine=new EdbDoc.Container(new EdbDoc.Content[]{
        EdbDoc.createParagraph(new EdbDoc.AttributeSpi[]{new LineHeight(4.0)}).add(new EdbDoc.Content[]{EdbDoc.Text.Space})
    });

}
