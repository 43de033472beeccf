package jp.ac.ixteria.edb;

import org.w3c.dom.Document;

/**
 * XML文書ハンドラ.
 * EDB.registDocumentHandler で登録し, EDB.lookupDocumentHandler で文書を受け付けるハンドラを得る.
 */
public interface EdbDocumentHandler {
    /** 文書を受け付けるか否か
     * @param edb EDB
     * @param doc 文書
     * @return 受付の優先度 (0以下は受け付けない, 大きいほど優先)
     */
    int edbDocumentHandlerAcceptableDocument(EDB edb, Document doc);

    /** 文書を処理する
     * @param edb EDB
     * @param doc 文書
     */
    void edbDocumentHandlerProcessDocument(EDB edb, Document doc);
}
