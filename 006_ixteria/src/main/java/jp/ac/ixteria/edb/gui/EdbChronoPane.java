/*
 * Shows a date period (a start and an end held as ints) as three labels in a row: a prefix, the
 * formatted range and a postfix. The period can be changed in several ways: a click or the edit
 * item opens a dialog with two date editors, popup actions copy one bound onto the other or clear
 * bounds, and another pane of this type can be dragged onto it. Popup actions and drops push the
 * old {from,to} pair onto the editor's undo stack as an int[], which undo() restores. Changes go
 * through notifyObjectChanged, while show() rebuilds the label text from the two ints.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropTarget;

/** 期間限定のエディタオブジェクト
 */
public class EdbChronoPane extends EdbEditorObject
    implements EdbUndo.Undoable,DragGestureListener,EdbDnDAnyDropTarget,java.awt.datatransfer.Transferable
{
    /** 年月日
     */

    protected int myDateFrom=0;
    /**
     * The clear actions set myDateFrom to 0 and myDateTo to 99999999, and show() prints a bound
     * only when it differs from these values.
     */
    protected int myDateTo=99999999;

    /** 編集可能かどうか
     */

    private boolean editable=true;
    @Override public void setEditable(boolean e) { editable=e; }
    /**
     * Editing needs both the local flag and the editor's editing mode; edit() itself tests only
     * the flag, so callers such as mouseClicked check the mode.
     */
    @Override public boolean isEditable() { return editable&&getEditor().isEditting(); }

    /**
     * There is no text editing: the value lives in the two dates and is changed through the
     * dialog, the popup actions, drops or the setters.
     */
    @Override public boolean startEdit() { return false; }
    @Override public boolean endEdit() { return false; }
    @Override public boolean setText(String s) { return false; }
    @Override public String getText() { return ""; }

    /** フォーマットを保持
     */

    protected EdbLabel prefix,label,postfix;
    /**
     * Listeners added from outside go to the whole panel, while the constructor hooks this object
     * to the inner label only.
     */
    @Override public void addMouseListener(MouseListener ml) { panel.addMouseListener(ml); }
    protected EdbPanel panel;
    @Override public EdbPanel getPanel() { return panel; }

    /** 生成：データ付きのコンストラクタ
     * @param eo オーナーとなる編集オブジェクト
     */

    public EdbChronoPane(EdbEditorOwner eo,String pre,int df,int dt,String post)
    {
        super(eo);
        this.myDateFrom=df;
        this.myDateTo=dt;

        // The panel places the three labels at row 0, columns 0 to 2, and it is also the drop
        // target below.
        panel = new EdbPanel(Color.WHITE);
        panel.setBorder(EdbGUI.etchedBorder);
        panel.setBackground(Color.WHITE);
        panel.add(0,0,prefix=new EdbLabel(pre));
        panel.add(0,1,label=new EdbLabel());
        panel.add(0,2,postfix=new EdbLabel(post));
        // Registering here routes label clicks and hovers to mouseClicked, mouseEntered and
        // mouseExited.
        label.addMouseListener(this);
        // Drags can start only from the label, as copy actions, and reach dragGestureRecognized.
        EdbDnD.createDefaultDragGestureRecognizer(label,java.awt.dnd.DnDConstants.ACTION_COPY,this);
        // The overridden setToolTipText writes to the label, so it must run after the label is
        // created.
        setToolTipText("期間限定");
        // Drops anywhere on the panel are handed to the edbDnD methods of this class.
        new DropTarget(panel,new EdbDnDAnyDropListener(this));
    }
    
    /**
     * Proxy recognizers are ignored; dragging is wired only to this pane's own label.
     */
    @Override public void registProxyDragGestureRecognizer(int act,DragGestureListener lis) {}

    /** 期間を編集するダイアログを表示
     */

    @Override public void edit()
    {
        if (!editable) return;
        EdbPanel cpanel=new EdbPanel(Color.WHITE);
        // Both editors start from the current values, and their results are read back only when OK
        // is pressed.
        EdbDatePane.DateEditor fromPanel=new EdbDatePane.DateEditor
            (editorOwner,new MLText("(開始)","(Begin)"),"",myDateFrom,"");
        EdbDatePane.DateEditor toPanel=new EdbDatePane.DateEditor
            (editorOwner,new MLText("(終了)","(End)"),"",myDateTo,"");
        cpanel.add(0,0,new EdbLabel("開始: "));
        cpanel.add(0,1,fromPanel.getPanel());
        cpanel.add(1,0,new EdbLabel("終了: "));
        cpanel.add(1,1,toPanel.getPanel());
        // With null options JOptionPane shows its default OK and Cancel buttons, and OK returns 0,
        // the same value as YES_OPTION.
        int result=JOptionPane.showOptionDialog(panel,
            new Object[]{"期間を指定してください．",cpanel},
            "Chronological Period",
            JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,
            null,null,null);
        boolean st=false;
        if (result==JOptionPane.YES_OPTION)
        {
            // Both bounds are replaced together, then notifyObjectChanged lets the editor react.
            myDateFrom=fromPanel.getDate();
            myDateTo=toPanel.getDate();
            notifyObjectChanged();
        }
    }

    @Override public void setToolTipText(String t) { label.setToolTipText(t); }
    
    /** 既定値のフォントを変更（主要部 *** interface Aspect ***)
     */
    
    public void setLabelFont(Font f) { label.setFont(f); }

    /** 既定値のフォントを変更（副次部 *** interface Aspect ***)
     */
    @Override public void setSubFont(Font f)
    {
        // Only the prefix and postfix change font; the range label keeps its own through
        // setLabelFont.
        prefix.setFont(f);
        postfix.setFont(f);
    }

    /** 既定値のフォントを変更
     */
    @Override public void setFont(Font f)
    {
        setLabelFont(f);
        setSubFont(f);
    }

    /** 既定値の前景色を変更（主要部 *** interface Aspect ***)
     */
    public void setLabelFgc(Color c) { label.setForeground(c); }

    /** 既定値の前景色を変更（副次部 *** interface Aspect ***)
     */
    @Override public void setSubFgc(Color c) { prefix.setForeground(c); postfix.setForeground(c); }

    /** 既定値の前景色を変更
     */
    @Override public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }

    /** データ変更時の処理
     */

    private void notifyObjectChanged()
    {
        // Reports the change to the owning editor and then asks it to update. The dialog, the
        // popup actions and drops use this, but undo() calls show() and editorObjectNotifyChanged
        // directly instead.
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /** マウスクリックの処理
     */

    @Override public void mouseClicked(MouseEvent e)
    {
        // Outside editing mode clicks do nothing, even though the popup can still be opened.
        if (!getEditor().isEditting()) return;
        if (isSimpleButton1Click(e)) edit();
    }

    /**
     * Every item is enabled only in editing mode with the pane editable. The copy items also need
     * the bounds to differ and the source bound to be set, so with the end still at 99999999,
     * Begin←End is disabled.
     */
    @Override protected boolean mousePopupShow(MouseEvent e)
    {
        EdbEditor editor=getEditor();
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        browser.popupAdd(createMenuItem_Edit
            (new MLText("期間限定を編集","Edit Period Restriction"),
                editor.isEditting()&&editable));
        boolean ena=editor.isEditting()&&editable;
        browser.popupAdd(new EdbMenu.Item(new MLText("期間の開始←終り","Begin←End"),this,Act_ChronoTo2From,
            ena&&myDateFrom!=myDateTo&&myDateTo!=99999999));
        browser.popupAdd(new EdbMenu.Item(new MLText("期間の終り←開始","End←Begin"),this,Act_ChronoFrom2To,
            ena&&myDateFrom!=myDateTo&&myDateTo!=0));
        browser.popupAdd(new EdbMenu.Item(new MLText("期間の開始を解除","Clear Begin"),this,Act_ChronoClearFrom,
            ena&&myDateFrom!=0));
        browser.popupAdd(new EdbMenu.Item(new MLText("期間の終りを解除","Clear End"),this,Act_ChronoClearTo,
            ena&&myDateTo!=99999999));
        browser.popupAdd(new EdbMenu.Item(new MLText("期間限定を解除","Clear Period"),this,Act_ChronoClear,
            ena));
        return browser.popupShow(e);
    }
    
    /**
     * These command strings tie the popup items to the switch in actionPerformed.
     */
    public static final String Act_ChronoTo2From="jp.ac.ixteria.edb.gui.EdbChnoroPane.ChronoTo2From";
    public static final String Act_ChronoFrom2To="jp.ac.ixteria.edb.gui.EdbChnoroPane.ChronoFrom2To";
    public static final String Act_ChronoClearFrom="jp.ac.ixteria.edb.gui.EdbChnoroPane.ChronoClearFrom";
    public static final String Act_ChronoClearTo="jp.ac.ixteria.edb.gui.EdbChnoroPane.ChronoClearTo";
    public static final String Act_ChronoClear="jp.ac.ixteria.edb.gui.EdbChnoroPane.ChronoClear";

    /**
     * Each case pushes the old {from,to} pair before changing anything, so a single undo restores
     * both bounds. Unknown commands, such as the edit item made by the superclass helper, are
     * passed up.
     */
    @Override public void actionPerformed(ActionEvent ae)
    {
        switch (ae.getActionCommand())
        {
        case Act_ChronoTo2From:
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
            myDateFrom=myDateTo;
            notifyObjectChanged();
            break;
        case Act_ChronoFrom2To:
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
            myDateTo=myDateFrom;
            notifyObjectChanged();
            break;
        case Act_ChronoClearFrom:
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
            myDateFrom=0;
            notifyObjectChanged();
            break;
        case Act_ChronoClearTo:
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
            myDateTo=99999999;
            notifyObjectChanged();
            break;
        case Act_ChronoClear:
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
            myDateFrom=0;
            myDateTo=99999999;
            notifyObjectChanged();
            break;
        default:
            super.actionPerformed(ae);
            break;
        }
    }

    /** マウスが入った時の処理
     */

    @Override public void mouseEntered(MouseEvent e)
    {
        EdbCursor.setHandCursor(e);
        // The assistance area is cleared first, then filled in order with the tooltip, the popup
        // hint and a hint that depends on the mode.
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(new MLText(label.getToolTipText()));
        EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
        if (getEditor().isEditting())
        {
            EdbGUI.showAssistanceMessage
                (new MLText("ダブルクリックすると編集のためのウィンドウが表示されます．","Double click, then open new dialog for editting."));
        }
        else
        { EdbGUI.showAssistanceMessage(EdbGUI.mlt_StartEditPulldownMenu); }
    }

    /** マウスが出た時の処理
     */

    @Override public void mouseExited(MouseEvent e)
    {
        EdbCursor.setNormalCursor(e);
    }

    /** データを表示
     */

    @Override public void show()
    {
        // A bound is formatted only when set. If neither is set the label reads "指定なし"; otherwise
        // the two parts are joined by a wave dash, so a range with only a start ends in "〜" with
        // nothing after it.
        String sf="";
        String st="";
        String s="指定なし";
        if (0<myDateFrom) sf=EdbDate.year(myDateFrom)+"年"+EdbDate.month(myDateFrom)+"月"+EdbDate.day(myDateFrom)+"日";
        if (myDateTo<99999999) st=EdbDate.year(myDateTo)+"年"+EdbDate.month(myDateTo)+"月"+EdbDate.day(myDateTo)+"日";
        if (TextUtility.textIsValid(sf)||TextUtility.textIsValid(st)) s=sf+"\u301c"+st;
        label.setText(s);
    }

    /** オブジェクトの情報を操作前に戻す
     */

    @Override public boolean undo(Object o)
    {
        // Only the int[] pushed by this class is accepted, laid out as {from,to}; anything else
        // returns false and leaves the state untouched.
        if (!(o instanceof int[])) return false;
        int[] a=(int[])o;
        this.myDateFrom=a[0];
        this.myDateTo=a[1];
        show();
        editorObjectNotifyChanged();
        return true;
    }

    /** データの開始日を設定
     */

    public boolean setDateFrom(int d,boolean undoable)
    {
        // An undo entry is pushed only when asked for and when the value actually changes. The
        // setters neither refresh the label nor notify, so callers must call show() and notify
        // themselves.
        if (undoable&&myDateFrom!=d) editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
        myDateFrom=d;
        return true;
    }
    
    /** データの開始日を設定
     */

    public boolean setDateFrom(int d) { return setDateFrom(d,false); }
    
    /** データの終了日を設定
     */

    public boolean setDateTo(int d,boolean undoable)
    {
        if (undoable&&myDateTo!=d) editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
        myDateTo=d;
        return true;
    }
    
    /** データの終了日を設定
     */

    public boolean setDateTo(int d) { return setDateTo(d,false); }
    
    /** データの開始日を設定
     */

    public boolean setDateFrom(EdbDate d,boolean undoable) { return setDateFrom(d.intValue(),undoable); }
    
    /** データの開始日を設定
     */

    public boolean setDateFrom(EdbDate d) { return setDateFrom(d.intValue()); }
    
    /** データの終了日を設定
     */

    public boolean setDateTo(EdbDate d,boolean undoable) { return setDateTo(d.intValue(),undoable); }

    /** データの終了日を設定
     */

    public boolean setDateTo(EdbDate d) { return setDateTo(d.intValue()); }

    /** データの開始日終了日を同時に設定
     */

    public boolean setDateFromTo(EdbDate f,EdbDate t,boolean undoable)
    {
        // An undo entry is pushed if either bound changes, and it holds both old values, so one
        // undo reverts the pair.
        if (undoable&&(myDateFrom!=f.intValue()||myDateTo!=t.intValue()))
            editorObjectUndoPush(this,new int[]{myDateFrom,myDateTo});
        myDateFrom=f.intValue();
        myDateTo=t.intValue();
        return true;
    }

    /** データの開始日終了日を同時に設定
     */

    public boolean setDateFromTo(EdbDate f,EdbDate t)
    {
        return setDateFromTo(f,t,false);
    }

    /** データの開始日を返す
     */

    public EdbDate getDateFrom() { return new EdbDate(myDateFrom); }
    
    /** データの終了日を返す
     */

    public EdbDate getDateTo() { return new EdbDate(myDateTo); }

    /** Transferableインターフェース
     */

    @Override public Object getTransferData(DataFlavor flavor) { return this; }
    /**
     * The human-presentable name "EdbChronoPane" is the key that edbDnDDropAcceptable looks for.
     */
    static DataFlavor dataFlavor_EdbChronoPane=new DataFlavor
        (jp.ac.ixteria.edb.gui.EdbChronoPane.class,"EdbChronoPane");
    @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{dataFlavor_EdbChronoPane}; }
    @Override public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return flavor.match(new DataFlavor(jp.ac.ixteria.edb.gui.EdbChronoPane.class,"EdbChronoPane"));
    }

    /** DragGestureListenerインターフェース
     */

    @Override public void dragGestureRecognized(DragGestureEvent dge)
    {
        // This pane is passed as the transferable, so whatever receives the drop gets this object.
        EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,panel,this,this);
    }

    /** EdbDnDDropTargetインターフェース
     */

    @Override public boolean edbDnDDropTargetIsReady() { return getEditor().isEditting(); }
    @Override public void edbDnDDropTargetSelected(boolean sel) { panel.setSelected(sel); }
    @Override public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde)
    {
        // Text flavors are skipped; the drop is acceptable if any other flavor carries the name
        // "EdbChronoPane".
        for (DataFlavor flavor:dtde.getCurrentDataFlavors())
        {
            if (flavor.isFlavorTextType()) continue;
            String s=flavor.getHumanPresentableName();
            if (s.equals("EdbChronoPane")) return true;
        }
        return false;
    }
    @Override public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception
    {
        for (DataFlavor flavor:dtde.getCurrentDataFlavors())
        {
            // A remote-object flavor is accepted as a copy before reading, and getDropObject is
            // told so and does not accept again. Other flavors are tried in turn until one yields
            // a pane.
            if (flavor.isFlavorRemoteObjectType())
            {
                dtde.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
                getDropObject(dtde,flavor,true);
                return true;
            }
            if (getDropObject(dtde,flavor,false)) return true;
        }
        return false;
    }
    
    /**
     * Returns false if the data can't be read, is null or is not a chrono pane. Otherwise it
     * copies both dates with one undo entry, notifies, accepts the drop if needed and completes
     * it. The browser stays locked during the update and is unlocked in finally on every path
     * after the lock.
     */
    private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted)
    {
        Object o=null;
        try
        {
            Transferable tr=dtde.getTransferable();
            o=tr.getTransferData(flavor);
        }
        catch (Exception ex)
        { return false; }
        if (o==null) return false;
        lockBrowser();
        try
        {
            if (!(o instanceof EdbChronoPane)) return false;
            EdbChronoPane cobj=(EdbChronoPane)o;
            setDateFromTo(cobj.getDateFrom(),cobj.getDateTo(),true);
            notifyObjectChanged();
            if (!accepted) dtde.acceptDrop(dtde.getDropAction());
            dtde.dropComplete(true);
            return true;
        }
        finally { unlockBrowser(); }
    }
}
