package jp.ac.ixteria.db.mtmp2;
import java.util.TreeSet;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

abstract public class MMPrinter<C extends Category>{
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    int mtmpVersion;
    
    /** grapher機能 enable */
    public static boolean grapher_enable = false;
    
    protected boolean doLink;

    public static class HTML<C extends Category> extends MMPrinter<C>{

        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");

        private EdbDoc.Content createReportBodyContent(MItem item, MSet set, MSet pset){
            // With a previous set, both display values go to the highlighter so changes show;
            // without one, the current value is printed as is.
            if(pset != null)
                return createHighlightMValueContent(set.getItemDisplayValue(item), pset.getItemDisplayValue(item));
            else
                return new EdbDoc.Text(set.getItemDisplayValue(item));
        }
        
        private EdbDoc.Content createType73ArchiveURL(C cat,int y, boolean in){
            EdbDoc.Content con = new EdbDoc.Text(cat.getType73ResourceURL(y,in));
            // The URL is always shown as text, and becomes a link only when doLink is set.
            if(doLink) con = con.linkTo(cat.getType73ResourceURL(y,in));
            return con;
        }
        
        private EdbDoc.Container createType73ArchiveInfo(C cat, int y){
            EdbDoc.Container td = EdbDoc.createCell()
                    .add(new EdbDoc.Text("(登録用) "),createType73ArchiveURL(cat,y,true),
                    new jp.ac.ixteria.edb.doc.HTML.RawText("&nbsp;&nbsp;&nbsp;&nbsp;"),
                    new EdbDoc.Text("(閲覧用) "),createType73ArchiveURL(cat,y,false));
            // The TreeSet sorts the document names and drops duplicates before they are listed
            // under the registration URL.
            for(String s:new TreeSet<String>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y, true)))){
                td.add(EdbDoc.Text.NewLine,jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace, jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace,
                        jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace, jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace).addText("　　"+s);
            }
            return td;
        }

        /**
         * Builds one year's report for cat. When prev is given, each value is highlighted against
         * prev's value for the same item; when it is null, plain text is shown. suppressHeader
         * drops the category header rows and the archive row, but the year rows still print.
         */
        private EdbDoc.Content createYearReportBody(C cat, int y, boolean suppressHeader, C prev, Config config){
            editor.getStorage();
            // Both categories retrieve their content before any set or item is read below.
            cat.retrieveContent();
            if(prev != null)prev.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            MItem item;
            
            YSet yset = cat.getYSet(y);
            YSet pyset = prev!=null?prev.getYSet(y):null;
            int catmode = cat.getMode();
            
            EdbDoc.Container list = new EdbDoc.Container();
            
            // The creation date sits in a table floated right, and the clearing break keeps the
            // category table below it.
            item = yset.getItemByName("作成年月日");
            list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("30%"),
                        new jp.ac.ixteria.edb.doc.HTML.Style("float", "right"),
                        new jp.ac.ixteria.edb.doc.HTML.Style("margin-right", "0px"))
                    .add(EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%")}).addText(item.getTitle()),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)))),MyHTML.BR_clear_all);

            //共通(カテゴリ登録内容報告)
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            if(!suppressHeader){
                // Index-measure categories show class, 共通観点 and 指標 rows with their codes, instead
                // of the goal and plan rows.
                if(cat.isIndexMeasure()){
                    //大分類記号・名称
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText("項目"),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.classCode),
                        EdbDoc.createCell(Style_width_80).addText(cc.classTitle)));
                    //共通観点
                    item = cat.getItemByName("共通観点");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("CVCODE")),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                    //指標
                    item = cat.getItemByName("指標");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("ICODE")),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                }
                else{
                    EdbDoc.Container tr = EdbDoc.createTableRow()
                        //項目記号・名称
                        .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText("項目"),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.classCode),
                            EdbDoc.createCell(Style_width_80).addText(cc.classTitle));
                    // The image and achievement-ratio cell is added only for plan categories, with
                    // version 3 or later and grapher_enable on. Otherwise the row keeps just its
                    // three cells.
                    if(mtmpVersion >= 3 && grapher_enable){
                        //中期目標の画像と達成率曲線
                        if(cat.isPlan()){
                            tr.add(EdbDoc.createCell(4,1,new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center})
                                .add(createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png","256","4cm"),
                                        jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
                                        createAchievementRatioContent(cat,y)));
                        }
                    }
                    table.add(tr);
                    //中期目標
                    item = cat.getItemByName("中期目標");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.code),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                    //中期計画
                    item = cat.getItemByName("中期計画");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getPCodeName()),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item,y))));
                }
            }
            //年度計画
            item = yset.getItemByName("年度計画");
            // Items not enabled for the category mode get no row at all. The same rule applies in
            // both item loops below.
            if(item.isEnabled(catmode)){
                table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getYPCodeName()),
                        EdbDoc.createCell(Style_width_80).add(this.createReportBodyContent(item, yset, pyset))));
            }
            list.add(table);

            //責任者等
            EdbDoc.Container tr = EdbDoc.createTableRow();
            item = yset.getItemByName("責任者");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            item = yset.getItemByName("担当部署");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("30%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            item = yset.getItemByName("作成者");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            list.add(EdbDoc.createTable(Attr_width_100).add(tr));
            
            String[] outputItems;
            // onlyPlanning limits the body to the two planning items. Version 3 and later also
            // prints 役員判定 before コメント.
            if(config.onlyPlanning){
                outputItems = new String[]{"背景","取組内容"};
            }
            else{
                if(mtmpVersion >= 3){
                    outputItems = new String[]{"背景","取組内容","取組状況","実施事項","進捗状況","判断理由","特記事項","改善計画","役員判定","コメント"};
                }
                else{
                    outputItems = new String[]{"背景","取組内容","取組状況","実施事項","進捗状況","判断理由","特記事項","改善計画","コメント"};
                }
            }
            for(String name: outputItems){
                item = yset.getItemByName(name);
                if(item.isEnabled(catmode)){
                    // These two short values go in a small table floated left, with a clearing
                    // break after it so the next block starts below.
                    if("進捗状況".equals(name) || "役員判定".equals(name)){
                        list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),
                                new jp.ac.ixteria.edb.doc.HTML.Style("float", "left"),
                                new jp.ac.ixteria.edb.doc.HTML.Style("margin-left", "0px"))
                            .add(EdbDoc.createTableRow()
                                .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Left}).addText(item.getTitle()),
                                    EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)))
                                    ),MyHTML.BR_clear_all);
                    }
                    else if("取組内容".equals(name) && cat.isPlan() && config.includeDivisions){
                        EdbDoc.Container cell = EdbDoc.createCell();
                        
                        cell.add(createReportBodyContent(item, yset, pyset), createDivisionsContent(cat,y,item),EdbDoc.Text.NewLine);
                        list.add(EdbDoc.createTable(Attr_width_100)
                        .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(cell)));
                    }
                    else{
                        list.add(EdbDoc.createTable(Attr_width_100)
                        .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(EdbDoc.createCell()
                                .add(this.createReportBodyContent(item, yset, pyset),EdbDoc.Text.NewLine)
                            )));
                    }
                }
            }
            // The archive row is left out when headers are suppressed or only the plan is printed.
            if(!suppressHeader  && !config.onlyPlanning){
                item = cat.getItemByName("情報管理活用システム");
                list.add(EdbDoc.createTable(Attr_width_100)
                    .add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        createType73ArchiveInfo(cat,y).add(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("90%"),EdbDoc.TextAlign.Left)
                    )));
            }


            //達成状況報告
            if(config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y>=4)){
                int a = y;
                ASet aset = null;
                if(mtmpVersion >= 3){
                    aset = cat.getASet(a);
                }
                else{
                    // Before version 3, each year maps to a pair of achievement slots, starting at
                    // year 4. For example, y=4 gives a=0 and tries slot 1 first, and y=5 gives a=2
                    // and tries slot 3. The later slot wins when it has content; otherwise the
                    // earlier one is used.
                    a=(y-4)*2;
                    aset = cat.getASet(a+1);
                    if(aset == null || aset.isEmpty()){
                        aset = cat.getASet(a);
                    }
                    else{
                        // The later slot of the pair has content, so a now names that slot for the
                        // heading and for the comparison below.
                        a++;
                    }
                }
                // The previous category's set is looked up by the resolved slot a, not by y, so
                // the highlighted comparison lines up with the slot actually shown.
                ASet paset = prev!=null?prev.getASet(a):null;
                list.add(EdbDoc.createHeading(4,"【"+editor.getStorage().getTermTitleOfMTMP()+"全体に係る（現時点の）状況】（"+cat.getNameOfJAchievement(a)+"）"));

                String[] printItems;
                // Up to version 2, the three 達成 items are not printed.
                if(mtmpVersion <= 2){
                    printItems = new String[]{"実施状況","自己判定","判断理由","向上取組","断念理由","優点","優点根拠","特色点","特色点根拠","改善点","個性伸長","個性伸長根拠","理事判定","コメント","関連"};
                }
                else{
                    printItems = new String[]{"達成目標","達成率計画","達成率実績","実施状況","自己判定","判断理由","向上取組","断念理由","優点","優点根拠","特色点","特色点根拠","改善点","個性伸長","個性伸長根拠","理事判定","コメント","関連"};
                }
                for(String name: printItems){
                    item = aset.getItemByName(name);
                    if(item.isEnabled(catmode)){
                        // MCItem values are drawn as a compact floated title and value pair; all
                        // other items get a full-width title row with the value underneath.
                        if(item instanceof MCItem){
                            list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),
                                    new jp.ac.ixteria.edb.doc.HTML.Style("float", "left"),
                                    new jp.ac.ixteria.edb.doc.HTML.Style("margin-left", "0px"))
                                .add(EdbDoc.createTableRow()
                                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Left}).addText(item.getTitle()),
                                    EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, aset, paset)))
                                        ),MyHTML.BR_clear_all);
                        }
                        else{
                            list.add(EdbDoc.createTable(Attr_width_100)
                            .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(EdbDoc.createCell()
                                .add(this.createReportBodyContent(item, aset, paset),EdbDoc.Text.NewLine)
                            )));
                        }
                    }
                }
            }
            return list;
        }

    }
}
