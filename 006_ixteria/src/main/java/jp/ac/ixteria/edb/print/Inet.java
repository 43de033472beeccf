/*
 * Registers print handlers for the XN names inetdomain, inetnetwork and inethost under both the
 * CAPTION and STANDARD styles. All six nested classes share one body. A null tuple gives a blank
 * text, and any other tuple prints the main part of its caption as raw text. How these values look
 * therefore depends entirely on the tuple's caption.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 正規化:Inet
 * (caption/standard)
 */
public class Inet {
    /**
     * static 定義子
     */
    static {
	// Each XN name needs its own class per style: the three CAPTION entries use CAPTION subclasses
	// and the three STANDARD entries use STANDARD subclasses.
	EdbPrint.registerXNSpi("CAPTION", "inetdomain", captionInetdomain.class);
	EdbPrint.registerXNSpi("CAPTION", "inetnetwork", captionInetnetwork.class);
	EdbPrint.registerXNSpi("CAPTION", "inethost", captionInethost.class);

	EdbPrint.registerXNSpi("STANDARD", "inetdomain", standardInetdomain.class);
	EdbPrint.registerXNSpi("STANDARD", "inetnetwork", standardInetnetwork.class);
	EdbPrint.registerXNSpi("STANDARD", "inethost", standardInethost.class);
    }

    public static class captionInetdomain extends CAPTION {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }

    public static class captionInetnetwork extends CAPTION {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }

    public static class captionInethost extends CAPTION {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }

    public static class standardInetdomain extends STANDARD {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }

    public static class standardInetnetwork extends STANDARD {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }

    public static class standardInethost extends STANDARD {
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    if (tuple == null) return EdbDoc.Text.Blank;
	    return new EdbDoc.RawText(tuple.getCaption().getMain());
	}
    }
}
