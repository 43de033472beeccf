/*
 * Renders tables, records and data as rows of cells for the SPREADSHEET print style, which is
 * registered under that name when the class loads. A table yields a header row: an EID cell, then
 * one cell for each selected base field and each selected column. Each record yields a matching
 * row whose first cell is its EID, linked to the record's web view. Cell contents come from
 * epCreate for a column's values, which joins data with commas, and from epCreate for a single
 * datum, which prints a referenced record's caption or a plain value and links certain external
 * IDs. epPrintStart registers the nested plain class for the DATE and TEXT2 types in this style,
 * so dates print as their text and page numbers as their English text.
 */
package jp.ac.ixteria.edb.print;

import java.net.URL;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 表計算形式
 *
 */
public class SPREADSHEET extends EdbPrintSpi {

	public SPREADSHEET() {
	}

	static final public String StyleName = "SPREADSHEET";
	static {
		registerPrintSpiModule(StyleName, SPREADSHEET.class);
	}
	@Override
	protected String getStyle() {
		return StyleName;
	}

	/**
	 * 日付・ページ番号の平文変換クラス
	 *
	 */
	public static class plain extends SPREADSHEET {

		/**
		 * A null datum or a date that is not usable prints as blank text; otherwise the date's
		 * toString text is printed.
		 */
		@Override
		protected EdbDoc.Content epCreateValue(EdbDatum datum) {
			// NULL値
			if (datum == null)
				return EdbDoc.Text.Blank;
			// 記録確認
			EdbDate date = datum.getDate();
			if (!date.isUsable())
				return EdbDoc.Text.Blank;
			// 記録値の印字
			return new EdbDoc.Text(date.toString());
		}

		@Override
		protected EdbDoc.Content epCreatePageNumber(EdbDatum datum) {
			// NULL値
			if (datum == null)
				return EdbDoc.Text.Blank;
			// 記録値の印字
			return new EdbDoc.Text(datum.getUsableEnglish());
		}

	}

	@Override
	protected boolean epPrintStart() {
		// Within this style, DATE and TEXT2 values go through the nested plain class instead of
		// the usual renderers.
		ep.addTypeSpi(getStyle(), "DATE", plain.class);
		ep.addTypeSpi(getStyle(), "TEXT2", plain.class);
		return false;
	}

	@Override
	protected boolean epPrintEnd() {
		return false;
	}

	@Override
	protected boolean epListingStart(int m) {
		// The listing mode is set to m here and reset to 0 by epListingEnd.
		ep.setListingMode(m);
		return false;
	}

	@Override
	protected boolean epListingEnd(int m) {
		ep.setListingMode(0);
		return false;
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbTable table) {
		// The EID header cell lines up with the EID cell that epCreatePrefix adds to every record
		// row.
		if (table == null)
			return EdbDoc.RawText.Blank;
		return new EdbDoc.Container(EdbDoc.createCell("EID"));
	}

	@Override
	protected EdbDoc.Content epCreatePostfix(EdbTable table) {
		return EdbDoc.RawText.Blank;
	}

	/**
	 * Builds the header row: first the base fields in a fixed order, each only if isPrintColumn
	 * selects it, then the multilingual name of each selected column in table order.
	 */
	@Override
	protected EdbDoc.Content epCreate(EdbTable table) {
		// NULL値
		if (table == null)
			return EdbDoc.RawText.Blank;
		// テーブルのヘッダ部
		EdbDoc.Container container = new EdbDoc.Container();
		//   EOID
		if (ep.isPrintColumn("base.eoid"))
			container.add(EdbDoc.createCell("EOID"));
		//   参照先
		if (ep.isPrintColumn("base.mapto"))
			container.add(EdbDoc.createCell("MAPTO"));
		//   更新日時
		if (ep.isPrintColumn("base.mtime"))
			container.add(EdbDoc.createCell("MTIME"));
		//   検閲レベル
		if (ep.isPrintColumn("base.censor"))
			container.add(EdbDoc.createCell("CENSOR"));
		//   開始日
		if (ep.isPrintColumn("base.date.from"))
			container.add(EdbDoc.createCell("DATE_FROM"));
		//   終了日
		if (ep.isPrintColumn("base.date.to"))
			container.add(EdbDoc.createCell("DATE_TO"));
		//   所有者
		if (ep.isPrintColumn("base.owner"))
			container.add(EdbDoc.createCell("OWNER"));
		//   レコードデータ
		for (EdbColumn ci : table) {
			if (!ep.isPrintColumn(ci.getXN()))
				continue;
			container.add(EdbDoc.createCell(ci.getMLName()));
		}
		return container;
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbTuple tuple) {
		// The first cell of each row is the record's EID in decimal, linked to the URL that
		// EDB.createWebBrowserURL builds for the record.
		return new EdbDoc.Container(
				EdbDoc.createCell(
						new EdbDoc.Text(""+tuple.eid().get()).linkTo(EDB.createWebBrowserURL(tuple).toString())
				)
		);
	}

	@Override
	protected EdbDoc.Content epCreatePostfix(EdbTuple tuple) {
		return EdbDoc.RawText.Blank;
	}

	/**
	 * Cells must follow the same order and the same isPrintColumn tests as the header from
	 * epCreate(EdbTable), or values land under the wrong heading.
	 */
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
		// NULL値
		if (tuple == null)
			return EdbDoc.Text.Blank;
		// レコードの行
		EdbDoc.Container container = new EdbDoc.Container();
		//   EOID
		if (ep.isPrintColumn("base.eoid"))
			container.add(EdbDoc.createCell(""+tuple.getEOID()));
		//   参照先
		if (ep.isPrintColumn("base.mapto"))
			container.add(EdbDoc.createCell(""+tuple.mapto()));
		//   更新日時
		if (ep.isPrintColumn("base.mtime"))
			container.add(EdbDoc.createCell(ChronoUtility.dateTimeToISO8601(ChronoUtility.epochMillisecondToDateTime(tuple.getMTime() * 1000L))));
		//   検閲レベル
		if (ep.isPrintColumn("base.censor"))
			container.add(EdbDoc.createCell(""+tuple.censor().getMLName()));
		//   開始日
		if (ep.isPrintColumn("base.date.from")) {
			EdbDate date = tuple.getDateFrom();
			container.add(EdbDoc.createCell(date.isUsable() ? date.toISO8601() : ""));
		}
		//   終了日
		if (ep.isPrintColumn("base.date.to")) {
			EdbDate date = tuple.getDateTo();
			container.add(EdbDoc.createCell(date.isUsable() ? date.toISO8601() : ""));
		}
		//   所有者
		if (ep.isPrintColumn("base.owner"))
			container.add(EdbDoc.createCell(""+tuple.owner()));
		//   レコードデータ
		for (EdbColumn ci : tuple.getTable()) {
			if (!ep.isPrintColumn(ci.getXN()))
				continue;
			EdbTC tc = tuple.seek(ci);
			// As with the date cells above, a cell is added even when the record has no data for
			// the column, which keeps later cells under their headings.
			container.add(EdbDoc.createCell(tc != null ? ep.createContent(tc) : null));
		}
		return container;
	}

	@Override
	protected EdbDoc.Content epCreate(EdbTC tc) {
		// NULL値
		if (!EdbTC.isUsable(tc))
			return EdbDoc.Text.Blank;
		//   レコードデータ
		EdbDoc.Container container = new EdbDoc.Container();
		// The ", " separator goes only between data, so values a, b, c print as "a, b, c"; an
		// alias column stops after its first datum and prints only "a".
		for (EdbDatum datum : tc) {
			container.add(ep.createContent(datum));
			//   エイリアスは最初だけ
			if (tc.getColumn().isAlias())
				break;
			if (datum.hasNext())
				container.add(new EdbDoc.Text(", "));
		}
		return container;
	}

	@Override
	protected EdbDoc.Content epCreate(EdbDatum datum) {
		EdbDoc.Container container = new EdbDoc.Container();
		// 参照型
		if (datum.eidIsValid()) {
			// Captions of referenced records are built in the CAPTION style, and pop in the
			// finally block restores the previous style even if the lookup throws.
			ep.push("CAPTION");
			try {
				ep.setTableMode(0);
				EdbCaption cap = ep.getEDB().getCaption(datum, 1);
				container.add(new EdbDoc.Text(cap.getMain()));
				// 参照型の追記
				if (datum.hasChildren()) {
					// The pre-scan keeps the parentheses out entirely when no child column is
					// selected.
					boolean has = false;
					for (EdbTC tc : datum) {
						if (!ep.isPrintColumn(tc.getColumn().getXN()))
							continue;
						has = true;
						break;
					}
					if (has) { // 参照先のレコードのデータ部
						// (
						container.add(new EdbDoc.Text("("));
						// レコードデータ
						boolean first = true;
						// Like the check above, this loop passes on only the child columns
						// selected for printing.
						for (EdbTC tc : datum) {
							if (!ep.isPrintColumn(tc.getColumn().getXN()))
								continue;
							// The first selected child column gets no leading separator and later
							// ones get ", ", which gives output such as "(x, y)".
							container.add(ep.createContent(
									new EdbPrint.TCPrint(first ? null : new EdbDoc.Text(", "), null,
											tc, null, new EdbDoc.Text(", "), null, null, 0)));
							first = false;
						}
						// )
						container.add(new EdbDoc.Text(")"));
					}
				}
			} finally {
				ep.pop();
			}
		}
		// 参照ではない
		else {
			// 実値
			EdbDoc.Content con = ep.createValue(datum);
			// リンク
			EdbColumn ci = datum.getColumn();
			String cxn = ci.getXN();
			// Only EXTID-typed columns with a non-empty name and usable English text are checked
			// for a link.
			if ("EXTID".equals(ci.getType().getName())
					&& TextUtility.textIsValid(cxn) && datum.EnglishIsUsable()) {
				// コラム別外部ID解析
				String extId = datum.getUsableEnglish(); // 生の内部形式
				Logistics.IdHandler idHdr = null;
				// Only the listed article and person columns get an ID handler; the ISSN cases and
				// any other column leave idHdr null, so their values print without a link.
				switch (cxn) {
				case "article.doi":
				case "article.pmid":
				case "article.crid":
				case "article.naid":
				case "article.scopus":
				case "article.tuir":
				case "person.scopus":
				case "person.orcid":
					idHdr = ci.getExtIdHandler();
					break;
				case "magazine.issn":
				case "magazine.eissn":
				case "article.magazine.issn":
					break;
				}
				if (idHdr != null && TextUtility.textIsValid(extId)) {
					// コラム別ID解析
					extId = idHdr.modifyIDText(extId);
					// The handler first rewrites the raw text, then builds the ID and its URL; a
					// null URL leaves the value unlinked.
					URL linkto = idHdr.createId(extId).createURL();
					if (linkto != null) // リンク設定
						con = con.linkTo(linkto);
				}
			}
			// 追加
			container.add(con);
		}
		// 追加コラム
		for (EdbTC tc : datum) {
			// After the caption or value, each selected child column of the datum is appended
			// inside square brackets, with its data joined by ", ".
			if (!ep.isPrintColumn(tc.getColumn().getXN()))
				continue;
			container.add(ep.createContent(new EdbDoc.Text("["), null, tc, null, new EdbDoc.Text(", "), new EdbDoc.Text("]"), null, 0));
		}
		return container;
	}

}
