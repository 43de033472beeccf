/*
 * Builds the Swing menus of the EDB client, whose labels show one language and whose tooltips show
 * the second language when a text has two. EdbMenu listens to its own opening and calls an
 * overridable edbMenuSelected hook, then any registered EdbMenuListener, so the nested menus build
 * or refresh their items only when opened. Items beyond the screen-height budget overflow into a
 * chained "Others" submenu. A static window list, most recent first, feeds the Window menu. Static
 * helpers assemble selector item lists that let the user pick an EID from stored history, query
 * results, an organization hierarchy or a table browser, and pass the choice to an EdbEIDListener.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCandidateCondition;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;

/**
 * Each instance registers itself as its own MenuListener in the constructor, so opening any
 * EdbMenu runs its own edbMenuSelected first and then each added EdbMenuListener in order.
 */
public class EdbMenu extends JMenu implements MenuListener {

	/**
	 * Maximum number of characters kept for each language of an ItemEID caption; longer text is
	 * cut to this length and "..." is appended.
	 */
	private static final int MENU_CAPTION_LENGHT=64;
	/**
	 * Row budget from the screen height divided by the magnified 24-pixel row height; assuming
	 * applySlightMagnification(24) returns 24, a 1080-pixel screen gives 45 rows. It is also used
	 * as the number of history entries requested by the selectors.
	 */
	private static final int getMenuMaxItems(){
		return EdbGUI.getScreenHeight()/EdbGUI.applySlightMagnification(24);
	}
	//this menu listener
	public static interface EdbMenuListener{public void edbMenuSelected(EdbMenu m,MenuEvent e);}
	/**
	 * Kept in a Vector, so adding the same listener twice makes it run twice per opening.
	 */
	private Vector<EdbMenuListener> edbMenuListeners = new Vector<EdbMenuListener>();
	public void addEdbMenuListener(EdbMenuListener lis){this.edbMenuListeners.add(lis);}
	/**
	 * Hook for subclasses, empty by default; the nested menus override it to build their items
	 * lazily or to refresh enabled states each time the menu opens.
	 */
	public void edbMenuSelected(EdbMenu m,MenuEvent e){}
		
	/**
	 * Final, so subclasses can react only through the hook; events whose source is not an EdbMenu
	 * are ignored.
	 */
	@Override
	public final void menuSelected(MenuEvent e) {
		Object o=e.getSource();
		if(!(o instanceof EdbMenu))
			return;
		this.edbMenuSelected((EdbMenu)o,e);
		for(EdbMenuListener lis:this.edbMenuListeners)
			lis.edbMenuSelected((EdbMenu)o, e);
	}
	@Override
	public final void menuDeselected(MenuEvent e) {}
	@Override
	public final void menuCanceled(MenuEvent e) {}

	/**
	 * The primary text becomes the label and the secondary text the tooltip, but only for
	 * bilingual text; registering this as its own listener is what makes edbMenuSelected fire.
	 */
	public EdbMenu(MLText s,Font f) {
		super(s.get());
		if(!s.isMonolingual())this.setToolTipText(s.get(MLText.Secondary));
		this.setFont(f);
		this.addMenuListener(this);
	}
	public EdbMenu(MLText s) {this(s,EdbGUI.MENU_FONT);}
	public EdbMenu(MLText s,boolean active) {
		this(s,EdbGUI.MENU_FONT);
		this.setEnabled(active);
	}

	/**
	 * Plain strings have no second language, so the tooltip is cleared to keep it from showing an
	 * older secondary text.
	 */
	@Override
	public void setText(String s) {super.setText(s);this.setToolTipText(null);}
	public void setText(MLText s) {
		super.setText(s.get());
		this.setToolTipText(s.isMonolingual()?null:s.get(MLText.Secondary));
	}

	/**
	 * The separator goes in through add(Component), which is not overridden, so it skips the
	 * overflow routing below while still counting toward getItemCount.
	 */
	@Override
	public void addSeparator(){add(new JSeparator());}
	
	/**
	 * Null until the row budget is reached; afterwards every item added to this menu goes into
	 * this submenu, which is an EdbMenu too and can overflow again in the same way.
	 */
	private EdbMenu itemContainer;
	@Override
	public JMenuItem add(JMenuItem item){
		// With a budget of 45, items go in directly while fewer than 44 entries exist; once the
		// count reaches 44 the "Others" submenu becomes entry 45 and takes the item and every
		// later one.
		if(this.itemContainer!=null){
			return this.itemContainer.add(item);
		}else if(this.getItemCount()>=getMenuMaxItems()-1){
			this.itemContainer = new EdbMenu(new MLText("(その他...)","(Others...)"));
			super.add(this.itemContainer);
			return this.itemContainer.add(item);
		}else return super.add(item);
	}
	/**
	 * Each item goes through the overflow routing separately, so a long list may be split between
	 * this menu and its "Others" submenu.
	 */
	public void add(List<JMenuItem> list){for(JMenuItem it:list)add(it);}

	/**
	 * Uses the platform's menu shortcut modifier from the default Toolkit as the key mask.
	 */
	public static KeyStroke getShortcutKeyStroke(int keyCode){
		return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}
	/**
	 * Same as the one-argument version, with the Shift modifier ORed into the mask when shift is
	 * true.
	 */
	public static KeyStroke getShortcutKeyStroke(int keyCode, boolean shift){
		int mask=Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		if(shift)mask|=KeyEvent.SHIFT_MASK;
		return KeyStroke.getKeyStroke(keyCode, mask);
	}
	
	//----------------------------------------------------------------------
	public static class TableMenu extends EdbMenu implements ActionListener{
		
		EDB edb;
		public TableMenu(EDB edb){
			super(new MLText("テーブル","Table"),EdbGUI.MENUBAR_FONT);
			this.edb=edb;
		}
		/**
		 * Set after the items are built, so later openings return at once and the list is not
		 * rebuilt even if the catalogues change.
		 */
		boolean created=false;
		@Override
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			if(this.created)return;
			this.add(new Item(new MLText("最近の登録情報...","Recently Updated..."),this,Act_ShowRecentlyUpdated));
			this.addSeparator();
			this.add(new Item(new MLText("全テーブル一覧...","List of All Tables..."),this,Act_ListOfAllTables));
			this.addSeparator();
			// Regular tables are added directly, so a long list spills into the "Others" submenu;
			// auxiliary tables all go under their own submenu.
			EdbCatalogue ca_reg = this.edb.getRegularTables();
			EdbCatalogue ca_aux = this.edb.getAuxiliaryTables();
			for(EdbEID eid:ca_reg.eidList())
				this.add(new ItemTable(this.edb,eid));
			EdbMenu cm=new EdbMenu(new MLText("補助テーブル","Auxiliary Tables"));
			this.add(cm);
			for(EdbEID eid:ca_aux.eidList())
				cm.add(new ItemTable(this.edb,eid));
			this.created=true;
		}

		/**
		 * Action commands that actionPerformed dispatches on; any other command is passed to
		 * EdbGUI.defaultActionPerformed.
		 */
		static final String Act_ShowRecentlyUpdated="jp.ac.ixteria.edb.gui.EdbMenu.TableMenu.ShowRecentlyUpdated";
		static final String Act_ListOfAllTables="jp.ac.ixteria.edb.gui.EdbMenu.TableMenu.ListOfAllTables";
		@Override
		public void actionPerformed(ActionEvent ae) {
			switch(ae.getActionCommand()){

			case Act_ShowRecentlyUpdated:{
				// The period spinner starts at 1 day, ranges from 0.5 to 30 days and steps by 1.
				SpinnerNumberModel model = new SpinnerNumberModel(1.0, 0.5, 30.0, 1.0);
				JSpinner daySpinner;
				int result = JOptionPane.showOptionDialog(null,
						new Object[]{
								new MLText("期間(日数)を入力","Input period (days)"),
								daySpinner =new JSpinner(model),
						},
						"Fresh Information",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
				// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so pressing Yes in this
				// yes/no dialog passes this test.
				if(result==JOptionPane.OK_OPTION){
					// commitEdit moves text typed but not yet committed into the model; if it does
					// not parse, the previous model value is used.
					try{daySpinner.commitEdit();}catch(ParseException ex){}
					// Days become seconds and are truncated to int, e.g. 1.5 days gives
					// 1.5*24*60*60 = 129600 seconds for the fresh-information browser.
					double days= model.getNumber().doubleValue();
					if(days>0) EdbCatalogueBrowser.openFreshBrowser(this.edb, (int)(days*24*60*60));
				}
				break;
			}
			
			case Act_ListOfAllTables:
				EdbTableCatalogueBrowser.open(this.edb);
				break;

			default:EdbGUI.defaultActionPerformed(ae);
			}
		}
	}
	//----------------------------------------------------------------------
	public static class PersonMenu extends EdbMenu implements ActionListener {
		
		EDB edb;
		EdbEID myEID;
		public PersonMenu(EDB ec,EdbEID eid){
			// The caption is computed twice because the super call must come first and cannot
			// share a local variable.
			super(makeMLCaption(ec,eid),EdbGUI.MENUBAR_FONT);
			MLText cap=makeMLCaption(ec,eid);
			this.edb=ec;
			this.myEID=eid;
			this.add(new Item(new MLText(new MLText("「","Browse 「"),cap,new MLText("」を閲覧","」")),this,"jp.ac.ixteria.edb.gui.EdbGUI.Browse",this.myEID.isValid()));
			this.add(new Item(new MLText(new MLText("「","Browse 「"),cap,new MLText("」をEdbAssistance閲覧","」")),this,"jp.ac.ixteria.edb.gui.EdbGUI.EdbAssistance",this.myEID.isValid()));
			this.add(new Item(new MLText(new MLText("「","Browse 「"),cap,new MLText("」をWeb閲覧","」")),this,"jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb",this.myEID.isValid()));
			this.add(new RelationalMenu(ec,new MLText(new MLText("「","Related to 「"),cap,new MLText("」の関連情報","」")),this.myEID,true));
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			switch(ae.getActionCommand()){
			case "jp.ac.ixteria.edb.gui.EdbGUI.Browse":{
				// The local browser is opened on a new thread, so the menu action returns without
				// waiting for it; the other two actions run on the calling thread.
				new Thread(new Runnable(){public void run() {EdbBrowser.openBrowser(edb,myEID);}}).start();
				break;
			}
			case "jp.ac.ixteria.edb.gui.EdbGUI.EdbAssistance":{
				EDB.openEdbAssistance(this.myEID);
				break;
			}
			case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb":{
				EdbBrowser.openWebBrowser(this.edb, this.myEID);
				break;
			}

			default:EdbGUI.defaultActionPerformed(ae);
			}
		}
	}
	/**
	 * Bilingual caption from the main Japanese and main English captions of the EID.
	 */
	private static MLText makeMLCaption(EDB ec,EdbEID eid){
		EdbCaption cap = ec.getCaption(eid);
		return new MLText(cap.getMainJapanese(),cap.getMainEnglish());
	}
	//----------------------------------------------------------------------
	public static class RelationalMenu extends EdbMenu {
		
		EDB edb;
		MLText myTitle;
		/**
		 * Starts at 0, so the first opening builds the items only when the EDB age is above zero.
		 */
		int myAge=0;
		EdbEID myEID;
		public RelationalMenu(EDB ec,MLText title,EdbEIDHolder eh,boolean b){
			super(title,EdbGUI.MENUBAR_FONT);
			this.myTitle=title;
			this.edb=ec;
			this.myEID=eh.eid();
			setEnabled(b);
		}
		public RelationalMenu(EDB ec,EdbEIDHolder eh){this(ec,new MLText("関連情報","Related"),eh,true);}
		
		@Override
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			int age=this.edb.getAge();
			// The items are rebuilt only when the EDB age has grown since the last build;
			// otherwise the previous items stay as they are.
			if(this.myAge>=age)return;
			this.myAge=age;
			this.removeAll();
			// Each result list holds EdbGate.ResEETX entries, one per table, where eid() is the
			// table and the content is the count of related entries in it.
			java.util.List<Object> trList=this.edb.egTRCount(this.myEID).toList();
			java.util.List<Object> toList=this.edb.egTOCount(this.myEID).toList();
			java.util.List<Object> tpList=this.edb.egTPCount(this.myEID).toList();
			java.util.List<Object> tmList=this.edb.egTMCount(this.myEID).toList();
			
			// An empty relation kind shows one disabled placeholder item instead of a submenu.
			if(trList.isEmpty())
				this.add(new Item(new MLText("参照している情報(なし)","Referring (none)"),false));
			else{
				EdbMenu sm=new EdbMenu(new MLText("参照している情報","Referring..."));
				// Counts are summed for the catalogue item, and only tables with a nonzero count
				// enter the catalogue; e.g. counts 3, 0, 2 show items with "(3)", no suffix and
				// "(2)", and a catalogue item "(5)" over two tables.
				int allnum=0;
				EdbCatalogue ca_tables=new EdbCatalogue();
				for(Object o:trList){
					EdbGate.ResEETX res = (EdbGate.ResEETX)o;
					int num=res.getContentAsInt();
					// The mode string REF, OWN, PERM or MAP passed here decides the column
					// condition used when the item is clicked.
					sm.add(new ItemTable(this.edb,res,"REF",this.myEID,num));
					allnum+=num;
					if(num>0)ca_tables.add(res.eid());
				}
				sm.addSeparator();
				sm.add(new ItemCatalogue(this.edb,new MLText("全情報のカタログ...","Catalogue of all information..."),
						new MLText(this.myTitle+"(参照)",this.myTitle+"(Referring)"),ca_tables,"REF",this.myEID,allnum));
				this.add(sm);
			}

			if(toList.isEmpty())
				this.add(new Item(new MLText("所有している情報(なし)","Owned (none)"),false));
			else{
				EdbMenu sm=new EdbMenu(new MLText("所有している情報","Owned..."));
				int allnum=0;
				EdbCatalogue ca_tables=new EdbCatalogue();
				for(Object o:toList){
					EdbGate.ResEETX res = (EdbGate.ResEETX)o;
					int num=res.getContentAsInt();
					sm.add(new ItemTable(this.edb,res,"OWN",this.myEID,num));
					allnum+=num;
					if(num>0)ca_tables.add(res.eid());
				}
				sm.addSeparator();
				sm.add(new ItemCatalogue(this.edb,new MLText("全情報のカタログ...","Catalogue of all information..."),
						new MLText(this.myTitle+"(所有)",this.myTitle+"(Owned)"),ca_tables,"OWN",this.myEID,allnum));
				this.add(sm);
			}

			if(tpList.isEmpty())
				this.add(new Item(new MLText("権限をもつ情報(なし)","Transferring Authority (none)"),false));
			else{
				EdbMenu sm=new EdbMenu(new MLText("権限をもつ情報","Transferring Authority..."));
				int allnum=0;
				EdbCatalogue ca_tables=new EdbCatalogue();
				for(Object o:tpList){
					EdbGate.ResEETX res = (EdbGate.ResEETX)o;
					int num=res.getContentAsInt();
					sm.add(new ItemTable(this.edb,res,"PERM",this.myEID,num));
					allnum+=num;
					if(num>0)ca_tables.add(res.eid());
				}
				sm.addSeparator();
				sm.add(new ItemCatalogue(this.edb,new MLText("全情報のカタログ...","Catalogue of all information..."),
						new MLText(this.myTitle+"(権限)",this.myTitle+"(Transferring Authority)"),ca_tables,"PERM",this.myEID,allnum));
				this.add(sm);
			}

			if(tmList.isEmpty())
				this.add(new Item(new MLText("マップしている情報(なし)","Mapping (none)"),false));
			else{
				EdbMenu sm=new EdbMenu(new MLText("マップしている情報","Mapping..."));
				int allnum=0;
				EdbCatalogue ca_tables=new EdbCatalogue();
				for(Object o:tmList){
					EdbGate.ResEETX res = (EdbGate.ResEETX)o;
					int num=res.getContentAsInt();
					sm.add(new ItemTable(this.edb,res,"MAP",this.myEID,num));
					allnum+=num;
					if(num>0)ca_tables.add(res.eid());
				}
				sm.addSeparator();
				sm.add(new ItemCatalogue(this.edb,new MLText("全情報のカタログ...","Catalogue of all information..."),
						new MLText(this.myTitle+"(マップ)",this.myTitle+"(Mapping)"),ca_tables,"MAP",this.myEID,allnum));
				this.add(sm);
			}
			// Makes sure at most one separator is placed before the CMS and directory links,
			// whichever of them appears.
			boolean sep_added=false;
			
			String s;
			s=this.edb.getCMSLocation(this.myEID);
			// Each link item appears only when the EDB returns a non-empty location for this EID.
			if(TextUtility.textIsValid(s)){
				this.addSeparator();sep_added=true;
				this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EDB/CMS"),s)));
			}
			s=this.edb.getERDLocation(this.myEID);
			if(TextUtility.textIsValid(s)){
				if(!sep_added){this.addSeparator();sep_added=true;}
				this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("『教育研究者総覧』","『Educator and Researcher Directory』"),s)));
			}
		}
	}
	//----------------------------------------------------------------------
	public static interface EditMenuListener{
		public boolean editActionEnabledUndo();
		public boolean editActionEnabledCut();
		public boolean editActionEnabledCopy();
		public boolean editActionEnabledPaste();
		public boolean editActionEnabledClear();
		public boolean editActionEnabledDuplicate();
		public boolean editActionEnabledSelectAll();
		public void editActionPerformUndo();
		public void editActionPerformCut();
		public void editActionPerformCopy();
		public void editActionPerformPaste();
		public void editActionPerformClear();
		public void editActionPerformDuplicate();
		public void editActionPerformSelectAll();
	}
	/**
	 * Standard edit menu whose items forward to an EditMenuListener; optional extra items can be
	 * placed before and after the standard group.
	 */
	public static class EditMenu extends EdbMenu implements ActionListener {
		
		EdbMenu.EditMenuListener listener;

		JMenuItem mi_Undo;
		JMenuItem mi_Cut;
		JMenuItem mi_Copy;
		JMenuItem mi_Paste;
		JMenuItem mi_Clear;
		JMenuItem mi_Duplicate;
		JMenuItem mi_SelectAll;

		public EditMenu(MLText title,EdbMenu.EditMenuListener lis){this(title,null,null,lis);}
		public EditMenu(MLText title,JMenuItem[] pre,JMenuItem[] post,EdbMenu.EditMenuListener lis){
			super(title,EdbGUI.MENUBAR_FONT);
			listener=lis;

			final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

			// A null entry in pre or post becomes a separator; the pre group is followed by a
			// separator and the post group is preceded by one.
			if(pre!=null){
				for(JMenuItem mi:pre){
					if(mi!=null)this.add(mi);
					else this.addSeparator();
				}
				this.addSeparator();
			}
			
			// Undo starts enabled and the rest disabled until the first opening queries the
			// listener.
			this.add(this.mi_Undo=new Item(EdbGUI.mlt_Undo,KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Undo",true));
			this.addSeparator();
			this.add(this.mi_Cut=new Item(EdbGUI.mlt_Cut,KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut",false));
			this.add(this.mi_Copy=new Item(EdbGUI.mlt_Copy,KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy",false));
			this.add(this.mi_Paste=new Item(EdbGUI.mlt_Paste,KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste",false));
			// Clear has no keyboard accelerator, unlike the other editing items.
			this.add(this.mi_Clear=new Item(EdbGUI.mlt_Clear, this, "jp.ac.ixteria.edb.gui.EdbGUI.Clear",false));
			this.add(this.mi_Duplicate=new Item(EdbGUI.mlt_Duplicate,KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate",false));
			this.addSeparator();
			this.add(this.mi_SelectAll=new Item(EdbGUI.mlt_SelectAll,KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask), this,"jp.ac.ixteria.edb.gui.EdbGUI.SelectAll",false));
			
			if(post!=null){
				this.addSeparator();
				for(JMenuItem mi:post){
					if(mi!=null)this.add(mi);
					else this.addSeparator();
				}
			}
		}
		
		/**
		 * Each command calls the listener directly, so the listener must not be null.
		 */
		@Override
		public void actionPerformed(ActionEvent ae) {
			switch(ae.getActionCommand()){
			case "jp.ac.ixteria.edb.gui.EdbGUI.Undo":listener.editActionPerformUndo();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":listener.editActionPerformCut();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":listener.editActionPerformCopy();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":listener.editActionPerformPaste();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Clear":listener.editActionPerformClear();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate":listener.editActionPerformDuplicate();break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll":listener.editActionPerformSelectAll();break;
			default:EdbGUI.defaultActionPerformed(ae);
			}
		}
		/**
		 * Runs on every opening, so each item's enabled state follows the listener's answer at
		 * that moment.
		 */
		@Override
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			this.mi_Undo.setEnabled(listener.editActionEnabledUndo());
			this.mi_Cut.setEnabled(listener.editActionEnabledCut());
			this.mi_Copy.setEnabled(listener.editActionEnabledCopy());
			this.mi_Paste.setEnabled(listener.editActionEnabledPaste());
			this.mi_Clear.setEnabled(listener.editActionEnabledClear());
			this.mi_Duplicate.setEnabled(listener.editActionEnabledDuplicate());
			this.mi_SelectAll.setEnabled(listener.editActionEnabledSelectAll());
		}
	}
		
	//----------------------------------------------------------------------
	public static class ItemTable extends Item implements ActionListener,EdbPhantomListener{
		
		EDB edb;
		EdbEID myEID;
		String mode;
		EdbEID eoi;
		int count;
		ItemTable(EDB ec,EdbEIDHolder eh){
			super(new MLText());
			this.myEID=eh.eid();
			this.edb=ec;
			// getMLName receives this item as phantom listener, so the name shown may be
			// provisional and is replaced in phantomLoaded.
			this.setText(new MLText(new MLText("【"),this.edb.getMLName(this.myEID,this),new MLText("】")));
			this.addActionListener(this);
		}
		ItemTable(EDB ec,EdbEIDHolder eh,String moi,EdbEID eoi,int c){
			super(new MLText());
			this.myEID=eh.eid();
			this.edb=ec;
			this.mode=moi;
			this.eoi=eoi;
			this.count=c;
			// A count of zero adds no suffix, e.g. count 4 gives 【name】(4) and count 0 gives just
			// 【name】.
			this.setText(new MLText(new MLText("【"),this.edb.getMLName(this.myEID,this),new MLText("】"),new MLText(this.count==0?"":"("+this.count+")")));
			this.addActionListener(this);
		}
		@Override
		public void phantomLoaded(EdbPhantom p){
			EdbObject o = p.getEDB().getPhantom(this.myEID,this);
			if(o.isTable())
				this.setText(new MLText(new MLText("【"),this.edb.getMLName(this.myEID,this),new MLText("】"),new MLText(this.count==0?"":"("+this.count+")")));
			else
				this.setText(new MLText("EID="+p.eid()+(this.count==0?"":"("+this.count+")")));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// With a valid mode and a valid eoi, the browser shows only entries whose mode column
			// relates to eoi, and the flag given to createCondition is false only for MAP;
			// otherwise the whole table opens.
			String xn=this.edb.getTable(this.myEID).getXN();
			if(TextUtility.textIsValid(mode)&&this.eoi.isValid())
				EdbTableBrowser.openTableBrowser(this.edb,new EdbTableCondition(this.edb,xn,EdbColumnCondition.createCondition(this.edb,this.mode,eoi,!this.mode.equals("MAP"))),this.mode,this.eoi);
			else
				EdbTableBrowser.openTableBrowser(this.edb,xn);
		}
	}
	//----------------------------------------------------------------------
	public static class ItemCatalogue extends Item implements ActionListener {
		
		EDB edb;
		MLText title;
		EdbCatalogue ca_tables;
		String mode;
		EdbEID eoi;
		int count;
		ItemCatalogue(EDB ec,MLText cap,MLText tit,EdbCatalogue ca,String moi,EdbEID eoi,int c){
			super(new MLText());
			this.edb=ec;
			this.title=tit;
			this.ca_tables=ca;
			this.mode=moi;
			this.eoi=eoi;
			this.count=c;
			this.setText(new MLText(cap,new MLText(this.count==0?"":"("+this.count+")")));
			this.addActionListener(this);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			EdbCatalogue ca=new EdbCatalogue();
			int num=this.ca_tables.size();
			for(int i=0;i<num;i++){
				EdbTable ti=this.edb.getTable(this.ca_tables.eid(i));
				// Tables that no longer resolve are skipped instead of stopping the collection.
				if(ti==null)continue;
				String xn=ti.getXN();
				EdbCatalogue ca0;
				// The query text marks the EID with \e for MAP and \E for the other modes; the
				// results from every table are merged into one catalogue.
				if(this.mode.equals("MAP"))
					ca0=this.edb.egLook(xn+".{"+this.mode+"=\\e{"+this.eoi+"}}");
				else
					ca0=this.edb.egLook(xn+".{"+this.mode+"=\\E{"+this.eoi+"}}");
				for(EdbEID eid:ca0.eidList())
					ca.add(eid);
			}
			// No browser opens when no table gives any result.
			if(!ca.isEmpty())
				EdbCatalogueBrowser.openCatalogueBrowser(this.edb,this.title.get(), ca);
		}
	}
	//----------------------------------------------------------------------
	private static Vector<EdbWindow> windowList=new Vector<EdbWindow>();
	/**
	 * Removing first makes re-adding move a window to the front without duplicating it.
	 */
	public static void addWindow(EdbWindow w){windowList.remove(w);windowList.add(0,w);windowList.trimToSize();}
	public static void removeWindow(EdbWindow w){windowList.remove(w);windowList.trimToSize();}
	public static void redrawWindows(){
		// Iterates over a copy, so a window that removes itself from the list while redrawing or
		// closing cannot disturb the loop.
		for(EdbWindow w:new Vector<EdbWindow>(windowList))
			w.edbWindowRedraw();
	}
	/**
	 * Stops at the first window that refuses to close and returns false; windows before it in the
	 * list stay closed.
	 */
	public static boolean closeWindows(boolean force){
		boolean all=true;
		for(EdbWindow w:new Vector<EdbWindow>(windowList)){
			if(!w.edbWindowClose(force)){all=false;break;}
		}
		return all;
	}
	/**
	 * Item labelled with a window's title that brings that window back to view when chosen.
	 */
	public static class ItemWindow extends Item implements ActionListener {
		EdbWindow win;
		ItemWindow(EdbWindow w){
			super(w.edbWindowGetTitle());
			this.win=w;
			this.addActionListener(this);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			this.win.edbWindowSetVisible(true);
		}
	}
	//----------------------------------------------------------------------
	public static class WindowMenu extends EdbMenu implements ActionListener {
		
		EDB edb;
		EdbWindow menuContainerWindow;
		public WindowMenu(EDB ec){
			super(new MLText("ウィンドウ","Window"),EdbGUI.MENUBAR_FONT);
			this.edb=ec;
		}
		/**
		 * Passes no font to super, so the default menu font is replaced with the menu bar font
		 * right afterwards.
		 */
		public WindowMenu(EDB ec,EdbWindow win){
			super(new MLText("ウィンドウ","Window"));
			this.edb=ec;
			this.setFont(EdbGUI.MENUBAR_FONT);
			this.menuContainerWindow=win;
		}
		
		@Override
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			this.removeAll();
			int num=0;
			for(EdbWindow w:new Vector<EdbWindow>(windowList)){
				this.add(new ItemWindow(w));
			}
			if(this.menuContainerWindow!=null){
				this.addSeparator();
				this.add(new Item(new MLText("高さを最大化","Maximize Height"),this,Act_MaximizeHeight));
				this.add(new Item(new MLText("幅を最大化","Maximize Width"),this,Act_MaximizeWidth));
			}
			this.addSeparator();
			this.add(new Item(new MLText("ウィンドウポジショニングをリセット","Reset Window Positioning"),this,Act_ResetWindowPositioning));
		}

		final static String Act_MaximizeHeight="jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeHeight";
		final static String Act_MaximizeWidth="jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeWidth";
		final static String Act_ResetWindowPositioning="jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.ResetWindowPositioning";
		@Override
		public void actionPerformed(ActionEvent ae) {
			switch(ae.getActionCommand()){

			// Keeps the window's x and width and stretches it from the top of the screen over the
			// full screen height.
			case Act_MaximizeHeight:{
				Rectangle r=this.menuContainerWindow.getBounds();
				r.y=0;
				r.height=EdbGUI.getScreenHeight();
				this.menuContainerWindow.setBounds(r);
				break;
			}
			// Keeps the window's y and height and stretches it from the left edge over the full
			// screen width.
			case Act_MaximizeWidth:{
				Rectangle r=this.menuContainerWindow.getBounds();
				r.x=0;
				r.width=EdbGUI.getScreenWidth();
				this.menuContainerWindow.setBounds(r);
				break;
			}

			case Act_ResetWindowPositioning:
				EdbGUI.resetPreferredBounds();
				break;

			default:EdbGUI.defaultActionPerformed(ae);
			}
		}
	}
	//----------------------------------------------------------------------
	public static class HelpMenu extends EdbMenu{
		
		EDB edb;
		List<EdbAction> actions;
		public HelpMenu(EDB ec,EdbAction[]... acts){
			super(EdbGUI.mlt_Help,EdbGUI.MENUBAR_FONT);
			this.edb=ec;
			this.actions=new ArrayList<EdbAction>();
			// Null arrays are skipped, while null entries inside an array are kept and later drawn
			// as separators.
			for(EdbAction[] act:acts)
				if(act!=null)for(EdbAction a:act)this.actions.add(a);
		}
		public HelpMenu(EDB ec,EdbAction act){this(ec,new EdbAction[][]{{act}});}

		@Override
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			// Rebuilding on each opening also recreates the Language, Zoom and Scrolling Speed
			// submenus, so their checks show the current settings.
			this.removeAll();
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EDBからのお知らせ","Notification from EDB"),"https://web.db.example/Assistance/")));
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EDB/FAQ"),"http://cms.db.example/DAV/organization/133039/FAQ/&action=show")));
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EdbAssistance"),"https://web.db.example/Assistance/")));
			this.addSeparator();
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EDB/Java"),"http://cms.db.example/dist/EDB/Java/doc/index.html")));
			for(EdbAction act:this.actions)
				if(act!=null)
					this.add(new Item(act));
				else
					this.addSeparator();
			this.addSeparator();
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("EDB/CMS"),"http://cms.db.example")));
			this.add(new Item(new EdbHelpViewer.Action(this.edb,new MLText("『教育研究者総覧』","『Educator and Researcher Directory』"),"http://pub2.db.example/ERD/")));
			this.addSeparator();
			this.add(new LanguageMenu());
			this.add(new ZoomMenu());
			this.add(new ScrollingSpeedMenu());
		}
	}
	//----------------------------------------------------------------------
	public static class ZoomMenu extends EdbMenu implements ActionListener {
		
		public ZoomMenu(){
			super(new MLText("ズーム","Zoom"));
			double mag=EdbGUI.getMagnification();
			// Each label shows the factor times 100, e.g. 1.75 shows as 175%, and the action
			// command carries the factor itself as text, parsed back in actionPerformed.
			for(double m:new double[]{3d,2.5,2d,1.75,1.5,1.25,1d})
				this.add(new CBItem(new MLText(TextUtility.textFromReal3g(0, m*100)+"%"),mag==m,this,TextUtility.textFromReal3g(2, m)));
			this.addSeparator();
			this.add(new Item(new MLText(new MLText("現在: ","Current setting: "),new MLText(TextUtility.textFromReal3g(0, mag*100)+"%")),false));
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The factor parsed from the command is stored through EdbGUI; the notice says it
			// applies to windows opened afterwards.
			double mag=TextUtility.textToReal(ae.getActionCommand());
			EdbGUI.setMagnification(mag);
			EdbGUI.showNotice(null,new MLText(
					"文字の拡大率を"+TextUtility.textFromReal3g(0, mag*100)+"%に設定しました．\n\n設定は新規に開くウィンドウから適用されます．\n（この設定は次回起動時にも参照されます．）",
					"Magnificaxtion ratio is set with"+TextUtility.textFromReal3g(0, mag*100)+"%.\n\nThis configuration will be referred by newly open window.\n(And also referred when next EdbClient execution.)"));
		}
	}
	//----------------------------------------------------------------------
	public static class ScrollingSpeedMenu extends EdbMenu implements ActionListener {
		
		public ScrollingSpeedMenu(){
			super(new MLText("スクロール速度","Scrolling Speed"));
			double speed=EdbGUI.getScrollingSpeed();
			for(double m:new double[]{5d,4d,3d,2d,1d})
				this.add(new CBItem(new MLText("×"+TextUtility.textFromReal3g(1, m)),speed==m,this,TextUtility.textFromReal3g(1, m)));
			this.addSeparator();
			this.add(new Item(new MLText(new MLText("現在: ","Current setting: "),new MLText("×"+TextUtility.textFromReal3g(1, speed))),false));
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			double speed=TextUtility.textToReal(ae.getActionCommand());
			EdbGUI.setScrollingSpeed(speed);
			EdbGUI.showNotice(null,new MLText(
					"ポインターによるスクロール速度を×"+TextUtility.textFromReal3g(1, speed)+"に設定しました．\n（この設定は次回起動時にも参照されます．）",
					"Scrolling speed is set with ×"+TextUtility.textFromReal3g(1, speed)+"%.\n\n(And also referred when next EdbClient execution.)"));
		}
	}
	//----------------------------------------------------------------------
	public static class LanguageMenu extends EdbMenu implements ActionListener {
		
		public LanguageMenu(){
			super(new MLText("Language Setting"));
			MLText.ML ml=EdbGUI.getLanguage();
			for(MLText.ML l:new MLText.ML[]{MLText.EN,MLText.JA})
				this.add(new CBItem(new MLText(MLText.getHumanReadableName(l).get(MLText.EN)),ml==l,this,MLText.getHumanReadableName(l).get(MLText.EN)));
			this.addSeparator();
			this.add(new Item(new MLText("Current setting: "+MLText.getHumanReadableName(ml).get(MLText.EN)),false));
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Defaults to Japanese, so a command that matches neither name selects Japanese.
			MLText.ML ml=MLText.JA;
			String lang=ae.getActionCommand();
			for(MLText.ML l:new MLText.ML[]{MLText.EN,MLText.JA}){
				if(MLText.getHumanReadableName(l).get(MLText.EN).equals(lang))ml=l;
			}
			EdbGUI.setLanguage(ml);
			EdbGUI.showNotice(null,new MLText(
					"Configure GUI language mode to "+MLText.getHumanReadableName(ml).get(MLText.EN)+".\n\nThis configuration will be referred by newly open window.\n(And also referred when next EdbClient execution.)",
					null));
		}
	}
	//----------------------------------------------------------------------
	public static class Item extends JMenuItem{
		public Item(MLText s,boolean active){
			super(s.get());
			if(!s.isMonolingual())this.setToolTipText(s.get(MLText.Secondary));
			this.setFont(EdbGUI.MENU_FONT);
			this.setEnabled(active);
		}
		public Item(MLText s){this(s,true);}
		/**
		 * The Action supplies the label and behaviour; only the tooltip is taken from the action's
		 * bilingual name.
		 */
		public Item(EdbAction act,boolean active){
			super(act);
			MLText s=act.getName();
			if(!s.isMonolingual())this.setToolTipText(s.get(MLText.Secondary));
			this.setFont(EdbGUI.MENU_FONT);
			this.setEnabled(active);
		}
		public Item(EdbAction act){this(act,true);}
		public Item(MLText s,ActionListener lis,String cmd,boolean active){
			this(s,active);
			this.addActionListener(lis);
			// When no valid command is given, none is set, and Swing then reports the item's label
			// text as its action command.
			if(TextUtility.textIsValid(cmd))
				this.setActionCommand(cmd);
		}
		public Item(MLText s,ActionListener lis,String cmd){this(s,lis,cmd,true);}
		public Item(MLText s,ActionListener lis,boolean active){this(s,lis,null,active);}
		public Item(MLText s,ActionListener lis){this(s,lis,null,true);}
		/**
		 * A null KeyStroke leaves the item without an accelerator.
		 */
		public Item(MLText s,KeyStroke ks,ActionListener lis,String cmd,boolean active){
			this(s,lis,cmd,active);
			if(ks!=null)this.setAccelerator(ks);
		}
		public Item(MLText s,KeyStroke ks,ActionListener lis,String cmd){
			this(s,ks,lis,cmd,true);
		}
		public Item(MLText s,KeyStroke ks,ActionListener lis,boolean active){
			this(s,ks,lis,null,active);
		}
		@Override
		public void setText(String s){super.setText(s);this.setToolTipText(null);}
		public void setText(MLText s){
			super.setText(s.get());
			this.setToolTipText(s.isMonolingual()?null:s.get(MLText.Secondary));
		}
	}
	/**
	 * Factory items that wrap EdbBrowser actions for an EID holder, each with its matching caption
	 * from EdbGUI.
	 */
	public static Item createItem_Browse(EDB edb,EdbEIDHolder eh,boolean enable){
		return new Item(new EdbBrowser.OpenAction(edb,EdbGUI.mlt_info_Browse(eh),eh),enable);
	}
	public static Item createItem_BrowseWeb(EDB edb,EdbEIDHolder eh,boolean enable){
		return new Item(new EdbBrowser.OpenWebAction(edb,EdbGUI.mlt_info_BrowseWeb(eh),eh),enable);
	}
	public static Item createItem_BrowseEdbAssistance(EDB edb,EdbEIDHolder eh,boolean enable){
		return new Item(new EdbBrowser.OpenEdbAssistanceAction(edb,EdbGUI.mlt_info_BrowseEdbAssistance(eh),eh),enable);
	}
	public static Item createItem_BrowseHistoryWeb(EDB edb,EdbEIDHolder eh,boolean enable){
		return new Item(new EdbBrowser.OpenHistoryWebAction(edb,EdbGUI.mlt_info_BrowseHistoryWeb(eh),eh),enable);
	}
	//----------------------------------------------------------------------
	public static class CBItem extends JCheckBoxMenuItem{
		public CBItem(MLText s,boolean st){
			super(s.get(),st);
			if(!s.isMonolingual())this.setToolTipText(s.get(MLText.Secondary));
			this.setFont(EdbGUI.MENU_FONT);
		}
		public CBItem(MLText s,boolean st,boolean active){
			this(s,st);
			this.setEnabled(active);
		}
		public CBItem(MLText s,boolean st,KeyStroke ks,boolean active){
			this(s,st,active);
			if(ks!=null)this.setAccelerator(ks);
		}
		public CBItem(MLText s,boolean st,ActionListener lis,String cmd,boolean active){
			this(s,st,active);
			// As with Item, the action command is set only for valid text; otherwise the label
			// text serves as command.
			if(TextUtility.textIsValid(cmd))this.setActionCommand(cmd);
			this.addActionListener(lis);
		}
		public CBItem(MLText s,boolean st,ActionListener lis,String cmd){this(s,st,lis,cmd,true);}
		public CBItem(MLText s,boolean st,ActionListener lis,boolean active){this(s,st,lis,null,active);}
		public CBItem(MLText s,boolean st,ActionListener lis){this(s,st,lis,null,true);}
		public CBItem(MLText s,boolean st,KeyStroke ks,ActionListener lis,String cmd,boolean active){
			this(s,st,lis,cmd,active);
			if(ks!=null)this.setAccelerator(ks);
		}
		public CBItem(MLText s,boolean st,KeyStroke ks,ActionListener lis,boolean active){this(s,st,ks,lis,null,active);}
		@Override
		public void setText(String s){super.setText(s);this.setToolTipText(null);}
		public void setText(MLText s){
			super.setText(s.get());
			this.setToolTipText(s.isMonolingual()?null:s.get(MLText.Secondary));
		}
	}
	//----------------------------------------------------------------------
	public static class ItemEID extends Item implements ActionListener,EdbPhantomListener{
		
		EdbEID myEID;
		String cprefix="";
		String cpostfix="";
		int cmode;
		EdbEIDListener listener;
		/**
		 * Default caption mode 3; the HierarchySelectorMaker passes 2.
		 */
		ItemEID(EDB edb,EdbEID eid,EdbEIDListener lis){this(edb,eid,"",3,"",lis);}
		ItemEID(EDB edb,EdbEID eid,int cm,EdbEIDListener lis){this(edb,eid,"",cm,"",lis);}
		ItemEID(EDB edb,EdbEID eid,String cpre,int cm,String cpos,EdbEIDListener lis){
			super(new MLText());
			this.myEID=eid;
			this.cprefix=cpre;
			this.cmode=cm;
			this.cpostfix=cpos;
			this.listener=lis;
			// With a listener the item starts disabled and is enabled later by setCaption only if
			// the listener accepts the EID; without a listener it stays enabled but a click does
			// nothing.
			this.setEnabled(this.listener==null);
			// While the object is still a phantom the label is a loading text, and phantomLoaded
			// fills in the caption later.
			if(edb.getPhantom(this.myEID,this).isPhantom())
				this.setText(new MLText("(loading...)"));
			else
				this.setCaption(edb);
			this.setFont(EdbGUI.MENU_FONT);
			this.addActionListener(this);
		}
		/**
		 * Prints the Japanese and then the English caption through a PLAIN document, each with its
		 * subcaption in parentheses, to get the two label languages.
		 */
		private void setCaption(EDB edb){
			EdbCaption cap = edb.getCaption(this.myEID,this.cmode,this);
			EdbPrint ep=EdbPrint.getInstance(edb, "CAPTION", EdbDoc.getInstance(edb, PLAIN.class));
			ep.print(new EdbDoc.Text(cap.getMainJapanese()));
			String sub=cap.getSubJapanese();
			if(TextUtility.textIsValid(sub))
				ep.print(new EdbDoc.Text("   ("+sub+")"));
			String ja=ep.getOutputSequence().toString();
			// A 70-character caption keeps its first 64 characters plus "..."; empty text becomes
			// "(no caption)".
			if(ja.length()>MENU_CAPTION_LENGHT)ja=ja.substring(0,MENU_CAPTION_LENGHT)+"...";
			if(!TextUtility.textIsValid(ja))ja="(no caption)";
			
			ep.print(new EdbDoc.Text(cap.getMainEnglish()));
			sub=cap.getSubEnglish();
			if(TextUtility.textIsValid(sub))
				ep.print(new EdbDoc.Text("   ("+sub+")"));
			String en=ep.getOutputSequence().toString();
			if(en.length()>MENU_CAPTION_LENGHT)en=en.substring(0,MENU_CAPTION_LENGHT)+"...";
			if(!TextUtility.textIsValid(en))en="(no caption)";

			this.setText(new MLText(new MLText(this.cprefix),new MLText(ja,en),new MLText(this.cpostfix)));
			// The acceptance check runs on every caption update, including the one after loading.
			if(this.listener!=null)this.setEnabled(this.listener.acceptableEID(this.myEID));
		}
		@Override
		public void phantomLoaded(EdbPhantom p){this.setCaption(p.getEDB());}
		@Override
		public void actionPerformed(ActionEvent e) {
			if(this.listener!=null)this.listener.eidListenerSetEID(this.myEID);
		}
	}
	//----------------------------------------------------------------------
	public static class PermissionItem extends JCheckBoxMenuItem{
		int permission;
		PermissionItem(int value,boolean last,boolean st){
			super(EdbPermission.getMLName(value,last).get());
			this.setToolTipText(EdbPermission.getMLName(value,last).get(MLText.Secondary));
			this.setFont(EdbGUI.MENU_FONT);
			this.setState(st);
			this.permission=value;
		}
		public int getValue(){return this.permission;}
	}
	/**
	 * Builds eight items for values 0 to 7 with only the one equal to cvalue checked; all share
	 * the listener and command, so the listener must read getValue from the event source to tell
	 * them apart.
	 */
	public static List<JMenuItem> createPermissionSelector(int cvalue,boolean last,ActionListener al,String cmd){
		ArrayList<JMenuItem> list=new ArrayList<JMenuItem>();
		for(int i=0;i<8;i++){
			PermissionItem mi;
			list.add(mi=new PermissionItem(i,last,i==cvalue));
			mi.addActionListener(al);
			mi.setActionCommand(cmd);
		}
		return list;
	}
	//----------------------------------------------------------------------
	private static class FootprintRemover implements ActionListener{
		String xn;
		FootprintRemover(String x){this.xn=x;}
		@Override
		public void actionPerformed(ActionEvent ae) {
			EdbPreferences.removeFootprints(this.xn);
		}
	}
	//----------------------------------------------------------------------
	private static EdbMenu makeEIDSelector(EDB edb,MLText cap,List<EdbEID> list,EdbEIDListener lis){
		EdbMenu sm=new EdbMenu(cap);
		for(EdbEID eid:list)
			sm.add(new ItemEID(edb,eid,lis));
		return sm;
	}
	/**
	 * Fills the submenu with up to nreq EIDs from the stored history and adds a clear-history item
	 * only when that history is not empty.
	 */
	private static EdbMenu makeEIDSelector(EDB edb,MLText cap,String xn,int nreq,EdbEIDListener lis){
		List<EdbEID> list = EdbPreferences.getFootprints(xn,nreq);
		EdbMenu sm=makeEIDSelector(edb,cap,list,lis);
		if(!list.isEmpty())
			sm.add(new Item(new MLText("---[以上のリストを消去]---","---[Clear Above List]---"),new FootprintRemover(xn)));
		return sm;
	}
	private static EdbMenu makeEIDSelector(EDB edb,MLText cap,String xn,int nreq,String cc,EdbEIDListener lis){
		List<EdbEID> list = EdbPreferences.getFootprints(xn,nreq);
		EdbMenu sm=makeEIDSelector(edb,cap,list,lis);
		// When the history has fewer than nreq entries, query results for the condition fill the
		// gap, skipping EIDs already listed and stopping once the menu holds nreq entries; e.g.
		// nreq 45 with 10 history entries allows up to 35 more.
		if(list.size()<nreq&&TextUtility.textIsValid(cc)){
			EdbCatalogue ca0=edb.egLook(xn+".{"+cc+"}");
			for(EdbEID eid:ca0.eidList()){
				if(list.contains(eid))continue;
				sm.add(new ItemEID(edb,eid,lis));
				if(sm.getItemCount()>=nreq)break;
			}
		}
		if(!list.isEmpty())
			sm.add(new Item(new MLText("---[以上のリストを消去]---","---[Clear Above List]---"),new FootprintRemover(xn)));
		return sm;
	}
	/**
	 * History submenu for a table, captioned with the table's name.
	 */
	private static EdbMenu makeEIDSelector(EDB edb,EdbTable ti,int nreq,String cc,EdbEIDListener lis){
		return makeEIDSelector(edb,new MLText(
				new MLText("⇒選択:【","⇒Choose:【"),ti.getMLName(),
				new MLText("】〔選択履歴〕","】〔History〕")),
				ti.getXN(),nreq,cc,lis);
	}
	//----------------------------------------------------------------------
	static class HierarchySelectorMaker extends EdbMenu implements Runnable{
		EDB edb;
		EdbTable mtable;
		EdbEID top;
		EdbTableCondition con_tree;
		EdbTableCondition con_select;
		EdbCatalogue ca_tree;
		EdbCatalogue ca_select;
		boolean include_top;
		EdbEIDListener lis;
		HierarchySelectorMaker(MLText cap,EDB ec,EdbTable mti,EdbEID t,
				EdbTableCondition con_t,EdbTableCondition con_s,boolean intop,EdbEIDListener l){
			super(cap);
			this.edb=ec;
			this.mtable=mti;
			this.top=t;
			this.con_tree=con_t;
			this.con_select=con_s;
			this.include_top=intop;
			this.lis=l;
			// The thread is started before any opening can happen, so the queries overlap with the
			// rest of the menu set-up.
			this.collector=new Thread(this);
			this.collector.start();
		}
		boolean created=false;
		public void run(){
			ca_tree=this.edb.egLook(this.con_tree);
			ca_select=this.edb.egLook(this.con_select);
			// With include_top set, the top entry itself becomes selectable and is listed first.
			if(this.include_top)this.ca_select.add(this.top);
			ca_tree.prefetchObjects(this.edb);
			if(this.ca_select.contains(this.top))
				this.add(new ItemEID(this.edb,this.top,2,this.lis));
			for(EdbEID eid:this.ca_tree.eidList()){
				EdbTuple tuple = this.edb.getTuple(eid);
				// Only direct children of top are handled at this level; makeHierarchySelector
				// recurses to reach deeper levels.
				if(!tuple.getHierarchyParent().equals(this.top))continue;
				EdbMenu m=makeHierarchySelector(this.edb,eid);
				// A child without sub-items becomes a leaf item, indented with a full-width space,
				// only if selectable; otherwise it becomes a submenu, and if selectable it is also
				// inserted as that submenu's first item.
				if(m==null||m.getItemCount()<=0){
					if(this.ca_select.contains(eid))
						this.add(new ItemEID(this.edb,eid,"　",2,"",this.lis));
				}else{
					if(this.ca_select.contains(eid))
						m.add(new ItemEID(this.edb,eid,2,this.lis),0);
					this.add(m);
				}
				// Each processed EID is removed from both catalogues once it has been placed.
				this.ca_tree.remove(eid);this.ca_select.remove(eid);
			}
		}
		Thread collector=null;
		/**
		 * Only the first opening waits; the loop repeats the join after an interruption until the
		 * thread ends, and collector is then null.
		 */
		public void edbMenuSelected(EdbMenu menu,MenuEvent e){
			if(created)return;
			created=true;
			while(collector!=null){
				try{collector.join();collector=null;}catch(InterruptedException e1){}
			}
		}
		/**
		 * Recursive step for one parent: the menu may come back empty, which the caller treats as
		 * a leaf.
		 */
		private EdbMenu makeHierarchySelector(EDB edb,EdbEID parent){
			EdbCaption cap=edb.getCaption(parent,2);
			EdbMenu sm=new EdbMenu(new MLText("　"+cap.getMain(),"　"+cap.getMainEnglish()));
			for(EdbEID eid:ca_tree.eidList()){
				EdbTuple tuple = edb.getTuple(eid);
				if(!tuple.getHierarchyParent().equals(parent))continue;
				EdbMenu m=makeHierarchySelector(edb,eid);
				if(m==null||m.getItemCount()<=0){
					if(ca_select.contains(eid))
						sm.add(new ItemEID(edb,eid,"　",2,"",this.lis));
				}else{
					if(ca_select.contains(eid))
						m.add(new ItemEID(edb,eid,2,this.lis),0);
					sm.add(m);
				}
				ca_tree.remove(eid);ca_select.remove(eid);
			}
			return sm;
		}
	}
	//----------------------------------------------------------------------
	private static Item makeTableSelector(EdbTableCondition tcon){
		Item mi = new Item(new MLText(new MLText("⇒テーブル【","⇒Choose in Table【"),tcon.getTable().getMLName(),new MLText("】から選択...","】...")),
				new EdbTableBrowser.TableBrowseAction(
						tcon.getEDB(),
						new MLText("選択","Selection"),
						tcon
						));
		mi.setToolTipText("テーブルブラウザに表示された情報をドラッグ&ドロップして下さい");
		return mi;
	}
	/**
	 * Selector list for a datum: a column-history submenu first, disabled when empty, then for
	 * each mapping with a table either a full list or a history-and-query submenu, an organization
	 * hierarchy when the table is an organization table, and a table-browse item.
	 */
	public static List<JMenuItem> createMaptoSelector(Iterable<EdbMaplookup> maps,EdbDatum datum,EdbEIDListener lis){
		ArrayList<JMenuItem> list=new ArrayList<JMenuItem>();
		// No mappings gives an empty list before any history is read.
		if(maps==null||!maps.iterator().hasNext())return list;
		EDB edb=datum.getEDB();
		{
			EdbMenu sm = makeEIDSelector(edb,new MLText("⇒選択:〔項目履歴〕","⇒Choose:〔Column History〕"),datum.getXN(),getMenuMaxItems(),lis);
			list.add(sm);
			if(sm.getItemCount()<=0)sm.setEnabled(false);
		}
		for(EdbMaplookup map:maps){
			String cc="";
			EdbTable mtable = map.getMappingTable();
			if(mtable==null)continue;
			{
				List<EdbCandidateCondition> cclist = map.getCandidateConditions();
				EdbTableCondition tcon = new EdbTableCondition(mtable);
				if(cclist!=null){
					for(EdbCandidateCondition ccon:cclist){
						// Each candidate condition is added both as query text to cc,
						// space-separated, and as a column condition to tcon, so the query-filled
						// menu and the table browser apply the same filter.
						cc+=" "+ccon.makeCondition(mtable, datum.getTuple());
						tcon.addCondition(ccon.makeColumnCondition(mtable,datum.getTuple()));
					}
					cc=TextUtility.textToOneLine(cc);
				}
				boolean showAll = false;
				{
					EdbCatalogue ca=null;
					if(mtable.isAuxiliary()){
						ca = mtable.getAllTuples();
						// An auxiliary table with fewer tuples than the row budget is listed in
						// full, which replaces both the history submenu and the table-browse item
						// for that mapping.
						if(ca!=null&&ca.size()<getMenuMaxItems()){
							list.add(makeEIDSelector(edb,new MLText(new MLText("⇒選択:【","⇒Choose:【"),mtable.getMLName(),new MLText("】")),ca.eidList(),lis));
							showAll=true;
						}
					}
				}
				if(!showAll){
					EdbMenu sm=makeEIDSelector(edb,mtable,getMenuMaxItems(),cc,lis);
					if(sm.getItemCount()==0)sm.setEnabled(false);
					list.add(sm);
				}
				if(mtable.isOrganization()){
					// The hierarchy is rooted at the user's own organization top: the tree
					// condition selects tuples whose hierarchy column refers to top, and top
					// counts as selectable only when it passes the candidate conditions.
					EdbEID top=EDB.EID_MyOrganizationTop;
					EdbCatalogue ca = edb.egLook(tcon);
					EdbTableCondition tcon_tree = new EdbTableCondition(mtable);
					tcon_tree.addCondition(EdbColumnCondition.createCondition(mtable.getHierarchyColumn(),top));
					// The selection condition is built separately from tcon but with the same
					// candidate conditions.
					EdbTableCondition tcon_select = new EdbTableCondition(mtable);
					if(cclist!=null)
						for(EdbCandidateCondition ccon:cclist)
							tcon_select.addCondition(ccon.makeColumnCondition(mtable,datum.getTuple()));
					HierarchySelectorMaker hsm=new HierarchySelectorMaker(
							new MLText(new MLText("⇒選択:【","⇒Choose:【"),mtable.getMLName(),new MLText("】〔","】〔in "),edb.getMLName(top),new MLText("内〕","〕")),
							edb,mtable,top,tcon_tree,tcon_select,ca.contains(top),lis);
					list.add(hsm);
				}
				if(!showAll)list.add(makeTableSelector(tcon));
			}
		}
		return list;
	}
	/**
	 * Variant without a datum: there are no candidate conditions, and the column-history submenu
	 * appears only when xn is valid text.
	 */
	public static List<JMenuItem> createMaptoSelector(EDB edb,Iterable<EdbMaplookup> maps,String xn,EdbEIDListener lis){
		ArrayList<JMenuItem> list=new ArrayList<JMenuItem>();
		if(maps==null||!maps.iterator().hasNext())return list;
		if(TextUtility.textIsValid(xn)){
			EdbMenu sm = makeEIDSelector(edb,new MLText("⇒選択:〔項目履歴〕","⇒Choose:〔Column History〕"),xn,getMenuMaxItems(),lis);
			list.add(sm);
			if(sm.getItemCount()<=0)sm.setEnabled(false);
		}
		for(EdbMaplookup map:maps){
			EdbTable mtable = map.getMappingTable();
			if(mtable==null)continue;
			EdbTableCondition tcon = new EdbTableCondition(mtable);
			// An empty condition means the history submenu is not filled from query results.
			EdbMenu sm=makeEIDSelector(edb,mtable,getMenuMaxItems(),"",lis);
			if(sm.getItemCount()==0)sm.setEnabled(false);
			list.add(sm);
			list.add(makeTableSelector(tcon));
		}
		return list;
	}
	/**
	 * Variant that builds only table-browse items from each mapping's condition for the datum's
	 * tuple; mappings that give no condition are skipped.
	 */
	public static List<Item> createMaptoSelector(Iterable<EdbMaplookup> maps,EdbDatum datum){
		ArrayList<Item> list=new ArrayList<Item>();
		if(maps==null)return list;
		for(EdbMaplookup map:maps){
			EdbTableCondition tcon = map.makeTableCondition(datum.getTuple());
			if(tcon==null)continue;
			list.add(makeTableSelector(tcon));
		}
		return list;
	}
	//----------------------------------------------------------------------
}
