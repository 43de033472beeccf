/*
 * Represents one section of a category whose items are instances of a class supplied at
 * construction. The section reads that class's static id and title and creates items by calling
 * its constructor reflectively. It writes its item list as XML, and parseXML finds the matching
 * existing section in the category by ID and replaces its items with those parsed from the Item
 * children.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.edb.EDB;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ESSection2005 extends ESSection
{
	ESCategory2005 myCategory;
	@Override ESCategory2005 getCategory(){return myCategory;}
	String sectionId="○";
	String sectionTitle="(none)";
	String sectionAttentions="";
	private ESCommon.TotalPanel secTotal;
	@Override ESCommon.TotalPanel getTotalPanel(){return secTotal;}

	//引数のクラスのSectionItemがこのセクションのItemとして使用される
	ESSection2005(ESCategory2005 category,int idx,Class<?> c)
	{
		this.myCategory=category;
		this.myIndex=idx;
		this.itemClass=c;
		try
		{
			// Both fields are read with get(null), so they must be public static fields of the
			// item class; if one is missing, the error is printed and the remaining defaults stay
			// in place.
			this.sectionId=(String)this.itemClass.getField("id").get(null);
			this.sectionTitle=(String)this.itemClass.getField("title").get(null);
		}
		catch(NoSuchFieldException|IllegalAccessException e)
		{
			System.err.println(e);
		}
		// Created after the id is read, so the panel label shows the section id rather than the
		// default.
		this.secTotal=new ESCommon.TotalPanel(this.getID(),5,false);
	}
	@Override String getCSID()
	{
		// E.g. category "A" and section "1" give "A:1".
		return this.myCategory.getID()+":"+this.sectionId;
	}
	@Override public String getID()
	{
		return this.sectionId;
	}
	@Override MLText getTitle()
	{
		// Both language texts are the same "id title" string.
		return new MLText(this.sectionId+" "+this.sectionTitle,this.sectionId+" "+this.sectionTitle);
	}
	@Override String getAttentions()
	{
		return this.sectionAttentions;
	}
	@Override void setAttentions(String s)
	{
		this.sectionAttentions=s;
	}

	//XML書き出し(保存用)
	@SuppressWarnings("deprecation")
	public Node makeXML(Document doc)
	{
		Node sec=doc.createElement("Section");
		Node id=doc.createElement("ID");
		id.appendChild(doc.createTextNode(this.getID()));
		sec.appendChild(id);
		// Items whose makeXML returns null are left out, so the Section element holds the ID plus
		// only the items that produced nodes.
		for(SectionItem item:this.itemList)
		{
			Node itemNode=item.makeXML(doc);
			if(itemNode!=null) sec.appendChild(itemNode);
		}
		return sec;
	}
	public static void parseXML(EDB edb,ESCategory2005 category,XMLUtility.XMLElement sec)
	{
		XMLUtility.XMLElement idNode=sec.child("ID");
		// A missing ID element, an invalid ID text, or an ID matching no section in the category
		// makes the whole element be ignored.
		if(idNode==null) return;
		String id=idNode.text();
		if(!TextUtility.textIsValid(id)) return;
		ESSection2005 section=null;
		for(ESSection2005 s:category.getSections())
		{
			if(id.equals(s.getID()))
			{
				section=s;
				break;
			}
		}
		if(section==null) return;
		//項目リストを作り直してから読み込む
		section.itemList=new ArrayList<SectionItem>();
		// The item list was just replaced, so items already in the section are dropped; only
		// children named Item are parsed, and null results are skipped.
		for(XMLUtility.XMLElement child:sec)
		{
			if(child.name().equals("Item"))
			{
				SectionItem2005 item=SectionItem2005.parseXML(edb,section,child);
				if(item!=null) section.itemList.add(item);
			}
		}
		// Outside batch mode, one more item is appended via addNewItem after the loaded ones.
		if(!ESCommon.batchProcessing) section.addNewItem();
	}
	//アイテムの生成
	@Override SectionItem2005 createItem()
	{
		if(this.itemClass!=null)
		{
			try
			{
				//項目クラスの(ESSection2005)コンストラクタをリフレクションで呼ぶ
				SectionItem2005 item=null;
				// Needs a declared constructor taking exactly an ESSection2005; any reflective
				// failure is printed and null is returned, as it is when no item class was given.
				Constructor<?> con=this.itemClass.getDeclaredConstructor(ESSection2005.class);
				item=(SectionItem2005)con.newInstance(this);
				return item;
			}
			catch(NoSuchMethodException|InstantiationException|IllegalAccessException|InvocationTargetException e)
			{
				System.err.println(e);
			}
		}
		return null;
	}
	@Override SectionItem2005 duplicateSectionItem(SectionItem it)
	{
		// Delegates to the item, passing this section as the target of the copy.
		return it.duplicate(this);
	}
	@Override String getHumanPresentableName(){return "SectionItem2005";}
}
