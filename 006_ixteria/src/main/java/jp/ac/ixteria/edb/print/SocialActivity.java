/*
 * Supplies CAPTION and STANDARD renderers for socialactivity records; both fix the language to 2
 * and share one builder. The builder prints the person and the organization, then the post in
 * parentheses with any period in square brackets, and ends with a full stop.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class SocialActivity {
	static final String XN="socialactivity";
	static {
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}
	public static class caption extends CAPTION {
		@Override protected int epDecideLanguage(EdbTuple tuple){return 2;}
		@Override protected Content epCreate(EdbTuple tuple){return createSocialActivity(ep,tuple);}
	}
	public static class standard extends STANDARD {
		@Override protected int epDecideLanguage(EdbTuple tuple){return 2;}
		@Override protected Content epCreate(EdbTuple tuple){return createSocialActivity(ep,tuple);}
	}
	private static Content createSocialActivity(EdbPrint ep,EdbTuple tuple){
		Container container=new Container();
		// The person part is closed by " : " and the organization part by ", ", ahead of the post.
		container.add(ep.createContent(tuple,null,null,"@.person",", "," : ",2));
		container.add(ep.createContent(tuple,null,null,"@.organization",", ",", ",2));
		// The period is not added as an item of its own; it is passed as a nested TCPrint inside
		// the post's print.
		container.add(ep.createContent(tuple,new RawText(" ("),null,"@.post",
										new EdbPrint.TCPrint(tuple,new Text(" ["),null,"@.period",new Text(", "),new Text("]"),null,2),
										new RawText(", "),new RawText(")."),0));
		return container;
	}
}
