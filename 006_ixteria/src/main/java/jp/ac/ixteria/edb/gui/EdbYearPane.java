/*
 * An integer pane for a year from 0 to 9999 with the suffix "年". The display text and the editor's
 * suffix both add the Japanese era year, computed from an EdbDate on April 1 of that year, while
 * the value itself is edited only as a Western-calendar year.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDate;

/**
 * 年を表すコンポーネント
 * 西暦年値と和暦年値の両方を表示しますが，編集のみ西暦だけで行います．
 */
public class EdbYearPane extends EdbIntegerPane{
    public EdbYearPane(EdbEditorOwner eo,MLText tit,String pre,String text){
	super(eo,tit,pre,text,"年");
	vmin=0; vmax=9999;
    }
    static class YearEditor extends EdbIntegerPane.IntegerEditor{
	YearEditor(EdbEditorOwner eo,MLText tit,String pre,int v,int vmin,int vmax,String post){
	    super(eo,tit,pre,v,vmin,vmax,post);
	}
	@Override
	void updateComment(){
	    int y=integerModel.getNumber().intValue();
	    // Outside vmin..vmax the suffix shows without the era year.
	    if(vmin<=y&&y<=vmax)
		postfixLabel.setText(postfix+" ("+ new EdbDate(y,4,1).toJEraYearString()+")");
	    else postfixLabel.setText(postfix);
	}
    }

    @Override
    protected String makeComment(int y){
	// Requires y > 0, so year 0 shows no era text even though vmin allows it.
	if(y>0) return " ("+ new EdbDate(y,4,1).toJEraYearString()+")";
	return "";
    }
    @Override
    protected void createEditor(){
	integerEditor=new YearEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
    }
}
