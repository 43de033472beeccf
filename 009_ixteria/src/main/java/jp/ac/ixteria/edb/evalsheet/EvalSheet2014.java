/*
 * Builds, saves, uploads and reloads one teacher's yearly evaluation sheet, and shows it in a
 * window. The sheet holds seven fixed categories. Saving and uploading both go through
 * makeEvalSheetUTLF, which puts the person EID, age class, year, an optional SDG and each
 * category's content into one UTLF dictionary. The file and string overloads both go through
 * parseEvalSheetData(UTLF,int), which reverses that mapping. The constructor builds the frame,
 * menus and main pane, and skips the interactive parts in batch mode. Notice and glossary texts
 * live in static fields, are refreshed from a downloaded dictionary, and are shown through a menu
 * that is rebuilt each time it opens.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Container;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbAction;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDFileListDropListener;

public class EvalSheet2014 extends EvalSheet {

    public static final String EvalSheet_dist_DIR = 
            "http://cms.evalsheet.example/dist/EDB/Java/EvalSheet";
    public static final String EvalSheet_dist_Howto = 
            EvalSheet_dist_DIR + "/index.html";
    public static final String EvalSheet_dist_HowtoVideo = 
            "http://cms.evalsheet.example/EDB/video/EvalSheet/index.html";
    public static final String EvalSheet_dist_ProcedurePDF = 
            EvalSheet_dist_DIR + "/evalsheet-procedure.pdf";
    public static final String EvalSheet_dist_HowtoPDF = 
            EvalSheet_dist_DIR + "/evalsheet.pdf";
    public static final String EvalSheet_Outline = 
        "http://intranet.evalsheet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/gyoseki.htm";
    
    public static final String EvalSheet_VERSION = "3.000";

    @Override
    String getVersion() {
        return EvalSheet_VERSION;
    }
    
    final static String FILE_EXTENSION = "utlf";

    @Override
    final public String getDataFileExtension() {
        return FILE_EXTENSION;
    }

    /**
     * Keys for the header values. The category entries go into the same dictionary, keyed by each
     * category's getID().
     */
    private final static String ES_KEY_PERSON_EID = "EID";
    private final static String ES_KEY_PERSON_AGE = "AGE";
    private final static String ES_KEY_YEAR = "YEAR";
    private final static String ES_KEY_SDG = "SDG";

    /**
     * Returns null when building the UTLF throws UTLFException; the exception is only printed to
     * stderr.
     */
    public UTLF makeEvalSheetUTLF() {
	try {
	    UDict dict = new UDict();

	    dict.putNodeObject(ES_KEY_PERSON_EID, new UInteger(personEID.get()));
	    // Stores the age class as the enum constant's text. The parser only recognises the YOUTH
	    // text, so any other value, UNKNOWN included, reads back as SENIOR.
	    dict.putNodeObject(ES_KEY_PERSON_AGE, new UString("" + personAge));
	    dict.putNodeObject(ES_KEY_YEAR, new UInteger(thisYear));
	    // The SDG is written only when it is valid. The parser treats an absent or zero SDG as
	    // "keep the current selection".
	    if (selectedSDG.isValid())
		dict.putNodeObject(ES_KEY_SDG, new UInteger(selectedSDG.get()));

	    // Categories are written in array order, each as a nested object under its own ID.
	    for (ESCategory2014 cat : myCategories)
		dict.putObject(cat.getID(), cat.makeUObject());

	    UTLF utlf = new UTLF();

	    utlf.setTitle(
		    edb.getTuple(personEID).makeCaption()
		    + "(EID=" + personEID
		    + ")の教員業績報告書");

	    utlf.setDateNow();
	    utlf.setContentDict(dict);

	    return utlf;
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	return null;
    }

    /**
     * Returns false only when there is no UTLF or no content dictionary. Exceptions raised later
     * are printed and the method still returns true, so fields set before the failure keep their
     * new values.
     */
    public boolean parseEvalSheetData(UTLF utlf, int asYear) {
	try {
	    if(utlf == null) return false;
	    UDict dict = utlf.getContentDict();
	    if(dict == null) return false;
	    
	    // A missing EID defaults to 0. The phantom is requested from edb only when the resulting
	    // EID is valid.
	    personEID = new EdbEID((int)
		    dict.getInteger(ES_KEY_PERSON_EID, 0L));
	    if(personEID.isValid()) edb.getPhantom(personEID);
	    
	    String age = dict.getText(ES_KEY_PERSON_AGE, "");
	    if (age.equals("" + ESCommon.ESAge.YOUTH))
		personAge = ESCommon.ESAge.YOUTH;
	    else
		personAge = ESCommon.ESAge.SENIOR;

	    // A positive asYear overrides the stored year. For example, asYear 2015 loads a sheet
	    // saved for 2014 as a 2015 sheet; 0 or a negative value keeps the stored year. thisDay is
	    // then set to May 1 of that year.
	    thisYear = (asYear > 0) ? asYear
		: (int) dict.getInteger(ES_KEY_YEAR, 0L);
	    thisDay = new EdbDate(thisYear, 5, 1);
	    
	    // An absent or non-positive SDG leaves selectedSDG unchanged.
	    int sdg = (int) dict.getInteger(ES_KEY_SDG, 0L);
	    if (sdg > 0)
		selectedSDG = new EdbEID(sdg);

	    // A category whose ID has no entry in the dictionary keeps its current content.
	    for (ESCategory2014 cat : myCategories) {
		UObject uo = dict.getObject(cat.getID());
		if (uo != null)
		    cat.parseUObject(uo);
	    }
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	catch(Exception ex) {
	    ex.printStackTrace(System.err);
	}
	return true;
    }
    
    @Override
    public boolean parseEvalSheetData(File file, int asYear) {
	// Returns false when the file cannot be read or parsed as UTLF; otherwise it returns the UTLF
	// overload's result.
	try {
	    return parseEvalSheetData(new UTLF(file), asYear);
	}
	catch(UTLFException | IOException ex) {
	    System.err.println(ex);
	}
	return false;
    }
    
    @Override
    public boolean parseEvalSheetData(String sheetText, int asYear) {
        try {
            // try-with-resources closes the reader even when UTLF parsing throws.
            try (StringReader rdr = new StringReader(sheetText)) {
                return parseEvalSheetData(new UTLF(rdr), asYear);
            }
        }
        catch(UTLFException | IOException ex) {
            System.err.println(ex);
        }
        return false;
    }

    /**
     * Sends the sheet as RDF. The modified flag is cleared only after uploadData reports success.
     */
    @Override
    public boolean upload(int year, EdbEID eid) {
	try {
	    if(!uploadData(year, eid, makeEvalSheetUTLF().getRDF()))
		return false;
	    setModified(false);
	    return true;
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	return false;
    }

    @Override
    public boolean save(File file) {
	try {
	    makeEvalSheetUTLF().save(file);
	    return true;
	}
	catch(UTLFException | IOException ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * The seven categories in display and serialization order. Each one gets this sheet, an index,
     * a flag, a label, a bilingual name, its section item classes and a trailing number. Only the
     * last entry, "(A)", has the flag set to false and the number 0.0.
     */
    private ESCategory2014[] myCategories = {
	new ESCategory2014(
	    this, 
	    0,
	    true, "(1)", new MLText("教育", "Education"), 
	    new Class[] {
		SectionItem2014.Education1.class,
		SectionItem2014.Education2.class,
		SectionItem2014.Education3.class,
		SectionItem2014.Education4.class,
		SectionItem2014.Education5.class,
		SectionItem2014.Education6.class, }, 0.25),

	new ESCategory2014(
	    this, 
	    1,
	    true, "(2)", new MLText("研究", "Research"), 
	    new Class[] {
		SectionItem2014.Research1.class,
		SectionItem2014.Research2.class,
		SectionItem2014.Research3.class,
		SectionItem2014.Research4.class,
		SectionItem2014.Research5.class,
		SectionItem2014.Research6.class,
		SectionItem2014.Research7.class,
		SectionItem2014.Research8.class, }, 0.75),

	new ESCategory2014(
	    this, 
	    2,
	    true, "(3)", new MLText("社会貢献", "Social Contribution"),
	    new Class[] {
		SectionItem2014.SocialContribution1.class,
		SectionItem2014.SocialContribution2.class,
		SectionItem2014.SocialContribution3.class,
		SectionItem2014.SocialContribution4.class,
		SectionItem2014.SocialContribution5.class,
		SectionItem2014.SocialContribution6.class,
		SectionItem2014.SocialContribution7.class,
		SectionItem2014.SocialContribution8.class,
		SectionItem2014.SocialContribution9.class, }, 0.50),

	new ESCategory2014(
	    this, 
	    3,
	    true, "(4)", new MLText("組織運営", "Management"), 
	    new Class[] {
		SectionItem2014.Management1.class,
		SectionItem2014.Management2.class,
		SectionItem2014.Management3.class,
		SectionItem2014.Management4.class,
		SectionItem2014.Management5.class,
		SectionItem2014.Management6.class,
		SectionItem2014.Management7.class,
		SectionItem2014.Management8.class,
		SectionItem2014.Management9.class, }, 0.50),

	new ESCategory2014(
	    this, 
	    4,
	    true, "(5)", new MLText("支援業務", "Support"), 
	    new Class[] {
		SectionItem2014.Support1.class,
		SectionItem2014.Support2.class,
		SectionItem2014.Support3.class,
		SectionItem2014.Support4.class,
		SectionItem2014.Support5.class,
		SectionItem2014.Support6.class, }, 2.00),

	new ESCategory2014(
	    this, 
	    5,
	    true, "(6)", new MLText("診療活動", "Diagnosis"),
	    new Class[] {
		SectionItem2014.Diagnosis1_1.class,
		SectionItem2014.Diagnosis1_2.class,
		SectionItem2014.Diagnosis1_3.class,
		SectionItem2014.Diagnosis2.class,
		SectionItem2014.Diagnosis3.class, }, 0.25),

	new ESCategory2014(
	    this, 
	    6,
	    false, 
	    "(A)", new MLText("補足", "Supplement"), 
	    new Class[] {
		SectionItem2014.SupplementA.class, }, 0.0),
    };

    /**
     * Returns a new list, so callers can change the list without reordering the array. The
     * category objects themselves are shared.
     */
    @Override
    public List<ESCategory2014> getCategories() {
	return new ArrayList<>(
		Arrays.asList(myCategories));
    }

    /**
     * Sets the year, thisDay and the person before setFrameTitle runs, because the title may read
     * them. addMenus runs before makeMainPane, so the downloaded category descriptions are already
     * in place when the pane is built.
     */
    public EvalSheet2014(EDB ec, int year, EdbEID person) {
	super(ec, "");
	thisYear = year;
	thisDay = new EdbDate(thisYear, 5, 1);
	personEID = person;

	Container content = getContentPane();
	content.setBackground(null);

	EdbCursor.setWaitCursor(this);

	setFrameTitle();

	// The window is at least 1024x768, otherwise 80% of the screen width and 90% of its height. On
	// a 1920x1080 screen that gives 1536x972.
	int xsize = 1024, ysize = 768;
	int xs = EdbGUI.getScreenWidth(), ys = EdbGUI.getScreenHeight();
	if (xs * 4 / 5 > xsize)
	    xsize = xs * 4 / 5;
	if (ys * 9 / 10 > ysize)
	    ysize = ys * 9 / 10;
	setBounds(EdbGUI.getPreferredBounds(xsize, ysize));

	setBackground(Color.WHITE);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	// The frame stays hidden in batch mode.
	setVisible(!ESCommon.batchProcessing);

	addMenus();
	setJMenuBar(mainMenuBar);
	
	if(ESCommon.batchProcessing == false)
	    makeDummyData();
	
	mainPane = makeMainPane();
	getContentPane().add(mainPane);
	
	// Dropping a file list onto the main pane is handled only in interactive mode.
	if(ESCommon.batchProcessing == false)
	    new DropTarget(mainPane, new EdbDnDFileListDropListener(this));

	refresh();

	if(ESCommon.batchProcessing == false) EdbGUI.makeAssistance();

	revalidate();

	EdbCursor.setNormalCursor(this);

	EdbMenu.addWindow(this);
	// inspect runs last, after the pane is built and refreshed.
	inspect();
    }

    public void addMenus() {
	mainMenuBar.setFont(EdbGUI.MENU_FONT);

	mainMenuBar.add(new FileMenu());
	mainMenuBar.add(new SDGMenu());
	mainMenuBar.add(new CategoryMenu());
	mainMenuBar.add(new SectionMenu());
	mainMenuBar.add(new ItemMenu());

	// In batch mode only the first five menus are added. The table, notice and help menus are
	// skipped, and no notice or glossary text is downloaded.
	if (ESCommon.batchProcessing == true)
	    return;

	mainMenuBar.add(new EdbMenu.TableMenu(edb));
	// The download updates the static texts and the category and section descriptions before the
	// menu that shows them is created.
	downloadNoticeAndGlossary();
	mainMenuBar.add(new AttentionAndGlossaryMenu());
	mainMenuBar.add(new EdbMenu.HelpMenu(
		edb,
		new EdbAction[][] {
		    {
			null,
			new EdbHelpViewer.Action(
			    edb,
			    new MLText("作成手順(PDF)", "Procedure Outline (PDF)"),
			    EvalSheet_dist_ProcedurePDF
			),
			new EdbHelpViewer.Action(
			    edb,
			    new MLText("利用の手引き(PDF)", "Manual (PDF)"),
			    EvalSheet_dist_HowtoPDF
			),
			new EdbHelpViewer.Action(
			    edb,
			    new MLText(
				"教員業績評価実施要領など", 
				"Reference Materials (provided by Personnel Affairs)"),
			    EvalSheet_Outline
			),
		    },
		}
	));
    }
    
    /**
     * Clears and rebuilds its items every time it is selected, so it always shows the current
     * static texts and section attentions. It registers itself as its own menu listener.
     */
    class AttentionAndGlossaryMenu extends EdbMenu {
	AttentionAndGlossaryMenu() {
	    super(new MLText("留意点と用語", "Attentions and Glossary"), EdbGUI.MENUBAR_FONT);
	    addMenuListener(this);
	}
	
	@Override
	public void edbMenuSelected(EdbMenu menu, MenuEvent event) {
	    removeAll();

	    add(new EdbMenu.Item(
		new MLText("留意点（全般）","Attention (General)"),
		new NoticeMessageViewer(Attention_common)
	    ));

	    addSeparator();

	    for(ESCategory cat : myCategories) {
		EdbMenu catmenu = new EdbMenu(
		    new MLText(
			new MLText("留意点: ", "Attention: "), 
			cat.getName()));

		// The Scope item is enabled only when the category description is valid text.
		catmenu.add(new EdbMenu.Item(
		    new MLText("対象", "Scope"),
		    new NoticeMessageViewer(cat.getDescription()),
		    TextUtility.textIsValid(cat.getDescription())));

		// Only enabled sections are counted, so section titles are numbered without gaps. With
		// three sections and the second disabled, the third gets index 1.
		int secNo = 0;
		for(ESSection sec : cat.getSections()) {
		    if(sec.sectionIsEnabled() == false) continue;
		    catmenu.add(new EdbMenu.Item(
			sec.getTitle(secNo++),
			new NoticeMessageViewer(sec.getAttentions()),
			TextUtility.textIsValid(sec.getAttentions())));
		}

		add(catmenu);
	    }

	    addSeparator();

	    add(new EdbMenu.Item(
		    new MLText("「若手教員」と「シニア教員」の定義", "Definition Youth and Senior"),
		    new NoticeMessageViewer(Glossary_YouthSenior)
	    ));		
	    add(new EdbMenu.Item(
		    new MLText("「職種」", "Job Title"),
		    new NoticeMessageViewer(Glossary_Title)
	    ));		
	    add(new EdbMenu.Item(
		    new MLText("「理系」と「文系」", "Natural Science vs. Social Science"),
		    new NoticeMessageViewer(Glossary_Field)
	    ));		
	    add(new EdbMenu.Item(
		    new MLText("「国際言語論文」", "International Language Paper"),
		    new NoticeMessageViewer(Glossary_IntLanguage)
	    ));

	    addSeparator();

	    add(new EdbMenu.Item(
		    new MLText("学術雑誌の指標（SNIP）について", "About Journal Metrics (SNIP)"),
		    new NoticeMessageViewer(About_SNIP)
	    ));		
	    add(new EdbMenu.Item(
		    new MLText("国際学会賞，国際言語論文の考え方", "About International Prize, Paper"),
		    new NoticeMessageViewer(About_International)
	    ));
	}
    };
    
    /**
     * Captures the message text when the menu is built and shows that same text whenever the item
     * is activated.
     */
    class NoticeMessageViewer implements ActionListener {
	String message = null;
	NoticeMessageViewer(String msg) {
	    message = msg;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
            showNoticeMessage(message);
	}
    };
    
    /**
     * Inserts the text into a 512-pixel-wide HTML table cell without escaping it, so any markup in
     * the text is rendered.
     */
    void showNoticeMessage(String help) {
        EdbGUI.showNotice(this,
            new MLText("<html><table width=\"512\"><tr><td style=\"color:black;\">"
                + help + "</td></tr></table></html>"));
    }

    
    /**
     * Writes all notice and glossary texts under the same UPath keys that
     * downloadNoticeAndGlossary reads. The file is supplement.utlf in the working directory, and
     * errors are only printed.
     */
    private void makeNoticeAndGlossaryUTLF() {
        try {
            UDict dict = new UDict();
            dict.putNodeObject(
                    new UPath("留意点", "全般"),
                    new UString(Attention_common));
            for (ESCategory cat : myCategories) {
                dict.putNodeObject(
                        new UPath("留意点", cat.getID()),
                        new UString(cat.getDescription()));
                for (ESSection sec : cat.getSections())
                    dict.putNodeObject(
                            new UPath("留意点", cat.getID(), sec.getID()),
                            new UString(sec.getAttentions()));
            }
            dict.putNodeObject(
                    new UPath("用語", "「若手教員」と「シニア教員」の定義"),
                    new UString(Glossary_YouthSenior));
            dict.putNodeObject(
                    new UPath("用語", "「職種」"),
                    new UString(Glossary_Title));
            dict.putNodeObject(
                    new UPath("用語", "「理系」と「文系」"),
                    new UString(Glossary_Field));
            dict.putNodeObject(
                    new UPath("用語", "「国際言語論文」"),
                    new UString(Glossary_IntLanguage));
            dict.putNodeObject(
                    new UPath("用語", "学術雑誌の指標（SNIP）について"),
                    new UString(About_SNIP));
            dict.putNodeObject(
                    new UPath("用語", "国際学会賞，国際言語論文の考え方"),
                    new UString(About_International));
            UTLF notice = new UTLF();
            notice.setTitle("留意点と用語");
            notice.setDateNow();
            notice.setContentDict(dict);
            notice.save(new File("supplement.utlf"));
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
    }
    
    /**
     * Placeholder texts used until a download replaces them. The same placeholder is the fallback
     * for any path missing from the downloaded dictionary.
     */
    static String 
	Attention_common = "（なし）",
	Glossary_YouthSenior = "（なし）",
	Glossary_Title = "（なし）",
	Glossary_Field = "（なし）",
	Glossary_IntLanguage = "（なし）",
	About_SNIP = "（なし）",
	About_International = "（なし）"
	;
    
    /**
     * If no dictionary is retrieved, the current texts are kept. Otherwise each text is read from
     * its path, falling back to the placeholder, and has its newlines removed, since it is later
     * inserted into HTML.
     */
    private void downloadNoticeAndGlossary() {
        UDict dict = retrieveNoticeAndGlossaryDict();         
        if(dict == null) return;
        
        Attention_common = dict.getText(
                new UPath("留意点", "全般"), "（なし）").replaceAll("\n","");
        for (ESCategory cat : myCategories) {
            cat.setDescription(dict.getText(
                    new UPath("留意点", cat.getID()), "（なし）").replaceAll("\n",""));
            for (ESSection sec : cat.getSections())
                sec.setAttentions(dict.getText(
                        new UPath("留意点", cat.getID(), sec.getID()), "（なし）").replaceAll("\n",""));
        }
        Glossary_YouthSenior = dict.getText(
                new UPath("用語", "「若手教員」と「シニア教員」の定義"), "（なし）").replaceAll("\n","");
        Glossary_Title = dict.getText(
                new UPath("用語", "「職種」"), "（なし）").replaceAll("\n","");
        Glossary_Field = dict.getText(
                new UPath("用語", "「理系」と「文系」"), "（なし）").replaceAll("\n","");
        Glossary_IntLanguage = dict.getText(
                new UPath("用語", "「国際言語論文」"), "（なし）").replaceAll("\n","");
        About_SNIP = dict.getText(
                new UPath("用語", "学術雑誌の指標（SNIP）について"), "（なし）").replaceAll("\n","");
        About_International = dict.getText(
                new UPath("用語", "国際学会賞，国際言語論文の考え方"), "（なし）").replaceAll("\n","");
    }
    
    /**
     * Encodes both dates as yyyymmdd integers, so a difference below 400000 means the person is
     * under 40 on May 1. For example, born 1975-06-15 in 2014 gives 20140501 minus 19750615, which
     * is 389886, so YOUTH. Born 1974-05-01 gives exactly 400000, so SENIOR.
     */
    private void parseBirthdateToAge(UDate date) {
	int birthdate = (date.year() * 100 * 100) + (date.month() * 100) + date.day();
	int cdate = (thisYear * 100 * 100) + 500 + 1;
	personAge = ((cdate - birthdate) < 400000)
		? ESCommon.ESAge.YOUTH
		: ESCommon.ESAge.SENIOR;
	setFrameTitle();
	setModified(true);
    }

    /**
     * Acts only when the age class is UNKNOWN. It first tries the birthdate in the supplement
     * dictionary. If that fails, it sets SENIOR, marks the sheet modified and tells the user how
     * to switch to youth.
     */
    @Override
    void postOpenProcessing() {
	if (personAge != ESCommon.ESAge.UNKNOWN)
	    return;

	UDict dict = retrieveSupplementDict();
	if (dict != null) {
	    UDate birth = dict.getNodeObject(
		    UDate.class,
		    PersonnelBook.Path_Birthdate);
	    if (birth != null)
		parseBirthdateToAge(birth);
	}

	if (personAge == ESCommon.ESAge.UNKNOWN) {
	    personAge = ESCommon.ESAge.SENIOR;
	    setFrameTitle();
	    setModified(true);
	    EdbGUI.showNotice(
		    this,
		    new MLText(
			"<html>若手教員／シニア教員の設定ができていません．"
			+ "<br />若手教員（" + thisYear + "/05/01において40歳未満）の場合には，"
			+ "[ファイル]→[若手教員]で若手教員をチェックして下さい．",
			"<html>Youth / Senior is not configured."
			+ "<br />Please check [File]→[Configure as Youth],"
			+ "if you are youth (age less than 40 y.o. at " + thisYear + "/05/01)"));
	}
    }
}
