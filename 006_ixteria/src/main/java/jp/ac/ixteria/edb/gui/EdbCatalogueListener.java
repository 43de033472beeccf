/*
 * Lets a component set the catalogue currently in use and ask for it.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbCatalogue;

/**
 * EDB 現在のカタログ変更状況の問い合わせリスナ
 */
public interface EdbCatalogueListener {
    public boolean catalogueListenerSetCatalogue(final EdbCatalogue current_catalogue);
    public EdbCatalogue catalogueListenerGetCatalogue();
}
