/*
 * Command-line entry point that loads two files as keyed UTLF records in CSVKK format, prints the
 * first file's content as CSV rows, then runs a query chosen by that format against the first file
 * and prints each row. Both loads and CSV.diffCSV must return non-null before anything is printed.
 */
import java.io.PrintStream;
import java.util.ArrayList;

import jp.ac.ixteria.db.utlf.CSV;
import jp.ac.ixteria.db.utlf.UTLF;

public final class UTLFReader
{
    public static void main(String[] argv)
        throws Exception
    {
					    // get O/S type name.
	final String osty = System.getProperties().getProperty("os.name");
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


	// Two file arguments are needed; with fewer, only the usage line is printed.
	if (argv.length < 2) {
	    System.err.println("java -jar UTLFReader.jar filename(.csv,.xls,.doc,.ppt)");
	    return;
	}
	test1(argv[0], argv[1]);
    }

    static void
	test1(final String filename1, final String filename2)
	throws Exception
    {

	final UTLF diffee, oldee, newee;
	ArrayList selected = null;

	new CSV();
	final String qryfmt = "CSVKK";

	oldee = CSV.CSV2KeyUTLF("utlf:EID=000000/records.example", filename1, qryfmt);
	newee = CSV.CSV2KeyUTLF("utlf:EID=000000/records.example", filename2, qryfmt);

	// A null from either load or from the diff ends test1 before any output.
	if (oldee == null || newee == null) return;
	if ( (diffee = CSV.diffCSV("utlf:EID=000000/records.example", oldee, newee)) == null) return;

	selected = CSV.Content2CSV(oldee.getContent());
	for (int i=0; i<selected.size(); i++) {
	    System.out.println(selected.get(i));
	}

	String qry = "";
	// With qryfmt fixed at CSVKK, the two equals checks fail and only the startsWith branch sets
	// the query; a format matching none would leave qry empty.
	if (qryfmt.equals("CSVKN")) {
	    qry = "select 105 where 学籍番号=成績";
	}
	else if (qryfmt.equals("CSVMK")) {
	    qry = "select 成績 where 学籍番号=103";
	}
	else if (qryfmt.equals("CSVKK.NW")) {
	    qry = "select 科目 where 学籍番号=101";
	}
	else if (qryfmt.startsWith("CSVKK")) {
	    qry = "select 101 where 学籍番号=科目";
	}


	if ( (selected = CSV.select(oldee, qry)) == null) return;
	
	System.out.println("**query result:");
	for (int i=0; i<selected.size(); i++) {
	    System.out.println(selected.get(i));
	}
	

    }
}
