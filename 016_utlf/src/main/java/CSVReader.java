/*
 * Command-line entry point that loads the named file through CSV.CSV2KeyUTLF in CSVKN format, runs
 * a fixed select query on it with CSV.select and prints the selected list.
 */
import java.io.PrintStream;
import java.util.ArrayList;

import jp.ac.ixteria.db.utlf.CSV;
import jp.ac.ixteria.db.utlf.UTLF;

public final class CSVReader
{
    public static void main(String[] argv)
        throws Exception
    {
					    // get O/S type name.
	final String osty = System.getProperties().getProperty("os.name");
	// Standard output is rewrapped so the Japanese text prints in SJIS on Windows, UTF-8 on Mac
	// and EUC-JP on any other OS.
	if (osty.startsWith("Windows")) {
	    // Shift-JIS
	    System.setOut(new PrintStream(System.out,true,"SJIS"));
	} else if (osty.startsWith("Mac")) {
	    // UTF-8
	    System.setOut(new PrintStream(System.out,true,"UTF-8"));
	} else {
	    // EUC-JP
	    System.setOut(new PrintStream(System.out,true,"EUC-JP"));
	}

	if (argv.length < 1) {
	    System.err.println("java -jar CSVReader.jar filename(.csv,.xls,.doc,.ppt)");
	    return;
	}
	final String filename = argv[0];

	String qry = "select 学籍番号,科目 where \"科目=数 学\"";
	
	new CSV();
	final UTLF csv_db = CSV.CSV2KeyUTLF("utlf:EID=000000/records.example", filename, "CSVKN");

	final ArrayList selected = CSV.select(csv_db, qry);
	// A null select result ends the run with nothing printed.
	if (selected == null) return;
	
	System.out.println("**result:");
	System.out.println(selected);
    }
}
