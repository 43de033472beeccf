/*
 * Supplies CAPTION and STANDARD renderers for thesis records, which share one builder and keep the
 * inherited language choice. The builder prints the degree in square brackets, the name in bold,
 * the title and date, the teacher in bold, a second teacher in parentheses, and referees in
 * brackets ending with "].".
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Thesis {
	static final String XN="thesis";
	static {
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}
	public static class caption extends CAPTION {
		@Override protected Content epCreate(EdbTuple tuple){return createThesis(ep,tuple);}
	}
	public static class standard extends STANDARD {
		@Override protected Content epCreate(EdbTuple tuple){return createThesis(ep,tuple);}
	}
	private static Content createThesis(EdbPrint ep,EdbTuple tuple){
		Container container=new Container();
		container.add(ep.createContent(tuple,new RawText("["),null,"@.degree",new RawText(", "),new RawText("] : "),null,2));
		EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple,null,null,"@.name",new Text(", "),new Text(" : "),null,2);
		// Name and teacher go through an explicit TCPrint so that TextWeight.Bold can be added to
		// the content it returns.
		container.add(ep.createContent(tcp).add(TextWeight.Bold));
		container.add(ep.createContent(tuple,null,null,"@.title",new RawText(", "),new RawText(", "),null,2));
		container.add(ep.createContent(tuple,null,null,"@.date",new RawText(", "),new RawText(", "),null,2));
		tcp=new EdbPrint.TCPrint(tuple,null,null,"@.teacher",new Text(", "),null,null,2);
		container.add(ep.createContent(tcp).add(TextWeight.Bold));
		// teacher2 is the only field passed flag 0x1 instead of 2, and it also takes an extra ", "
		// argument.
		container.add(ep.createContent(tuple,new RawText(" ("),null,"@.teacher2",new RawText(", "),new RawText(")"),new RawText(", "),0x1));
		container.add(ep.createContent(tuple,new RawText(" ["),null,"@.referee",new RawText(", "),new RawText("]."),null,2));
		return container;
	}
}
