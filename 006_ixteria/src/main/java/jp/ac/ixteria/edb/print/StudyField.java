/*
 * Supplies CAPTION and STANDARD renderers for studyfield records, with the same logic in both. The
 * language is taken from the name's text and falls back to 2. The name is printed in the current
 * language, and a second rendering follows when that language is not English.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class StudyField {
	static final String XN="studyfield";
	static {
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}
	public static class caption extends CAPTION {
		@Override protected int epDecideLanguage(EdbTuple tuple){
			// A result of 0 is treated as "no decision", which is when 2 is used.
			int lang=decideLanguageByDatumText(tuple,"@.name");
			if(lang!=0) return lang;
			return 2;
		}
		@Override protected Content epCreate(EdbTuple tuple){return createStudyField(ep,tuple);}
		@Override protected Content epCreateValue(EdbDatum datum){
			if(!datum.isUsable()) return Text.Blank;
			// Only the active language's text is used: a datum that is usable only in the other
			// language prints blank, with no fallback.
			if(this.ep.languageIsEnglish()) return datum.EnglishIsUsable()?EdbPrint.createEnglish(datum):Text.Blank;
			return datum.JapaneseIsUsable()?EdbPrint.createJapanese(datum):Text.Blank;
		}
	}
	public static class standard extends STANDARD {
		@Override protected int epDecideLanguage(EdbTuple tuple){
			int lang=decideLanguageByDatumText(tuple,"@.name");
			if(lang!=0) return lang;
			return 2;
		}
		@Override protected Content epCreate(EdbTuple tuple){return createStudyField(ep,tuple);}
		@Override protected Content epCreateValue(EdbDatum datum){
			if(!datum.isUsable()) return Text.Blank;
			if(this.ep.languageIsEnglish()) return datum.EnglishIsUsable()?EdbPrint.createEnglish(datum):Text.Blank;
			return datum.JapaneseIsUsable()?EdbPrint.createJapanese(datum):Text.Blank;
		}
	}
	private static Content createStudyField(EdbPrint ep,EdbTuple tuple){
		Container container=new Container();
		container.add(ep.createContent(tuple,null,null,"@.name",", ",null,2));
		if(!ep.languageIsEnglish()){
			// append the English name in parentheses
			ep.push();
			ep.setLanguage(1);
			container.add(ep.createContent(tuple," (",null,"@.name",", ",")",2));
			ep.pop();
		}
		return container;
	}
}
