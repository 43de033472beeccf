/*
 * A category for EvalSheet2014 that creates one ESSection2014 per given class, indexed by
 * position, and stores a weight given by the constructor. It serialises to a UDict keyed by
 * section ID, and parseUObject reads the same keys back. Disabled sections are skipped in both
 * directions.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

public class ESCategory2014 extends ESCategory{
    EvalSheet2014 sheet;
    EvalSheet2014 getEvalSheet(){return sheet;}
    private ArrayList<ESSection2014> sections;
    @Override public List<ESSection2014> getSections(){return sections;}
    double  ekpi_weight=1.0;
    ESCategory2014(EvalSheet2014 es,int idx,boolean summable,
            String id,MLText n,Class<?>[] s,double ekpi_w){
        this.sheet=es; 
        this.myIndex=idx;
        this.summable=summable;
        this.id=id;
        this.ekpi_weight=ekpi_w;
        // The name is built from an MLText with "id " in both languages and the given name n.
        this.name=new MLText(new MLText(id+" ",id+" "),n);
        this.sections=new ArrayList<ESSection2014>();
        for(int i=0;i<s.length;i++)sections.add(new ESSection2014(this,i,s[i]));
        this.categoryTotal=new ESCommon.TotalPanel(name.get(),7,true);
    }
    //----
    public UObject makeUObject(){
        UDict dict=new UDict();
        for(ESSection2014 sec:sections){
            // Disabled sections are left out, so their data is not saved.
            if(!sec.sectionIsEnabled())continue;
            dict.putObject(sec.getID(),sec.makeUObject());
        }
        return dict;
    }
    public void parseUObject(UObject uobject){
        // Anything other than a dictionary is ignored, and keys with no entry leave their section
        // unchanged.
        if(!uobject.isDict())return;
        UDict dict=uobject.asDict();
        for(ESSection2014 sec:sections){
            if(!sec.sectionIsEnabled())continue;
            UObject uo=dict.getObject(sec.getID());if(uo==null)continue;
            sec.parseUObject(uo);
        }
    }
}
