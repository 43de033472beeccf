/*
 * Shows a modal Swing dialog in which the user picks one SDG from a list of tuples using radio
 * buttons, then confirms with a Select button. The constructor builds the radio-button panel and
 * registers this object as change listener on every button. show() wraps the panel's title and the
 * panel in a JOptionPane dialog and blocks until it is closed. stateChanged enables Select only
 * while a valid choice is selected, and getSelectedSDG reads the choice afterwards.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbRadioButton;

public class SDGChooser implements ChangeListener {
	EDB edb;
	UN2015SDGChooser un2015SDGChooser;
	JDialog dialog;
	EdbButton selectButton;

	public static class EdbTitledPanel extends EdbPanel {
		Object title;
		public Object getTitle(){return title;}

		public EdbTitledPanel(String t){
			title=t;
		}

	}

	private EdbButton createButton(MLText title,ActionListener al,String cmd){
		EdbButton button=new EdbButton(title,al,cmd);
		button.setFont(EdbGUI.SMALL_FONT);
		return button;
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		// Radio buttons can fire change events before show() has created the button, so those
		// events are ignored until then.
		if(selectButton==null)return;
		// Also null while the inner chooser's constructor is still running, because setSelected
		// there fires events before the field is assigned.
		if(un2015SDGChooser==null)return;
		selectButton.setEnabled(un2015SDGChooser.getSelected().isValid());
	}

	class TitledRBChooser extends EdbTitledPanel{
		ButtonGroup group=new ButtonGroup();
		TitledRBChooser(String title){
			super(title);
		}
	}

	class SDG implements ActionListener {
		EdbTuple tuple;
		EdbRadioButton rb;
		SDG(EdbTuple t,EdbRadioButton b){
			tuple=t;
			rb=b;
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The row's link button uses the English text of the tuple's "@.url" datum; if the
			// tuple has none, the click does nothing.
			EdbDatum datum=tuple.getFirstAvailableDatum("@.url");
			if(datum==null)return;
			EdbFile.openURL(edb, datum.getEnglish());
		}
	}

	class UN2015SDGChooser extends TitledRBChooser{
		ArrayList<SDG> l_sdgs=new ArrayList<SDG>();
		UN2015SDGChooser(List<EdbTuple> list,EdbEID selected,ChangeListener cl){
			super(new MLText("◎ 教員の方々の研究に関連する「持続可能な開発目標（SDG）」（国際連合2015）の調査を行っています。\n"
					+ "（本調査は業績報告および評価・処遇に関連するものではありません．）\n"
					+ "御自身の研究内容に最も関連するSDGを選択してください。",
					"◎ Now, we are collecting the \"Sustainable Development Goal (SDG)\" (UN2015) information connected to our faculties.\n"
					+ "(Collected SDG is not concerned with the achievement report, evaluation and treatment)\n"
					+ "Please select the SDG most related to your research.")
					.get()
					);
			// n is the grid row: row 0 holds the "about" panel, and each tuple takes the next row
			// with the radio button in column 0, the detail text in column 1 and the link button
			// in column 2. With three tuples, they fill rows 1 to 3.
			int n=0;
			EdbPanel aboutSDG=new EdbPanel();
			aboutSDG.add(new EdbLabel(new MLText("SDGの詳細：","About SDGs:")));
			aboutSDG.add(createButton(new MLText("国際連合広報センターのページ","Page of UNIC"),new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					EdbFile.openURL(edb, "https://www.unic.or.jp/news_press/features_backgrounders/31737/");
				}
			},null));

			add(n++,0,aboutSDG);

			int x=3;
			for(EdbTuple tuple:list){
				EdbCaption cap=edb.getCaption(tuple);
				EdbRadioButton rb=new EdbRadioButton(new MLText(cap.getMainJapanese(),cap.getMainEnglish()));
				rb.addChangeListener(cl);
				SDG sdg=new SDG(tuple,rb);
				l_sdgs.add(sdg);
				group.add(rb);
				add(n,0,rb);
				EdbDatum datum=tuple.getFirstAvailableDatum("@.detail");
				if(datum!=null){
					EdbLabel l=new EdbLabel("<html><table width=\"512\"><tr><td>"
							+new MLText(datum.getUsableJapanese(),datum.getUsableEnglish()).get()
							+"</td></tr></table></html>",
							EdbGUI.SMALL_FONT);
					add(n,1,l);
				}
				datum=tuple.getFirstAvailableDatum("@.url");
				if(datum!=null){
					String lang=datum.getUsableEnglish();
					EdbButton b=createButton(new MLText("国際連合のページ","Page of United Nations"),sdg,"");
					add(n,2,b);
				}
				n++;
				// Preselects the stored choice by EID. Because the listener is already attached,
				// this fires stateChanged, which returns early at this point.
				if(tuple.eid().equals(selected)){
					rb.setSelected(true);
				}
			}
		}
		/**
		 * The ButtonGroup lets at most one button be selected, so the first match found is the
		 * selection; EdbEID.NULL means nothing is selected.
		 */
		EdbEID getSelected(){
			for(SDG sdg:l_sdgs){
				if(sdg.rb.isSelected())return sdg.tuple.eid();
			}
			return EdbEID.NULL;
		}
	}


	public SDGChooser(EDB ec,List<EdbTuple> list,EdbEID selected) {
		edb=ec;
		un2015SDGChooser=new UN2015SDGChooser(list,selected,this);
	}

	public void show(JFrame frame) {

		int x=0;

		ArrayList<Object> l_objects=new ArrayList<Object>();
		// Adds each panel's title and then the panel, and JOptionPane shows these message objects
		// top to bottom in that order.
		for(EdbTitledPanel p:new EdbTitledPanel[]{un2015SDGChooser}){
			if(p==null)continue;
			l_objects.add(p.getTitle());
			l_objects.add(p);
		}

		selectButton=new EdbButton(new MLText("選択","Select"));
		// Sets the starting state here because stateChanged ignored the events fired before the
		// button existed.
		selectButton.setEnabled(un2015SDGChooser.getSelected().isValid());
		selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		});

		Object[] options={selectButton};

		// Passing the custom button as the only option replaces JOptionPane's default OK button.
		JOptionPane pane=new JOptionPane(l_objects.toArray(new Object[0]),JOptionPane.QUESTION_MESSAGE,JOptionPane.DEFAULT_OPTION,null,options,options[0]);

		dialog=pane.createDialog(frame, new MLText("SDG選択","SDG Selection").get());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.setVisible(true);

	}

	/**
	 * Reports the current radio state, whether the dialog was closed with Select or with the
	 * window's close control.
	 */
	public EdbEID getSelectedSDG(){
		if(un2015SDGChooser==null)return EdbEID.NULL;
		return un2015SDGChooser.getSelected();
	}

}
