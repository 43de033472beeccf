/*
 * Holds one row of a structured-folder definition: path, title, description, three levels of child
 * names, aggregation and export flags, charger and notification group lists, and a comment.
 * makeFolderList reads rows from a UTLF array and expands the child columns into synthesized
 * clones for each nested path. makeFoldersSheet writes rows back to a spreadsheet, skipping the
 * synthesized ones so only defined rows return. The object also acts as a status listener,
 * collecting messages and an error flag during group resolution.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73.T73StatusListener;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class DesignatedFolder implements T73.T73StatusListener {
	/*
		構造化フォルダ定義の構成要素
	*/
	private static final String
		CN_Folder="フォルダ",
		CN_Title="タイトル",
		CN_Description="説明",
		CN_Child1="子フォルダ1",
		CN_Child2="子フォルダ2",
		CN_Child3="子フォルダ3",
		CN_Aggregation="集積",
		CN_Export="事務外閲覧",
		CN_Charger="担当グループ",
		CN_Notify="通知アドレス",
		CN_Comment="コメント"
	;
	String name;
	String title;
	String description;
	List<String> children1=new ArrayList<>();
	List<String> children2=new ArrayList<>();
	List<String> children3=new ArrayList<>();
	T73Boolean aggregate;
	T73Boolean export;
	private T73GroupList charger;
	private T73GroupList notify;
	String comment;
	/**
	 * True for entries generated from child lists; makeFoldersSheet skips them.
	 */
	boolean synthesized=false;
	String getCharger(){
		return charger.getContent();
	}
	List<String> getChargerList(){
		return charger.getList();
	}
	T73Group getChargerGroup(T73Group.GroupResolver gm,T73StatusListener lis){
		// An empty charger list gives null without consulting the resolver.
		if(charger.isEmpty()) return null;
		return charger.getGroup(gm,lis);
	}
	String getNotify(){
		return notify.getContent();
	}
	T73Group getNotifyGroup(T73Group.GroupResolver gm,T73StatusListener lis){
		return notify.getGroup(gm,lis);
	}
	private String status;
	@Override public void addStatus(String st){
		// Messages are joined with newlines; makeFolderList and createClone start status as "",
		// and addError also sets the error flag.
		if(TextUtility.textIsValid(status)) status+="\n";
		status+=st;
	}
	private boolean error;
	@Override public void addError(String st){
		addStatus(st);
		error=true;
	}
	@Override public boolean hasError(){
		return error;
	}
	/**
	 * Copies aggregate and export into new T73Boolean objects but shares the charger and notify
	 * lists with this folder. The child lists stay empty, so a clone is never expanded further.
	 */
	public DesignatedFolder createClone(T73File folder){
		DesignatedFolder df=new DesignatedFolder();
		df.name=folder.getPath();
		df.title=title;
		df.description=description;
		df.aggregate=new T73Boolean(aggregate);
		df.export=new T73Boolean(export);
		df.charger=charger;
		df.notify=notify;
		df.comment=comment;
		df.synthesized=true;
		df.status="";
		return df;
	}
	/**
	 * Same as the T73File version but takes the path text directly; makeFolderList uses this one.
	 */
	public DesignatedFolder createClone(String path){
		DesignatedFolder df=new DesignatedFolder();
		df.name=path;
		df.title=title;
		df.description=description;
		df.aggregate=new T73Boolean(aggregate);
		df.export=new T73Boolean(export);
		df.charger=charger;
		df.notify=notify;
		df.comment=comment;
		df.synthesized=true;
		df.status="";
		return df;
	}
	public static void makeFoldersSheet(T73Workbook book,Sheet sheet,List<DesignatedFolder> folders){
		String[] header={
			CN_Folder,
			CN_Title,
			CN_Description,
			CN_Child1,
			CN_Child2,
			CN_Child3,
			CN_Aggregation,
			CN_Export,
			CN_Charger,
			CN_Notify,
			CN_Comment
		};
		// Header and data cells follow one column order; the header takes row 0, so data starts at
		// row 1.
		book.setDefaultColumnStyle(sheet,header.length);
		int rows=0;
		book.createHeader(sheet,rows++,header);
		for(DesignatedFolder df:folders){
			if(df.synthesized) continue;
			Row row=book.createRow(sheet,rows++);
			int cols=0;
			book.createStringCell(row,cols++,df.name);
			book.createStringCell(row,cols++,df.title);
			book.createStringCell(row,cols++,df.description);
			book.createStringCell(row,cols++,makeChildrenValue(df.children1));
			book.createStringCell(row,cols++,makeChildrenValue(df.children2));
			book.createStringCell(row,cols++,makeChildrenValue(df.children3));
			book.createStringCell(row,cols++,df.aggregate.toString());
			book.createStringCell(row,cols++,df.export.toString());
			book.createStringCell(row,cols++,df.charger.getContent());
			book.createStringCell(row,cols++,df.notify.getContent());
			book.createStringCell(row,cols++,df.comment);
		}
		book.autoSizeColumn(sheet,header.length);
		book.setAutoFilter(sheet,header.length);
	}
	/**
	 * Joins names with commas; an empty list yields "".
	 */
	private static String makeChildrenValue(List<String> children){
		String value="";
		for(String s:children){
			if(TextUtility.textIsValid(value)) value+=",";
			value+=s;
		}
		return value;
	}
	/**
	 * Collapses the text with textToOneWord, then splits it as comma-separated values.
	 */
	private static List<String> makeChildrenList(String text){
		return T73.csv2list(TextUtility.textToOneWord(text));
	}
	public static List<DesignatedFolder> makeFolderList(UArray farray){
		List<DesignatedFolder> folders=new ArrayList<>();
		for(UObject uo:farray){
			// Non-dictionary items and rows without valid folder text are skipped.
			if(!uo.isDict()) continue;
			UDict dict=uo.asDict();
			String fn=dict.getText(CN_Folder,null);
			if(!TextUtility.textIsValid(fn)) continue;
			DesignatedFolder df=new DesignatedFolder();
			df.name=fn;
			df.title=dict.getText(CN_Title,"");
			df.description=dict.getText(CN_Description,"");
			df.children1=makeChildrenList(dict.getText(CN_Child1,""));
			df.children2=makeChildrenList(dict.getText(CN_Child2,""));
			df.children3=makeChildrenList(dict.getText(CN_Child3,""));
			String aggr=dict.getText(CN_Aggregation,"");
			aggr=TextUtility.textToOneWord(aggr);
			df.aggregate=T73Boolean.parse(aggr);
			String export=dict.getText(CN_Export,"");
			export=TextUtility.textToOneWord(export);
			df.export=T73Boolean.parse(export);
			df.charger=new T73GroupList(dict.getText(CN_Charger,""));
			df.notify=new T73GroupList(dict.getText(CN_Notify,""));
			df.comment=dict.getText(CN_Comment,"");
			df.status="";
			folders.add(df);
			// Each child1 name goes under the folder, each child2 under every child1 path, and
			// each child3 under every child2 path. With two child1, three child2 and one child3
			// names, this adds 2+6+6=14 clones after the folder. Clones have empty title and
			// description.
			for(String c1:df.children1){
				DesignatedFolder c1df=df.createClone(
					(new T73File(df.name)).concatenate(c1).getPath()
				);
				c1df.description="";
				c1df.title="";
				folders.add(c1df);
				for(String c2:df.children2){
					DesignatedFolder c2df=df.createClone(
						(new T73File(c1df.name)).concatenate(c2).getPath()
					);
					c2df.description="";
					c2df.title="";
					folders.add(c2df);
					for(String c3:df.children3){
						DesignatedFolder c3df=df.createClone(
							(new T73File(c2df.name)).concatenate(c3).getPath()
						);
						c3df.description="";
						c3df.title="";
						folders.add(c3df);
					}
				}
			}
		}
		return folders;
	}
}
