/*
 * Web of Science article record handler whose idHandler makes ids with
 * WebOfScience.ArticleNumber's constructor; the constructor passes the UTLF and writer to
 * UTLFHandler.
 */
package jp.ac.ixteria.db.logistics.webofscience;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.utlf.UTLF;

public class AN extends Logistics.UTLFHandler
{
    public static final WebOfScience.ArticleIdHandler idHandler = new WebOfScience.ArticleIdHandler(WebOfScience.ArticleNumber::new);

    public AN(UTLF u,PrintWriter err) { super(u,err); }
}
