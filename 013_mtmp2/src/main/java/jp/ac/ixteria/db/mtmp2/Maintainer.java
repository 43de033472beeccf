/*
 * Loads the maintainer-list UTLF document from MTMPStorage and exposes its content dictionary,
 * which maps list keys such as SUPERVISOR and DIRECTOR to lists of user references.
 * retrieveMaintainer is the factory: it returns null when storage has no document or loading
 * throws. The query methods dereference maintainers directly, so they require a successfully
 * loaded instance. List-returning queries drop duplicates by textual equivalence through
 * equivalentTextTo, keeping the first occurrence in key order.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * 管理記録の担当者リスト.
 * MTMPの一部.UTLF形式で記録される.
 */
public final class Maintainer {

    /**
     * MaintainerEditor rewrites this document's date, format and content, and then hands it back
     * to storage for saving.
     */
    UTLF utlf;

    /**
     * Stays null when storage returns no document; retrieveMaintainer treats that as a failure.
     */
    UDict maintainers = null;

    public static final String KEY_SUPERVISOR = "SUPERVISOR";
    public static final String KEY_DIRECTOR = "DIRECTOR";

    MTMPStorage storage;

    /**
     * コンストラクタ.
     * @param st MTMPストレージ
     * @throws UTLFException
     */
    public Maintainer(MTMPStorage st) throws UTLFException {
        storage = st;

        utlf = storage.retrieveMaintainer();
        // With no stored document, the constructor returns early with utlf null and maintainers
        // left null.
        if (utlf == null) {
            return;
        }
        maintainers = utlf.getContentDict();
    }

    /**
     * Returns null in both failure cases: no document, or a UTLFException, which is printed to
     * standard error.
     */
    static Maintainer retrieveMaintainer(MTMPStorage storage) {
        Maintainer m;
        try {
            m=new Maintainer(storage);
            if (m.maintainers != null) {
                return m;
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
        }
        return null;
    }

    /**
     * スーパバイザかどうか.
     *
     * @param ur 対象ユーザ
     * @return スーパバイザである場合true
     */
    public boolean isSupervisor(UReference ur) {
        // Membership here uses the list's contains, that is equals, whereas getSupervisors
        // compares entries with equivalentTextTo.
        return maintainers.getNodeObjectList(UObject.class, KEY_SUPERVISOR).contains(ur);
    }

    /**
     * ディレクタかどうか.
     *
     * @param ur 対象ユーザ
     * @return ディレクタである場合はtrue
     */
    public boolean isDirector(UReference ur) {
        return maintainers.getNodeObjectList(UObject.class, KEY_DIRECTOR).contains(ur);
    }

    /**
     * スーパバイザである登録者の一覧.
     * @return スーパバイザである登録者
     */
    public List<UReference> getSupervisors() {
        List<UReference> al = new ArrayList<>();

        // The inner loop makes duplicate removal quadratic. A user listed twice under SUPERVISOR
        // appears once, at its first position, and each kept entry is converted with asReference.
        for (UReference uo: maintainers.getNodeObjectList(UReference.class,KEY_SUPERVISOR)) {
            boolean found=false;
            for (UReference ur: al) {
                if (ur.equivalentTextTo(uo)) {
                    found=true;
                    break;
                }
            }
            if (!found) {
                al.add(uo.asReference());
            }
        }
        return al;
    }

    /**
     * ディレクタの一覧.
     * @return ディレクタの一覧
     */
    public List<UReference> getDirectors() {
        List<UReference> al = new ArrayList<>();
        // Same deduplication as getSupervisors, applied to the DIRECTOR key.
        for (UReference uo: maintainers.getNodeObjectList(UReference.class,KEY_DIRECTOR)) {
            boolean found=false;
            for (UReference ur: al) {
                if (ur.equivalentTextTo(uo)) {
                    found=true;
                    break;
                }
            }
            if (!found) {
                al.add(uo.asReference());
            }
        }
        return al;
    }

    /**
     * 全担当者.
     * @return 担当者の一覧
     */
    public List<UReference> getAllMaintainers() {
        List<UReference> al = new ArrayList<>();

        // Walks every key, so a user listed as both supervisor and director appears once. Entries
        // are added as read, without asReference.
        for (String n: maintainers.getKeyList()) {
            for (UReference uo: maintainers.getNodeObjectList(UReference.class,n)) {
                if (!maintainerContains(al, uo)) {
                    al.add(uo);
                }
            }
        }

        return al;
    }

    /**
     * 担当者取得.
     *
     * @param cat カテゴリ
     * @param name 担当者リストのキー
     * @return 担当者の一覧
     */
    public List<UReference> getMaintainers(Category cat, String name) {
        List<UReference> al = new ArrayList<>();

        // A null or invalid key yields an empty list and logs no warning.
        if (!TextUtility.textIsValid(name)) {
            return al;
        }

        // A missing key only logs a warning through the EDB trace, when one is available; the
        // lookup below still runs.
        if (maintainers.getObject(name) == null) {
            if (storage != null && storage.getEDB() != null) {
                storage.getEDB().traceWarning("getMaintainers: "+cat.pcode+" : \""+name+"\" is not found.");
            }
        }

        for (UReference uo: maintainers.getNodeObjectList(UReference.class, name)) {
            if (!maintainerContains(al, uo)) {
                al.add(uo);
            }
        }
        return al;
    }

    /**
     * リスト内に担当者が居るかのチェック.
     *
     * @param list 担当者のリスト
     * @param user チェック対象の担当者
     * @return リスト内に入っている場合はtrue
     */
    public static boolean maintainerContains(List<UReference> list, UReference user) {
        // A linear scan comparing by equivalentTextTo, so each check costs time proportional to
        // the list size.
        for (UReference ur : list) {
            if (ur.equivalentTextTo(user)) {
                return true;
            }
        }
        return false;
    }

}
