/*
 * Renders EDB tables as spreadsheet rows. epCreate(EdbTable) and its prefix build the header row
 * of column names, and epCreate(EdbTuple) and its prefix build one data row per record. Cell text
 * comes from the column, datum and value methods through ep.createContent. Linked records print in
 * the CAPTION style, and DATE and TEXT2 values go through the nested plain class, which is
 * registered when printing starts.
 */
package jp.ac.ixteria.edb.print;

import java.net.URL;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class SPREADSHEET extends EdbPrintSpi {
	public static final String StyleName="SPREADSHEET";
	static {registerPrintSpiModule(StyleName,SPREADSHEET.class);}
	@Override protected String getStyle(){return StyleName;}
	/**
	 * Value renderer for DATE and TEXT2 columns: a date prints through its toString and a page
	 * number as its English text. A null datum or an unusable date gives a blank.
	 */
	public static class plain extends SPREADSHEET {
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			if(datum==null) return Text.Blank;
			EdbDate date=datum.getDate();
			if(!date.isUsable()) return Text.Blank;
			return new Text(date.toString());
		}
		@Override protected EdbDoc.Content epCreatePageNumber(EdbDatum datum){
			if(datum==null) return Text.Blank;
			return new Text(datum.getUsableEnglish());
		}
	}
	@Override protected boolean epPrintStart(){
		ep.addTypeSpi(getStyle(),"DATE",plain.class);
		ep.addTypeSpi(getStyle(),"TEXT2",plain.class);
		return false;
	}
	@Override protected boolean epPrintEnd(){return false;}
	@Override protected boolean epListingStart(int m){ep.setListingMode(m);return false;}
	@Override protected boolean epListingEnd(int m){ep.setListingMode(0);return false;}
	@Override protected EdbDoc.Content epCreatePrefix(EdbTable table){
		if(table==null) return RawText.Blank;
		// This header cell sits above the linked EID cell that epCreatePrefix(EdbTuple) puts at
		// the start of each data row.
		return new Container(EdbDoc.createCell("EID"));
	}
	@Override protected EdbDoc.Content epCreatePostfix(EdbTable table){return RawText.Blank;}
	@Override protected EdbDoc.Content epCreate(EdbTable table){
		if(table==null) return RawText.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		// extend
		if(ep.isPrintColumn("baseeoid")){
			container.add(EdbDoc.createCell("EOID"));
		}
		if(ep.isPrintColumn("basemapto")){
			container.add(EdbDoc.createCell("MAPTO"));
		}
		if(ep.isPrintColumn("basemtime")){
			container.add(EdbDoc.createCell("MTIME"));
		}
		if(ep.isPrintColumn("basedate.from")){
			container.add(EdbDoc.createCell("DATE_FROM"));
		}
		if(ep.isPrintColumn("basedate.to")){
			container.add(EdbDoc.createCell("DATE_TO"));
		}
		if(ep.isPrintColumn("baseowner")){
			container.add(EdbDoc.createCell("OWNER"));
		}
		for(EdbColumn ci:table){
			if(!ep.isPrintColumn(ci.getXN())) continue;
			container.add(EdbDoc.createCell(ci.getName()));
		}
		return container;
	}
	@Override protected EdbDoc.Content epCreatePrefix(EdbTuple tuple){
		return new Container(EdbDoc.createCell(new Text(""+tuple.eid().get()).linkTo(EDB.createWebBrowserURL(tuple).toString())));
	}
	@Override protected EdbDoc.Content epCreatePostfix(EdbTuple tuple){return RawText.Blank;}
	@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
		if(tuple==null) return Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		// extend
		if(ep.isPrintColumn("baseeoid")){
			container.add(EdbDoc.createCell(""+tuple.getEOID()));
		}
		if(ep.isPrintColumn("basemapto")){
			container.add(EdbDoc.createCell(""+tuple.mapto()));
		}
		if(ep.isPrintColumn("basemtime")){
			// mtime is multiplied by 1000 for the millisecond converter, so 5 becomes 5000; the L
			// suffix keeps the product in long arithmetic.
			container.add(EdbDoc.createCell(ChronoUtility.dateTimeToISO8601(ChronoUtility.epochMillisecondToDateTime(tuple.getMTime()*1000L))));
		}
		if(ep.isPrintColumn("basedate.from")){
			EdbDate date=tuple.getDateFrom();
			// An unusable date still gets an empty cell, so the row stays as wide as the header.
			container.add(EdbDoc.createCell(date.isUsable()?date.toISO8601():""));
		}
		if(ep.isPrintColumn("basedate.to")){
			EdbDate date=tuple.getDateTo();
			container.add(EdbDoc.createCell(date.isUsable()?date.toISO8601():""));
		}
		if(ep.isPrintColumn("baseowner")){
			container.add(EdbDoc.createCell(""+tuple.owner()));
		}
		for(EdbColumn ci:tuple.getTable()){
			if(!ep.isPrintColumn(ci.getXN())) continue;
			EdbTC tc=tuple.seek(ci);
			// A cell is added even when the record has no value for this column, so each row has
			// one cell per printed column.
			container.add(EdbDoc.createCell(tc!=null?ep.createContent(tc):null));
		}
		return container;
	}
	/**
	 * Joins a column's values with ", ". An alias column prints only its first value, because the
	 * loop breaks right after adding it.
	 */
	@Override protected EdbDoc.Content epCreate(EdbTC tc){
		if(!EdbTC.isUsable(tc)) return Text.Blank;
		EdbDoc.Container container=new EdbDoc.Container();
		for(EdbDatum datum:tc){
			container.add(ep.createContent(datum));
			if(tc.getColumn().isAlias()) break;
			if(datum.hasNext()) container.add(new Text(", "));
		}
		return container;
	}
	/**
	 * A datum that points at another record prints that record's caption, followed by its
	 * printable children in parentheses. Any other datum prints its value, with a link when it is
	 * a supported external ID. In both cases, printable children are then appended in brackets.
	 */
	@Override protected EdbDoc.Content epCreate(EdbDatum datum){
		EdbDoc.Container container=new EdbDoc.Container();
		if(datum.eidIsValid()){
			// CAPTION is pushed for the nested record and popped in finally, so the spreadsheet
			// state comes back even if building the caption throws.
			ep.push("CAPTION");
			try{
				ep.setTableMode(0);
				EdbCaption cap=ep.getEDB().getCaption(datum,1);
				container.add(new Text(cap.getMain()));
				if(datum.hasChildren()){
					boolean has=false;
					// This first pass only checks whether any child is printable, so an empty "()"
					// is never emitted.
					for(EdbTC tc:datum) if(ep.isPrintColumn(tc.getColumn().getXN())){has=true;break;}
					if(has){
						container.add(new Text("("));
						boolean first=true;
						for(EdbTC tc:datum){
							if(!ep.isPrintColumn(tc.getColumn().getXN())) continue;
							container.add(ep.createContent(new EdbPrint.TCPrint(
								first?null:new Text(", "),null,tc,null,
								new Text(", "),null,null,0
							)));
							first=false;
						}
						container.add(new Text(")"));
					}
				}
			}finally{
				ep.pop();
			}
		}else{
			EdbDoc.Content con=ep.createValue(datum);
			EdbColumn ci=datum.getColumn();
			String cxn=ci.getXN();
			if("EXTID".equals(ci.getType().getName())&&TextUtility.textIsValid(cxn)&&datum.EnglishIsUsable()){
				String extId=datum.getUsableEnglish();
				//目的に合わせたLinktoへ
				//	DOI、NAID、PMID、TUIRなどより異なるリンク生成
				Logistics.IdHandler idHdr=null;
				// Only these identifier columns get a link handler. ISSN columns and any other XN
				// leave idHdr null, so their value prints without a link.
				switch(cxn){
				case "article.doi":
				case "article.pmid":
				case "article.crid":
				case "article.naid":
				case "article.scopus":
				case "article.tuir":
				case "person.scopus":
				case "person.orcid":
					idHdr=ci.getExtIdHandler();
					break;
				case "magazine.issn":
				case "magazine.eissn":
				case "article.magazine.issn":
					break;
				default:
				}
				if(idHdr!=null&&TextUtility.textIsValid(extId)){
					// The handler normalises the ID text before the URL is built; a null URL
					// leaves the value without a link.
					extId=idHdr.modifyIDText(extId);
					URL linkto=idHdr.createId(extId).createURL();
					if(linkto!=null) con=con.linkTo(linkto);
				}
			}
			container.add(con);
		}
		for(EdbTC tc:datum){
			if(!ep.isPrintColumn(tc.getColumn().getXN())) continue;
			container.add(ep.createContent(
				new Text("["),null,tc,null,
				new Text(", "),new Text("]"),null,0
			));
		}
		return container;
	}
}
