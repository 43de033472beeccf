/*
 * Runs the Swing window in which one person's evaluation sheet is edited, uploaded to the server,
 * saved locally and printed. Subclasses supply the categories, the parser, the writer and the
 * uploader, and this class wires them into tabs, a side column of per-category totals, an SDG
 * choice and the menus. Loading, whether from a file, a drop or the server, goes through
 * parseEvalSheetData. Then refreshMainFrame redraws the tabs, and setModified(false) marks the
 * sheet clean. The instance state used throughout is personEID, thisYear with thisDay,
 * selectedSDG, dataFile and the modified flag, while ESCommon holds static flags that every sheet
 * shares. The static factories pick a subclass from the year, then run askImport and
 * postOpenProcessing in a fixed order.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbCheckBox;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbEditor;
import jp.ac.ixteria.edb.gui.EdbEditorObject;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbProgress;
import jp.ac.ixteria.edb.gui.EdbScrollPane;
import jp.ac.ixteria.edb.gui.EdbWindow;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDFileListDropTarget;

/**
 * Abstract base for the concrete sheet layouts. A subclass must provide the version text, the
 * category list, the two parsers, save, upload, the data file extension and a post-open hook. The
 * class also serves as its own drop target for files, as the mouse listener for the side panels
 * and as the change listener for the category tabs.
 */
public abstract class EvalSheet extends EdbBrowser
	implements EdbDnDFileListDropTarget, MouseListener, ChangeListener, EdbWindow {
	/**
	 * The generic browser actions are given empty bodies here. File handling is routed instead
	 * through FileMenu and fileActionPerformed.
	 */
	public void browserActionPerformNew(){}
	public void browserActionPerformOpen(){}
	public void browserActionPerformClose(){}
	public void browserActionPerformSave(){}
	public void browserActionPerformSaveAs(){}
	public void browserActionPerformOutput(){}

	/**
	 * Each generic browser action reports itself as disabled, so the empty perform methods above
	 * are never reached through the enabled state.
	 */
	public boolean browserActionEnabledNew(){return false;}
	public boolean browserActionEnabledOpen(){return false;}
	public boolean browserActionEnabledClose(){return false;}
	public boolean browserActionEnabledSave(){return false;}
	public boolean browserActionEnabledSaveAs(){return false;}
	public boolean browserActionEnabledOutput(){return false;}

	/**
	 * These editor and browser callbacks are deliberately empty, and run does nothing either. All
	 * redrawing in this window goes through refresh, refreshValue and refreshMainFrame.
	 */
	@Override public void registEditorObject(EdbEditorObject eo){}
	@Override public void browserRedraw(boolean node_redraw){}
	@Override public void editorStateChanged(EdbEditor editor){}
	@Override public void run(){}

	//////////////////////////////////////////////////////////////////////////////////////////////
	protected int thisYear = 2022; // 処理中の年度
	/**
	 * This field depends on thisYear having been initialised first, which works only because of
	 * declaration order. It is the as-of day passed to getPrimaryDatumAt in personTitle and
	 * personAffiliation. Whenever thisYear changes, this field must be rebuilt too, as
	 * changeDocumentYear does.
	 */
	protected EdbDate thisDay = new EdbDate(thisYear, 5, 1); // 処理中の年度の5月1日
	/**
	 * This flag is static, so the bilingual notice in processWindowEvent appears at most once per
	 * JVM, however many sheets are opened.
	 */
	static boolean newFeatureIsShown = false;
	// 集計者モード
	static boolean isAggregator = false;
	/**
	 * This checkbox is created inside FileMenu. Its state is copied into the static isAggregator
	 * flag when the toggle action fires.
	 */
	EdbMenu.CBItem cbitemAggregator;
	/**
	 * This menu bar is created empty here. The menus defined below are meant to be attached to it.
	 */
	protected JMenuBar mainMenuBar = new JMenuBar();
	static final int TEXT_FIELD_WIDTH = 60;

	/**
	 * These two setters write static fields in ESCommon, so they affect every sheet in the
	 * process. Batch mode hides windows, skips the notice and the SDG prompt on activation, skips
	 * mouse listeners on the side panels and skips launching a viewer after HTML output.
	 */
	public static void setBatchProcessing(boolean batch){ ESCommon.batchProcessing = batch; }
	public static void setEliminate0PointItem(boolean eliminate){ ESCommon.eliminate0pointItem = eliminate; }
	//////////////////////////////////////////////////////////////////////////////////////////////
	abstract String getVersion();

	/**
	 * This stays NULL until parsing or a factory sets it. While it is invalid, the title,
	 * affiliation and caption lookups are skipped or yield empty text, and the activation prompts
	 * are not shown.
	 */
	protected EdbEID personEID = EdbEID.NULL; // 処理中の個人のEID
	EdbEID getPersonEID(){ return personEID; }
	int getThisYear(){ return thisYear; }
	/**
	 * The value UNKNOWN produces the "???" suffix in setFrameTitle. The LaTeX outputs print any
	 * value other than YOUTH as senior.
	 */
	ESCommon.ESAge personAge = ESCommon.ESAge.UNKNOWN; // 若手／シニアの区分

	//////////////////////////////////////////////////////////////////////////////////////////////
	// SDG
	//////////////////////////////////////////////////////////////////////////////////////////////
	ArrayList<EdbTuple> l_sdgs = null;
	/**
	 * This starts as NULL. While it remains invalid and a person is set, every window activation
	 * calls askSDG again.
	 */
	protected EdbEID selectedSDG = EdbEID.NULL;

	/**
	 * Builds the SDG list lazily on the first call and reuses it afterwards. The chooser starts
	 * from the current selection, and whatever getSelectedSDG returns after show becomes the new
	 * selection, even an invalid one. The side panel is repainted from that result.
	 */
	void askSDG(){
		if( l_sdgs==null || l_sdgs.size()==0 ){
			// SDGタプルをリストアップ
			ArrayList<EdbTuple> list = new ArrayList<>();
			// If the SDG table yields no tuples, l_sdgs is left empty and no dialog appears. The
			// query therefore runs again on the next call.
			EdbCatalogue ca_sdgs = edb.getTable("un2015sdg").getAllTuples();
			ca_sdgs.prefetchObjects(edb); // オブジェクトを先読み
			// The objects are prefetched before this loop, so the getTuple call made for each EID
			// can be served from what has already been read.
			for( EdbEID eid : ca_sdgs.eidList() ){
				list.add(edb.getTuple(eid));
			}
			l_sdgs = list;
		}
		if( l_sdgs!=null && l_sdgs.size()>0 ){
			SDGChooser chooser = new SDGChooser(edb, l_sdgs, selectedSDG);
			chooser.show(this);
			selectedSDG = chooser.getSelectedSDG();

			// 表示更新
			sdgPanel.refresh(selectedSDG);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// パネル類
	// ○メインパネル
	//   ・集計パネル(LEFT)
	//   ・TABを集めたパネル(CENTER) ### 各TABは，ESCategory::makePane()が生成したものを利用
	protected JComponent mainPane; // メインパネル
	/**
	 * Small side-panel box showing the caption of the chosen SDG. The titled form puts the title
	 * in the etched border with the value at row 0. The untitled form puts a centred title label
	 * at row 0 and the value at row 1. Only the titled form is created in this class.
	 */
	class SDGPanel extends EdbPanel {
		EdbLabel textValue;
		SDGPanel(String title, String v, boolean titled){
			if(titled){
				setBorder(EdbGUI.createTitledEtchedBorder(title));
				textValue = new EdbLabel();
				textValue.setHorizontalAlignment(SwingConstants.LEFT);
				textValue.setFont(EdbGUI.MEDIUM_FONT);
				add(0,0, textValue);
			}
			else{
				setBorder(EdbGUI.etchedBorder);
				EdbLabel label = new EdbLabel(title, EdbGUI.MEDIUM_FONT);
				add(0,0, label, GridBagConstraints.CENTER);
				textValue = new EdbLabel();
				textValue.setHorizontalAlignment(SwingConstants.LEFT);
				textValue.setFont(EdbGUI.MEDIUM_FONT);
				add(0,1, textValue, GridBagConstraints.WEST);
			}
		}
		/**
		 * Shows the bilingual main caption of the given EID. An invalid EID shows "(not selected)"
		 * instead, with a yellow text background so that a missing choice stands out.
		 */
		void refresh(EdbEID eid){
			String v = "(not selected)";
			if( eid.isValid() ){
				EdbCaption cap = EvalSheet.this.edb.getCaption(eid);
				v = new MLText(cap.getMainJapanese(), cap.getMainEnglish()).get();
			}
			// The fixed-width HTML table makes the label wrap long captions at 128 pixels, instead
			// of letting them widen the side column.
			textValue.setText("<html><table width=\"128\"><tr><td>"+v+"</td></tr></table></html>");
			setBackground(Color.WHITE, eid.isValid()?Color.WHITE:Color.YELLOW);
		}
		/**
		 * Also registers the listener on the inner value label. Clicks on the text therefore reach
		 * mouseClicked too, where hasComponent accepts both the panel and the label.
		 */
		public void addMouseListener(MouseListener lis){
			super.addMouseListener(lis);
			textValue.addMouseListener(lis);
		}
		/**
		 * Lets the panel and its value label take different colours. resetCategories uses this to
		 * show the selection colour behind a label that keeps its state colour.
		 */
		void setBackground(Color panelColor, Color textColor){
			setBackground(panelColor);
			textValue.setBackground(textColor);
		}
		/**
		 * Compares by identity with the panel or its one label. This is how mouseClicked decides
		 * that a click belongs to the SDG box.
		 */
		boolean hasComponent(Component co){
			return this==co || textValue==co;
		}
	}
	/**
	 * This panel is built during field initialisation, before the constructor body runs. It reads
	 * the database only later, when refresh is called.
	 */
	SDGPanel sdgPanel = new SDGPanel("SDG", "", true);

	/**
	 * Package-private constructor, so only the subclasses in this package, created through the
	 * static factories, can build a sheet.
	 */
	EvalSheet(EDB ec, String title){
		super(ec, title);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// データの検査
	//////////////////////////////////////////////////////////////////////////////////////////////
	void inspect(){
		// Delegates the data check to each category. ToggleYouth calls this again after the age
		// changes.
		for( ESCategory cat : getCategories() ){
			cat.inspect();
		}
	}

	/**
	 * Looks up the person's "@.title" value as of thisDay and returns its caption, built with the
	 * argument 8. It returns an empty string when the tuple, the datum or a valid caption is
	 * missing, so callers can concatenate the result without null checks.
	 */
	public String personTitle(EdbEID eid){
		String title = "";
		EdbTuple tuple = edb.getTuple(eid);
		if( tuple==null ) return "";
		EdbDatum datum = tuple.getPrimaryDatumAt("@.title", thisDay);
		if( datum==null ) return "";
		String s = datum.makeCaption(8);
		if( TextUtility.textIsValid(s) ) return s;
		return title;
	}
	public ESCommon.ESAge personAge(){ return personAge; }

	/**
	 * Works the same way as personTitle, but reads the "@.affiliation" attribute. It also returns
	 * an empty string when the tuple, the datum or a valid caption is missing.
	 */
	public String personAffiliation(EdbEID eid){
		String cap = "";
		EdbTuple tuple = edb.getTuple(eid);
		if( tuple==null ) return "";
		EdbDatum datum = tuple.getPrimaryDatumAt("@.affiliation", thisDay);
		if( datum==null ) return "";
		String s = datum.makeCaption(8);
		if( TextUtility.textIsValid(s) ) return s;
		return cap;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ドラッグ＆ドロップ
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override public boolean edbDnDDropTargetIsReady(){ return true; }

	/**
	 * Colours the main pane and the tab pane while files are dragged over the window. It resets
	 * them to white and the default when the drag leaves or ends.
	 */
	@Override public void edbDnDDropTargetSelected(boolean sel){
		mainPane.setBackground(sel? EdbGUI.SELECTION_COLOR : Color.WHITE);
		categoryTabbedPane.setBackground(sel? EdbGUI.SELECTION_COLOR : null);
	}

	/**
	 * Only the first dropped file is loaded and the rest are ignored. An empty list does nothing.
	 */
	@Override public void edbDnDDropFileList(java.util.List<java.io.File> list){
		if( list.size()>0 ){
			dropLoad(list.get(0));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// EdbGUI(EdbWindow)
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override public void processWindowEvent(WindowEvent ev){
		// On a close request, askSave runs first. Cancelling it returns before super is called, so
		// the window stays open. Otherwise control falls through into the closed case, which
		// removes the window from the menu's window list. Activation registers the window, shows
		// the one-time notice and may prompt for an SDG.
		switch( ev.getID() ){
		case WindowEvent.WINDOW_CLOSING:
			if( !askSave()) return;
		case WindowEvent.WINDOW_CLOSED:
			EdbMenu.removeWindow(this);
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			EdbMenu.addWindow(this);

			// The notice is shown only once per JVM, never in batch mode, and only when a person
			// is already set. The flag is set before the check on the person, so a sheet opened
			// without a person still uses up the one showing.
			if( !newFeatureIsShown && !ESCommon.batchProcessing ){
				newFeatureIsShown = true;
				if( personEID.isValid() ){
					EdbGUI.showNotice(this, new MLText(
					"<html><table width=\"512\"><tr><td style=\"color:red; font-weight:bold;\">"+
					"平成23年度より，論文，研究発表，教科書等の著作および受賞の情報"+
					"<ul>"+
					"<li>(1)教育 - ③教科書等作成</li>"+
					"<li>(1)教育 - ④教育賞等の受賞</li>"+
					"<li>(2)研究 - ①受賞</li>"+
					"<li>(2)研究 - ②論文・作品</li>"+
					"<li>(2)研究 - ③学会発表等</li>"+
					"<li>(2)研究 - ④著作等</li>"+
					"<li>(3)社会貢献 - ①受賞</li>"+
					"</ul>"+
					"については，教員業績報告書作成の前にEDBへの登録が必須となりました．"+
					"またその他の項目についても，本プログラムではEDBに既に登録してあること"+
					"を前提に作成されています．論文等の著作情報および受賞の情報をEDBに登録さ"+
					"れていない場合には，業績報告書作成を始める前に"+
					"「メインパネルの[研究]タブの中にある操作欄」または"+
					"ヘルプメニューからEdbAssistanceを開き，「マイページ」→「教員業績」を"+
					"参照して，EDBに対応する情報を登録してください．</td></tr>"+
					"<tr><td><hr /></td></tr>"+
					"<tr><td>[カテゴリ]，[セクション]，[アイテム]メニューのそれぞれにある"+
					"[情報をインポート]を用いてEDBや学務情報システムに登録済の関連するデータ"+
					"を一括して取り込むことができます．<tr><td><hr /></td></tr>"+
					"PubMedやCiNii，医中誌Webに登録されている論文情報を簡易にインポートして，"+
					"EDBに登録できます．<br />"+
					"◇ PubMed，CiNiiについては各アイテムの入力欄横の"+
					"[操作]メニューの[PubMedからデータをインポート]，[CiNiiからデータをインポート]"+
					"をご利用ください．<br />"+
					"◇ 医中誌Webにつきましては，メインパネルの[研究]タブに操作欄を用意して"+
					"おります．"+
					"</td></tr>"+
					"</table></html>",
					"<html><table width=\"512\"><tr><td style=\"color:red; font-weight:bold;\">"+
					"Since 2011, the information about articles, conference presentations, books, and awards"+
					"<ul>"+
					"<li>(1)Education - ③ Textbook</li>"+
					"<li>(1)Education - ④ Prize</li>"+
					"<li>(2)Research - ① Prize</li>"+
					"<li>(2)Research - ② Paper, Work</li>"+
					"<li>(2)Research - ③ Conference Presentations</li>"+
					"<li>(2)Research - ④ Book</li>"+
					"<li>(3)Social Contribution - ①Prize</li>"+
					"</ul>"+
					"must be registered to EDB."+
					"Please register above information to <a href=\"http://web.db.example\">EDB</a>"+
					", before creating evaluation sheet."+
					"To open EDB web page, draw down the [Help] menu and choose [EdbAssistance...]</td></tr>"+
					"<tr><td><hr /></td></tr>"+
					"<tr><td>Registered information on external database (EDB, school affair database) can"+
					" be imported by choosing [Import] in"+
					"[Category], [Section], [Item] menu.<tr><td><hr /></td></tr>"+
					"Article information on PubMed, CiNii and 「医中誌Web」 can be import to EDB.<br />"+
					"◇ PubMed, CiNii → Choose [Import from PubMed], [Import from CiNii] in draw-down menu [operation] for every item<br />"+
					"◇ 「医中誌Web」→Refer the [Research] Tab in main panel."+
					"</td></tr>"+
					"</table></html>"
						));
				}
			}

			// 聞いてみる
			if( !ESCommon.batchProcessing && personEID.isValid() ){
				// Because this runs on every activation, the chooser keeps reappearing until a
				// valid SDG has been selected.
				if( !selectedSDG.isValid() ) askSDG();
			}
			break;
		}
		// The default window handling runs for every event except a cancelled close.
		super.processWindowEvent(ev);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// データの変更
	//////////////////////////////////////////////////////////////////////////////////////////////
	void askImport(){
		// YES imports at once through importItem(true), which shows a notice rather than asking
		// again. NO, CANCEL and closing the dialog all leave the sheet untouched.
		int result = JOptionPane.showConfirmDialog(this,
			new MLText(
				"EDBや学務情報システムの登録情報を元に，論文情報や授業，\n"+
				"指導学生，全学委員会委員などの項目をあらかじめ入力する\n"+
				"ことが出来ます．\n"+
				"EDBや学務情報システムのその他から情報をインポートしますか?",

				"The information about paper, lecture, committee, ... can be import from EDB or other database.\n"+
				"Do you import these information ?"
			).get(),
			new MLText("情報のインポート", "Import").get(),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		switch( result ){
		case JOptionPane.YES_OPTION:
			importItem(true);
			break;
		case JOptionPane.NO_OPTION:
			break;
		}
	}

	// 修正されていればファイルへの保存を確認する（キャンセル時はfalse）
	boolean askSave(){
		// Asks only when the sheet is modified. YES returns the result of saveProcedure, so a
		// failed or cancelled save keeps the window open. CANCEL returns false. Any other answer,
		// NO included, returns true and the caller goes on without saving.
		if( isModified() ){
			int result = JOptionPane.showConfirmDialog(this,
				new MLText(
				"編集中のデータは修正されています．","Data has been modified.")+"\n"+
				new MLText("修正内容をファイルに保存しますか?","Save data to file ?")+"\n"+
				new MLText("(この保存は業績報告ではありません)","(This saving do not submit works)"),
				EdbGUI.mlt_QuitEditting.get(),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
			switch( result ){
			case JOptionPane.YES_OPTION:
				return saveProcedure(true);
			case JOptionPane.CANCEL_OPTION:
				return false;
			}
		}
		return true;
	}

	/**
	 * Holds the local file last opened or saved. It supplies the target for a plain Save, the
	 * start folder for the choosers and the folder returned by getWorkingDirectory.
	 */
	protected File dataFile = null;
	//////////////////////////////////////////////////////////////////////////////////////////////
	// ファイルのロード
	//////////////////////////////////////////////////////////////////////////////////////////////
	private UTLF utlf_supplement; // サーバのEvalSheetSupplement
	/**
	 * This cache is static, so the notice and glossary data are fetched once and shared by every
	 * sheet in the process.
	 */
	private static UTLF utlf_NoticeAndGlossary; // 連絡用Noticeデータ

	/**
	 * Remembers the year before parsing, because parsing may set thisYear from the file. If the
	 * year changed, changeDocumentYear offers to switch back. A successful load ends by rebuilding
	 * the title and the panes and marking the sheet unmodified. A parse failure returns false
	 * before any of that happens.
	 */
	public boolean load(File file){
		int oldThisYear = thisYear;
		ESCommon.clearAssistMsg();
		ESCommon.showAssistMsg(new MLText(
			"ファイル ("+file+") を読み込んでいます．",
			"Loading from File ("+file+")."
		));
		EdbCursor.setWaitCursor(this);
		// The file parser is given 0 as its year argument, whereas download passes an explicit
		// target year.
		if( !parseEvalSheetData(file, 0) ){
			EdbGUI.showAlert(this, new MLText(
				"ファイルを正常に読み込めませんでした．",
				"Could not load file."
			));
			return false;
		}
		EdbCursor.setNormalCursor(this);

		if( oldThisYear != thisYear ) changeDocumentYear(oldThisYear);

		EdbCursor.setWaitCursor(this);

		setFrameTitle();
		refreshMainFrame();
		EdbCursor.setNormalCursor(this);
		ESCommon.showAssistMsg(new MLText("読み込み終了．","Loading is completed."));

		setModified(false);
		return true;
	}
	// year: 取り込むデータの年度
	abstract boolean parseEvalSheetData(String data, int year);

	/**
	 * Fetches the data stored on the server under year and parses it with targetYear. This lets a
	 * new year's sheet be seeded from an earlier one. For example, downloadEvalSheet with year N+1
	 * and baseYear N reads EvalSheet/N and parses it for N+1. After parsing, the same year check,
	 * refresh and clean-flag steps as in load follow.
	 */
	private boolean download(int year, int targetYear, EdbEID eid){
		int oldThisYear = thisYear;
		ESCommon.clearAssistMsg();
		ESCommon.showAssistMsg(new MLText(
			"データをダウンロードしています．",
			"Downloading."
		));
		EdbCursor.setWaitCursor(this);
		// A null result means the server returned nothing for this year and EID. The method then
		// stops with an alert and reports failure, which downloadEvalSheet treats as the cue to
		// start a fresh sheet.
		String s = downloadData(year, eid);
		if( s==null ){
			EdbGUI.showAlert(this, new MLText(
				"サーバに対象データがありませんでした．",
				"Data is not found on server."
			));
			return false;
		}
		if( !parseEvalSheetData(s, targetYear) ){
			EdbGUI.showAlert(this, new MLText(
				"データを正常に解析出来ませんでした．",
				"Data could not be parsed correctly."
			));
			return false;
		}
		EdbCursor.setNormalCursor(this);

		if( oldThisYear != thisYear ) changeDocumentYear(oldThisYear);

		EdbCursor.setWaitCursor(this);

		setFrameTitle();
		refreshMainFrame();
		EdbCursor.setNormalCursor(this);
		ESCommon.showAssistMsg(new MLText("読み込み終了．","Loading is completed."));

		setModified(false);
		return true;
	}

	/**
	 * The server path is "EvalSheet/" followed by the year, and the entry name is the EID's text
	 * form. uploadData writes to the same pair, so a download for that year and EID reads back
	 * what was uploaded.
	 */
	String downloadData(int year, EdbEID eid){
		return edb.egDownloadAsString("EvalSheet/"+year, ""+eid);
	}
	boolean uploadData(int year, EdbEID eid, CharSequence s){
		return edb.egUpload("EvalSheet/"+year, ""+eid, s);
	}

	// サーバに保存されているEvalSheetSupplementを取得
	UTLF retrieveSupplement(){
		// Parses the supplement once per sheet and reuses it. A missing download or a parse error
		// leaves the cache null, so the next call tries again. A cached result is never refetched,
		// even if thisYear or personEID changes afterwards.
		if( utlf_supplement == null ){
			String s = edb.egDownloadAsString("EvalSheetSupplement/"+thisYear, ""+personEID);
			if( s==null ) return null;
			try( java.io.StringReader rdr=new java.io.StringReader(s) ){
				utlf_supplement = new UTLF(rdr);
			}
			catch(jp.ac.ixteria.db.utlf.UTLFException|java.io.IOException ex){
				System.err.println(ex);
			}
		}
		return utlf_supplement;
	}
	/**
	 * Returns null whenever retrieveSupplement does, so callers need a single null check.
	 */
	UDict retrieveSupplementDict(){
		UTLF u = retrieveSupplement();
		if( u==null ) return null;
		return u.getContentDict();
	}

	// サーバに保存されているNoticeAndGlossaryを取得
	UTLF retrieveNoticeAndGlossary(){
		// Keyed by thisYear and by the logged-in operator rather than the sheet's person. Once one
		// sheet has filled this static cache, every other sheet gets the same content.
		if( utlf_NoticeAndGlossary == null ){
			String s = edb.egDownloadAsString("EvalSheetDocument/"+thisYear+"/NoticeAndGlossary", ""+edb.operator());
			if( s==null ) return null;
			try( java.io.StringReader rdr=new java.io.StringReader(s) ){
				utlf_NoticeAndGlossary = new UTLF(rdr);
			}
			catch(jp.ac.ixteria.db.utlf.UTLFException|java.io.IOException ex){
				System.err.println(ex);
			}
		}
		return utlf_NoticeAndGlossary;
	}
	UDict retrieveNoticeAndGlossaryDict(){
		UTLF u = retrieveNoticeAndGlossary();
		if( u==null ) return null;
		return u.getContentDict();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ドロップで読み込み
	//////////////////////////////////////////////////////////////////////////////////////////////
	public boolean dropLoad(File file){
		// dataFile is updated only after a successful load. A failed drop therefore leaves the
		// previous save target in place.
		boolean st = load(file);
		if( st ) dataFile = file;
		return st;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// dataFileを元にワーキングディレクトリを推定
	//////////////////////////////////////////////////////////////////////////////////////////////
	File getWorkingDirectory(){
		// A bare relative name such as the default "<eid>.<ext>" built in saveProcedure has no
		// parent, so this returns null and the choosers keep their default folder.
		if( dataFile!=null && dataFile.getParent()!=null ){
			return new File( dataFile.getParent() );
		}
		return null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 修正チェック
	//////////////////////////////////////////////////////////////////////////////////////////////
	private boolean sheetIsModified = false;
	/**
	 * Holds the title without the modified marker, and edbWindowGetTitle returns it in that form.
	 */
	private MLText sheetTitle = new MLText();
	/**
	 * Rebuilds the window title from sheetTitle, adding " (Modified)" while the flag is set.
	 * setFrameTitle sets the title without the marker, so any caller that needs both must call
	 * setModified after it.
	 */
	void setModified(boolean m){
		sheetIsModified = m;
		setTitle(sheetTitle+(sheetIsModified? " (Modified)": ""));
	}
	boolean isModified(){ return sheetIsModified; }

	/**
	 * Builds the bilingual title in stages. The version and year come first, then, when a person
	 * is set, the person's caption, the EID in parentheses, the affiliation and the job title. An
	 * age suffix always comes last. An English result looks like "Work Evaluation Sheet (Ver.v)
	 * (for Y Data) --- Name(eid) / Dept / Title(Age: Senior)".
	 */
	void setFrameTitle(){
		sheetTitle = new MLText(
		"教員業績報告書 (Ver."+getVersion()+") ("+thisYear+"年度データ用)",
		"Work Evaluation Sheet (Ver."+getVersion()+") (for "+thisYear+" Data)");
		if( personEID.isValid() ){
			// This assumes the tuple exists whenever the EID is valid, since makeCaption is called
			// on it directly.
			sheetTitle = new MLText(sheetTitle,
				new MLText(" --- "+edb.getTuple(personEID).makeCaption())
			);
			sheetTitle = new MLText(sheetTitle,
				new MLText("("+personEID+")")
			);
			sheetTitle = new MLText(sheetTitle,
				new MLText(" / "+personAffiliation(personEID))
			);
			sheetTitle = new MLText(sheetTitle,
				new MLText(" / "+personTitle(personEID))
			);
		}
		switch(personAge){
		case YOUTH:
			sheetTitle = new MLText(sheetTitle, new MLText("（若手教員）","(Age: Youth)"));
			break;
		case SENIOR:
			sheetTitle = new MLText(sheetTitle, new MLText("（シニア教員）","(Age: Senior)"));
			break;
		default:
			sheetTitle = new MLText(sheetTitle, new MLText("（???教員）","(Age: ???)"));
			break;
		}
		setTitle(sheetTitle.get());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ダウンロード／アップロード
	//////////////////////////////////////////////////////////////////////////////////////////////
	protected void procedureDownload(){
		// Reloads the server copy for the current year as both the source and the target, so no
		// year shift happens.
		download(thisYear, thisYear, personEID);
	}
	/**
	 * dataFile is assigned before load runs. A file that fails to parse therefore still becomes
	 * the target for the next plain Save. Only an explicit cancel returns early, and exceptions
	 * are printed and swallowed.
	 */
	void procedureOpen(){
		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		chooser.setDialogTitle(new MLText("業績報告書ファイルを開く", "Open Work Evaluation Sheet File").get());
		if( dataFile!=null ) chooser.setSelectedFile(dataFile);
		int result = chooser.showOpenDialog(this);
		if( result == JFileChooser.CANCEL_OPTION) return;

		try{
			dataFile = chooser.getSelectedFile();
			load(dataFile);
		}
		catch( Exception ex ){
			System.err.println(ex);
		}
	}

	/**
	 * Confirmation dialog that must be accepted before uploading. The upload button stays disabled
	 * until the verification checkbox is ticked. Clicking it sets doUpload and closes the dialog,
	 * while cancelling or closing leaves doUpload false. JOptionPane.createDialog returns a modal
	 * dialog, so show blocks until it closes.
	 */
	class ConfirmAndUploadDialog implements ActionListener, ChangeListener {
		JDialog dialog;
		EdbCheckBox confirmCheck;
		EdbButton uploadButton;
		boolean doUpload = false;

		ConfirmAndUploadDialog(JFrame frame){
			confirmCheck = new EdbCheckBox(new MLText(
				"業績報告書記載の業績は内容が正しいことを確認済みです．",
				"I have verified the correctness of my Work Evaluation Sheet."
			), false);
			uploadButton = new EdbButton(new MLText("サーバに保存", "Save to server"));
			uploadButton.setEnabled(false); // チェックが入って，初めて有効になる

			confirmCheck.addChangeListener(this);
			uploadButton.addActionListener(this);

			// The custom button is passed as an option object, so JOptionPane does not close the
			// dialog on its own; actionPerformed disposes it instead. Choosing options[1] as the
			// initial value puts the default focus on the cancel choice.
			Object [] options = { uploadButton, "キャンセル" };
			JOptionPane pane = new JOptionPane(
				new Object[]{
					new MLText(
						"作成した業績報告書をサーバに保存します．",
						"Save Evaluation Sheet to server."
					),
					"",
					new MLText(
						"業績報告〆切日においてサーバに保存されている業績報告書は，",
						"At closing date, it is regarded that Work Evaluation Sheet is verified"
					),
					new MLText(
						"その内容の正確さを本人が確認したものとして取り扱われます．",
						"its correctness by concerned person."
					),
					new MLText(
						"サーバに保存するには次のチェックボックスをチェックして下さい．",
						"In order to save data to server, please check next checkbox"
					),
					confirmCheck,
					new MLText(
						"（または，〆切までに内容確認した業績報告書をサーバに保存しなおします．）",
						"(or re-submit data by deadline)"
					)
				}, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[1]);
			dialog = pane.createDialog(frame, new MLText("業績報告書をサーバに保存","Save Evaluation Sheet to server").get());
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}
		void show(){
			dialog.setVisible(true);
		}
		@Override public void actionPerformed(ActionEvent ae){
			doUpload = true;
			dialog.dispose();
		}
		@Override public void stateChanged(ChangeEvent ev){
			// This runs on every checkbox state change, so unticking the box disables the upload
			// button again.
			uploadButton.setEnabled( confirmCheck.isSelected() );
		}
	}
	/**
	 * Collects "category section" for every section whose state is not Normal, joined by newlines.
	 * For example, two flagged sections give "Cat1 SecA\nCat3 SecB". The result is empty when
	 * every section is Normal.
	 */
	private CharSequence checkPoint0(){
		StringBuilder msg = new StringBuilder();
		for( ESCategory cat : getCategories() ){
			for( ESSection sec : cat.getSections() ){
				if( sec.getState()!=ESCommon.ES_State.Normal ){
					if( TextUtility.textIsValid(msg) ) msg.append("\n");
					msg.append(cat.getName()+" "+sec.getTitle());
				}
			}
		}
		return msg;
	}
	abstract boolean upload(int year, EdbEID eid);

	/**
	 * With force false and nothing modified, it returns true without any dialog. The menu always
	 * passes true. Incomplete sections trigger only a warning, and the upload can still go ahead.
	 * The result is false when the user declines the confirmation or when upload fails.
	 */
	boolean uploadProcedure(boolean force){
		if( !force && !isModified() ) return true; // 何もなければ無視して終わり．
		CharSequence err = checkPoint0();
		if( TextUtility.textIsValid(err) ){
			EdbGUI.showAlert(this, new MLText(
				"入力が不十分なためポイント化されていないアイテムが\n"+err+"\nにあります．\n"+
				"（入力が不十分なアイテムの場所はポイント欄に黄色で示してあります．）\n"+
				"全ての入力欄を満たすか，不要なアイテムは削除してください．",
				"There are insufficient item.\n"+err+"\n(They are indicated by YELLOW in point column.)"+"\nPlease fill all input column, or delete them."
			));
		}

		ConfirmAndUploadDialog dialog = new ConfirmAndUploadDialog(this);
		dialog.show(); // ダイアログが閉じるまでモーダルに待つ
		if( !dialog.doUpload ) return false;

		ESCommon.clearAssistMsg();
		ESCommon.showAssistMsg(new MLText("アップロード中...", "Uploading..."));
		// The subclass upload sends the current contents for thisYear and personEID. Only its
		// boolean result decides between the success notice and the failure alert.
		if( upload(thisYear, personEID) ){
			EdbGUI.showNotice(this,
				new MLText(
					"サーバに保存（業績を報告）しました．\n"+
					"報告された業績を確認するには，メインパネルから\n"+
					"「サーバに保存されている業績報告書を編集する」\nを実行して下さい．",
					"Saved on server (Work Evaluation Sheet has bee submitted)\n"+
					"You may verify the submitted sheet with\n"+
					"「サーバに保存されている業績報告書を編集する」\n"+
					"on main-panel."
				));
			return true;
		}
		EdbGUI.showAlert(
			this,
			new MLText(
				"アップロードに失敗しました．",
				"Failed to upload."
			));
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 保存
	//////////////////////////////////////////////////////////////////////////////////////////////
	abstract boolean save(File file);

	/**
	 * A plain Save writes straight to dataFile when it is an absolute path. If that write fails,
	 * or there is no absolute path, it falls through to the chooser, as Save As always does. It
	 * returns true only when a write succeeds, and false on cancel, failure or an exception.
	 */
	boolean saveProcedure(boolean as){
		ESCommon.clearAssistMsg();

		if( !as ){
			if( dataFile!=null && dataFile.isAbsolute() ){
				ESCommon.showAssistMsg(
					new MLText("ファイル("+dataFile+")に保存中...","Saving ("+dataFile+")...")
				);
				if( save( dataFile ) ){
					ESCommon.showAssistMsg(
						new MLText("保存終了．","Saved.")
					);
					return true;
				}
			}
		}

		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		if( dataFile == null ){
			// With no earlier file, a bare "<eid>.<ext>" name is made. Having no parent, it leaves
			// the chooser in the warehouse folder even for Save As.
			dataFile = new File(personEID+"."+getDataFileExtension());
		}
		//////////////////////////////////////////////////////////////////////
		// 名前をつけて保存するときは Current Directory を指定する．
		//////////////////////////////////////////////////////////////////////

		if( as && dataFile.getParent()!=null ){
			// Save As opens in the folder of the file last used.
			chooser.setCurrentDirectory( new File( dataFile.getParent() ) );
		}
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.CANCEL_OPTION ) return false;

		try{
			dataFile = chooser.getSelectedFile();
			// The extension is added only when the chosen name contains no dot at all. "report"
			// becomes "report.<ext>", but "my.report" is kept as typed.
			int i = dataFile.getName().lastIndexOf('.');
			if( i<0 ){
				dataFile = new File( dataFile.getPath()+"."+getDataFileExtension() );
			}

			ESCommon.showAssistMsg(
				new MLText("ファイル("+dataFile+")に保存中...","Saving ("+dataFile+")...")
			);
			boolean st = save(dataFile);
			if( st ){
				ESCommon.showAssistMsg(
					new MLText("保存終了．","Saved.")
				);
				return true;
			}
			EdbGUI.showAlert(this, new MLText("保存に失敗しました．","Failed to save."));
		}
		catch( Exception ex ){
			System.err.println(ex);
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ファイルの解析／印刷(Line単位)
	//////////////////////////////////////////////////////////////////////////////////////////////
	abstract String getDataFileExtension();

	/**
	 * Recursively counts the files whose last suffix matches "." plus ext, ignoring case. A folder
	 * holding a.EXT, b.txt and sub/c.ext counts as 2. A folder that cannot be listed counts as 0.
	 * dataPrint uses this count as the progress maximum, so its filter must stay the same as the
	 * one in printDataToPrinter.
	 */
	int countProcessDataFiles(File file, String ext){
		int count = 0;
		if( file.isDirectory() ){
			File [] files = file.listFiles();
			if( files != null ){
				for( int i=0; i<files.length; i++ ){
					count += countProcessDataFiles( files[i], ext );
				}
			}
		}
		else{
			String fn = file.getName();
			int idx = fn.lastIndexOf('.');
			if( idx >= 0 && fn.substring(idx).equalsIgnoreCase("."+ext) ){
				return 1;
			}
		}
		return count;
	}
	/**
	 * The file form of the parser. load and printDataToPrinter both call it with year 0.
	 */
	abstract boolean parseEvalSheetData(File file, int year);

	/**
	 * Output strategy driven by dataPrint. open is called once, then print_prefix and
	 * print_postfix wrap each folder and print_data runs for each parsed file, and close is called
	 * last. The level argument is the folder depth, which is 1 for each entry chosen by the user.
	 */
	abstract class DataPrinter {
		File output_file;
		DataPrinter(File f){ output_file = f; }
		abstract String getTitle();
		abstract boolean open() throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException;
		abstract boolean close();
		abstract boolean print_prefix(File file, int level);
		abstract boolean print_postfix(File file, int level);
		abstract boolean print_data(File file, int level);
	}
	/**
	 * Summary CSV with one row per data file. Fixed columns come first (file, EID, name,
	 * affiliation, title), then, for each summable category, a total column followed by one column
	 * per section. print_data has to skip exactly the same categories, or its cells will no longer
	 * line up under this header.
	 */
	class DataPrinter_CSV extends DataPrinter {
		String TITLE = "CSVに変換";
		java.io.PrintStream otxt;
		String encoding;
		EdbPrint ep;
		DataPrinter_CSV(File file, String enc){ super(file); encoding=enc; }
		@Override String getTitle(){ return TITLE; }
		@Override boolean open() throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
			otxt = new java.io.PrintStream(new java.io.FileOutputStream(output_file), true, encoding);
			ep = EdbPrint.getInstance(EvalSheet.this.edb, "STANDARD", EdbDoc.getInstance(EvalSheet.this.edb, jp.ac.ixteria.edb.doc.CSV.class, otxt));
			ep.tableStart(0, 14);
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell("File"));
			row.add(EdbDoc.createCell("EID"));
			row.add(EdbDoc.createCell("Name"));
			row.add(EdbDoc.createCell("Affiliation"));
			row.add(EdbDoc.createCell("Title"));
			int cno = 1;
			for( ESCategory cat : EvalSheet.this.getCategories() ){
				if( !cat.isSummable() ){
					continue;
				}
				row.add(EdbDoc.createCell(cat.getName().get()));
				// Section columns are labelled "(n)-id", where n counts only summable categories.
				// If the first category is not summable, the second one's sections appear as
				// "(1)-...".
				for( ESSection sec : cat.getSections() ){
					row.add(EdbDoc.createCell("("+(cno)+")-"+sec.getID()));
				}
				cno++;
			}
			ep.print(row);
			return true;
		}
		/**
		 * The table is ended before the stream is closed, so the final CSV content is written
		 * while the stream is still open.
		 */
		@Override boolean close(){ 
			ep.tableEnd();
			otxt.close();
			return true;
		}
		@Override boolean print_prefix(File file, int level){ return true; }
		@Override boolean print_postfix(File file, int level){ return true; }
		/**
		 * Reads whatever the sheet holds at that moment, which printDataToPrinter has just filled
		 * by parsing the file and calling refreshValue. The cells therefore describe that file,
		 * not the sheet the user had open.
		 */
		@Override boolean print_data(File file, int level){
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(file+""));
			row.add(EdbDoc.createCell(personEID.get()+""));
			String name = "(no name)";
			EdbTuple tuple = edb.getTuple(personEID);
			if( tuple!=null ) name = tuple.makeCaption();
			row.add(EdbDoc.createCell(name));
			row.add(EdbDoc.createCell(personAffiliation(personEID)));
			row.add(EdbDoc.createCell(personTitle(personEID)));

			for( ESCategory cat : EvalSheet.this.getCategories() ){
				if( !cat.isSummable() ){
					continue;
				}
				row.add(EdbDoc.createCell(new EdbDoc.RealText(1, cat.getTotal())));
				for( ESSection sec : cat.getSections() ){
					row.add(EdbDoc.createCell(new EdbDoc.RealText(1, sec.getTotal())));
				}
			}
			ep.print(row);
			return true;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	class DataPrinter_LaTeX extends DataPrinter {
		String TITLE = "資料作成(LaTeX)";
		java.io.PrintStream otxt;
		EdbPrint ep;
		DataPrinter_LaTeX(File file){ super(file); }
		@Override String getTitle(){ return TITLE; }
		@Override boolean open() throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
			otxt = EdbFile.openPrintStream(output_file);
			ep = EdbPrint.getInstance(EvalSheet.this.getEDB(), "STANDARD", EdbDoc.getInstance(EvalSheet.this.getEDB(), jp.ac.ixteria.edb.doc.TeX.class, otxt));
			return true;
		}
		@Override boolean close(){ 
			otxt.close();
			return true;
		}
		@Override boolean print_prefix(File file, int level){
			if( level <= 2 ) ep.print(new EdbDoc.RawText("\\begin{部局}{"),new EdbDoc.Text(file.getName()),new EdbDoc.RawText("}%\n"));
			return true;
		}
		@Override boolean print_postfix(File file, int level){
			if( level <= 2 ) ep.puts("\\end{部局}%\n\n");
			return true;
		}
		/**
		 * Writes one sheet environment. It takes the person's EID, name, title, affiliation and
		 * age group, then a summary of 評点 lines (category "n" and section "n:m" with their totals)
		 * and then each category's own LaTeX. Unlike printLaTeX, it includes every section and
		 * every category, whether used or not.
		 */
		@Override boolean print_data(File file, int level){
			ep.clearEOI();
			ep.addEOI(EvalSheet.this.getPersonEID());
			String name = "(no name)";
			EdbTuple tuple = EvalSheet.this.getEDB().getTuple(EvalSheet.this.getPersonEID());
			if( tuple!=null ) name = tuple.makeCaption();

			ep.puts("\\begin{教員業績評価シート}");
			ep.print(new EdbDoc.RawText("{"+EvalSheet.this.getPersonEID()+"}{"), new EdbDoc.Text(name), new EdbDoc.RawText("}"));
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(EvalSheet.this.personTitle(EvalSheet.this.getPersonEID())), new EdbDoc.RawText("}"));
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(EvalSheet.this.personAffiliation(EvalSheet.this.getPersonEID())), new EdbDoc.RawText("}"));
			// Any age other than YOUTH, UNKNOWN included, is printed as senior.
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(EvalSheet.this.personAge()==ESCommon.ESAge.YOUTH? "若手教員": "シニア教員"), new EdbDoc.RawText("}%\n"));
			ep.puts("\\ESSummary{%\n");
			int cno = 1;
			double total = 0.0;
			for( ESCategory cat : EvalSheet.this.getCategories() ){
				if( !cat.isSummable() ) continue;
				double ctotal = cat.getTotal();
				ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text(""+cno),
					new EdbDoc.RawText("}{"), new EdbDoc.Text(cat.getName().get()),
					new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, ctotal)),
					new EdbDoc.RawText("}%\n"));
				total += ctotal;
				int sno = 1;
				for( ESSection sec : cat.getSections() ){
					ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text((cno)+":"+(sno)),
							new EdbDoc.RawText("}{"), new EdbDoc.Text(sec.getTitle().get()),
							new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, sec.getTotal())),
							new EdbDoc.RawText("}%\n"));
					sno++;
				}
				cno++;
			}
			// Only the EKPI mode gets an overall total line. The running total covers summable
			// categories only.
			switch( ESCommon.processingMode ){
			case EKPI:
				ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text("合計"),
					new EdbDoc.RawText("}{"), new EdbDoc.Text("合計"),
					new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, total)),
					new EdbDoc.RawText("}%\n"));
				break;
			}
			ep.puts("}%\n");
			for( ESCategory cat : EvalSheet.this.getCategories() ){
				cat.printLaTeX(ep);
			}

			ep.puts("\\end{教員業績評価シート}%\n\n");
			return true;
		}
	}

	/**
	 * Walks the tree depth-first. A folder that cannot be listed returns false without a prefix.
	 * Each matching file is parsed into this sheet, its values are recomputed and it is printed. A
	 * parse failure alerts and returns false for that file only, since the caller ignores the
	 * result and goes on with its siblings.
	 */
	boolean printDataToPrinter(File file, DataPrinter dp, int level){
		if( file.isDirectory() ){
			File [] files = file.listFiles();
			if( files == null ) return false;
			dp.print_prefix(file, level);
			for( int i=0; i<files.length; i++ ){
				printDataToPrinter( files[i], dp, level+1 );
			}
			dp.print_postfix(file, level);
		}
		else{
			String fn = file.getName();
			int idx = fn.lastIndexOf('.');
			if( idx >= 0 && fn.substring(idx).equalsIgnoreCase("."+getDataFileExtension()) ){
				System.out.println(file);
				if( !parseEvalSheetData(file, 0) ){
					EdbGUI.showAlert(this, new MLText("データを正常に読み込めませんでした: "+file,"Data is not read correctly: "+file));
					System.err.println("Cannot parse data file: "+file);
					return false;
				}
				// The totals must be recomputed after parsing. Otherwise print_data would read the
				// values cached from the previous file.
				refreshValue();
				dp.print_data(file, level);
			}
			progress.setValue(++processed);
		}
		return true;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// main work
	//////////////////////////////////////////////////////////////////////////////////////////////
	protected EdbProgress progress;
	/**
	 * This counter is reset by dataPrint and advanced by printDataToPrinter to drive the progress
	 * bar.
	 */
	protected int processed = 0;
	/**
	 * Opens the printer first, and an open failure returns false before the cursor or the progress
	 * bar changes. It then counts the matching files for the progress maximum and walks each
	 * chosen entry at level 1. Because every file was parsed into this sheet, the final
	 * refreshMainFrame shows the data of the last file processed.
	 */
	public boolean dataPrint(File [] files, DataPrinter dp){
		try{
			dp.open();
		}
		catch(java.io.FileNotFoundException|java.io.UnsupportedEncodingException ex){
			System.err.println(ex);
			return false;
		}
		EdbCursor.setWaitCursor(this);

		int nfiles=0;
		processed=0;
		for( int i=0; i<files.length; i++ ){
			nfiles += countProcessDataFiles( files[i], getDataFileExtension() );
		}
		System.err.println("NumberOfFiles : "+ nfiles);
		progress = new EdbProgress(this, dp.getTitle(), nfiles);
		for( int i=0; i<files.length; i++ ){
			printDataToPrinter( files[i], dp, 1 );
		}
		progress.dispose();

		EdbCursor.setNormalCursor(this);
		dp.close();

		refreshMainFrame();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// HTMLの印刷（印刷プレビューとして）
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static final String CSS_url="http://cms.db.example/dist/EDB/Java/lib/evalsheet/css/common.css";

	/**
	 * Writes the XHTML preamble, with no-cache meta tags, the stylesheet link and an escaped
	 * title. It opens the body and the container division and adds a header division with a
	 * level-1 heading. printHTMLTailer must follow to close the container, body and html elements.
	 */
	public static void printHTMLHeader(EdbPrint ep, String title, String css){

		ep.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		ep.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		ep.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
		ep.puts("\t<head>\n");

		ep.puts("\t\t<meta http-equiv=\"Pragma\" content=\"no-cache\" />\n");
		ep.puts("\t\t<meta http-equiv=\"Cache-Control\" content=\"no-cache\" />\n");
		ep.puts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		ep.puts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
		ep.puts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\""+css+"\" title=\"evalsheet\" />\n");

		ep.puts("\t\t<title>"); ep.print(new EdbDoc.Text(title)); ep.puts("</title>\n");
		ep.puts("\t</head>\n");
		ep.puts("\t<body text=\"black\" bgcolor=\"white\" style=\"margin:0px 3%\">\n");
		ep.puts("<div id=\"container\">\n");
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
				.add(EdbDoc.createHeading(1, title)));
	}
	/**
	 * Adds a footer paragraph that ends with the current local time, then closes the container
	 * division, body and html opened by printHTMLHeader.
	 */
	public static void printHTMLTailer(EdbPrint ep){

		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("footer"))
			.add(EdbDoc.createParagraph()
				.add(new HTML.Tag("i").add(
					new EdbDoc.Text("This web page was created by "),
					new EdbDoc.Text("Institutional Research Office").linkTo("http://cms.db.example/DAV/organization/276983/"),
					new EdbDoc.Text(", Example Institute @ "+ChronoUtility.nowAsLocalDateTimeText())
		))));
		ep.puts("</div>\n");

		ep.puts("</body>\n");
		ep.puts("</html>\n");
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public boolean printHTML(File file, String css){
		// The short form prints without the rank graph links.
		return printHTML(file, css, false, null);
	}
	/**
	 * Writes a standalone UTF-8 HTML page. It contains a title that depends on the processing
	 * mode, a button that opens the server-side editor for this EID, and a summary table. Detail
	 * sections for each used category follow, with optional rank images at the end. Outside batch
	 * mode it then tries to open the file in an external viewer. Only a failure to open the output
	 * file returns false.
	 */
	public boolean printHTML(File file, String css, boolean linktograph, String linkprefix){
		try( java.io.PrintStream otxt = new java.io.PrintStream(new java.io.FileOutputStream(file), true, "UTF-8") ){
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));

			ep.clearEOI();
			ep.addEOI(personEID);

			String title = "教員業績報告書 ("+thisYear+"年度)";
			switch( ESCommon.processingMode ){
			case IAMS: title = "先端酵素学研究所 指標 ("+thisYear+"年度)"; break;
			case EKPI: title = "教員 E-KPI ("+thisYear+"年度)"; break;
			default:   title = "教員業績報告書 ("+thisYear+"年度)"; break;
			}
			if( personEID.isValid() ) title += " --- "+edb.getTuple(personEID).makeCaption();

			EvalSheet.printHTMLHeader(ep, title, css);

			EdbDoc.Container container = new EdbDoc.Container();

			// The button's onclick opens a launcher page in a small window. The page address
			// carries this person's EID as its argument.
			container.add(new HTML.Tag("input",
				HTML.Attr.v_type("button"),
				HTML.Attr.v_value("\u2192教員業績報告書を編集する"),
				HTML.Attr.v_title("EdbClientを起動して，サーバに保存されている教員業績データを読み込み，編集を開始します．"),
				HTML.Attr.v_onclick("window.open('http://web.db.example/cgi-bin/edbclient?cap=EvalSheet&args=evalsheet "+personEID+"','edb_processing','width=384,height=128,resizable=yes,scrollbars=yes');"),
				new HTML.Style("margin", "0px")
			).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents, EdbDoc.TextAlign.Right));

			switch( ESCommon.processingMode ){
			case EKPI:
				container.add(EdbDoc.createHeading(2, "教員 E-KPI 集計"));
				break;
			case IAMS:
				container.add(EdbDoc.createHeading(2, "先端酵素学研究所 指標 集計"));
				break;
			default:
				container.add(EdbDoc.createHeading(2, "教員業績報告書集計"));
				break;
			}
			EdbDoc.Container tr;
			EdbDoc.Container table =
				EdbDoc.createTable(
					HTML.Attr.Width_p100, new HTML.Attr("cellspacing","0")
				);
			table.add((tr=EdbDoc.createTableRow()).enclosedBy(EdbDoc.CT.TableHead));
			tr.add(
				EdbDoc.createCell("カテゴリ"),
				EdbDoc.createCell("合計")
			);
			// The number of section columns is the largest count of enabled sections among the
			// used categories. For example, categories with 4 and 6 enabled sections give 6
			// numbered columns, and the 4-section row simply ends early.
			int nsec = 0;
			for( ESCategory cat : getCategories() ){
				if( !cat.toBeUsed() ) continue;
				int n = 0;
				for( ESSection sec : cat.getSections() ){
					if( !sec.sectionIsEnabled() ) continue;
					n++;
				}
				if( n>nsec ) nsec = n;
			}
			for( int s=0; s<nsec; s++ ){
				tr.add(EdbDoc.createCell(ESCommon.getMaruDigit(s)));
			}
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			double total = 0.0;
			for( ESCategory cat : getCategories() ){
				if( !cat.toBeUsed() ) continue;
				tbody.add((tr=EdbDoc.createTableRow()));
				tr.add(
					EdbDoc.createCell(cat.getName(), EdbDoc.CellType.Header, EdbDoc.TextAlign.Left)
				);
				// A category that is not summable still gets a row, but only its name cell, with
				// no total and no section cells.
				if( cat.isSummable() ){
					double ctotal = cat.getTotal();
					tr.add(
						EdbDoc.createCell(new EdbDoc.RealText(1, ctotal), EdbDoc.TextAlign.Right)
						.bgc((ESCommon.processingMode==ESCommon.ProcessingMode.IAMS)? null : ESCommon.ES_getHTMLBGC(cat.getState()))
					);
					total += ctotal;

					for( ESSection sec : cat.getSections() ){
						if( !sec.sectionIsEnabled() ) continue;
						if( sec.toBeUsed() ){
							tr.add(
								EdbDoc.createCell(new EdbDoc.RealText(1, sec.getTotal()), EdbDoc.TextAlign.Right)
								.bgc((ESCommon.processingMode==ESCommon.ProcessingMode.IAMS)? null : ESCommon.ES_getHTMLBGC(sec.getState()))
							);
						}
						else{
							// A section that is enabled but not used keeps its column position as
							// a grey empty cell, so later sections stay aligned.
							tr.add(EdbDoc.createCell().bgc("#c0c0c0"));
						}
					}
				}
			}
			switch( ESCommon.processingMode ){
			case EKPI:
				tbody.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell("合計", EdbDoc.CellType.Header),
						EdbDoc.createCell(
							new EdbDoc.RealText(1, total),
							EdbDoc.TextAlign.Right, EdbDoc.TextWeight.Bold
						)
					)
				);
				break;
			}
			container.add(table.add(tbody).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

			ep.print(container);

			for( ESCategory cat : getCategories() ){
				if( !cat.toBeUsed() ) continue;
				cat.printHTML(ep, linktograph, linkprefix);
			}

			// Rank images are linked only when linktograph is set and the mode is not IAMS. Each
			// image file name gets the prefix and a hyphen in front. With the prefix "dept", the
			// first image is "dept-effort-percentile.png".
			if( ESCommon.processingMode != ESCommon.ProcessingMode.IAMS && linktograph ){
				// ランクを印刷
				String fn;

				fn = "effort-percentile";
				if( TextUtility.textIsValid(linkprefix) ) fn=linkprefix+"-"+fn;
				ep.print(new EdbDoc.Container(
						EdbDoc.createHeading(2, "ランク（Percentile）"),
						new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
						.add(EdbDoc.createImage(fn+".png").linkTo(fn+".png", HTML.Attr.Target_blank))
					));

				fn = "effort-standardscore";
				if( TextUtility.textIsValid(linkprefix) ) fn=linkprefix+"-"+fn;
				ep.print(new EdbDoc.Container(
						EdbDoc.createHeading(2, "ランク（偏差値）"),
						new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
						.add(EdbDoc.createImage(fn+".png").linkTo(fn+".png", HTML.Attr.Target_blank))
					));
			}

			printHTMLTailer(ep);

			if( !ESCommon.batchProcessing ){
				boolean fail = false;
				try{
					// First tries the "open" command. If starting it throws, it falls back to the
					// Windows rundll32 file handler. A failure of both is only printed, and the
					// method still returns true.
					new ProcessBuilder("open", file.toString()).start();
				}
				catch( java.io.IOException ex ){ System.err.println(ex); fail=true; }
				if( fail ) try{
					new ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler", file.toString()).start();
				}
				catch( java.io.IOException ex ){ System.err.println(ex); }
			}
			return true;
		}
		catch(java.io.FileNotFoundException|java.io.UnsupportedEncodingException ex){
			System.err.println(ex);
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// LaTeXの印刷
	//////////////////////////////////////////////////////////////////////////////////////////////
	public boolean printLaTeX(File file, String substitute_title, java.util.Collection<EdbEID> eoi){
		// The eoi collection, when given, replaces the person as the EOI set. substitute_title
		// stands in for the name when no valid person is set. Unlike the batch LaTeX printer, this
		// skips unused categories, disabled sections and unused sections.
		try( java.io.PrintStream otxt = new java.io.PrintStream(new java.io.FileOutputStream(file), true, "UTF-8") ){
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, jp.ac.ixteria.edb.doc.TeX.class, otxt));
			// A null printer returns false. The output file has already been created by then.
			if( ep==null ) return false;
			ep.clearEOI();
			if( eoi!=null ){
				ep.addEOI(eoi);
			}
			else{
				ep.addEOI(getPersonEID());
			}

			ep.puts("\\begin{教員業績評価シート}");

			if( personEID.isValid() ){
				// The name comes from getPerson, not from a tuple caption, so a valid EID must
				// resolve to a person here.
				ep.print(new EdbDoc.RawText("{"+getPersonEID()+"}{"), new EdbDoc.Text(edb.getPerson(personEID).getName()), new EdbDoc.RawText("}"));
			}
			else{
				ep.print(new EdbDoc.RawText("{"+getPersonEID()+"}{"), new EdbDoc.Text(substitute_title), new EdbDoc.RawText("}"));
			}
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(personTitle(getPersonEID())), new EdbDoc.RawText("}"));
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(personAffiliation(getPersonEID())), new EdbDoc.RawText("}"));
			ep.print(new EdbDoc.RawText("{"), new EdbDoc.Text(personAge()==ESCommon.ESAge.YOUTH? "若手教員": "シニア教員"), new EdbDoc.RawText("}%\n"));
			ep.puts("\\ESSummary{%\n");
			int cno = 1;
			double total = 0.0;
			for( ESCategory cat : getCategories() ){
				if( !cat.isSummable() ) continue;
				if( cat.toBeUsed() ){
					double ctotal = cat.getTotal();
					ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text(""+cno),
						new EdbDoc.RawText("}{"), new EdbDoc.Text(cat.getName().get()),
						new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, ctotal)),
						new EdbDoc.RawText("}%\n"));
					total += ctotal;
					int sno = 1;
					// sno counts enabled sections, used or not, so section numbers match their
					// position among enabled sections. cno advances for every summable category,
					// even one skipped as unused.
					for( ESSection sec : cat.getSections() ){
						if( !sec.sectionIsEnabled() ) continue;
						if( sec.toBeUsed() ){
							// getTitle is given the zero-based position among enabled sections,
							// which is sno minus one.
							ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text((cno)+":"+(sno)),
								new EdbDoc.RawText("}{"), new EdbDoc.Text(sec.getTitle((sno-1)).get()),
								new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, sec.getTotal())),
								new EdbDoc.RawText("}%\n"));
						}
						sno++;
					}
				}
				cno++;
			}
			switch( ESCommon.processingMode ){
			case EKPI:
				ep.print(new EdbDoc.RawText("\\評点{"), new EdbDoc.Text("合計"),
					new EdbDoc.RawText("}{"), new EdbDoc.Text("合計"),
					new EdbDoc.RawText("}{"), new EdbDoc.Text(TextUtility.textFromReal3g(1, total)),
					new EdbDoc.RawText("}%\n"));
				break;
			}
			ep.puts("}%\n");
			for( ESCategory cat : getCategories() ){
				if( !cat.toBeUsed() ) continue;
				cat.printLaTeX(ep);
			}

			ep.puts("\\end{教員業績評価シート}\n\n");

			return true;
		}
		catch(java.io.FileNotFoundException|java.io.UnsupportedEncodingException ex){
			System.err.println(ex);
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	void procedurePrintHTML(){
		// Tells the user that this only writes a print file and does not save the data. It
		// proposes "<eid>-for-print.html" in the working folder and adds ".html" to a name that
		// has no dot. The result of printHTML is not checked.
		EdbGUI.showNotice(this, new MLText(
			"印刷用のHTMLページをファイルとして作成します．\n"+
			"データを保存する場合には，「保存」または\n"+
			"「名前をつけて保存」メニューを利用して下さい．",
			"Now creating HTML file for printing.\n"+
			"If you want to save data, you should use the menu\n"+
			"「Save to Local」or「Save to Local as」."
		));

		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		File printFile = new File(personEID+"-for-print.html");
		// 前回の保存ディレクトリがあれば引き継ぐ
		File dir = getWorkingDirectory();
		if( dir!=null ) chooser.setCurrentDirectory( dir );
		chooser.setSelectedFile(printFile);
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.CANCEL_OPTION) return;

		try{
			printFile = chooser.getSelectedFile();

			int i = printFile.getName().lastIndexOf('.');
			if( i<0 ){
				printFile = new File( printFile.getPath()+".html" );
			}
			System.out.println("print HTML to "+printFile);

			printHTML(printFile, CSS_url);

		}
		catch( Exception ex ){
			System.err.println(ex);
		}
	}
	/**
	 * Writes this sheet as LaTeX, proposing "<eid>.tex" and adding ".tex" to a name that has no
	 * dot. Passing null for both the title and the EOI set makes the person's own name and EID the
	 * ones used.
	 */
	void procedurePrintLaTeX(){
		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		File printFile = new File(personEID+".tex");
		// 前回の保存ディレクトリがあれば引き継ぐ
		File dir = getWorkingDirectory();
		if( dir!=null ) chooser.setCurrentDirectory( dir );
		chooser.setSelectedFile(printFile);
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.CANCEL_OPTION) return;

		try{
			printFile = chooser.getSelectedFile();

			int i = printFile.getName().lastIndexOf('.');
			if( i<0 ){
				printFile = new File( printFile.getPath()+".tex" );
			}
			System.out.println("print LaTeX to "+printFile);

			printLaTeX(printFile, null, null);

		}
		catch( Exception ex ){
			System.err.println(ex);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// 一括印刷
	//////////////////////////////////////////////////////////////////////////////////////////////
	protected File [] chooseDataFiles(){
		// Lets the user pick several files and folders at once. It returns null on cancel, and
		// folders are expanded later by the recursive walk.
		File [] files = null;
		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		if( dataFile!=null ) chooser.setSelectedFile(dataFile);
		chooser.setDialogTitle("データファイル (拡張子: "+getDataFileExtension()+") --- 複数選択可");
		chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		chooser.setMultiSelectionEnabled( true );
		int result = chooser.showOpenDialog(this);
		if( result == JFileChooser.CANCEL_OPTION ) return null;
		return chooser.getSelectedFiles();
	}
	/**
	 * Opens in the folder of the last data file when it has one. It returns null on cancel and
	 * otherwise adds ext to a name that has no dot.
	 */
	protected File chooseOutputFile(String title, String ext){
		File outputfile = null;

		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		if( outputfile == null ){
			outputfile = new File(personEID+"."+ext);
		}
		chooser.setDialogTitle(title);
		if( dataFile != null && dataFile.getParent()!=null ){
			chooser.setCurrentDirectory(new File(dataFile.getParent()));
		}
		int result = chooser.showSaveDialog(this);

		if( result == JFileChooser.CANCEL_OPTION ) return null;

		outputfile = chooser.getSelectedFile();
		int i = outputfile.getName().lastIndexOf('.');
		if( i<0 ) outputfile = new File( outputfile.getPath()+"."+ext );
		System.out.println("Saving file to "+outputfile);
		return outputfile;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CSV印刷
	//////////////////////////////////////////////////////////////////////////////////////////////
	void procedureCSV(String encoding){
		// The inputs are chosen before the output, and an empty selection or a cancel at either
		// step stops without writing anything.
		File [] files;
		File outputfile;

		files = chooseDataFiles();
		if( files==null || files.length==0 ) return;

		outputfile = chooseOutputFile("出力先 (CSV形式)", "csv");
		if( outputfile == null ) return;

		dataPrint(files, new DataPrinter_CSV(outputfile, encoding));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CSV All 印刷
	//////////////////////////////////////////////////////////////////////////////////////////////
	void procedureCSVAll(String encoding){
		// Works the same way as procedureCSV, but uses the item-level printer, which writes detail
		// rows instead of one row per file.
		File [] files;
		File outputfile;

		files = chooseDataFiles();
		if( files==null || files.length==0 ) return;

		outputfile = chooseOutputFile("出力先 (CSV形式)", "csv");
		if( outputfile == null ) return;

		dataPrint(files, new DataPrinter_CSVAll(outputfile, encoding));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	class DataPrinter_CSVAll extends DataPrinter {
		/**
		 * Item-level CSV with a 14-column header. print_data fills the first five cells of a
		 * shared six-cell array with the file, EID, name, affiliation and title. Before handing
		 * the array to each category's printCSVAll, it sets the sixth cell to that category's
		 * 1-based position. Every category is counted here, summable or not, unlike the summary
		 * CSV.
		 */
		String TITLE = "CSVに変換";
		java.io.PrintStream otxt;
		String encoding;
		EdbPrint ep;
		DataPrinter_CSVAll(File file, String enc){ super(file); encoding=enc; }
		@Override String getTitle(){ return TITLE; }
		@Override boolean open() throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
			otxt = new java.io.PrintStream(new java.io.FileOutputStream(output_file), true, encoding);
			ep = EdbPrint.getInstance(EvalSheet.this.edb, "STANDARD", EdbDoc.getInstance(EvalSheet.this.edb, jp.ac.ixteria.edb.doc.CSV.class, otxt));
			ep.tableStart(0, 14);
			ep.print(EdbDoc.createTableRow().add(
				EdbDoc.createCell("File"),
				EdbDoc.createCell("EID"),
				EdbDoc.createCell("Name"),
				EdbDoc.createCell("Affiliation"),
				EdbDoc.createCell("Title"),

				EdbDoc.createCell("Category"),
				EdbDoc.createCell("Section"),
				EdbDoc.createCell("Point"),
				EdbDoc.createCell("A"),
				EdbDoc.createCell("B"),
				EdbDoc.createCell("C"),
				EdbDoc.createCell("Date"),
				EdbDoc.createCell("I-EID"),
				EdbDoc.createCell("Content")
			));
			return true;
		}
		@Override boolean close(){
			ep.tableEnd();
			otxt.close();
			return true;
		}
		@Override boolean print_prefix(File file, int level){ return true; }
		@Override boolean print_postfix(File file, int level){ return true; }
		@Override boolean print_data(File file, int level){
			String [] line = new String[6];
			line[0] = file+"";
			line[1] = personEID+"";
			String name = "(no name)";
			EdbTuple tuple = edb.getTuple(personEID);
			if( tuple!=null ) name = tuple.makeCaption();
			line[2] = name;
			line[3] = personAffiliation(personEID);
			line[4] = personTitle(personEID);

			int cno = 1;
			for( ESCategory cat : EvalSheet.this.getCategories() ){
				// The same array is reused for each category, so only cell 5 changes between
				// categories. With this numbering the third category always gets "3".
				line[5] = ""+(cno++);
				cat.printCSVAll(ep, line);
			}
			return true;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	void procedureDoc(){
		// Batch LaTeX over the chosen files and folders into a single .tex file.
		File [] files;
		File outputfile;

		files = chooseDataFiles();
		if( files==null || files.length==0 ) return;

		outputfile = chooseOutputFile("出力先 (LaTeX形式)", "tex");
		if( outputfile == null ) return;

		dataPrint(files, new DataPrinter_LaTeX(outputfile));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// File
	//////////////////////////////////////////////////////////////////////////////////////////////
	EdbMenu.CBItem ageMenu;
	/**
	 * The case labels in fileActionPerformed and the items in FileMenu repeat these strings as
	 * literals. Changing a constant means changing those literals too, or the action falls through
	 * to the default handler.
	 */
	static final String Act_OpenServerData = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenServerData";
	static final String Act_SaveDataToServer = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveDataToServer";
	static final String Act_OpenFromLocal = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenFromLocal";
	static final String Act_SaveToLocal = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveToLocal";
	static final String Act_SaveAsToLocal = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveAsToLocal";
	static final String Act_PrintAsHTML = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsHTML";
	static final String Act_PrintAsLaTeX = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsLaTeX";
	static final String Act_ToggleYouth = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleYouth";
	static final String Act_ToggleAggregator = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleAggregator";
	static final String Act_ChangeYear = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ChangeYear";
	static final String Act_ProcedureCSV_ShiftJIS = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_ShiftJIS";
	static final String Act_ProcedureCSV_UTF8 = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_UTF8";
	static final String Act_ProcedureCSVAll_ShiftJIS = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_ShiftJIS";
	static final String Act_ProcedureCSVAll_UTF8 = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_UTF8";
	static final String Act_ProcedureLaTeX = "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureLaTeX";

	/**
	 * Dispatches the File menu commands. New and ChangeYear do nothing, and unknown commands go to
	 * the default GUI handler.
	 */
	void fileActionPerformed(ActionEvent ae){
		switch( ae.getActionCommand() ){
		case "jp.ac.ixteria.edb.gui.EdbGUI.New":
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenServerData":
			procedureDownload();
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveDataToServer":
			uploadProcedure(true);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Close":
			// Passing false means an unsaved sheet is offered a save before closing, and a cancel
			// keeps it open.
			edbWindowClose(false);
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenFromLocal":
			procedureOpen();
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveToLocal":
			saveProcedure(false);
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveAsToLocal":
			saveProcedure(true);
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsHTML":
			procedurePrintHTML();
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsLaTeX":
			procedurePrintLaTeX();
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleYouth":
			// The checkbox selects YOUTH or SENIOR, so UNKNOWN cannot be chosen again. The data is
			// checked again and the title rebuilt before setModified(true), so the modified marker
			// is not lost.
			personAge = ageMenu.isSelected()? ESCommon.ESAge.YOUTH: ESCommon.ESAge.SENIOR;
			inspect();
			setFrameTitle();
			setModified(true);
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleAggregator":
			// This copies the checkbox into the static flag shared by every sheet. The aggregator
			// items pick up the change the next time the File menu opens.
			isAggregator = cbitemAggregator.getState();
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ChangeYear":
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_ShiftJIS":
			procedureCSV("Shift-JIS");
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_UTF8":
			procedureCSV("UTF-8");
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_ShiftJIS":
			procedureCSVAll("Shift-JIS");
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_UTF8":
			procedureCSVAll("UTF-8");
			break;
		case "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureLaTeX":
			procedureDoc();
			break;
		default: EdbGUI.defaultActionPerformed(ae); break;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	class FileMenu extends EdbMenu implements ActionListener {
		/**
		 * These items are kept so that edbMenuSelected can update their enabled state each time
		 * the menu opens.
		 */
		EdbMenu.Item miDownload, miUpload;
		/**
		 * These are the batch conversion items. Their enabled state follows isAggregator.
		 */
		List<EdbMenu.Item> aggrItems = new ArrayList<>();

		FileMenu(){
			super(new MLText("ファイル", "File"), EdbGUI.MENUBAR_FONT);
			// The last argument is the one that takes dataExchangable() for the server items, so
			// passing false here creates New disabled.
			add(new EdbMenu.Item(EdbGUI.mlt_New, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_N), this, "jp.ac.ixteria.edb.gui.EdbGUI.New", false));

			add(miDownload = new EdbMenu.Item(new MLText("サーバのデータを開く", "Open Server Data"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_O), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenServerData", dataExchangable()));
			add(miUpload = new EdbMenu.Item(new MLText("サーバに保存 (業績を報告)", "Save Data to Server (Submit Works)"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveDataToServer", dataExchangable()));

			add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W), this, "jp.ac.ixteria.edb.gui.EdbGUI.Close"));
			addSeparator();
			add(new EdbMenu.Item(new MLText("ローカルにあるファイルを開く", "Open from Local"), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.OpenFromLocal"));
			add(new EdbMenu.Item(new MLText("ローカルに保存", "Save to Local"), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveToLocal"));
			add(new EdbMenu.Item(new MLText("名前をつけてローカルに保存...", "Save to Local as..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.SaveAsToLocal"));
			addSeparator();
			add(new EdbMenu.Item(new MLText("プリント出力(HTML)...", "Print as HTML..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsHTML"));
			add(new EdbMenu.Item(new MLText("プリント出力(LaTeX)...", "Print as LaTeX..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.PrintAsLaTeX"));
			addSeparator();
			add(ageMenu = new EdbMenu.CBItem(new MLText("若手教員に設定", "Configure as Youth"), personAge==ESCommon.ESAge.YOUTH, this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleYouth"));
			addSeparator();
			// This item has no listener or command and serves only as a section label.
			add(new EdbMenu.Item(new MLText("[以下は集計者用]")));
			add(cbitemAggregator = new EdbMenu.CBItem(new MLText("集計者モード"), isAggregator, this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ToggleAggregator"));
			EdbMenu.Item mi;
			add(mi = new EdbMenu.Item(new MLText("CSVに変換(集計用; Shift-JIS)..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_ShiftJIS"));
			aggrItems.add(mi);
			add(mi = new EdbMenu.Item(new MLText("CSVに変換(集計用; UTF-8)..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSV_UTF8"));
			aggrItems.add(mi);
			add(mi = new EdbMenu.Item(new MLText("全データをCSVに変換(Shift-JIS)..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_ShiftJIS"));
			aggrItems.add(mi);
			add(mi = new EdbMenu.Item(new MLText("全データをCSVに変換(UTF-8)..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureCSVAll_UTF8"));
			aggrItems.add(mi);
			add(mi = new EdbMenu.Item(new MLText("資料作成(LaTeX)..."), this, "jp.ac.ixteria.edb.evalsheet.EvalSheet.FileMenu.ProcedureLaTeX"));
			aggrItems.add(mi);
			addMenuListener(this);
		}
		/**
		 * The enabled states are recomputed on every open, because personEID and the aggregator
		 * flag may have changed since the menu was built.
		 */
		@Override public void edbMenuSelected(EdbMenu menu, javax.swing.event.MenuEvent e){
			miDownload.setEnabled(dataExchangable());
			miUpload.setEnabled(dataExchangable());
			for( EdbMenu.Item mi : aggrItems ){
				mi.setEnabled(isAggregator);
			}
		}
		/**
		 * Since && binds tighter than ||, this is true for staff, or for an operator whose own
		 * valid EID equals the sheet's person. Anyone else cannot download or upload.
		 */
		private boolean dataExchangable(){
			return edb.isStaff() || edb.operator().isValid() && edb.operator().equals(personEID);
		}
		@Override public void actionPerformed(ActionEvent ae){ fileActionPerformed(ae); }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// SDG
	//////////////////////////////////////////////////////////////////////////////////////////////
	static final String Act_SelectSDG = "jp.ac.ixteria.edb.evalsheet.EvalSheet.SDGMenu.SelectSDG";
	static final String Act_ReferSDG  = "jp.ac.ixteria.edb.evalsheet.EvalSheet.SDGMenu.ReferSDG";

	//////////////////////////////////////////////////////////////////////////////////////////////
	// メインパネル
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override public void stateChanged(ChangeEvent e){
		// Switching tabs recolours the total panels and the section selection.
		resetCategories();
	}

	/**
	 * A click on the SDG box opens the chooser. A click on a category's total panel selects that
	 * category's tab by its index, which must equal the tab's position, since makeMainPane adds
	 * one tab for every category in list order.
	 */
	@Override public void mouseClicked(MouseEvent e){
		Component co = e.getComponent();
		if( sdgPanel != null && sdgPanel.hasComponent(co) ){
			askSDG();
		}
		for( ESCategory cat : getCategories() ){
			if( cat.getTotalPanel().hasComponent(co) ){
				categoryTabbedPane.setSelectedIndex(cat.getIndex());
				break;
			}
		}
	}

	/**
	 * Builds the side column (SDG box and summable total panels) and the category tab pane, and
	 * creates categoryTabbedPane. It must run before any method that uses that field, such as
	 * refreshMainFrame or getSelectedCategory. Mouse listeners are left off in batch mode.
	 */
	protected JPanel makeMainPane(){
		EdbPanel panel = new EdbPanel();
		panel.setOpaque(ESCommon.batchProcessing);
		Container box = Box.createVerticalBox();
		box.add(sdgPanel);
		if( !ESCommon.batchProcessing ) sdgPanel.addMouseListener(this);
		for( ESCategory cat : getCategories() ){
			if( !cat.isSummable() ) continue;
			box.add(cat.getTotalPanel());
			if( !ESCommon.batchProcessing ) cat.getTotalPanel().addMouseListener(this);
		}
		panel.add(0,0, box, GridBagConstraints.NORTH);
		panel.addPadding(2, 0);

		categoryTabbedPane = new JTabbedPane();
		categoryTabbedPane.addChangeListener(this);
		categoryTabbedPane.setFont(EdbGUI.MENU_FONT);
		int idx = 0;
		for( ESCategory cat : getCategories() ){
			MLText name = cat.getName();
			categoryTabbedPane.addTab(name.get(), cat.makePane());
			// A bilingual name shows its secondary language as the tab tooltip.
			if( !name.isMonolingual() ) categoryTabbedPane.setToolTipTextAt(idx, name.get(MLText.Secondary));
			idx++;
		}

		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.setOpaque(ESCommon.batchProcessing);
		pane.add(new EdbScrollPane(panel), BorderLayout.WEST);
		pane.add(categoryTabbedPane, BorderLayout.CENTER);
		return pane;
	}

	/**
	 * Rebuilds each category pane before refreshing its values. refresh then updates the totals
	 * and colours, and finally the whole window is repainted.
	 */
	protected void refreshMainFrame(){
		for( ESCategory cat : getCategories() ){
			cat.refreshPane();
			cat.refresh();
		}
		refresh();
		categoryTabbedPane.repaint();
		repaint();
	}

	/**
	 * Adds one new blank item to every section of every category.
	 */
	void makeDummyData(){
		for( ESCategory cat : getCategories() ){
			for( ESSection sec : cat.getSections() ){
				sec.addNewItem();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// タブ選択
	//////////////////////////////////////////////////////////////////////////////////////////////
	public abstract List<? extends ESCategory> getCategories();
	/**
	 * This field is null until makeMainPane runs.
	 */
	JTabbedPane categoryTabbedPane;
	/**
	 * The selected tab index is treated as a position in the category list. No selection, which is
	 * -1, or an index beyond the list gives null.
	 */
	ESCategory getSelectedCategory(){
		int catIdx = categoryTabbedPane.getSelectedIndex();
		if( catIdx < 0 ) return null;
		if( catIdx < getCategories().size() ) return getCategories().get(catIdx);
		return null;
	}
	/**
	 * Compares by identity with the category of the selected tab.
	 */
	boolean isSelected(ESCategory cat){ return getSelectedCategory() == cat; }
	// getSelectedSection: 現在選択中のTABに含まれるセクションを取得
	ESSection getSelectedSection(){ return getSelectedCategory().getSelectedSection(); }

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 背景色を変更
	//////////////////////////////////////////////////////////////////////////////////////////////
	void resetCategories(){
		// With no categories there is nothing to colour, and getSelectedCategory is not consulted.
		if( getCategories().isEmpty() ) return;

		ESCategory selCat = getSelectedCategory();
		for( ESCategory cat : getCategories() ){
			if( !cat.isSummable() ) continue;
			Color bgc = ESCommon.ES_getBGC(cat.getState());
			if( cat==selCat ){
				// The selected summable category's panel takes the selection colour, while its
				// label keeps the state colour. Other panels use the state colour for both.
				cat.getTotalPanel().setBackground(ESCommon.ColorCSel, bgc);
				cat.setSelected(true);
			}
			else{
				cat.getTotalPanel().setBackground(bgc, bgc);
				cat.setSelected(false);
			}
		}
		// Only the sections of the selected category have their selection flags updated. Sections
		// of other categories keep whatever state they had.
		if( selCat != null && selCat.getSections()!=null ){
			ESSection selSec = getSelectedSection();
			for( ESSection sec : selCat.getSections() ){
				sec.setSelected(sec == selSec);
			}
		}
	}
	/**
	 * Returns silently when no category can import. With yes true it only informs the user, and
	 * with false it asks for confirmation. It then imports across all categories, reports the
	 * total count and recomputes the values. For example, imports of 2, 0 and 3 items give the
	 * message "5".
	 */
	void importItem(boolean yes){
		if( !importItemCheck() ) return; // nothing to do

		MLText mlt_message =
			new MLText(
				"全てのカテゴリについてEDB等の情報システムから候補となりそうな情報をインポートします．\n"+
				"ただし，情報抽出は完全ではありませんので，\n"+
				"必ずインポートされたリストの確認をお願いします．\n"+
				"(情報抽出の条件は広めに設定してありますので，\n"+
				"余計な情報が含まれている可能性があります．)",
				"Import candidate data from EDB or other database.\n"+
				"Since the extraction process is not correct completely,\n"+
				"Please verify the content for all imported data.\n"+
				"(So the extraction condition is configured somewhat widely,\n"+
				"unsuitable data may be contained.)"
			);
		if( !yes ){
			if( !EdbGUI.confirm(this, ESCommon.mlt_ImportInformation, mlt_message) ) return;
		}
		else{
			EdbGUI.showNotice(this, mlt_message);
		}
		int all = 0;
		EdbCursor.setWaitCursor(this);
		for( ESCategory cat : getCategories() ) all += cat.importItem(false);
		EdbCursor.setNormalCursor(this);
		if( all == 0 ){
			EdbGUI.showNotice(this, new MLText(
				"追加する情報が見つかりませんでした．",
				"No information was found."
			));
		}
		else{
			EdbGUI.showNotice(this, new MLText(
				all+"個の情報を発見し，アイテムに追加しました．",
				all+" information were found, add added as item."
			));
		}
		refreshValue();
	}

	// 画面表示の更新
	public void refresh(){
		// SDG
		if( sdgPanel != null ) sdgPanel.refresh(selectedSDG);

		// sub
		for( ESCategory cat : getCategories() ){
			// Every category refreshes its display. Only summable ones push their total into their
			// side panel.
			cat.refresh();

			double value = cat.getTotal();
			if( cat.isSummable() )
				cat.getTotalPanel().setValue(value);
		}
		// The colours are reset after the totals, because the panel colours depend on the states
		// just recomputed.
		resetCategories();
	}
	// 値のみ更新
	protected void refreshValue(){
		// Recomputes values without rebuilding panes or updating the SDG box. That makes it
		// suitable inside the batch loop, where refresh would be heavier.
		for( ESCategory cat : getCategories() ){
			cat.refreshValue();
		}
		resetCategories();
	}
	// アイテムインポート可のチェック
	boolean importItemCheck(){
		// Returns true as soon as any category can import, and false for an empty list.
		for( ESCategory cat : getCategories() ){
			if( cat.importItemCheck() ) return true;
		}
		return false;
	}
	void clearItem(){
		// Clears the items of every category, not just the selected one.
		for( ESCategory cat : getCategories() ){
			cat.clearItem();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// SDG
	//////////////////////////////////////////////////////////////////////////////////////////////
	void sdgActionPerformed(ActionEvent ae){
		// Selecting an SDG triggers a full refresh afterwards. The reference action only opens an
		// external page about the goals.
		boolean requireRefresh = false;
		switch( ae.getActionCommand() ){
		case Act_SelectSDG:
			askSDG();
			requireRefresh = true;
			break;
		case Act_ReferSDG:
			jp.ac.ixteria.edb.EdbFile.openURL(
				edb,
				"https://www.unic.or.jp/news_press/features_backgrounders/31737/"
			);
			break;
		default: EdbGUI.defaultActionPerformed(ae); break;
		}
		if( requireRefresh ) refresh();
	}
	/**
	 * Rebuilds its items on every open, so the items are always current when shown.
	 */
	class SDGMenu extends EdbMenu implements ActionListener {
		SDGMenu(){
			super(new MLText("SDGs", "SDGs"), EdbGUI.MENUBAR_FONT);
			addMenuListener(this);
		}
		@Override public void edbMenuSelected(EdbMenu menu, javax.swing.event.MenuEvent e){
			removeAll();
			add(new EdbMenu.Item(
					new MLText("SDGを選択する", "Select SDG"),
					this, Act_SelectSDG
			));
			addSeparator();

			add(new EdbMenu.Item(
					new MLText("→国際連合広報センター", "→Go to UNIC"),
					this, Act_ReferSDG
			));
		}
		@Override public void actionPerformed(ActionEvent ae){ sdgActionPerformed(ae); }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Category
	//////////////////////////////////////////////////////////////////////////////////////////////
	static final String Act_ClearAllCategory  = "jp.ac.ixteria.edb.evalsheet.EvalSheet.CategoryMenu.ClearAllCategory";
	static final String Act_ImportAllCategory = "jp.ac.ixteria.edb.evalsheet.EvalSheet.CategoryMenu.ImportAllCategory";
	static final String Act_ClearAllSection   = "jp.ac.ixteria.edb.evalsheet.EvalSheet.SectionMenu.ClearAllSection";
	static final String Act_ImportAllSection  = "jp.ac.ixteria.edb.evalsheet.EvalSheet.SectionMenu.ImportAllSection";

	/**
	 * Shared by the Category and Section menus, and it acts only when a tab is selected. The "all
	 * category" actions clear or import across every category but rebuild only the selected pane.
	 * The "all section" actions apply to the selected category alone. Importing here passes false,
	 * which makes importItem ask for confirmation.
	 */
	void categoryActionPerformed(ActionEvent ae){
		ESCategory cat = getSelectedCategory();
		boolean requireRefresh = false;
		switch( ae.getActionCommand() ){
		case Act_ClearAllCategory: if( cat!=null ){ clearItem(); requireRefresh=true; } break;
		case Act_ImportAllCategory: if( cat!=null ){ importItem(false); requireRefresh=true; } break;
		case Act_ClearAllSection: if( cat!=null ){ cat.clearItem(); requireRefresh=true; } break;
		case Act_ImportAllSection: if( cat!=null ){ cat.importItem(true); requireRefresh=true; } break;
		default: EdbGUI.defaultActionPerformed(ae); break;
		}
		if( requireRefresh && cat != null ){
			cat.refreshPane(); // 表示を更新
			categoryTabbedPane.repaint();
			refresh();
		}
	}
	/**
	 * Menu item that remembers a tab index for the anonymous subclass that handles its click. A
	 * bilingual label shows its secondary language as a tooltip.
	 */
	public abstract class TabChooser extends EdbMenu.Item implements ActionListener {
		int idx;
		public TabChooser(MLText text, int i){
			super(text);
			if(!text.isMonolingual()){ setToolTipText(text.get(MLText.Secondary)); }
			idx = i;
			setFont(EdbGUI.MENU_FONT);
			addActionListener(this);
		}
	}
	/**
	 * Rebuilt on each open, with one item per category that jumps to its tab. The import item is
	 * enabled only when some category can import.
	 */
	class CategoryMenu extends EdbMenu implements ActionListener {
		CategoryMenu(){
			super(new MLText("カテゴリ", "Category"), EdbGUI.MENUBAR_FONT);
			addMenuListener(this);
		}
		@Override public void edbMenuSelected(EdbMenu menu, javax.swing.event.MenuEvent e){
			removeAll();
			for( ESCategory cat : getCategories() ){
				add(new TabChooser(cat.getName(), cat.getIndex()){
					@Override public void actionPerformed(ActionEvent e){
						categoryTabbedPane.setSelectedIndex(idx);
					}
				});
			}
			addSeparator();
			add(new EdbMenu.Item(
					new MLText("全カテゴリをクリア", "Clear All Categories"),
					this, Act_ClearAllCategory
			));
			addSeparator();
			add(new EdbMenu.Item(
					new MLText("全カテゴリについて情報をインポート", "Import for All Categories"),
					this, Act_ImportAllCategory, importItemCheck()
			));
		}
		@Override public void actionPerformed(ActionEvent ae){ categoryActionPerformed(ae); }
	}
	/**
	 * Lists only the enabled sections of the selected category, and leaves the menu empty when no
	 * tab is selected. The titles are numbered by position among enabled sections, but each item
	 * jumps by the section's own index, checked against the section count.
	 */
	class SectionMenu extends EdbMenu implements ActionListener {
		SectionMenu(){
			super(new MLText("セクション", "Section"), EdbGUI.MENUBAR_FONT);
			addMenuListener(this);
		}
		@Override public void edbMenuSelected(EdbMenu menu, javax.swing.event.MenuEvent e){
			removeAll();
			ESCategory cat = getSelectedCategory();
			if( cat==null ) return;
			int secNo = 0;
			for( ESSection sec : cat.getSections() ){
				if( !sec.sectionIsEnabled() ) continue;
				add(new TabChooser(sec.getTitle(secNo++), sec.getIndex()){
					@Override public void actionPerformed(ActionEvent e){
						ESCategory cat = getSelectedCategory();
						if( cat!=null && idx < cat.getSections().size() ) cat.tabbedPane.setSelectedIndex(idx);
					}
				});
			}
			addSeparator();
			add(new EdbMenu.Item(
					new MLText("全セクションをクリア", "Clear All Sections"),
					this, Act_ClearAllSection
			));
			addSeparator();
			add(new EdbMenu.Item(
					new MLText("全セクションについて情報をインポート", "Import for All Sections"),
					this, Act_ImportAllSection, cat.importItemCheck()
			));
		}
		@Override public void actionPerformed(ActionEvent ae){ categoryActionPerformed(ae); }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Item
	//////////////////////////////////////////////////////////////////////////////////////////////
	static final String Act_AddNewItem = "jp.ac.ixteria.edb.evalsheet.EvalSheet.ItemMenu.AddNewItem";
	/**
	 * These strings act as both the item commands and the case labels in sectionActionPerformed.
	 */
	static final String Act_SweepEmptyItems = "jp.ac.ixteria.edb.evalsheet.EvalSheet.ItemMenu.SweepEmptyItems";
	static final String Act_SweepUnavailableItems = "jp.ac.ixteria.edb.evalsheet.EvalSheet.ItemMenu.SweepUnavailableItems";
	static final String Act_DeleteAllItems = "jp.ac.ixteria.edb.evalsheet.EvalSheet.ItemMenu.DeleteAllItems";
	static final String Act_ImportForCurrentSection = "jp.ac.ixteria.edb.evalsheet.EvalSheet.ItemMenu.ImportForCurrentSection";

	/**
	 * Acts on the selected section and rebuilds only that section's pane. Unlike
	 * categoryActionPerformed it does not call refresh, so the side totals are not updated here.
	 */
	void sectionActionPerformed(ActionEvent ae){
		ESSection section = getSelectedSection();
		boolean requireRefresh = false;
		switch( ae.getActionCommand() ){
		case Act_AddNewItem: if( section!=null ){ section.addNewItem(); requireRefresh=true; } break;
		case Act_SweepEmptyItems: if( section!=null ){ section.sweepEmptyItem(); requireRefresh=true; } break;
		case Act_SweepUnavailableItems: if( section!=null ){ section.sweepUnavailableItem(); requireRefresh=true; } break;
		case Act_DeleteAllItems: if( section!=null ){ section.clearItem(); requireRefresh=true; } break;
		case Act_ImportForCurrentSection: if( section!=null ){ section.importItem(true); requireRefresh=true; } break;
		default: EdbGUI.defaultActionPerformed(ae); break;
		}
		if( requireRefresh && section!= null ){
			section.refreshPane(); // 表示を更新
			categoryTabbedPane.repaint();
		}
	}
	/**
	 * Rebuilt on each open. Add is disabled for a single-item section that already holds an item:
	 * with no items, or in a multi-item section, it stays enabled. Import is enabled only when the
	 * section can import.
	 */
	class ItemMenu extends EdbMenu implements ActionListener {
		ItemMenu(){
			super(new MLText("アイテム", "Item"), EdbGUI.MENUBAR_FONT);
			addMenuListener(this);
		}
		@Override public void edbMenuSelected(EdbMenu menu, javax.swing.event.MenuEvent e){
			removeAll();
			EdbMenu.Item miNewItem;
			add(miNewItem = new EdbMenu.Item(
					new MLText("新規アイテムを追加", "Add New Item"),
					this, Act_AddNewItem
			));
			add(new EdbMenu.Item(
					new MLText("空アイテムを掃除", "Sweep Empty Items"),
					this, Act_SweepEmptyItems
			));
			add(new EdbMenu.Item(
					new MLText("入力が不完全なアイテムを削除", "Sweep Unavailable Items"),
					this, Act_SweepUnavailableItems
			));
			addSeparator();
			add(new EdbMenu.Item(
					new MLText("全てのアイテムを削除", "Delete All Items"),
					this, Act_DeleteAllItems
			));
			addSeparator();

			EdbMenu.Item miEdbImport;
			add(miEdbImport = new EdbMenu.Item(
					new MLText("情報をインポート", "Import for Current Section"),
					this, Act_ImportForCurrentSection
			));
			ESSection section = getSelectedSection();
			if( section !=null ){
				// 複数項目チェック
				miNewItem.setEnabled(section.getItems().size()==0 || !section.isSingleItem());
				miEdbImport.setEnabled(section.importItemCheck());
			}
		}
		@Override public void actionPerformed(ActionEvent ae){ sectionActionPerformed(ae); }
	}
	/**
	 * Returns the title without the modified marker.
	 */
	@Override public MLText edbWindowGetTitle(){ return sheetTitle; }
	@Override public void edbWindowRedraw(){}
	/**
	 * In batch mode the window is always kept hidden, whatever the caller asks.
	 */
	@Override public void edbWindowSetVisible(boolean v){
		setVisible(ESCommon.batchProcessing? false: v);
	}
	/**
	 * With force true the save prompt is skipped and the window is disposed at once.
	 */
	@Override public boolean edbWindowClose(boolean force){
		if( !force && !askSave() ) return false;
		dispose();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	protected void changeDocumentYear(int oldThisYear){
		// Called only when parsing changed the year. For example, with a sheet for year N and
		// loaded data for N-1, the user is asked whether to relabel the data as N. Confirming
		// restores thisYear and rebuilds thisDay, while declining keeps the loaded year. In both
		// cases the content is left unchanged.
		if( EdbGUI.confirm(this, ESCommon.mlt_ChangingTargetYear,
		new MLText(
			"読み込んだ業績報告書データの対象年度が"+thisYear+"年度に対し，\n"+
			"現在開いている業績報告書の対象年度は"+oldThisYear+"年度です．\n"+
			"データの対象年度を"+oldThisYear+"年度に変更しますか?",
			"Loaded document year ("+thisYear+") and current sheet year ("+oldThisYear+") is mismatched.\n"+
			"Change the document year to "+oldThisYear+" ?"
		)
		) ){
			thisYear = oldThisYear;
			thisDay = new EdbDate(thisYear, 5, 1);

			EdbGUI.showNotice(this, new MLText(
				"対象データ年度の変更のみが行われました．\n"+
				"記述内容等は自動的に修正されておりませんので，個別に修正して下さい．\n\n"+
				"[Tips] 研究分野など旧年度のデータの再利用ができない項目については，\n"+
				"[(2) 研究]タブを選択後，メニューバーの[セクション]メニューで\n"+
				"「全セクションをクリア」で一括削除，\n"+
				"「全セクションについて情報をインポート」で情報のインポートができます．",
				"Only the document year has been changed.\n"+
				"Though other contents were not changed automatically.\n"+
				"Please correct them individually.\n\n"+
				"[Tips] Clear All / Import operation for unrecycable data (e.g. Research Category)\n"+
				"After choosing Research tab, and draw down the [Section] menu on menubar.\n"+
				"Clear all sections data → choose [Clear All Sections],\n"+
				"Import data from external database → choose [Import for All Sections]."
			));
		}
	}
	/**
	 * Run by the factories after a sheet has been opened, downloaded or created with import.
	 */
	abstract void postOpenProcessing();

	//////////////////////////////////////////////////////////////////////////////////////////////
	// EvalSheet instance generator (API)
	//////////////////////////////////////////////////////////////////////////////////////////////
	static private EvalSheet create(EDB edb, int year, EdbEID eid){
		// The year decides the subclass. Years below the cutoff written in this line get the older
		// layout, and all others get the newer one.
		if( year < 2014 ) return new EvalSheet2005(edb, year, eid);
		return new EvalSheet2014(edb, year, eid);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static EvalSheet newEvalSheet(EDB edb, int year, EdbEID eid){
		// The order is fixed: construct, offer the import, then run the post-open hook.
		EvalSheet es = create(edb, year, eid);
		es.askImport();
		es.postOpenProcessing();
		return es;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static EvalSheet openEvalSheet(EDB edb, int year){
		// No parent window is available, so the chooser is centred on screen. A cancel or an
		// exception gives null. The person is not known before loading, so the sheet starts with a
		// NULL EID.
		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		chooser.setDialogTitle(new MLText("業績報告書ファイルを開く", "Open Work Evaluation Sheet File").get());
		int result = chooser.showOpenDialog(null); // 親画面がない場合
		if( result == JFileChooser.CANCEL_OPTION) return null;
		try{
			EvalSheet es = create(edb, year, EdbEID.NULL);
			File file = chooser.getSelectedFile();
			if( !es.load(file) ){
				es.dispose();
			}
			else{
				es.dataFile = file;
				es.setFrameTitle();
				es.postOpenProcessing();
			}
			return es;
		}
		catch( Exception ex ){
			System.err.println(ex);
		}
		return null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static EvalSheet downloadEvalSheet(EDB edb, EdbEID eid, int year){ return downloadEvalSheet(edb, eid, year, year); }

	/**
	 * Tries to load the server copy stored under baseYear into a sheet for year. If nothing is
	 * found or parsing fails, that sheet is disposed and replaced by a fresh one for eid, which
	 * offers the import. An exception gives null.
	 */
	public static EvalSheet downloadEvalSheet(EDB edb, EdbEID eid, int year, int baseYear){
		try{
			EvalSheet es = create(edb, year, EdbEID.NULL);
			if( !es.download(baseYear, year, eid) ){
				es.dispose();
				es = create(edb, year, eid);
				es.askImport();
			}
			es.setFrameTitle();
			es.postOpenProcessing();
			return es;
		}
		catch( Exception ex ){
			System.err.println(ex);
		}
		return null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static EvalSheet openEvalSheet(EDB edb, int year, File file){
		// Here the subclass is chosen by the file suffix, not the year. A name ending in ".xml",
		// matched case-sensitively, gets the older layout.
		EvalSheet es;

		// まずは拡張子で見てみる．
		if( file.getName().endsWith(".xml") ) es = new EvalSheet2005(edb, year, EdbEID.NULL);
		else es = new EvalSheet2014(edb, year, EdbEID.NULL);

		if( !es.load(file) ){ es.dispose(); }
		else{
			es.dataFile = file;
			es.setFrameTitle();
			es.postOpenProcessing();
		}
		return es;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static EvalSheet createEmptyEvalSheet(EDB edb, int year){
		// Builds a sheet for the given year with no person and hides it, so it is never shown on
		// screen.
		EvalSheet es = create(edb, year, EdbEID.NULL);
		es.setVisible(false); // do not show empty sheet
		return es;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ESCommon.Summary getSummary(){
		// Adds up each category's summary into counts and values. The overall state starts at
		// Normal and is raised to the worst error state reported by any category. An invalid EID
		// is summarised with the name "noname".
		ESCommon.Summary summary = new ESCommon.Summary();
		summary.eid = personEID;
		summary.sdg = selectedSDG;
		summary.name = personEID.isValid()? edb.getTuple(personEID).makeCaption(): "noname";
		summary.age = personAge();
		summary.title = personTitle(personEID);
		summary.affiliation = personAffiliation(personEID);
		summary.count = 0;
		summary.value = 0;
		summary.state = ESCommon.ES_State.Normal;
		for( ESCategory cat : getCategories() ){
			ESCommon.ESC_Summary cs = cat.getSummary();
			summary.categories.add(cs);
			summary.count += cs.getCount();
			summary.value += cs.getValue();
			summary.state = ESCommon.ES_maxState(summary.state, cs.getErr());
		}
		return summary;
	}
}
