package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbPrint ep;
    int mtmpVersion;

    public static class XLS<C extends Category> extends MMPrinter<C> {

        @Override
        public boolean printASummaryPrefix( int achievement, MMPrinter.Config config ) {
            return false;
        }
        
        @Override
        public boolean printASummary( int achievement, MMPrinter.Config config ) {

            MTMPStorage<C> storage = editor.getStorage();
            try {

				// Without divisions the mask 1|2|8|16|32|64 = 123 leaves out the 4 bit that 127
				// includes, so the progress total matches the categories actually walked.
				editor.editorProgressReset( editor.getMaster().getNumberOfCategories( config.withDivision ? 127 : (1|2|8|16|32|64) ) );
                int no = 0;
                for( C cat : editor.getMaster().getTopCategories() ) {
					editor.editorProgressIncrement();
					if( !config.toBePrinted( cat ) ) { continue; }
                    // A page break goes before every printed top category except the first.
                    // Filtered categories never reach the counter.
                    if( no++ > 0 ) newPage( true );
                    MItem item = cat.getItemByName( "中期目標" );
                    setPageTitle( getText( cat.getItemDisplayValue( item ) ) );
					ArrayList<EdbDoc.Content> list = createASummary(
                        "中期計画達成状況サマリ【" + cat.getNameOfJAchievement(achievement) + "】", cat, achievement, null, new Maintainer( storage ), config );
                    for( EdbDoc.Content c : list ) {
                        ep.print( c );
                    }

                }

				// The progress counter is reset again once every category has been printed.
				editor.editorProgressReset( editor.getMaster().getNumberOfCategories( config.withDivision ? 127 : (1|2|8|16|32|64) ) );

                return true;

            } catch( UTLFException ex ) {
                edb.trace( ex );
            }

            return false;

        }

        /**
         * Builds table rows for cat and its subtree. row is a row opened by an ancestor and not
         * yet added. The caller must drop its own reference once a child has completed that row.
         */
        private ArrayList<EdbDoc.Content> createASummary(
                String title, C cat, int achievement, EdbDoc.Container row,
                Maintainer maintainers, Config config ) {
            ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
            if( !config.toBePrinted( cat ) ) { return list; }
            // Content is loaded before any item value is read.
            cat.retrieveContent();
            cat.getCategoryClass();
            // Full-width cells span the two leading columns (中期目標, 中期計画) plus one per selected
            // item, so three selected items give 2 + 3 = 5 columns. The header row below must
            // produce exactly that many columns for the spanning cells to line up.
            int fullcolsize = ( 2 + config.s_items.size() );
            int y = a2y(achievement);
            YSet yset = cat.getYSet( y );
            // Without a year set, or an achievement set, for this period, the whole subtree is
            // omitted.
            if( yset != null ) {
                ASet aset = cat.getASet( achievement );
                if( aset != null ) {
                    // A category void for this year gets no row of its own, but its children and
                    // divisions are still visited below.
                    if( !cat.yearIsVoid( y ) ) {
                        if( cat.parent == null ) {
                            // 中期計画大項目の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            row.add( this.createHead( "中期目標", cat.getItemByName( "中期目標" ).getWidth() ) );
                            row.add( this.createHead( "中期計画", cat.getItemByName( "中期計画" ).getWidth() ) );
                            if( config.isSelectedItem( "計画コード" ) ) row.add( this.createHead( "計画コード", 10 ) );
                            for( MItem mi : yset.getItems() ) {
                                String n = mi.getName();
                                // 達成状況 is skipped in both item loops because it gets its own fixed
                                // column after 担当者. The data cells follow the same order: 計画コード,
                                // year items, achievement items, 担当者, 達成状況, WRITER, READER, 更新.
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem(n) )
                                        row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                                }
                            }
                            for( MItem mi : aset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem(n) )
                                        row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                                }
                            }
                            if( config.isSelectedItem( "担当者" ) ) row.add( this.createHead( "担当者", 24 ) );
                            if( config.isSelectedItem( "達成状況" ) ) row.add( this.createHead( "達成状況", 10 ) );
                            if( config.isSelectedItem( "WRITER" ) ) row.add( this.createHead( "WRITER", 64 ) );
                            if( config.isSelectedItem( "READER" ) ) row.add( this.createHead( "READER", 64 ) );
                            if( config.isSelectedItem( "更新" ) ) row.add( this.createHead( "更新", 24 ) );
                            list.add( row );
                            list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                        title + "　：　" + this.getText( cat.getItemDisplayValue(cat.getItemByName("中期目標")) ) ) ) );
                            row = null;
                        } else if( cat.isCommonView() ) {
                            // 共通視点の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                            cat.getItemDisplayValue(cat.getItemByName("共通観点")) ) ) );
                        } else if( cat.isIndex() ) {
                            // 指標　の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                            row.add( this.createCell( mv ) );
                        } else if( !cat.isYearly() ) {
                            // 中期計画項目の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                            if( mv.isNumbered() ) {
                                row.add( this.createCell( fullcolsize, mv ) );
                            } else {
                                int degradedness = 0;
                                // The cell-style level is computed only when 達成状況 is printed.
                                // Otherwise every cell uses style "0".
                                if( config.isSelectedItem( "達成状況" ) ) {
                                    degradedness = getLevel( cat, aset );
                                }
                                row.add( this.createCell( mv ) );
                            }
                        } else {
                            // 中期計画の場合
                            int degradedness = 0;
                            if( config.isSelectedItem( "達成状況" ) ) {
                                degradedness = getLevel( cat, aset );
                            }
                            // A child that starts its own row puts a blank cell in the 中期目標 column
                            // so its later cells stay under the right headers.
                            if( row == null ) {
                                row = EdbDoc.createTableRow();
                                row.add( EdbDoc.BlankCell );
                            }
                            if( cat.isPlan() ) {
                                EdbDoc.Container cell = EdbDoc.createCell();
                                // Only the outermost plan in a chain of plans shows the 中期計画 text.
                                // A nested plan still adds an empty cell to keep the column count.
                                if( cat.parent.isPlan() == false )
                                    cell.add( myXLS.attribute_CellStyle( ""+ degradedness ) ).addText( getText( cat.getItemDisplayValue(cat.getItemByName("中期計画"),y) ) );
                                row.add( cell );
                            } else if( cat.isSpecialMention() || cat.isIndexMeasure() ) {
                                row.add( this.createCell( cat.getKindName() ) );
                            } else {
                                if( config.isSelectedItem( "年度計画" ) ) {
                                    row.add( EdbDoc.BlankCell );
                                } else {
                                    row.add( this.createCell( "(" + cat.getDivisionName() + ")" ) );
                                }
                            }
                            if( config.isSelectedItem( "計画コード" ) ) row.add( this.createCell( cat.getCodeName(),degradedness ) );
                            for( MItem mi : yset.getItems() ) {
                                String n = mi.getName();
                                // This skip must match the header loop. Otherwise 達成状況 would
                                // appear twice and shift every later column.
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem( n ) ) {
                                        row.add( this.createCell( yset.getItemDisplayValue(yset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                            for( MItem mi : aset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem( n ) ) {
                                        row.add( this.createCell( aset.getItemDisplayValue(aset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                            if( config.isSelectedItem( "担当者" ) ) {
								MItem it = cat.getItemByName( "担当者" );
								EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
								int idx = 0;
								// One line per person, with the first marked ○ and the rest ・.
								for( UString uo : cat.dict.getObjectList( UString.class, it.getPath() ) ) {
									if( idx > 0 ) cell.add( EdbDoc.RawText.NewLine );
									cell.addText( (idx == 0 ? "○":"・")+ " " + uo.getText() );
									idx++;
								}
                                row.add( cell );
							}
                            if( config.isSelectedItem( "達成状況" ) ) row.add( this.createCell(
                                    aset.getItemDisplayValue(aset.getItemByName("達成状況")), degradedness ) );
                            if( config.isSelectedItem( "WRITER" ) ) {
                                List<UReference> writers = cat.getWriters( maintainers, false );
                                EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                                int idx = 0;
                                for( UReference ur : writers ) {
									// A full-width comma goes before every name except the first.
									cell.add( new EdbDoc.RawText((idx++ > 0)? "，" : "") );
                                    cell.addText( getCaption( ur ).getMain() );
                                }
                                row.add( cell );
                            }
                            if( config.isSelectedItem( "READER" ) ) {
                                List<UReference> writers = new ArrayList<UReference>();
                                if( config.isSelectedItem( "WRITER" ) ) {
                                    writers = cat.getWriters( maintainers, false );
                                }
                                cat.getReaders( maintainers, false );
                                EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                                cell.addText( "全担当者" );
                                row.add( cell );
                            }
                            if( config.isSelectedItem( "更新" ) ) row.add( this.createCell( this.dateTime2LastUpdateDate( cat.getLastUpdateA(achievement) ), degradedness ) );
                            list.add( row );
                            row = null;
                        }
                    }
                    // 年度計画項目の時、
                    if( cat.isPlan() ) {
                        if( row != null ) { list.add( row ); }
                        row = null;
                    }
                    // 中期計画の「年度計画項目」
                    for( C c : Category.getChildren(cat) ) {
						if( !config.toBePrinted( c ) ) continue;
                        list.addAll( this.createASummary( title, c, achievement, row, maintainers, config ) );
                        if( !c.yearIsVoid( y ) ) {
                            row = null;
                        }
                    }
                    // 中期計画の「部局等の計画」
                    for( C c : Category.getDivisions(cat) ) {
						if( !config.toBePrinted( c ) ) continue;
                        list.addAll( this.createASummary( title, c, achievement, row, maintainers, config ) );
                        row = null;
                    }
                }
            }
            return list;
        }

        /**
         * The person is looked up by the number captured from "EID=(\d+)" in the reference's local
         * id. If the lookup fails or throws, the caption falls back to the reference text.
         */
        EdbCaption getCaption( UReference ur ) {
            try {
                EdbPerson p = edb.getPerson(
                        new EdbEID(
                        TextUtility.textToInteger(
                        ur.toUTLFId().getLocalId("EID=(\\d+)",1) ) ) );
                if( p != null ) {
                    return p.getCaption(67);
                }
            } catch( UTLFException ex ) {}
            EdbCaption cap = new EdbCaption();
            cap.concatenate( ur.getText() );
            return cap;
        }

		@Override
		public boolean printCharger() {

            MTMPStorage<C> storage = editor.getStorage();
			// Only these four columns are printed, besides the two fixed leading ones.
			Set<String> printItems = new HashSet<String>(
				Arrays.asList( new String[]{
						"計画コード", "担当者", "WRITER", "READER"
					} ) );
            try {

                int no = 0;
                // The charger list always uses the present period's year set.
                int y = getPresentYth( editor.getMaster() );

                for( C cat : editor.getMaster().getTopCategories() ) {
                    // Unlike the achievement summary, every top category counts here, because
                    // filtering happens inside createYSummary.
                    if( no++ > 0 ) newPage( true );
                    MItem item = cat.getItemByName( "中期目標" );
                    this.setPageTitle( getText( cat.getItemDisplayValue( item ) ) );
					ArrayList<EdbDoc.Content> list = createYSummary(
                        "中期目標・中期計画 担当者一覧", cat, y, null, new Maintainer( storage ),
							new Config( 127, printItems, true, null ) );
                    for( EdbDoc.Content c : list ) {
                        ep.print( c );
                    }

                }

                return true;

            } catch( UTLFException ex ) {
                edb.trace( ex );
            }

            return false;
		}


        /**
         * This has the same row-threading rules as createASummary but works on the year set alone.
         * It also walks special mentions and common views after divisions.
         */
        private ArrayList<EdbDoc.Content> createYSummary( String title, C cat, int y, EdbDoc.Container row, Maintainer maintainers, Config config ) {
            ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
			if( !config.toBePrinted( cat ) ) { return list; }
            cat.retrieveContent();
            cat.getCategoryClass();
            int fullcolsize = ( 2 + config.s_items.size() );
            YSet yset = cat.getYSet( y );
            if( yset != null ) {
                if( !cat.yearIsVoid( y ) ) {
                    if( cat.parent == null ) {
                        // 中期計画大項目の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        row.add( this.createHead( "中期目標", cat.getItemByName( "中期目標" ).getWidth() ) );
                        row.add( this.createHead( "中期計画", cat.getItemByName( "中期計画" ).getWidth() ) );
                        if( config.isSelectedItem( "計画コード" ) ) row.add( this.createHead( "計画コード", 10 ) );
                        // In the yearly summary, 年度計画 takes the column right after 計画コード and is
                        // excluded from the item loop below. The data branch keeps the same order.
                        if( config.isSelectedItem( "年度計画" ) ) row.add( this.createHead( yset.getItemByName( "年度計画" ).getTitle(), yset.getItemByName( "年度計画" ).getWidth() ) );
                        for( MItem mi : yset.getItems() ) {
                            String n = mi.getName();
							if( !"年度計画".equals(n) && config.isSelectedItem( n ) ) {
                                row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                            }
                        }
                        if( config.isSelectedItem( "担当者" ) ) row.add( this.createHead( "担当者", 24 ) );
                        if( config.isSelectedItem( "WRITER" ) ) row.add( this.createHead( "WRITER", 64 ) );
                        if( config.isSelectedItem( "READER" ) ) row.add( this.createHead( "READER", 64 ) );
                        if( config.isSelectedItem( "更新" ) ) row.add( this.createHead( "更新", 24 ) );
                        list.add( row );
                        list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                    title + "　：　" + this.getText( cat.getItemDisplayValue( cat.getItemByName("中期目標") ) ) ) ) );

                        row = null;
                    } else if( cat.isCommonView() ) {
                        // 共通視点の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                        cat.getItemDisplayValue(cat.getItemByName("共通観点")) ) ) );
                    } else if( cat.isIndex() ) {
                        // 指標　の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                        row.add( this.createCell( mv ) );
                    } else if( !cat.isYearly() ) {
                        // 中期計画項目の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                        if( mv.isNumbered() ) {
                            row.add( this.createCell( fullcolsize, mv ) );
                        } else {
                            int degradedness = 0;
                            if( config.isSelectedItem( "進捗状況" ) || config.isSelectedItem( "役員判定" ) ) {
                                degradedness = getGrade( cat, yset );
                            }
                            row.add( this.createCell( mv ) );
                        }
                    } else {
                        // 中期計画の場合
                        int degradedness = 0;
                        if( config.isSelectedItem( "進捗状況" ) || config.isSelectedItem( "役員判定" ) ) {
                            degradedness = getGrade( cat, yset );
                        }
                        if( row == null ) {
                            row = EdbDoc.createTableRow();
                            row.add( EdbDoc.BlankCell );
                        }
                        if( cat.isPlan() ) {
                            EdbDoc.Container cell = EdbDoc.createCell();
                            if( cat.parent.isPlan() == false )
                                cell.add( myXLS.attribute_CellStyle( ""+ degradedness ) ).addText( getText( cat.getItemDisplayValue(cat.getItemByName("中期計画"),y) ) );
                            row.add( cell );
                        } else if( cat.isSpecialMention() || cat.isIndexMeasure() ) {
                            row.add( this.createCell( cat.getKindName() ) );
                        } else {
                            if( config.isSelectedItem( "年度計画" ) ) {
                                row.add( EdbDoc.BlankCell );
                            } else {
                                row.add( this.createCell( "(" + cat.getDivisionName() + ")" ) );
                            }
                        }
                        if( config.isSelectedItem( "計画コード" ) ) row.add( this.createCell( cat.getCodeName(),degradedness ) );
                        if( config.isSelectedItem( "年度計画" ) ) {
                            if( cat.isPlan() ) {
                                row.add( this.createCell( yset.getItemDisplayValue(
                                                yset.getItemByName("年度計画")),degradedness ) );
                            } else {
                                // A non-plan category has no year plan of its own, so the 年度計画
                                // column shows its division name. That is why the second column
                                // above is left blank when 年度計画 is selected.
                                row.add( this.createCell( "(" + cat.getDivisionName() + ")" , degradedness ) );
                            }
                        }
                        for( MItem mi : yset.getItems() ) {
                            String n = mi.getName();
                            if( !"年度計画".equals(n) ) {
								if( config.isSelectedItem( n ) ) {
									// When 役員判定 is not a column of its own, from version 3 on and
									// outside drafts, the board decision is folded into the 進捗状況
									// cell. Values A and B give "A（自己判定）", a newline, then
									// "B（役員会判定）". If the board value is not valid, only the self
									// value is shown.
									if( n.equals("進捗状況") &&
                                        !config.isSelectedItem( "役員判定" ) &&
                                        mtmpVersion >= 3 &&
                                        !yset.isDraft() ) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append( yset.getItemDisplayValue(
                                                yset.getItemByName(n) ).toString() );
                                        MValue mv = yset.getItemDisplayValue(
                                                yset.getItemByName("役員判定") );
                                        if( mv.isValid() ) {
                                            sb.append("（自己判定）").append("\n");
                                            sb.append( mv.toString() );
                                            sb.append("（役員会判定）");
                                        }
                                        row.add( this.createCell( sb.toString(), degradedness ) );
                                    } else {
                                        row.add( this.createCell( yset.getItemDisplayValue(
                                                        yset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                        }
                        if( config.isSelectedItem( "担当者" ) ) {
                            MItem it = cat.getItemByName( "担当者" );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            int idx = 0;
                            for( UString uo : cat.dict.getObjectList( UString.class, it.getPath() ) ) {
                                if( idx > 0 ) cell.add( EdbDoc.RawText.NewLine );
                                cell.addText( (idx == 0 ? "○":"・")+ " " + uo.getText() );
                                idx++;
                            }
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "WRITER" ) ) {
                            List<UReference> writers = cat.getWriters( maintainers, false );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            int idx = 0;
                            for( UReference ur : writers ) {
								cell.add( new EdbDoc.RawText((idx++ > 0)? "，" : "") );
                                cell.addText( getCaption( ur ).getMain() );
                            }
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "READER" ) ) {
                            List<UReference> writers = new ArrayList<UReference>();
                            if( config.isSelectedItem( "WRITER" ) ) {
                                writers = cat.getWriters( maintainers, false );
                            }
                            cat.getReaders( maintainers, false );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            cell.addText( "全担当者" );
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "更新" ) ) row.add( this.createCell( this.dateTime2LastUpdateDate( cat.getLastUpdateY(y) ), degradedness ) );
                        list.add( row );
                        row = null;
                    }
                }
                // 年度計画項目の時、
                if( cat.isPlan() ) {
                    if( row != null ) { list.add( row ); }
                    row = null;
                }
                // 中期計画の「年度計画項目」
                for( C c : Category.getChildren(cat) ) {
					if( !config.toBePrinted( c ) ) continue;
                    list.addAll( this.createYSummary( title, c, y, row, maintainers, config ) );
                    if( !c.yearIsVoid( y ) ) {
                        row = null;
                    }
                }
                // 中期計画の「部局等の計画」
                for( C c : Category.getDivisions(cat) ) {
					if( !config.toBePrinted( c ) ) continue;
                    list.addAll( this.createYSummary( title, c, y, row, maintainers, config ) );
                    row = null;
                }
                // 中期計画の「特に取り組む項目」
                for( C s : Category.getSpecialMentions(cat) ) {
                    list.addAll( this.createYSummary( title, s, y, row, maintainers, config ) );
                    row = null;
                }
                // 中期計画の「共通」
                for( C s : Category.getCommonViews(cat) ) {
                    list.addAll( this.createYSummary( title, s, y, row, maintainers, config ) );
                    row = null;
                }
            }
            return list;
        }
        
        private MyXLS myXLS;
        
    }

}
