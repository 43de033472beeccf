/*
 * Provides the abstract main window for editing a tree of categories held by an MTMPMaster. It
 * builds the menu bar, dispatches menu commands, and writes HTML, DOCX, XLS or LaTeX reports into
 * temporary files that are then opened. Construction registers the window with its manager, loads
 * maintainer data to decide supervisor rights, and starts a background thread that fills each
 * category with content from storage while the title shows a loading note. Changes are tracked by
 * comparing a snapshot dictionary, taken at load or after a server store, with a fresh one from
 * the master; the comparison is redone only after editorInnovate marks the data as touched.
 * Closing asks whether to store modified data and whether to close open category editors, then
 * unregisters from the manager.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.mtmp2.MMChooser.RB;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbEditor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbMenu.CBItem;
import jp.ac.ixteria.edb.gui.EdbMenu.EdbMenuListener;
import jp.ac.ixteria.edb.gui.EdbMenu.Item;
import jp.ac.ixteria.edb.gui.EdbMenu.ZoomMenu;

public abstract class MTMPEditor<C extends Category>
	extends MTMPBrowser
	implements MTMPEditorInf<C>,FindPanel.Client<C>,EdbMenuListener,WindowFocusListener
{
	/**
	 * Base path for the help pages that actionPerformed opens from the Help menu.
	 */
	static final String JAVA_DIST_URL="http://cms.db.example/dist/EDB/Java";
	static final String UTLF_OPENURL="http://utlf.db.example/cgi-bin/utlfopenurl";

	/**
	 * Advances the bar by one and repaints it at once with paintImmediately, so progress shows
	 * while a long report loop keeps the event thread busy; does nothing while the viewer has no
	 * bar.
	 */
	@Override
	public void editorProgressIncrement()
	{
		if (categoryViewer.jpb==null) return;
		categoryViewer.jpb.setValue(categoryViewer.jpb.getValue()+1);
		categoryViewer.jpb.paintImmediately(0,0,350,32);
	}
	/**
	 * Sets the range 0..num, puts the bar at zero and makes it determinate again. The report loops
	 * call this with the category count before and after iterating, so the bar ends empty.
	 */
	@Override
	public void editorProgressReset(int num)
	{
		if (categoryViewer.jpb==null) return;
		categoryViewer.jpb.setMinimum(0);
		categoryViewer.jpb.setMaximum(num);
		categoryViewer.jpb.setValue(0);
		categoryViewer.jpb.repaint(100);
		categoryViewer.jpb.setIndeterminate(false);
	}
	@Override
	public void editorProgressSetDeterminate(boolean d)
	{
		if (categoryViewer.jpb==null) return;
		categoryViewer.jpb.setIndeterminate(!d);
	}
	
	/**
	 * Filled by makeMenuBar and installed by the constructor through setJMenuBar.
	 */
	private JMenuBar mainMenuBar=new JMenuBar();
	protected EdbMenu editorMenu;
	protected EdbMenu editMenu;
	protected EdbMenu fixMenu;
	protected EdbMenu managerMenu;
	protected EdbMenu assessMenu;
	protected EdbMenu helpMenu;

	protected Item findMenuItem;

	private CBItem displayOnlyReadableMenuItem;
	private CBItem displayOnlyWritableMenuItem;
	private CBItem displayWithDivisionMenuItem;
	private CBItem displayWithTargetMenuItem;
	private CBItem displayWithSpecialMentionMenuItem;
	private CBItem displayWithIndexMeasureMenuItem;
	
	/**
	 * Each getter reads a View-menu check box. The two "only" getters return false while their
	 * item is null, whereas the other four assume makeMenuBar has already run.
	 */
	boolean displayOnlyReadable(){ return displayOnlyReadableMenuItem!=null && displayOnlyReadableMenuItem.isSelected(); }
	boolean displayOnlyWritable(){ return displayOnlyWritableMenuItem!=null && displayOnlyWritableMenuItem.isSelected(); }
	boolean displayWithDivision(){ return displayWithDivisionMenuItem.isSelected(); }
	boolean displayWithTarget(){ return displayWithTargetMenuItem.isSelected(); }
	boolean displayWithSpecialMention(){ return displayWithSpecialMentionMenuItem.isSelected(); }
	boolean displayWithIndexMeasure(){ return displayWithIndexMeasureMenuItem.isSelected(); }

	/**
	 * Stores the master's UTLF on the server and returns whether that worked; with ask true the
	 * user must first confirm.
	 */
	public boolean storeToServer(boolean ask)
	{
		if (ask && !EdbGUI.confirm(this,new MLText("サーバに保存","Save on Server"),new MLText("中期目標・中期計画をサーバに保存しますか?"))) return false;
		try{
			// Reset, then one increment, then indeterminate: the bar shows activity while the
			// store call runs, and the final reset returns it to an empty determinate bar.
			editorProgressReset(1);
			editorProgressIncrement();
			editorProgressSetDeterminate(false);
			// Date, format and content dictionary are all written into the master's own UTLF
			// before it is handed to storeMaster, so the stored object reflects the current
			// categories.
			master.utlf.setDateNow();
			master.utlf.setFormat(storage.getFormatOfMaster());
			master.utlf.setContentDict(master.makeDict());
			// Only a successful store takes a new baseline snapshot, so isModified reports false
			// until the next edit.
			if (storage.storeMaster(master.utlf)){
				updateOriginalDict();
				setEditorTitle();
				editorProgressReset(1);
				EdbGUI.showNotice(null,new MLText("サーバに保存しました．","Saved on server."));
				return true;
			} else {
				EdbGUI.showAlert(null,new MLText("保存に失敗しました．","Failed to save."));
				return false;
			}
		}catch(UTLFException ex){
			EdbGUI.showAlert(null,new MLText("保存に失敗しました．\n"+ex,"Failed to save.\n"+ex));
			return false;
		}
	}

	/**
	 * Writes the same UTLF as storeToServer to a local file. It does not call updateOriginalDict,
	 * so the modified state and the save question on close stay as they were.
	 */
	public boolean save(File file)
	{
		try {
			editorProgressReset(1);
			editorProgressIncrement();
			editorProgressSetDeterminate(false);
			master.utlf.setDateNow();
			master.utlf.setFormat(storage.getFormatOfMaster());
			master.utlf.setContentDict(master.makeDict());
			master.utlf.save(file);
			setEditorTitle();
			editorProgressReset(1);
			return true;
		}catch(UTLFException | IOException ex){
			EdbGUI.showAlert(null,new MLText("保存に失敗しました．\n"+ex,"Failed to save.\n"+ex));
			return false;
		}
	}

	private File mtmpFile;

	/**
	 * With as false and a file already chosen, saves there without a dialog; otherwise a chooser
	 * opens in the warehouse directory, preselecting the last file or the default name.
	 */
	boolean saveProcedure(boolean as)
	{
		if (!as && mtmpFile!=null){
			EdbCursor.setWaitCursor(this);
			boolean st=save(mtmpFile);
			EdbCursor.setNormalCursor(this);
			return st;
		}
		JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
		if (mtmpFile==null) mtmpFile=new File("mtmp.utlf");
		chooser.setSelectedFile(mtmpFile);
		// For "save as", the chooser starts in the folder of the last file when that file has a
		// parent path.
		if (as && mtmpFile.getParent()!=null) chooser.setCurrentDirectory(new File(mtmpFile.getParent()));
		int result=chooser.showSaveDialog(this);
		if (result==JFileChooser.CANCEL_OPTION) return false;
		mtmpFile=chooser.getSelectedFile();
		// Appends ".utlf" only when the chosen name has no dot: "plan" becomes "plan.utlf", while
		// "plan.txt" is kept as is.
		int i=mtmpFile.getName().lastIndexOf('.');
		if (i<0) mtmpFile=new File(mtmpFile.getPath()+".utlf");
		EdbCursor.setWaitCursor(this);
		boolean st=save(mtmpFile);
		EdbCursor.setNormalCursor(this);
		return st;
	}

	/**
	 * Year picked for assessment display; -1 means none has been picked. AssessSelectionListener
	 * sets it.
	 */
	int assessSelectYear=-1;

	/**
	 * Binds one year to a menu action: choosing it stores the year in assessSelectYear and
	 * repaints the catalogue, so the catalogue's next paint can use it.
	 */
	class AssessSelectionListener
		implements ActionListener
	{
		int year;

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			assessSelectYear=year;
			categoryViewer.catalogue.repaint();
		}

		AssessSelectionListener(int y){ year=y; }
	}

	/**
	 * Action command strings. makeMenuBar gives them to menu items and actionPerformed switches on
	 * them, so both places must use the same constants.
	 */
	static final String Act_PrintYearReport="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintYearReport";
	static final String Act_PrintMTMP2HTML="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintMTMP2HTML";
	static final String Act_PrintOutput="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintOutput";
	static final String Act_PrintMextYearPlan="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintMextYearPlan";
	static final String Act_PrintMextYearReport="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintMextYearReport";
	static final String Act_SupervisorMode="jp.ac.ixteria.db.mtmp2.MTMPEditor.SupervisorMode";
	static final String Act_CategoryViewerValueChanged="jp.ac.ixteria.db.mtmp2.MTMPEditor.CategoryViewerValueChanged";
	static final String Act_PrintYearSummary="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintYearSummary";
	static final String Act_PrintAchievementSummary="jp.ac.ixteria.db.mtmp2.MTMPEditor.PrintAchievementSummary";
	static final String Act_OpenMaintainerEditor="jp.ac.ixteria.db.mtmp2.MTMPEditor.OpenMaintainerEditor";

	private CBItem supervisorMenuItem;
	/**
	 * The right to supervise, set from maintainer data in loadMaintainers. The check box below
	 * only says whether supervisor mode is currently switched on.
	 */
	private boolean is_supervisor=false;
	/**
	 * True only when the user has the right and, if the supervisor check box exists, it is ticked.
	 * Without the right, makeMenuBar never creates that check box.
	 */
	boolean isSupervisor(){
		if (!is_supervisor) return false;
		if (supervisorMenuItem!=null) return supervisorMenuItem.getState();
		return true;
	}

	/**
	 * Items whose enabled state follows isSupervisor; the Act_SupervisorMode case re-enables or
	 * disables each item in this list.
	 */
	List<Item> supervisorMenuItems=new ArrayList<Item>();

	/**
	 * Builds every menu once. It reads is_supervisor, so loadMaintainers must run first, as the
	 * constructor ensures. Edit, Fix and Help register this editor as menu listener so
	 * edbMenuSelected can refresh them each time they open.
	 */
	public void makeMenuBar()
	{
		mainMenuBar.setFont(EdbGUI.MENU_FONT);

		if (is_supervisor) supervisorMenuItem=new CBItem(new MLText("スーパバイザモード"),is_supervisor,this,Act_SupervisorMode,is_supervisor);

		Item mi;
		editorMenu=new EdbMenu(new MLText("エディタ","Editor"),EdbGUI.MENUBAR_FONT);
		editorMenu.add(new Item(EdbGUI.mlt_Close,EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W),this,"jp.ac.ixteria.edb.gui.EdbGUI.Close"));
		// Server save starts enabled only in supervisor mode, and supervisorMenuItems keeps it in
		// step afterwards.
		editorMenu.add(mi=new Item(new MLText("サーバに保存","Save on Server"),EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S),this,"jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer",isSupervisor()));
		supervisorMenuItems.add(mi);
		editorMenu.addSeparator();
		if (is_supervisor){
			editorMenu.add(supervisorMenuItem);
			editorMenu.addSeparator();
		}
		editorMenu.add(new Item(new MLText("年度計画 実績報告集..."),this,Act_PrintYearReport));
		{
			EdbMenu menu=new EdbMenu(EdbGUI.mlt_Output,EdbGUI.MENUBAR_FONT);
			menu.add(new Item(new MLText("中期目標・中期計画(HTML)"),this,Act_PrintMTMP2HTML));
			menu.add(new Item(new MLText("複数年度のデータ出力..."),this,Act_PrintOutput));
			menu.add(new Item(new MLText("国立大学法人サンプル大学 年度計画 (DOCX)..."),this,Act_PrintMextYearPlan,isSupervisor()));
			menu.add(new Item(new MLText("事業年度に係る業務の実績に関する報告書 (DOCX)..."),this,Act_PrintMextYearReport,isSupervisor()));
			editorMenu.add(menu);
		}
		{
			EdbMenu menu=new EdbMenu(new MLText("サマリ出力","Summary"),EdbGUI.MENUBAR_FONT);
			menu.add(new Item(new MLText("年度計画進捗状況サマリ..."),this,Act_PrintYearSummary));
			menu.add(new Item(new MLText("中期計画達成状況サマリ..."),this,Act_PrintAchievementSummary));
			editorMenu.add(menu);
		}
		editorMenu.add(new Item(new MLText("達成状況確認シート..."),this,"jp.ac.ixteria.db.mtmp2.MTMPCommon.PrintAchievement"));
		// The maintainer editor item also follows supervisor mode through supervisorMenuItems.
		editorMenu.add(mi=new Item(new MLText("担当者エディタ"),this,Act_OpenMaintainerEditor,isSupervisor()));
		supervisorMenuItems.add(mi);

		mainMenuBar.add(editorMenu);

		editMenu=new EdbMenu(EdbGUI.mlt_Edit,EdbGUI.MENUBAR_FONT);
		// Find starts disabled; edbMenuSelected and notifyChanged enable it once the catalogue
		// lists at least one category.
		editMenu.add(findMenuItem=new Item(new MLText("文字列の検索","Find Text"),EdbMenu.getShortcutKeyStroke(KeyEvent.VK_F),this,"jp.ac.ixteria.db.mtmp2.MTMPCommon.OpenFindPanel",false));
		editMenu.addEdbMenuListener(this);

		mainMenuBar.add(editMenu);

		EdbMenu displayMenu=new EdbMenu(EdbGUI.mlt_View,EdbGUI.MENUBAR_FONT);

		// These check boxes all send the same command, which only asks the category viewer to
		// re-evaluate; the viewer then reads the state back through the display getters.
		displayMenu.add(displayWithTargetMenuItem=new CBItem(new MLText("中期目標も表示"),false,this,Act_CategoryViewerValueChanged));
		displayMenu.add(displayWithDivisionMenuItem=new CBItem(new MLText("部局等取組も表示"),true,this,Act_CategoryViewerValueChanged));
		displayMenu.add(displayWithSpecialMentionMenuItem=new CBItem(new MLText("《特記事項》も表示"),true,this,Act_CategoryViewerValueChanged));
		displayMenu.add(displayWithIndexMeasureMenuItem=new CBItem(new MLText("《取組状況》も表示"),true,this,Act_CategoryViewerValueChanged));
		displayMenu.addSeparator();
		displayMenu.add(new Item(EdbGUI.mlt_ShowAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.ShowAll"));
		displayMenu.addSeparator();
		displayMenu.add(displayOnlyWritableMenuItem=new CBItem(new MLText("編集可能なもののみ表示"),false,this,Act_CategoryViewerValueChanged));

		mainMenuBar.add(displayMenu);

		// Left empty here; edbMenuSelected fills it each time it opens.
		fixMenu=new EdbMenu(new MLText("確定","Fix"),EdbGUI.MENUBAR_FONT);
		fixMenu.addEdbMenuListener(this);

		mainMenuBar.add(fixMenu);

		helpMenu=new EdbMenu(EdbGUI.mlt_Help,EdbGUI.MENUBAR_FONT);
		helpMenu.addEdbMenuListener(this);

		mainMenuBar.add(helpMenu);
	}
	
	/**
	 * Dispatches menu commands by their string. Any command not listed goes on to MTMPBrowser's
	 * handler.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		switch (ae.getActionCommand()){
		case "jp.ac.ixteria.edb.gui.EdbGUI.Close":
			edbWindowClose(false);
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer":
			storeToServer(true);
			break;
		case Act_PrintYearReport:
			printYearReport();
			break;
		case Act_PrintMTMP2HTML:
			printMTMP2HTML();
			break;
		case Act_PrintOutput:
			printOutput();
			break;
		case Act_PrintMextYearPlan:
			printMextYearPlan();
			break;
		case Act_PrintMextYearReport:
			printMextYearReport();
			break;
		// Toggling supervisor mode updates the listed items, marks the data for a fresh modified
		// check, re-filters the viewer, and tells open category editors through the master.
		case Act_SupervisorMode:
			for (Item mi:supervisorMenuItems) mi.setEnabled(isSupervisor());
			editorInnovate();
			categoryViewer.valueChanged();
			if (master!=null) master.notifyStateChangeToCEditor();
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.OpenFindPanel":
			openFindPanel();
			break;
		// Show all switches on every "also show" option and clears both limiting options before
		// re-filtering once.
		case "jp.ac.ixteria.edb.gui.EdbGUI.ShowAll":
			displayWithTargetMenuItem.setSelected(true);
			displayWithDivisionMenuItem.setSelected(true);
			displayWithSpecialMentionMenuItem.setSelected(true);
			displayWithIndexMeasureMenuItem.setSelected(true);
			if (displayOnlyReadableMenuItem!=null) displayOnlyReadableMenuItem.setSelected(false);
			if (displayOnlyWritableMenuItem!=null) displayOnlyWritableMenuItem.setSelected(false);
			categoryViewer.valueChanged();
			break;
		case Act_CategoryViewerValueChanged:
			categoryViewer.valueChanged();
			break;
		case Act_PrintYearSummary:
			printYSummary();
			break;
		case Act_PrintAchievementSummary:
			printASummary();
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.PrintAchievement":
			printAchievement();
			break;
		case Act_OpenMaintainerEditor:
			openMaintainerEditor();
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpMTMPEditor":
			EdbFile.openURL(edb,JAVA_DIST_URL+"/lib/mtmp2/doc/mtmp2editor.html");
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpCEditor":
			EdbFile.openURL(edb,JAVA_DIST_URL+"/lib/mtmp2/doc/ceditor.html");
			break;
		default:
			super.actionPerformed(ae);
			break;
		}
	}

	/**
	 * Rebuilds or updates the Edit, Fix and Help menus just before they open, so enabled states
	 * match the current list, selection and mode.
	 */
	@Override
	public void edbMenuSelected(EdbMenu menu,MenuEvent e)
	{
		if (menu==editMenu){
			findMenuItem.setEnabled(categoryViewer.catalogue.categoriesList.size()>0);
		} else if (menu==fixMenu){
			// The Fix menu holds six year submenus, y from 0 to 5, each with fix or unfix for all
			// categories or only selected ones. For example the third submenu's "selected only,
			// fix" item calls categoryViewer.fixYear(2,true,false). All items stay disabled
			// outside supervisor mode.
			fixMenu.removeAll();
			for (int y=0;y<6;y++){
				EdbMenu m;
				fixMenu.add(m=new EdbMenu(new MLText(storage.getNameOfADJYear(y))));
				// ひと通り揃えておく
				m.add(new Item(new MLText("全て確定"),new YearFixer(y,true,true),categoryViewer.catalogue.categoriesList.size()>0 && isSupervisor()));
				m.add(new Item(new MLText("全て未確定"),new YearFixer(y,false,true),categoryViewer.catalogue.categoriesList.size()>0 && isSupervisor()));
				m.add(new Item(new MLText("選択のみ確定"),new YearFixer(y,true,false),categoryViewer.catalogue.getSelectedCount()>0 && isSupervisor()));
				m.add(new Item(new MLText("選択のみ未確定"),new YearFixer(y,false,false),categoryViewer.catalogue.getSelectedCount()>0 && isSupervisor()));
			}
		} else if (menu==helpMenu){
			// Help is rebuilt so its first entry uses the editor name that storage reports.
			menu.removeAll();
			helpMenu.add(new Item(new MLText(storage.getNameOfMTMP()+"エディタ"),this,"jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpMTMPEditor"));
			helpMenu.add(new Item(new MLText("年度計画実績報告エディタ"),this,"jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpCEditor"));
			helpMenu.addSeparator();
			helpMenu.add(new ZoomMenu());
			helpMenu.add(new EdbMenu.ScrollingSpeedMenu());
		}
	}

	/**
	 * Fixes or unfixes one category for a year and/or an achievement period. A negative index
	 * skips that part, so (cat,2,-1,true) fixes year 2 only. Afterwards editorInnovate makes the
	 * next isModified call compare again.
	 */
	class CategoryFixer
		implements ActionListener
	{
		C category;
		int year;
		int achievement;
		boolean check;

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			if (year>=0) category.fixYear(year,check);
			if (achievement>=0) category.fixAchievement(achievement,check);
			editorInnovate();
		}

		CategoryFixer(C cat,int y,int a,boolean c){
			category=cat; year=y; achievement=a; check=c;
		}
	}

	CategoryFixer createCategoryFixer(C cat,int y,int a,boolean c){
		return new CategoryFixer(cat,y,a,c);
	}

	/**
	 * Same shape as CategoryFixer but calls the void methods; a negative year or achievement index
	 * skips that part.
	 */
	class CategoryVoider
		implements ActionListener
	{
		C category;
		int year;
		int achievement;
		boolean check;

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			if (year>=0) category.voidYear(year,check);
			if (achievement>=0) category.voidAchievement(achievement,check);
			editorInnovate();
		}

		CategoryVoider(C cat,int y,int a,boolean c){
			category=cat; year=y; achievement=a; check=c;
		}
	}

	CategoryVoider createCategoryVoider(C cat,int y,int a,boolean c){
		return new CategoryVoider(cat,y,a,c);
	}

	List<C> getSelectedCategories()
	{
		return categoryViewer.catalogue.getSelectedCategories();
	}

	/**
	 * Returns the catalogue's own list object, not a copy. The report methods pass it to
	 * Config.setSpecified when only listed categories are to be printed.
	 */
	@Override
	public List<C> getActiveCategories()
	{
		return categoryViewer.catalogue.categoriesList;
	}

	/**
	 * Does nothing for a missing master or an unknown code. A category the user may not read gets
	 * an alert instead of an editor.
	 */
	public void openCEditor(String code)
	{
		if (master==null) return;
		C cat=findCategoryByCode(code);
		if (cat==null) return;
		if (!cat.canBeRead()){
			EdbGUI.showAlert(null,new MLText("計画コード:"+code+"の閲覧権限がありません．\nエディタを開くことが出来ませんでした．"));
			return;
		}
		cat.openEditor();
	}

	/**
	 * At most one maintainer editor is kept; openMaintainerEditor brings it back to the front
	 * instead of creating another.
	 */
	private MaintainerEditor maintainerEditor=null;

	private void openMaintainerEditor()
	{
		if (maintainerEditor==null){
			maintainerEditor=MaintainerEditor.openEditor(this);
		} else {
			maintainerEditor.setVisible(true);
			maintainerEditor.toFront();
		}
	}

	/**
	 * Dropping the cache makes the next getMaintainer reload. is_supervisor only changes when that
	 * reload happens.
	 */
	void maintainerIsUpdated(MaintainerEditor me)
	{
		maintainers=null;
	}

	/**
	 * Ignores close notices from any editor other than the tracked one, so a stale window cannot
	 * clear the current reference.
	 */
	void maintainerEditorIsClosed(MaintainerEditor me)
	{
		if (maintainerEditor==me){
			maintainerEditor.dispose();
			maintainerEditor=null;
		}
	}

	/**
	 * Null while no find panel exists. The panel clears it through findPanelClosed, and closing
	 * this editor disposes it.
	 */
	FindPanel<C> findPanel;

	public void openFindPanel()
	{
		if (findPanel==null){
			findPanel=new FindPanel<C>(this);
		} else {
			findPanel.setVisible(true);
			findPanel.toFront();
		}
	}

	@Override
	public void findPanelClosed()
	{
		findPanel=null;
	}

	/**
	 * all chooses between the whole catalogue and only selected categories; check chooses fix or
	 * unfix.
	 */
	class YearFixer
		implements ActionListener
	{
		int year;
		boolean check;
		boolean all;

		YearFixer(int y,boolean ch,boolean a){ year=y; check=ch; all=a; }

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			categoryViewer.fixYear(year,check,all);
		}
	}

	/**
	 * Writes the whole master as HTML: open, start, raw header markup, each top-level category
	 * through printMaster, footer, end, close. The temporary file is then opened and marked for
	 * deletion when the JVM exits.
	 */
	public void printMTMP2HTML()
	{
		try {
			MMPrinter<C> mmp=new MMPrinter.HTML<C>(this,edb);
			File file=File.createTempFile("mtmp-index-",mmp.getExtension());
			mmp.open(file);
			mmp.start("中期目標・中期計画");
			mmp.print(new RawText("<div id=\"container\">\n"));
			mmp.print(new RawText("\t<div id=\"header\">\n"));
			mmp.print(new RawText("\t\t<h1 style=\"text-align:center\">"));
			mmp.print(new Text("国立大学法人").add(TextSize.p75,new Style("vertical-align","text-top")));
			mmp.print(new Text(" サンプル大学 "+storage.getNameOfMTMP()));
			mmp.print(new RawText("</h1>\n"));
			mmp.print(new RawText("\t</div>\n"));
			for (C c:master.getTopCategories())
				mmp.printMaster(c);
			mmp.footer();
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		}catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		}
	}

	/**
	 * Prints one year's report for the categories of the chosen mode, in the chosen format and
	 * content.
	 */
	private void printYearReport()
	{
		// The media keys are compared below by exact string, so a label changed here must change
		// in the comparisons too; a key that matches none returns without printing.
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("HTML",new MLText("Web Browser用","for Web Browser")));
		mediaList.add(new RB("DOCX",new MLText("Microsoft Word用","for Microsoft Word")));
		mediaList.add(new RB("DOCX ('1'→'１')",new MLText("Microsoft Word用 (1桁数字を全角変換)","for Microsoft Word (conver 1 digit to full width)")));
		mediaList.add(new RB("XLS",new MLText("Microsoft Excel用","for Microsoft Excel")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.YEAR,true,null,null,mediaList,master.collectDivisionNames(null));
		mmChooser.askMode=true;
		mmChooser.askSpecifyCategory=true;
		List<RB> contentList=new ArrayList<RB>();
		contentList.add(new RB("実績報告＋達成状況",new MLText("実績報告書と達成状況報告書の両方を出力します．")));
		contentList.add(new RB("実績報告",new MLText("実績報告書を出力します．")));
		contentList.add(new RB("計画，取組内容",new MLText("実績報告書の計画，取組内容のみを出力します．（XLS未対応）")));
		contentList.add(new RB("計画，取組内容（＋部局等取組）",new MLText("実績報告書の計画（背景），取組内容（下位の部局等取組を含める）のみを出力します．（XLS未対応）")));
		MMChooser.ContentChooser mmOutputContent=mmChooser.askOutputContent(contentList);
		int result=mmChooser.show(this);
		// Any chooser result other than 0, such as a cancel, ends without output.
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		int year=mmChooser.getSelectedYear();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("DOCX".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,false);
			mmp.setBigDigit(false);
		} else if ("DOCX ('1'→'１')".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,false);
			mmp.setBigDigit(true);
		} else if ("XLS".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
		} else return;
		int mode=mmChooser.getMode();
		MMPrinter.Config mmpConfig=mmChooser.createConfig(mode);
		// Each content choice sets three Config flags: withAchievement, onlyPlanning and
		// includeDivisions. For example, the last choice gives false, true, true.
		switch (mmOutputContent.getSelected()){
		case "実績報告＋達成状況":
			mmpConfig.withAchievement=true;
			mmpConfig.onlyPlanning=false;
			mmpConfig.includeDivisions=false;
			break;
		case "実績報告":
			mmpConfig.withAchievement=false;
			mmpConfig.onlyPlanning=false;
			mmpConfig.includeDivisions=false;
			break;
		case "計画，取組内容":
			mmpConfig.withAchievement=false;
			mmpConfig.onlyPlanning=true;
			mmpConfig.includeDivisions=false;
			break;
		case "計画，取組内容（＋部局等取組）":
			mmpConfig.withAchievement=false;
			mmpConfig.onlyPlanning=true;
			mmpConfig.includeDivisions=true;
			break;
		}
		if (mmpConfig.onlySpecifiedCategories) mmpConfig.setSpecified(getActiveCategories());
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("year-report-"+storage.getKeyOfYear(year)+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start("年度計画 実績報告集 "+storage.getNameOfADJYear(year));
			int no=0;
			editorProgressReset(master.getNumberOfCategories(mode));
			// Categories come in master order for the mode. A top-level category starts a section:
			// first a page break if the previous section printed anything, then a report header
			// and, in supervisor mode, a page title. The header comes before the mode and read
			// checks, so a section appears even when its own top category is skipped.
			for (C cat:master.getAllCategories(mode)){
				editorProgressIncrement();
				if (!mmpConfig.toBePrinted(cat)) continue;
				if (cat.getParent()==null){
					if (no>0) mmp.newPage(isSupervisor());
					no=0;
					mmp.printYearReportHeader(mmpConfig);
					if (isSupervisor()) mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
				}
				// Mode is a bit mask: a category prints only when its mode shares a bit with the
				// chosen one. Category mode 2 with chosen mode 3 gives 2 and prints; with chosen
				// mode 1 it gives 0 and is skipped.
				if ((cat.getMode()&mode)==0) continue;
				if (!cat.canBeRead()) continue;
				// Page breaks go only between categories printed in the same section; no counts
				// them and restarts at each top-level category.
				if (no!=0) mmp.newPage(false);
				mmp.printYearReport(cat,year,mmpConfig);
				no++;
			}
			editorProgressReset(master.getNumberOfCategories(mode));
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * Offers as columns the plan code, the item names of an empty year set, then fixed extra
	 * columns; six of them start selected.
	 */
	private void printYSummary()
	{
		List<String> items=new ArrayList<String>();
		items.add("計画コード");
		YSet yset=createEmptyYSet();
		for (MItem it:yset.getItems()) items.add(it.getName());
		items.add("担当者");
		items.add("WRITER");
		items.add("READER");
		items.add("更新");
		Set<String> selected=new HashSet<String>(Arrays.asList("年度計画","作成年月日","担当部署","作成者","進捗状況","責任者"));
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("HTML",new MLText("Web Browser用","for Web Browser")));
		mediaList.add(new RB("XLS",new MLText("Microsoft Excel用","for Microsoft Excel")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.YEAR,true,items,selected,mediaList,master.collectDivisionNames(null));
		mmChooser.askSpecifyCategory=true;
		int result=mmChooser.show(this);
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		int year=mmChooser.getSelectedYear();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("XLS".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
		} else return;
		// The mode mask is fixed at 127 instead of being asked for, so any category whose mode
		// shares a bit with 127 qualifies.
		MMPrinter.Config mmpConfig=mmChooser.createConfig(127);
		if (mmpConfig.onlySpecifiedCategories) mmpConfig.setSpecified(getActiveCategories());
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("summary-"+storage.getKeyOfYear(year)+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start("年度計画 進捗状況サマリ "+storage.getNameOfADJYear(year));
			mmp.printYSummary(year,mmpConfig);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * Like printYSummary but for one achievement period, taking its columns from an empty
	 * achievement set.
	 */
	private void printASummary()
	{
		List<String> items=new ArrayList<String>();
		items.add("計画コード");
		ASet aset=createEmptyASet();
		for (MItem it:aset.getItems()) items.add(it.getName());
		items.add("担当部署");
		items.add("責任者");
		items.add("担当者");
		items.add("達成状況");
		items.add("WRITER");
		items.add("READER");
		items.add("更新");
		Set<String> selected=new HashSet<String>(Arrays.asList("担当部署","担当者","達成状況","責任者"));
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("HTML",new MLText("Web Browser用","for Web Browser")));
		mediaList.add(new RB("XLS",new MLText("Microsoft Excel用","for Microsoft Excel")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.ACHIEVEMENT,true,items,selected,mediaList,master.collectDivisionNames(null));
		mmChooser.askSpecifyCategory=true;
		int result=mmChooser.show(this);
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		int achi=mmChooser.getSelectedAchievement();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("XLS".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
		} else return;
		// Same fixed mask of 127 as the year summary.
		MMPrinter.Config mmpConfig=mmChooser.createConfig(127);
		if (mmpConfig.onlySpecifiedCategories) mmpConfig.setSpecified(getActiveCategories());
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("summary-"+storage.getKeyOfAchievement(achi)+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start("中期計画 達成状況サマリ "+storage.getNameOfADJAchievement(achi));
			mmp.printASummary(achi,mmpConfig);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * Prints several years at once, in one of six formats, for the categories of the chosen mode.
	 */
	private void printOutput()
	{
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("HTML",new MLText("Web Browser用","for Web Browser")));
		mediaList.add(new RB("DOCX",new MLText("Microsoft Word用","for Microsoft Word")));
		mediaList.add(new RB("DOCX ('1'→'１')",new MLText("Microsoft Word用 (1桁数字を全角変換)","for Microsoft Word (convert 1digit to full width)")));
		mediaList.add(new RB("XLS (年度:列)",new MLText("Microsoft Excel用（年度データを列方向に配列）","for Microsoft Excel（年度データを列方向に配列）")));
		mediaList.add(new RB("XLS (年度:行)",new MLText("Microsoft Excel用（年度データを行方向に配列）","for Microsoft Excel（年度データを行方向に配列）")));
		mediaList.add(new RB("LaTeX",new MLText("LaTeX処理用","for LaTeX Processing")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.YEAR,false,null,null,mediaList,master.collectDivisionNames(null));
		mmChooser.askMode=true;
		mmChooser.askSpecifyCategory=true;
		int result=mmChooser.show(this);
		if (result!=0) return;
		int mode=mmChooser.getMode();
		MMPrinter.Config mmpConfig=mmChooser.createConfig(mode);
		String media=mmChooser.getSelectedMedia();
		// The chooser's year is a zero-based index, so index 2 gives years=3; the title then names
		// the span up to index 2 through getNameOfUntilYear(years-1).
		int years=mmChooser.getSelectedYear()+1;
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("DOCX".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,true,true);
			mmp.setBigDigit(false);
		} else if ("DOCX ('1'→'１')".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,true,true);
			mmp.setBigDigit(true);
		} else if ("XLS (年度:列)".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
			// The two XLS choices differ only in this flag, which places year data in columns or
			// rows.
			mmpConfig.yearsBeArrangedInRow=false;
		} else if ("XLS (年度:行)".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
			mmpConfig.yearsBeArrangedInRow=true;
		} else if ("LaTeX".equals(media)){
			mmp=new MMPrinter.LaTeX<C>(this,edb);
		} else return;
		if (mmpConfig.onlySpecifiedCategories) mmpConfig.setSpecified(getActiveCategories());
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("mtmp-"+years+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start("中期計画進捗状況 "+storage.getNameOfUntilYear(years-1));
			mmp.printOutputHeader(mmpConfig,years);
			int no=0;
			editorProgressReset(master.getNumberOfCategories(mode));
			for (C cat:master.getAllCategories(mode)){
				editorProgressIncrement();
				if (!mmpConfig.toBePrinted(cat)) continue;
				if (cat.getParent()==null){
					if (no>0) mmp.newPage(isSupervisor());
					no=0;
					if (isSupervisor()) mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
				}
				if ((cat.getMode()&mode)==0) continue;
				if (!cat.canBeRead()) continue;
				if (no!=0) mmp.newPage(false);
				// For storage version 2 the number of achievement entries follows from the years:
				// 6 years give (6-4)*2=4, 5 give 2, and 4 or fewer give 0. Any other version uses
				// the year count itself.
				int achs=years;
				if (storage.getVersion()==2){
					achs=years>=4 ? (years-4)*2 : 0;
				}
				mmp.printOutput(cat,years,achs,mmpConfig);
				no++;
			}
			editorProgressReset(master.getNumberOfCategories(mode));
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * Prints the achievement check sheet in HTML or DOCX; the DOCX printer uses 7-point
	 * characters, and the header covers 6 years.
	 */
	private void printAchievement()
	{
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("HTML",new MLText("Web Browser用","for Web Browser")));
		mediaList.add(new RB("DOCX",new MLText("Microsoft Word用","for Microsoft Word")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.NONE,false,null,null,mediaList,master.collectDivisionNames(null));
		mmChooser.askMode=false;
		mmChooser.askWithDivision=true;
		mmChooser.askSpecifyCategory=true;
		int result=mmChooser.show(this);
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("DOCX".equals(media)){
			MMPrinter.DOCX<C> docx=new MMPrinter.DOCX<C>(this,edb,true,false);
			docx.setCharPoint(7.0f);
			mmp=docx;
			mmp.setBigDigit(false);
		} else return;
		// The mode question is switched off, so whatever mode the chooser holds by default sets
		// both the config and the loop.
		int mode=mmChooser.getMode();
		MMPrinter.Config mmpConfig=mmChooser.createConfig(mode);
		if (mmpConfig.onlySpecifiedCategories) mmpConfig.setSpecified(getActiveCategories());
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("achievement-",mmp.getExtension());
			mmp.open(file);
			mmp.start(mmp.getAchievementTitle(storage,mode));
			mmp.printOutputHeader(mmpConfig,6);
			int no=0;
			editorProgressReset(master.getNumberOfCategories(mode));
			for (C cat:master.getAllCategories(mode)){
				editorProgressIncrement();
				if (!mmpConfig.toBePrinted(cat)) continue;
				if (cat.getParent()==null){
					if (no>0) mmp.newPage(isSupervisor());
					no=0;
					if (isSupervisor()) mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
				}
				if ((cat.getMode()&mode)==0) continue;
				if (!cat.canBeRead()) continue;
				if (no!=0) mmp.newPage(false);
				mmp.printAchievement(cat,mmpConfig);
				no++;
			}
			editorProgressReset(master.getNumberOfCategories(mode));
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}
	
	/**
	 * Prints one year's plan for the whole master; the chooser asks neither for divisions nor for
	 * a category subset, and both DOCX variants use 12-point characters.
	 */
	private void printMextYearPlan()
	{
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("DOCX ('1'→'１')",new MLText("Microsoft Word用 (1桁数字を全角変換)","for Microsoft Word (convert 1 digit to full width)")));
		mediaList.add(new RB("DOCX",new MLText("Microsoft Word用","for Microsoft Word")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.YEAR,true,null,null,mediaList,master.collectDivisionNames(null));
		mmChooser.askWithDivision=false;
		mmChooser.askSpecifyCategory=false;
		int result=mmChooser.show(this);
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		int year=mmChooser.getSelectedYear();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("DOCX".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,false);
			mmp.setBigDigit(false);
			((MMPrinter.DOCX)mmp).setCharPoint(12.0f);
		} else if ("DOCX ('1'→'１')".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,false);
			mmp.setBigDigit(true);
			((MMPrinter.DOCX)mmp).setCharPoint(12.0f);
		} else if ("XLS".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
		} else return;
		try{
			EdbCursor.setWaitCursor(this);
			File file=File.createTempFile("year-plan-"+storage.getKeyOfYear(year)+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start("国立大学法人サンプル大学 年度計画"+storage.getNameOfADJYear(year));
			mmp.printMextYearPlan(year);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}
	
	/**
	 * Prints one year's results report; the DOCX printer gets true as its last constructor flag,
	 * unlike the year plan.
	 */
	private void printMextYearReport()
	{
		List<RB> mediaList=new ArrayList<RB>();
		mediaList.add(new RB("DOCX ('1'→'１')",new MLText("Microsoft Word用 (1桁数字を全角変換)","for Microsoft Word (convert 1 digit to full width)")));
		mediaList.add(new RB("DOCX",new MLText("Microsoft Word用","for Microsoft Word")));
		MMChooser mmChooser=new MMChooser(storage,MMChooser.Kind.YEAR,true,null,null,mediaList,master.collectDivisionNames(null));
		mmChooser.askWithDivision=false;
		mmChooser.askSpecifyCategory=false;
		int result=mmChooser.show(this);
		if (result!=0) return;
		String media=mmChooser.getSelectedMedia();
		int year=mmChooser.getSelectedYear();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)){
			mmp=new MMPrinter.HTML<C>(this,edb);
		} else if ("DOCX".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,true);
			mmp.setBigDigit(false);
		} else if ("DOCX ('1'→'１')".equals(media)){
			mmp=new MMPrinter.DOCX<C>(this,edb,false,true);
			mmp.setBigDigit(true);
		} else if ("XLS".equals(media)){
			mmp=new MMPrinter.XLS<C>(this,edb);
		} else return;
		try{
			File file=File.createTempFile("year-report-"+storage.getKeyOfYear(year)+"-",mmp.getExtension());
			mmp.open(file);
			mmp.start(storage.getNameOfJEraOnlyYear(year)+"事業年度に係る業務の実績に関する報告書");
			mmp.printMextYearReport(year);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch(IOException ex){
			EdbGUI.showAlert(null,new MLText("一時ファイルの作成に失敗しました．\n"+ex,"Failed to create temporary file.\n"+ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * Parses a UTF-8 CSV file. The first line gives the column names, and each later line becomes
	 * a UDict that maps the column name at the same position to the field text. Empty fields are
	 * left out and fields beyond the header count are dropped. Read or format errors are printed
	 * to standard error, and the rows parsed so far are returned.
	 */
	public UArray loadCSV(File file)
	{
		InputStreamReader rd=null;
		List<String> cols=new ArrayList<String>();
		int maxCols=0;
		StringBuilder sb=new StringBuilder();
		UArray array=new UArray();
		try {
			int ch;
			int prev_ch=0;
			boolean quote=false;
			rd=new InputStreamReader(new FileInputStream(file),IOUtility.CS_UTF8);
			// the first line holds the column names
			while (rd.ready() && (ch=rd.read())>=0){
				// Each double quote toggles quoting; a quote right after another quote also
				// appends one quote. So "a""b" yields a"b: the second quote ends quoting, and the
				// third adds a quote and starts quoting again.
				if (ch==0x22){
					if (prev_ch==0x22) sb.append('"');
					quote=!quote;
				} else if (quote){
					sb.append((char)ch);
				} else if (ch==',') {
					cols.add(sb.toString());
					sb=new StringBuilder();
				} else if (ch=='\n') {
					cols.add(sb.toString());
					// prev_ch is set here because the break skips the assignment at the end of the
					// loop.
					prev_ch=ch;
					break;
				} else {
					sb.append((char)ch);
				}
				prev_ch=ch;
			}
			sb=new StringBuilder();
			UDict dict=new UDict();
			int ic=0;
			while (rd.ready() && (ch=rd.read())>=0){
				if (ch==0x22){
					if (prev_ch==0x22) sb.append('"');
					quote=!quote;
				} else if (quote){
					sb.append((char)ch);
				} else if (ch==',') {
					// ic is the field position in the line. With header "code,name", the line
					// ",Foo" gives {name:Foo}, and code is left out.
					if (sb.length()>0 && ic<cols.size()) dict.putObject(cols.get(ic),new UString(sb.toString()));
					ic++;
					sb=new StringBuilder();
				} else if (ch=='\n'){
					if (sb.length()>0 && ic<cols.size()) dict.putObject(cols.get(ic),new UString(sb.toString()));
					ic++;
					sb=new StringBuilder();
					// A row is added at each unquoted newline, even when every field is empty, so
					// a blank line gives an empty UDict.
					array.addObject(dict);
					dict=new UDict();
					ic=0;
				} else {
					sb.append((char)ch);
				}
				prev_ch=ch;
			}
			// A last line without a newline is kept only if its final field has text or it had a
			// comma; text after a final newline adds nothing.
			if (sb.length()>0 && ic<cols.size()) dict.putObject(cols.get(ic),new UString(sb.toString()));
			if (sb.length()>0 || ic>0) array.addObject(dict);
			ic++;
			UTLF utlf=new UTLF();
			utlf.setContent(new UTLFContent(array));
			rd.close();
		}catch(UTLFException | IOException ex){
			System.err.println(ex);
		}
		return array;
	}

	/**
	 * True from construction until ContentPreloader finishes; setEditorTitle shows it in the
	 * title.
	 */
	boolean loading=false;
	private boolean mtmpIsModified;
	/**
	 * Snapshot of the master's dictionary taken by updateOriginalDict; isModified compares against
	 * it.
	 */
	private UDict originalDict;

	/**
	 * Calls isModified, which may redo the comparison, so the title reflects edits marked since
	 * the last call.
	 */
	void setEditorTitle()
	{
		String title=storage.getNameOfMTMP()+"エディタ";
		if (isModified()) title+=" (Modified)";
		if (loading) title+=" (データ読み込み中)";
		setTitle(title);
	}

	/**
	 * Takes a new baseline and clears the modified flag; with no master the baseline is null.
	 */
	private void updateOriginalDict()
	{
		if (master==null) originalDict=null; else
			originalDict=master.makeDict();
		mtmpIsModified=false;
	}
	/**
	 * Returns the cached flag unless editorInnovate has run since the last check. Then it
	 * compares: no baseline but a master that makes a dictionary means modified; a baseline with
	 * no master means modified; otherwise equivalentTo decides.
	 */
	public boolean isModified()
	{
		// recomputed only after editorInnovate()
		if (!innovated) return mtmpIsModified;
		innovated=false;
		mtmpIsModified=false;
		if (originalDict==null){
			if (master!=null && master.makeDict()!=null) mtmpIsModified=true;
		} else if (master==null){
			mtmpIsModified=true;
		} else if (!originalDict.equivalentTo(master.makeDict())){
			mtmpIsModified=true;
		}
		return mtmpIsModified;
	}
	/**
	 * Returns true when closing may go on. At the store question, Yes stores without asking again,
	 * No discards the changes, and Cancel stops. Closing the dialog returns CLOSED_OPTION, which
	 * matches no case, so st stays false and closing stops too.
	 */
	boolean askUpdate()
	{
		if (isModified()){
			int result=JOptionPane.showConfirmDialog(this,
					"編集中のデータは修正されています．\n修正内容をサーバに保存しますか?",
					"編集終了",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
			boolean st=false;
			switch (result){
			case JOptionPane.YES_OPTION:
				st=storeToServer(false);
				break;
			case JOptionPane.NO_OPTION:
				st=true;
				break;
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
			if (!st) return false;
		}
		// For open category editors, only Yes goes on, closing them with force true; No and Cancel
		// both keep this window open.
		if (categoryViewer.hasCEditor()){
			int result=JOptionPane.showConfirmDialog(this,
					"編集中の年度計画実績報告エディタがあります．\n終了してよろしいですか?",
					"編集終了",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
			switch (result){
			case JOptionPane.YES_OPTION:
				categoryViewer.closeCEditor(true);
				break;
			case JOptionPane.NO_OPTION:
				return false;
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
		}
		return true;
	}

	/**
	 * Edits elsewhere mark changes through editorInnovate, so refreshing the title on focus shows
	 * the modified note when the user returns.
	 */
	@Override
	public void windowGainedFocus(WindowEvent ev)
	{
		setEditorTitle();
	}
	@Override
	public void windowLostFocus(WindowEvent ev)
	{
	}

	/**
	 * WINDOW_CLOSING falls through into WINDOW_CLOSED's cleanup once askUpdate agrees. If it
	 * refuses, returning before super keeps the DISPOSE_ON_CLOSE default from running, so the
	 * window stays open.
	 */
	@Override
	public void processWindowEvent(WindowEvent ev)
	{
		switch (ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			if (!askUpdate()) return;
		case WindowEvent.WINDOW_CLOSED:
			if (findPanel!=null){
				findPanel.dispose();
				findPanel=null;
			}
			EdbMenu.removeWindow(this);
			manager.mtmpEditorManagerEditorClosed(this);
			break;
		// Activation registers this window with EdbMenu; the close cases remove it again.
		case WindowEvent.WINDOW_ACTIVATED:
			EdbMenu.addWindow(this);
			break;
		}
		super.processWindowEvent(ev);
	}

	@Override
	public void edbWindowRedraw()
	{
		categoryViewer.catalogue.repaint();
	}
	/**
	 * force skips the questions; otherwise it returns false when askUpdate stops the close. On
	 * closing it disposes the find panel, tells the manager, then disposes the window.
	 */
	@Override
	public boolean edbWindowClose(boolean force)
	{
		if (!force && !askUpdate()) return false;
		if (findPanel!=null){
			findPanel.dispose();
			findPanel=null;
		}
		manager.mtmpEditorManagerEditorClosed(this);
		dispose();
		return true;
	}

	private MTMPStorage<C> storage;
	private MTMPEditorManager manager;
	CViewer<C> categoryViewer;
	private MTMPMaster<C> master;
	/**
	 * Stays null when the current operator is not valid.
	 */
	private UReference userID;
	/**
	 * Cached maintainer data; loadMaintainers fills it and maintainerIsUpdated clears it.
	 */
	private Maintainer maintainers;

	@Override
	public MTMPStorage<C> getStorage(){ return storage; }
	@Override
	public MTMPMaster<C> getMaster(){ return master; }

	UReference getUserID(){ return userID; }
	Maintainer getMaintainer()
	{
		loadMaintainers(false);
		return maintainers;
	}

	/**
	 * Skips the load when data is cached and force is false. When retrieval returns null,
	 * is_supervisor keeps its previous value.
	 */
	private void loadMaintainers(boolean force)
	{
		if (maintainers!=null && !force) return;
		maintainers=Maintainer.retrieveMaintainer(storage);
		if (maintainers!=null) is_supervisor=maintainers.isSupervisor(userID);
	}

	/**
	 * Runs on its own thread and gives each category its content from one retrieveContentAll call,
	 * skipping codes without a category and null entries. It keeps the storage and master given at
	 * construction, so a later setContent with another master does not reach it. When the map is
	 * null, loading stays true and the title keeps its loading note.
	 */
	class ContentPreloader
		extends Thread
	{
		MTMPStorage<C> storage;
		MTMPMaster<C> master;
		ContentPreloader(MTMPStorage<C> st,MTMPMaster<C> mas){ storage=st; master=mas; }
		@Override
		public void run()
		{
			Map<String,UTLF> map=storage.retrieveContentAll();
			if (map!=null){
				for (String code:map.keySet()){
					C cat=master.findCategoryByCode(code);
					if (cat==null) continue;
					UTLF u=map.get(code);
					if (u==null) continue;
					cat.setContent(u);
				}
				storage.getEDB().trace("Preload : DONE.");
				loading=false;
				setEditorTitle();
				editorInnovate();
			}
		}
	}

	/**
	 * Order matters: the manager learns of the editor first, then the user ID and a forced
	 * maintainer load set supervisor rights before makeMenuBar reads them.
	 */
	public MTMPEditor(MTMPEditorManager mgr,MTMPStorage<C> st,MTMPMaster<C> mas)
	{
		super(mgr.getEDB(),"中期目標・中期計画エディタ");
		manager=mgr;
		storage=st;
		manager.mtmpEditorManagerEditorOpened(this);
		master=mas;
		EdbEID user=edb.operator();
		if (user.isValid()) userID=new UReference(edb.getPerson(user).createLogisticsId());
		loadMaintainers(true);

		// The loading flag and title are set before the preloader starts, because the preloader
		// clears the flag when it finishes.
		loading=true;
		setEditorTitle();
		MTMPEditor<C>.ContentPreloader ydp=new ContentPreloader(storage,master);
		ydp.start();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.applySlightMagnification(1024),EdbGUI.applySlightMagnification(736)));
		setVisible(true);

		// A viewer without a master is added first, and setContent then replaces it with one bound
		// to the master and takes the baseline snapshot.
		categoryViewer=new CViewer<C>(this,null);
		getContentPane().add(categoryViewer);

		makeMenuBar();
		setJMenuBar(mainMenuBar);
		revalidate();
		setContent(master);

		addWindowFocusListener(this);
	}
	
	/**
	 * Keeps the Find item in step with whether the catalogue lists any category.
	 */
	void notifyChanged()
	{
		findMenuItem.setEnabled(categoryViewer.catalogue.categoriesList.size()>0);
	}

	public C findCategoryByCode(String code)
	{
		if (master==null) return null;
		return master.findCategoryByCode(code);
	}

	/**
	 * Swaps in the given master, rebuilds the viewer for it and takes a new baseline, so the new
	 * content counts as unmodified; it returns true in every case.
	 */
	public boolean setContent(MTMPMaster<C> ma)
	{
		master=ma;
		EdbCursor.setWaitCursor(this);
		if (categoryViewer!=null) getContentPane().remove(categoryViewer);
		categoryViewer=new CViewer<C>(this,master);
		getContentPane().add(categoryViewer);
		revalidate();
		updateOriginalDict();
		setEditorTitle();
		EdbCursor.setNormalCursor(this);
		return true;
	}

	@Override
	public void editorStateChanged(EdbEditor editor)
	{
	}

	/**
	 * Set by editorInnovate and cleared by isModified when it recomputes.
	 */
	private boolean innovated=false;

	/**
	 * Does not compare anything itself; it only marks the data so the next isModified call
	 * compares again, then repaints the catalogue.
	 */
	@Override
	public void editorInnovate()
	{
		innovated=true;
		categoryViewer.catalogue.repaint();
	}

	@Override
	public void browserRedraw(boolean everything){}

	/**
	 * Subclasses create category editors, either at the default place or at a given year and
	 * index.
	 */
	abstract CEditor<C> openEditor(C cat);
	abstract CEditor<C> openEditor(C cat,int year,int index);

	@Override
	public YSet createEmptyYSet()
	{
		return storage.createEmptyYSet();
	}

	@Override
	public ASet createEmptyASet()
	{
		return storage.createEmptyASet();
	}

	/**
	 * Subclasses supply the columns that CTable uses for its value matrix.
	 */
	abstract CTable.ValueMatrixColumn[] getValueMatrixColumns();
}
