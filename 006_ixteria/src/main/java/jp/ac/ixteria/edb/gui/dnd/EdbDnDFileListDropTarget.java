package jp.ac.ixteria.edb.gui.dnd;

import java.io.File;
import java.util.List;

/**
 * Drop target for EDB DnD operations using file list.
 *
 */
public interface EdbDnDFileListDropTarget extends EdbDnDDropTarget {

    /**
     * The list holds only File entries and may be empty.
     */
    public void edbDnDDropFileList(List<File> fileList);

}
