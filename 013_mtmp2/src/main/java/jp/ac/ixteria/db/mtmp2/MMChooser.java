/*
 * Builds a modal output-options dialog from optional chooser panels and exposes what the user
 * picked. The constructor creates the year or achievement, item, division and media panels from
 * its arguments. askOutputContent and the askMode, askSpecifyCategory and askWithDivision flags
 * add further panels, and show builds the mode and scope panels, stacks each panel under its title
 * in a JOptionPane and returns the option pressed. Change events from the with-division mode
 * button and the scope check boxes go to stateChanged, which enables or disables the division
 * controls. After show returns, the getters and createConfig read the live widgets, so they
 * reflect the choices left in that dialog.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbCheckBox;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbRadioButton;

public class MMChooser implements ChangeListener {

	/**
	 * Panel with a heading that show places above it in the dialog; the heading is an Object so a
	 * subclass can replace the string with a component it can disable.
	 */
	public static class EdbTitledPanel extends EdbPanel {
		Object title;
		public Object getTitle(){
			return title;
		}
		public EdbTitledPanel(String t){
			title = t;
		}
	}
	/**
	 * Radio button that also keeps its plain label and a description, which the media and content
	 * panels print beside it; their getSelected returns the button text.
	 */
	public static class RB extends EdbRadioButton {
		String title;
		MLText description;
		public RB(String t, MLText d){
			super(new MLText(t));
			title = t;
			description = d;
		}
	}
	/**
	 * Radio button tagged with an integer mode value, which getMode0 reads from the selected one.
	 */
	class Mode extends EdbRadioButton {
		MLText title;
		int mode;
		Mode(MLText t, int m){
			super(t);
			title = t;
			mode = m;
		}
	}
	/**
	 * Small-font check box that remembers the string it was built from, so selections can be
	 * returned as those strings.
	 */
	private class CItem extends EdbCheckBox {
		String item;
		CItem(String ci, boolean sel){
			super(new MLText(ci),sel);
			setFont(EdbGUI.SMALL_FONT);
			item = ci;
		}
	}
	private EdbButton createButton(MLText title, ActionListener al, String cmd) {
		EdbButton button = new EdbButton(title, al, cmd);
		button.setFont(EdbGUI.SMALL_FONT);
		return button;
	}
	class ItemChooser extends EdbTitledPanel implements ActionListener {
		List<CItem> l_citems = new ArrayList<CItem>();
		/**
		 * One check box per item, pre-ticked when it is in selected (a null set ticks none); with
		 * no items the panel stays empty, without even the two buttons.
		 */
		ItemChooser(List<String> items, Set<String> selected){
			super("◎出力項目を選択してください");
			if(items==null || items.size()==0){ return; }
			for(String item : items) {
				l_citems.add(new CItem(item, selected!=null && selected.contains(item)));
			}
			EdbPanel panel = new EdbPanel();
			{
				int COLs = 8;
				int y = 0;
				int size = l_citems.size();
				// ym is the row count, the ceiling of size over COLs, so items fill columns top to
				// bottom; for example 20 items give ym = 3 and seven columns.
				int ym = (size+COLs-1)/COLs;
				for(CItem ci : l_citems){
					int px = 0, py = y++;
					// Folds the running index into a column-major position: with ym = 3, index 7
					// folds twice to py 1, px 6; each column spans three grid cells, the box and
					// then a spacer.
					while (py >= ym) { py -= ym; px += 3; }
					panel.add(py, px, ci, 17);
					panel.add(py, px + 1, new EdbLabel("　", EdbGUI.SMALL_FONT), 17);
				}
			}
			this.add(0, 0, 5, panel);
			add(1, 0, createButton(EdbGUI.mlt_SelectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.SelectAll"));
			add(1, 1, createButton(EdbGUI.mlt_DeselectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll"));
		}
		void selectAll(){
			for(CItem ci : l_citems) { ci.setSelected(true); }
		}
		void deselectAll(){
			for(CItem ci : l_citems) { ci.setSelected(false); }
		}
		/**
		 * Returns a new set of the ticked item strings, empty when nothing is ticked.
		 */
		public Set<String> getSelectedItems(){
			Set<String> items = new HashSet<>();
			for(CItem ci : l_citems) {
				if(ci.isSelected()) items.add(ci.item);
			}
			return items;
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Only the two buttons built above send these commands; any other command goes to the
			// shared default handler.
			switch(ae.getActionCommand()){
				case "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll": selectAll(); break;
				case "jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll": deselectAll(); break;
				default:  EdbGUI.defaultActionPerformed(ae);
			}
		}		
	}

	/**
	 * Controls that stateChanged enables or disables together; show adds the two division-scope
	 * boxes here.
	 */
	private List<JComponent> divisionItems = new ArrayList<>();
	class DivisionChooser extends EdbTitledPanel implements ActionListener {
		EdbLabel label;
		List<CItem> dnameList = new ArrayList<CItem>();
		List<JComponent> components = new ArrayList<JComponent>();
		/**
		 * The MMChooser constructor passes the names themselves as selected, so every division
		 * starts ticked.
		 */
		DivisionChooser(Set<String> dNames, Set<String> selected){
			super("");
			label = new EdbLabel("◎ 部局等を選択して下さい．");
			// The heading becomes a label so that setPanelEnabled can grey it out along with the
			// panel.
			title = label;
			for(String dname : dNames) {
				dnameList.add(new CItem(dname, selected!=null && selected.contains(dname)));
			}
			
			EdbPanel panel = new EdbPanel();
			// Same column-major layout as the item panel, but with at most five columns.
			int COLs = 5;
			int y = 0;
			int size = dnameList.size();
			int ym = (size+COLs-1)/COLs;
			for(CItem ci : dnameList){
				int px = 0, py = y++;
				while (py >= ym) { py -= ym; px += 3; }
				panel.add(py, px, ci, 17);
				panel.add(py, px + 1, new EdbLabel("　", EdbGUI.SMALL_FONT), 17);
			}
			this.add(0, 0, 5, panel);
			
			// Everything setPanelEnabled toggles: the heading label, this panel, every check box
			// and both buttons.
			components.add(label);
			components.add(this);
			components.addAll(dnameList);
			EdbButton b;
			add(1, 0, b = createButton(EdbGUI.mlt_SelectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.SelectAll"));
			components.add(b);
			add(1, 1, b = createButton(EdbGUI.mlt_DeselectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll"));
			components.add(b);
			
			// Starts disabled; only stateChanged turns it on.
			setPanelEnabled(false);
		}
		void setPanelEnabled(boolean en){
			for(JComponent co : components){
				co.setEnabled(en);
			}
		}
		void selectAll(){
			for(CItem ci : dnameList) { ci.setSelected(true); }
		}
		void deselectAll(){
			for(CItem ci : dnameList) { ci.setSelected(false); }
		}
		Set<String> getSelectedDivisions(){
			Set<String> names = new HashSet<>();
			for(CItem ci : dnameList) {
				if(ci.isSelected()) names.add(ci.item);
			}
			return names;
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			switch(ae.getActionCommand()){
				case "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll": selectAll(); break;
				case "jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll": deselectAll(); break;
				default:  EdbGUI.defaultActionPerformed(ae);
			}
		}		
	}

	class ModeChooser extends EdbTitledPanel {
		ButtonGroup group = new ButtonGroup();
		Mode modeRb[] = new Mode[4];
		ModeChooser(ChangeListener lis){
			super("◎対象種別を選択してください");
			int x = 0;
			// mode bit 4 marks "with division"
			modeRb[0] = new Mode(new MLText("年度計画"),2);
			modeRb[1] = new Mode(new MLText("年度計画 ＋ 部局等取組"), 6);
			modeRb[2] = new Mode(new MLText("特定の中期計画に依らない《特記事項》"),8);
			modeRb[3] = new Mode(new MLText("共通の観点等に対する《取組状況》"),64);
			for(Mode rb : modeRb) { 
				group.add(rb); 
				add(0, x++, rb);
			}
			// The first choice is preselected, so getMode0 finds a selection.
			modeRb[0].setSelected(true);
			// Only the with-division button reports to the listener; because the buttons share a
			// group, choosing any other one deselects it, which also fires a change.
			modeRb[1].addChangeListener(lis);
		}
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		boolean en = false;
		if(askMode){
			en = modeChooser.modeRb[1].isSelected();
		} else {
			if(mmDivisionSel!=null) en = mmDivisionSel.isSelected();
		}
		for(JComponent co : divisionItems) { co.setEnabled(en); }
		if(divisionChooser!=null){
			divisionChooser.setPanelEnabled(en && 
				((mmDivisionConcerned!=null && mmDivisionConcerned.isSelected())
				||(mmDivisionSelected!=null && mmDivisionSelected.isSelected())));
		}
	}
	class TitledRBChooser extends EdbTitledPanel {
		ButtonGroup group = new ButtonGroup();
		TitledRBChooser(String title){
			super(title);
		}
	}
	class YearChooser extends TitledRBChooser {
		/**
		 * Six buttons whose labels come from storage, by getNameOfADJYear when single is true and
		 * by getNameOfUntilYear otherwise; storage must already be set, which the MMChooser
		 * constructor does first.
		 */
		YearChooser(boolean single){
			super("◎出力年度を選択してください");
			int n = 0;
			int x = 3;
			for(int y=0;y<6;y++){
				
				EdbRadioButton rb;
				if(single){
					rb = new EdbRadioButton(new MLText(storage.getNameOfADJYear(y)));
				} else {
					rb = new EdbRadioButton(new MLText(storage.getNameOfUntilYear(y)));
				}
				group.add(rb);
				
				// n is reset after every button, so all buttons land on row 0 while x steps
				// through columns 3 to 8.
				if(n>=1){ x++; n = 0; }
				add(n,x,rb);
				n++;
				
				if(y==0){ rb.setSelected(true); }
			}
		}
		/**
		 * Returns the position of the selected button in the order the buttons were added, which
		 * matches y, so the first gives 0; if none is selected, it returns the button count, 6.
		 */
		int getSelected(){
			int year = 0;
			if(group==null) return year;
			@SuppressWarnings("rawtypes")
			Enumeration elems = group.getElements();
			
			for(;;){
				if(!elems.hasMoreElements()) break;
				AbstractButton b = (AbstractButton) elems.nextElement();
				if(b.isSelected()) break;
				year ++;
			}
			return year;
		}
	}
	class AchievementChooser extends TitledRBChooser {
		AchievementChooser(boolean single){
			super("◎出力年月を選択してください");
			int n = 0;
			int x = 3;
			// One button per achievement count reported by storage, laid out and preselected like
			// the year panel.
			int achs = storage.getNumberOfAchievements();
			for(int i=0;i<achs;i++){
				
				EdbRadioButton rb = new EdbRadioButton(new MLText(storage.getNameOfADJAchievement(i)));
				group.add(rb);
				
				if(n>=1){ x++; n = 0; }
				add(n,x,rb);
				n++;
				
				if(i==0){ rb.setSelected(true); }
			}
		}
		/**
		 * Position of the selected button in the order added; equals the button count when none is
		 * selected.
		 */
		int getSelected(){
			int achievement = 0;
			if(group==null) return achievement;
			@SuppressWarnings("rawtypes")
			Enumeration elems = group.getElements();
			
			for(;;){
				if(!elems.hasMoreElements()) break;
				AbstractButton b = (AbstractButton) elems.nextElement();
				if(b.isSelected()) break;
				achievement ++;
			}
			return achievement;
		}
	}
	class MediaChooser extends TitledRBChooser {
		/**
		 * Column-major in at most two columns, with ym the ceiling of size over 2. Each entry
		 * takes four cells: button, ellipsis, description and spacer. For example, three media
		 * give ym 2, so the third sits at row 0, x 4. The list must be non-empty, because its
		 * first entry is preselected.
		 */
		MediaChooser(List<RB> medias){
			super("◎出力メディアを選択してください");
			int COLs = 2;
			int x = 0;
			int y = 0;
			int ym = (medias.size()+COLs-1)/COLs;
			for(RB m : medias){
				group.add(m);
				add(y,x,m,17);
				add(y,x+1,new EdbLabel(" … ",EdbGUI.MENU_FONT),17);
				add(y,x+2,new EdbLabel(m.description,EdbGUI.MENU_FONT),17);
				add(y,x+3,new EdbLabel("　",EdbGUI.SMALL_FONT),17);
				y++;
				if(y>=ym) { x = x+4; y = 0; }
			}
			medias.get(0).setSelected(true);
		}
		/**
		 * Text of the selected button, or null when none is selected.
		 */
		public String getSelected(){
			if(group==null) return null;
			@SuppressWarnings("rawtypes")
			Enumeration elems = group.getElements();
			
			for(;;){
				if(!elems.hasMoreElements()) break;
				AbstractButton b = (AbstractButton) elems.nextElement();
				if(b.isSelected()){
					return b.getText();
				}
			}
			return null;
		}
	}
	enum Kind { NONE, YEAR, ACHIEVEMENT };
	/**
	 * storage is assigned first because the year and achievement panels read it while they are
	 * built. A kind other than YEAR or ACHIEVEMENT leaves both null, so their getters return 0.
	 * Every other panel is built only for a non-null, non-empty argument.
	 */
	public MMChooser(MTMPStorage st, Kind kind, boolean single, List<String> items, Set<String> selectedItems, List<RB> medias, Set<String> divisionNames){
		storage = st;
		switch(kind){
			case YEAR: yearChooser = new YearChooser(single); break;
			case ACHIEVEMENT: achievementChooser = new AchievementChooser(single); break;
			default: break;
		} 
		if(items!=null && items.size()>0){ itemChooser = new ItemChooser(items, selectedItems); }
		if(divisionNames!=null && divisionNames.size()>0){
			divisionChooser = new DivisionChooser(divisionNames, divisionNames);
		}
		if(medias!=null && medias.size()>0){ mediaChooser = new MediaChooser(medias); }
	}
	public Set<String> getSelectedItems() {
		// An empty set rather than null when there is no item panel.
		if(itemChooser==null) return new HashSet<String>();
		return itemChooser.getSelectedItems();
	}
	/**
	 * Each panel stays null until the constructor, askOutputContent or show creates it; show and
	 * the getters skip the null ones.
	 */
	ItemChooser itemChooser;
	DivisionChooser divisionChooser;
	ModeChooser modeChooser;
	YearChooser yearChooser;
	AchievementChooser achievementChooser;
	MediaChooser mediaChooser;
	MTMPStorage storage;
	/**
	 * When true, show adds the mode panel and withDivision reads the mode instead of
	 * mmDivisionSel.
	 */
	boolean askMode = false;
	class ContentChooser extends TitledRBChooser {
		/**
		 * With COLs 1, ym equals the list size, so all entries stay in one column; the list must
		 * be non-empty because the first entry is preselected.
		 */
		ContentChooser(List<RB> contents){
			super("◎出力内容を選択してください");
			int COLs = 1;
			int x = 0;
			int y = 0;
			int ym = (contents.size()+COLs-1)/COLs;
			for(RB m : contents){
				group.add(m);
				add(y,x,m,17);
				add(y,x+1,new EdbLabel(" … ",EdbGUI.MENU_FONT),17);
				add(y,x+2,new EdbLabel(m.description,EdbGUI.MENU_FONT),17);
				add(y,x+3,new EdbLabel("　",EdbGUI.SMALL_FONT),17);
				y++;
				if(y>=ym) { x = x+4; y = 0; }
			}
			contents.get(0).setSelected(true);
		}
		public String getSelected(){
			if(group==null) return null;
			@SuppressWarnings("rawtypes")
			Enumeration elems = group.getElements();
			
			for(;;){
				if(!elems.hasMoreElements()) break;
				AbstractButton b = (AbstractButton) elems.nextElement();
				if(b.isSelected()){
					return b.getText();
				}
			}
			return null;
		}
	}
	ContentChooser contentChooser;
	EdbTitledPanel outputContentPanel;
	/**
	 * Must be called before show for the content panel to appear; a second call replaces the
	 * earlier panel.
	 */
	public ContentChooser askOutputContent(List<RB> contents) {
		contentChooser = new ContentChooser(contents);
		return contentChooser;
	}
	/**
	 * When true, show adds the category-limit box that createConfig reads.
	 */
	boolean askSpecifyCategory = false;
	EdbCheckBox mmCategorySpecified;
	/**
	 * When true, which is the default, show adds the two division-limiting boxes.
	 */
	boolean askWithDivision = true;
	EdbCheckBox mmDivisionSel;
	EdbCheckBox mmDivisionConcerned, mmDivisionSelected;
	/**
	 * Returns JOptionPane's result: OK_OPTION, CANCEL_OPTION or CLOSED_OPTION. mmScope is created
	 * by whichever scope option needs it first, and x is its next free column on row 0.
	 */
	public int show(JFrame frame){
		
		if(askMode) modeChooser = new ModeChooser(this) ;
		
		EdbTitledPanel mmScope = null;
		int x = 0;
		
		if(askSpecifyCategory){
			if(mmCategorySpecified==null){
				if(mmScope==null) mmScope = new EdbTitledPanel("◎印刷範囲を選択してください");
				mmCategorySpecified = new EdbCheckBox(new MLText("エディタパネルに表示されているものに限定"),false);
				mmCategorySpecified.setEnabled(true);
				mmScope.add(0, x++, mmCategorySpecified,13);
				// Ticking it fires stateChanged, like every scope box.
				mmCategorySpecified.addChangeListener(this);
			}
		}
		
		// mmDivisionSel
		if(!askMode && askWithDivision){
			// In askMode the mode panel decides whether divisions are included, so this box is
			// offered only otherwise.
			if(mmScope==null) mmScope = new EdbTitledPanel("◎印刷範囲を選択してください");
			mmDivisionSel = new EdbCheckBox(new MLText("部局等取組も含む"),false);
			mmScope.add(0, x++, mmDivisionSel,13);
			mmDivisionSel.addChangeListener(this);
		}
		
		if(askWithDivision){
			if(mmScope==null) mmScope = new EdbTitledPanel("◎印刷範囲を選択してください");
			else  mmScope.add(0, x++, new EdbLabel("　　",EdbGUI.SMALL_FONT),17);
			
			// mmDivisionConcerned
			if(mmDivisionConcerned==null){
				mmDivisionConcerned = new EdbCheckBox(new MLText("上位中期計画等を部局等に関連するものに限定"),false);
				// Both limiting boxes start disabled and join divisionItems, so they become usable
				// only when division output is on.
				mmDivisionConcerned.setEnabled(false);
				divisionItems.add(mmDivisionConcerned);
				mmScope.add(0, x++, mmDivisionConcerned,13);
				mmDivisionConcerned.addChangeListener(this);
			}
			
			mmScope.add(0, x++, new EdbLabel("　　",EdbGUI.SMALL_FONT),17);
			if(mmDivisionSelected==null){
				mmDivisionSelected = new EdbCheckBox(new MLText("部局等取組は選択した部局等のみを出力"),false);
				mmDivisionSelected.setEnabled(false);
				divisionItems.add(mmDivisionSelected);
				mmScope.add(0, x++, mmDivisionSelected,13);
				mmDivisionSelected.addChangeListener(this);
			}
			
		}
		
		// Message array of each panel's title followed by the panel, in this fixed order;
		// JOptionPane stacks the entries vertically.
		ArrayList<Object> l_objects = new ArrayList<Object>();
		for(EdbTitledPanel p : new EdbTitledPanel[]{modeChooser, yearChooser, contentChooser, achievementChooser, itemChooser, mmScope}){
			if(p==null) continue;
			l_objects.add(p.getTitle());
			l_objects.add(p);
		}
		// Without askMode, the division list is shown only together with the scope panel, whose
		// boxes are what can enable it.
		if(!askMode && mmScope!=null && (divisionChooser!=null)){
			l_objects.add(divisionChooser.getTitle());
			l_objects.add(divisionChooser);
		}
		if(askMode && (divisionChooser!=null)){
			l_objects.add(divisionChooser.getTitle());
			l_objects.add(divisionChooser);
		}
		if(mediaChooser!=null){
			l_objects.add(mediaChooser.getTitle());
			l_objects.add(mediaChooser);
		}

		return JOptionPane.showOptionDialog(frame, l_objects.toArray(), "出力オプション", 
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
			null, null, null);

	}
	public int getSelectedYear(){
		// 0 when there is no year panel, the same as picking the first year.
		if(yearChooser==null) return 0;
		return yearChooser.getSelected();
	}
	public int getSelectedAchievement(){
		if(achievementChooser==null) return 0;
		return achievementChooser.getSelected();
	}
	public boolean withDivision(){
		// In askMode the 4 bit of the mode decides: 6 & 4 is non-zero, so the second choice gives
		// true.
		if(askMode) return (getMode0() & 4)!=0;
		return mmDivisionSel!=null && mmDivisionSel.isSelected();
	}
	public Set<String>getSelectedDivisionNames(){
		// Returns null, not an empty set, when division output is off or there is no division
		// list.
		if(!withDivision()) return null;
		return (divisionChooser!=null && divisionChooser.dnameList!=null)? divisionChooser.getSelectedDivisions():null;
	}
	private int getMode0(){
		// Defaults to 2 when no mode panel exists; otherwise it takes the selected button's value.
		int mode = 2;
		if(modeChooser!=null){
			for(Mode m : modeChooser.modeRb){
				if(m!=null && m.isSelected()){
					mode = m.mode;
				}
			}
		}
		return mode;
	}
	public int getMode(){
		// Clears the 4 bit: 6 becomes 2, while 2, 8 and 64 are unchanged.
		return getMode0() & (~4);
	}
	/**
	 * Packs the current selections with mode m; the two division limits count only while
	 * withDivision is true, even if their boxes are still ticked.
	 */
	MMPrinter.Config createConfig(int m) {
		MMPrinter.Config config =  new MMPrinter.Config(m,getSelectedItems(),withDivision(),getSelectedDivisionNames());
		config.onlySpecifiedCategories = (mmCategorySpecified!=null && mmCategorySpecified.isSelected());
		config.onlyDivisionConcerned = (withDivision() && mmDivisionConcerned!=null && mmDivisionConcerned.isSelected());
		config.onlyDivisionSelected = (withDivision() && mmDivisionSelected!=null && mmDivisionSelected.isSelected());
		return config;
	}

	public String getSelectedMedia() {
		// Null when there is no media panel or no button is selected.
		if(mediaChooser==null) return null;
		return mediaChooser.getSelected();
	}

}
