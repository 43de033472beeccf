/*
 * Extends the DOCX engine. It adds its own DML name to the names the parent reports, maps an A3/A4
 * choice onto the parent's paper-size constructor, and fills in document metadata. It also writes
 * a page header showing the title and a footer showing the current and total page numbers through
 * Word field codes. The static ThinLine container holds one paragraph with line height 4.0 that
 * contains only a space.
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

public class MyDOCX extends DOCX {
    //----
    public static final String engineDMLName="MyDOCX";
    @Override
    public String engineGetDML(){return engineDMLName;}
    @Override
    public Set<String> engineGetDMLSet(){
        // Returns the parent's name set with this engine's name added, so the set holds the
        // inherited names plus "MyDOCX".
        Set<String> s=super.engineGetDMLSet();
        s.add(engineDMLName);
        return s;
    }
    //----
    public MyDOCX(){super();}
    public MyDOCX(float fs,boolean bd){super(fs,bd);}
    /**
     * a3 true passes "A3", otherwise "A4". Note that the parent takes landscape before bd, the
     * reverse of this signature's order.
     */
    public MyDOCX(float fs,boolean bd,boolean a3,boolean landscape){super(a3?"A3":"A4",fs,landscape,bd);}
    //----
    @Override protected void flush(){
        super.flush();
    }
    @Override public void enginePutDocumentHeader(CharSequence title){
        // The title fills both the title and subject properties, and the creator is a fixed
        // string. A null title fails at toString().
        POIXMLProperties.CoreProperties core=document.getProperties().getCoreProperties();
        core.setTitle(title.toString());
        core.setSubjectProperty(title.toString());
        core.setCreator("架空大学 IR室");
        //header
        {
            XWPFHeader header=document.createHeader(HeaderFooterType.DEFAULT);
            XWPFParagraph p=header.createParagraph();
            p.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun r=p.createRun();
            r.setText(title.toString());
            r.setFontSize(8);
        }
        //footer: "--- PAGE / NUMPAGES ---"
        {
            XWPFFooter footer=document.createFooter(HeaderFooterType.DEFAULT);
            XWPFParagraph p=footer.createParagraph();
            p.setAlignment(ParagraphAlignment.CENTER);
            p.createRun().setText("--- ");
            // Each field is three runs: a BEGIN fldChar, an instrText holding the field code, and
            // an END fldChar. Word evaluates the code when displaying, so page 3 of 10 shows "---
            // 3 / 10 ---".
            p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
            p.createRun().getCTR().addNewInstrText().setStringValue("PAGE \\* MERGEFORMAT");
            p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
            p.createRun().setText(" / ");
            p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
            p.createRun().getCTR().addNewInstrText().setStringValue("NUMPAGES \\* MERGEFORMAT");
            p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
            p.createRun().setText(" ---") ;
            // Font size is set only after every run exists, so it covers both the literal text
            // runs and the field runs.
            for(XWPFRun r:p.getRuns())r.setFontSize(8);
        }
    }
    //-------------------------------------------------------------    
    static EdbDoc.Container ThinLine=
        new EdbDoc.Container(
            EdbDoc.createParagraph(new DOCX.LineHeight(4.0)).add(EdbDoc.Text.Space)
            );
}
