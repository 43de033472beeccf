package jp.ac.ixteria.db.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.evalsheet.EvalSheet;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_JAMAS;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.gui.EdbAction;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbDNSBrowser;
import jp.ac.ixteria.edb.gui.EdbExtDBImporter;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;
import jp.ac.ixteria.edb.gui.EdbTableCatalogueBrowser;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * One row of a tab of the client: a title, an explanation and buttons for the operations the row
 * offers. ECCategory creates each class of the lists below with its no-argument constructor, sets
 * category and adds makeDescription.
 */
public abstract class ECSection {

	/**
	 * Set by ECCategory after construction. getEDB, clientButton and the addButtons
	 * implementations all read it, so makeDescription must not run before it is set.
	 */
	ECCategory category;

	EDB getEDB() {
		return category.getEDB();
	}

	abstract MLText getTitle();

	abstract MLText getExplanation();

	/**
	 * The buttons of the row, left to right.
	 */
	abstract void addButtons(List<JComponent> buttons);

	/**
	 * Buttons per grid row. WorkEvaluationSheet lowers it to 1 so its buttons stack one per row.
	 */
	int buttonsPerLine() {
		return 3;
	}

	/**
	 * The title, the explanation below it, and the row of buttons.
	 */
	Component makeDescription(String title) {
		EdbPanel p = new EdbPanel(Color.WHITE);
		p.add(0, 0, new EdbLabel(title, EdbGUI.MENUBAR_FONT), GridBagConstraints.WEST);
		// The explanation is joined by string concatenation, so MLText's toString decides the text
		// shown. The fixed-width table makes the label wrap at 400 pixels.
		p.add(1, 0, new EdbLabel("<html><table width=\"400\"><tr><td>" + getExplanation() + "</td></tr></table></html>", EdbGUI.SUPPLEMENT_FONT), GridBagConstraints.WEST);
		EdbPanel bp = new EdbPanel(Color.WHITE);
		List<JComponent> buttons = new ArrayList<>();
		addButtons(buttons);
		int x = 0;
		for (JComponent b : buttons) {
			// The first coordinate is the row and the second the column, as with the title and
			// explanation above. With 3 per line, 5 buttons land at (0,0) (0,1) (0,2) (1,0) (1,1).
			bp.add(x / buttonsPerLine(), x % buttonsPerLine(), b, GridBagConstraints.WEST);
			x++;
		}
		p.add(2, 0, bp, GridBagConstraints.WEST);
		// The blank label takes row 3, below the buttons.
		p.add(3, 0, new EdbLabel(" "));
		// The empty column takes the extra width, so the row stays at the left.
		p.add(0, 1, 1.0, new EdbLabel());
		return p;
	}

	/**
	 * A button running the operation on its own thread, so the event thread is not held while it
	 * talks to the server or waits in its dialogs.
	 */
	static class RunAction extends EdbAction {
		Runnable runnable;
		RunAction(EDB edb, MLText name, Runnable r) {
			super(edb, name);
			runnable = r;
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Each click starts a fresh thread, so runs of the same operation may overlap.
			new Thread(runnable).start();
		}
	}

	/**
	 * The EDB is taken when the button is made, not at click time.
	 */
	EdbButton runButton(MLText name, Runnable r) {
		return new EdbButton(new RunAction(getEDB(), name, r));
	}

	/**
	 * A button of EdbClient's own menu command.
	 */
	EdbButton clientButton(MLText name, String cmd) {
		return new EdbButton(name, category.edbclient, cmd);
	}

	/**
	 * Browser buttons of the tables the server has, named by the tables.
	 */
	void addTableButtons(List<JComponent> buttons, String... xns) {
		// Tables the server does not have are skipped, so a Tables row may show fewer buttons than
		// names, or none.
		EDB edb = getEDB();
		for (String xn : xns) {
			EdbTable ti = edb.getTable(xn);
			if (ti == null) continue;
			// The button label is the table's name in 【】 brackets.
			buttons.add(new EdbButton(new EdbTableBrowser.TableBrowseAction(edb, new MLText(new MLText("【"), edb.getMLName(ti), new MLText("】")), xn)));
		}
	}

	/**
	 * Rows listing the tables of a tab.
	 */
	abstract static class Tables extends ECSection {
		abstract String[] getTables();
		@Override MLText getTitle() { return new MLText("登録情報の一覧", "List of Information"); }
		@Override MLText getExplanation() { return new MLText("EDBに登録されている情報をテーブル毎に一覧表示します．", "Lists the information registered in EDB, table by table."); }
		@Override void addButtons(List<JComponent> buttons) { addTableButtons(buttons, getTables()); }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 全般

	public static class BrowseInformation extends ECSection {
		@Override MLText getTitle() { return new MLText("登録情報の閲覧", "Browse Information"); }
		@Override MLText getExplanation() { return new MLText("EIDを指定して登録情報を閲覧します．またEDBの全テーブルの一覧を表示します．", "Browses information by its EID, or shows the list of all tables of EDB."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(clientButton(EdbGUI.mlt_BrowseByEID, "jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID"));
			// getEDB() inside the lambda is read at click time. The import rows below capture edb
			// once, when their buttons are made.
			buttons.add(runButton(new MLText("全テーブル一覧", "List of All Tables"), () -> EdbTableCatalogueBrowser.open(getEDB())));
		}
	}

	public static class Catalogue extends ECSection {
		@Override MLText getTitle() { return new MLText("カタログ", "Catalogue"); }
		@Override MLText getExplanation() { return new MLText("登録情報を集めたカタログを新たに作成するか，ファイルに保存したカタログを開きます．", "Creates a new catalogue of information, or opens a catalogue saved in a file."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(clientButton(EdbGUI.mlt_NewCatalogue, "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue"));
			buttons.add(clientButton(EdbGUI.mlt_OpenCatalogue, "jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue"));
		}
	}

	public static class GeneralTables extends Tables {
		@Override String[] getTables() { return new String[] {"organization", "title", "keyword"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 認証

	public static class ChangePassphrase extends ECSection {
		@Override MLText getTitle() { return new MLText("ログインパスフレーズの変更", "Change Passphrase for Login"); }
		@Override MLText getExplanation() { return new MLText("EDBにログインするときのパスフレーズを変更します．", "Changes the passphrase to log in to EDB."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(runButton(new MLText("パスフレーズを変更", "Change Passphrase"), () -> ECUtility.changePassphrase(getEDB())));
		}
	}

	public static class ChangePersonPassword extends ECSection {
		@Override MLText getTitle() { return new MLText("認証サーバ用パスワードの登録", "Password for Authentication Service"); }
		@Override MLText getExplanation() { return new MLText("EDBが外部認証サーバに提供しているパスワードを登録(変更)します．", "Registers (changes) the password EDB provides to the authentication service."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(runButton(new MLText("パスワードを登録", "Register Password"), () -> ECUtility.changePersonPassword(getEDB())));
		}
	}

	public static class PersonCertificate extends ECSection {
		@Override MLText getTitle() { return new MLText("個人証明書の発行", "Personal Certificate"); }
		@Override MLText getExplanation() { return new MLText("EDBへのログイン等に用いるX.509個人証明書(PKCS#12)を発行します．", "Issues an X.509 personal certificate (PKCS#12) to log in to EDB."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			// The argument selects the certificate generation, 1 or 2.
			buttons.add(runButton(new MLText("証明書を発行", "Issue Certificate"), () -> ECUtility.registPersonCertificate(getEDB(), 1)));
			buttons.add(runButton(new MLText("第2世代の証明書を発行", "Issue 2nd Generation Certificate"), () -> ECUtility.registPersonCertificate(getEDB(), 2)));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 個人

	public static class PersonalInformation extends ECSection {
		@Override MLText getTitle() { return new MLText("個人情報", "Personal Information"); }
		@Override MLText getExplanation() { return new MLText("貴方の個人情報を閲覧・編集します．教員は，教育情報の公表にかかる学位の登録を確認します．", "Browses and edits your personal information. Teachers check their degree for the publication of education information."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			EdbButton b;
			buttons.add(b = runButton(new MLText("個人情報を閲覧", "Browse Personal Information"), () -> EdbTupleBrowser.openTupleBrowser(getEDB(), getEDB().operator())));
			// The logged-in state is read once when the row is built, and nothing here updates it
			// later.
			b.setEnabled(getEDB().loggedIn());
			buttons.add(b = runButton(new MLText("学位の登録を確認", "Check Degree"), () -> ECUtility.checkProfile(getEDB())));
			b.setEnabled(getEDB().loggedIn());
		}
	}

	public static class PersonTables extends Tables {
		@Override String[] getTables() { return new String[] {"person", "personification", "degree", "posthistory"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 教育

	public static class EducationTables extends Tables {
		@Override String[] getTables() { return new String[] {"teaching", "thesis", "circleassist", "opencampus", "dispatchlecturer"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 研究

	public static class ImportFromPubMed extends ECSection {
		@Override MLText getTitle() { return new MLText("PubMedから情報をインポート", "Import from PubMed"); }
		@Override MLText getExplanation() { return new MLText("PubMedに登録されている論文情報をPMIDで指定してEDBに登録します．", "Registers an article of PubMed, given by its PMID, to EDB."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			EDB edb = getEDB();
			buttons.add(runButton(EdbGUI.mlt_ImportPubMed, () -> EdbExtDBImporter.importFromPubMed(category.edbclient, edb, new EdbExtDB_PubMed(edb))));
		}
	}

	public static class ImportFromCiNii extends ECSection {
		@Override MLText getTitle() { return new MLText("CiNiiから情報をインポート", "Import from CiNii"); }
		@Override MLText getExplanation() { return new MLText("CiNiiに登録されている論文情報をCRIDで指定してEDBに登録します．", "Registers an article of CiNii, given by its CRID, to EDB."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			EDB edb = getEDB();
			buttons.add(runButton(EdbGUI.mlt_ImportCiNii_CRID, () -> EdbExtDBImporter.importFromCiNii(category.edbclient, edb, new EdbExtDB_CiNii(edb, true))));
		}
	}

	public static class ImportFromJAMAS extends ECSection {
		@Override MLText getTitle() { return new MLText("医中誌Webファイルをインポート", "Import 医中誌Web File"); }
		@Override MLText getExplanation() { return new MLText("医中誌Webから保存したファイルの論文情報をEDBに登録します．既にEDBにある論文は閲覧，新しい論文は編集画面で開きます．", "Registers the articles of a file saved from 医中誌Web to EDB. Articles already in EDB are browsed, new ones are opened for editing."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			EDB edb = getEDB();
			buttons.add(runButton(new MLText("ファイルをインポート", "Import File"), () -> importJAMAS(edb)));
		}
		void importJAMAS(EDB edb) {
			// The chooser starts in the warehouse directory. Cancelling ends the import with no
			// message.
			JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
			if (chooser.showOpenDialog(category.edbclient) != JFileChooser.APPROVE_OPTION) return;
			File file = chooser.getSelectedFile();
			List<EdbArticle> articles = new EdbExtDB_JAMAS(edb).createArticle(file);
			// Null and an empty list both count as failure and give the same alert.
			if (articles == null || articles.isEmpty()) {
				EdbGUI.showAlert(category.edbclient, new MLText("著作情報の取得または作成に失敗しました．", "Failed to retrieve or create the article information."));
				return;
			}
			for (EdbArticle article : articles) {
				// An article with a valid EID is already in EDB and is browsed. Others open in the
				// editor, one window per article.
				if (article.eidIsValid()) EdbTupleBrowser.openTupleBrowser(edb, article.eid());
				else EdbTupleBrowser.openTupleEditor(edb, article);
			}
		}
	}

	public static class ResearchTables extends Tables {
		@Override String[] getTables() { return new String[] {"article", "magazine", "patent", "prize", "researchactivity", "collaboration"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 貢献

	public static class ContributionTables extends Tables {
		@Override String[] getTables() { return new String[] {"academicsocietyactivity", "socialactivity", "report", "support", "consultation"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// 評価

	/**
	 * 教員業績報告書．サーバに保存されているものを開くのが，報告書の通知の言う
	 * 「サーバに保存されている業績報告書を編集する」である．
	 */
	public static class WorkEvaluationSheet extends ECSection {
		/**
		 * The year shown in the title and passed to every server call. The second button copies
		 * from YEAR - 1, e.g. 2022 for 2023.
		 */
		static final int YEAR = 2023;
		@Override MLText getTitle() { return new MLText("教員業績報告書 (" + YEAR + "年度)", "Work Evaluation Sheet (" + YEAR + ")"); }
		@Override MLText getExplanation() { return new MLText("教員業績報告書を作成・編集し，サーバに保存(業績を報告)します．", "Creates and edits the Work Evaluation Sheet and saves it on the server (submits works)."); }
		@Override int buttonsPerLine() { return 1; }
		@Override
		void addButtons(List<JComponent> buttons) {
			EDB edb = getEDB();
			// The operator is read once here. The three server buttons need a valid one, while
			// opening a local file stays enabled.
			EdbEID op = edb.operator();
			EdbButton b;
			buttons.add(b = runButton(new MLText("サーバに保存されている業績報告書を編集する", "Edit the Sheet Saved on Server"), () -> EvalSheet.downloadEvalSheet(edb, op, YEAR)));
			b.setEnabled(op.isValid());
			buttons.add(b = runButton(new MLText("前年度の業績報告書を元に作成する", "Create from Last Year's Sheet"), () -> EvalSheet.downloadEvalSheet(edb, op, YEAR, YEAR - 1)));
			b.setEnabled(op.isValid());
			buttons.add(b = runButton(new MLText("新規に作成する", "Create New Sheet"), () -> EvalSheet.newEvalSheet(edb, YEAR, op)));
			b.setEnabled(op.isValid());
			buttons.add(runButton(new MLText("ローカルにあるファイルを開く", "Open from Local"), () -> EvalSheet.openEvalSheet(edb, YEAR)));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// UE (大学評価: 中期目標・中期計画)

	public static class MTMP2 extends ECSection {
		@Override MLText getTitle() { return new MLText("第2期中期目標・中期計画", "2nd Mid-term Goals and Plans"); }
		@Override MLText getExplanation() { return new MLText("第2期(2010〜2015年度)の中期目標・中期計画の実施状況を編集します．", "Edits the progress of the 2nd mid-term goals and plans (2010-2015)."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			// Started through runButton, so the editor runs on its own thread, with an empty
			// argument array.
			buttons.add(runButton(new MLText("エディタを開く", "Open Editor"), new ECUtility.MTMP2Edit(getEDB(), new String[0])));
		}
	}

	public static class MTMP3 extends ECSection {
		@Override MLText getTitle() { return new MLText("第3期中期目標・中期計画", "3rd Mid-term Goals and Plans"); }
		@Override MLText getExplanation() { return new MLText("第3期(2016〜2021年度)の中期目標・中期計画の実施状況を編集します．", "Edits the progress of the 3rd mid-term goals and plans (2016-2021)."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(runButton(new MLText("エディタを開く", "Open Editor"), new ECUtility.MTMP3Edit(getEDB(), new String[0])));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// DNS

	public static class DNSBrowser extends ECSection {
		@Override MLText getTitle() { return EdbGUI.mlt_DNSBrowser; }
		@Override MLText getExplanation() { return new MLText("EDBに登録されているインターネットのホストをドメイン毎に閲覧・編集します．", "Browses and edits the internet hosts registered in EDB by domain."); }
		@Override
		void addButtons(List<JComponent> buttons) {
			buttons.add(new EdbButton(new EdbDNSBrowser.OpenAction(getEDB())));
		}
	}

	public static class DNSTables extends Tables {
		@Override String[] getTables() { return new String[] {"inetdomain", "inethost", "inetnetwork"}; }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	static final Class<?>[] section_general = {BrowseInformation.class, Catalogue.class, GeneralTables.class};
	static final Class<?>[] section_authentication = {ChangePassphrase.class, ChangePersonPassword.class, PersonCertificate.class};
	static final Class<?>[] section_person = {PersonalInformation.class, PersonTables.class};
	static final Class<?>[] section_education = {EducationTables.class};
	static final Class<?>[] section_research = {ImportFromPubMed.class, ImportFromCiNii.class, ImportFromJAMAS.class, ResearchTables.class};
	static final Class<?>[] section_contribution = {ContributionTables.class};
	static final Class<?>[] section_evaluation = {WorkEvaluationSheet.class};
	static final Class<?>[] section_universityEvaluation = {MTMP2.class, MTMP3.class};
	static final Class<?>[] section_DNS = {DNSBrowser.class, DNSTables.class};
}
