/*
 * Holds state and helpers shared by the section classes. Global flags (batchProcessing,
 * speakJapanese, processingMode) are read elsewhere to change behaviour, and there are HTML string
 * builders, a read-only total display panel and nested summary classes for tallying. Summary holds
 * ESC_Summary per category, which holds ESS_Summary per section; out-of-range lookups return fresh
 * empty objects instead of failing. ES_maxState combines two severity states, and ES_getBGC and
 * ES_getHTMLBGC map a state to a Swing colour or an HTML colour string.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

public class ESCommon
{
	static final Color ColorCSel=new Color(0.4F,1.0F,0.4F);
	static final Color ColorSSel=new Color(0.7F,1.0F,0.7F);
	/**
	 * When true, clearAssistMsg and showAssistMsg do nothing, and ESSection2005.parseXML and
	 * ESSection2014.parseUObject skip appending a new item after loading, so it must be set before
	 * those calls.
	 */
	static boolean batchProcessing=false;
	static boolean eliminate0pointItem=false;
	static final void clearAssistMsg()
	{
		if(!batchProcessing) EdbGUI.clearAssistanceMessage();
	}
	static final void showAssistMsg(MLText s)
	{
		if(!batchProcessing) EdbGUI.showAssistanceMessage(s);
	}
	static boolean speakJapanese=true;
	/**
	 * Picks one of two strings by the global speakJapanese flag: true (the default) gives ja,
	 * false gives en.
	 */
	static final String Bilingual(String ja,String en)
	{
		return speakJapanese?ja:en;
	}

	public static enum YearMode
	{
		CIVIL,	//暦年
		FISCAL	//年度
	}
	public static enum ESAge
	{
		YOUTH,	//若手
		SENIOR,	//それ以外
		UNKNOWN	//未設定/未選出
	}
	public static enum ESField
	{
		SOCIAL,	//人文社会科学
		NATURAL	//自然科学（医歯薬含む）
	}
	public static enum TriBoolean
	{
		TRUE,
		FALSE,
		UNKNOWN
	}

	static final MLText mlt_ChangingTargetYear=new MLText("対象年度の変更","Changing Target Year");
	static final MLText mlt_ImportInformation=new MLText("EDB等の情報システムから情報をインポートする","Import information from other system");

	//テキストの修飾 HTML ///////////////////////////////////

	static final String HTML_AttentionBegin="<ul style=\"color:#000090; margin-top:0px; margin-bottom:0px; \">";
	static final String HTML_AttentionEnd="</ul>";
	static final String HTML_NoticeBegin="<ul style=\"color:#900000; margin-top:0px; margin-bottom:0px; \">";
	static final String HTML_NoticeEnd="</ul>";
	static final String HTML_ListBegin="<ul style=\"margin-top:0px; margin-bottom:0px; \">";
	static final String HTML_ListEnd="</ul>";
	static final String HTML_ListItemBegin="<li>";
	static final String HTML_ListItemEnd="</li>";

	static final String HTML_Paragraph(CharSequence s)
	{
		return "<p style=\"text-indent:1pc;\">"+s+"</p>";
	}
	/**
	 * Wraps each argument in its own indented paragraph and concatenates them in order; no
	 * arguments give an empty string.
	 */
	static final String HTML_Paragraphs(CharSequence ... ss)
	{
		StringBuilder sb=new StringBuilder();
		for(CharSequence s:ss) sb.append(HTML_Paragraph(s));
		return sb.toString();
	}
	/**
	 * Arguments are appended unwrapped between the same tags as HTML_AttentionBegin and
	 * HTML_AttentionEnd, so pass items built by HTML_ListItem; e.g.
	 * HTML_AttentionList(HTML_ListItem("a")) gives the styled ul containing <li>a</li>, and no
	 * arguments give an empty list.
	 */
	static final String HTML_AttentionList(CharSequence ... ss)
	{
		StringBuilder sb=new StringBuilder();
		sb.append("<ul style=\"color:#000090; margin-top:0px; margin-bottom:0px; \">");
		for(CharSequence s:ss) sb.append(s);
		sb.append("</ul>");
		return sb.toString();
	}
	/**
	 * Same shape as HTML_AttentionList, with the notice colour.
	 */
	static final String HTML_NoticeList(CharSequence ... ss)
	{
		StringBuilder sb=new StringBuilder();
		sb.append("<ul style=\"color:#900000; margin-top:0px; margin-bottom:0px; \">");
		for(CharSequence s:ss) sb.append(s);
		sb.append("</ul>");
		return sb.toString();
	}
	/**
	 * Same shape as HTML_AttentionList, with no colour.
	 */
	static final String HTML_List(CharSequence ... ss)
	{
		StringBuilder sb=new StringBuilder();
		sb.append("<ul style=\"margin-top:0px; margin-bottom:0px; \">");
		for(CharSequence s:ss) sb.append(s);
		sb.append("</ul>");
		return sb.toString();
	}
	static final String HTML_ListItem(CharSequence s)
	{
		return "<li>"+s+"</li>";
	}
	//丸数字 (①=U+2460) を返す
	static String getMaruDigit(int no)
	{
		// Offsets from U+2460, so no=0 gives ① and no=1 gives U+2461; the result is cast to a
		// single char, with no range check on no.
		return Character.toString((char)(9312+no));
	}
	//補助クラス///////////////////////////////////////
	static class TotalPanel extends EdbPanel
	{
		EdbLabel label;
		JTextField textTotal;
		int digits=4;
		/**
		 * With titled true, the title goes into the border and the panel holds only the text
		 * field. Otherwise a plain etched border is used and the title is shown in a label placed
		 * before the field. d sets the field's minimum column count.
		 */
		TotalPanel(String title,int d,boolean titled)
		{
			super();
			digits=d;
			if(titled)
			{
				setBorder(EdbGUI.createTitledEtchedBorder(title));
				this.textTotal=new JTextField(digits);
				this.textTotal.setEditable(false);
				this.textTotal.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
				this.textTotal.setFont(EdbGUI.MEDIUM_FONT);
				add(0,0,this.textTotal);
			}
			else
			{
				setBorder(EdbGUI.etchedBorder);
				this.label=new EdbLabel(title,EdbGUI.MEDIUM_FONT);
				add(0,0,this.label,10);
				this.textTotal=new JTextField(digits);
				this.textTotal.setEditable(false);
				this.textTotal.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
				this.textTotal.setFont(EdbGUI.MEDIUM_FONT);
				add(0,1,this.textTotal,13);
			}
		}
		/**
		 * Formats v with TextUtility.textFromReal3g and sets the columns to the text length, never
		 * fewer than digits; e.g. digits=5 and a 7-character text give 7 columns.
		 */
		void setValue(double v)
		{
			String s=TextUtility.textFromReal3g(1,v);
			this.textTotal.setText(s);
			this.textTotal.setColumns(s.length()>digits?s.length():digits);
		}
		/**
		 * Also registers the listener on the text field, so clicks landing on the field reach the
		 * same listener as clicks on the panel.
		 */
		@Override public void addMouseListener(MouseListener lis)
		{
			super.addMouseListener(lis);
			this.textTotal.addMouseListener(lis);
		}
		void setBackground(Color p,Color t)
		{
			setBackground(p);
			this.textTotal.setBackground(t);
		}
		/**
		 * Lets event handlers test whether a source component belongs to this panel; the label
		 * used in the untitled layout is not counted.
		 */
		boolean hasComponent(Component co)
		{
			return this==co || this.textTotal==co;
		}
	}

	//集計クラス
	public static class AWork
	{
		public double v_a;
		public double v_b;
		public double v_c;
		public double v_result;
		public String v_text;
		public CharSequence v_a_detail;
		public CharSequence v_b_detail;
		public CharSequence v_c_detail;
	}
	public static enum ES_State
	{
		Normal,Warning,Alert
	}
	/**
	 * Returns the more severe state, with Alert over Warning over Normal; e.g. (Warning, Normal)
	 * gives Warning, and two nulls give Normal.
	 */
	public static ES_State ES_maxState(ES_State st1,ES_State st2)
	{
		return st1==ES_State.Alert || st2==ES_State.Alert ? ES_State.Alert : 
				st1==ES_State.Warning || st2==ES_State.Warning ? ES_State.Warning :
															ES_State.Normal;
	}
	public static Color ES_getBGC(ES_State st)
	{
		switch(st)
		{
		case Alert: return Color.RED;
		case Warning: return Color.YELLOW;
		default: return Color.WHITE;
		}
	}
	/**
	 * Normal has no HTML colour and gives null, so callers need to handle the null case by leaving
	 * out the background.
	 */
	public static String ES_getHTMLBGC(ES_State st)
	{
		switch(st)
		{
		case Alert: return "#ff0000";
		case Warning: return "#ffff00";
		default: return null;
		}
	}
	public static class ESS_Summary	//項目集計単位
	{
		public int count;			//項目件数
		public double value;		//項目値
		public double getValue(){return value;}
		public ES_State state;		//状態
		/**
		 * In IAMS mode severity is always reported as Normal, whatever state holds; other modes
		 * return state, which is null until assigned.
		 */
		public ES_State getErr(){return ESCommon.processingMode==ProcessingMode.IAMS?ES_State.Normal:state;}
		public ArrayList<AWork> l_works=new ArrayList<AWork>();
		public int getCount(){return count;}
	}
	public static class ESC_Summary extends ESS_Summary	//項目集計単位
	{
		public List<ESS_Summary> sections=new ArrayList<ESS_Summary>();
		/**
		 * An out-of-range index returns a new empty ESS_Summary (count 0, value 0.0) that is not
		 * added to sections, so callers can read it without bounds checks.
		 */
		public ESS_Summary getSection(int idx){return 0<=idx&&idx<this.sections.size()?this.sections.get(idx):new ESS_Summary();}
	}
	public static class Summary extends ESS_Summary	//大学単位の集計
	{
		public EdbEID eid;
		public EdbEID sdg=EdbEID.NULL;
		public String name;
		public ESAge age;
		public String title;
		public String affiliation;
		List<ESC_Summary> categories=new ArrayList<ESC_Summary>();
		/**
		 * Same fallback as getSection: an out-of-range index gives a new, unstored empty
		 * ESC_Summary.
		 */
		public ESC_Summary getCategory(int idx){return 0<=idx&&idx<this.categories.size()?this.categories.get(idx):new ESC_Summary();}
	}
	//2014対応
	//IAMS対応
	public static Set<EdbEID> SNIP_yes_but=Collections.synchronizedSet(new HashSet<EdbEID>());
	public static Set<EdbEID> SNIP_no_but=Collections.synchronizedSet(new HashSet<EdbEID>());
	//EKPI対応
	public static enum ProcessingMode
	{
		EVALSHEET,	//評価シートモード
		EKPI,		//Excelから評価シートモード
		IAMS		//業績DBシステムIAMSモード
	}
	/**
	 * Global mode read by ESS_Summary.getErr and ESSection2014.getTotal; changing it alters the
	 * results of calls made afterwards.
	 */
	public static ProcessingMode processingMode=ProcessingMode.EVALSHEET;
	public static final double EKPI_Weight_Education=0.25;
	public static final double EKPI_Weight_Research=0.75;
	public static final double EKPI_Weight_SocialContribution=0.5;
	public static final double EKPI_Weight_Management=0.5;

	public static final double EKPI_Weight_Support=2.0;
	public static final double EKPI_Weight_Diagnosis=0.25;
	public static final String GN_EffortPercentile="effort-percentile";
	public static final String GN_EffortStandardScore="effort-standardscore";

}
