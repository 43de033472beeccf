package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {
    
    /**
     * One table row; the cell array passed in is kept as is, so the row reads whatever that array
     * holds.
     */
    static class MMRow{
        MMCell cells[];
        MMRow(MMCell... cs){
            cells = cs;
        }
        
        /**
         * Returns one width per cell in cell order; the array length always equals the number of
         * cells in the row.
         */
        double[] makeWidthArray(){
            double w[]=new double[cells.length];
            for(int c=0;c<cells.length;c++){
                w[c] = cells[c].width;
            }
            return w;
        }
    }
    
    static class MMTable{
        String title = "";
        MMRow header = null;
        ArrayList<MMRow> contents = new ArrayList<>();
        /**
         * Body rows are appended in argument order, which is the order they are listed in
         * contents.
         */
        MMTable(String t,MMRow h,MMRow... rs){
            title = t;
            header = h;
            for(MMRow r:rs)contents.add(r);
        }
        
        double[] makeWidthArray(){
            // Column widths are taken from the header row only, so body rows whose cell count or
            // widths differ from the header are not reflected here.
            return header.makeWidthArray();
        }
    }
    
    // 達成状況判定/判断基準
    static MMTable AchievementSheet2_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"4",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("非常に優れている",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"3",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("良好",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が優れている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(2,"2",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("おおむね良好",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が相応である",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"1",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("不十分",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );
            
    // 達成状況判定/判断基準
    static MMTable AchievementSheet3_ERSI_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"3",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施し，優れた実績を上げている",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"2",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"1",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分に実施しているとはいえない",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );
    
    // 達成状況判定/判断基準
    static MMTable AchievementSheet3_Management_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"IV",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を上回って実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"III",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分に実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(2,"II",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分には実施していない",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られていない",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"I",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施しているとはいえない",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );

    // 進捗状況判定/判断基準
    static MMTable AchievementSheet_description2 = new MMTable("",new MMRow(
            new MMCell("進捗状況判定",20,1,1,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,1,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"IV",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を上回って実施している",-1)
            ),
            new MMRow(
                    new MMCell(3,"III",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を十分に実施している",-1)
            ),
            new MMRow(
                    new MMCell(2,"II",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を十分には実施していない",-1)
            ),
            new MMRow(
                    new MMCell(1,"I",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を実施していない",-1)
            )
    );
    
    /**
     * Shared constants: both are 5.
     */
    static final int GRADEs = 5;
    static final int LEVELs = 5;
    
    /**
     * このカテゴリは個性伸長の実績を含むか?
     */
    protected boolean hasIndividualityAction(C cat){
        boolean exists = false;
        // A category with no achievements answers false before its mode or sets are read.
        if(!cat.hasAchievement())return false;
        int catmode = cat.getMode();
        // Walks achievement sets from the last index down to 0, so the newest set that carries a
        // value decides the result; older sets are consulted only while newer ones have none.
        for(int a=cat.getNumberOfAchievements()-1;a>=0;a--){
            ASet aset = cat.getASet(a);
            if(aset!=null){
                MItem it = aset.getItemByName("個性伸長");
                // Sets without this item, or where it is disabled for the category's mode, are
                // skipped rather than ending the scan.
                if(it==null)continue;
                if(!it.isEnabled(catmode))continue;
                
                MValue mv = aset.getItemDisplayValue(it);
                if(mv!=null&&mv.valueIsValid())exists = true;
                // valueIsValid and isValid are separate checks: a value that only valueIsValid
                // accepts sets the flag but the scan keeps going to earlier sets, while the first
                // value isValid accepts ends the scan with whatever the flag holds by then.
                if(mv!=null&&mv.isValid())break;    // 値が書いてあればこれで終了
            }
        }
        return exists;
    }

    // 年度報告向けタイトル
    public String getYearReportTitle(MTMPStorage<C> storage,int mode,int y){
        String title = "";
        // Only mode values 8 and 64 get their own heading; any other mode, including 4, falls back
        // to the annual plan report heading.
        switch(mode){
            case 8:
                title = "特定の中期計画に依らない《特記事項》";
                break;
            case 64:
                title = "共通の観点等に対する《取組状況》";
                break;
            default:
                title = "年度計画 実績報告";
                break;
        }
        title += " "+storage.getNameOfADJYear(y);
        return title;
    }
    
    /**
     * @param withCode true: コード情報も付加する 
     */
    public String getYearReportTitle(MTMPStorage<C> storage,C cat,int y,boolean withCode){
        String title = "";
        // The category flags are tested in a fixed order, so the first flag that is true wins;
        // every branch puts the category's own year name in the brackets.
        if(cat.isIndexMeasure())        title = "共通の観点等に対する《取組状況》【"+cat.getNameOfJYear(y)+"】";
        else if(cat.isSpecialMention()) title = "特定の中期計画に依らない《特記事項》【"+cat.getNameOfJYear(y)+"】";
        else if(cat.isDivision())       title = "部局等取組状況【"+cat.getNameOfJYear(y)+"】";
        else                            title = "年度計画【"+cat.getNameOfJYear(y)+"】実績報告";
        if(withCode){
            title += "(計画コード: "+cat.getCodeName();
            // The division name is added only for divisioned categories and sits inside the same
            // brackets as the plan code.
            if(cat.isDivisioned())title += "; "+cat.getDivisionName();
            title += ")";
        }
        return title;
    }
    
    // 中期計画進捗の出力向けタイトル
    public String getOutputTitle(MTMPStorage<C> storage,int mode,int years){
        String title = "";
        // Uses += where the other branches assign; both give the same result because title starts
        // empty.
        if(mode == 64)title += "共通の観点等に対する《取組状況》";
        else if(mode == 8)title = "特定の中期計画に依らない《特記事項》";
        else if(mode == 4)title = "部局等取組状況";
        else title = "中期計画進捗状況";
        // The period label comes from years-1, so years is a count and the label names its last
        // year; with years = 3 it asks for the label of year index 2.
        title += "【"+storage.getNameOfUntilYear(years-1)+"】";
        return title;
    }
    
    // 中期計画進捗の出力向けタイトル
    public String getOutputTitle(MTMPStorage<C> storage,C cat,int years){
        String title = "";
        // The category's own flags pick the title here, checked in this order, so a category with
        // more than one flag set gets the first matching title.
        if( cat.isIndexMeasure())title += "共通の観点等に対する《取組状況》";
        else if(cat.isSpecialMention())title = "特定の中期計画に依らない《特記事項》";
        else if(cat.isDivision())title = "部局等取組状況";
        else title = "中期計画進捗状況";
        // Same rule as the mode-based overload: years is a count and years-1 is the last year it
        // covers.
        title += "【"+cat.getNameOfUntilYear(years-1)+"】";
        title += "(計画コード: "+cat.getCodeName();
        if(cat.isDivisioned())title += "; "+cat.getDivisionName();
        title += ")";
        return title;
    }
}
