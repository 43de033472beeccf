/*
 * Supplies CAPTION and STANDARD renderers for teaching records, both fixed to language 2. Each
 * prints teacher, year, subject, course and term as one comma-separated line ending in a full
 * stop. The STANDARD form also prints the time, adds 年度 after the year and 分 after the time, and
 * puts 『』 around subjects.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Teaching {
	static final String XN="teaching";
	static {
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}
	public static class caption extends CAPTION {
		@Override protected int epDecideLanguage(EdbTuple tuple){return 2;}
		@Override protected Content epCreate(EdbTuple tuple){
			Container container=new Container();
			// Each add pairs a field with the separator that follows it, so the term's "." closes
			// the line.
			container.add(ep.createContent(tuple,null,null,"@.teacher",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.year",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.subject",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.course",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.term",new RawText(", "),null,null,2),new RawText("."));
			return container;
		}
	}
	public static class standard extends STANDARD {
		@Override protected int epDecideLanguage(EdbTuple tuple){return 2;}
		@Override protected Content epCreate(EdbTuple tuple){
			Container container=new Container();
			container.add(ep.createContent(tuple,null,null,"@.teacher",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.year",new RawText(", "),new RawText("年度"),null,2),new RawText(", "));
			// The prefix, in-between and closing pieces are arranged so that several subjects read
			// as 『A』, 『B』.
			container.add(ep.createContent(tuple,new RawText("『"),new RawText("『"),
										   "@.subject",new RawText("』, "),new RawText("』"),null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.course",new RawText(", "),null,null,2),new RawText(", "));
			container.add(ep.createContent(tuple,null,null,"@.term",new RawText(", "),null,null,2),new RawText(", "));
			// In this form, time comes last instead of term, so time carries the closing ".".
			container.add(ep.createContent(tuple,null,null,"@.time",new RawText(", "),new RawText("分"),null,2),new RawText("."));
			return container;
		}
	}
}
