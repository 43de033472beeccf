/*
 * Represents one section of a category whose items are instances of a supplied class; it reads
 * that class's static id and MLText title and creates items reflectively. Items are stored as a
 * UArray of UDict entries: makeUObject writes the non-empty items, and parseUObject rebuilds the
 * item list from such an array. In EKPI mode, the section total is scaled by the category's
 * weight.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

public class ESSection2014 extends ESSection
{
	ESCategory2014 myCategory;
	@Override ESCategory2014 getCategory(){return myCategory;}
	String sectionId="○";
	MLText sectionTitle=new MLText("(none)","(none)");
	String sectionAttentions="（なし）";
	private ESCommon.TotalPanel secTotal;
	@Override ESCommon.TotalPanel getTotalPanel(){return secTotal;}

	//引数のクラスのSectionItemがこのセクションのItemとして使用される
	ESSection2014(ESCategory2014 category,int idx,Class<?> c)
	{
		super();
		this.myCategory=category;
		this.myIndex=idx;
		this.itemClass=c;
		try
		{
			this.sectionId=(String)this.itemClass.getField("id").get(null);
			// Here the title field must be a public static MLText, unlike the String read by
			// ESSection2005.
			this.sectionTitle=(MLText)this.itemClass.getField("title").get(null);
		}
		catch(NoSuchFieldException|IllegalAccessException e)
		{
			System.err.println(e);
		}
		this.secTotal=new ESCommon.TotalPanel(this.getID(),5,false);
	}
	@Override String getCSID()
	{
		return this.myCategory.getID()+":"+this.sectionId;
	}
	@Override public String getID()
	{
		return this.sectionId;
	}
	@Override MLText getTitle()
	{
		return new MLText(new MLText(this.sectionId+" ",this.sectionId+" "),this.sectionTitle);
	}
	@Override public MLText getTitle(final int no)
	{
		// A section still carrying the default id "○" keeps its plain title; otherwise the id is
		// replaced by a circled digit, e.g. no=0 gives the prefix "① ".
		return this.sectionId.equals("○") ? this.getTitle()
				: new MLText(new MLText(ESCommon.getMaruDigit(no)+" ",ESCommon.getMaruDigit(no)+" "),this.sectionTitle);
	}
	@Override String getAttentions()
	{
		return this.sectionAttentions;
	}
	@Override void setAttentions(String s)
	{
		this.sectionAttentions=s;
	}
	//DB用
	public UObject makeUObject()
	{
		UArray array=new UArray();
		// Empty items, and items whose dict is null or empty, are skipped, so a section with no
		// content yields an empty array.
		for(SectionItem item:this.itemList)
		{
			if(item.isEmpty()) continue;
			UDict dict=item.makeDict();
			if(dict==null||dict.isEmpty()) continue;
			array.addObject(dict);
		}
		return array;
	}
	@Override public double getTotal()
	{
		double total;
		switch(ESCommon.processingMode)
		{
		case EKPI:
			// E.g. a base total of 8.0 with a category weight of 0.75 gives 6.0; other modes
			// return the base total unchanged.
			total=super.getTotal()*this.myCategory.ekpi_weight;
			break;
		default:
			total=super.getTotal();
			break;
		}
		return total;
	}
	public void parseUObject(UObject uobject)
	{
		// Input that is not an array is ignored, and the current item list is kept.
		if(!uobject.isArray()) return;
		UArray array=uobject.asArray();
		this.itemList=new ArrayList<SectionItem>();
		// Runs before any item is created; its return value is not used here.
		this.getThisYear();
		for(UObject uo:array)
		{
			if(uo==null||!uo.isDict()) continue;
			SectionItem2014 item=this.createItem();
			// An entry is dropped when item creation fails or the new item reports its section as
			// disabled.
			if(item==null||!item.sectionIsEnabled()) continue;
			item.parseDict(uo.asDict());
			this.itemList.add(item);
		}
		// The pane is refreshed even in batch mode, where no extra item is appended.
		if(!ESCommon.batchProcessing) this.addNewItem();
		this.refreshPane();
	}
	//アイテムの生成
	@Override SectionItem2014 createItem()
	{
		if(this.itemClass!=null)
		{
			try
			{
				//項目クラスの(ESSection2014)コンストラクタをリフレクションで呼ぶ
				SectionItem2014 item=null;
				// Needs a declared constructor taking exactly an ESSection2014; failures are
				// printed and yield null, which parseUObject skips.
				Constructor<?> con=this.itemClass.getDeclaredConstructor(ESSection2014.class);
				item=(SectionItem2014)con.newInstance(this);
				return item;
			}
			catch(NoSuchMethodException|InstantiationException|IllegalAccessException|InvocationTargetException e)
			{
				System.err.println(e);
			}
		}
		return null;
	}
	@Override SectionItem2014 duplicateSectionItem(SectionItem it)
	{
		return it.duplicate(this);
	}
	@Override String getHumanPresentableName(){return "SectionItem2014";}
}
