package jp.ac.ixteria.edb.gui.dnd;

import jp.ac.ixteria.edb.EdbCatalogue;

/**
 * Drop target for EDB DnD operations.
 *
 */
public interface EdbDnDCatalogueDropTarget extends EdbDnDDropTarget {

    /**
     * A dropped single EID arrives here as a one-element catalogue.
     */
    public void edbDnDDropCatalogue(EdbCatalogue ca);

}
