package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

/**
 * A Word content control (SDT) and the run properties of its text.
 */
class DocXSDTExtractorTest {
	@TempDir
	Path tmp;

	@Test
	void extractsContentControlWithRunProperties() throws Exception {
		// Each test saves its .docx with POI and hands the extractor the file, so it parses the
		// stored XML, not POI's objects in memory.
		File docx = tmp.resolve("form.docx").toFile();
		try (XWPFDocument doc = new XWPFDocument()) {
			CTP p = doc.createParagraph().getCTP();
			CTSdtRun sdt = p.addNewSdt();
			// The name is set as both tag and alias, and getSDTs below looks the control up by it.
			sdt.addNewSdtPr().addNewTag().setVal("氏名");
			sdt.getSdtPr().addNewAlias().setVal("氏名");
			CTR r1 = sdt.addNewSdtContent().addNewR();
			CTRPr pr1 = r1.addNewRPr();
			pr1.addNewB();
			pr1.addNewColor().setVal("FF0000");
			// sz counts half-points: 30 is 15 pt, which the extractor reports as 150%.
			pr1.addNewSz().setVal(BigInteger.valueOf(30));
			r1.addNewT().setStringValue("阿波");
			// A second run in the same control; its text joins the first with no separator, giving
			// 阿波太郎.
			CTR r2 = sdt.getSdtContent().addNewR();
			CTRPr pr2 = r2.addNewRPr();
			pr2.addNewI();
			pr2.addNewStrike();
			r2.addNewT().setStringValue("太郎");
			try (FileOutputStream out = new FileOutputStream(docx)) {
				doc.write(out);
			}
		}

		// Diagnostics go to a StringWriter that is never read.
		DocXSDTExtractor ex = new DocXSDTExtractor(docx, new PrintWriter(new StringWriter()));
		List<DocXSDTExtractor.SDT> sdts = ex.getSDTs("氏名");
		assertEquals(1, sdts.size());
		assertEquals("阿波太郎", sdts.get(0).getTextContent().toString());
		// SDT block > content block > run blocks
		List<DocXSDTExtractor.XBlock> blocks = sdts.get(0).getContent().collectContents(DocXSDTExtractor.XBlock.class)
				.get(0).collectContents(DocXSDTExtractor.XBlock.class);
		assertEquals(2, blocks.size());
		// Properties stay per run: b1 has only bold, colour and size, b2 only italic and strike.
		DocXSDTExtractor.XBlock b1 = blocks.get(0), b2 = blocks.get(1);
		assertTrue(b1.bold);
		assertEquals("#FF0000", b1.fgc);
		assertEquals("150%", b1.textSize);
		assertFalse(b1.italic);
		assertTrue(b2.italic && b2.lineThrough);
		assertFalse(b2.bold);
	}

	@Test
	void numbersConsecutiveListItems() throws Exception {
		File docx = tmp.resolve("list.docx").toFile();
		try (XWPFDocument doc = new XWPFDocument()) {
			CTSdtBlock sdt = doc.getDocument().getBody().addNewSdt();
			sdt.addNewSdtPr().addNewTag().setVal("項目");
			sdt.getSdtPr().addNewAlias().setVal("項目");
			sdt.addNewSdtContent();
			for (String item : new String[] { "一", "二", "三" }) {
				CTP p = sdt.getSdtContent().addNewP();
				// Every paragraph uses the same numId, so the three count on as 1, 2, 3.
				p.addNewPPr().addNewNumPr().addNewNumId().setVal(BigInteger.valueOf(13));
				p.addNewR().addNewT().setStringValue(item);
			}
			try (FileOutputStream out = new FileOutputStream(docx)) {
				doc.write(out);
			}
		}

		DocXSDTExtractor ex = new DocXSDTExtractor(docx, new PrintWriter(new StringWriter()));
		List<DocXSDTExtractor.XParagraph> paras = ex.getSDTs("項目").get(0).getContent()
				.collectContents(DocXSDTExtractor.XParagraph.class);
		assertEquals(3, paras.size());
		// The number is followed by "." and an ideographic space (U+3000), not an ASCII space.
		assertEquals("1.　一", paras.get(0).getTextContent().toString());
		assertEquals("2.　二", paras.get(1).getTextContent().toString());
		assertEquals("3.　三", paras.get(2).getTextContent().toString());
	}

	@Test
	void keepsLeadingZerosOfShadingColour() throws Exception {
		File docx = tmp.resolve("shd.docx").toFile();
		try (XWPFDocument doc = new XWPFDocument()) {
			CTSdtRun sdt = doc.createParagraph().getCTP().addNewSdt();
			sdt.addNewSdtPr().addNewTag().setVal("色");
			sdt.getSdtPr().addNewAlias().setVal("色");
			CTR r = sdt.addNewSdtContent().addNewR();
			CTShd shd = r.addNewRPr().addNewShd();
			shd.setVal(STShd.CLEAR);
			// The fill starts with two zero bytes, which must come out as "00" digits and not be
			// dropped as a number would.
			shd.setFill(new byte[] { 0x00, 0x00, (byte)0xff });
			r.addNewT().setStringValue("青");
			try (FileOutputStream out = new FileOutputStream(docx)) {
				doc.write(out);
			}
		}

		DocXSDTExtractor ex = new DocXSDTExtractor(docx, new PrintWriter(new StringWriter()));
		List<DocXSDTExtractor.XBlock> blocks = ex.getSDTs("色").get(0).getContent()
				.collectContents(DocXSDTExtractor.XBlock.class).get(0).collectContents(DocXSDTExtractor.XBlock.class);
		// Lowercase hex after a leading #.
		assertEquals("#0000ff", blocks.get(0).bgc);
	}
}
