/*
 * Shows, inside an editor, stored tuples that resemble the tuple being edited. setTuple records
 * the tuple and starts a worker thread. The worker waits while an earlier lookup is still pending,
 * then rebuilds the search conditions only if the tuple's content changed, and sends an
 * asynchronous lookup. edbgateLookResponsed fills the panel with captions of the hits and ignores
 * any response whose request ID is not the latest. Popup checkboxes toggle each condition, which
 * resends the lookup with the conditions the tuple already produced.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * 類似のタプルを表示するウィンドウ部品
 */
public class EdbTupleResemblancePane extends EdbEditorUnit implements EdbGate.LookListener,Runnable{
    static final MLText TITLE=new MLText("類似の情報","Resemble Information");
    /**
     * Caps how many hits become caption panes; any further hits are summarized by a single label.
     */
    int maxNum=32;
    /**
     * run sleeps in steps of idleTime, up to idleIterate times, so it waits at most 100 × 200 ms =
     * 20 s for a pending request.
     */
    static final long idleTime=200L;
    static final int idleIterate=100;

    private EdbPanel myPanel;
    EdbPanel getPanel(){return myPanel;}
    EdbEditor editor;

    /**
     * コンストラクタ
     * @param e EdbEditor
     */
    EdbTupleResemblancePane(EdbEditor e){
	super(e);
	myPanel=new EdbPanel();
	myPanel.setTrackWidth(true);
	myPanel.setMinimumWidth(256);
	myPanel.setBorder(border=EdbGUI.createTitledEtchedBorder(TITLE.get(),EdbGUI.MENU_FONT));
	myPanel.addMouseListener(this);
	editor=e;
    }

    @Override
    public void editorOwnerObjectChanged(Object o){
	editor.editorInnovate();
    }

    TitledBorder border;

    /**
     * Only the worker stored here may proceed; older workers see a mismatch and return, and
     * setTuple(null) clears it so any sleeping worker quits.
     */
    private Thread lastInvokedThread=null;

    /**
     * タプルを設定し類似の検索を始める
     * @param tuple タプル
     */
    void setTuple(EdbTuple tuple){
	// A null tuple stops pending workers but leaves currentTuple and the shown results as they
	// are.
	if(tuple==null){
	    lastInvokedThread=null;
	}
	else{
	    currentTuple=tuple;
	    currentTupleUpdated=true;
	    lastInvokedThread=new Thread(this);
	    lastInvokedThread.start();
	}
    }

    /**
     * One search criterion offered as a popup checkbox: checked puts it in the query, and prefer
     * places it before the non-preferred conditions in the table condition.
     */
    class Condition{
	MLText caption=new MLText("(no caption)");
	EdbColumnCondition ccon;
	boolean checked=false;
	boolean prefer=false;
	Condition(MLText cap,EdbColumnCondition cc,boolean pref,boolean chk){
	    caption=cap;
	    ccon=cc;
	    prefer=pref;
	    checked=chk;
	}
	EdbColumnCondition getColumnCondition(){return ccon;}
    }

    List<Condition> conditionList;

    /**
     * Turns commas, parentheses, brackets, colons and hyphens into spaces before textToOneLine, so
     * "A, B (C)" becomes "A  B  C " ahead of regex escaping.
     */
    private String modifyForRegex(String s){
	s=s.replaceAll(","," ");
	s=s.replaceAll("[(]"," ");
	s=s.replaceAll("[)]"," ");
	s=s.replaceAll("\\["," ");
	s=s.replaceAll("\\]"," ");
	s=s.replaceAll("[:]"," ");
	s=s.replaceAll("-"," ");
	return TextUtility.textToOneLine(s);
    }

    /**
     * Collects the English text, its textReverseWords form (only if different), the Japanese text
     * and the pronunciation into one regex condition; returns null when no value survived, so
     * callers add nothing.
     */
    private Condition datumToTextCondition(EdbDatum datum,boolean prefer,boolean use){
	EdbColumn ci=datum.getColumn();
	EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(ci);
	String cap="";
	if(datum.EnglishIsValid()){
	    String s=datum.getEnglish();
	    s=modifyForRegex(s);
	    if(TextUtility.textIsValid(s)){
		cc.addValue(EdbText.toRegexText(s));
		String r=TextUtility.textReverseWords(s);
		if(!r.equals(s))cc.addValue(EdbText.toRegexText(r));
	    }
	}
	if(datum.JapaneseIsValid()){
	    String s=modifyForRegex(datum.getJapanese());
	    if(TextUtility.textIsValid(s))cc.addValue(EdbText.toRegexText(s));
	}
	if(datum.PronounceIsValid()){
	    String s=modifyForRegex(datum.getPronounce());
	    if(TextUtility.textIsValid(s))cc.addValue(EdbText.toRegexText(s));
	}
	cap=datum.makeCaption();
	if(cc.valueSize()>0){
	    return new Condition(
			new MLText(new MLText("["),ci.getMLName(),
				   new MLText("] = \""+cap+"\" (テキスト)","] = \""+cap+"\" (text)")),
			cc,prefer,use);
	}
	return null;
    }

    /**
     * Runs two passes in order: the column pass gathers the XNs of columns mapped to the "person"
     * table into cbd.clist, and the datum pass reads that list, so the column pass must come
     * first.
     */
    private void makeConditionList(EdbTuple tuple,List<Condition> cList,boolean use){
	TCD_cbd cbd=new TCD_cbd();
	cbd.conditions=cList;
	cbd.use=use;
	tuple.getTable().columnCallback(new EdbTable.ColumnCallbackListener<TCD_cbd>(cbd){
	    @Override
	    public boolean callback(EdbColumn ci){
		for(EdbMaplookup map:ci.maplookups()){
		    if(map.getMappingTable().getXN().equals("person")){
			// One person mapping is enough, and the break keeps the column from being listed
			// twice.
			getContext().clist.add(ci.getXN());break;
		    }
		}
		return true;
	    }
	});
	tuple.TCDCallback(new EdbTuple.TCDCallbackListener<TCD_cbd>(cbd){
	    @Override
	    public boolean callback(EdbDatum datum){
		TCD_cbd cbd=getContext();
		String cap="";
		EdbColumn ci=datum.getColumn();
		// A usable date yields a preferred condition on its civil year, checked only when use is
		// true.
		if(ci.getTypeName().equals("DATE")){
		    EdbDate date=datum.getDate();
		    if(date.isUsable()){
			cbd.conditions.add(new Condition(
					       new MLText(new MLText("["),ci.getMLName(),new MLText("] = "+date.year()+"年","] = "+date.year())),
					       EdbColumnCondition.createCondition(ci,EdbDate2.createCivilYear(date.year())),true,cbd.use));
		    }
		}
		else if(cbd.clist.contains(datum.getXN())){
		    if(datum.eidIsValid()){
			EdbPerson person=getEDB().getPerson(datum);
			EdbColumnCondition cc;
			if(person==null){
			    cc=EdbColumnCondition.createCondition(datum.getColumn());
			    cc.addValue(datum.eid());
			}
			else{
			    cc=EdbColumnCondition.createRegexCondition(datum.getColumn());
			    String en=person.getNameEnglish();
			    String ja=person.getNameJapanese();
			    String pr=person.getNamePronounce();
			    cc.addValue(datum.eid());
			    if(TextUtility.textIsValid(en)){
				cc.addValue(EdbText.toRegexText(en));
				String r=TextUtility.textReverseWords(en);
				if(!r.equals(en))cc.addValue(EdbText.toRegexText(r));
			    }
			    if(TextUtility.textIsValid(ja))cc.addValue(EdbText.toRegexText(ja));
			    if(TextUtility.textIsValid(pr))cc.addValue(EdbText.toRegexText(pr));
			}
			cap=getEDB().makeCaption(datum);
			if(cc.valueSize()>0){
			    cbd.conditions.add(new Condition(
						   new MLText(new MLText("["),ci.getMLName(),
							      new MLText("] = \""+cap+"\" (テキスト)","] = \""+cap+"\" (text)")),
						   cc,false,cbd.use));
			}
		    }
		    else{
			// Without an EID, a person-linked value falls back to an unchecked text condition.
			Condition cond=datumToTextCondition(datum,false,false);
			if(cond!=null)cbd.conditions.add(cond);
		    }
		    cbd.pcolumn++;
		}
		else if(ci.captionMode()==1&&
			!datum.eidIsValid()){
		    Condition cond=datumToTextCondition(datum,false,false);
		    if(cond!=null)cbd.conditions.add(cond);
		}
		// Every datum with a valid EID additionally gets a preferred but unchecked reference
		// condition, so a person-linked datum can yield two conditions.
		if(datum.eidIsValid()){
		    EdbColumnCondition cc=EdbColumnCondition.createCondition(datum.getColumn(),datum.eid());
		    cap=getEDB().makeCaption(datum);
		    cbd.conditions.add(new Condition(
					   new MLText(new MLText("["),ci.getMLName(),
						      new MLText("] = ["+cap+"] (参照)","] = ["+cap+"] (Refer)")),
					   cc,true,false));
		}
		return true;
	    }
	});
	// With use true and no person-linked datum, every condition in the list is checked; for
	// example, a tuple with a date and one reference gets both checked, whereas any person-linked
	// datum leaves only dates and resolved EID matches checked.
	if(cbd.pcolumn==0&&cbd.use){
	    for(Condition c:cList)c.checked=true;
	}
    }

    /**
     * Context shared by both callbacks of makeConditionList: the person column names, the output
     * list, the initial check flag and the person-datum count.
     */
    static class TCD_cbd{
	List<String> clist=new ArrayList<String>();
	List<Condition> conditions;
	boolean use;
	int pcolumn=0;
    }

    private void refreshPane(EdbTuple tuple){
	if(currentTuple==null)return;
	List<Condition> cList=new ArrayList<Condition>();
	boolean date_use=true;
	// For a person tuple with a usable name, a checked regex on the CAP column comes first, and
	// because the list is then non-empty, makeConditionList gets use=false and adds everything
	// unchecked.
	if(tuple.isPerson()){
	    String s=((EdbPerson)tuple).getName();
	    s=TextUtility.textToOneLine(s);
	    if(TextUtility.textIsValid(s)){
		EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(
				     tuple.getTable(),"CAP",EdbText.toRegexCaption(s));
		cList.add(new Condition(new MLText("氏名 ("+s+")","Person Name ("+s+")"),cc,false,true));
		date_use=false;
	    }
	}
	makeConditionList(tuple,cList,cList.isEmpty());
	conditionList=cList;
	refreshResemblanceList(tuple);
    }

    EdbGate.Request resemblance_request=null;
    int resemblance_request_id=0;
    String resemblance_request_condition="";
    private EdbTuple processedTuple;

    /**
     * 類似のリストを更新する
     * @param tuple タプル
     */
    void refreshResemblanceList(EdbTuple tuple){
	List<Condition> cList=conditionList;
	EdbTableCondition tcon=new EdbTableCondition(tuple.getTable());
	if(conditionList!=null){
	    // Preferred conditions are added in a first loop and the rest in a second, so preferred
	    // ones always come first in tcon.
	    for(Condition con:cList){
		if(!con.checked||!con.prefer)continue;
		tcon.addCondition(con.getColumnCondition());
	    }
	    for(Condition con:cList){
		if(!con.checked||con.prefer)continue;
		tcon.addCondition(con.getColumnCondition());
	    }
	}
	// With nothing checked no request is sent and the panel only shows a "(no checking)" label.
	if(tcon.size()==0){
	    border.setTitle(TITLE+" (no checking)");
	    myPanel.add(0,0,new EdbLabel("(no checking)",EdbGUI.MEDIUM_FONT));
	    return;
	}
	if(tuple.eidIsValid())
	    tcon.addCondition(EdbCondition.applyLogic(getEDB(),0,
			EdbColumnCondition.createCondition(tuple.getTable(),"EID",tuple.eid())));
	String con=tcon.makeEGCondition();
	// An unchanged condition string sends no new request, so repeated toggles or identical
	// rebuilds do not query again.
	if(resemblance_request_condition.equals(con))return;
	resemblance_request_condition=con;
	myPanel.removeAll();
	border.setTitle(TITLE+" (checking)");
	myPanel.add(0,0,new EdbLabel(new MLText("Now Checking (ポップアップメニューで検索条件を変更できます)",
			 "Now Checking (Search condition can be changed by popup menu)"),EdbGUI.MEDIUM_FONT));
	myPanel.revalidate();
	myPanel.repaint();
	// Orange marks a lookup in progress; edbgateLookResponsed resets the background to null.
	myPanel.setBackground(Color.ORANGE);
	resemblance_request=getEDB().egLook_request(tcon,this);
	// The stored ID lets edbgateLookResponsed drop responses to superseded requests.
	resemblance_request_id=resemblance_request.reqID;
    }

    /**
     * EdbGate.LookListenerメソッド
     * @param req EdbGate.Request
     */
    @Override
    public void edbgateLookResponsed(EdbGate.Request req){
	// The response goes through egLook_response before the ID check, so stale responses also pass
	// through it.
	EdbCatalogue ca_tuple=getEDB().egLook_response(req);
	if(req.reqID!=resemblance_request_id)return;
	// Panel changes happen between lockBrowser and unlockBrowser, and the finally block releases
	// the lock even if building a pane throws.
	lockBrowser();
	try{
	    // Clearing the request ends the polling loop of a waiting run().
	    resemblance_request=null;
	    myPanel.removeAll();
	    int rsize=ca_tuple.size();
	    if(rsize==0){
		border.setTitle(TITLE+new MLText(" (なし)"," (none)").get());
		myPanel.add(0,0,new EdbLabel(
			  new MLText("なし (ポップアップメニューで検索条件を変更できます)",
				 "none (Search condition can be changed by popup menu)"),
				 EdbGUI.MEDIUM_FONT));
	    }
	    else{
		border.setTitle(TITLE+new MLText(" ("+rsize+"件)"," ("+rsize+" information were found)").get());
		// Rows follow hit positions and an invalid EID leaves its row empty; with 40 hits and
		// maxNum 32, rows 0–31 hold panes and row 32 reads "other 8".
		for(int i=0;i<rsize&&i<maxNum;i++){
		    EdbEID eid=ca_tuple.eid(i);
		    if(eid.isValid()){
			EdbCaptionPane co=new EdbCaptionPane(getBrowser(),eid);
			co.setSmall(true);
			myPanel.add(i,0,1.0,co.getPanel());
		    }
		}
		if(rsize>maxNum)myPanel.add(maxNum,0,new EdbLabel(
				new MLText("(他"+(rsize-maxNum)+"件)","(other "+(rsize-maxNum)+" information were exist)"),
				EdbGUI.MEDIUM_FONT));
	    }
	    myPanel.setBackground(null);
	    myPanel.repaint();
	    myPanel.revalidate();
	}
	finally{
	    unlockBrowser();
	}
    }

    private EdbTuple currentTuple;
    private boolean currentTupleUpdated;

    /**
     * Runnableメソッド
     */
    @Override
    public synchronized void run(){
	if(lastInvokedThread!=Thread.currentThread())return;
	try{
	    // Polls every idleTime until no request is pending or the attempts run out; an interrupt
	    // skips the rest of the wait.
	    for(int i=0;i<idleIterate;i++){
		Thread.sleep(idleTime);
		if(lastInvokedThread!=Thread.currentThread())return;
		if(resemblance_request==null)break;
	    }
	}
	catch(InterruptedException e){}
	// Works on a copy and skips the rebuild when the copy is equivalent to the tuple last
	// processed.
	EdbTuple tuple=currentTuple.duplicate();
	if(processedTuple==null||!tuple.equivalents(processedTuple)){
	    processedTuple=tuple;refreshPane(tuple);
	}
	if(lastInvokedThread==Thread.currentThread()){
	    myPanel.repaint();
	    myPanel.revalidate();
	}
    }

    void show(){
	myPanel.revalidate();
    }

    /**
     * Popup checkbox bound to one Condition; a real state change reruns refreshResemblanceList on
     * processedTuple without rebuilding the conditions.
     */
    class CheckedItem extends EdbMenu.CBItem implements ChangeListener{
	EdbTupleResemblancePane pane;
	Condition condition;
	CheckedItem(EdbTupleResemblancePane p,Condition con){
	    super(con.caption,con.checked);
	    pane=p;condition=con;
	    addChangeListener(this);
	}
	@Override
	public void stateChanged(ChangeEvent ce){
	    boolean st=getState();
	    if(condition.checked!=st){
		condition.checked=st;
		if(processedTuple!=null)refreshResemblanceList(processedTuple);
		myPanel.repaint();
	    }
	}
    }

    /**
     * MouseListenerメソッド
     */
    @Override
    public void mouseClicked(MouseEvent e){
	// A plain click passes null to the editor's registEditorObject.
	editor.registEditorObject(null);
    }

    /**
     * ポップアップメニューを表示する
     * @param e MouseEvent
     * @return ポップアップメニューを表示したときはtrue
     */
    @Override
    protected boolean mousePopupShow(MouseEvent e){
	// Builds a fresh popup each time with one checkbox per current condition, mirroring its
	// checked state.
	EdbBrowser browser=getBrowser();
	browser.popupMake(e);
	List<Condition> list=conditionList;
	if(list!=null)
	    for(Condition c:list)browser.popupAdd(new CheckedItem(this,c));
	return browser.popupShow(e);
    }

    @Override
    public void mouseEntered(MouseEvent e){
	EdbCursor.setHandCursor(e);
	EdbGUI.clearAssistanceMessage();
	EdbGUI.showAssistanceMessage(new MLText("類似の情報を表示するパネルです．",
						"This panel is for showing resemble information."));
	// The popup hint is shown only when there are conditions to toggle.
	if(conditionList!=null&&!conditionList.isEmpty())
	    EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
    }

    @Override
    public void mouseExited(MouseEvent e){
	EdbCursor.setNormalCursor(e);
    }
}
