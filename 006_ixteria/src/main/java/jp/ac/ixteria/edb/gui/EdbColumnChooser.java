/*
 * Builds a panel of checkboxes for choosing output columns. Six fixed base entries come first,
 * then every non-obsolete column of the table, depth first, with child columns indented. Items
 * fill a grid 16 rows tall, and later items wrap into further three-cell column groups. Buttons
 * below select all, add items by usage, or clear everything, and getSelectedColumns returns the
 * identifiers of the checked items in list order.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbUsage;

/**
 * 出力する項目を選択するパネル.
 */
public class EdbColumnChooser extends EdbPanel implements ActionListener
{
    /**
     * A checkbox that remembers a column identifier, its usage and its nesting depth. It either
     * wraps a table column or stands for a fixed base entry.
     */
    private class ColumnItem extends EdbCheckBox
    {
        MLText name;
        String cxn;
        EdbColumn ci;
        EdbUsage usage;
        int layer;

        /**
         * The name stays null here, so getColumnName builds the label from the column and its
         * depth.
         */
        ColumnItem(EdbColumn ci,int l,boolean sel)
        {
            setFont(EdbGUI.SMALL_FONT);
            this.ci=ci;
            cxn=ci.getXN();
            usage=ci.getUsage();
            layer=l;
            setSelected(sel);
            setText(new MLText(getColumnName(),new MLText(" …("),ci.getMLDescription(),new MLText(")")));
        }

        /**
         * ci stays null in this form, so name must be set, which keeps getColumnName from touching
         * ci; usage OPTIONAL lets the "+(optional)" button pick these entries.
         */
        ColumnItem(String xn,MLText n,MLText desc,int l,boolean sel)
        {
            setFont(EdbGUI.SMALL_FONT);
            cxn=xn;
            usage=EdbUsage.OPTIONAL;
            name=n;
            layer=l;
            setSelected(sel);
            setText(new MLText(getColumnName(),new MLText(" …("),desc,new MLText(")")));
        }

        MLText getColumnName()
        {
            if (name!=null) return name;
            MLText n=new MLText(new MLText("["),ci.getMLName(),new MLText("]"));
            // Each layer adds four spaces, so a column at layer 2 named X shows as eight spaces
            // then "[X]".
            for (int l=0;l<layer;l++) n=new MLText(new MLText("    "),n);
            return n;
        }

    }

    /**
     * The list order is both the on-screen order and the order of getSelectedColumns' result.
     */
    private List<ColumnItem> columnList=new ArrayList<>();

    EdbPanel panel;

    private EdbButton createButton(MLText title,String act)
    {
        EdbButton button=new EdbButton(title,this,act);
        button.setFont(EdbGUI.SMALL_FONT);
        return button;
    }

    static final String Act_SelectRequired="jp.ac.ixteria.edb.gui.EdbColumnChooser.SelectRequired";
    static final String Act_SelectPreferred="jp.ac.ixteria.edb.gui.EdbColumnChooser.SelectPreferred";
    static final String Act_SelectOptional="jp.ac.ixteria.edb.gui.EdbColumnChooser.SelectOptional";

    /**
     * The usage buttons only check matching items and never uncheck others, so presses add up.
     */
    @Override public void actionPerformed(ActionEvent ae)
    {
        switch (ae.getActionCommand())
        {
        case "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll":
            for (ColumnItem citem:columnList) citem.setSelected(true);
            break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll":
            for (ColumnItem citem:columnList) citem.setSelected(false);
            break;
        case Act_SelectRequired:
            for (ColumnItem citem:columnList)
                if (citem.usage.compareTo(EdbUsage.REQUIRED)==0) citem.setSelected(true);
            break;
        case Act_SelectPreferred:
            for (ColumnItem citem:columnList)
                if (citem.usage.compareTo(EdbUsage.PREFERRED)==0) citem.setSelected(true);
            break;
        case Act_SelectOptional:
            for (ColumnItem citem:columnList)
                if (citem.usage.compareTo(EdbUsage.OPTIONAL)==0) citem.setSelected(true);
            break;
        default:
            EdbGUI.defaultActionPerformed(ae);
            break;
        }
    }

    private void makeColumnList(Iterable<EdbColumn> ciList,int layer)
    {
        // Obsolete columns are skipped before the recursion, so their children are left out too. A
        // column is passed as the Iterable of its own children, and each level down adds one to
        // layer.
        for (EdbColumn ci:ciList)
        {
            if (ci.isObsoleted()) continue;
            // Table columns start checked unless their usage is UNUSED.
            columnList.add(new ColumnItem(ci,layer,ci.getUsage().compareTo(EdbUsage.UNUSED)!=0));
            if (ci.hasChildren()) makeColumnList(ci,layer+1);
        }
    }

    public EdbColumnChooser(EdbTable ti)
    {
        // These base entries with fixed identifiers always head the list and start unchecked.
        columnList.add(new ColumnItem
            ("baseeoid",new MLText("[EOID]"),new MLText("EDB Object Identifier"),
             0,false));
        columnList.add(new ColumnItem
            ("basemapto",new MLText("[MapTo]"),
             new MLText("情報のマップ先","Mapto of information"),
             0,false));
        columnList.add(new ColumnItem
            ("basemtime",new MLText("[MTime]"),new MLText("最終更新","Last Modified Time"),
             0,false));
        columnList.add(new ColumnItem
            ("basedate.from",new MLText("[dateFrom]"),new MLText("期間(開始)","Period(From)"),
             0,false));
        columnList.add(new ColumnItem
            ("basedate.to",new MLText("[dateTo]"),new MLText("期間(終了)","Period(To)"),
             0,false));
        columnList.add(new ColumnItem
            ("baseowner",new MLText("[Owner]"),new MLText("情報の所有者","Owner of information"),
             0,false));
        makeColumnList(ti,0);

        panel=new EdbPanel();
        {
            int py,px;
            int y=0;
            for (ColumnItem citem:columnList)
            {
                px=0;
                // 16行ごとに次の列へ折り返す
                for (py=y++;py>=16;py-=16) px+=3;
                panel.add(py,px+0,new EdbLabel(new MLText(new MLText("("),citem.usage.getMLName(),new MLText(")")),
                    EdbGUI.SMALL_FONT),GridBagConstraints.WEST);
                panel.add(py,px+1,citem,GridBagConstraints.WEST);
                // Each item uses three cells: the usage label, the checkbox and a full-width space
                // as a gap before the next group.
                panel.add(py,px+2,new EdbLabel("\u3000",EdbGUI.SMALL_FONT),GridBagConstraints.WEST);
            }
        }

        // The grid spans five columns, matching the row of five buttons under it.
        add(0,0,5,panel);
        add(1,0,createButton(EdbGUI.mlt_SelectAll,"jp.ac.ixteria.edb.gui.EdbGUI.SelectAll"));
        add(1,1,createButton(new MLText("+(必須)","+(required)"),Act_SelectRequired));
        add(1,2,createButton(new MLText("+(推奨)","+(preferred)"),Act_SelectPreferred));
        add(1,3,createButton(new MLText("+(任意)","+(optional)"),Act_SelectOptional));
        add(1,4,createButton(EdbGUI.mlt_DeselectAll,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll"));
    }

    public List<String> getSelectedColumns()
    {
        List<String> columns=new ArrayList<>();
        // Only checked items are returned, as identifiers such as "baseeoid" or a column's XN.
        for (ColumnItem citem:columnList)
            if (citem.isSelected()) columns.add(citem.cxn);
        return columns;
    }
}
