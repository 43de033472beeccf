/*
 * Default plain-text listing style. Each record prints as its EID and EOID separated by tabs, then
 * its column values joined by ", ", then a newline. A value that refers to another record is
 * printed in the CAPTION style, other values go through ep.createValue, and a datum's prefix and
 * postfix come from its column.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class STANDARD extends EdbPrintSpi {
	public static final String StyleName="STANDARD";

	static {registerPrintSpiModule(StyleName,STANDARD.class);}
	@Override protected String getStyle(){return StyleName;}
	@Override protected boolean epListingStart(int m){ep.setListingMode(m);return true;}
	@Override protected boolean epListingEnd(int m){ep.setListingMode(m);return true;}
	@Override protected EdbDoc.Content epCreatePrefix(EdbTuple tuple){return new RawText(tuple.eid()+"\t"+tuple.getEOID()+"\t");}
	@Override protected EdbDoc.Content epCreatePostfix(EdbTuple tuple){return RawText.NewLine;}
	@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
		if(tuple==null) return Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		// delim starts blank, so the first printed column has no leading comma; every column added
		// after it is preceded by ", ".
		Content delim=RawText.Blank;
		for(EdbColumn ci:tuple.getTable()){
			String tn=ci.getTypeName();
			// these column types are left out of the standard listing
			if(tn.equals("PARAGRAPH")
			   ||tn.equals("PASSPHRASE")
			   ||tn.equals("CERTIFICATE")
			   ||tn.equals("PICTURE"));
			else{
				EdbTC tc=tuple.seek(ci);
				// A column with no values is skipped entirely and adds neither text nor a
				// separator.
				if(tc==null) continue;
				container.add(delim,ep.createContent(tc));
				delim=new Text(", ");
			}
		}
		return container;
	}
	@Override protected EdbDoc.Content epCreate(EdbTC tc){
		if(!EdbTC.isUsable(tc)) return Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		for(EdbDatum datum:tc){
			container.add(ep.createContent(datum));
			// An alias column prints only its first value.
			if(tc.getColumn().isAlias()) break;
			if(datum.hasNext()) container.add(new Text(", "));
		}
		return container;
	}
	@Override protected EdbDoc.Content epCreatePrefix(EdbDatum d){
		return (d!=null)?epCreatePrefix(d.getColumn()):Text.Blank;
	}
	@Override protected EdbDoc.Content epCreatePostfix(EdbDatum d){
		return (d!=null)?epCreatePostfix(d.getColumn()):Text.Blank;
	}
	@Override protected EdbDoc.Content epCreate(EdbDatum datum){
		if(datum.eidIsValid()){
			// CAPTION is pushed so the referenced record is rendered as its caption. The finally
			// block restores the previous style even though the method returns from inside the
			// try.
			ep.push("CAPTION");
			try{
				return ep.createContent(datum.eid());
			}finally{
				ep.pop();
			}
		}
		return ep.createValue(datum);
	}
}
