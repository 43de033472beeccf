/*
 * Shows an external identifier such as a DOI, PubMed ID, CiNii ID, Scopus ID or ORCID in a text
 * pane. The attached external-database adapter normalizes the text whenever it is set or read. A
 * context menu opens the identifier's page, searches Scopus, reimports the record or opens
 * repository views. Until setExtDB supplies an adapter, the pane behaves like a plain text pane.
 * The nested StudentCodePane reacts to changes in other panes or data by looking up matching
 * students on a worker thread, keeps the matches in a shared sorted set, and lets the user pick a
 * student code from the popup menu.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_DOI;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ORCID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Researchmap;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;

/**
 * 外部IDのペイン
 *
 */
public class EdbExtIDPane extends EdbTextPane {
	
	/**
	 * Adapter for the database this ID belongs to; stays null until setExtDB receives a non-null
	 * value, and every adapter-specific path tests it first.
	 */
	EdbExtDBSpi extdb;
	
	/**
	 * Action command strings dispatched by the switch in actionPerformed, so each value must be
	 * distinct.
	 */
	static final String Act_SearchWebOfScienceByDOI = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchWebOfScienceByDOI";
	static final String Act_SearchWebOfScienceByPMID = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchWebOfScienceByPMID";
	static final String Act_SearchScopusByDOI = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchScopusByDOI";
	static final String Act_SearchScopusByPMID = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchScopusByPMID";
	static final String Act_OpenHome = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenHome";
	static final String Act_OpenPage = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenPage";
	static final String Act_OpenRepository_ScopusAuthor = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Author";
	static final String Act_OpenRepository_ScopusArticle = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Article";
	static final String Act_OpenRepository_ScopusAbstract = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Abstract";
	
	public EdbExtIDPane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){
		super(eo,false,tit,pre,text,post);
	}
	
	/**
	 * A null argument is ignored, so any earlier adapter stays attached; a non-null one supplies
	 * the background color and triggers a caption refresh, but the stored text is not
	 * re-normalized here.
	 */
	void setExtDB(EdbExtDBSpi xdb){
		if(xdb==null) return;
		extdb = xdb;
		Color bgc = extdb.getColor();
		if(bgc!=null) this.setBackground(bgc);
		setPostfixLabelText();
	}
	
	private void setPostfixLabelText(){
		// Only Scopus author, Researchmap and ORCID adapters get a caption lookup; with other
		// adapters the postfix label is left as it is.
		if(extdb!=null && (extdb instanceof EdbExtDB_Scopus.Author || extdb instanceof EdbExtDB_Researchmap || extdb instanceof EdbExtDB_ORCID)){
			// An empty ID clears the label at once instead of starting a lookup.
			if(!TextUtility.textIsValid(myText)){
				postfixLabel.setText("");
				return;
			}
			// getCaption may be slow, so the lookup runs on the EDB worker rather than on the
			// calling thread.
			getEDB().startWorker(this::lookupCaption);
		}
	}
	
	/**
	 * Runs on the worker and reads myText when it runs, so it reflects the latest text; a valid
	 * caption "Example" is shown as "(Example)", anything else clears the label.
	 */
	private void lookupCaption(){
		String cap = extdb.getCaption(myText);
		postfixLabel.setText(TextUtility.textIsValid(cap)?"("+cap+")":"");
	}
	
	/**
	 * Normalizes before the superclass stores the text, so the stored value is already in the
	 * adapter's form; the caption is refreshed afterwards because the ID may have changed.
	 */
	@Override public boolean setText(String t,boolean undoable){
		if(extdb!=null) t = extdb.modifyIDText(t);
		boolean st = super.setText(t,undoable);
		setPostfixLabelText();
		return st;
	}
	
	/**
	 * Normalizes again on read, which also covers text stored before an adapter was attached.
	 */
	@Override public String getText(){
		String t = super.getText();
		return extdb!=null?extdb.modifyIDText(t):t;
	}
	
	@Override public void mouseClicked(MouseEvent e){
		e.getComponent();
		// In display mode, a plain primary click opens the identifier's page; editable panes and
		// other clicks go to the base handler.
		if(!isEditable() && isSimpleButton1Click2(e) && extdb!=null) extdb.openPage(getText());
		else super.mouseClicked(e);
	}
	
	/**
	 * The menu is built from adapter items, then the common ECCPD and RRR item sets, with
	 * separators between the groups.
	 */
	@Override protected boolean mousePopupShow(MouseEvent e){
		String text = TextUtility.textToOneLine(getText());
		EdbBrowser browser = getBrowser();
		browser.popupMake(e);
		if(extdb!=null){
			// The open-page item is enabled only when the text is valid and the adapter is
			// engaged.
			browser.popupAdd(new EdbMenu.Item(
				new MLText(extdb.getName()+"のページを開く","Open "+extdb.getName()+"'s Web"),
				this,Act_OpenPage,TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			browser.popupSeparator();
			// First matching branch wins. An unengaged Web of Science researcher adapter falls
			// through to the later tests. Scopus.Author is tested before plain Scopus.
			if(extdb instanceof EdbExtDB_DOI){
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,this,Act_SearchScopusByDOI,TextUtility.textIsValid(getText())));
			}
			else if(extdb instanceof EdbExtDB_PubMed){
			// Enabled only when the browser implements EdbExtDBImportable, the text is valid and
			// the pane is editable; the command string matches a case in actionPerformed.
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ReImportPubMed,this,"jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed",(browser instanceof EdbExtDBImportable) && TextUtility.textIsValid(getText()) && isEditable()));
			browser.popupSeparator();
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,this,Act_SearchScopusByPMID,TextUtility.textIsValid(getText())));
			}
			else if(extdb instanceof EdbExtDB_CiNii){
				// The same flag picks both the label and the command, so the reimport later uses
				// the same kind of CiNii identifier.
				boolean useCRID = ((EdbExtDB_CiNii)extdb).useCRID();
			browser.popupAdd(new EdbMenu.Item((useCRID?EdbGUI.mlt_ReImportCiNii_CRID:EdbGUI.mlt_ReImportCiNii_NAID),this,(useCRID?"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID":"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID"),(browser instanceof EdbExtDBImportable) && TextUtility.textIsValid(getText()) && isEditable()));
			}
			else if(extdb instanceof EdbExtDB_WebOfScience.Researcher && extdb.isEngaged()){
			browser.popupAdd(new EdbMenu.Item(new MLText("Researcher IDの検索ページ","Finding Researcher ID (Web of Science™)"),this,Act_OpenHome));
			}
			else if(extdb instanceof EdbExtDB_Scopus.Author && extdb.isEngaged()){
			browser.popupAdd(new EdbMenu.Item(new MLText("Author IDの検索ページ","Finding Author ID (Scopus)"),this,Act_OpenHome));
			browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(author)","Retrieved Data="+getText()+"(author)"),this,Act_OpenRepository_ScopusAuthor,TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			}
			else if(extdb instanceof EdbExtDB_Scopus && extdb.isEngaged()){
			browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(article)","Retrieved Data="+getText()+"(article)"),this,Act_OpenRepository_ScopusArticle,TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(abstract)","Retrieved Data="+getText()+"(abstract)"),this,Act_OpenRepository_ScopusAbstract,TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			}
			browser.popupSeparator();
		}
		popupAddMenuSetECCPD();
		browser.popupSeparator();
		popupAddMenuSetRRR();
		return browser.popupShow(e);
	}
	
	@Override public void actionPerformed(ActionEvent ae){
		switch(ae.getActionCommand()){
			case Act_SearchWebOfScienceByDOI:
				// Each search builds a fresh adapter, independent of extdb, and passes a field tag
				// with the current normalized text.
				new EdbExtDB_WebOfScience(getEDB()).searchPage("DO",getText());
				break;
			case Act_SearchWebOfScienceByPMID:
				new EdbExtDB_WebOfScience(getEDB()).searchPage("PMID",getText());
				break;
			case Act_SearchScopusByDOI:
				new EdbExtDB_Scopus(getEDB()).searchPage("DOI",getText());
				break;
			case Act_SearchScopusByPMID:
				new EdbExtDB_Scopus(getEDB()).searchPage("PMID",getText());
				break;
			// The browser type is checked again when the action runs, because the menu was built
			// against an earlier state.
			case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed":
				EdbBrowser browser = getBrowser();
				if(browser instanceof EdbExtDBImportable){
					((EdbExtDBImportable)browser).reimportFromPubMed(new EdbExtDB_PubMed(getEDB()),getText());
				}
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID":
				browser = getBrowser();
				if(browser instanceof EdbExtDBImportable){
					((EdbExtDBImportable)browser).reimportFromCiNii(new EdbExtDB_CiNii(getEDB(),true),getText());
				}
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID":
				browser = getBrowser();
				if(browser instanceof EdbExtDBImportable){
					((EdbExtDBImportable)browser).reimportFromCiNii(new EdbExtDB_CiNii(getEDB(),false),getText());
				}
				break;
			// These two cases use extdb without a null test; the popup adds their items only when
			// extdb is non-null.
			case Act_OpenHome:
				extdb.openHome();
				break;
			case Act_OpenPage:
				extdb.openPage(getText());
				break;
			case Act_OpenRepository_ScopusAuthor:
				// For text "123" this builds "utlf:Type=profile/author=123/Scopus.com".
				openRepositoryDecapsulate("utlf:Type=profile/author="+getText()+"/Scopus.com");
				break;
			case Act_OpenRepository_ScopusArticle:
				openRepositoryDecapsulate("utlf:Action=details/eid="+getText()+"/Scopus.com");
				break;
			case Act_OpenRepository_ScopusAbstract:
				openRepositoryDecapsulate("utlf:Type=abstract/eid="+getText()+"/Scopus.com");
				break;
			default: super.actionPerformed(ae);
		}
	}
	
	/**
	 * Picks one of two repository hosts with even odds on each call, then appends the id and a
	 * decapsulate option to the query and opens the result through EdbFile.openURL.
	 */
	private void openRepositoryDecapsulate(String id){
		EdbFile.openURL(getEDB(),"http://repo"+(Math.random()<0.5?"1":"2")+".example/cgi-bin/rep-get?ID="+id+"&OPT=decapsulate");
	}
	
	/**
	 * Only in display mode (textEditor null), with no alert already set, is a non-empty ID that
	 * the adapter rejects marked with the alert icon and a bilingual tooltip. An existing
	 * alertReason is never replaced.
	 */
	@Override public void show(boolean forceVisible){
		super.show(forceVisible);
		if(extdb!=null && textEditor==null && alertReason==null && TextUtility.textIsValid(myText) && !extdb.checkIDText(myText)){
			statusLabel.setIcon(EdbGUI.ICON_ALERT);
			alertReason = new MLText("識別子が間違っているようです．","Identifier seems to be invalid.");
			statusLabel.setToolTipText(alertReason.get());
		}
	}
	
	/**
	 * Student-code pane: it watches name panes or data for changes, collects matching students as
	 * candidates, and shows details of the current code.
	 */
	public static class StudentCodePane extends EdbExtIDPane implements ChangeListener{
		
		public StudentCodePane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){
			super(eo,tit,pre,text,post);
			statusLabel.setFont(EdbGUI.MENU_FONT);
		}
		
		/**
		 * Lookup type passed to egLookup by retrieve, show and getStudentText.
		 */
		final String LOOKUP_TYPE = "studentcode";
		/**
		 * Synchronized because lookup replaces its contents on a worker while show and the popup
		 * read it.
		 */
		Set<UDict> candidateDicts = Collections.synchronizedSet(new TreeSet<UDict>(
			new Comparator<UDict>(){
					@Override public int compare(UDict d1,UDict d2){
						// Two empty dicts are ordered by hash code, so distinct empties are both
						// kept unless their hashes are equal; empties sort after all non-empty
						// dicts.
						if(d1.isEmpty() && d2.isEmpty()) return d1.hashCode()-d2.hashCode();
						if(d1.isEmpty()) return 1;
						if(d2.isEmpty()) return -1;
						// Non-empty dicts are ordered by ID text, with a missing ID read as "";
						// dicts sharing an ID collapse into one entry, so a student found by
						// several name lookups appears once.
						return d1.getText(new UPath("ID"),"").compareTo(d2.getText(new UPath("ID"),""));
					}
			}
		));
		
		@Override public void stateChanged(ChangeEvent e){
			Object o = e.getSource();
			// Only text panes and data trigger a lookup; it runs on the worker with the EDB and
			// the event source.
			if(o!=null && (o instanceof EdbTextPane || o instanceof EdbDatum)) getEDB().startWorker(this::lookup,getEDB(),o);
		}
		
		/**
		 * Turns the punctuation , ( ) [ ] : and - into spaces before conversion, e.g. "A-B (C)"
		 * becomes "A B  C ", which is then made one line and passed to EdbText.toRegexCaption.
		 */
		private String maptoRegexCaption(String cap){
			cap = cap.replaceAll(","," ");
			cap = cap.replaceAll("[(]"," ");
			cap = cap.replaceAll("[)]"," ");
			cap = cap.replaceAll("\\["," ");
			cap = cap.replaceAll("\\]"," ");
			cap = cap.replaceAll("[:]"," ");
			cap = cap.replaceAll("-"," ");
			cap = TextUtility.textToOneLine(cap);
			return EdbText.toRegexCaption(cap);
		}
		
		/**
		 * The query is the caption followed by optional " LANG=" and " DATE=" tokens; empty text
		 * or a null result yields a new empty list, so callers can always addAll.
		 */
		private List<UDict> retrieve(EDB edb,String text,String lang,EdbDate date){
			if(!TextUtility.textIsValid(text)) return new ArrayList<UDict>();
			text = maptoRegexCaption(text);
			StringBuilder sb = new StringBuilder();
			sb.append(text);
			if(TextUtility.textIsValid(lang)) sb.append(" ").append("LANG="+lang);
			if(date!=null && date.isUsable()) sb.append(" ").append("DATE="+date);
			UTLF u = edb.egLookup(LOOKUP_TYPE,sb);
			if(u!=null) return u.getObjectList(UDict.class);
			return new ArrayList<UDict>();
		}
		
		/**
		 * Gathers candidates for the source object without holding the lock, then swaps the whole
		 * set and redisplays under the browser lock.
		 */
		private void lookup(EDB edb,Object o){
			ArrayList<UDict> l_dicts = new ArrayList<>();
			EdbTuple tuple = getEditor().getTuple();
			if(o instanceof EdbTextPane){
				EdbTextPane tp = (EdbTextPane)o;
				String text = tp.getText();
				text = TextUtility.textToOneLine(text);
				// Language comes from the pane's flags; Pronounce overrides English when both
				// flags are set.
				String lang = "Japanese";
				if(tp.isLatin()) lang = "English";
				if(tp.isPronounce()) lang = "Pronounce";
				l_dicts.addAll(retrieve(edb,text,lang,tuple!=null?tuple.getDate():null));
			}
			else if(o instanceof EdbDatum){
				EdbDatum datum = (EdbDatum)o;
				if(datum!=null){
					EdbDate date = (tuple!=null?tuple.getDate():null);
					String en = "",ja = "",pr = "";
					en = datum.EnglishIsUsable()?datum.getUsableEnglish():"";
					ja = datum.JapaneseIsUsable()?datum.getUsableJapanese():"";
					pr = datum.PronounceIsUsable()?datum.getUsablePronounce():"";
					// With a valid eid, a student datum fills missing names from its caption,
					// while a non-student datum clears all three names so that no lookup is made.
					if(datum.eidIsValid()){
						if(is_student(datum)){
							EdbCaption cap = datum.getCaption(10);
							if(!TextUtility.textIsValid(en)) en = cap.getMainEnglish();
							if(!TextUtility.textIsValid(ja)) ja = cap.getMainJapanese();
							if(!TextUtility.textIsValid(pr)) pr = cap.getMainPronounce();
						}
						else {
							pr = ja = en = "";
						}
					}
					if(TextUtility.textIsValid(en)) l_dicts.addAll(retrieve(edb,en,"English",date));
					if(TextUtility.textIsValid(ja)) l_dicts.addAll(retrieve(edb,ja,"Japanese",date));
					if(TextUtility.textIsValid(pr)) l_dicts.addAll(retrieve(edb,pr,"Pronounce",date));
				}
			}
			// The lock covers both the replacement and the redisplay; finally releases it even if
			// show throws.
			lockBrowser();
			try{
				candidateDicts.clear();
				candidateDicts.addAll(l_dicts);
				show();
				// When this pane holds no code but candidates exist, the editor is asked to show
				// the pane so the notice is seen.
				if(!TextUtility.textIsValid(TextUtility.textToOneLine(getText()))
				&& !candidateDicts.isEmpty()) editorObjectRequestVisible();
			}
			finally{
				unlockBrowser();
			}
		}
		
		/**
		 * A datum counts as a student when the first datum under "@.studentcode" has valid English
		 * text.
		 */
		private boolean is_student(EdbDatum datum){
			if(datum==null) return false;
			EdbDatum studentcode = EdbTC.getFirstDatum(datum.seek("@.studentcode"));
			if(studentcode!=null && studentcode.EnglishIsValid()) return true;
			return false;
		}
		
		/**
		 * With a code, the code is looked up with LANG=code and each match is listed; without one,
		 * any candidates raise a notice icon and tooltip instead. The status label is rewritten as
		 * fixed-width green HTML either way, with an empty body when there is no code.
		 */
		@Override public void show(boolean forceVisible){
			super.show(forceVisible);
			StringBuilder sb = new StringBuilder();
			if(TextUtility.textIsValid(myText)){
				UTLF u = getEDB().egLookup(LOOKUP_TYPE,myText+" LANG=code");
				if(u!=null){
					for(UDict dict:u.getObjectList(UDict.class)){
						if(TextUtility.textIsValid(sb)) sb.append("<br />");
						// The first empty dict ends the list with "..." instead of a formatted
						// entry.
						if(!dict.isEmpty()) sb.append(makeStudentInfo(dict,getEditor().isEditting()));
						else{ sb.append("..."); break; }
					}
				}
			}
			else if(candidateDicts!=null && !candidateDicts.isEmpty()){
				statusLabel.setIcon(EdbGUI.ICON_NOTICE);
				alertReason = new MLText("候補となる学生情報があります．\n候補学生のリストはポップアップメニューに表示されます．\n学生在籍時の貢献ならば学生を選択して学籍番号を登録して下さい．",
								"Matched students are exists.\nCandidate students will be listed on popup-menu.\nPlease register student code if contribution is as student.");
				statusLabel.setToolTipText(alertReason.get());
			}
			statusLabel.setText("<html><table width=\"512\"><tr><td style=\"color:#006000;\">"+sb+"</td></tr></table></html>");
		}
		
		/**
		 * Produces "《CODE: JA (EN, PR) @ ORG [KIND] Y年M月〜Y年M月》"; the code and the pronunciation
		 * appear only when full is true, and missing parts leave empty slots.
		 */
		private CharSequence makeStudentInfo(UDict dict,boolean full){
			StringBuilder sb = new StringBuilder();
			sb.append("《");
			if(full) sb.append(dict.getText(new UPath("学籍番号"),""))
					.append(": ");
			String en = dict.getText(Person.Path_NameEn,"");
			String ja = dict.getText(Person.Path_NameJa,"");
			String pr = dict.getText(Person.Path_NamePr,"");
			sb.append(ja)
				.append(" (")
				.append(en);
			if(full && TextUtility.textIsValid(pr)){
				if(TextUtility.textIsValid(en)) sb.append(", ");
				sb.append(pr);
			}
			sb.append(") @ ");
			String org = null;
			// In full mode the organization falls back from DIVISION to DEPARTMENT to FACULTY;
			// otherwise only FACULTY is read.
			if(!TextUtility.textIsValid(org) && full) org = dict.getText(new UPath("所属","DIVISION"),"");
			if(!TextUtility.textIsValid(org) && full) org = dict.getText(new UPath("所属","DEPARTMENT"),"");
			if(!TextUtility.textIsValid(org)) org = dict.getText(new UPath("所属","FACULTY"),"");
			if(TextUtility.textIsValid(org))
				sb.append(org);
			sb.append(" [")
				.append(dict.getText(new UPath("所属","学生等区分"),""))
				.append("]")
				.append(" ");
			// Only the first entry date is used; the loop breaks after one pass, and the leaving
			// date below works the same way.
			for(UDate date:dict.getNodeObjectList(UDate.class,new UPath("入学","年月日"))){
				sb.append(date.year())
					.append("年")
					.append(date.month())
					.append("月");
				break;
			}
			sb.append("〜");
			for(UDate date:dict.getNodeObjectList(UDate.class,new UPath("出学","年月日"))){
				sb.append(date.year())
					.append("年")
					.append(date.month())
					.append("月");
				break;
			}
			sb.append("》");
			return sb;
		}
		
		@Override protected boolean mousePopupShow(MouseEvent e){
			String text = TextUtility.textToOneLine(getText()), ss[] = text.split(" "); int n = ss.length;
			EdbBrowser browser = getBrowser();
			browser.popupMake(e);
			popupAddMenuSetECCPD();
			Set<UDict> dicts = candidateDicts;
			// Candidate items appear only while this pane's own code is empty.
			if(!TextUtility.textIsValid(text) && dicts!=null && !dicts.isEmpty()){
				browser.popupSeparator();
				browser.popupAdd(new EdbMenu.Item(new MLText("学籍番号を代入する","Substitute student-code"),false));
				int others = 0;
				// Iterates a copy so that a worker replacing the set cannot disturb the loop; each
				// non-empty dict becomes an item whose command is the prefix, a space and its
				// code, and empty dicts are only counted.
				for(UDict dict:new ArrayList<>(dicts)){
					if(!dict.isEmpty()) browser.popupAdd(new EdbMenu.Item(
						new MLText(makeStudentInfo(dict,getEditor().isEditting()).toString()),
						this,Act_SubstituteText+" "+dict.getText(new UPath("学籍番号"),""),isEditable()
					));
					else others++;
				}
				if(others>0) browser.popupAdd(new EdbMenu.Item(new MLText("...(他: "+others+")...","...(others: "+others+")..."),false));
			}
			browser.popupSeparator();
			popupAddMenuSetRRR();
			return browser.popupShow(e);
		}
		
		final static String Act_SubstituteText = "jp.ac.ixteria.edb.gui.EdbExtIDPane.StudentCodePane.SubstituteText";
		@Override public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			// Matches by prefix because the code is appended to the command; the substring drops
			// the prefix and the space, so "…SubstituteText 1234" sets "1234".
			if(cmd.startsWith(Act_SubstituteText)){
				insider_setText(cmd.substring(Act_SubstituteText.length()+1),true);
				// After the text changes, the owner is notified and the editor is refreshed so the
				// new code takes effect.
				editorObjectNotifyChanged();
				editorObjectInnovateEditor();
			}
			else super.actionPerformed(ae);
		}
		
		/**
		 * Returns the first non-empty value at the path among the students matching the current
		 * code, or "" when there is no code or no match.
		 */
		private String getStudentText(UPath path){
			if(!TextUtility.textIsValid(myText)) return "";
			UTLF u = getEDB().egLookup(LOOKUP_TYPE,myText+" LANG=code");
			if(u!=null){
				for(UDict dict:u.getObjectList(UDict.class)){
					String text = dict.getText(path,"");
					if(TextUtility.textIsValid(text)) return text;
				}
			}
			return "";
		}
		/**
		 * Name accessors resolve the current code to a student and read the English, Japanese or
		 * pronunciation name.
		 */
		String getEnglish(){ return getStudentText(Person.Path_NameEn); }
		String getJapanese(){ return getStudentText(Person.Path_NameJa); }
		String getPronounce(){ return getStudentText(Person.Path_NamePr); }
	}
}
