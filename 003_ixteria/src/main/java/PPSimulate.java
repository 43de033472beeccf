/*
 * Reads a UTLF file of person records and writes spreadsheet output for a whole-scope folder and
 * for per-organization folders. main sets up the EDB in standalone mode, parses arguments through
 * Config, applies the RMI verbosity and an optional grid, then dispatches on the operation name;
 * only "create-ppsimbase-spreadsheet" is handled. That operation builds a sorted date set and a
 * person map once. It then calls createPPSimBaseXLSX for each target folder, and every call shares
 * one USS.SaverMgr that is waited on at the end.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.ppsim.PPSimBase;
import jp.ac.ixteria.db.ppsim.PPSimCommon;
import jp.ac.ixteria.db.ppsim.PPSimOrganization;
import jp.ac.ixteria.db.ppsim.PPSimPerson;
import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public class PPSimulate {
	static final String PPSimulate_dist_Codebase = "http://cms.db.example/dist/EDB/Java/PPSimulate/PPSimulate.jar";
	static EDB edb;

	public static void main(String[] args) throws Exception {
		try {
			// Both streams become UTF-8 wrappers with autoflush; if UTF-8 were unsupported, the
			// exception is printed and the original streams stay.
			System.setOut(new PrintStream(System.out,true,"UTF-8"));
			System.setErr(new PrintStream(System.err,true,"UTF-8"));
		}catch(UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
		// With no arguments, exit before Config, whose constructor needs at least one leftover
		// argument to take as op.
		if(args.length == 0){
			System.exit(0);
		}
		// EDB
		edb = new EDB();
		edb.standalone();
		edb.setTextOperationVerbose(false);
		Config opConfig = new Config(args);
		RMI.setVerbose(opConfig.rmiVerbose);
		// A grid is set up only when -grid was given and not cleared afterwards by -no-grid or
		// -no-utlfgrid.
		if (opConfig.gridName != null) {
			Media.setupDefaultGrid(opConfig.gridName);
		}
		switch (opConfig.op) {
		case "create-ppsimbase-spreadsheet":
			opPPSimBaseToSpreadSheet(opConfig.src, opConfig.dst, opConfig.rargs);
			break;
		default:
			System.err.println("Unknown op: "+opConfig.op);
			break;
		}
		// Exits with status 0 even after an unknown op, so the exit code does not show that case.
		System.exit(0);
	}

	static void createPPSimBaseXLSX(PPSimBase ppsimbase, File dst, Map<UTLFId, PPSimPerson> m_persons, Set<UDate> s_dates, PPSimCommon.PPSimOrganizationFilter orgFilter , USS.SaverMgr ussSaverMgr) throws IOException {
		// Earlier products in dst are deleted before anything is written, so each run replaces
		// that folder's output.
		ppsimbase.deletePPSimBaseProducts(dst);

		// The "全学" folder never reads a schedule file; any other folder uses "任免計画.xlsx" inside
		// itself when that file exists.
		if(!dst.getName().equals("全学")) {
			// check "任免計画"
			File divConfig = new File(dst,"任免計画.xlsx");
			if(divConfig.exists()) {
				System.err.println("["+divConfig+"]");
				USS uss = UWorkbook.loadAsUSS(divConfig, 0, 0, null, 0);
				if(uss != null) {
					// 任免計画シートから予定を読み込む
					ppsimbase = ppsimbase.duplicateForScheduled();
					for (USS.USheet sheet : uss.getSheetList()) {
						PPSimCommon.SSLoc ssloc = new PPSimCommon.SSLoc(divConfig,sheet.getName(), 1, "");
						// An SSLoc is built for every sheet, but only the sheet named "任免計画" is
						// loaded.
						if("任免計画".equals(sheet.getName())) {
							ppsimbase.loadScheduled(orgFilter, sheet,ssloc);
						}
					}
				}
			}
		}

		ppsimbase.createPPSimBase(dst, m_persons, s_dates, orgFilter, ussSaverMgr);
	}
	static void opPPSimBaseToSpreadSheet(String src, String dst, java.util.List<String> args) throws UTLFException, IOException{
		PPSimBase ppsimbase = new PPSimBase(edb);
		// args is replaced by the list that parseArguments returns, and confFile and the target
		// fields are read only after this call.
		args = ppsimbase.parseArguments(args);
		if(ppsimbase.confFile != null){
			ppsimbase.loadConfig(ppsimbase.confFile);
		}
		// Quarterly dates over the first span and monthly dates over the second; the TreeSet keeps
		// them in order and stores a date produced by both loops once.
		TreeSet<UDate> s_dates = new TreeSet<UDate>();
		{
			UDate fromDate = new UDate("2019-04-01");
			UDate toDate = new UDate("2028-03-31");
			for(UDate date = fromDate; date.compareTo(toDate) <= 0; date=date.plusMonths(3)){
				s_dates.add(date);
			}
		}
		{
			UDate fromDate = new UDate("2021-04-01");
			UDate toDate = new UDate("2023-03-31");
			for(UDate date = fromDate; date.compareTo(toDate) <= 0; date=date.plusMonths(1)){
				s_dates.add(date);
			}
		}
		UTLF utlf = new UTLF(new File(src));
		Map<UTLFId, PPSimPerson> m_persons = new TreeMap<UTLFId, PPSimPerson>();
		{
			// Each top-level key becomes one person; entries for which getObject returns null are
			// skipped, and a person whose ID is already in the TreeMap replaces the earlier one.
			UDict contentDict = utlf.getContentDict();
			if(contentDict != null){
				for(String key : contentDict.getKeyList()){
					UDict dict = contentDict.getObject(UDict.class, key);
					if(dict == null){
						continue;
					}
					EdbDoc.createTableRow();
					PPSimPerson person = ppsimbase.createPerson(new UTLFId(key));
					person.retrieveFromPPSimBase(ppsimbase, dict);
					m_persons.put(person.getID(), person);
				}
			}
		}

		USS.SaverMgr ussSaverMgr = new USS.SaverMgr(8);

		// A valid target_folder selects by its last path component; without one, the branch below
		// writes the whole scope and every organization.
		if(TextUtility.textIsValid(ppsimbase.target_folder)) {
			//指定された部局名で（全学 or 部局名）
			String folderName = new File(ppsimbase.target_folder).getName();
			// A "全学" target runs the same set as the no-target branch: the whole scope first, then
			// every organization that has a folder.
			if("全学".equals(folderName)) {
				createPPSimBaseXLSX(ppsimbase, new File(dst,"全学"), m_persons, s_dates, new PPSimCommon.PPSimOrganizationFilter(ppsimbase.target_affiliation1, ppsimbase.target_cluster), ussSaverMgr);
				System.err.flush();
				for(PPSimOrganization org : ppsimbase.getOrganizations()){
					// Organizations whose folder fails textIsValid get no per-organization output.
					if(!TextUtility.textIsValid(org.getFolder())){
						continue;
					}
					createPPSimBaseXLSX(ppsimbase, new File(dst,"部局別/"+org.getFolder()), m_persons, s_dates, new PPSimCommon.PPSimOrganizationFilter(org), ussSaverMgr);
					System.err.flush();
				}
			}else {
				// Any other folder name writes only the organization whose folder equals it, so a
				// name with no match writes nothing.
				for(PPSimOrganization org : ppsimbase.getOrganizations()){
					if(!TextUtility.textIsValid(org.getFolder())){
						continue;
					}
					if(folderName.equals(org.getFolder())) {
						createPPSimBaseXLSX(ppsimbase, new File(dst,"部局別/"+org.getFolder()), m_persons, s_dates, new PPSimCommon.PPSimOrganizationFilter(org), ussSaverMgr);
						System.err.flush();
					}
				}
			}
		}else {
			// 全学
			createPPSimBaseXLSX(ppsimbase, new File(dst,"全学"), m_persons, s_dates, new PPSimCommon.PPSimOrganizationFilter(ppsimbase.target_affiliation1, ppsimbase.target_cluster), ussSaverMgr);
			System.err.flush();
			// 部局別（各部局ごと）
			for(PPSimOrganization org : ppsimbase.getOrganizations()){
				if(!TextUtility.textIsValid(org.getFolder())){
					continue;
				}
				createPPSimBaseXLSX(ppsimbase, new File(dst,"部局別/"+org.getFolder()), m_persons, s_dates, new PPSimCommon.PPSimOrganizationFilter(org), ussSaverMgr);
				System.err.flush();
			}
		}

		// Runs once, after every folder has been handed the shared manager, so this method returns
		// only after waitForWorkers returns.
		ussSaverMgr.waitForWorkers();
	}
}
