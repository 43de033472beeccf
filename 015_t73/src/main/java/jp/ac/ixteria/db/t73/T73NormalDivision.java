/*
 * Represents a configured division whose content is mirrored into the common division's area.
 * makeDivisionList builds instances from the settings rows keyed by the CN_ column names, and
 * makeDivisionSheet writes the same seven columns to a spreadsheet in the same order.
 * toBeAggregated walks up parent folders to decide whether a file lies under one of this
 * division's aggregation folders. aggregateToCommonFolder maps a file to the matching path under
 * the common division's web home, registering replicas and queueing processing there.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class T73NormalDivision extends T73Division {

    /**
     * Column keys shared by the settings reader and the sheet writer; renaming one changes both
     * the expected input key and the produced header.
     */
    static final String CN_id = "ID";
    static final String CN_name = "NAME";
    static final String CN_officialName = "正式名称";
    static final String CN_situation = "状況";
    static final String CN_upperId = "上位";
    static final String CN_createFolder = "フォルダ作成";
    static final String CN_hasAggregationFolder = "集積フォルダ";

    @Override
    public boolean isNormalDivision() { return true; }

    @Override
    public boolean isCommonDivision() { return false; }

    public T73NormalDivision(
            String id,
            String name,
            String officialName,
            String situation,
            String upperId,
            T73Boolean creation,
            T73Boolean hasAggregationFolder
    ) {
        super(id, name, officialName, situation, upperId, creation, hasAggregationFolder);
    }

    /**
     * Prefixes a name with this division's folder name in parentheses: folder name A and base name
     * report.pdf give (A)-report.pdf.
     */
    private String toAggregatedName(String baseName) {
        return "(" + getFolderName() + ")-" + baseName;
    }

    /**
     * 指定したファイルは，本部局が親となる集積フォルダに含まれるか？
     */
    @Override
    boolean toBeAggregated(T73File file) {
        // Returns false for every file when the normalDivision flag is off.
        if (!normalDivision) {
            return false;
        }

        final String name = file.getName();
        if (!TextUtility.textIsValid(name)) { return false; }
        // A hidden name (leading dot) anywhere on the path ends the upward walk with false, even
        // if an aggregation folder lies above it.
        if (name.startsWith(".")) { return false; }
        if (isAggregationFolder(file)) { return true; }
        T73File pFile = file.getParentT73File();
        // Recurses until an aggregation folder is found or a parent is missing or invalid.
        if (pFile != null && pFile.isValid()) {
            return toBeAggregated(pFile);
        }
        return false;
    }

    /**
     * 指定したファイル/フォルダを共通部局のフォルダへ集積する．
     */
    @Override
    void aggregateToCommonFolder(T73Realm.ProcessElement pe) {
        final T73File file = pe.file;
        final T73User.UID uid = pe.uid;
        if (!normalDivision) {
            return;
        }

        final String name = file.getName();
        if (!TextUtility.textIsValid(name)) { return; }
        if (name.startsWith(".")) { return; }
        // The @ rule applies only to regular files; folders and removed paths with such names
        // still pass.
        if (file.isFile() && name.startsWith("@")) { return; } // @で始まるファイルは除外．

        final T73CommonDivision commonDiv = manager.getCommonDivision();
        // The file's local path is appended to the common division's web home, so the destination
        // keeps the source's relative layout.
        final String lfn = webToLocalPath(file);
        T73File dst = commonDiv.webInHome.concatenate(lfn);
        String aname = dst.getName();

        // A removed file would have used the prefixed name and a removed folder the plain one, and
        // which it was is no longer known, so both candidate destinations are queued.
        if (!file.exists()) { // REMOVE
            commonDiv.addProcessQueue(
                    dst.replaceName(aname),
                    uid
            );
            commonDiv.addProcessQueue(
                    dst.replaceName(toAggregatedName(aname)),
                    uid
            );
        } else if (file.isFile()) { // FILE
            // Files always land under the prefixed name and are replicated without the folder
            // flag.
            aname = toAggregatedName(aname);
            dst = dst.replaceName(aname);

            commonDiv.registerReplicated(
                    file,
                    dst,
                    webInHome,
                    false
            );

            commonDiv.addProcessQueue(
                    dst,
                    uid
            );
        } else if (file.isDirectory()) { // FOLDER
            dst = dst.replaceName(aname);

            // A destination that already is a common-division aggregation folder is not replicated
            // over, but it is still queued.
            if (!commonDiv.isAggregationFolder(dst)) {
                commonDiv.registerReplicated(
                        file,
                        dst,
                        webInHome,
                        true
                );
            }

            commonDiv.addProcessQueue(
                    dst,
                    uid
            );
        } else { // neither file nor folder
            // Paths that exist but are neither file nor folder are handled under both names:
            // plain, replicated unless it is an aggregation folder, and prefixed, always
            // replicated; each is queued.
            dst = dst.replaceName(aname);

            if (!commonDiv.isAggregationFolder(dst)) {
                commonDiv.registerReplicated(
                        file,
                        dst,
                        webInHome,
                        false
                );
            }

            commonDiv.addProcessQueue(
                    dst,
                    uid
            );

            aname = toAggregatedName(aname);
            dst = dst.replaceName(aname);

            {
                commonDiv.registerReplicated(
                        file,
                        dst,
                        webInHome,
                        false
                );
            }

            commonDiv.addProcessQueue(
                    dst,
                    uid
            );

        }

    }

    /**
     * Non-dict entries are skipped. Missing keys become empty strings and both flags are parsed
     * from text, so each dict entry yields a division even without an ID.
     */
    public static List<T73NormalDivision> makeDivisionList(UArray oarray) {
        final List<T73NormalDivision> list = new ArrayList<>();
        for (final UObject uo : oarray) {
            if (!uo.isDict()) { continue; }
            final UDict odict = uo.asDict();
            final String id = odict.getText(CN_id, "");
            final String name = odict.getText(CN_name, "");
            final String officialName = odict.getText(CN_officialName, "");
            final String situation = odict.getText(CN_situation, "");
            final String upper = odict.getText(CN_upperId, "");
            final T73Boolean create = T73Boolean.parse(odict.getText(CN_createFolder, ""));
            final T73Boolean aggr = T73Boolean.parse(odict.getText(CN_hasAggregationFolder, ""));
            final T73NormalDivision t73o = new T73NormalDivision(id, name, officialName, situation, upper, create, aggr);
            list.add(t73o);
        }
        return list;
    }

    public static void makeDivisionSheet(
            T73Workbook book,
            Sheet sheet,
            List<T73NormalDivision> realms
    ) {
        final String[] header
                = {
                    CN_id,
                    CN_name,
                    CN_officialName,
                    CN_situation,
                    CN_upperId,
                    CN_createFolder,
                    CN_hasAggregationFolder
                };
        // Each data row writes its seven cells in the header's order, so the two must change
        // together.
        book.setDefaultColumnStyle(sheet, header.length);

        {
            // Row 0 holds the header, and division rows follow from row 1 in list order.
            int rows = 0;
            book.createHeader(sheet, rows++, header);

            for (final T73NormalDivision r : realms) {
                final Row row1 = book.createRow(sheet, rows++);
                int cols = 0;
                book.createStringCell(row1, cols++, r.getID());
                book.createStringCell(row1, cols++, r.getName());
                book.createStringCell(row1, cols++, r.getOfficialName());
                book.createStringCell(row1, cols++, r.getSituation());
                book.createStringCell(row1, cols++, r.getUpperID());
                book.createStringCell(row1, cols++, r.getCreation().toString());
                book.createStringCell(row1, cols++, r.getHasAggregationFolder().toString());
            }
        }

        // Sizing and the filter are applied after all rows are written, so they cover the data.
        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }
}
