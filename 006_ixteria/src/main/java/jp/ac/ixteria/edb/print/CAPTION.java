/*
 * Base style that renders a tuple as one caption line: the tuple's EID and EOID separated by tabs,
 * then the columns whose captionMode is 1 joined by slashes, then a newline. A column joins its
 * data with commas. Each datum prints its EID or value followed by its own caption sub-columns, so
 * the three epCreate levels call one another through ep.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * CAPTION モードで文字列表現を行う EdbPrintSpi.
 * 
 */
public class CAPTION extends EdbPrintSpi
{
	public static final String StyleName = "CAPTION";
	static {
		registerPrintSpiModule(StyleName, CAPTION.class);
	}

	@Override protected String getStyle(){ return StyleName; }
	
	/**
	 * リストの開始/終了でリスティングモードを設定する。
	 */
	@Override
	protected boolean epListingStart(int m) {
		ep.setListingMode(m);
		return true;
	}

	@Override
	protected boolean epListingEnd(int m) {
		ep.setListingMode(m);
		return true;
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbTuple tuple){
		return new EdbDoc.RawText(tuple.eid() + "\t" + tuple.getEOID() + "\t");
	}
	@Override
	protected EdbDoc.Content epCreatePostfix(EdbTuple tuple){
		return EdbDoc.RawText.NewLine;
	}

	/**
	 * タプルをキャプション表現する。
	 * 
	 * @param tuple タプル。
	 * @return 文字表現。
	 */
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
		if (tuple == null)
			return EdbDoc.Text.Blank;
		EdbDoc.Container container = new EdbDoc.Container();
		// delim starts blank and becomes "/" after the first column, so slashes fall only between
		// parts: three caption columns a, b, c give a/b/c.
		EdbDoc.Content delim = EdbDoc.Text.Blank;
		for (EdbColumn ci: tuple.getTable()) {
			EdbTC tc = tuple.seek(ci);
			if (tc == null)
				continue;
			if (tc.getColumn().captionMode() != 1)
				continue;
			container.add(delim, ep.createContent(tc));
			delim = new EdbDoc.Text("/");
		}
		return container;
	}

	/**
	 * 列をキャプション表現する。
	 * 
	 * @param tc 列。
	 * @return 文字表現。
	 */
	@Override
	protected EdbDoc.Content epCreate(EdbTC tc) {
		if (!EdbTC.isUsable(tc))
			return EdbDoc.Text.Blank;
		EdbDoc.Container container = new EdbDoc.Container();
		for (EdbDatum datum: tc) {
			container.add(ep.createContent(datum));
			// An alias column contributes only its first datum; otherwise a comma goes between
			// data while another datum follows.
			if (tc.getColumn().isAlias())
				break;
			if (datum.hasNext())
				container.add(new EdbDoc.Text(", "));
		}
		return container;
	}

	@Override
	protected EdbDoc.Content epCreatePrefix(EdbDatum d){
		return d!=null ? epCreatePrefix(d.getColumn()) : EdbDoc.Text.Blank;
	}
	@Override
	protected EdbDoc.Content epCreatePostfix(EdbDatum d){
		return d!=null ? epCreatePostfix(d.getColumn()) : EdbDoc.Text.Blank;
	}

	/**
	 * データをキャプション表現する。
	 * 
	 * @param datum データ。
	 * @return 文字表現。
	 */
	@Override
	protected EdbDoc.Content epCreate(EdbDatum datum) {
		EdbDoc.Container container = new EdbDoc.Container();
		if (datum.eidIsValid()) {
			// An EID datum is printed under the CAPTION style, pushed and popped around the call,
			// whatever style is current.
			ep.push(StyleName);
			container.add(ep.createContent(datum.eid()));
			ep.pop();
		}
		else {
			container.add(ep.createValue(datum));
		}
		// Iterating a datum yields its sub-columns, and each caption sub-column is appended after
		// a slash.
		for (EdbTC tc: datum) {
			if (tc.getColumn().captionMode() != 1)
				continue;
			container.add(new EdbDoc.Text("/"));
			container.add(ep.createContent(tc));
		}
		return container;
	}
}
