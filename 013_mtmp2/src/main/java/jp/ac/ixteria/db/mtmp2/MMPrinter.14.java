package jp.ac.ixteria.db.mtmp2;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.Style;

abstract
public class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;

    EDB edb;
    EdbDoc doc;

    static public class HTML<C extends Category> extends MMPrinter<C>{
        private final static Attr Attr_class_contents = Attr.Class_contents;
        private final static Attr Attr_width_100 = Attr.Width_p100;
        private final static Style Style_padding_2px = new Style("padding","2px");

        static final String[] GradeBGC = {"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};

        @Override
        public boolean printLinkIndex(){
            MTMPStorage<C> storage = editor.getStorage();
            try{
                EdbDoc.Container container = createContainer(-1)
                .add(createHeader("中期目標・中期計画 進捗状況・実績報告 (中期計画毎)",false,null));
                //Output TOC
                container.add(EdbDoc.createHeading(2,"目次"));
                EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition);
                // Contents and table body iterate the same top categories, so every contents link
                // has a matching id in the table.
                for(C c : editor.getMaster().getTopCategories()){
                    dl.add(createLinkIndexTOC(c,0));
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(dl));
                container.add(EdbDoc.createHeading(2,"中期目標・中期計画 進捗状況・実績報告 (中期計画毎)"));

                EdbDoc.Container thead = EdbDoc.createTableHead().add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("15%")).addText("中期目標"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("20%")).addText("中期計画"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("計画コード"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("15%"),Attribute.NoWrap).addText("担当者"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("進捗状況"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("実績報告"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("編集"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("20%"),Attribute.NoWrap).addText("編集可能ユーザ"))
                );

                EdbDoc.Container tbody = EdbDoc.createTableBody();

                // A single Maintainer instance is shared by every row and the directors section,
                // so writers are resolved against the same storage snapshot.
                Maintainer maintainers = new Maintainer(storage);

                for(C c : editor.getMaster().getTopCategories()){
                    tbody.add(createLinkIndexBody(c,null,maintainers));
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(
                EdbDoc.createTable(Attr_width_100).add(thead).add(tbody),
                createDirectors(maintainers,"director")));

                container.add(createFooter());

                container.print(doc);
                return true;
            }
            catch(UTLFException ex){
                edb.trace(ex);
                return false;
            }
        }

        private String getLinkIndexAnchor(C cat){
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
            String name = cc.classCode;
            // The class code becomes the anchor prefix only when it is non-empty, so anchors are
            // either "code-number" or just the number. The "-sm" and "-cv" suffixes used below are
            // derived from this value and must stay in sync.
            if(TextUtility.textIsValid(name)){ name += "-"; }
            name += mv.getNumberOfNumberedText();
            return name;
        }

        private EdbDoc.Container createLinkIndexTOC(C cat,int layer)
        {
            EdbDoc.Container list = new EdbDoc.Container();
            EdbDoc.Container dt = EdbDoc.createDefinitionTerm();
            String name = getLinkIndexAnchor(cat);

            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
            dt.add(new EdbDoc.Text(mv).linkTo("#"+name));

                //下位項目調査
                boolean hasChild = false;
                // A category's children are listed in the contents only if at least one non-yearly
                // child has a numbered objective; yearly children are skipped in this check but
                // still listed when it passes.
                for(C c : Category.getChildren(cat)){
                    if(c.isYearly()){ continue; }
                    mv = c.getItemDisplayValue(c.getItemByName("中期目標"));
                    if(mv.isNumbered()){ hasChild = true; }
                    if(hasChild){ break; }
                }
                list.add(dt);
                ArrayList<EdbDoc.Content> l_children = new ArrayList<EdbDoc.Content>();
                if(hasChild){
                    for(C c : Category.getChildren(cat)){
                        l_children.add(createLinkIndexTOC(c,layer+1));
                    }
                }
                if(cat.hasSpecialMentions()){
                    l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《特記事項》").linkTo("#"+name+"-sm")));
                }
                if(cat.hasCommonViews()){
                    l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《共通の観点等》").linkTo("#"+name+"-cv")));
                }
                // The nested list is emitted only when there is something under the term, which
                // avoids empty definition lists.
                if(!l_children.isEmpty()){
                    list.add(EdbDoc.createDefinitionDescription()
                    .add(EdbDoc.createListing(EdbDoc.ListingType.Definition)
                    .add(l_children)));
                }

            return list;
        }

        private List<EdbDoc.Container> createLinkIndexBody(C cat,EdbDoc.Container tr,Maintainer maintainers){
            ArrayList<EdbDoc.Container> list = new ArrayList<EdbDoc.Container>();
            EdbDoc.Container td_rowspan = null;
            // Must equal the number of header columns in printLinkIndex (eight), because heading
            // rows span the full table width.
            int fullcolsize = 8;
            String anc = getLinkIndexAnchor(cat);
            if(cat.parent==null){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                tr.add(EdbDoc.createCell(1,fullcolsize,Attr.v_id(anc),TextSize.p120,TextWeight.Bold)
                .addText(mv));
                list.add(tr); tr = null;
            }
            else if(cat.isCommonView()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                tr.add(
                    EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple")
                    .addText("《共通観点等》").addText(mv));
                list.add(tr); tr = null;
            }
            else if(cat.isIndex()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                // Index and plan rows keep their first cell open (td_rowspan) so later rows, whose
                // leading cell is omitted, line up under the remaining columns.
                if(tr==null){ tr = EdbDoc.createTableRow().bgc(GradeBGC[0]); }
                tr.add(
                    td_rowspan = EdbDoc.createCell(TextAlign.Top)
                    .fgc("purple").bgc("white")
                    .addText("《指標》").addText(mv));
            }
            else if(!cat.isYearly()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                // A numbered or plan row always starts fresh; any pending row from the caller is
                // emitted first rather than extended.
                if(tr!=null){ list.add(tr); tr = null; }
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                if(mv.isNumbered()){ //中期目標
                    tr.add(EdbDoc.createCell(1,fullcolsize,Attr.v_id(anc),TextWeight.Bold)
                    .addText(mv));
                    list.add(tr); tr = null;
                }
                else{ //計画
                    tr.bgc(GradeBGC[0]);
                    tr.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white")
                    .addText(mv));
                }
            }
            else{
                if(tr==null){ tr = EdbDoc.createTableRow().bgc(GradeBGC[0]); }
                EdbDoc.Container td = EdbDoc.createCell(TextAlign.Top);
                    if(cat.isPlan()){
                        // Only the topmost plan in a chain of plans shows the plan text and link;
                        // nested plans leave the cell empty because the parent's text already
                        // covers them.
                        if(!cat.parent.isPlan()){
                            td.add(
                                createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-division.html",
                                cat.getItemDisplayValue(cat.getItemByName("中期計画")),true));
                        }
                        else{
                            td.addText("");
                        }
                    }
                    else{
                        EdbDoc.Content con = new EdbDoc.Text(cat.getDivisionName());
                        if(cat.isSpecialMention()){ con = con.fgc("maroon"); }
                        else if(cat.isIndexMeasure()){ con = con.fgc("purple"); }
                        td.add(TextAlign.Right).bgc("white")
                        .addText("(").add(con).addText(")");
                    }
                tr.add(td);

                //計画コード
                tr.add(EdbDoc.createCell(TextAlign.Center,Attribute.NoWrap)
                .add(createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state.html",
                    cat.getCodeName(),true))
                );

                //担当者
                tr.add(createChargersCell(cat.dict.getObjectList(UString.class,cat.getItemByName("担当者").getPath())).add(TextAlign.Middle));

                //進捗状況
                tr.add(EdbDoc.createCell(TextAlign.Center,Style_padding_2px,Attribute.NoWrap).add(
                    createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state"+(cat.isPlan()||cat.isIndexMeasure()&&cat.hasDivisions() ? "-with-division" : "")+".html","進捗状況",true),
                    EdbDoc.Text.NewLine,
                    new EdbDoc.Text("("),
                    createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-history.html","変更履歴",true),
                    new EdbDoc.Text(")")
                ));

                String today = getPresentDate();

                EdbDoc.Container tt = EdbDoc.createTable(Style.Border_none,new Style("line-height","1"));
                EdbDoc.Container tttr = null;
                // Six years are laid out two per row in a small inner table; the row reference is
                // cleared after each odd index, so y=0,1 share a row, then y=2,3, then y=4,5.
                for(int y = 0;y<6;y++){
                    if(tttr==null){
                        tt.add(tttr = EdbDoc.createTableRow());
                    }
                    EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfJYear(y));
                    if(cat.yearIsVoid(y)){
                        con = con.fgc("#c0c0c0");
                    }
                    else{
                        // Report links are enabled once the date passes December of the year
                        // before the plan year: for year key 2020 the threshold string is
                        // "2019-12-00", and day 00 sorts before every real December date, so any
                        // date in that month or later compares greater. This relies on
                        // getPresentDate returning ISO-style text.
                        boolean doL = ((TextUtility.textToInteger(cat.getKeyOfYear(y))-1)+"-12-00").compareTo(today)<0; //計画年度の前年12月以降はリンクを有効にする

                        con = createLinktoMTMP(
                            cat.getDataDir()+"/"+cat.getCodeName()+"/report"+(cat.isPlan()||cat.isIndexMeasure()&&cat.hasDivisions() ? "-with-division" : "")+(cat.getKeyOfYear(y))+".html",
                            cat.getNameOfJYear(y),doL);
                    }
                    tttr.add(EdbDoc.createCell(Style.Border_none,Style_padding_2px).add(con));
                    if(y%2==1){
                        tttr = null;
                    }
                }
                // With an even year count the final row is already closed, so this only catches a
                // row left open if the count changes.
                if(tttr!=null){
                    tt.add(tttr);
                }

                tr.add(EdbDoc.createCell(TextAlign.Center,new Style("padding","0px")).add(tt));
                tr.add(EdbDoc.createCell(TextAlign.Center,Style_padding_2px,Attribute.NoWrap).add(
                new EdbDoc.Text("編集").linkTo(editor.getStorage().createEditorURL(cat.getCodeName())) ));
                //編集可能ユーザ
                tr.add(createWritersCell(cat.getWriters(maintainers,false)).add(TextAlign.Middle,TextSize.p85));
                list.add(tr); tr = null;
            }

            if(cat.isPlan()){
                // A plan whose row was not consumed by its own branch is flushed before its
                // children are rendered, so children never append cells to it.
                if(tr!=null){ list.add(tr); }
                tr = null;
            }


            ArrayList<EdbDoc.Container> clist = new ArrayList<EdbDoc.Container>();
            //中期計画を順に表示
            for(C c : Category.getChildren(cat)){
                // The pending row is passed only to the first child, which fills in its remaining
                // cells; later children start new rows. This is why tr is cleared after each call.
                clist.addAll(createLinkIndexBody(c,tr,maintainers));
                tr = null;
            }

            if(tr!=null){ list.add(tr); }
            tr = null;

            for(C c : Category.getDivisions(cat)){
                clist.addAll(createLinkIndexBody(c,null,maintainers));
            }

            if(cat.hasSpecialMentions()){
                EdbDoc.Content con = new EdbDoc.Text("《特記事項》(特定の中期計画に依らない特記事項)").fgc("maroon");
                // The id is attached only for a valid anchor, which avoids duplicate or empty ids
                // in the page.
                if(TextUtility.textIsValid(anc)){
                    con = con.add(Attr.v_id(anc+"-sm"));
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).add(con)));
                tr = EdbDoc.createTableRow().bgc(GradeBGC[0]);
                EdbDoc.Container td_rows = null;
                tr.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));
                int rows = 0;
                for(C s : Category.getSpecialMentions(cat)){
                    // The first special mention shares the row that already holds the blank
                    // leading cell; that cell's rowspan is then set to the total number of rows
                    // the mentions produced.
                    List<EdbDoc.Container> l = createLinkIndexBody(s,tr,maintainers);
                    // Rows counted here must match the rows added to clist, or the blank cell
                    // would span the wrong number of table rows.
                    if(l!=null){ rows += l.size(); }
                    clist.addAll(l);
                    tr = null;
                }
                if(td_rows!=null){
                    td_rows.add(new EdbDoc.RowSpan(rows));
                }
            }

            if(cat.hasCommonViews()){
                EdbDoc.Content con = new EdbDoc.Text("《共通の観点等》(共通の観点等に対する取組状況)").fgc("purple");
                if(TextUtility.textIsValid(anc)){
                    con = con.add(Attr.v_id(anc+"-cv"));
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).add(con)));
                for(C s : Category.getCommonViews(cat)){
                    clist.addAll(createLinkIndexBody(s,null,maintainers));
                }
            }

            if(td_rowspan!=null){
                // Every row collected under this category (children, divisions, special mentions,
                // common views) sits beside the shared first cell, so its rowspan equals the
                // number of those rows; for example, three child plans with one row each give a
                // rowspan of 3.
                td_rowspan.add(new EdbDoc.RowSpan(clist.size()));
            }

            list.addAll(clist);
            return list;
        }

        class RecentChange implements Comparable<RecentChange>{
            ZonedDateTime dateTime;
            C category;
            RecentChange(ZonedDateTime dt,C cat){
                dateTime = dt;
                category = cat;
            }

            @Override
            public int compareTo(RecentChange o){
                // Ordering is newest first; ties on time are broken by code name ascending, so the
                // order stays total and stable.
                int v = -this.dateTime.compareTo(o.dateTime);
                if(v!=0){ return v; }
                return category.getCodeName().compareTo(o.category.getCodeName());
            }
        }

    }

}
