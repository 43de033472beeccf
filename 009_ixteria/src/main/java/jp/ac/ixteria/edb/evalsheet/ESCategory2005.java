/*
 * A category for EvalSheet2005 that creates one ESSection2005 per given class and indexes it by
 * position. It serialises to a Category XML element holding the ID followed by each section's
 * element. parseXML finds the category with a matching ID in the supplied array and hands every
 * Section child to ESSection2005.parseXML. It silently does nothing when the ID is missing, empty
 * or unknown.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.edb.EDB;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ESCategory2005 extends ESCategory{
    EvalSheet2005 sheet;
    EvalSheet2005 getEvalSheet(){return sheet;}
    private ArrayList<ESSection2005> sections;
    @Override public List<ESSection2005> getSections(){return sections;}
    ESCategory2005(EvalSheet2005 es,int idx,boolean summable,String id,String n,Class<?>[] s){
        this.sheet=es; 
        this.myIndex=idx;
        this.summable=summable;
        this.id=id;
        // Both languages get the same text; id "A1" and n "Research" give "A1 Research".
        this.name=new MLText(id+" "+n,id+" "+n);
        this.sections=new ArrayList<ESSection2005>();
        // Each section's index is its position in s, which keeps tab and section indices aligned.
        for(int i=0;i<s.length;i++)sections.add(new ESSection2005(this,i,s[i]));
        this.categoryTotal=new ESCommon.TotalPanel(name.get(),7,true);
    }
    //----
    public Node makeXML(Document doc){
        Node cat=doc.createElement("Category");
        {Node nid=doc.createElement("ID");nid.appendChild(doc.createTextNode(id));cat.appendChild(nid);}
        for(ESSection2005 sec:sections)cat.appendChild(sec.makeXML(doc));
        return cat;
    }
    public static void parseXML(EDB edb,ESCategory2005[] myCategories,XMLUtility.XMLElement cat){
        XMLUtility.XMLElement idNode=cat.child("ID");if(idNode==null)return;
        String id=idNode.text();
        if(!TextUtility.textIsValid(id))return;
        ESCategory2005 category=null;
        // The first category whose id equals the XML ID is chosen.
        for(int i=0;i<myCategories.length;i++)
            if(id.equals(myCategories[i].id)){category=myCategories[i];break;}
        if(category==null)return;
        // Children other than Section, including ID, are skipped.
        for(XMLUtility.XMLElement child:cat)
            if(child.name().equals("Section"))ESSection2005.parseXML(edb,category,child);
    }
}
