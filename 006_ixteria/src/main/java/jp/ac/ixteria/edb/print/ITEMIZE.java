/*
 * Renders EDB tuples as tab-separated item lines of the form index, tab, value, and registers them
 * as the print style ITEMIZE. The tuple step emits an "eid.@" header line and seeds the shared
 * tcdIdx with the EID. The TC step appends the column suffix and a 1-based position for each
 * datum. The datum step writes a ".@" line for an instance, or ".E"/".J" lines for a value, then
 * recurses into its child TCs. Because tcdIdx is rewritten at every level, the TC and datum steps
 * work from local copies of it.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbPrint/ITEMIZE クラス
 */
public class ITEMIZE extends EdbPrintSpi {
    /**
     * ModuleName 名
     */
    public static final String StyleName = "ITEMIZE";

    /**
     * static初期化子
     */
    static {
	registerPrintSpiModule(StyleName, ITEMIZE.class);
    }

    @Override
    protected String getStyle() {
	return StyleName;
    }

    @Override
    protected boolean epListingStart(int mode) {
	//リストオプションは取り消す
	ep.setListingMode(mode & 0xc);
	return true;
    }

    @Override
    protected boolean epListingEnd(int mode) {
	//オプションを元に戻す
	ep.setListingMode(0);
	return true;
    }

    @Override
    protected EdbDoc.Content epCreatePrefix(EdbTuple tuple) {
	return new EdbDoc.RawText(tuple.getXN() + ".@\t" + tuple.eid() + "\n");
    }

    @Override
    protected EdbDoc.Content epCreatePostfix(EdbTuple tuple) {
	return EdbDoc.RawText.NewLine;
    }

    @Override
    protected EdbDoc.Content epCreate(EdbTuple tuple) {
	//Tupleがnullだったとき
	if (tuple == null) {
	    return EdbDoc.Text.Blank;
	}
	// Underlining is switched off for every tuple rendered by this style.
	ep.setUnderlineEnabled(false);
	EdbDoc.Container ret = new EdbDoc.Container();
	//Tupleの内容
	tcdIdx = "" + tuple.eid();
	for (EdbColumn ci : tuple.getTable()) {
	    EdbTC tc = tuple.seek(ci);
	    if (tc == null) continue;
	    ret.add(ep.createContent(tc));
	}
	return ret;
    }

    @Override
    protected EdbDoc.Content epCreate(EdbTC tc) {
	//TCDがnullか，未定義だったとき
	if (!EdbTC.isUsable(tc)) {
	    return EdbDoc.Text.Blank;
	}
	int idx = 1;
	EdbDoc.Container ret = new EdbDoc.Container();
	String xn = tc.getXN();
	//最後の"."以降を添字に付け加える
	String tcd_idx = tcdIdx + xn.substring(xn.lastIndexOf('.'));
	for (EdbDatum d: tc) {
	    // Successive datums get "100.title[1]", "100.title[2]", and so on.
	    tcdIdx = tcd_idx + "[" + (idx++) + "]";
	    ret.add(ep.createContent(d));
	}
	return ret;
    }

    /**
     * {@literal itemize}環境のための prefix データを生成する
     *
     * @param datum {@image html EdbDatum.png}
     *
     * @return prefix のための EDB-XML アイテム文字列
     */
    protected String datumPrefix(EdbDatum datum) {
	if (ep.languageIsEnglish()) {
	    // For a tcdIdx of "100.title[1]" this yields "100.title[1].E".
	    return tcdIdx + ".E";
	} else {
	    return tcdIdx + ".J";
	}
    }

    /**
     * {@literal itemize}環境のための postfix データを生成する
     *
     * @param datum {@image html EdbDatum.png}
     *
     * @return postfix のための EDB-XML アイテム文字列
     */
    protected String datumPostfix(EdbDatum datum) {
	return "}%\n";
    }

    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum) {
	// Takes a snapshot of the index the TC loop set for this datum before any further calls can
	// change it.
	String idx = tcdIdx;
	EdbDoc.Container ret = new EdbDoc.Container();
	//Instanceの時
	if (datum.eidIsValid()) {
	    ret.add(new EdbDoc.RawText(idx + ".@\t" + datum.eid() + "\n"));
	    EdbCaption cap = ep.getEDB().getCaption(datum, 128);
	    // Both languages are always written, ordered so that the current language comes last.
	    if (ep.languageIsEnglish()) {
		ret.add(
			new EdbDoc.RawText(idx + ".J\t"), 
			new EdbDoc.Text(cap.getMainJapanese()), 
			EdbDoc.RawText.NewLine);
		ret.add(
			new EdbDoc.RawText(idx + ".E\t"), 
			new EdbDoc.Text(cap.getMainEnglish()), 
			EdbDoc.RawText.NewLine);
	    } else {
		ret.add(
			new EdbDoc.RawText(idx + ".E\t"), 
			new EdbDoc.Text(cap.getMainEnglish()), 
			EdbDoc.RawText.NewLine);
		ret.add(
			new EdbDoc.RawText(idx + ".J\t"), 
			new EdbDoc.Text(cap.getMainJapanese()), 
			EdbDoc.RawText.NewLine);
	    }
	} else {
	    if (datum.isUsable()) {
		if (ep.languageIsEnglish()) {
		    // push and pop limit the language switch to the first line, so the second line uses
		    // the restored current language.
		    ep.push();
		    ep.setLanguage(2);
		    ret.add(ep.createValue(new EdbDoc.RawText(idx + ".J\t"), datum, new EdbDoc.RawText("\n"), null));
		    ep.pop();
		    ret.add(ep.createValue(new EdbDoc.RawText(idx + ".E\t"), datum, new EdbDoc.RawText("\n"), null));
		} else {
		    ep.push();
		    ep.setLanguage(1);
		    ret.add(ep.createValue(new EdbDoc.RawText(idx + ".E\t"), datum, new EdbDoc.RawText("\n"), null));
		    ep.pop();
		    ret.add(ep.createValue(new EdbDoc.RawText(idx + ".J\t"), datum, new EdbDoc.RawText("\n"), null));
		}
	    }
	}
	//子の処理
	for (EdbTC t : datum) {
	    ret.add(ep.createContent(t));
	}
	return ret;
    }
}
