/*
 * Lets the user type a PubMed or CiNii identifier into a modal dialog and turns it into an
 * EdbArticle through the external-database interface. Each static entry point wraps the given
 * EdbExtDBSpi in an importer. The dialog's Home and Explain buttons call back into actionPerformed
 * on that importer. A non-blank ID goes to createArticle for a new entry, or to importArticle when
 * filling empty fields of an existing one. An article whose EID is already valid is treated as
 * already registered. Failures show one shared alert and yield null.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.tuple.EdbArticle;

////////////////////////////////////////////////////////////
//EDB External DB Import

public class EdbExtDBImporter implements ActionListener{
	/**
	 * Shared alert shown by every import path when createArticle or importArticle returns null.
	 */
	private static final MLText mlt_FailedArticleCreation=
		new MLText(
			"著作情報の取得または作成に失敗しました．",
			"Failed to retrieve or create the article information.");
	EDB edb;
	/**
	 * Supplies the EDB, the home and help pages, and the articles; getCiNiiID casts it to
	 * EdbExtDB_CiNii, so that dialog needs a CiNii instance.
	 */
	EdbExtDBSpi extdb;
	/**
	 * 型付きの外部ID(PMID, CRID, NAID, ISSN...)のIDテキスト．無効な場合はnull．
	 */
	public static String idText(Logistics.Id<?> id){
		// Gives the local ID at index 1 only when Logistics judges the ID valid, so callers test a
		// single nullable value.
		return Logistics.isValid(id) ? id.getLocalId(1) : null;
	}
	public EdbExtDBImporter(EdbExtDBSpi ext){
		extdb=ext;
		// edb is read from the external DB, so ext must not be null.
		edb=extdb.getEDB();
	}
		
	////////////////////////////////////////////////////////////
	//Java GUI Interfaces

	final static String Act_OpenHome ="jp.ac.ixteria.edb.gui.EdbExtDBImporter.OpenHome";
	/**
	 * These command strings route the dialog buttons back to this importer's actionPerformed.
	 */
	final static String Act_OpenExplain="jp.ac.ixteria.edb.gui.EdbExtDBImporter.OpenExplain";
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands other than these two fall through to the shared EdbGUI handler.
		switch(ae.getActionCommand()){
		case Act_OpenHome:
			extdb.openHome();
			break;
		case Act_OpenExplain:
			{
				URL helpPage=extdb.getHelpPage();
				// The Explain button is already disabled when there is no help page, but a missing
				// page is still ignored here.
				if(helpPage!=null){
					EdbFile.open(edb,helpPage);
				}
			}
			break;
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}

	////////////////////////////////////////////////////////////

	public String getPMID(Component frame) {return getPMID(frame,null,false);}
	/**
	 * A valid id prefills the field, and addition switches to the re-import title plus a note
	 * about filling empty fields. Returns the field text on OK and null otherwise; the text may
	 * still be blank, so callers check it.
	 */
	public String getPMID(Component frame,String id,boolean addition) {
		EdbButton homeButton=new EdbButton(new MLText("PubMed Home"),EdbExtDBImporter.this,Act_OpenHome);
		homeButton.setFont(EdbGUI.MENU_FONT);
		homeButton.setBackground(Color.WHITE);
		homeButton.setOpaque(false);

		EdbButton helpButton=new EdbButton(
			new MLText("→解説","→Explain"),
			EdbExtDBImporter.this,Act_OpenExplain);
		// Asking the external DB up front lets the Explain button start disabled instead of doing
		// nothing when clicked.
		URL helpPage=extdb.getHelpPage();
		if(helpPage==null){
			helpButton.setEnabled(false);
		}

		EdbTextField textField=new EdbTextField(12);
		if(TextUtility.textIsValid(id)){
			textField.setText(id);
		}

		List<Object> objs=new ArrayList<Object>();
		objs.add(homeButton);
		objs.add("の検索結果においてリスト中に記載されている\nPMIDを");
		objs.add(textField);
		objs.add("に入力してください．");
		objs.add(helpButton);
		if(addition){
			objs.add("既存情報の空の項目を対象に情報を追加します．");
		}
		// With no custom options the dialog shows the standard OK/Cancel buttons; closing the
		// window returns CLOSED_OPTION, which also leads to null.
		int result=JOptionPane.showOptionDialog(frame,objs.toArray(new Object[]{}),
							  (addition?"PubMedからデータを再インポート":"PubMedからデータをインポート"),
							  JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE, null, null, null);
		if(result==JOptionPane.OK_OPTION){
			return textField.getText();
		}
		return null;
	}

	////////////////////////////////////////////////////////////

	public String getCiNiiID(Component frame) {return getCiNiiID(frame,null,false);}
	public String getCiNiiID(Component frame,String id,boolean addition) {
		// The flag picks both the field width (20 columns for CRID, 12 for NAID) and which ID name
		// the prompt asks for.
		boolean useCRID=((EdbExtDB_CiNii)extdb).useCRID();
		EdbButton homeButton=new EdbButton(new MLText("CiNii Home"),EdbExtDBImporter.this,Act_OpenHome);
		homeButton.setFont(EdbGUI.MENU_FONT);
		homeButton.setBackground(Color.WHITE);
		EdbButton helpButton=new EdbButton(
			new MLText("→解説","→Explain"),
			EdbExtDBImporter.this,Act_OpenExplain);
		URL helpPage=extdb.getHelpPage();
		if(helpPage==null){
			helpButton.setEnabled(false);
		}

		EdbTextField textField=new EdbTextField((useCRID?20:12));
		if(TextUtility.textIsValid(id)){
			textField.setText(id);
		}

		List<Object> objs=new ArrayList<Object>();
		objs.add(homeButton);
		objs.add("の検索結果においてリスト中に記載されている\n"+(useCRID?"CiNii Research ID (CRID)":"NII論文ID (NII Article ID; NAID)")+"を");
		objs.add(textField);
		objs.add("に入力してください．");
		objs.add(helpButton);
		if(addition){
			objs.add("既存情報の空の項目を対象に情報を追加します．");
		}
		int result=JOptionPane.showOptionDialog(frame,objs.toArray(new Object[]{}),
							  ((EdbExtDB_CiNii)extdb).getCiNiiName()+(addition?"からデータを再インポート":"からデータをインポート"),
							  JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE, null, null, null);
		if(result==JOptionPane.OK_OPTION){
			return textField.getText();
		}
		return null;
	}

	////////////////////////////////////////////////////////////

	public static void importFromPubMed(Component frame,EDB edb,EdbExtDB_PubMed pm) {
		EdbExtDBImporter importer=new EdbExtDBImporter(pm);
		String pmid=importer.getPMID(frame);
		if(TextUtility.textIsValid(pmid)) {
			EdbArticle article=pm.createArticle(pmid);
			if(article!=null) {
				// A valid EID means the article already exists in EDB, so the existing record is
				// shown rather than a duplicate.
				if(article.eidIsValid()) {
					EdbGUI.showNotice(frame,new MLText("PMID="+pmid+"\nの情報は既にEDBに登録されています．","PMID="+pmid+"\n is already registered on EDB."));
					EdbTupleBrowser.openTupleBrowser(edb,article.eid());
				}
				else {
					EdbTupleBrowser.openTupleEditor(edb,article);
				}
			}
			else {
				EdbGUI.showAlert(frame,mlt_FailedArticleCreation);
			}
		}
	}

	////////////////////////////////////////////////////////////

	public static void importFromCiNii(Component frame,EDB edb,EdbExtDB_CiNii cinii) {
		EdbExtDBImporter importer=new EdbExtDBImporter(cinii);
		String ciniiid=importer.getCiNiiID(frame);
		if(TextUtility.textIsValid(ciniiid)) {
			EdbArticle article=cinii.createArticle(ciniiid);
			if(article!=null) {
				if(article.eidIsValid()) {
					EdbGUI.showNotice(frame,new MLText(cinii.getCiNiiIDName()+"="+ciniiid+"\nの情報は既にEDBに登録されています．",cinii.getCiNiiIDName()+"="+ciniiid+"\n is already registered on EDB."));
					EdbTupleBrowser.openTupleBrowser(edb,article.eid());
				}
				else {
					EdbTupleBrowser.openTupleEditor(edb,article);
				}
			}
			else {
				EdbGUI.showAlert(frame,mlt_FailedArticleCreation);
			}
		}
	}

	////////////////////////////////////////////////////////////

	public static EdbArticle importArticleFromPubMed(Component frame,EDB edb,EdbExtDB_PubMed pm,String id) {
		EdbExtDBImporter importer=new EdbExtDBImporter(pm);
		String pmid=importer.getPMID(frame,id,true);
		if(TextUtility.textIsValid(pmid)) {
			EdbArticle article=pm.importArticle(pmid);
			if(article!=null) {
				return article;
			}
			else{
				EdbGUI.showAlert(frame,mlt_FailedArticleCreation);
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////

	public static EdbArticle importArticleFromCiNii(Component frame,EDB edb,EdbExtDB_CiNii cinii,String id) {
		EdbExtDBImporter importer=new EdbExtDBImporter(cinii);
		String ciniiid=importer.getCiNiiID(frame,id,true);
		if(TextUtility.textIsValid(ciniiid)) {
			EdbArticle article=cinii.importArticle(ciniiid);
			if(article!=null) {
				return article;
			}
			else{
				EdbGUI.showAlert(frame,mlt_FailedArticleCreation);
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////

	public static EdbArticle importArticleFromPubMed(Component frame,EDB edb,EdbExtDB_PubMed pm) {
		EdbExtDBImporter importer=new EdbExtDBImporter(pm);
		String pmid=importer.getPMID(frame);
		if(TextUtility.textIsValid(pmid)) {
			EdbArticle article=pm.createArticle(pmid);
			if(article!=null) {
				if(article.eidIsValid()) {
					EdbGUI.showNotice(frame,new MLText("PMID="+pmid+"\nの情報は既にEDBに登録されています．","PMID="+pmid+"\n is already registered on EDB."));
				}
				return article;
			}
			else {
				EdbGUI.showAlert(frame,mlt_FailedArticleCreation);
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////

	public static EdbArticle importArticleFromCiNii(Component frame,EDB edb,EdbExtDB_CiNii cinii) {
		// CiNii counterpart of the method above; the notice uses the CiNii ID name, so it reads as
		// CRID or NAID to match the dialog.
		EdbExtDBImporter importer=new EdbExtDBImporter(cinii);
		String ciniiid=importer.getCiNiiID(frame);
		if(TextUtility.textIsValid(ciniiid)) {
			EdbArticle article=cinii.createArticle(ciniiid);
			if(article!=null) {
				if(article.eidIsValid()) {
					EdbGUI.showNotice(frame,new MLText(cinii.getCiNiiIDName()+"="+ciniiid+"\nの情報は既にEDBに登録されています．",cinii.getCiNiiIDName()+"="+ciniiid+"\n is already registered on EDB."));
				}
				return article;
			}
			else {
				EdbGUI.showAlert(null,mlt_FailedArticleCreation);
			}
		}
		return null;
	}

}
