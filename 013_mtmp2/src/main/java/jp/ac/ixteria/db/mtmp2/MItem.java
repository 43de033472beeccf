/*
 * Describes one field of a data set for the editor panes: a display title, a short name, a
 * description, a path into the data set, the class of the value it holds, and a display width. The
 * mode bitmask is tested with isEnabled, and three booleans mark array, supervised and
 * no-text-conversion items.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

public class MItem{
	int mode;
	String title;		// Pane上に示すタイトル(項目名) 例 "ファイル名"
	String name;		// 英数と_などからなるタイトルに準ずる物で、edb.dataset.value.xxx の最後の部分になるものを想定
	String description;	// タイトルより詳しい中身の説明
	UPath  path;		// edb.dataset.value.xxx 
	Class  myClass;		// アイテムがもつオブジェクトの型
	int width;
	/**
	 * Neither constructor sets height or border, so they stay at 0 and false.
	 */
	int height;
	boolean border;
	boolean is_array;		// 配列として扱う場合はtrue
	boolean is_supervised;		// 参照用あるいは値を変更しない方が良い項目はtrue
	boolean no_text_conversion;	// TextAreaに表示する際に文字列コードの変換をしない場合はtrue

	void setArray(boolean b){is_array=b;}
	boolean isArray(){return(is_array);}
	
	void setSupervised(boolean b){is_supervised=b;}
	boolean isSupervised(){return(is_supervised);}
	
	void setNoTextConversion(boolean c){no_text_conversion=c;}
	boolean getNoTextConversion(){return(no_text_conversion);}
	
	/**
	 * This is an exact class match, so a subclass of UDate would not count.
	 */
	boolean isDate(){return(myClass==UDate.class);}	// 日付型のアイテムかどうか

	/**
	 * This always wraps the text in a UString, whatever myClass holds.
	 */
	UObject createObject(String s){return(new UString(s));}	// String→UObject変換
	
	// 基本のMItem
	MItem(int m,String t,String n,String d,UPath p,Class c,int w){
		mode=m;title=t;name=n;description=d;path=p;myClass=c;width=w;
	}
	// 標準のMItem(UStringの値を持つもの)
	MItem(int m,String t,String n,String d,UPath p,int w){this(m,t,n,d,p,UString.class,w);}
	
	int	getMode(){return(mode);}
	/**
	 * True when mode and m share any bit. For example, mode 5 (binary 101) with m=4 gives true,
	 * and with m=2 gives false.
	 */
	boolean	isEnabled(int m){return((mode & m)!=0);}
	String	getTitle(){return(title);}
	String	getName(){return(name);}
	String	getDescription(){return(description);}
	UPath	getPath(){return(path);}
	int	getWidth(){return(width);};
	int	getHeight(){return(height);};
	/**
	 * The value is returned unchanged.
	 */
	MValue	convertToDisplayValue(MValue mv){return(mv);}
}
