/*
 * Holds a package-wide catalogue slot for the clipboard, empty until assigned.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbCatalogue;

/** クリップボード.
 */
public class EdbClip
{
    static EdbCatalogue catalogueClip=null;
}
