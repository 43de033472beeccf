/*
 * Parses the command line into option fields plus a list of leftover arguments, and takes the
 * first leftover as the operation name. It also opens readers and writers on standard input and
 * output or on files, and supplies the mark characters for true and false values. The constructor
 * does all parsing in one pass. Its last step hands the worker count to the inherited TaskWorkers
 * setter, so every field is set once construction returns.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;

public class Config extends TaskWorkers {
	/**
	 * Default worker count passed to setWorkers; no option in the constructor changes it.
	 */
	static final  int THREADs = 48;
	static final String REGISTRANT = "S000000";
	boolean			quiet = false;
	boolean			newDatabase = false;
	String			rdbURL;
	int				rdbConnections = 2;
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
	 */
	long			rdbTimeToPreserveIdlingConnection = 10 * 60 * 1000;
	boolean			noRdb = false;
	boolean			rdbNoMakeIndex = false;
	String		op = "";
	String		title = "";
	String		scope = "";
	String		dir = null;
	String		topDir = null;
	String		dstDir = null;
	String		dst = null;
	String		src = null;
	boolean		useRepository = false;
	boolean		useCache = false;
	boolean		useURLEncodeFileName = false;
	boolean		pile = false;
	boolean		overwrite = false;
	boolean		removeKey = false;
	UDict		operation = null;
	UDict		rdb_config = null;
	UDict		graph_config = null;
	int		workers = THREADs;
	String		gridName = null;
	boolean		rmiVerbose = false;
	/**
	 * Arguments the constructor does not consume, kept in command-line order; the first is removed
	 * to become op and the rest go on to the operation.
	 */
	List<String>	rargs = new ArrayList<String>();

	Config(String[] args) {
		for(int i = 0; i < args.length; i++){
			// An argument starting with "--" loses one dash and is kept for the operation, so
			// "--x" reaches it as "-x" instead of being matched by the checks below.
			if(args[i].startsWith("--")) {
				rargs.add(args[i].substring(1));
				continue;
			}
			if("-quiet".equals(args[i])) {
				// This toggles, so giving -quiet twice turns it back off.
				quiet = !quiet;
				continue;
			}
			// Value options match only when a value follows; a trailing "-out" with nothing after
			// it falls through and lands in rargs like any unknown word.
			if("-out".equals(args[i]) && i + 1 < args.length){
				dst = args[++i];
				continue;
			}
			if("-title".equals(args[i]) && i + 1 < args.length){
				title = args[++i];
				continue;
			}
			if("-scope".equals(args[i]) && i + 1 < args.length){
				scope = args[++i];
				continue;
			}
			if("-in".equals(args[i]) && i + 1 < args.length){
				src = args[++i];
				continue;
			}
			if("-dir".equals(args[i]) && i + 1 < args.length){
				dir = args[++i];
				continue;
			}
			//-- UTLF GRID --//
			if (args[i].equals("-grid") && i + 1 < args.length) {
				gridName = args[++i];
				continue;
			}
			// Both spellings clear a grid chosen by an earlier -grid, so the last of these options
			// on the command line wins.
			if (args[i].equals("-no-utlfgrid")) {
				gridName = null;
				continue;
			}
			if (args[i].equals("-no-grid")) {
				gridName = null;
				continue;
			}
			if (args[i].equals("-rmi-verbose")) {
				rmiVerbose = true;
				continue;
			}
			rargs.add(args[i]);
		}
		// The first unconsumed argument is the operation; if nothing is left, remove(0) throws
		// IndexOutOfBoundsException.
		op = rargs.remove(0);
		setWorkers(workers);
    }

    Writer createWriter(String fn) throws UnsupportedEncodingException, FileNotFoundException {
            // A name that fails textIsValid, or "-", means standard output wrapped as UTF-8; a
            // real file name is echoed to stderr before it is opened.
            if(! TextUtility.textIsValid(fn) || "-".equals(fn)) {
                    return new OutputStreamWriter(System.out, "UTF-8");
            }
            System.err.println("\tOUT: " + fn);
            return IOUtility.openWriter(new File(fn));
    }

    Reader createReader(String fn) throws UnsupportedEncodingException, FileNotFoundException {
            // Same rule as createWriter: an invalid name or "-" reads standard input as UTF-8, and
            // a file name is echoed to stderr first.
            if(! TextUtility.textIsValid(fn) || "-".equals(fn)) {
                    return new InputStreamReader(System.in, "UTF-8");
            }
            System.err.println("\tIN: " + fn);
            return IOUtility.openReader(new File(fn));
    }

    /**
     * The File overloads skip both the "-" check and the stderr echo.
     */
    Writer createWriter(File file) throws FileNotFoundException {
            return IOUtility.openWriter(file);
    }

    Reader createReader(File file) throws FileNotFoundException {
            return IOUtility.openReader(file);
    }
    
	private static final String TrueCharacters = "○◯〇";
	private static final String FalseCharacters = "╳×";
    /**
     * indexOf tests c as a substring of the set, so any single listed character gives true;
     * invalid text gives false before indexOf runs.
     */
    static boolean isTrueCharacter(String c) {
    		return TextUtility.textIsValid(c) && TrueCharacters.indexOf(c) >= 0;
    	}
    static boolean isFalseCharacter(String c) {
    		return TextUtility.textIsValid(c) && FalseCharacters.indexOf(c) >= 0;
    	}
    /**
     * The first character of the set is the one written out, while isTrueCharacter accepts every
     * listed one.
     */
    static String getTrueCharacter() {
		return TrueCharacters.substring(0,1);
	}
    static String getFalseCharacter() {
		return FalseCharacters.substring(0,1);
	}
}
