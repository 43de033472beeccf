package jp.ac.ixteria.edb.print;

/**
 * CSVスタイルクラス : SPREADSHEET のバリアントです
 * @see	EdbPrint
 * @see	EdbPrintSpi
 */
public class CSV extends SPREADSHEET {

	/**	スタイル名 val="CSV"	*/
	public static final String StyleName = "CSV";
	static {
		// Only the style name differs; all output behaviour is inherited from SPREADSHEET.
		registerPrintSpiModule("CSV",CSV.class);
	}

	/**	スタイル名を取得します(依存)	*/
	@Override public String getStyle(){	return StyleName;	}

}
