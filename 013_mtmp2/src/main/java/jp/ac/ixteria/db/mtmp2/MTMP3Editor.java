/*
 * Editor for Category3 records, set up like MTMP2Editor but taking its master from retrieveMaster3
 * and opening CEditor3 windows. Its eighteen columns keep the same five text columns and 書権 cell,
 * followed by six year columns headed 2016 to 2021 and six achievement columns, one per year.
 */
package jp.ac.ixteria.db.mtmp2;

public final class MTMP3Editor extends MTMPEditor<Category3> {
	public
	MTMP3Editor(MTMPEditorManager mgr, MTMPStorage<Category3> stg) {
		super(mgr, stg, MTMPMaster.retrieveMaster3(stg));
	}
	/**
	 * Passes -1 for both year and achievement, the value FindResult treats as none.
	 */
	CEditor<Category3> openEditor(Category3 category) { return new CEditor.CEditor3(this, category,-1, -1); }
	CEditor<Category3> openEditor(Category3 category, int year, int achievement) { return new CEditor.CEditor3(this, category, year, achievement); }
	/**
	 * Year and achievement numbers both run 0 to 5 here, so achievement column n pairs with year
	 * column n, e.g. 達2018 carries achievement 2 and 2018 carries year 2; the achievement columns
	 * use 48 where the year columns use 40.
	 */
	private static CTable.ValueMatrixColumn[] value_matrix_columns = {
		new CTable.ValueMatrixColumn(String.class, "CODE", 48, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "中期目標", 0, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "中期計画", 0, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "コード", 60, -1, -1),
		new CTable.ValueMatrixColumn(String.class, "担当者", 0, -1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "書権", 32, -1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2016", 40, 0, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2017", 40, 1, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2018", 40, 2, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2019", 40, 3, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2020", 40, 4, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "2021", 40, 5, -1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2016", 48, -1, 0),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2017", 48, -1, 1),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2018", 48, -1, 2),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2019", 48, -1, 3),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2020", 48, -1, 4),
		new CTable.ValueMatrixColumn(CTable.CategoryCell.class, "達2021", 48, -1, 5),
	};	
	/**
	 * Returns the shared static array itself, so a change to it reaches every instance.
	 */
	CTable.ValueMatrixColumn[] getValueMatrixColumns() { return value_matrix_columns; }
}
