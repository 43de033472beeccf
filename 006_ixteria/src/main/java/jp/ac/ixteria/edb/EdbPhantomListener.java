package jp.ac.ixteria.edb;

/**
 * Phantomリスナ
 */
@FunctionalInterface
public interface EdbPhantomListener {
    /** 取得完了通知
     * @param p 対象Phantom
     */
    void phantomLoaded(EdbPhantom p);
}
