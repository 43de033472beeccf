/*
 * Base class for one entry in an evaluation-sheet section. It links the entry to an EDB record
 * through an EID, supplies its Swing panel, and declares the hooks subclasses fill in for
 * duplication, XML and UDict export, and HTML, LaTeX and CSV printing. Sheet-wide context (EDB,
 * person, year, modified flag) is reached by walking getSection to getEvalSheet, so getSection
 * must return a section before any of those calls. Each item is its own drag-gesture listener,
 * drag-source listener and Transferable, and hands itself over within the JVM. TextOperationClass
 * turns a combo-box pick into an operation on the item or its section, then resets the combo box.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.doc.TeX;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbEIDListener;
import jp.ac.ixteria.edb.gui.EdbExtDBImporter;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbISSNPane;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

abstract class SectionItem implements	ActionListener,FocusListener,EdbEIDListener,MouseListener,
DragSourceListener,DragGestureListener,EdbEIDHolder,Transferable
{
	/**
	 * textIsAvailable rejects a field holding exactly this prompt, so the prompt is never counted
	 * as real content.
	 */
	static final String MESSAGE_MUST_EDB = "(EDBの登録情報を選んでドラッグアンドドロップして下さい)";

	static final int TEXT_FIELD_WIDTH = 60;

	abstract ESSection getSection();
	/**
	 * Each of these context getters goes back through getSection, so every call reads the current
	 * sheet rather than a cached copy.
	 */
	EvalSheet getEvalSheet(){ return getSection().getEvalSheet();}
	EDB getEDB(){ return getEvalSheet().getEDB();}
	EdbEID getPersonEID(){ return getEvalSheet().getPersonEID();}
	int getThisYear(){ return getEvalSheet().getThisYear();}

	boolean isUsedByIAMS(){ return false;}

	boolean sectionIsEnabled(){ return true;}

//ui パネルを得る
	abstract EdbPanel getPanel();

	/**
	 * Matches the item's panel itself or any component nested inside it at any depth.
	 */
	boolean hasComponent(Component co){ return getPanel()==co || getPanel().isAncestorOf(co);}

	abstract void setSelected(boolean selected);

	/**
	 * Marks the whole sheet as modified, not only this item.
	 */
	void notifyModified(){ getEvalSheet().setModified(true);}

	abstract ESCommon.ES_State getState();

	boolean isOdd(){ return false;}

//ui アイテムがデータを保持しているかどうか
	abstract boolean isEmpty();

	boolean isSingleItem(){ return false;}

//ui 複製を返す
	abstract SectionItem duplicate();
	/**
	 * Overloads that duplicate into the given section and return the SectionItem2005 or
	 * SectionItem2014 type.
	 */
	abstract SectionItem2005 duplicate(ESSection2005 section);
	abstract SectionItem2014 duplicate(ESSection2014 section);
//ui 内部情報をXML化する
	abstract Node makeXML(Document doc);
//ui 内部情報をUDictに格納する
	abstract UDict makeDict();

//テキストが意味のあるテキストかどうかを判断する
	protected boolean textIsAvailable(String text){ return TextUtility.textIsValid(text) && !MESSAGE_MUST_EDB.equals(text);}

	/**
	 * Backs getResult and stays 0.0 until a subclass assigns it.
	 */
	double valueResult = 0.0;

	double getResult(){ return valueResult;}

	/**
	 * Default null: callers must allow items that carry no AWork.
	 */
	public ESCommon.AWork getAWork(){ return null;}

	abstract void inspect();

	abstract JTextComponent getTextHolder();

	/**
	 * Backing flag for isSelected, while setSelected is left to subclasses.
	 */
	boolean itemIsSelected = false;
	boolean isSelected(){ return itemIsSelected;}

	//EIDの参照
	EdbEID valueEID = EdbEID.NULL;
	/**
	 * Returns valueEID, which starts as EdbEID.NULL, so an unlinked item reports an invalid EID
	 * rather than null.
	 */
	@Override
	public EdbEID eid(){ return valueEID;}
	abstract boolean setEID(EdbEID eid);

	/**
	 * Action command strings, each prefixed with this class's package and class name.
	 */
	static final String
		Act_MoveToTop          = "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToTop",
		Act_MoveToPrevious     = "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToPrevious",
		Act_MoveToNext         = "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToNext",
		Act_MoveToLast         = "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToLast",
		Act_HideDescription    = "jp.ac.ixteria.edb.evalsheet.SectionItem.HideDescription"
		;

	/**
	 * Default 0, the same value itemGetDateDatum returns when no date can be found.
	 */
	int itemGetDate(){ return 0;}

	/**
	 * Reads the date in column xn of the linked record: the tuple is looked up by eid(), the
	 * column is found with seek, and only its first datum is used. DATE is returned as is, DATE2
	 * gives its start date, and YEAR becomes April 1 of that year; for example YEAR 2015 becomes
	 * EdbDate.YMD(2015,4,1). It returns 0 for an invalid EID, a missing tuple, an empty column, a
	 * null datum or any other type.
	 */
	int itemGetDateDatum(String xn){
		EdbEID eid = eid();
		if( !eid.isValid() ) return 0;
		EdbTuple tuple = getEDB().getTuple(eid);
		if( tuple==null ) return 0;
		EdbTC tc = tuple.seek(xn);
		if( tc==null || tc.isEmpty() ) return 0;
		EdbDatum datum = tc.getFirstDatum();
		if( datum==null ) return 0;
		final String tn = datum.getTypeName();
		if( tn.equals("DATE") ) return datum.getDate().intValue();
		if( tn.equals("DATE2") ) return datum.getDate2().getDateFrom().intValue();
		if( tn.equals("YEAR") ) return EdbDate.YMD(datum.getInteger(),4,1);
		return 0;
	}

	/**
	 * Default false; subclasses override it.
	 */
	boolean itemSetEID(){ return false;}

//table conditionを返す
	EdbTableCondition[] getTableConditions(){ return null;}

//日付型コンディションを返す
	EdbColumnCondition createDateCondition(EdbTable ti,String cxn,ESCommon.YearMode ym){
		// For year 2020, FISCAL gives bounds (2020,4,0) to (2021,3,99), and any other mode gives
		// (2020,0,0) to (2020,99,99).
		final int year = getThisYear();
		if( ym==ESCommon.YearMode.FISCAL ){
			return EdbColumnCondition.createCondition(ti,cxn,new EdbDate(year,4,0),new EdbDate(year+1,3,99));
		}else{
			return EdbColumnCondition.createCondition(ti,cxn,new EdbDate(year,0,0),new EdbDate(year,99,99));
		}
	}

//"GridBagConstraints" インスタンスを返す
	protected GridBagConstraints makeGBConstraints(int y,int x,int width,double weight,int anchor){
		// The row comes before the column in the parameters. weighty is always 1.0, and every
		// field not set here keeps its GridBagConstraints default.
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx      = x;
		cons.gridy      = y;
		cons.gridwidth  = width;
		cons.weighty    = 1.0;
		cons.weightx    = weight;
		cons.anchor     = anchor;
		return cons;
	}

	/*
	 *　追加補足したものを Collection<? extends SectionItem> など返す
	 */
	boolean getSupplementImportable(){ return false;}
	/**
	 * Import capability flags default to false, so only subclasses that override them enable the
	 * matching import.
	 */
	boolean getPubMedImportable(){ return false;}
	boolean getCiNiiImportable(){ return false;}

	abstract Collection<? extends SectionItem> importSupplement(ESSection section,UDict ud);

//getResultをするメソッド
	abstract void recalculation();

	double total_conversion(double value){ return value;}

	boolean textIsDerivedFromEDB(){ return false;}

	abstract JComponent makePane(String title);

//ui item-specific panel
	static class ISSNInfoPanel extends EdbISSNPane.ISSNInfoLabel{
		/**
		 * EDB taken from the browser at construction, used to resolve articles and magazines.
		 */
		EDB edb;
		String myISSN = "";
		EdbExtDB_ISSN  issnContext;

		/**
		 * The width cap is applied once here; ctxt is also kept in issnContext.
		 */
		ISSNInfoPanel(EdbBrowser br, EdbExtDB_ISSN ctxt){
			super(br, ctxt);
			edb = br.getEDB();
			issnContext = ctxt;
			setMaximumWidth(472);
		}

		/**
		 * Finds an ISSN for the record: first the article's own, and if that is not ISSN-shaped,
		 * the ISSN of the magazine its @.magazine datum points to. With a valid ISSN the label
		 * shows HTML from getInfo and becomes visible. Otherwise the text and cache are cleared
		 * and the label is hidden.
		 */
		void show(EdbEID eid){
			String issn = null;
			if(eid.isValid()){
				EdbArticle article = edb.getArticle(eid); if(null!=article){
					issn = EdbExtDBImporter.idText(article.getISSN());
					if( !TextUtility.textIsISSN(issn) ){
						EdbDatum datum = article.getPrimaryDatum("@.magazine"); if(null!=datum && datum.eidIsValid()){
							EdbMagazine mag = edb.getTuple(EdbMagazine.class, datum); if(null!=mag){
								issn = EdbExtDBImporter.idText(mag.getISSN());
							}
						}
					}
				}
			}
			if( TextUtility.textIsValid(issn) && TextUtility.textIsISSN(issn) ){
				// myISSN caches the ISSN last shown, so showing the same journal again skips
				// rebuilding the text with getInfo.
				if( !myISSN.equals(issn) ){
					setText("<html>" + getInfo(issn) + "</html>");
					myISSN = issn;
				}
				setVisible(true);
			}else{
				setText("");
				myISSN = "";
				setVisible(false);
			}
		}
	}

	/**
	 * Builds a new plain-text printer with the STANDARD setting on each call, prints the record
	 * and returns all the output as one string.
	 */
	String getCaptionPlainText(EdbEID eid){
		EdbPrint ep =
			EdbPrint.getInstance(getEDB(),"STANDARD",EdbDoc.getInstance(getEDB(),PLAIN.class));
		ep.print(ep.createContent(eid));
		return ep.getOutputSequence().toString();
	}

//htmlハンドラ
	abstract void printHTMLHead(EdbPrint printer);
	abstract void printHTML(EdbPrint printer);
	abstract void printHTMLFoot(EdbPrint printer);

//latexハンドラ
	abstract void printLaTeXHead(EdbPrint printer);
	abstract void printLaTeX(EdbPrint printer);
	abstract void printLaTeXFoot(EdbPrint printer);

//csv出力ハンドラ
	abstract void printCSVAllHead(		EdbPrint printer,String[] columns);
	abstract void printCSVAll(				EdbPrint printer,String[] columns);
	abstract void printCSVAllFoot(		EdbPrint printer,String[] columns);

	abstract void createTupleAndEditFromItemText(EdbTable table);

//TeX形式の印刷内容を事前に生成する
	static class Preload implements Runnable{
		EDB edb;
		EdbEID eid;
		/**
		 * Stores only the EDB and EID; the printing work waits until run.
		 */
		Preload(EDB ec,EdbEID e){ edb = ec; eid = e;}
		@Override
		public void run(){
			EdbPrint ep =
				EdbPrint.getInstance(edb,"STANDARD",EdbDoc.getInstance(edb,TeX.class));
			ep.print(ep.createContent(eid));
		}
	}

	/**
	 * Gives empty bodies to four of the five MouseListener methods, so a subclass only needs to
	 * write mouseClicked.
	 */
	abstract class TextMouseListener implements MouseListener{
		SectionItem item;
		public TextMouseListener(SectionItem it){ item = it;}

		@Override
		public void mouseEntered(MouseEvent me){}
		@Override
		public void mouseExited(MouseEvent me){}
		@Override
		public void mousePressed(MouseEvent me){}
		@Override
		public void mouseReleased(MouseEvent me){}

	}

	/**
	 * One combo-box entry: toString shows id followed by a space and the name (id "A", name "Copy"
	 * shows as "A Copy"), and value is the operation code TextOperationClass switches on. The
	 * three-argument constructors leave tcon null and index 0.
	 */
	static class CBItemObj {
		String id,name,value;
		EdbTableCondition tcon;
		int index;
		CBItemObj(String id,String name,String value){
			this.id = id;
			this.name = id+" "+name;
			this.value = value;
		}
		/**
		 * The MLText id is turned into a string once, at construction, with get().
		 */
		CBItemObj(MLText id,String name,String value){ this(id.get(),name,value);}
		CBItemObj(String id,String name,String value,EdbTableCondition tc,int idx){
			this.id = id;
			this.name = id+" "+name;
			this.value = value;
			tcon = tc;
			index = idx;
		}
		CBItemObj(MLText id,String name,String value,EdbTableCondition tc,int idx){ this(id.get(),name,value,tc,idx);}
		@Override
		public String toString(){ return name;}
		public String getID(){ return id;}
		public String getValue(){ return value;}
		public EdbTableCondition getTableCondition(){ return tcon;}
		public int getTableConditionIndex(){ return index;}
	}

	/**
	 * Action for an operations combo box: the selected entry's value picks what happens to the
	 * item.
	 */
	class TextOperationClass extends AbstractAction{
		SectionItem item;
		public TextOperationClass(MLText text,SectionItem item){
			super(text.get());
			this.item = item;
		}
		@Override
		public void actionPerformed(ActionEvent e){
			// The event source must be a JComboBox or the cast throws ClassCastException.
			JComboBox cb = (JComboBox)e.getSource();
			// Selections that are not CBItemObj return early, and the combo box is then not reset.
			Object o = cb.getSelectedItem(); if( !(o instanceof CBItemObj) ) return;
			CBItemObj cbio = (CBItemObj)cb.getSelectedItem();
			String op = cbio.getValue();
			if( TextUtility.textIsValid(op) ){
				// EID captured before the switch, so the cases test the link as it was before this
				// action.
				EdbEID eid = item.eid();
				switch(op){
				// Unlinks the item. The sheet is marked modified only if the item was linked, so
				// clearing an empty item leaves the sheet clean.
				case "0":
					//無選択
					if( SectionItem.this.eidIsValid() ) SectionItem.this.notifyModified();
					item.setEID(EdbEID.NULL);
					break;
				case "DUPLICATE_ITEM":
					// 複製
					item.getSection().duplicateItem(item);
					break;
				case "DELETE_ITEM":
					//アイテムを削除
					item.getSection().removeItem(item);
					break;
				case "CHECK":
					//登録情報の確認
					if( eid.isValid() ) EdbTupleBrowser.openTupleBrowser(SectionItem.this.getEDB(),eid);
					else EdbGUI.showNotice(null,new MLText("何も選択されていません．","Nothing is selected."));
					break;
				// Registration goes ahead only if the item is unlinked, the item has table
				// conditions, and the selected entry's condition resolves to a table. The new
				// record is then created from the item's text.
				case "REGIST":
					//EDBに新規登録
					{
						if( eid.isValid() ){
							EdbGUI.showNotice(null,new MLText("既に登録されています．","Already registered."));
						}else if( SectionItem.this.getTableConditions()==null ){
							EdbGUI.showNotice(null,new MLText("EDBに対応する登録テーブルがありません．","Corresponding table is not exist on EDB."));
						}else{
							EdbTable ti = cbio.getTableCondition().getTable();
							if( ti==null ){
								EdbGUI.showNotice(null,new MLText("EDBに対応する登録テーブルがありません．","Corresponding table is not exist on EDB."));
							}else item.createTupleAndEditFromItemText(ti);
						}
					}
					break;
				// An empty or invalid PMID from the prompt does nothing. A record already in EDB
				// is opened in a browser with a notice, and a new one opens in an editor, both
				// with the item passed in.
				case "IMPORT_FROM_PUBMED":
					{
						if( eid.isValid() ){
							EdbGUI.showNotice(SectionItem.this.getEvalSheet(),new MLText("既に登録されています．","Already registered."));
						}else{
							final EdbExtDB_PubMed pm = new EdbExtDB_PubMed(SectionItem.this.getEDB());
							final EdbExtDBImporter importer = new EdbExtDBImporter(pm);
							final String pmid = importer.getPMID(SectionItem.this.getEvalSheet());
							if( TextUtility.textIsValid(pmid) ){
								final EdbArticle article = pm.createArticle(pmid);
								if( article!=null ){
									if( article.eidIsValid() ){
										EdbGUI.showNotice(SectionItem.this.getEvalSheet(),new MLText("PMID="+pmid+"\nの情報は既にEDBに登録されています．","PMID="+pmid+"\n is already exist on EDB."));	
										EdbTupleBrowser.openTupleBrowser(SectionItem.this.getEDB(),article,item);
									}else EdbTupleBrowser.openTupleEditor(SectionItem.this.getEDB(),article,item);
								}else EdbGUI.showAlert(SectionItem.this.getEvalSheet(),new MLText("著作情報の取得または作成に失敗しました．","Failed to retrieve or create the article information."));
							}
						}
					}
					break;
				case "IMPORT_FROM_CINII_CRID":
					{
						if( eid.isValid() ){
							EdbGUI.showNotice(SectionItem.this.getEvalSheet(),new MLText("既に登録されています．","Already registered."));
						}else{
							// The second argument is always true in this branch, because op equals
							// this constant here.
							final EdbExtDB_CiNii cinii = new EdbExtDB_CiNii(SectionItem.this.getEDB(),"IMPORT_FROM_CINII_CRID".equals(op));
							final EdbExtDBImporter importer = new EdbExtDBImporter(cinii);
							final String ciniiid = importer.getCiNiiID(SectionItem.this.getEvalSheet());
							if( TextUtility.textIsValid(ciniiid) ){
								final EdbArticle article = cinii.createArticle(ciniiid);
								if( article!=null ){
									if( article.eidIsValid() ){
										EdbGUI.showNotice(SectionItem.this.getEvalSheet(),new MLText(cinii.getCiNiiIDName()+"="+ciniiid+"\nの情報は既にEDBに登録されています．",cinii.getCiNiiIDName()+"="+ciniiid+"\n is already exist on EDB."));	
										EdbTupleBrowser.openTupleBrowser(SectionItem.this.getEDB(),article,item);
									}else EdbTupleBrowser.openTupleEditor(SectionItem.this.getEDB(),article,item);
								}else EdbGUI.showAlert(SectionItem.this.getEvalSheet(),new MLText("著作情報の取得または作成に失敗しました．","Failed to retrieve or create the article information."));
							}
						}
					}
					break;
				// Opens a search over the table condition chosen by the entry's index, with REF
				// and the person EID. An index outside the array is skipped without notice.
				case "SEEKER":
					{
						int index = cbio.getTableConditionIndex();
						EdbTableCondition[] tcon = SectionItem.this.getTableConditions();
						if( 0<=index && index<tcon.length ) EdbTableBrowser.createSeeker(SectionItem.this.getEDB(),item,tcon[index],"REF",SectionItem.this.getPersonEID());
					}
					break;
				// Searches the same table, but replaces its condition with REF equal to the
				// sheet's person EID.
				case "SEEKER0":
					{
						int index = cbio.getTableConditionIndex();
						EdbTableCondition[] tcon = SectionItem.this.getTableConditions();
						if( 0<=index && index<tcon.length ){
							EdbTable ti = tcon[index].getTable();
							EdbTableBrowser.createSeeker(
								SectionItem.this.getEDB(),item,
								new EdbTableCondition(ti,EdbColumnCondition.createCondition(ti,"REF",SectionItem.this.getPersonEID())),
								"REF",SectionItem.this.getPersonEID()
							);
						}
					}
					break;
				}
				// Every valid operation code ends by selecting the first entry again, unknown
				// codes included, so the combo box works as a menu and not as a stored choice.
				cb.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Returns the item itself whatever flavor is asked for.
	 */
	@Override
	public Object getTransferData(DataFlavor flavor){ return this;}

	@Override
	public DataFlavor[] getTransferDataFlavors(){
		// A new JVM-local object flavor is built on each call and named after the section.
		return new DataFlavor[]{
			new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType,getSection().getHumanPresentableName())
		};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor){
		return flavor.match(new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType,getSection().getHumanPresentableName()));
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge){
		// Starts a move drag from the item's panel, with the item passed as both the transferable
		// and the drag-source listener.
		EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop,getPanel(),this,this);
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde){}

	@Override
	public void dragExit(DragSourceEvent dse){}

	@Override
	public void dragOver(DragSourceDragEvent dsde){}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde){
		if( dsde.getDropSuccess() ){}
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde){}
}
