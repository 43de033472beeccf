/*
 * Wraps a UTLF dictionary that describes a Scopus subject area and reads its ID, name, code and
 * linked subject from fixed paths. The ID and Subject paths hold UTLF references, which the shared
 * id handlers turn into typed Logistics ids. retrieve keeps one handler per id in a process-wide
 * synchronized map, so repeated lookups reuse the first resolution.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * Scopusの「分科」のUTLF表現を扱う。
 *
 */
public class SubjectArea extends Logistics.UTLFHandler {
    public static final Scopus.SubjectAreaIdHandler idHandler = new Scopus.SubjectAreaIdHandler();
    /**
     * 識別子
     */
    public static final UPath Path_ID = new UPath("ID");
    /**
     * 名称
     */
    public static final UPath Path_Name = new UPath("Name");
    /**
     * 分科コード
     */
    public static final UPath Path_Code = new UPath("Code");
    /**
     * 学問分野(UTLF references to {@link Subject})。
     */
    public static final UPath Path_Subject = new UPath("Subject");

    public SubjectArea(UDict d, PrintWriter err) {
        super(d, err);
    }

    public SubjectArea(UTLF u, PrintWriter err) {
        super(u, err);
    }

    /**
     * Returns null when the ID path holds no reference and also when the id handler rejects it; in
     * the second case the exception is only printed to standard error.
     */
    public Logistics.Id<SubjectArea> getId() {
        UReference uo = uh_dict.getNodeObject(UReference.class, Path_ID);
        try {
            return uo != null ? idHandler.createId(uo) : null;
        } catch (UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    /**
     * dv is passed to getText as the default for the Name entry.
     */
    public String getName(String dv) {
        return uh_dict.getText(Path_Name, dv);
    }

    public String getCode(String dv) {
        return uh_dict.getText(Path_Code, dv);
    }

    /**
     * Follows the same rules as getId, but builds the id with Subject's handler, so the reference
     * must name a Subject.
     */
    public Logistics.Id<Subject> getSubjectId() {
        UReference uo = uh_dict.getNodeObject(UReference.class, Path_Subject);
        try {
            return uo != null ? Subject.idHandler.createId(uo) : null;
        } catch (UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    /**
     * Holds every resolved handler by id, including a null from a failed resolve, so a later call
     * with the same id returns the stored value without resolving again.
     */
    private static Map<Logistics.Id<SubjectArea>, SubjectArea> m_id2area = Collections.synchronizedMap(new HashMap<>());

    public static SubjectArea retrieve(Logistics.Id<SubjectArea> id) {
        SubjectArea area = null;
        if (m_id2area.containsKey(id)) {
            area = m_id2area.get(id);
        } else {
            m_id2area.put(id, area = idHandler.resolveAndCreateUTLFHandler(id, null));
        }
        return area;
    }
}
