/*
 * Prints article records as tagged lines in the EndNote import format. epCreate(tuple) walks the
 * fixed columns list, and for each usable element ep.createContent(tc) reaches epCreate(tc), which
 * emits one fragment per datum through epCreate(datum). That method maps the datum's XN to a tag
 * such as %A or %T and writes "tag value" followed by a newline. Text is chosen in Japanese or
 * English from the tuple's @.language value, falling back to the other language when the preferred
 * one is missing.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * ENDNOTE - タグ表記タイプ
 * @see	EdbPrint
 * @see	EdbPrintSpi
 */
public class ENDNOTE extends EdbPrintSpi {

	static {
		registerPrintSpiModule("ENDNOTE",ENDNOTE.class);
	}

	/**	スタイル名を取得します(依存)	*/
	@Override protected String getStyle(){	return "ENDNOTE";	}

	//CONSTRUCTOR
	public ENDNOTE(){
	}

	/**	初期化処理	*/
	@Override protected void epInit(){
		// Underlining is disabled for every record this printer emits.
		ep.setUnderlineEnabled(false);
	}

	//要素列定義
	private static final String[] columns = {
										"@.author","@.language","@.title","@.subtitle","@.keyword",
										"@.publisher","@.magazine","@.volume","@.number","@.page",
										"@.city","@.url","@.date"
										};

	/**	リスト開始処理	*/
	@Override protected boolean epListingStart(int m){
		// Unlike CATALOGUE, this passes the requested listing mode m through unchanged.
		ep.setListingMode(m);	return true;
	}

	@Override protected boolean epListingEnd(int m){
		ep.setListingMode(m);	return true;
	}

	/**
	 * タプルから編修された文章を作成します(依存,記事型以外は空文書を生ず)
	 * @param tuple	編修対象のレコード
	 * @return 編修された断片文章
	 */
	@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
		if( tuple == null )	return EdbDoc.Text.Blank;
		// Non-article tuples produce nothing, so only articles appear in the output.
		if( !tuple.isArticle() )	return EdbDoc.Text.Blank;
		EdbDoc.Container container = new EdbDoc.Container();
		// The order of columns fixes the order of tag lines within a record; elements that are
		// missing from the tuple or not usable are skipped.
		for( String cxn : columns ){
			EdbTC tc = tuple.seek(cxn);
			if( tc != null && tc.isUsable() ){
				container.add(ep.createContent(tc));
			}
		}
		// Each datum line already ends with a newline, so this extra one leaves an empty line
		// between consecutive records.
		container.add(EdbDoc.RawText.NewLine);
		return container;
	}

	/**
	 * TCから編修された断片文章を作成します
	 * @param tc	編修対象のレコード
	 * @return 編修された断片文章
	 */
	@Override protected EdbDoc.Content epCreate(EdbTC tc){
		if( !EdbTC.isUsable(tc) )	return EdbDoc.Text.Blank;
		EdbDoc.Container container = new EdbDoc.Container();
		for( EdbDatum datum : tc ){
			// Each datum becomes its own tag line, so an element with several values, such as
			// several authors, yields several lines with the same tag.
			container.add(ep.createContent(datum));
		}
		return container;
	}

	/**
	 * Returns a name beginning with '.' without that dot; otherwise inserts a comma before the
	 * first space, so "Yamada Taro" becomes "Yamada, Taro". A name with no space, or one starting
	 * with a space, is kept as is.
	 */
	private EdbDoc.Content createAuthor(String name,boolean japanese){
		if( !TextUtility.textIsValid(name) )	return EdbDoc.Text.Blank;
		if( name.charAt(0) == '.' ){
			return new EdbDoc.Text(name.substring(1));
		}
		int idx = name.indexOf(" ");
		if( idx > 0 ){
			return new EdbDoc.Text(name.substring(0,idx)+","+name.substring(idx));
		}
		return new EdbDoc.Text(name);
	}

	/**
	 * 要素値から編修された断片文章を作成します
	 * @param datum	編修対象のデータ
	 * @return 編修された断片文章
	 */
	@Override protected EdbDoc.Content epCreate(EdbDatum datum){
		// Any language decision other than 1 is treated as Japanese.
		boolean japanese = (decideLanguageByDatumEID(datum.getTuple(),"@.language") != 1);
		String xn = datum.getXN();
		// An XN not listed below keeps the bare "%" tag.
		String tag = "%";
		EdbDoc.Container container = new EdbDoc.Container();
		if( "article.author".equals(xn) ){
			tag = "%A";
		}else if( "article.subtitle".equals(xn) ){
			tag = "%B";
		}else if( "article.city".equals(xn) ){
			tag = "%C";
		}else if( "article.language".equals(xn) ){
			tag = "%G";
		}else if( "article.publisher".equals(xn) ){
			tag = "%I";
		}else if( "article.magazine".equals(xn) ){
			tag = "%J";
		}else if( "article.keyword".equals(xn) ){
			tag = "%K";
		}else if( "article.number".equals(xn) ){
			tag = "%N";
		}else if( "article.page".equals(xn) ){
			tag = "%P";
		}else if( "article.title".equals(xn) ){
			tag = "%T";
		}else if( "article.url".equals(xn) ){
			tag = "%U";
		}else if( "article.volume".equals(xn) ){
			tag = "%V";
		}else if( "article.date".equals(xn) ){
			tag = "%8";
		}
		if( "article.language".equals(xn) ){
			// The language element is always shown by its Japanese caption, whatever the preferred
			// language.
			EdbCaption cap = ep.getEDB().getCaption(datum,0);
			container.add(new EdbDoc.RawText(tag+" "));
			container.add(new EdbDoc.Text(cap.getMainJapanese()));
			container.add(EdbDoc.RawText.NewLine);
		}else if( datum.eidIsValid() ){
			EdbCaption cap = ep.getEDB().getCaption(datum,0);
			container.add(new EdbDoc.RawText(tag+" "));
			String s;
			// If neither caption name is valid, the tag line is still written with an empty value.
			if( japanese ){
				if( TextUtility.textIsValid(s=cap.getMainJapanese()) ){
					container.add(createAuthor(s,true));
				}else if( TextUtility.textIsValid(s=cap.getMainEnglish()) ){
					container.add(createAuthor(s,false));
				}
			}else{
				if( TextUtility.textIsValid(s=cap.getMainEnglish()) ){
					container.add(createAuthor(s,false));
				}else if( TextUtility.textIsValid(s=cap.getMainJapanese()) ){
					container.add(createAuthor(s,true));
				}
			}
			container.add(EdbDoc.RawText.NewLine);
		}else if( datum.isUsable() ){
			if( "article.date".equals(xn) ){
				container.add(new EdbDoc.RawText(tag+" "));
				EdbDate date = datum.getDate();
				// A date yields two lines; for example, year 2010 and month 4 give "%8 2010/4" and
				// then "%D 2010".
				container.add(new EdbDoc.Text(date.year()+"/"+date.month()));
				container.add(EdbDoc.RawText.NewLine);
				container.add(new EdbDoc.RawText("%D "+date.year()+"\n"));
			}else if( "article.author".equals(xn) ){
				container.add(new EdbDoc.RawText(tag+" "));
				if( japanese ){
					if( datum.JapaneseIsUsable() ){
						container.add(createAuthor(datum.getJapanese(),true));
					}else if( datum.EnglishIsUsable() ){
						container.add(createAuthor(datum.getEnglish(),false));
					}
				}else{
					if( datum.EnglishIsUsable() ){
						container.add(createAuthor(datum.getEnglish(),false));
					}else if( datum.JapaneseIsUsable() ){
						container.add(createAuthor(datum.getJapanese(),true));
					}
				}
				container.add(EdbDoc.RawText.NewLine);
			}else if( datum.getType().isMultilingual() ){
				container.add(new EdbDoc.RawText(tag+" "));
				if( japanese ){
					if( datum.JapaneseIsUsable() ){
						container.add(EdbPrint.createJapanese(datum));
					}else if( datum.EnglishIsUsable() ){
						container.add(EdbPrint.createEnglish(datum));
					}
				}else{
					if( datum.EnglishIsUsable() ){
						container.add(EdbPrint.createEnglish(datum));
					}else if( datum.JapaneseIsUsable() ){
						container.add(EdbPrint.createJapanese(datum));
					}
				}
				container.add(EdbDoc.RawText.NewLine);
			}else{
				container.add(new EdbDoc.RawText(tag+" "));
				container.add(ep.createValue(datum));
				container.add(EdbDoc.RawText.NewLine);
			}
		}
		return container;
	}

	/**
	 * ページ番号を「開始-終了」の形で記述したオブジェクトを作成します
	 * @param datum	編修対象のページ値
	 * @return 編修された断片文章
	 */
	@Override protected EdbDoc.Content epCreatePageNumber(EdbDatum datum){
		if( !datum.EnglishIsUsable() )	return EdbDoc.Text.Blank;
		String[] s = datum.getText2();
		// getText2 is read as a start/end pair, so pages "12" and "34" print as "12-34".
		return new EdbDoc.Text(s[0]+"-"+s[1]);
	}

	/**
	 * 要素値から編修された断片文章を作成します(依存)<br>
	 * このメソッドはラベルと要素値の区別の必要がない場合に実装される<br>
	 * @param datum	編修対象
	 * @return	編修された文書
	 */
	@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
		if( !datum.isUsable() )	return EdbDoc.Text.Blank;
		else{
			// The preferred language is used when usable; otherwise the other language is returned
			// without checking it.
			if( decideLanguageByDatumEID(datum.getTuple(),"@.language") != 1 ){
				return datum.JapaneseIsUsable() ? EdbPrint.createJapanese(datum) : EdbPrint.createEnglish(datum);
			}else{
				return datum.EnglishIsUsable() ? EdbPrint.createEnglish(datum) : EdbPrint.createJapanese(datum);
			}
		}
	}

}
