/*
 * Builds record URLs in both languages for article identifiers that belong to the shared TUIR
 * article id handler, by putting the identifier's local part into a URL pattern.
 */
package jp.ac.ixteria.db.logistics.tuir;

import java.io.PrintWriter;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

public class ArticleID extends Logistics.UTLFHandler {

    public final static TUIR.ArticleIdHandler idHandler = new TUIR.ArticleIdHandler();

    public final static String ArticleURL_PATTERN_en = "https://repository.example/records/$repositoryid$";
    public final static String ArticleURL_PATTERN_ja = "https://repository.example/records/$repositoryid$";

    public ArticleID(UTLF u,PrintWriter err) {
        super(u,err);
    }

    /**
     * Returns an empty MLText when the id belongs to another handler or its local part at index 1
     * is not valid text. Otherwise both language variants get the same local id in place of the
     * "$repositoryid$" placeholder.
     */
    public static MLText getArticleURL(UTLFId id) {
        if (!ArticleID.idHandler.isHandlerOf(id)) return new MLText();
        String repositoryid = ArticleID.idHandler.getLocalId(id,1);
        if (!TextUtility.textIsValid(repositoryid)) return new MLText();
        return new MLText(
            ArticleURL_PATTERN_en.replace("$repositoryid$",repositoryid),
            ArticleURL_PATTERN_ja.replace("$repositoryid$",repositoryid)
        );
    }
}
