/*
 * Wraps a UTLF dictionary for a Scopus subject area and reads its ID, Name, Code and Subject
 * entries through fixed UPath keys. Reference entries become typed ids through the matching id
 * handler. The static retrieve method resolves an id into a SubjectArea once and keeps the result
 * in a shared map.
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

public class SubjectArea extends Logistics.UTLFHandler
{
    public static final Scopus.SubjectAreaIdHandler idHandler = new Scopus.SubjectAreaIdHandler();
    /**
     * Returns null both when the ID entry is absent or not a reference and when id creation
     * throws; the exception goes to standard error, not to the err writer.
     */
    public Logistics.Id<Scopus.SubjectAreaIdHandler> getId() {
        UReference uo = uh_dict.getNodeObject(UReference.class,Path_ID);
        try {
            return uo != null ? idHandler.createId(uo) : null;
        } catch(UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }
    public static final UPath Path_ID = new UPath("ID");
    public static final UPath Path_Name = new UPath("Name");
    public static final UPath Path_Code = new UPath("Code");
    public static final UPath Path_Subject = new UPath("Subject");

    public SubjectArea(UDict d,PrintWriter err) {
        super(d,err);
    }
    public SubjectArea(UTLF u,PrintWriter err) {
        super(u,err);
    }
    public String getName(String dv) {
        return uh_dict.getText(Path_Name,dv);
    }
    public String getCode(String dv) {
        return uh_dict.getText(Path_Code,dv);
    }
    /**
     * Same pattern as getId, but builds the id with Subject's handler, so it points at a Subject
     * record.
     */
    public Logistics.Id<Scopus.SubjectIdHandler> getSubjectId() {
        UReference uo = uh_dict.getNodeObject(UReference.class,Path_Subject);
        try {
            return uo != null ? Subject.idHandler.createId(uo) : null;
        } catch(UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    // cache of resolved subject areas (failed lookups are cached as null too)
    private static Map<Logistics.Id<Scopus.SubjectAreaIdHandler>,SubjectArea> m_id2area = Collections.synchronizedMap(new HashMap<>());
    public static SubjectArea retrieve(Logistics.Id<Scopus.SubjectAreaIdHandler> id) {
        SubjectArea area = null;
        // containsKey is checked instead of testing get for null, so an id whose resolution gave
        // null is not resolved again.
        if(m_id2area.containsKey(id))
            area = m_id2area.get(id);
        else
            m_id2area.put(id,area = idHandler.resolveAndCreateUTLFHandler(id,null));
        return area;
    }
}
