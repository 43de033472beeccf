/*
 * Wraps one ASJC subject area record and reads its ID reference, name, code and parent subject
 * reference. A static, synchronized map caches resolved areas by id so that subjects sharing an
 * area reuse one handler.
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

public class ASJCSubjectArea extends Logistics.UTLFHandler {
	public static final Scopus.ASJCSubjectAreaIdHandler idHandler;

	public static final UPath Path_ID = new UPath("ID");
	public static final UPath Path_Name = new UPath("Name");
	public static final UPath Path_Code = new UPath("Code");
	public static final UPath Path_Subject = new UPath("Subject");

	static {
		idHandler = new Scopus.ASJCSubjectAreaIdHandler();
	}

	public ASJCSubjectArea(UDict d, PrintWriter err) {
		super(d, err);
	}

	public ASJCSubjectArea(UTLF u, PrintWriter err) {
		super(u, err);
	}

	/**
	 * Null when the ID reference is absent or fails to convert; the error is printed.
	 */
	public Scopus.ASJCSubjectAreaId getId() {
		UReference uo = uh_dict.getNodeObject(UReference.class, Path_ID);
		try {
			return uo != null ? new Scopus.ASJCSubjectAreaId(uo.toUTLFId()) : null;
		}catch(UTLFException ex){
			System.err.println(ex);
			return null;
		}
	}

	public String getName(String dv) { return uh_dict.getText(Path_Name, dv); }
	public String getCode(String dv) { return uh_dict.getText(Path_Code, dv); }

	/**
	 * Reads the parent subject reference the same way as getId, with the same null results.
	 */
	public Scopus.ASJCSubjectId getSubjectId(){
		UReference uo = uh_dict.getNodeObject(UReference.class, Path_Subject);
		try {
			return uo != null ? new Scopus.ASJCSubjectId(uo.toUTLFId()) : null;
		}catch(UTLFException ex){
			System.err.println(ex);
			return null;
		}
	}

	// statics
	private static Map<Scopus.ASJCSubjectAreaId,ASJCSubjectArea> m_id2area;
	static {
		// Wrapped with synchronizedMap so that single get, put and containsKey calls can run from
		// several threads.
		m_id2area = Collections.synchronizedMap(new HashMap<Scopus.ASJCSubjectAreaId,ASJCSubjectArea>());
	}

	/**
	 * A null result from resolving is cached as well, so an id that once failed to resolve keeps
	 * returning null without another attempt.
	 */
	public static ASJCSubjectArea retrieve(Scopus.ASJCSubjectAreaId id){
		ASJCSubjectArea area = null;
		if(m_id2area.containsKey(id)){
			area = m_id2area.get(id);
		}else{
			m_id2area.put(id, area = idHandler.resolveAndCreateUTLFHandler(id, null));
		}
		return area;
	}
}
