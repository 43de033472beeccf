import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.XLS;

public class OrganizationEvaluation extends Evaluation {
	static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<>();

	Listing listing;


	/**
	 * Loads per-year evaluation comments and improvement plans from a spreadsheet into category
	 * dict 0 of each matching organization. Lookup is by column label, so column order does not
	 * matter. An IOException is only printed.
	 */
	public static void importComment(EDB edb, File file) {
		try {
			File dir = file.getParentFile();
			String files[] = dir.list();
			if(files == null)return;
			String fname = file.getName();
			// pick the most recently modified file whose name starts with the given name
			long last=0;
			File last_file = null;
			for(String fn:files) {
				if(!fn.startsWith(fname))continue;
				File f = new File(dir,fn);
				long lm = f.lastModified();
				// Ties go to the file listed later. Because last starts at 0, a file reporting
				// lastModified 0 can still be chosen.
				if(lm<last)continue;
				last = lm;
				last_file = f;
			}
			if(last_file == null)return;
			System.err.println(last_file);
			USS uss = UWorkbook.loadAsUSS(last_file, 0, 0, null, 0);
			if(uss == null)return;
			for(USS.USheet sheet:uss.getSheetList()) {
				String name = sheet.getName();
				System.err.println("\t"+name);
				sheet = sheet.transpose();

				for(USS.URow urow:sheet.getRows()) {
					UObject uo = urow.getValue(sheet, "組織");
					if(uo == null)continue;
					String orgid = uo.getText();
					OrganizationEvaluation evaluation = OrganizationEvaluation.getOrganizationEvaluationByID(orgid);
					if(evaluation==null) {
						// Retry with a converted ID when the raw cell text finds no evaluation.
						// The error below then shows the converted ID.
						orgid = tryToIDConversion(orgid);
						evaluation = OrganizationEvaluation.getOrganizationEvaluationByID(orgid);
					}
					if(evaluation==null) {
						System.err.println("ERROR: "+orgid+" is not found!");
						continue;
					}
					UDict dict = evaluation.getCategoryDict(0);
					// Only years 2011 to 2021 are read. A present cell overwrites the stored text,
					// and an absent cell keeps it.
					for(int year=2011;year<=2021;++year) {
						uo = urow.getValue(sheet, "コメント("+year+")");
						if(uo!=null)dict.putNodeObject(new UPath("評価コメント",""+year), new UString(uo.getText()));
						uo = urow.getValue(sheet, "計画("+year+")");
						if(uo!=null)dict.putNodeObject(new UPath("改善計画",""+year), new UString(uo.getText()));
					}
				}
			}
		} catch(IOException ex) {
			System.err.println(ex);
		}
	}

	public static void exportComment(EDB edb, File file) {
		try {
			System.err.println(file);
			String code_charset = "ISO-8859-1";
			PrintWriter pw = IOUtility.openPrintWriter(file,code_charset);
			EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb, XLS.class, pw));
			ep.printStart();
			ep.tableStart(0, 0);
			ep.print(EdbDoc.createTableTitle("コメント＆計画"));
			EdbDoc.Container row;
			row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell("組織"));
			// Header labels must match the "計画(year)" and "コメント(year)" labels that importComment
			// reads back.
			for(int y=PrintYEARs-1;y>=0;--y) {
				row.add(EdbDoc.createCell("計画("+EdbOE.YEAR[y]+")"));
				row.add(EdbDoc.createCell("コメント("+EdbOE.YEAR[y]+")"));
			}
			ep.print(row);
			for(OrganizationEvaluation oe:l_all_organization_evaluation) {
				// Only layer 2 listings are exported.
				if(oe.listing.layer!=2)continue;
				row = EdbDoc.createTableRow();
				row.add(EdbDoc.createCell(oe.listing.nameid));
				UDict dict = oe.getCategoryDict(0);
				for(int y=PrintYEARs-1;y>=0;--y) {
					row.add(EdbDoc.createCell(dict.getText(new UPath("改善計画",""+EdbOE.YEAR[y]),"")));
					row.add(EdbDoc.createCell(dict.getText(new UPath("評価コメント",""+EdbOE.YEAR[y]),"")));
				}
				ep.print(row);
			}
			ep.tableEnd();
			ep.printEnd();
			pw.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}

	}

}
