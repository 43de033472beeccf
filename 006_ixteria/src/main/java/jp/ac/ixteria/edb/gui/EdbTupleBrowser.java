/*
 * Shows one database tuple in a window and lets the user switch it into editing, register the
 * edits, replicate it, re-import article data from PubMed or CiNii, or request an X.509
 * certificate for it. The static open and create methods first look for an already open window for
 * the EID. Otherwise they construct a browser that hands a duplicate of the tuple to an
 * EdbTupleEditor, register it under its EID and start it on a new thread whose run builds the
 * menus and layout. The editor's state drives the title and the menu enablement through
 * editorStateChanged and edbMenuSelected, while askUpdate guards each close and each exit from
 * editing by offering to register the changes.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/** Tuple Editor を備えたブラウザ */
public class EdbTupleBrowser extends EdbBrowser implements EdbExtDBImportable, EdbMenu.EdbMenuListener, EdbMenu.EditMenuListener {
	/**
	 * Editor objects go straight to the tuple editor; the edit toggle passes null here to finish
	 * pending field edits before the modification check.
	 */
	@Override public void registEditorObject(EdbEditorObject eo) { tupleEditor.registEditorObject(eo); }
	
	/**
	 * Multilingual title built in editorStateChanged from table name, EID and caption; updateTitle
	 * adds the editing marker to it.
	 */
	MLText frameTitle;
	/**
	 * EID of the shown tuple; 0 means a new, unregistered tuple, and askUpdate replaces it with
	 * the EID returned after registration.
	 */
	EdbEID myEID=EdbEID.NULL;
	/**
	 * Duplicated and mapped copy handed to the editor; menu building, footprints and certificate
	 * checks read this field rather than the editor's current tuple.
	 */
	EdbTuple originalTuple;

	/**
	 * Optional listener, told the EID when a valid tuple opens and again after each successful
	 * registration.
	 */
	EdbEIDListener eidListener;
	
	EdbTupleEditor tupleEditor;

	JMenuBar mainMenuBar=new JMenuBar();
	EdbMenu dataMenu,tableMenu;
	EdbMenu.EditMenu editMenu;
	/**
	 * Items kept as fields so edbMenuSelected can refresh their text, command and enablement each
	 * time the data menu opens; any of them may stay null.
	 */
	private EdbMenu.Item
		mi_openWeb,mi_openAssistance,mi_openHistory,
		mi_edit,mi_activate,mi_replicate,mi_certificate2,mi_certificate1,
		mi_importPubMed,mi_importCiNii_CRID,mi_importCiNii_NAID
		;
	
	/**
	 * Action command strings handled by actionPerformed, used as switch case labels.
	 */
	public final static String Act_ListOfInformation="jp.ac.ixteria.edb.gui.EdbTupleBrowser.ListOfInformation";
	public final static String Act_CreateX509Certificate2ndGeneration="jp.ac.ixteria.edb.gui.EdbTupleBrowser.CreateX509Certificate2ndGeneration";

	/**
	 * Adds a marker only while editing: a modified tuple gets " [Modified]", an unmodified one "
	 * [編集中]". userStateChanged then refreshes the buttons so their enablement follows the same
	 * state.
	 */
	private void updateTitle(){
		if(tupleEditor.isEditting()){
			if(tupleEditor.isModified())
				setTitle(frameTitle+" [Modified]");
			else
				setTitle(frameTitle+" [編集中]");
		} else
			setTitle(frameTitle.get());
		userStateChanged(); //ボタンの状態も更新。
	}
	
	// タイトル編集(状態変化に応じて修正が必要になった場合など)
	@Override public void editorStateChanged(EdbEditor e) {
		// Ignores notifications from any other editor.
		if(tupleEditor!=e) return;
		EdbTuple tuple=tupleEditor.getTuple();
		if(tuple==null){
			System.err.println("EdbTupleBrowser: can't get tuple ("+myEID+")");
			return;
		}
		// For EID=123 the Japanese title reads 【table name】情報(EID=123) --- followed by the
		// caption's main text.
		frameTitle=new MLText(
			new MLText("【"),
			tuple.getTable().getMLName(),
			new MLText("】情報(EID="+myEID+") --- ", "】(EID="+myEID+") --- "),
			new MLText(tuple.getCaption().getMain())
		);
		updateTitle();
	}
	
	// frameTitle を取得
	@Override public MLText edbWindowGetTitle() { return frameTitle; }

	// 再描画。
	@Override public void browserRedraw(boolean all) {
		tupleEditor.getTuple();
		updateTitle();
		// A full redraw also repaints the editor contents; otherwise only the title and buttons
		// are refreshed.
		if(all) tupleEditor.redraw(all);
	}

	/** 各コンポーネントの初期化処理(run() から呼ばれる)
	*/
	private void initialize(){
		// Runs on the thread started by the static openers, after construction has already loaded
		// the tuple and created the editor.
		EdbCursor.setWaitCursor(this);
		addMenus();
		// Only registered tuples leave a footprint, keyed by table XN and EID; new tuples with EID
		// 0 are skipped.
		if(myEID.isValid())
			EdbPreferences.putFootprint(originalTuple.getXN(),myEID);

		getContentPane().add(tupleEditor.getPanel());
		tupleEditor.setCaptionVisible(true);
		// Builds the first real title, replacing the placeholder text passed to the superclass
		// constructor.
		editorStateChanged(tupleEditor);
		setBackground(Color.WHITE);

		doLayout();
		revalidate();
		tupleEditor.show();
		
		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		// Closing disposes the window, but processWindowEvent sees WINDOW_CLOSING first so
		// askUpdate can stop it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	/** コンストラクタ(EID を指定して既存 Tuple の編集画面を開く)
	* @param eid 編集対象のEID
	* @param lis EID Listener
	*/
	private EdbTupleBrowser(EDB edb, int eid, EdbEIDListener lis){
		// The window is shown before the tuple is fetched, so a missing tuple's alert appears over
		// it before it is disposed.
		super(edb,"情報(EID="+eid+")");
		this.edb=edb;
		eidListener=lis;
		myEID=new EdbEID(eid);
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth()/2,EdbGUI.getScreenHeight()*9/10));
		setVisible(true);
		originalTuple=edb.getTuple(myEID);

		// On a missing tuple tupleEditor stays null; openTupleBrowser and openTupleEditor test
		// that field to detect the failure.
		if(originalTuple==null){
			EdbGUI.showAlert(this,new MLText(
				"EID="+eid+"に対応する情報が見つかりません．",
				"There is no information corresponding to EID="+eid+"."
			));
			dispose();
			return;
		}
		// The editor works on the result of duplicate(); switchEditActionClass later refetches and
		// re-duplicates the stored tuple in the same way.
		originalTuple=originalTuple.duplicate();
		originalTuple.mapping();
		tupleEditor=new EdbTupleEditor(this);
		tupleEditor.setTuple(originalTuple);
		// The listener is notified only for a valid EID.
		if(eidListener!=null && myEID.isValid()) eidListener.eidListenerSetEID(myEID);
	}
	
	/** コンストラクタ(EID を指定して既存 Tuple の編集画面を開く)
	* @param eid 編集対象のEID
	*/
	private EdbTupleBrowser(EDB edb, int eid){
		this(edb,eid,null);
	}
	
	/** コンストラクタ(EID を指定して既存 Tuple の編集画面を開く)
	* @param eid 編集対象のEID
	* @param lis EID Listener
	*/
	private EdbTupleBrowser(EDB edb, EdbEID eid, EdbEIDListener lis){
		this(edb,eid.get(),lis);
	}
	
	/** コンストラクタ(EID を指定して既存 Tuple の編集画面を開く)
	* @param eid 編集対象のEID
	*/
	private EdbTupleBrowser(EDB edb, EdbEID eid){
		this(edb,eid,null);
	}
	
	/** コンストラクタ(Tuple オブジェクトを編集画面を開く)
	* @param lis  EID Listener
	*/
	private EdbTupleBrowser(EDB edb, EdbTuple tuple, EdbEIDListener lis){
		// Used for new and replicated tuples; the title and EID come from the tuple itself rather
		// than from a lookup.
		super(edb,"情報(EID="+tuple.eid()+")");
		this.edb=edb;
		eidListener=lis;
		myEID=tuple.eid();
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth()/2,EdbGUI.getScreenHeight()*9/10));
		setVisible(true);
		
		originalTuple=tuple;
		originalTuple=originalTuple.duplicate();
		originalTuple.mapping();
		tupleEditor=new EdbTupleEditor(this);
		tupleEditor.setTuple(originalTuple);
		// A tuple with EID 0 has no stored state to view, so it opens directly in editing mode.
		if(0==myEID.get()) tupleEditor.setEditting(true);
		
		if(eidListener!=null && myEID.isValid()) eidListener.eidListenerSetEID(myEID);
	}
	
	/** コンストラクタ(Tuple オブジェクトを編集画面を開く)
	*/
	private EdbTupleBrowser(EDB edb, EdbTuple tuple){
		this(edb,tuple,null);
	}

	/** run processing (initialize)*/
	@Override public void run() {
		// Thread entry point; all component setup happens here rather than in the constructor.
		initialize();
	}

	/** PubMedから記事情報を再インポートする．(編集中の記事のみ)
	* @param pmid 記事のPMID
	*/
	@Override public void reimportFromPubMed(EdbExtDB_PubMed pubmed, String pmid){
		// Acts only while an article is being edited. A non-null import result is merged through
		// importTuple, and focus returns to this window either way.
		EdbTuple tuple=tupleEditor.getTuple();
		if(tuple==null || !tuple.isArticle()) return;
		if(!tupleEditor.isEditting()) return;
		EdbArticle newTuple=EdbExtDBImporter.importArticleFromPubMed(tupleEditor.getPanel(),edb,pubmed,pmid);
		if(newTuple!=null){
			tupleEditor.importTuple(newTuple);
			revalidate();
		}
		requestFocusInWindow();
	}
	
	/** CiNii から記事情報を再インポートする．(編集中の記事のみ)
	* @param naid 記事のNAID/CRID
	*/
	@Override public void reimportFromCiNii(EdbExtDB_CiNii cinii, String naid){
		// Same checks as the PubMed path; the CiNii client passed in decides whether the id is
		// read as a CRID or a NAID.
		EdbTuple tuple=tupleEditor.getTuple();
		if(tuple==null || !tuple.isArticle()) return;
		if(!tupleEditor.isEditting()) return;
		EdbArticle newTuple=EdbExtDBImporter.importArticleFromCiNii(tupleEditor.getPanel(),edb,cinii,naid);
		if(newTuple!=null){
			tupleEditor.importTuple(newTuple);
			revalidate();
		}
		requestFocusInWindow();
	}
	
	
	/**
	 * Builds the data menu items in display order; the null entry sits between the browse items
	 * and the editing items.
	 */
	private List<EdbMenu.Item> createMainMenuItems(){
		EdbTuple myTuple=originalTuple;
		List<EdbMenu.Item> mis=new ArrayList<EdbMenu.Item>();
		// Browse items are enabled only for a registered, valid EID.
		mis.add(mi_openAssistance=EdbMenu.createItem_BrowseEdbAssistance(getEDB(),myEID,myEID.isValid()));
		mis.add(mi_openWeb=EdbMenu.createItem_BrowseWeb(getEDB(),myEID,myEID.isValid()));
		mis.add(mi_openHistory=EdbMenu.createItem_BrowseHistoryWeb(getEDB(),myEID,myEID.isValid()));
		mis.add(null);
		// The label follows the current mode, the shortcut is the platform menu key plus E, and
		// the action is switchEditActionClass.
		mis.add(mi_edit=new EdbMenu.Item(
			tupleEditor.isEditting()?EdbGUI.mlt_QuitEditting:EdbGUI.mlt_StartEditting,
			KeyStroke.getKeyStroke(KeyEvent.VK_E,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
			new switchEditActionClass(edb,tupleEditor.isEditting()?EdbGUI.mlt_QuitEditting:EdbGUI.mlt_StartEditting),
			true
		));
		// Label and command are chosen from the tuple's availability, and the item is enabled only
		// while editing; edbMenuSelected recomputes all three.
		mis.add(mi_activate=new EdbMenu.Item(
			tupleEditor.getTupleAvailable()?EdbGUI.mlt_Deactivate:EdbGUI.mlt_Activate, this,
			tupleEditor.getTupleAvailable()?
				"jp.ac.ixteria.edb.gui.EdbGUI.Deactivate"
				:"jp.ac.ixteria.edb.gui.EdbGUI.Activate",
			tupleEditor.isEditting()
		));
		mis.add(mi_replicate=new EdbMenu.Item(
			EdbGUI.mlt_ReplicateAndEdit,this,
			"jp.ac.ixteria.edb.gui.EdbGUI.ReplicateAndEdit"
		));
		// Enabled only for a registered, available tuple that is not being edited and has a
		// certificate column; edbMenuSelected reapplies the same checks.
		mis.add(mi_certificate2=new EdbMenu.Item(
			new MLText("X.509証明書（第2世代）を作成する","Create X.509 Certificate (2nd Generation)"), this,
			"jp.ac.ixteria.edb.gui.EdbTupleBrowser.CreateX509Certificate2ndGeneration",
			originalTuple!=null && originalTuple.eidIsValid() && originalTuple.getAvailable() && !tupleEditor.isEditting()
				&& EdbPKI.getCertificateColumn(originalTuple)!=null
		));
		// Re-import items exist only when the original tuple is an article, and are enabled only
		// while that article is being edited.
		if(myTuple.isArticle()){
			mis.add(mi_importPubMed=new EdbMenu.Item(
				EdbGUI.mlt_ReImportPubMed, this,
				"jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed",
				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()
			));
			mis.add(mi_importCiNii_CRID=new EdbMenu.Item(
				EdbGUI.mlt_ReImportCiNii_CRID, this,
				"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID",
				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()
			));
			mis.add(mi_importCiNii_NAID=new EdbMenu.Item(
				EdbGUI.mlt_ReImportCiNii_NAID, this,
				"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID",
				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()
			));
		}
		return mis;
	}

	/** ActionEvent Listener*/
	@Override public void actionPerformed(ActionEvent ae){
		// The tuple is the editor's current one. Replication instead passes myEID, so
		// createTupleAndEdit copies the stored version and not the unsaved edits.
		EdbTuple tuple=tupleEditor.getTuple();
		switch(ae.getActionCommand()){
		case "jp.ac.ixteria.edb.gui.EdbGUI.Activate":
			// Availability changes are ignored unless editing.
			if(tupleEditor.isEditting()) tupleEditor.setTupleAvailable(true);
			break;
		case Act_ListOfInformation:
			EdbTableBrowser.openTableBrowser(edb,tupleEditor.getTuple().getTable().getXN());
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Deactivate":
			if(tupleEditor.isEditting()) tupleEditor.setTupleAvailable(false);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReplicateAndEdit":
			createTupleAndEdit(edb,tuple.getTable(),myEID);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.CreateNewAndEdit":
			createTupleAndEdit(edb,tupleEditor.getTuple().getTable(),EdbEID.NULL);
			break;
		// Each import builds a fresh external database client. The boolean given to EdbExtDB_CiNii
		// separates the CRID command (true) from the NAID command (false).
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed":
			EdbExtDBImporter.importFromPubMed(tupleEditor.getPanel(),edb,new EdbExtDB_PubMed(edb));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID":
			EdbExtDBImporter.importFromCiNii(tupleEditor.getPanel(),edb,new EdbExtDB_CiNii(edb,true));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID":
			EdbExtDBImporter.importFromCiNii(tupleEditor.getPanel(),edb,new EdbExtDB_CiNii(edb,false));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed":
			// The identifier comes from the edited article through idText, and reimportFromPubMed
			// repeats the editing check itself.
			if(tuple.isArticle()) reimportFromPubMed(new EdbExtDB_PubMed(edb),EdbExtDBImporter.idText(((EdbArticle)tuple).getPMID()));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID":
			if(tuple.isArticle()) reimportFromCiNii(new EdbExtDB_CiNii(edb,true),EdbExtDBImporter.idText(((EdbArticle)tuple).getCRID()));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID":
			if(tuple.isArticle()) reimportFromCiNii(new EdbExtDB_CiNii(edb,false),EdbExtDBImporter.idText(((EdbArticle)tuple).getNAID()));
			break;
		// This browser's menu only offers second generation certificates.
		case Act_CreateX509Certificate2ndGeneration: createCertificate(2); break;
		default:
			// Commands not listed here go to the superclass.
			super.actionPerformed(ae);
		}
	}
	
	/**
	 * Clears and rebuilds the whole menu bar, so a repeated call replaces every menu. It reads
	 * originalTuple for the table name and help.
	 */
	public void addMenus(){
		mainMenuBar.removeAll();
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		EdbTuple myTuple=originalTuple;
		// The data menu title says NEW for EID 0 and otherwise shows the EID.
		dataMenu=makeMainMenu(
			(myEID.get()==0)?
				new MLText("情報(新規)", "Information (NEW)"):
				new MLText("情報(EID="+myEID+")", "Information (EID="+myEID+")"), 
			createMainMenuItems().toArray(new EdbMenu.Item[0]),
			null);
		dataMenu.addEdbMenuListener(this);
		mainMenuBar.add(dataMenu);

		// Created with no items; edbMenuSelected fills it each time it opens.
		tableMenu=new EdbMenu(new MLText(
			new MLText("【"),
			myTuple.getTable().getMLName(),
			new MLText("】")
		), EdbGUI.MENUBAR_FONT);
		tableMenu.addEdbMenuListener(this);
		mainMenuBar.add(tableMenu);

		mainMenuBar.add(editMenu=new EdbMenu.EditMenu(EdbGUI.mlt_Edit, null, null, this));

		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		// The relational menu is added only for a registered tuple, since a new one has no EID
		// yet.
		if(myEID.get()!=0){
			mainMenuBar.add(new EdbMenu.RelationalMenu(edb,myEID));
		}
		mainMenuBar.add(new EdbMenu.WindowMenu(edb,this));
		// Table-specific help actions are built from the tuple's table, or from null when there is
		// no tuple.
		EdbTable ti=(myTuple!=null? myTuple.getTable(): null);
		mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[]{
					new EdbHelpViewer.Action(edb,EdbGUI.mlt_TupleBrowser,
						"http://docs.example/dist/EDB/Java/lib/gui/doc/TupleBrowser.html")},
			EdbHelpViewer.createHelpActions(ti)
		));
		setJMenuBar(mainMenuBar);
		// Refreshes the user state so the edit menu's enablement matches the new menus.
		userStateChanged();  // editMenu enabled
	}

	/**
	 * Mode and availability can change after addMenus, so the data menu items are brought up to
	 * date just before the menu shows.
	 */
	@Override public void edbMenuSelected(EdbMenu menu,MenuEvent e){
		if(menu==dataMenu){
			EdbTuple myTuple=originalTuple;
			for(EdbMenu.Item mi: new EdbMenu.Item[]{mi_openAssistance,mi_openWeb,mi_openHistory})
				if(mi!=null) mi.setEnabled(myEID.isValid());
			if(mi_edit!=null) mi_edit.setText(tupleEditor.isEditting()?EdbGUI.mlt_QuitEditting : EdbGUI.mlt_StartEditting);
			if(mi_activate!=null){
				mi_activate.setText(tupleEditor.getTupleAvailable()?EdbGUI.mlt_Deactivate:EdbGUI.mlt_Activate);
				mi_activate.setActionCommand(tupleEditor.getTupleAvailable()?
						"jp.ac.ixteria.edb.gui.EdbGUI.Deactivate"
						:"jp.ac.ixteria.edb.gui.EdbGUI.Activate");
				mi_activate.setEnabled(tupleEditor.isEditting());
			}
			for(EdbMenu.Item mi: new EdbMenu.Item[]{mi_certificate1,mi_certificate2})
				if(mi!=null) mi.setEnabled(
					originalTuple!=null && originalTuple.eidIsValid() && originalTuple.getAvailable()
						&& !tupleEditor.isEditting()
						&& EdbPKI.getCertificateColumn(originalTuple)!=null
				);
			for(EdbMenu.Item mi: new EdbMenu.Item[]{mi_importPubMed,mi_importCiNii_CRID,mi_importCiNii_NAID})
				if(mi!=null) mi.setEnabled(tupleEditor.isEditting() && tupleEditor.getTuple().isArticle());
		} else if(menu==tableMenu){
			// The table menu is rebuilt on every opening; the three import items appear only when
			// the current tuple is an article.
			menu.removeAll();
			menu.add(EdbMenu.createItem_BrowseWeb(getEDB(),tupleEditor.getTuple().getTable(),true));
			menu.add(new EdbMenu.Item(
				new MLText("登録情報の一覧","List of Information"),
				this, Act_ListOfInformation
			));
			menu.addSeparator();
			menu.add(new EdbMenu.Item(
				EdbGUI.mlt_CreateNewAndEdit,this,"jp.ac.ixteria.edb.gui.EdbGUI.CreateNewAndEdit"
			));
			if(tupleEditor.getTuple().isArticle()){
				menu.addSeparator();
				menu.add(new EdbMenu.Item(
					EdbGUI.mlt_ImportPubMed,this, "jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed"
				));
				menu.add(new EdbMenu.Item(
					EdbGUI.mlt_ImportCiNii_CRID,this, "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID"
				));
				menu.add(new EdbMenu.Item(
					EdbGUI.mlt_ImportCiNii_NAID,this, "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID"
				));
			}
		}
	}

	/**
	 * Repeats the menu's enablement checks plus isCertifiable and returns silently if any fails,
	 * so a stale menu state does not lead to a request.
	 */
	private void createCertificate(int gen){
		if(originalTuple==null) return;
		if(!originalTuple.eidIsValid()) return;
		if(!originalTuple.getAvailable()) return;
		if(tupleEditor.isEditting()) return;
		if(!originalTuple.isCertifiable()) return;
		// When a certificate already exists, its generation is read by parsing it, and the user
		// must confirm the reissue; the message states that the old certificate will be revoked.
		String cert=originalTuple.getCertificate();
		if(cert!=null){
			int ogen=EdbPKI.getCertificateGeneration(EdbPKI.generateX509Certificate(getEDB(),cert));
			MLText ogstr=new MLText();
			// Generations other than 1 or 2 leave an empty label in the message.
			switch(ogen){
			case 1: ogstr=new MLText("(第1世代)","(1st generation)"); break;
			case 2: ogstr=new MLText("(第2世代)","(2nd generation)"); break;
			}
			MLText ngstr=new MLText();
			switch(gen){
			case 1: ngstr=new MLText("(第1世代)","(1st generation)"); break;
			case 2: ngstr=new MLText("(第2世代)","(2nd generation)"); break;
			}
			if(!EdbGUI.confirm(new MLText(
				"この情報には既に証明書"+ogstr+"が発行されています．\n（新しく証明書を発行すると古い証明書は無効になります．）\n証明書"+ngstr+"を再発行しますか?",
				"Certificate "+ogstr+" is already issued for this information.\n(If new certificate is issued, then old certificate be revoked.)\nRequest to issuing new certificate "+ngstr+"?"
			))) return;
		}
		// Issuing the certificate is handed to EdbCertificateRegister with the requested
		// generation and the original tuple.
		new EdbCertificateRegister(edb,gen,originalTuple);
	}
	
	/** ファイル操作:Newボタンの処理状態(使用可か否か) */
	@Override public boolean browserActionEnabledNew(){ return false; }
	/** ファイル操作:Newボタンの処理内容 */
	@Override public void browserActionPerformNew(){}

	/** ファイル操作:Openボタンの処理状態(使用可か否か)*/
	@Override public boolean browserActionEnabledOpen(){ return false; }
	/** ファイル操作:Openボタンの処理内容*/
	@Override public void browserActionPerformOpen(){}

	/** ファイル操作:Closeボタンの処理状態(使用可か否か)*/
	@Override public boolean browserActionEnabledClose(){ return true; }
	/** ファイル操作:Closeボタンの処理内容*/
	@Override public void browserActionPerformClose(){
		// The window stays open if the user cancels the registration prompt.
		if(!askUpdate()) return;
		disposeTupleBrowser();		
	}

	/** ファイル操作:Saveボタンの処理状態(使用可か否か)*/
	@Override public boolean browserActionEnabledSave(){ return true; }
	/** ファイル操作:Saveボタンの処理内容*/
	@Override public void browserActionPerformSave(){
		EdbTuple myTuple=tupleEditor.getTuple();
		// Save and SaveAs differ only in the flag passed to saveObject; nothing happens when the
		// editor has no tuple.
		if(myTuple!=null) saveObject(myTuple,false);
	}

	/** ファイル操作:SaveAsボタンの処理状態(使用可か否か)*/
	@Override public boolean browserActionEnabledSaveAs(){ return true; }
	/** ファイル操作:SaveAsボタンの処理内容*/
	@Override public void browserActionPerformSaveAs(){
		EdbTuple myTuple=tupleEditor.getTuple();
		if(myTuple!=null) saveObject(myTuple,true);
	}

	/** ファイル操作:Outputボタンの処理状態(使用可か否か) */
	@Override public boolean browserActionEnabledOutput(){ return true; }
	/** ファイル操作:Outputボタンの処理内容 */
	@Override public void browserActionPerformOutput(){
		EdbTuple myTuple=tupleEditor.getTuple();
		if(myTuple!=null) outputObject(myTuple,true);
	}

	/** 編集操作:Undoボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledUndo(){
		// After a failed load the editor is null, so undo is reported as unavailable.
		if(tupleEditor==null) return false;
		return tupleEditor.editorUndoable();
	}
	/** 編集操作:Undoボタンの処理内容*/
	@Override public void editActionPerformUndo(){
		if(tupleEditor!=null) tupleEditor.editorUndoExecute();
	}

	/** 編集操作:Cutボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledCut(){ return false; }
	/** 編集操作:Cutボタンの処理内容*/
	@Override public void editActionPerformCut(){}

	/** 編集操作:Copyボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledCopy(){ return false; }
	/** 編集操作:Copyボタンの処理内容*/
	@Override public void editActionPerformCopy(){}

	/** 編集操作:Pasteボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledPaste(){ return false; }
	/** 編集操作:Pasteボタンの処理内容*/
	@Override public void editActionPerformPaste(){}

	/** 編集操作:Clearボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledClear(){ return false; }
	/** 編集操作:Clearボタンの処理内容*/
	@Override public void editActionPerformClear(){}

	/** 編集操作:Duplicateボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledDuplicate(){ return false; }
	/** 編集操作:Duplicateボタンの処理内容*/
	@Override public void editActionPerformDuplicate(){}

	/** 編集操作:SelectAllボタンの処理状態(使用可か否か)*/
	@Override public boolean editActionEnabledSelectAll(){ return false; }
	/** 編集操作:SelectAllボタンの処理内容*/
	@Override public void editActionPerformSelectAll(){}

	/**
	 * Unregisters from the window menu and, for a registered EID, from the browser registry before
	 * disposing, so lookupBrowser will not return this window again.
	 */
	void disposeTupleBrowser(){
		EdbMenu.removeWindow(this);
		if(myEID.isValid()) removeBrowser(myEID);
		dispose();
	}

	/**
	 * With force the prompt is skipped and unsaved edits are dropped.
	 */
	@Override public boolean edbWindowClose(boolean force){
		if(!force && !askUpdate()) return false;
		disposeTupleBrowser();
		return true;
	}
	
	/** 情報が編集されている場合に変更を登録するか確認し，登録する場合は登録処理を実行する．<br>
	 *  登録の必要がない場合はそのままtrueを戻り値として返す．<br>
	 *  登録の確認画面でキャンセルが指定された場合，falseを戻り値として返す．
	 * @return 処理に問題なければtrue, キャンセルされた場合などはfalse.
	 */
	protected boolean askUpdate(){
		EdbTuple tuple=tupleEditor.getTuple();
		// Registration is needed only while editing, and only if the tuple is modified or is a new
		// (EID 0) tuple that is not empty. An untouched, empty new tuple needs nothing.
		boolean need_update=tupleEditor.isEditting() && (((myEID.get()==0) && (!tuple.isEmpty())) || tupleEditor.isModified());
		if(!need_update) return true;
		// A new, empty tuple is closed without asking.
		if(tuple!=null && !tuple.eidIsValid() && tuple.isEmpty()) return true;
		int result=JOptionPane.showConfirmDialog(this,
			new MLText("編集中のデータは修正されています．","This information has been modified.")
			+"\n"+new MLText("データベースに編集結果を登録しますか?","Register this information to Database ?"),
			EdbGUI.mlt_QuitEditting.get(),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
		// Cancel or closing the dialog aborts with false; No falls through to return true, which
		// leaves the edits unregistered.
		switch(result){
		case JOptionPane.CANCEL_OPTION:
		case JOptionPane.CLOSED_OPTION:
			return false;
		case JOptionPane.YES_OPTION:
			EdbCursor.setWaitCursor(this);
			// A deactivated tuple cannot be registered if it is new; an existing one can only be
			// registered when the gate allows its deletion.
			if(!tuple.getAvailable()){
				if(!tuple.eidIsValid()){
					EdbCursor.setNormalCursor(this);
					EdbGUI.showAlert(this,new MLText(
						"無効な新規情報は登録できません．",
						"Deactivated new information cannot be register."
					));
					return false;
				} else if(!edb.egDeletable(tuple.eid())){
					EdbCursor.setNormalCursor(this);
					EdbGUI.showAlert(this,new MLText(
						"無効化(削除)可能ではありませんでした．",
						"Deactivation is not possible."
					));
					return false;
				}
			}
			// egModify prepares the tuple, egUpdatable checks it and egUpdate returns the result
			// whose EID becomes myEID. For a new tuple this is its first EID, so the browser is
			// registered under it and the listener is told.
			tuple=edb.egModify(tuple);
			if(tuple!=null && edb.egUpdatable(tuple)){
				EdbGate.ResEETX res=edb.egUpdate(tuple);
				EdbCursor.setNormalCursor(this);
				if(res==null){
					EdbGUI.showAlert(this,new MLText(
						"登録に失敗しました．",
						"Failed to register."
					));
					return false;
				} else {
					myEID=res.eid();
					registerBrowser(myEID,this);
					if(eidListener!=null && myEID.isValid()) eidListener.eidListenerSetEID(myEID);
				}
			} else {
					// Restores the cursor before the alert and keeps the window in its current
					// state.
					EdbCursor.setNormalCursor(this);
					EdbGUI.showAlert(this,new MLText(
						"登録可能ではありませんでした．",
						"Target information could not be updated."
					));
					return false;
			}
		}
		return true;
	}
	@Override public void processWindowEvent(WindowEvent ev) {
		switch(ev.getID()){
		// If askUpdate refuses, the early return skips super.processWindowEvent and the window
		// stays open; otherwise control falls through to the WINDOW_CLOSED cleanup.
		case WindowEvent.WINDOW_CLOSING:
			if(!askUpdate()) return; // ウィンドウが閉じるのを中断
		case WindowEvent.WINDOW_CLOSED:
			EdbMenu.removeWindow(this);
			if(myEID.isValid()) removeBrowser(myEID);
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			// Activation adds the window back to the window menu.
			EdbMenu.addWindow(this);
			break;
		}
		super.processWindowEvent(ev);
	}

	/** 作成モードと編集モードの切り替えアクションリスナー */
	public class switchEditActionClass extends EdbAction {
		public switchEditActionClass(EDB ec,MLText text){
			super(ec,text);
		}
		/**
		 * Leaving edit mode finishes field edits and asks to register. Then a new tuple's window
		 * closes, a modified tuple is reloaded from the database, and an unmodified one only
		 * refreshes its title.
		 */
		@Override public void actionPerformed(ActionEvent e) {
			if(tupleEditor.isEditting()){
				// すべてのフィールドの編集を完了させておく．
				registEditorObject(null);
				if(!askUpdate()) return;
				tupleEditor.setEditting(false);
				if(myEID.get()==0){
					// 登録情報ウィンドウをクローズ
					disposeTupleBrowser();
				} else if(tupleEditor.isModified()){
					// Refetching the stored tuple makes the view show the database version whether
					// the edits were registered or declined.
					originalTuple=edb.getTuple(myEID).duplicate();
					originalTuple.mapping();
					tupleEditor.setTuple(originalTuple);
					editorStateChanged(tupleEditor);
					setVisible(true);
				} else {
					editorStateChanged(tupleEditor);
				}
			} else {
				// Entering edit mode requires write permission for this EID.
				if(edb.egWritable(myEID)){
					tupleEditor.setEditting(true);
					editorStateChanged(tupleEditor);
				} else {
					EdbGUI.showAlert(null,new MLText(
						"編集権限がありません．",
						"You don't have permission to edit."
					));
				}
			}
		}
	}
	
	
	/** 指定されたEIDに対応するTupleBrowserを開く
	* @param eh 編集対象のEIDを保持することができるオブジェクト
	* @param lis EIDに対応する新しいブラウザを開いたときに通知する EID Listener
	* @return 開いたTupleBrowser
	*/
	static public EdbTupleBrowser openTupleBrowser(EDB edb,EdbEIDHolder eh,EdbEIDListener lis){
		// An open window for the same holder is reused: it is brought forward and the listener is
		// told the EID.
		EdbBrowser br=lookupBrowser(eh);
		if(br!=null){
			br.setVisible(true);
			if(lis!=null) lis.eidListenerSetEID(eh.eid());
			return (EdbTupleBrowser)br;
		}
		EdbTupleBrowser tb=new EdbTupleBrowser(edb,eh.eid(),lis);
		// After a failed load, the disposed browser is returned unregistered and with no thread
		// started.
		if(tb.tupleEditor==null) return tb;
		registerBrowser(eh,tb);
		(new Thread(tb)).start();
		return tb;
	}
	
	/** 指定されたEIDに対応するTupleBrowserを開く
	* @param eh 編集対象のEIDを保持することができるオブジェクト
	* @return 開いたTupleBrowser
	*/
	static public EdbTupleBrowser openTupleBrowser(EDB edb,EdbEIDHolder eh){
		return openTupleBrowser(edb,eh,null);
	}
		
	
	/** 指定されたEIDに対応するTupleEditorを開く
	* @param eid 編集対象のEID
	* @return 開いたTupleBrowser, 失敗ならばnull
	*/
	static public EdbTupleBrowser openTupleEditor(EDB edb,EdbEID eid){
		// Permission is checked before the lookup, so without write permission not even an open
		// window is returned.
		if(edb.egWritable(eid)){
			EdbBrowser br=lookupBrowser(eid);
			if(br!=null){
				br.setVisible(true);
				return (EdbTupleBrowser)br;
			}
			// Unlike openTupleBrowser, a failed load here returns null.
			EdbTupleBrowser tb=new EdbTupleBrowser(edb,eid);
			if(tb.tupleEditor==null) return null;
			registerBrowser(eid,tb);
			// Editing is switched on before the thread starts, so initialize builds its menus and
			// title in edit mode.
			tb.tupleEditor.setEditting(true);
			(new Thread(tb)).start();
			return tb;
		} else {
			EdbGUI.showAlert(null,new MLText(
				"編集権限がありませんでした．",
				"You don't have permission to edit."
			));
			return null;
		}
	}
	
	/** 指定されたTupleに対応するTupleEditorを開く
	 * @param tuple 編集対象のTuple
	 * @param lis Tuple のEIDが変化したときに通知するEID Listener
	 * @return 生成した TupleBrowser，失敗ならばnull
	 */
	static public EdbTupleBrowser openTupleEditor(EDB edb,EdbTuple tuple,EdbEIDListener lis){
		EdbEID eid=tuple.eid();
		// A valid EID edits an existing tuple; any other EID is treated as a new tuple, which
		// needs create permission on its table.
		if(eid.isValid()){
			if(edb.egWritable(eid)){
				EdbBrowser br=lookupBrowser(eid);
				if(br!=null){
					br.setVisible(true);
					if(lis!=null) lis.eidListenerSetEID(eid);
					return (EdbTupleBrowser)br;
				}
				EdbTupleBrowser tb=new EdbTupleBrowser(edb,tuple,lis);
				registerBrowser(eid,tb);
				tb.tupleEditor.setEditting(true);
				(new Thread(tb)).start();
				return tb;
			} else {
				EdbGUI.showAlert(null,new MLText(
					"編集権限がありませんでした．",
					"You don't have permission to edit."
				));
				return null;
			}
		} else if(edb.egCreatable(tuple.getTable())) {
			// New tuples are not put in the browser registry until askUpdate assigns them an EID.
			EdbTupleBrowser tb=new EdbTupleBrowser(edb,tuple,lis);
			(new Thread(tb)).start();
			return tb;
		} else {
			EdbGUI.showAlert(null,new MLText(
				"新規情報を作成する権限がありません．",
				"You don't have permission to create new information."
			));
			return null;
		}
	}
	
	/** 指定されたTupleに対応するTupleEditorを開く
	* @param tuple 編集対象となるTupleで，新しく生成された場合も含む
	* @return 開いたTupleBrowser, 失敗ならばnull
	*/
	static public EdbTupleBrowser openTupleEditor(EDB edb,EdbTuple tuple){
		return openTupleEditor(edb,tuple,null);
	}

	/** 新規情報を作成(または指定EIDの情報を複製)して編集するアクション */
	public static class CreateAndEditAction extends EdbAction {
		/**
		 * Table in which the tuple is created; the EID to replicate is held by EdbAction.
		 */
		EdbTable table;
		public CreateAndEditAction(EDB ec,MLText title,EdbTable ti,EdbEID e){
			super(ec,title,e);
			table=ti;
		}
		/**
		 * The title embeds the EID being replicated.
		 */
		public CreateAndEditAction(EDB ec,EdbTable ti,EdbEID e){
			this(ec,
				new MLText("EID="+e+"を複製して編集","Replicate EID="+e+" and Edit"),
				ti,e
			);
		}
		@Override public void actionPerformed(ActionEvent ae){
			createTupleAndEdit(edb,table,eid());
		}
	}
	
	/** 新規情報を作成するTupleBrowserを作成する
	 * @param table 作成するレコードのテーブル
	 * @param eid コピー元となるTupleのEID(無効ならばコピーせずに新しく空のTuple)
	 */
	public static EdbTupleBrowser createTupleAndEdit(EDB edb,EdbTable table,EdbEID eid){
		// When no table is given, it is taken from the tuple stored under the given EID.
		if(table==null && eid.isValid()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple!=null) table=tuple.getTable();
		}
		// Fails with an alert if no table could be found, for example with a null table and an
		// invalid EID.
		if(table==null){
			EdbGUI.showAlert(null,new MLText(
				"新規情報を作成すべきテーブルを決定できませんでした．",
				"Table cannot be decided to create new inforation."
			));
			return null;
		}
		if(!edb.egCreatable(table)){
			EdbGUI.showAlert(null,new MLText(
				"新規情報を作成する権限がありません．",
				"You don't have permission to create new information."
			));
			return null;
		}
		EdbTupleBrowser tb;
		if(eid.isValid()){
			// The new tuple is built from the stored one, marked available and passed through
			// removeUnchangable; the tuple constructor starts editing if its EID is 0.
			EdbTuple tuple=table.createTuple(table.getEDB().getTuple(eid));
			tuple.getBase().setAvailable(true);
			tuple.removeUnchangable();
			tb=new EdbTupleBrowser(edb,tuple);
		} else {
			// With no valid EID, an empty tuple of the table is created, marked available and
			// opened in the same way.
			EdbTuple tuple=table.createTuple();
			tuple.getBase().setAvailable(true);
			tb=new EdbTupleBrowser(edb,tuple);
		}
		(new Thread(tb)).start();
		return tb;
	}
	
	public void addCandidateString(String candidate){
		// Ignored after a failed load, when there is no editor.
		if(tupleEditor==null) return;
		tupleEditor.addCandidateString(candidate);
	}
}
