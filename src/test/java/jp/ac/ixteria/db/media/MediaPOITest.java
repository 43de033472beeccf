package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.utlf.UTLF;

/**
 * The document properties of Office files into UTLF: OOXML (docProps/core.xml) and OLE2
 * (SummaryInformation) files.
 */
class MediaPOITest {
	@TempDir
	Path tmp;

	@Test
	void addsDocumentPropertiesOfOfficeFiles() throws Exception {
		File docx = tmp.resolve("report.docx").toFile();
		try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
			doc.createParagraph().createRun().setText("本文");
			// Core properties are stored in docProps/core.xml of the saved file.
			doc.getProperties().getCoreProperties().setTitle("年次報告");
			doc.getProperties().getCoreProperties().setCreator("阿波 太郎");
			doc.write(out);
		}
		File xls = tmp.resolve("table.xls").toFile();
		try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			book.createSheet("s");
			// A new HSSFWorkbook has no SummaryInformation; this creates it so
			// getSummaryInformation is not null.
			book.createInformationProperties();
			book.getSummaryInformation().setTitle("集計表");
			book.write(out);
		}

		UTLF u = new UTLF();
		// Each file is read back by path; its title and creator become UTLF sentences.
		new MediaPOI(docx.toString()).addPOIInfo(u, null);
		assertTrue(u.hasSentence(UTLF.voTitle, "年次報告"));
		assertTrue(u.hasSentence(UTLF.voCreator, "阿波 太郎"));

		UTLF v = new UTLF();
		new MediaPOI(xls.toString()).addPOIInfo(v, null);
		assertTrue(v.hasSentence(UTLF.voTitle, "集計表"));
	}
}
