/*
 * Builds the year-level panel for a third-level category and returns every value pane it creates.
 * showValues places a title row with a draft marker, then the header items, then the plan and
 * background. When one of those two is disabled for a division, it shows the parent's value for
 * the same year instead. It then calls showValueWithDivisions once per result field. That helper
 * shows the field for the chosen category, nests each division's own value inside it, and
 * registers an expander that toggles those nested panes.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * 第3階層：年度(YSet3)のパネル
 */
public class YPanel3 extends YPanel<Category3,YSet>
{
    /**
     * YPanel3を構築．
     * @param editor 親のエディタ
     * @param mgr スクロールペイン
     * @param year 年度
     * @param bt 階層用ボタン
     * @param setState 展開状態
     * @param backgroundColor 背景色
     */
    YPanel3(CEditor<Category3> editor,CEditor.MScrollPane mgr,int year,String bt,MTMPCommon.SetState<YSet> setState,Color backgroundColor){
        super(editor,mgr,year,bt,setState,backgroundColor);
    }
    @Override Class getClassOfMySet(){return YSet3.class;}

    @Override String getNameOfMySet(){return "YSet3";}

    @Override String getDisplayNameOfMySet(){return "年度";}

    @Override protected List<MPane> showValues(EdbPanel p,int y,int x,YSet m){
        // The mode is read once from the edited category and decides which of this set's items are
        // shown; parent and division lookups later use their own categories' modes.
        final int mi_mode=editor.getCategory().getMode();
        List<MPane> list=new ArrayList<>();
        int idx = 0; 
        // 年度
        {
            EdbPanel titlePanel=new EdbPanel();
            // The title panel fills columns 0–1 of row y without advancing y, so the creation date
            // can sit in column 2 of the same row.
            p.add(y,0,2,titlePanel,10);

            EdbLabel label;
            titlePanel.add(0,0,label=new EdbLabel(editor.getYearSheetTitle(myID),
                                                  new Font("sansSerif",Font.PLAIN,EdbGUI.applyMagnification(16))),
                           10);
            titlePanel.add(0,1,draftLabel=new EdbLabel("<html><font color=\"red\">(案)</font></html>",
                                                  new Font("sansSerif",Font.PLAIN,EdbGUI.applyMagnification(16))),
                           10);
            label.addMouseListener(this);
            draftLabel.addMouseListener(this);
            // The "(案)" label is built every time but is visible only for a draft set; both labels
            // pass mouse events to this panel.
            draftLabel.setVisible(m.isDraft());
        }
        MItem item;
        // 作成年月日
        item=m.getItemByName("作成年月日");
        if (item.isEnabled(mi_mode)){
            // y advances here only when the creation date is shown.
            list.add(showValue(p,y++,2,1,item,m,false));
        }
        // 特記事項シートの注意書き
        EdbLabel label;
        if (editor.getCategory().isSpecialMention()){
            // The notice spans all three columns, and its table width is scaled by the GUI
            // magnification like the fonts.
            p.add(y++,0,3,label=new EdbLabel("<html><table width=\""+EdbGUI.applyMagnification(384)+"\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td><font style=\"color:red\">特定の中期計画に依らない特記事項を記入するためのシートです．中期計画に関連する特記事項は，年度計画の特記事項欄に記入してください．</font></td></tr></table></html>"),10);
            label.setFont(new Font("sansSerif",Font.PLAIN,EdbGUI.applyMagnification(11)));
        }
        // 責任者
        item=m.getItemByName("責任者");
        if (item.isEnabled(mi_mode)){
            // The responsible person and the department keep y unchanged, so with the creator all
            // three share one row in columns 0, 1 and 2; only the creator advances y.
            list.add(showValue(p,y,0,1,item,m,false));
        }
        // 担当部署
        item=m.getItemByName("担当部署");
        if (item.isEnabled(mi_mode)){
           list.add(showValue(p,y,1,1,item,m,false));
        }
        // 作成者
        item=m.getItemByName("作成者");
        if (item.isEnabled(mi_mode)){
            list.add(showValue(p,y++,2,1,item,m,false));
        }
        // 年度計画
        item=m.getItemByName("年度計画");
        if (item.isEnabled(mi_mode)){
            list.add(showValue(p,y++,0,3,item,m,false));
        }else if (editor.getCategory().isDivision()){
            // 年度計画は親から借用する
            Category3 cat=Category3.getParent(editor.getCategory());
            // The parent's content is loaded before getYSet, and its value is shown through
            // showReferenceValue without being added to the returned list.
            cat.retrieveContent();
            YSet pm=cat.getYSet(myID);
            item=pm.getItemByName("年度計画");
            showReferenceValue(p,y++,0,3,item,pm);
        }
        // 背景
        item=m.getItemByName("背景");
        if (item.isEnabled(mi_mode)){
            // The final argument is true when the edited category has divisions.
            list.add(showValue(p,y++,0,3,item,m,editor.getCategory().hasDivisions()));
        }else if (editor.getCategory().isDivision()){
            // 背景は親から借用する
            Category3 cat=Category3.getParent(editor.getCategory());
            cat.retrieveContent();
            YSet pm=cat.getYSet(myID);
            item=pm.getItemByName("背景");
            showReferenceValue(p,y++,0,3,item,pm);
        }
        // 以降，取組状況など
        // 各細目に個別の記入欄があるので，細目を列挙する．
        // 細目の場合は親カテゴリを対象とする．
        Category3 cat=editor.getCategory();
        // Choosing the target: a division is replaced by its parent, and an index measure whose
        // parent is also an index measure is replaced by that parent. So a division under such a
        // measure reaches its grandparent, at most two levels up.
        if (cat.isDivision()) cat=Category3.getParent(cat);
        if (cat.isIndexMeasure()){
            // 親も指標であれば親を対象とする．
            Category3 pcat=Category3.getParent(cat);
            if (pcat!=null && pcat.isIndexMeasure()) cat=pcat;
        }
        // y advances on every call, even when the field is disabled and an empty list comes back,
        // so each field keeps its own row.
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"取組内容",true)); // 取り組み内容
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"取組状況",true)); // 取り組み状況
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"実施事項",true)); // 実施事項
        // Progress, executive judgement and comment pass false, so their panes never get the popup
        // callback.
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"進捗状況",false)); // 進捗状況
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"判断理由",true)); // 判断理由
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"特記事項",true)); // 特記事項
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"改善計画",true)); // 改善計画
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"役員判定",false)); // 役員判定
        list.addAll(showValueWithDivisions(p,y++,0,3,cat,"コメント",false)); // コメント
        return list;
    }

    protected List<MPane> showValueWithDivisions(EdbPanel p,int y,int x,int w,Category3 cat,String name,boolean popupCallback){
        List<MPane> list=new ArrayList<>();
        cat.retrieveContent();
        YSet ms=cat.getYSet(myID);
        MItem col=ms.getItemByName(name);
        // A missing or disabled field yields an empty list, and no division is examined.
        if (col==null || !col.isEnabled(cat.getMode())) return list;
        // The callback is requested only when the caller asks for it and the category has
        // divisions.
        MPane mtp=showValue(p,y,x,w,col,ms,popupCallback && cat.hasDivisions());
        list.add(mtp);
        // Division panes go into mtp from row 3 down; row 2 is kept for the expander placed
        // below.
        int cy=3;
        ArrayList<MPane> divisionPanes=new ArrayList<>();
        for (Category3 div:Category3.getDivisions(cat)){
            int mode=div.getMode();
            div.retrieveContent();
            YSet pm=div.getYSet(myID);
            // Each division's item is found by the parent field's name and skipped if disabled
            // under that division's own mode.
            MItem it=pm.getItemByName(col.getName());
            if (!it.isEnabled(mode)) continue;
            MPane m=showDivisionValue(mtp,cy++,0,1,div.getDivisionName(),it,pm,false);
            // A division pane is editable only if its own set allows writing that item.
            m.setEditable(m.getMSet().canBeWritten(m.item));
            list.add(m);
            divisionPanes.add(m);
        }
        // The expander is added only when at least one division pane was created; it is kept in
        // l_divisionExpanders with the panel's other expanders.
        if (divisionPanes.size()>0){
            DivisionExpander exp=new DivisionExpander(new MLText("部局等取組の表示／非表示を切替えます．"),divisionPanes);
            mtp.add(2,0,exp,18);
            l_divisionExpanders.add(exp);
        }
        return list;
    }
}
