package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * Base for 2005-style section items. The item panel is built once in makePane, and the per-field
 * panels below are laid out in it.
 */
abstract class SectionItem2005 extends SectionItem {
    private ESSection2005 mySection;

    /**
     * Title, description, unit postfix and input type for one field. defValue stays 0 unless the
     * double constructor is used.
     */
    static class ItemField {
	String title;
	String description;
	String postfix;
	FieldType type = FieldType.FT_TEXT;

	ItemField(FieldType type, String title, String description, String postfix) {
	    this.type = type;
	    this.title = title;
	    this.description = description;
	    this.postfix = postfix;
	}
	ItemField(String title, String description, String postfix) {
	    this(FieldType.FT_TEXT, title, description, postfix);
	}
	ItemField(String title, String description) {
	    this(FieldType.FT_TEXT, title, description, null);
	}
	/**
	 * Always a text field; defValue is set after delegating because the other constructors do not
	 * take it.
	 */
	ItemField(double value, String title, String description) {
	    this(FieldType.FT_TEXT, title, description, null);
	    this.defValue = value;
	}
	ItemField(FieldType type, String title, String description) {
	    this(type, title, description, null);
	}
	
	double defValue;
    }

    GridBagConstraints constraints = new GridBagConstraints();
    Color bgc = Color.WHITE;
    EdbPanel panel;

    class FieldPanel extends EdbPanel {
	JTextComponent textHolder;
	JComponent valueHolder;
	EdbLabel desc;
	/**
	 * Reads the field as a number. Any text that does not parse gives 0, as does a holder type
	 * that is neither text nor combo box.
	 */
	double getValue() {
	    if(valueHolder instanceof JTextComponent) {
		JTextComponent field = (JTextComponent)valueHolder;
		double v = 0;
		try {
		    String t = field.getText();
		    // Text is normalised first and full-width periods become ASCII, so "１２．５" can parse as
		    // 12.5.
		    String ct = SectionItem2005.this.getEDB().textConversion(t);
		    ct = ct.replaceAll("．","."); //全角のピリオドを半角のピリオドに変換する
		    // The normalised text is written back only when it differs, so the field shows exactly
		    // what was parsed.
		    if(!t.equals(ct)) field.setText(ct);
		    if(ct != null) v = Double.parseDouble(ct);
		} catch (NumberFormatException ex) {
		    v = 0;
		}
		return v;
	    }

	    if(valueHolder instanceof JComboBox) {
		JComboBox field = (JComboBox)valueHolder;
		double v = 0;
		try {
		    // Combo entries must be CBItemObj; their string value is what gets parsed.
		    v = Double.parseDouble(((CBItemObj)field.getSelectedItem()).getValue());
		} catch (NumberFormatException ex) {
		    v = 0;
		}
		return v;
	    }

	    System.err.println("getFieldValue : Unknown method");

	    return 0;
	}
	void setValue(double value) {
	    if(valueHolder instanceof JTextComponent) {
		JTextComponent field = (JTextComponent)valueHolder;

	        field.setText(String.valueOf(value));

		// A zero value is highlighted yellow to flag it; any other value resets the background to
		// white. Only text holders are handled.
		this.setBackground(value == 0?Color.YELLOW:Color.WHITE);

		return;
	    }
	    System.err.println("setValue : Unknown method");
	}
	/**
	 * Returns "" rather than null when the panel has no text holder.
	 */
	String getText() {
	    if(textHolder != null) return textHolder.getText();
	    return "";
	}
	void setText(String text) {
	    if(textHolder != null) textHolder.setText(text);
	}
	/**
	 * The label goes in row 1 of the field panel, below the field itself, and is remembered so
	 * hideDescription can remove it.
	 */
	void showDescription(int row, int col, int span, EdbLabel descLabel) {
	    desc = descLabel;
	    add(row, col, span, desc, GridBagConstraints.CENTER);
	}
	/**
	 * Does nothing when no description is shown, so repeated calls are harmless.
	 */
	void hideDescription() {
	    if(desc == null) return;
	    this.remove(desc);
	    desc = null;
	}
    }
    protected FieldPanel panel_fieldText = null;
    protected FieldPanel panel_valueA = null;
    protected FieldPanel panel_valueB = null;
    protected FieldPanel panel_valueC = null;
    protected FieldPanel panel_result = null;

    ItemField[] itemFields;

    /**
     * The first call builds the panel. Later calls reuse it and only change the border title, so
     * makeGUI runs once per item.
     */
    @Override
    JComponent makePane(String title) {
	if(panel == null) {
	    panel = new EdbPanel(Color.WHITE);
	    panel.setBorder(EdbGUI.createTitledEtchedBorder(title, EdbGUI.MENU_FONT));

	    constraints.weightx = 1;
	    constraints.weighty = 0;
	    constraints.gridy = 0;

	    // Set before makeGUI so this colour is in effect while the fields are built.
	    bgc = Color.YELLOW;

	    makeGUI();
	} else {
	    TitledBorder tb = (TitledBorder)panel.getBorder();
	    tb.setTitle(title);
	}

	return panel;
    }

    private EdbPanel descriptionPanel = null;

    /**
     * Does nothing if descriptions are already shown or makePane has not built the panel. Entry 0
     * describes the text field and entries 1 to 3 describe values A to C. Each is shown only if
     * its panel and a valid description both exist.
     */
    void showDescription() {
	if(descriptionIsShown()) return;
	if(panel == null) return;

	ItemField[] itemFields = this.itemFields;

	if(panel_fieldText != null && itemFields != null && itemFields.length > 0 && itemFields[0] != null && TextUtility.textIsValid(itemFields[0].description)) {
	    panel_fieldText.showDescription(1,1,3,makeDescriptionLabel(itemFields[0].description, 512));
	}
	if(panel_valueA != null && itemFields != null && itemFields.length > 1 && itemFields[1] != null && TextUtility.textIsValid(itemFields[1].description)) {
	    panel_valueA.showDescription(1,0,4,makeDescriptionLabel(itemFields[1].description, 256));
	}
	if(panel_valueB != null && itemFields != null && itemFields.length > 2 && itemFields[2] != null && TextUtility.textIsValid(itemFields[2].description)) {
	    panel_valueB.showDescription(1,0,4,makeDescriptionLabel(itemFields[2].description, 192));
	}
	if(panel_valueC != null && itemFields != null && itemFields.length > 3 && itemFields[3] != null && TextUtility.textIsValid(itemFields[3].description)) {
	    panel_valueC.showDescription(1,0,4,makeDescriptionLabel(itemFields[3].description, 192));
	}
	
	// Layout: row 0 holds a notice for certain classes, row 1 holds reference buttons, row 2 holds
	// the guideline link and the hide button.
	descriptionPanel = new EdbPanel(Color.WHITE);
	int row = 0;
	String description = "";
	// Exact class comparison, so subclasses of these classes get no notice.
	if(this.getClass() == Research2.class) {
	    description += "<span style=\"color:red;\">";
	    description += "論文・作品については年度ではなく，歴年の業績を対象とします．";
	    description += "</span>";
	}
	else if(this.getClass() == Research3.class) {
	    description += "<span style=\"color:red;\">";
	    description += "学会発表等については年度の業績を対象とします．";
	    description += "</span>";
	}
	else if(this.getClass() == Research6.class) {
	    description += "<span style=\"color:red;\">";
	    description += "このセクションの集計値は，各アイテムの結果の合計値ではありません．<br>";
	    description += "各アイテムの結果の合計値(額)により評価点を算出し，それがセクションの集計値として画面に表示されております．<br>";
	    // Items are summed and then mapped to a score. For example, a total of 4000万円 falls in the
	    // 3000万 to 5000万 band and scores 300.
	    description += "<table border=\"1\">";
	    description += "<tr><th>アイテムの合計額</th><th>評価点</th></tr>";
	    description += "<tr align=\"right\"><td>5000万円以上</td><td>500</td></tr>";
	    description += "<tr align=\"right\"><td>3000万円以上\u301c5000万円未満</td><td>300</td></tr>";
	    description += "<tr align=\"right\"><td>1000万円以上\u301c3000万円未満</td><td>200</td></tr>";
	    description += "<tr align=\"right\"><td>300万円以上\u301c1000万円未満</td><td>150</td></tr>";
	    description += "<tr align=\"right\"><td>300万円未満</td><td>100</td></tr>";
	    description += "</table>";
	    description += "</span>";
	}
	// Row advances even when no notice is added, so the button rows keep fixed positions.
	if(!description.equals("")) descriptionPanel.add(row,0,2,new EdbLabel("<html>\n"+description));
	row++;

	// 1-based category and section numbers joined by a hyphen. Category index 2 with section index
	// 0 gives "3-1", used as the page anchor.
	String anc = (mySection.myCategory.getIndex()+1) + "-" + (mySection.getIndex()+1);
	if(this.getClass() == Management5.class || this.getClass() == Management6.class) {
	    EdbButton memberTableButton;
	    {
		EDB edb = getEDB();
		MLText title = new MLText("別表「組織運営の⑤⑥にかかる全学委員会一覧表」を見る");
		memberTableButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/zengakuiinkai.pdf"));
	    }
	    memberTableButton.setFont(EdbGUI.MENU_FONT);
	    memberTableButton.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,memberTableButton);

	    // The year-specific roster button exists only for 2007 to 2013; other years show just the
	    // table button.
	    if(getThisYear() == 2007) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2007年度(平成19年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h19meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2008) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2008年度(平成20年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h20meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2009) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2009年度(平成21年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h21meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2010) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2010年度(平成22年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h22meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2011) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2011年度(平成23年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h23meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2012) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2012年度(平成24年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h24meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2013) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2013年度(平成25年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h25meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	}
	// Uses column 0 of row 1, the same cell as the Management button. The exact class checks mean
	// only one of the two is ever added.
	if(this.getClass() == Support1.class) {
	    EdbButton viewGakunaiJigyoHten;
	    {
		EDB edb = getEDB();
		MLText title = new MLText("別紙「全学的支援業務分類表」を見る");
		viewGakunaiJigyoHten = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/siengyoum.pdf"));
	    }
	    viewGakunaiJigyoHten.setFont(EdbGUI.MENU_FONT);
	    viewGakunaiJigyoHten.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,viewGakunaiJigyoHten);
	}
	row++;

	//教員業績評価の入力上の留意点
	String helpURL = null;
	// For years outside 2007 to 2013, helpURL stays null and no guideline button is added.
	if(getThisYear() == 2007) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2008.htm" + "#" + anc;
	else if(getThisYear() == 2008) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2009.htm" + "#" + anc;
	else if(getThisYear() == 2009) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2010.htm" + "#" + anc;
	else if(getThisYear() == 2010) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2011.htm" + "#" + anc;
	else if(getThisYear() == 2011) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2012.htm" + "#" + anc;
	else if(getThisYear() == 2012) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2013.htm" + "#" + anc;
	else if(getThisYear() == 2013) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2014.htm" + "#" + anc;

	EdbButton viewRyuiten = null;
	if(helpURL != null) viewRyuiten = new EdbButton(new EdbHelpViewer.Action(getEDB(),new MLText("この項目の『教員業績評価の入力上の留意点』を見る"),helpURL));
	if(viewRyuiten != null) {
	    viewRyuiten.setFont(EdbGUI.MENU_FONT);
	    viewRyuiten.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,viewRyuiten);
	}
	
	// The listener is this item, and the action command string is what it receives when the button
	// is pressed.
	EdbButton hideButton = new EdbButton(new MLText("解説文を消す","Hide Explanation"));
	hideButton.addActionListener(this);
	hideButton.setActionCommand("jp.ac.ixteria.edb.evalsheet.SectionItem.HideDescription");
	hideButton.setFont(EdbGUI.MENU_FONT);
	hideButton.setBackground(Color.WHITE);
	descriptionPanel.add(row,1,hideButton);
	
	// Spans 7 columns at row 2 of the item panel. revalidate is needed because the panel may
	// already be on screen.
	panel.add(2,0,7,descriptionPanel);
	panel.revalidate();
    }
    
}
