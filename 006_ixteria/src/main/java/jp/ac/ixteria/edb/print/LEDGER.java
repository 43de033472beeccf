/*
 * Renders tuples as a readable ledger and registers it as the print style LEDGER. A tuple becomes
 * a bold table heading with its EID, plus two links when the EID is valid, followed by an
 * unordered list of "[column] content" items. Each TC becomes either a single value or an ordered
 * list of its datums. Each datum shows its linked caption or its value, in bilingual or plain
 * form, followed by a nested list of its child TCs. Values of type PASSPHRASE, CERTIFICATE and
 * PICTURE are shown only by their type name.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * EdbPrint/LEDGER クラス
 */
public class LEDGER extends EdbPrintSpi {
    /**
     * ModuleName 名
     */
    public static final String StyleName = "LEDGER";

    /**
     * static初期化子
     */
    static {
	registerPrintSpiModule(StyleName, LEDGER.class);
    }


    @Override
    protected void epInit() {
	// Underlining is switched off for the whole module from initialisation on.
	ep.setUnderlineEnabled(false);
    }


    @Override
    protected String getStyle() {
	return StyleName;
    }


    @Override
    protected boolean epListingStart(int mode) {
	//リストオプションはそのまま設定する
	ep.setListingMode(mode);
	return true;
    }


    @Override
    protected boolean epListingEnd(int mode) {
	// Unlike ITEMIZE, the end call passes the given mode through instead of resetting it to 0.
	ep.setListingMode(mode);
	return true;
    }

    //***
    //*** create Content for tuple
    //***

    @Override
    protected EdbDoc.Content epCreate(EdbTuple tuple) {
	//Tupleがnullだったとき
	if (tuple == null) return EdbDoc.Text.Blank;
	//masterの注記
	EdbDoc.Container ret = new EdbDoc.Container(
		//テーブル名
		EdbDoc.createBlock("【" + tuple.getTable().makeCaption() + "】", EdbDoc.TextWeight.Bold), 
		//EID
		new EdbDoc.Text("(EID=" + tuple.eid() + ")")
		);
	// The links are added only when the EID is valid, since both URLs are built from the tuple.
	if (tuple.eidIsValid()) ret.add(
		//EdbAssistance へのリンク
		new EdbDoc.Text(" ["), 
		(new EdbDoc.Text("EdbAssistance"))
		.linkTo(EDB.createEdbAssistanceURL(tuple), HTML.Attr.Target_blank), 
		new EdbDoc.Text("]"), 
		//EdbClient へのリンク
		new EdbDoc.Text(" ["), 
		(new EdbDoc.Text("EdbClient"))
		.linkTo(EDB.createEdbClientURL(tuple)), 
		new EdbDoc.Text("]")
		);
	//以下，各データ
	EdbDoc.Container list = new EdbDoc.Container(EdbDoc.CT.UnorderedList);
	for (EdbColumn ci : tuple.getTable()) {
	    EdbTC tc = tuple.seek(ci);
	    // Columns with no TC, or with an unusable one, are left out of the list entirely.
	    if ((tc != null) && tc.isUsable()) {
		EdbDoc.Container li = new EdbDoc.Container(EdbDoc.CT.ListItem);
		li.add(
			//カラム名 ([XN])
			new EdbDoc.RawText("["), 
			new EdbDoc.Text(tc.getColumn().makeCaption()), 
			new EdbDoc.RawText("] ")
			);
		li.add(
			//内容
			ep.createContent(tc)
			);
		list.add(li);
	    }
	}
	//リストを内容に追加，全体の領域
	ret.add(list.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
	return ret;
    }

    //***
    //*** create Content for tc
    //***

    @Override
    protected EdbDoc.Content epCreate(EdbTC tc) {
	//TCDがnullか，未定義だったとき
	if (!EdbTC.isUsable(tc)) return EdbDoc.Text.Blank;
	//TCDのサイズを求める
	int size = tc.size();
	EdbDoc.Container ret = new EdbDoc.Container();
	// Only multi-valued TCs get an ordered list; a single value is printed inline without
	// numbering.
	if (size > 1) {
	    EdbDoc.Container list = new EdbDoc.Container(EdbDoc.CT.OrderedList);
	    for (EdbDatum datum : tc) {
		list.add(ep.createContent(datum).enclosedBy(EdbDoc.CT.ListItem));
	    }
	    ret.add(list);
	} else {
	    ret.add(ep.createContent(tc.getFirstDatum()));
	}
	return ret;
    }

    //***
    //*** create Content for datum
    //***

    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum) {
	EdbDoc.Container ret = new EdbDoc.Container();
	//データ値
	//Instanceの時
	if (datum.eidIsValid()) {
	    // For an instance datum, the caption's main text links to its assistance URL, and any sub
	    // caption is appended in parentheses at 80% size.
	    EdbCaption cap = ep.getEDB().getCaption(datum, 1);
	    ret.add(
		    //キャプション
		    (new EdbDoc.Text(cap.getMain()))
		    .linkTo(EDB.createEdbAssistanceURL(datum), HTML.Attr.Target_blank)
		    );
	    if (!cap.subIsEmpty()) {
		ret.add(
			//キャプション(補助)
			EdbDoc.Text.Space, 
			EdbDoc.createBlock("(" + cap.getSub() + ")", EdbDoc.TextSize.p80)
			);
	    }
	} else {
	    if (datum.isUsable()) {
		if (datum.getType().isMultilingual()) {
		    //多言語書式データは「(英)...」，「(日)...」の形で表示する
		    String tn = datum.getType().getName();
		    //人名を仮定して処理する								
		    if ("NAME".equals(tn)) {
			// For NAME, the three labels (英), (日) and (読) are always printed, each followed by its
			// value only when that value is usable, so a missing part shows as an empty label.
			ret.add(
				//英語
				(new EdbDoc.Text("(英)")).add(EdbDoc.TextSize.p80).fgc("#404040"),
				EdbDoc.Text.Space
				);
			if (datum.EnglishIsUsable()) {
			    ret.add(
				    EdbPrint.createEnglish(datum),
				    EdbDoc.Text.Space
				    );
			}
			ret.add(
				//日本語
				(new EdbDoc.Text("(日)")).add(EdbDoc.TextSize.p80).fgc("#404040"),
				EdbDoc.Text.Space
				);
			if (datum.JapaneseIsUsable()) {
			    ret.add(
				    EdbPrint.createJapanese(datum),
				    EdbDoc.Text.Space
				    );
			}
			ret.add(
				//読み
				(new EdbDoc.Text("(読)")).add(EdbDoc.TextSize.p80).fgc("#404040"),
				EdbDoc.Text.Space
				);
			if (datum.PronounceIsUsable()) {
			    ret.add(EdbPrint.createPronounce(datum));
			}
		    } else {
			//それ以外．レイアウトテーブル
			ret.add(
				EdbDoc
				.createTable(HTML.Style.Display_inline)
				.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(
							//英語
							(new EdbDoc.Text("(英)")).add(EdbDoc.TextSize.p80).fgc("#404040")), 
						EdbDoc.createCell(
							datum.EnglishIsUsable()? EdbPrint.createEnglish(datum): EdbDoc.Text.Blank)
						), 
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(
							//日本語
							(new EdbDoc.Text("(日)")).add(EdbDoc.TextSize.p80).fgc("#404040")), 
						EdbDoc.createCell(
							datum.JapaneseIsUsable()? EdbPrint.createJapanese(datum): EdbDoc.Text.Blank)
						)
					)
				);
		    }
		} else {
		    //普通のデータ
		    ret.add(ep.createValue(datum));
		}
	    }
	}
	//子供
	if (datum.hasChildren()) {
	    // Unusable child TCs are skipped, but the list itself is still added even if every child
	    // is skipped.
	    EdbDoc.Container list = new EdbDoc.Container(EdbDoc.CT.UnorderedList);
	    for (EdbTC tc : datum) {
		if (!tc.isUsable()) continue;
		EdbDoc.Container li = new EdbDoc.Container(EdbDoc.CT.ListItem);
		li.add(
			//カラム名
			new EdbDoc.RawText("["), 
			new EdbDoc.Text(tc.getColumn().makeCaption()), 
			new EdbDoc.RawText("] ")
			);
		li.add(
			//内容
			ep.createContent(tc)
			);
		list.add(li);
	    }
	    ret.add(list);
	}
	return ret;
    }

    //***
    //*** create Content for other elements
    //***

    /**
     * [be]ページ番号を EdbDatum から生成します．
     * text2にある post と page を使う場合です．
     * Englishだけ
     *
     * @param datum {@image html EdbDatum.png}
     *
     * @return EdbDoc.Content
     */
    @Override
    protected EdbDoc.Content epCreatePageNumber(EdbDatum datum) {
	if (!datum.EnglishIsUsable()) return EdbDoc.Text.Blank;
	String[] s = datum.getText2();
	// Joins the first two text2 entries with a hyphen, so {"12","34"} gives "12-34". Only the
	// English-usable check guards this call.
	return new EdbDoc.Text(s[0] + "-" + s[1]);
    }

    /**
     * [bi]データ値を EdbDatum から生成します．
     * LEDGERモードではPASSPHRASE，CERTIFICATE，PICTUREは変換せず型名だけを表示する
     *
     * @param datum {@image html EdbDatum.png}
     *
     * @return EdbDoc.Content
     */
    @Override
    protected EdbDoc.Content epCreateValue(EdbDatum datum) {
	if (!datum.isUsable()) return EdbDoc.Text.Blank;
	String tn = datum.getTypeName();
	switch (tn) {
	case "PASSPHRASE":
	case "CERTIFICATE":
	case "PICTURE":
	    // These types print only their name, for example "(PICTURE)", and never their content.
	    return new EdbDoc.Text("(" + tn + ")");
	default:
	    if (ep.languageIsEnglish()) {
		// Prefers the current language and falls back to the other one when its text is not
		// usable.
		return datum.EnglishIsUsable()? EdbPrint.createEnglish(datum): EdbPrint.createJapanese(datum);
	    } else {
		return datum.JapaneseIsUsable()? EdbPrint.createJapanese(datum): EdbPrint.createEnglish(datum);
	    }
	}
    }
}
