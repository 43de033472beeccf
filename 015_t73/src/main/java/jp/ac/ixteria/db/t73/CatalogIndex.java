/*
 * Renders catalog entries as EdbDoc definition-list markup. makeCatalogIndexContent emits a
 * heading with an expander button. For each catalog it then finds the governing realm through the
 * manager and maps the file to the outside location when needed. It then calls makeCatalogContent,
 * which yields a term with icon, link and restriction note, the description, and a grey detail
 * line whose parts are each switched on by a flag.
 */
package jp.ac.ixteria.db.t73;

import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73.T73Location;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

public class CatalogIndex {
	/**
	 * An entry that is neither a directory nor a file keeps an unlinked name, except at the
	 * outside location, where an empty container is returned and the entry is dropped.
	 */
	public static EdbDoc.Container makeCatalogContent(T73File linkto,T73Location loc,T73Catalog cat,T73Realm r,
		boolean printCategory,boolean printKeyword,boolean printStdDay,boolean printProvider
	) {
		EdbDoc.Container container=new EdbDoc.Container();
		String title=cat.getTitle();
		// Falls back to the catalog name when the title is not valid text.
		if(!TextUtility.textIsValid(title)) title=cat.getName();
		EdbDoc.Content name=new EdbDoc.Text(title);
		EdbDoc.Container cap=new EdbDoc.Container();
		String encLink=linkto.urlEncoded();
		// Directories link to the encoded path plus a trailing slash with the folder icon; files
		// link to the bare encoded path with the file icon.
		if(linkto.isDirectory()){
			cap.add(
				EdbDoc
					.createImage(
						linkto.getFolderIconPath(),
						Style.Display_inline,TextAlign.Bottom,Style.v_height("16pt"),new Style("margin","0px")
					)
					.linkTo(encLink+"/")
				,RawText.NBSpace
				,name
					.linkTo(encLink+"/")
			);
		}else if(linkto.isFile()){
			cap.add(
				EdbDoc
					.createImage(
						linkto.getFileIconPath(),
						Style.Display_inline,TextAlign.Bottom,Style.v_height("16pt"),new Style("margin","0px")
					)
					.linkTo(encLink)
				,RawText.NBSpace
				,name
					.linkTo(encLink)
			);
		}else{
			if(loc==T73.T73OUT) return container;
			cap.add(name);
		}
		boolean readIsRestricted=false;
		T73AccessGroup ag=r.getAccessGroup(linkto);
		// Only the reader of the current side counts: T73IN checks the inside reader, every other
		// location the outside reader; without an access group nothing is marked.
		if(ag!=null) switch(loc){
			case T73IN:
				if(ag.getInReader()!=null) readIsRestricted=true;
				break;
			default:
				if(ag.getOutReader()!=null) readIsRestricted=true;
				break;
		}
		if(readIsRestricted) cap.add(
			EdbDoc.createBlock("　　(閲覧制限あり)",
				Style.v_color("red"),TextWeight.Normal,TextSize.p80
			)
		);
		container.add(
			cap.enclosedBy(CT.DefinitionTerm,
				new Style("margin-bottom","0px")
			)
		);
		container.add(
			new Text(cat.getDescription())
				.enclosedBy(CT.DefinitionDescription,
					Style.v_color("#c06000")
				)
		);
		EdbDoc.Container dd=EdbDoc.createDefinitionDescription();
		if(printCategory){
			String s=cat.getCategory();
			if(TextUtility.textIsValid(s)) dd.add(
				new Text("（カテゴリ: "),
				EdbDoc.createBlock(s,
					Style.v_color("#404040")
				),
				new Text("）")
			);
		}
		if(printKeyword){
			Set<String> s_kw=cat.getKeywords();
			// A null or empty keyword set adds nothing, so no empty brackets appear.
			if(s_kw!=null&&!s_kw.isEmpty()){
				EdbDoc.Container kw=new EdbDoc.Container();
				for(String k:s_kw){
					kw.delimit(new Text("，")).add(EdbDoc.createBlock(k,Style.v_color("#404040")));
				}
				dd.add(new Text("（キーワード: "),kw,new Text("）"));
			}
		}
		if(printStdDay){
			String s=cat.getStdDay();
			if(TextUtility.textIsValid(s)) dd.add(
				new Text("（基準日: "),
				EdbDoc.createBlock(s,
					Style.v_color("#404040")
				),
				new Text("）")
			);
		}
		if(printProvider){
			dd.add(new Text("（供給元: "),
				EdbDoc.createBlock(r.getOfficialName(),
					Style.v_color("#404040")
				),
				new Text("）")
			);
		}
		container.add(
			dd.add(
				Style.v_color("#808080"),TextSize.p90
			)
		);
		return container;
	}
	public static EdbDoc.Container makeCatalogIndexContent(T73Manager mgr,String title,String linkto,String id,
		T73Location loc,List<T73Catalog> l_catalog
	) {
		EdbDoc.Container container=new EdbDoc.Container();
		// An empty list yields an empty container, so no heading is shown for it.
		if(l_catalog.size()==0) return container;
		container.add(
			EdbDoc.createHeading(4)
				.add(
					new Text("○ "),
					TextUtility.textIsValid(linkto)?(new Text(title)).linkTo(linkto):new Text(title),
					new Text(" "),
					T73Page.createExpanderButton(id,"block",true)
				)
		);
		EdbDoc.Container con=new EdbDoc.Container();
		for(T73Catalog cat:l_catalog){
			T73File file=cat.getT73File();
			T73Realm r=mgr.getGovernor(file);
			// On outside pages the realm maps the file to the outside location before links and
			// icons are built from it.
			if(loc==T73.T73OUT) file=r.changeLocationTo(T73.T73OUT,file);
			// Index entries omit the category but show keywords, base day and provider.
			con.add(makeCatalogContent(file,loc,cat,r,false,true,true,true));
		}
		// The division gets the same id that was passed to the expander button in the heading.
		container.add(
			con
				.enclosedBy(CT.DefinitionList)
				.enclosedBy(CT.Division,
					Attr.v_id(id)
				)
		);
		return container;
	}
}
