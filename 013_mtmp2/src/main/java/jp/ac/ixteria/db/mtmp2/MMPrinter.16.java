package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.TreeSet;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {
    
    MTMPEditorInf<C> editor;
    
    static public class DOCX<C extends Category> extends MMPrinter<C> {
        
        /**
         * Builds two rows, the item title above its display value; the name must match an item in
         * the set.
         */
        private EdbDoc.Container createYearReport_item2(MSet mset, String name, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2) {
            MItem item = mset.getItemByName(name);
            return new EdbDoc.Container(
                    EdbDoc.createTableRow().
                            add(createCell(item.getTitle(), align1, bgc1)),
                    EdbDoc.createTableRow().
                            add(createCell(getText(mset.getItemDisplayValue(item)), align2, bgc2))
            );
        }
        
        /**
         * Same layout as the overload above, but the value cell holds prebuilt content instead of
         * the item's display text.
         */
        private EdbDoc.Container createYearReport_item2(MSet mset, String name, EdbDoc.Container value, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2) {
            MItem item = mset.getItemByName(name);
            return new EdbDoc.Container(
                    EdbDoc.createTableRow().
                            add(createCell(item.getTitle(), align1, bgc1)),
                    EdbDoc.createTableRow().
                            add(createCell(align2, bgc2).add(value))
            );
        }
        
        /**
         * Builds one row holding the item title and a cell for year y.
         */
        private EdbDoc.Container createYearReport_type73archive(C cat, String name, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2, final int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            final MItem item = cat.getItemByName(name);
            container.add(createCell(align1, bgc1).addText(item.getTitle()));
            // The registration link comes first and the viewing link second; each shows its URL as
            // text and also links to it.
            EdbDoc.Container cell = createCell(align2, bgc2).add(
                    new EdbDoc.Text("登録用》 "),
                    new EdbDoc.Text(cat.getType73ResourceURL(y, true)).
                            linkTo(cat.getType73ResourceURL(y, true)),
                    EdbDoc.Text.NewLine,
                    new EdbDoc.Text("閲覧用》 "),
                    new EdbDoc.Text(cat.getType73ResourceURL(y, false)).
                            linkTo(cat.getType73ResourceURL(y, false))
            );
            // list the stored documents in sorted order
            for (String d : new TreeSet<String>(
                    editor.getStorage().getListOfDocuments(
                            cat.getType73ResourcePath(y, true)))) {
                // Each document name goes on its own line, indented with two full-width spaces,
                // below the two links.
                cell.addText("\n　　" + d);
            }
            container.add(cell);
            return container;
        }
    }
}
