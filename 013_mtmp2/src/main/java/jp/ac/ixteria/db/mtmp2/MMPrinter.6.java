package jp.ac.ixteria.db.mtmp2;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.mtmp2.MTMPCommon.CategoryClass;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

public abstract class MMPrinter<C extends Category> {    
    
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    
    int mtmpVersion;
    
    public static boolean grapher_enable = false;
    
    protected boolean doLink;
    protected boolean makeHistory;

    static class MMRow {
	MMCell[] cells;
	MMRow(MMCell... cs){
	    cells = cs;
	}
	double[] makeWidthArray(){
	    double[] widths = new double[cells.length];
	    for(int c=0;c<cells.length;c++){
		widths[c] = cells[c].width;
	    }
	    return widths;
	}
    }

    static class MMTable {
	String title = "";
	MMRow header;
	ArrayList<MMRow> contents = new ArrayList<MMRow>();
	/**
	 * The header row also defines the column widths returned by makeWidthArray.
	 */
	MMTable(String t, MMRow h, MMRow... rs){
	    title = t;	    
	    header = h;
	    for(MMRow r: rs){
		contents.add(r);
	    }
	}
	double[] makeWidthArray(){
	    return header.makeWidthArray();
	}
    }

    public static class HTML<C extends Category> extends MMPrinter<C> {

	private static final Attr Attr_class_contents = Attr.Class_contents;
	private static final Attr Attr_width_100 = Attr.Width_p100;

	private static final Style Style_width_10 = Style.v_width("10%");
	private static final Style Style_width_80 = Style.v_width("80%");

	static final String[] GradeBGC = {
	    "#f0f0f0",
	    "#ffe0e0", 
	    "#ffffc0", 
	    "#e0ffe0", 
	    "#c0ffff", 
	};

	static final String[] LevelBGC = {
	    "#f0f0f0",
	    "#ffe0e0", 
	    "#ffffc0", 
	    "#e0ffe0", 
	    "#c0ffff", 
	};
	       
	/**
	 * Lists the registration and viewing links for year y, then the documents stored under the
	 * registration path, one per indented line.
	 */
	private Container createType73ArchiveInfo(C cat, int y){
	    Container td = EdbDoc.createCell();
	    td.add(new Text("(登録用) "), 
		createType73ArchiveURL(cat, y, true),
		new RawText("&nbsp;&nbsp;&nbsp;&nbsp;"),
		new Text("(閲覧用) "),
		createType73ArchiveURL(cat, y, false));
	    // The TreeSet sorts the stored document names and drops duplicates before they are listed.
	    for(String s: new TreeSet<String>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y, true)))){
		td.add(Text.NewLine, 
		    RawText.NBSpace,
		    RawText.NBSpace,
		    RawText.NBSpace,
		    RawText.NBSpace).addText("　　" + s);
	    }
	    return td;
	}

	private Content createCategoryHierarchyContent(C cat, boolean withCharger, boolean linkToImage){
	    CategoryClass cc = cat.getCategoryClass();
	    Container table = EdbDoc.createTable(Attr_width_100, TextSize.p90);
	    ArrayList<CategoryClass> cclist = new ArrayList<>();
	    // Walks up from the parent and inserts at the front, so cclist runs from the topmost class
	    // down; an ancestor whose own parent is null, the root, is left out.
	    for(C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)){
		if(cat0.parent != null){
		    cclist.add(0, cat0.getCategoryClass());
		}
	    }
	    for(CategoryClass c: cclist){
		String itname = "項目";
		// Levels 0 to 3 have their own labels; any other level falls back to "項目".
		switch(c.level){
		case 0: itname = "分野";break;
		case 1: itname = "大項目";break;
		case 2: itname = "中項目";break;
		case 3: itname = "小項目";break;
		default: break;
		}
		Container tr = EdbDoc.createTableRow();
		tr.add(new Content[]{
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(itname),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(c.classCode),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(c.classTitle)
		});
		// The image cell spans all hierarchy rows plus the two rows added below, which is why its
		// row span is cclist.size() + 2; clearing linkToImage keeps it to the first row only.
		if(linkToImage && mtmpVersion >= 3 && grapher_enable && cat.isPlan()){
		    tr.add(EdbDoc.createCell(cclist.size() + 2, 1, Style.v_width("20%"))
			.add(createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "256", "4cm")));
		    linkToImage = false;
		}
		table.add(tr);
	    }
	    if(cat.isIndexMeasure()){
		MItem item = cat.getItemByName("共通観点");
		table.add(EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("CVCODE")),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item))
		));
		item = cat.getItemByName("指標");
		table.add(EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("ICODE")),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item))
		));
	    }else{
		MItem item1 = cat.getItemByName("中期目標");
		Container tr1 = EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText("小項目"),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.code)
		);
		MItem item2 = cat.getItemByName("中期計画");
		Container tr2 = EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item2.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName())
		);
		if(withCharger){
		    MValue mv = null;
		    // Scans years 5 down to 0 and keeps the first valid "担当部署" value, so the latest year
		    // that has one wins; if none is valid, mv holds the last non-null value found, or
		    // null.
		    for(int y = 5; y >= 0; y--){
			YSet yset = cat.getYSet(y);
			if(yset == null) continue;
			MItem item = yset.getItemByName("担当部署");
			if(item == null) continue;
			mv = yset.getItemDisplayValue(item);
			if(mv != null && mv.isValid()) break;
		    }
		    tr1.add(
			EdbDoc.createCell(Style.v_width("70%")).addText(cat.getItemDisplayValue(item1)),
			EdbDoc.createCell(CellType.Header, Style_width_10).addText("担当部署")
		    );
		    tr2.add(
			EdbDoc.createCell(Style.v_width("70%")).addText(cat.getItemDisplayValue(item2)),
			EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(mv)
		    );
		}else{
		    tr1.add(EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item1)));
		    tr2.add(EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item2)));
		}
		table.add(tr1, tr2);
	    }
	    return table;
	}

	@Override
	public boolean printAchievement(C cat, Config config) {

	    MTMPStorage<C> storage = editor.getStorage();
	    cat.retrieveContent();
	    // Returns a value that is not used here; the call is kept before the page is built.
	    cat.getCategoryClass();

	    Container container = createContainer(-1);
	    container.add(createHeader(getAchievementTitle(storage, cat) + (makeHistory ? " (変更履歴)" : ""), false, null));

	    if(doLink){
		Container div = createLinktoDivision();
		div.add(createLinkToHierarchy(cat, "", 36, -1, config.withDivision, makeHistory));
		if(!makeHistory){
		    div.add(createLinkToOtherMedia(64));
		}
		container.add(div);
	    }

	    Container div = new Container(EdbDoc.CT.Division, Attr_class_contents);
	    div.add(createCategoryHierarchyContent(cat, true, true));
	    container.add(div);
	    
	    // The normal page shows only the current sheet; history mode shows one sheet per stored
	    // revision instead and leaves out the graph.
	    if(!makeHistory){
		createAchievementGraph(cat, config.withDivision);
		div.add(createAchievementSheet(cat, config.withDivision, null));
	    }else{
		List<String> histories = cat.retrieveContentHistory();
		int history = 0;
		// Histories are consumed from the front; the next remaining entry is passed as the
		// previous state p, so each sheet is compared with the one after it and the last one has
		// no predecessor.
		while(histories.size() > 0){
		    String h = histories.remove(0);
		    C c = Category.getPast(cat, h);
		    C p = (histories.size() > 0 ? Category.getPast(cat, histories.get(0)) : null);
		    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
		    Container h2 = EdbDoc.createHeading(2);
		    div = new Container(EdbDoc.CT.Division, Attr_class_contents);
		    // The first history entry is shown open as the latest; every later one gets a toggle
		    // button and a division hidden by default, tied together by the id "history-N".
		    if(history == 0){
			h2.addText("最新 (" + getDateString(zdt) + ")");
		    }else{
			h2.addText("変更履歴 (" + getDateString(zdt) + ")");
			h2.add(createBlockOnOffButton("history-" +  history));
			div.add(Attr.v_id("history-" + history), Style.Display_none);
		    }
		    container.add(h2);
		    container.add(div.add(createAchievementSheet(c, config.withDivision, p)));
		    history++;
		}
	    }

	    // Each division selected by the config is appended after the main sheet, and its heading
	    // links to that division's state page only when links are on.
	    for(C d : Category.getDivisions(cat)){
		if(config.toBePrinted(d)){
		    Content con = new Text(getAchievementTitle(storage, d));
		    if(doLink){
			con = con.linkTo("../" + d.getCodeName() + "/state.html");
		    }
		    container.add(con.enclosedBy(EdbDoc.CT.Heading2),
			createAchievementSheet(d, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
		}
	    }
	    
	    container.add(createAchievementDescription(cat), createFooter());
	    container.print(doc);
	    return true;
	}
	
	private Container createCell(Attribute cell_attr, MMCell mmcell, String bgc){
	    Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, cell_attr);
	    // The size is written only when it differs from 100, so cells at the default size carry no
	    // size attribute.
	    if(mmcell.fontsize != 100f){
		cell.add(new TextSize(TextUtility.textFromReal(0, mmcell.fontsize) + "%"));
	    }
	    cell.add(
		mmcell.align, 
		mmcell.align.toTextAlign());
	    if(TextUtility.textIsValid(bgc)){
		cell.bgc(bgc);
	    }
	    // A negative width means no width style is written.
	    if(mmcell.width >= 0){
		cell.add(Style.v_width(mmcell.width + "%"));
	    }
	    return cell;
	}
	
	private Container createAchievementDescription(C cat){

	    // Version 3 and later picks the description table by whether the category is for NIAD;
	    // older versions always use the version 2 table.
	    MMTable mmTable = AchievementSheet2_description1;
	    if(mtmpVersion >= 3){
		mmTable = (cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1);
	    }
	    
	    //
	    // 分野、大、中、小の表
	    //
	    Container table1 = EdbDoc.createTable(
		Attr.v_width("74%"),
		TextSize.p80,
		Style.Display_inlineTable);
	    Container tr = EdbDoc.createTableRow();
	    for(MMCell mmcell: mmTable.header.cells){
		tr.add(createCell(CellType.Header, mmcell, null).addText(mmcell.name));
	    }
	    Container thead = tr.enclosedBy(EdbDoc.CT.TableHead);
	    Container tbody = EdbDoc.createTableBody();
	    for(MMRow mmRow: mmTable.contents){
		// cells[0].level indexes LevelBGC, so every content row's first cell must have a level
		// from 0 to 4 or the lookup throws.
		tr = EdbDoc.createTableRow().add(
		    createCell(null, mmRow.cells[0], LevelBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
		    createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)
		);
		for(int i=2;i<mmRow.cells.length;i++){
		    MMCell mmcell = mmRow.cells[i];
		    tr.add(createCell(null, mmcell, null).add(
			new Style("line-height", "1"),
			new Style("padding-top", "0px"),
			new Style("padding-bottom", "0px"))
			.addText(mmcell.name));
		}
		tbody.add(tr);
	    }
	    table1.add(thead, tbody);
	    
	    //
	    // 評定の表
	    //
	    mmTable = AchievementSheet_description2;
	    Container table2 = EdbDoc.createTable(
		Attr.v_width("25%"),
		TextSize.p80,
		Style.Display_inlineTable);
	    Container tr1 = EdbDoc.createTableRow();
	    for(MMCell mmcell: mmTable.header.cells){
		tr1.add(createCell(CellType.Header, mmcell, null).addText(mmcell.name));
	    }
	    Container thead1 = tr1.enclosedBy(EdbDoc.CT.TableHead);
	    Container tbody1 = EdbDoc.createTableBody();
	    for(MMRow mmRow: mmTable.contents){
		// cells[0].level indexes GradeBGC here, so it must also be from 0 to 4.
		tbody1.add(EdbDoc.createTableRow().add(
		    createCell(null, mmRow.cells[0], GradeBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
		    createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)
		));
	    }
	    table2.add(thead1, tbody1);

	    return new Container(EdbDoc.CT.Division,
		    Attr_class_contents, 
		    TextSize.p90,
		    TextAlign.Left, 
		    new Style("border-width","0px"))
		.add(table1, table2);
	}
	
	private Container createAchievementHeaderCell(MMCell mmcell, MSet set, String name){
	    Container cell = createCell(CellType.Header, mmcell, null).add(new Style("white-space", "normal"));
	    if(set == null){
		cell.addText(name);
	    }else{
		MItem it = set.getItemByName(name);
		// A name the set does not know leaves the header cell empty.
		if(it != null) cell.addText(it.getTitle());
	    }
	    return cell;
	}

	private Container createAchievementHeaderRow(MMRow header, MSet set){
	    Container tr = EdbDoc.createTableRow();
	    // The first header cell always shows the fixed cell name; the other cells take their item
	    // title from the set when one is given.
	    tr.add(createCell(CellType.Header, header.cells[0], null).addText(header.cells[0].name));
	    for(int i=1;i<header.cells.length;i++){
		MMCell mmcell = header.cells[i];
		tr.add(createAchievementHeaderCell(mmcell, set, mmcell.name));
	    }
	    return EdbDoc.createTableHead().add(tr);
	}

	private Container createAchievementCell(MMCell mmcell, String prefix, MSet set, MSet pset, String name, int catmode, String bgc){
	    Container td = createCell(null, mmcell, bgc);
	    if(TextUtility.textIsValid(prefix)){
		td.add(EdbDoc.createBlock(prefix + "\n", TextSize.p80));
	    }
	    if(set != null){
		MItem it = set.getItemByName(name);
		if(it != null && it.isEnabled(catmode)){
		    td.add(createReportBodyContent(it, set, pset));
		    // Without a previous set, an empty or invalid value gets blank lines so the cell keeps
		    // some height; one fewer line is added when a prefix block already fills space.
		    if(pset == null){
			MValue mv = set.getItemDisplayValue(it);
			if(mv == null || !mv.valueIsValid()){
			    td.add(new RawText(TextUtility.textIsValid(prefix) ? "&nbsp;<br />" : "&nbsp;<br />&nbsp;<br />"));
			}
		    }
		}
	    }
	    return td;
	}
    }
}
