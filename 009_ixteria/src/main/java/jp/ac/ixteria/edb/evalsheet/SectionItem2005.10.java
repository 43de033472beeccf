package jp.ac.ixteria.edb.evalsheet;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbGUI;

abstract class SectionItem2005 extends SectionItem {

	private ESSection2005 mySection;
	String valueKind="";
	String valueText="";
	double valueA;
	double valueB;
	double valueC;
	SectionItem.CBItemObj[] fieldKindItems;
	SectionItem.CBItemObj fieldKind_SelectedObject;
	ItemField[] itemFields;

	public static SectionItem2005 parseXML(EDB edb,ESSection2005 sec,XMLUtility.XMLElement nsec)
	{
		SectionItem2005 sitem=sec.createItem();
		if(sitem==null){ return null; }
		XMLUtility.XMLElement nsecItem;
		String str;
		if( (nsecItem=nsec.child("Kind"))!=null ){
			if( (str=nsecItem.text())!=null ){
				sitem.valueKind=str;
			}
		}
		if( (nsecItem=nsec.child("Text"))!=null ){
			// This one fixed literal is never stored as the item's text; when it arrives,
			// valueText keeps its empty default as if no Text element were present.
			if( (str=nsecItem.text())!=null && (!"(EDB\u306e\u767b\u9332\u60c5\u5831\u3092\u9078\u3093\u3067\u30c9\u30e9\u30c3\u30b0\u30a2\u30f3\u30c9\u30c9\u30ed\u30c3\u30d7\u3057\u3066\u4e0b\u3055\u3044)".equals(str)) ){
				sitem.valueText=str;
			}
		}
		if( (nsecItem=nsec.child("EID"))!=null ){
			if( (str=nsecItem.text())!=null ){
				sitem.valueEID=new EdbEID(TextUtility.textToInteger(str));
			}
			// The preload runs on its own thread and parsing does not wait for it, so later reads
			// of the tuple may still go to the database.
			if(sitem.eidIsValid()){
				new Thread(new Preload(edb,sitem.valueEID)).start();
			}
		}
		// This must come after the EID step: text taken from EDB is kept only while a valid EID
		// backs it, otherwise it is cleared.
		if( sitem.textIsDerivedFromEDB() ){
			if(!sitem.eidIsValid()){ sitem.valueText=""; }
		}
		if( (nsecItem=nsec.child("A"))!=null ){
			str=nsecItem.text();
			// A missing or malformed number leaves the field at its previous value, which is 0 for
			// a freshly created item.
			try{
				if( str!=null ){ sitem.valueA=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		if( (nsecItem=nsec.child("B"))!=null ){
			str=nsecItem.text();
			try{
				if( str!=null ){ sitem.valueB=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		if( (nsecItem=nsec.child("C"))!=null ){
			str=nsecItem.text();
			try{
				if( str!=null ){ sitem.valueC=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		// createItem must supply itemFields with at least two slots. The chooser maps the stored
		// kind string to its choice object for printing.
		if( sitem.itemFields[1]!=null ){
			if( sitem.fieldKindItems!=null ){
				sitem.fieldKind_SelectedObject=(CBItemObj)sitem.makeChooser(sitem.fieldKindItems,sitem.valueKind).getSelectedItem();
			}
		}
		// Results are recomputed before the emptiness test, and an item that is still empty is
		// dropped by returning null.
		sitem.recalculation();
		if(!sitem.isEmpty()){ return sitem; }
		return null;
	}

	@Override
	public SectionItem2014 duplicate(ESSection2014 sec){ return null; }

	@Override
	public SectionItem2005 duplicate(ESSection2005 sec){
		SectionItem2005 sitem=sec.createItem();
		if( sitem==null ){ return null; }
		sitem.valueKind=this.valueKind;
		sitem.valueText=this.valueText;
		sitem.valueEID=this.valueEID;
		sitem.valueA=this.valueA;
		sitem.valueB=this.valueB;
		sitem.valueC=this.valueC;
		// fieldKind_SelectedObject is not copied here, so the duplicate shows no kind until it is
		// set again.
		sitem.recalculation();
		return sitem;
	}

	@Override
	public SectionItem2005 duplicate(){
		return duplicate(mySection);
	}

	@Override
	public void printHTML(EdbPrint ep)
	{
		// Cells are emitted under the same null checks as printHTMLHead, so rows and header stay
		// aligned column by column.
		if( isEmpty() ){ return; }
		if( itemFields!=null ){
			if( itemFields[0]!=null ){
				ep.puts("<td>\n");
				if( textIsAvailable(valueText) ){
					if(eidIsValid()){
						EdbTuple tuple;
						if((tuple=getEDB().getTuple(valueEID))!=null){
							ep.print(ep.createContent(tuple));
						}else{
							// When the tuple is missing the user is alerted and the cell stays
							// empty, but output goes on.
							EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
															 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
						}
					}else{
						ep.print(new EdbDoc.Text(valueText));
					}
				}
				if( itemFields[0].postfix!=null ){
					ep.print(new EdbDoc.Text(itemFields[0].postfix));
				}
				if(eidIsValid()){
					ep.print(HTML.createInput_button(new EdbDoc.Text("\u2192EDB"),EdbDoc.TextSize.p90,HTML.Attr.v_onclick("window.open('"+EDB.createWebBrowserURL(this)+"');")),EdbDoc.RawText.NewLine);
				}
				ep.puts("</td>\n");
			}
			if( mySection.myCategory.isSummable() ){
				if( itemFields[1]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						cell.add(new EdbDoc.Text(fieldKind_SelectedObject.toString()+" / "));
					}
					// A value of exactly 0 is left blank rather than printed as "0.0"; only the
					// postfix appears.
					if(valueA!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueA))); }
					if( itemFields[1].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[1].postfix));
					}
					ep.print(cell);
				}
				if( itemFields[2]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					if(valueB!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueB))); }
					if( itemFields[2].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[2].postfix));
					}
					ep.print(cell);
				}
				if( itemFields[3]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					if(valueC!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueC))); }
					if( itemFields[3].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[3].postfix));
					}
					ep.print(cell);
				}
				ep.print(EdbDoc.createCell(new EdbDoc.RealText(2,getResult()),
											new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.Attribute.NoWrap}));
			}
		}
	}

	@Override
	public void printHTMLHead(EdbPrint ep)
	{
		if( itemFields!=null ){
			if( itemFields[0]!=null ){
				ep.print(EdbDoc.createCell(itemFields[0].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}));
			}
			if( mySection.myCategory.isSummable() ){
				if( itemFields[1]!=null ){ ep.print(EdbDoc.createCell(itemFields[1].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				if( itemFields[2]!=null ){ ep.print(EdbDoc.createCell(itemFields[2].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				if( itemFields[3]!=null ){ ep.print(EdbDoc.createCell(itemFields[3].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				ep.print(EdbDoc.createCell("\u7d50\u679c",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}));
			}
		}
	}

	@Override
	public void printHTMLFoot(EdbPrint ep)
	{
	}

	@Override
	public void printLaTeX(EdbPrint ep)
	{
		if( isEmpty() ){ return; }
		if( itemFields!=null ){
			// \ItemValue always receives seven groups: EID, text, date, A, B, C, result. The EID
			// is written even when it is not valid.
			String str="\\ItemValue{"+valueEID+"}{";
			ep.puts(str);
			if( itemFields[0]!=null ){
				if(eidIsValid()){
					if(getEDB().getTuple(valueEID)!=null){
						ep.print(ep.createContent(valueEID));
					}else{
						EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
														 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
					}
				}else	if( textIsAvailable(valueText) ){
					ep.print(new EdbDoc.Text(getEDB().textConversion(valueText)));
				}
				if( itemFields[0].postfix!=null ){
					ep.print(new EdbDoc.Text(itemFields[0].postfix));
				}
			}else{
				ep.puts("---");
			}
			ep.puts("}{");
			// The date is written only when the tuple exists and its date is usable; otherwise
			// this group stays empty.
			if(eidIsValid()){
				if(getEDB().getTuple(valueEID)!=null){
					int df=itemGetDate();
					if(EdbDate.isUsable(df)){
						ep.puts("\\EdbDate{"+df+"}");
					}
				}
			}
			ep.puts("}{");
			if( mySection.myCategory.isSummable() ){
				if( itemFields[1]!=null ){
					ep.puts("\\ItemDetail{");
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						ep.print(new EdbDoc.Text(fieldKind_SelectedObject.toString()+" ("));
					}
					if(valueA!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueA))); }
					if( itemFields[1].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[1].postfix));
					}
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						ep.print(new EdbDoc.Text(")"));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				if( itemFields[2]!=null ){
					ep.puts("\\ItemDetail{");
					if(valueB!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueB))); }
					if( itemFields[2].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[2].postfix));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				if( itemFields[3]!=null ){
					ep.puts("\\ItemDetail{");
					if(valueC!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueC))); }
					if( itemFields[3].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[3].postfix));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				ep.print(new EdbDoc.Text(TextUtility.textFromReal(2,getResult())));
			}else{
				// Non-summable categories still close the empty A, B, C and result groups, so the
				// macro keeps its seven groups.
				ep.puts("}{}{}{");
			}
			ep.puts("}%\n");
		}
	}

	@Override
	public void printLaTeXHead(EdbPrint ep)
	{
		if( itemFields!=null ){
			// \ItemHead takes six groups: title, date, A, B, C, result. The branch below keeps
			// that count in both cases.
			String str="\\ItemHead{";
			if( itemFields[0]!=null ){
				str+=itemFields[0].title;
			}
			str+="}{";
			if( mySection.myCategory.isSummable() ){
				str+="\u5e74\u6708}{";
				if( itemFields[1]!=null ){ str+=itemFields[1].title; }
				str+="}{";
				if( itemFields[2]!=null ){ str+=itemFields[2].title; }
				str+="}{";
				if( itemFields[3]!=null ){ str+=itemFields[3].title; }
				str+="}{\u7d50\u679c";
			}else{
				str+="}{}{}{}{";
			}
			str+="}";
			ep.puts(str+"%\n");
		}
	}

	@Override
	public void printLaTeXFoot(EdbPrint ep)
	{
	}

	@Override
	public void printCSVAll(EdbPrint ep,String[] prefix)
	{
		if( isEmpty() ){ return; }
		if( itemFields==null ){ return; }
		// The column order is the prefix cells, result (blank unless summable), A, B and C with
		// three decimals, date, EID number, then content. It must stay fixed for every row.
		EdbDoc.Container row=EdbDoc.createTableRow();
		for(int n=0;n<prefix.length;n++){
			row.add(EdbDoc.createCell(prefix[n]));
		}
		row.add(EdbDoc.createCell(mySection.myCategory.isSummable()?new EdbDoc.RealText(2,getResult()):null));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueA)));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueB)));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueC)));
		EdbDoc.Container cell=EdbDoc.createCell();
		if(eidIsValid()){
			if(getEDB().getTuple(valueEID)!=null){
				int df=itemGetDate();
				if(EdbDate.isUsable(df)){
					cell.addText(""+df);
				}
			}
		}
		row.add(cell);
		// valueEID must be non-null here, because get() is called even when the EID is not valid.
		row.add(EdbDoc.createCell(""+valueEID.get()));
		cell=EdbDoc.createCell();
		if( itemFields[0]!=null ){
			if(eidIsValid()){
				if(getEDB().getTuple(valueEID)!=null){
					cell.add(ep.createContent(valueEID));
				}else{
					EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
													 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
				}
			}else if( textIsAvailable(valueText) ){
				cell.addText(getEDB().textConversion(valueText));
			}
			if( itemFields[0].postfix!=null ){
				cell.addText(itemFields[0].postfix);
			}
		}else{
			cell.addText("---");
		}
		row.add(cell);
		ep.print(row);
	}

	@Override
	public void printCSVAllHead(EdbPrint ep,String[] prefix){}

	@Override
	public void printCSVAllFoot(EdbPrint ep,String[] prefix){}

}
