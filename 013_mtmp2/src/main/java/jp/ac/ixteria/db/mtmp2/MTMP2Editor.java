/*
 * Editor for Category2 records that builds its master from the given storage and opens CEditor2
 * windows. Its value matrix has sixteen fixed columns: five text columns, a 書権 cell, six year
 * columns headed 2010 to 2015, and four achievement columns.
 */
package jp.ac.ixteria.db.mtmp2;

public final class MTMP2Editor extends MTMPEditor<Category2> {
	public
	MTMP2Editor(MTMPEditorManager mgr, MTMPStorage<Category2> stg) {
		super(mgr, stg, MTMPMaster.retrieveMaster2(stg));
	}
	/**
	 * Passes -1 for both year and achievement, the same value FindResult treats as none.
	 */
	CEditor<Category2> openEditor(Category2 category) { return new CEditor.CEditor2(this, category, -1, -1); }
	CEditor<Category2> openEditor(Category2 category, int year, int achievement) { return new CEditor.CEditor2(this, category, year, achievement); }
	/**
	 * In each column the fourth and fifth arguments number the year columns 0 to 5 and the
	 * achievement columns 0 to 3, with -1 where a column belongs to neither; the array is static,
	 * so every instance shares it.
	 */
	private static CTable.ValueMatrixColumn[] value_matrix_columns = {
		new CTable.ValueMatrixColumn(String.class, "CODE", 48, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "中期目標", 0, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "中期計画", 0, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "コード", 60, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "担当者", 0, -1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "書権", 32, -1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2010", 40, 0, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2011", 40, 1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2012", 40, 2, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2013", 40, 3, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2014", 40, 4, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2015", 40, 5, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達①", 40, -1, 0),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達②", 40, -1, 1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達③", 40, -1, 2),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達④", 40, -1, 3),
	};	
	/**
	 * Returns the shared array itself, so a change to it reaches every instance.
	 */
	CTable.ValueMatrixColumn[] getValueMatrixColumns() { return value_matrix_columns; }
}
