/*
 * Scopus article record keyed by eid; idHandler pairs the eid name and pattern with this
 * constructor to build instances.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;

public class eid extends Common
{
    public static final Scopus.ArticleIdHandler<eid> idHandler = new Scopus.ArticleIdHandler<>("eid","eid=$1",null,eid::new);

    public eid(UTLF u, PrintWriter err) {
        super(u, null, null, null);
    }
}
