/*
 * Shared definitions for the mtmp2 package: bit flags that select category kinds, fixed archive
 * folder locations, action command keys, and help document locations. It also holds small helpers.
 * SetState pairs a set with fixed and void flags and answers permission questions by delegating to
 * an optional MTMPAuthority. Type73ArchiveOpener opens an archive folder when an action fires.
 * reference2eid turns a UTLF reference into an EDB entry id.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;

public class MTMPCommon {

	/**
	 * Each flag is a distinct power of two; MTMP_ALL, 127, is 1+2+4+8+16+32+64, so it holds all
	 * seven flags at once.
	 */
	public static final int MTMP_TARGET = 1;
	public static final int MTMP_PLAN = 2;
	public static final int MTMP_DIVISION = 4;
	public static final int MTMP_SPECIALMENTION = 8;
	public static final int MTMP_COMMONVIEW = 16;
	public static final int MTMP_INDEX = 32;
	public static final int MTMP_INDEXMEASURE = 64;
	public static final int MTMP_ALL = 127;

	/**
	 * MTMPMaster.collectDivisionNames drops this name from its result.
	 */
	public static final String DNAME_FOR_AGGREGATOR = "集積";

	/**
	 * Type73ArchiveOpener picks the _IN or _OUT URL from its inside flag and appends its path.
	 */
	public static final String MTMP_Type73FolderURL_IN = "http://fileserver.example/i/0-集積";
	public static final String MTMP_Type73FolderURL_OUT = "https://archive.example/o/0-集積";
	public static final String MTMP_Type73FolderPath_IN = "/i/0-集積";
	public static final String MTMP_Type73FolderPath_OUT = "/o/0-集積";

	public static final boolean MTMP_AllMaintainersCanRead = true;
	public static final int MTMP_YEARs = 6;

	public static final String KEY_DRAFT = "DRAFT";

	public static final String URL_MTMPEditorDocument = "http://docs.example/dist/EDB/Java/lib/mtmp2/doc/mtmp2editor.html";
	public static final String URL_CEditorDocument = "http://docs.example/dist/EDB/Java/lib/mtmp2/doc/ceditor.html";

	public final static String Act_OpenFindPanel = "jp.ac.ixteria.db.mtmp2.MTMPCommon.OpenFindPanel";
	public final static String Act_SaveToServer = "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer";
	public final static String Act_PrintAchievement = "jp.ac.ixteria.db.mtmp2.MTMPCommon.PrintAchievement";

	public final static String Act_MarkAttention = "jp.ac.ixteria.db.mtmp2.MTMPCommon.MarkAttention";
	public final static String Act_MakePlainText = "jp.ac.ixteria.db.mtmp2.MTMPCommon.MakePlainText";
	public final static String Act_RemoveAttention = "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveAttention";
	public final static String Act_RemoveDeleteLine = "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeleteLine";
	public final static String Act_RemoveDeletion = "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeletion";

	public final static String Act_HelpMTMPEditor = "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpMTMPEditor";
	public final static String Act_HelpCEditor = "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpCEditor";
	
	/**
	 * 項目の階層
	 */
	static final class CategoryClass {
		/**階層のレベル*/
		int level = 0;
		/**分類コード*/
		String classCode = "";
		/**分類名*/
		String classTitle = "";
		/**分類記号*/
		String code = "";
	}

	/**
	 * Implemented by SetState, which can also wrap another instance and forward these questions to
	 * it.
	 */
	interface MTMPAuthority {
		/**
		 * 閲覧権限を有するか
		 * @return 閲覧権限を有する場合true
		 */
		public boolean canBeRead();
		/**
		 * 編集権限を有するか
		 * @return 編集権限を有する場合true
		 */
		public boolean canBeWritten();
		/**
		 * 責任教員か
		 * @return 責任教員の場合true
		 */
		public boolean isSupervisor();
	}
	
	//ステータスを保持するデータ構造
	static class SetState<S extends MSet> implements MTMPAuthority {
		//権限設定
		MTMPAuthority authority;
		//S型のデータ構造
		S mset;
		//更新してはならない場合true
		private boolean is_fixed;
		//空のセットの場合true
		private boolean is_void;
		
		/**
		 * auth may be null; the permission methods then fall back to fixed defaults.
		 */
		SetState(MTMPAuthority auth) {
			authority = auth;
		}
		S getSet() {
			return mset;
		}
		/**
		 * Returns the previous value, so a caller can put it back later.
		 */
		boolean setFixed(boolean fixed) {
			boolean o = is_fixed;
			is_fixed = fixed; 
			return o;
		}
		boolean isFixed() {
			return is_fixed;
		}
		/**
		 * Same contract as setFixed: the old value is returned.
		 */
		boolean setVoid(boolean voidValue) {
			boolean o = is_void;
			is_void = voidValue;			
			return o;
		}
		boolean isVoid() {
			return is_void;
		}
		@Override
		public boolean canBeRead() {
			if (authority != null)
				return authority.canBeRead();
			// With no authority, reading is allowed.
			return true;
		}
		@Override
		public boolean canBeWritten() {
			// The fixed flag wins over the authority: a fixed set is never writable, even when the
			// authority would grant writing.
			if (is_fixed)
				return false;
			if (authority != null)
				return authority.canBeWritten();
			return true;
		}
		@Override
		public boolean isSupervisor() {
			if (authority != null)
				return authority.isSupervisor();
			// With no authority the answer is false, unlike the read and write defaults, which are
			// true.
			return false;
		}
	}
	
	static final class Type73ArchiveOpener implements ActionListener {
		EDB edb;
		String path;
		boolean inside = true;
		Type73ArchiveOpener(EDB edbRef, String pathName, boolean isInside) {
			edb = edbRef;
			path = pathName;
			inside = isInside;
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The base URL and path are joined as they stand, with no separator added in between.
			EdbFile.openURL(edb, ((inside)? MTMPCommon.MTMP_Type73FolderURL_IN : MTMPCommon.MTMP_Type73FolderURL_OUT) + path);
		}
	}
	
	/**
	 * UReference（リファレンス）より、EDBエントリのEIDを取り出す
	 * @param ur UReference（リファレンス）
	 * @return ED-EID
	 */
	public static EdbEID reference2eid(UReference ur) {
		EdbEID eid = EdbEID.NULL;
		try {
			// Passes the pattern EID=(\d+) and capture group 1 to getLocalId. The returned digits
			// are converted to an integer by TextUtility.textToInteger; for example, a local id
			// holding EID=123 gives EdbEID 123.
			eid = new EdbEID(TextUtility.textToInteger(ur.toUTLFId().getLocalId("EID=(\\d+)", 1)));
			return eid;
		} catch (UTLFException ex) {
			// A UTLFException is only printed to stderr, so callers must check the result against
			// EdbEID.NULL rather than expect an exception.
			System.err.println(ex);
		}
		return EdbEID.NULL;
	}
	
}
