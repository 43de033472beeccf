package jp.ac.ixteria.edb;

import java.util.Vector;

/**
 * Phantom: 読み込み中オブジェクトの代替
 */
public class EdbPhantom extends EdbObject implements EdbPhantomListener {
    /** Phantomか判定
     * @return true
     */
    @Override
    public final boolean isPhantom() { return true; }

    /** 通知先 */
    private Vector<EdbPhantomListener> listeners;

    /** 待ち合わせリスト */
    Vector<EdbPhantom> waiting;

    /** 深度 */
    int depth;

    /** 取得リクエスト */
    EdbGate.Request request = null;

    /** 深度の取得
     * @return 深度
     */
    public int getDepth() { return this.depth; }

    /** コンストラクタ
     * @param edb EDB
     * @param eid 置換オブジェクトEID
     */
    EdbPhantom(EDB edb, int eid) { super(edb, eid); }

    /** コンストラクタ
     * @param edb EDB
     * @param eid 置換オブジェクトEID
     * @param depth 深度
     */
    EdbPhantom(EDB edb, int eid, int depth) { this(edb,eid); this.depth = depth; }

    /** 通知先を登録
     * @param listener 通知先
     */
    public synchronized void addListener(EdbPhantomListener listener) {
        // Null listeners are ignored and a listener already registered is not added twice.
        if(listener == null) return;
        if(listeners == null) listeners = new Vector<>();
        else if(listeners.contains(listener)) return;
        listeners.add(listener);
    }

    /** 登録済み通知先へ順に通知 */
    private void executeNotify(EDB edb) {
        // Listeners are drained one at a time and removed before being called, so each is notified
        // at most once and a listener may register again during its callback.
        if(listeners == null) return;
        while(!listeners.isEmpty()) {
            EdbPhantomListener lis = null;
            synchronized(listeners) {
                // Re-checking inside the lock guards against another thread emptying the list
                // after the outer isEmpty test.
                if(!listeners.isEmpty()) lis = listeners.remove(0);
            }
            if(lis != null) lis.phantomLoaded(this);
        }
    }

    /** リスナに通知 */
    public void notifyListener() {
        // 待ち合わせがあるなら未準備状態のまま
        if(waiting != null && !waiting.isEmpty()) return;
        // 通知
        if(listeners != null) {
            // Notification is handed to the EDB's dispatch task rather than run on the calling
            // thread.
            getEDB().dispatchNotifyTask(this::executeNotify);
        }
    }

    /** 待ち合わせリストに追加
     * @param p 追加Phantom
     */
    void addWaitPhantom(EdbPhantom p) {
        // A phantom never waits on itself, and each phantom is recorded only once.
        if(p == null || p == this) return;
        if(waiting == null) waiting = new Vector<>();
        else if(waiting.contains(p)) return;
        waiting.add(p);
    }

    /** 待ち合わせ対象の通知を受け取りリストから削除
     * @param p 対象Phantom
     */
    @Override
    public void phantomLoaded(EdbPhantom p) {
        // Each loaded dependency is removed; listeners fire only when the wait list becomes empty.
        if(waiting != null && p != null) waiting.remove(p);
        notifyListener();
    }

    /** 代替項目 (読み込み中)
     * @param mode モード
     * @param lis 通知
     * @param recurse 再帰深度
     * @return 項目
     */
    @Override
    public EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
        // Marked incomplete so callers can tell the caption is a placeholder.
        addListener(lis);
        EdbCaption cap = new EdbCaption(mode);
        cap.concatenate("(loading...)");
        cap.complete = false;
        return cap;
    }

    /** 代替項目 (再帰なし)
     * @param mode モード
     * @param lis 通知
     * @return 項目
     */
    @Override
    public EdbCaption getCaption(int mode, EdbPhantomListener lis) { return getCaption(mode, lis, 0); }
}
