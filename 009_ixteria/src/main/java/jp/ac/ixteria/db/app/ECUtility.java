/*
 * Static dialogs for the logged-in operator: changing the login passphrase, setting the password
 * column given to the external authentication server, requesting a certificate, and a
 * degree-completeness reminder. Each action first checks edb.loggedIn() and that
 * edb.getPerson(edb.operator()) returns a person. checkProfile quietly returns when either check
 * fails; the other three show the authentication alert. The two nested Runnable classes each keep
 * one static editor window of their kind. They reuse it across runs, and the MTMPEditorManager
 * callbacks keep that reference in step with windows opening and closing.
 */
package jp.ac.ixteria.db.app;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.mtmp2.MTMP2Editor;
import jp.ac.ixteria.db.mtmp2.MTMP3Editor;
import jp.ac.ixteria.db.mtmp2.MTMPEditorManager;
import jp.ac.ixteria.db.mtmp2.MTMPStorage;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbType;
import jp.ac.ixteria.edb.gui.EdbCertificateRegister;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;
import jp.ac.ixteria.edb.gui.EdbWindow;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ECUtility {

	/**
	 * Lower bound on passphrase length, checked after the input is reduced to one line; it is also
	 * shown in the dialog text.
	 */
	private static final int LOGIN_PP_MIN_LENGTH = 11;

	private static final MLText mlt_AuthenticationRequired = new MLText(
			"ログインが必要です．",
			"Authentication(Login) is required.");
	
	static void changePassphrase(EDB edb) {
		if(!edb.loggedIn()) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}
		
		EdbPerson person = edb.getPerson(edb.operator());
		if(person == null) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}

		JPasswordField passwdField1 = new JPasswordField();
		passwdField1.setColumns(12);
		JPasswordField passwdField2 = new JPasswordField();
		passwdField2.setColumns(12);

		int result = JOptionPane.showOptionDialog(null, new Object[]{
				"EDBにログインするときのパスフレーズを変更します．",
				LOGIN_PP_MIN_LENGTH+"文字以上のパスフレーズを"+"(確認のため2回)"+"下記の入力欄に入力して下さい．",
				passwdField1,
				passwdField2,
				"登録されたパスフレーズは，EDBにログインするときのみに利用されます．",
				"貴方のアカウント名(ユーザID)は「S"+person.eid()+"」，EIDは「"+person.eid()+"」です．"
				}, "ログインパスフレーズを変更する", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so the first button of the
		// YES_NO dialog counts as OK here.
		if(result==JOptionPane.OK_OPTION) {
			String pass1 = String.valueOf(passwdField1.getPassword());
			String pass2 = String.valueOf(passwdField2.getPassword());
			// Both entries are normalized the same way before comparing, so the match and length
			// checks run on the normalized text.
			pass1 = TextUtility.textToOneLine(pass1);
			pass2 = TextUtility.textToOneLine(pass2);
			if(!pass1.equals(pass2)) {
				EdbGUI.showAlert(null, new MLText(
						"入力された2つのパスフレーズが一致していません．",
						"Inputted two passphrases are different."));
			} else if(pass1.length()<LOGIN_PP_MIN_LENGTH) {
				EdbGUI.showAlert(null, new MLText(
						"入力パスフレーズが短すぎます．",
						"Length of passphrase is too short."));
			} else if(!edb.egPassphrase(pass1)) {
				EdbGUI.showAlert(null, new MLText(
						"登録に失敗しました．",
						"Failed to register."));
			} else {
				EdbGUI.showNotice(null, new MLText(
						"ログインパスフレーズが変更されました．",
						"Passphrase for login has been changed."));
			}
		}
	}

	static void changePersonPassword(EDB edb) {
		if(!edb.loggedIn()) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}

		EdbPerson person = edb.getPerson(edb.operator());
		if(person == null) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}

		EdbTable ti = person.getTable();
		EdbColumn ci = ti.seek("@.password");
		EdbType ctype = ci.getType();
		// Length bounds come from the type of the person table's "@.password" column rather than
		// constants. For example, with bounds 8 and 16, a 7-character entry gets the too-short
		// alert and 17 characters gets the too-long alert.
		int minl = ctype.getMinimumAsInteger();
		int maxl = ctype.getMaximumAsInteger();
		
		JPasswordField passwdField = new JPasswordField();
		passwdField.setColumns(12);

		int result = JOptionPane.showOptionDialog(null, new Object[]{
				"EDBが外部認証サーバに提供しているパスワードを登録(変更)します．",
				minl+"文字以上，"+maxl+"文字以下のパスワードを入力して下さい．",
				passwdField,
				"登録されたパスワードは，EDB/CMSに接続するときに参照されます．",
				"貴方のアカウント名(ユーザID)は「S"+person.eid()+"」です．"
				}, "認証サーバにパスワードを登録する", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if(result==JOptionPane.OK_OPTION) {
			char[] pass = passwdField.getPassword();
			if(pass.length < minl) {
				EdbGUI.showAlert(null, new MLText(
						"入力パスワードが短すぎます．",
						"Length of password is too short."));
			} else if(pass.length > maxl) {
				EdbGUI.showAlert(null, new MLText(
						"入力パスワードが長すぎます．",
						"Length of password is too long."));
			} else {
				// Edits go to a duplicate, and the result of egModify is then passed through
				// egCheck on its XML, egUpdatable and egUpdate in that order; any failure stops
				// with its own alert.
				person = (EdbPerson)person.duplicate();
				// An existing password cell is emptied and refilled so exactly one value is
				// stored; if the tuple has none, a new cell is built for the column found above
				// and appended.
				EdbTC tc = person.seek("@.password");
				if(tc != null) {
					tc.removeAll();
				} else {
					tc = new EdbTC(person, ci);
					person.append(tc);
				}
				tc.add(new EdbDatum(tc, String.valueOf(pass), "", ""));
				person = (EdbPerson)edb.egModify(person);
				if(!edb.egCheck(person.makeXML())) {
					EdbGUI.showAlert(null, new MLText("何らかの不具合がありました．", "Failed. Something is wrong."));
				} else if(!edb.egUpdatable(person)) {
					EdbGUI.showAlert(null, new MLText("更新できませんでした．", "Failed to update."));
				} else {
					EdbGate.ResEETX res;
					// The update is treated as successful only when a response comes back carrying
					// the same EID as the edited person.
					if((res = edb.egUpdate(person))==null || !res.eid().equals(person.eid())) {
						EdbGUI.showAlert(null, new MLText(
								"登録に失敗しました．",
								"Failed to registger."));
					} else {
						EdbGUI.showNotice(null, new MLText(
								"認証サーバに提供するパスワードが変更されました．\nただし，登録されたパスワードが実際に認証サーバにおいて\n参照されるまでに10分程度かかることがあります．",
								"Password for authentication service has been changed.\nThere are about 10 minutes delay to propagate to servers."));
					}
				}
			}
		}
	}

	static void registPersonCertificate(EDB edb, int generation) {
		if(!edb.loggedIn()) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}
		
		EdbPerson person = edb.getPerson(edb.operator());
		if(person == null) {
			EdbGUI.showAlert(null, mlt_AuthenticationRequired);
			return;
		}

		// A certificate already on record triggers a reissue confirmation, and declining it ends
		// the method; otherwise the register dialog opens directly with the given generation.
		if(EdbPKI.getCertificatePEM(person)!=null &&
				!EdbGUI.confirm(new MLText(
						"貴方には既に証明書が発行されています．\n証明書を再発行しますか?",
						"Certificate is already issued for you.\nRequest to issuing new certificate?"))) {
			return;
		}

		new EdbCertificateRegister(edb, generation, person);
	}

	/**
	 * Runs with no alerts: it does nothing unless the logged-in operator is a teacher whose degree
	 * is invalid or whose official degree name is not valid text.
	 */
	static void checkProfile(EDB edb) {
		if(!edb.loggedIn()) {
			return;
		}
		
		EdbEID op = edb.operator();
		EdbPerson person = edb.getPerson(op);
		if(person == null) {
			return;
		}
		
		if(!person.isTeacher()) {
			return;
		}

		if(person.getDegree().isValid() && TextUtility.textIsValid(person.getOfficialNameOfDegreeString())) {
			return;
		}
		
		// The operator's own record is opened for editing before the notice that explains which
		// degree fields to fill.
		EdbTupleBrowser.openTupleBrowser(edb, op);
		
		EdbGUI.showNotice(null, new MLText(
				"教育情報の公表にかかる取得学位の確認・登録のお願い\n貴方の個人情報には[学位]，[学位名称]が登録されていません．\n個人情報の項目[学位]，[学位名称]，[授与組織]，[授与年月日]の登録・修正を行って下さい．",
				"Check your degree in profile information.\n[Degree], [OfficialNameOfDegree] are lacked in your profile.\nPlease register and/or modify your information about degree\n [Degree], [OfficialNameOfDegree], [DegreeConferrer], [ConferredDate]."));
	}

	static class MTMP2Edit implements Runnable, MTMPEditorManager {

		/**
		 * Static, so every MTMP2Edit shares a single editor window; run creates it when null and
		 * otherwise brings it to the front.
		 */
		static EdbWindow editor;

		EDB edb;
		String[] args;
		
		MTMP2Edit(EDB edb, String[] args) {
			this.edb = edb;
			this.args = args;
		}
		
		@Override
		public void run() {
			if(!edb.loggedIn()) {
				EdbGUI.showAlert(null, mlt_AuthenticationRequired);
				return;
			}
			MTMP2Editor ed;
			if(editor == null) {
				editor = ed = new MTMP2Editor(this, new MTMPStorage.Client2(edb));
			} else {
				ed = (MTMP2Editor)editor;
				ed.toFront();
			}
			// Each argument is opened in the same window, whether that window was just created or
			// reused.
			for(String s:args) {
				ed.openCEditor(s);
			}
		}

		@Override
		public EDB getEDB() {
			return edb;
		}

		@Override
		public void mtmpEditorManagerEditorOpened(EdbWindow w) {
			// Only MTMP2Editor windows are recorded, so the cast in run sees a window of that
			// kind.
			if(w instanceof MTMP2Editor) {
				editor = w;
			}
		}

		@Override
		public void mtmpEditorManagerEditorClosed(EdbWindow w) {
			// Clearing the reference when its window closes makes the next run create a fresh
			// editor instead of fronting a closed one.
			if(editor == w) {
				editor = null;
			}
		}
	}

	static class MTMP3Edit implements Runnable, MTMPEditorManager {

		/**
		 * Kept apart from MTMP2Edit.editor, so one MTMP2 and one MTMP3 editor can be open at the
		 * same time.
		 */
		static EdbWindow editor;

		EDB edb;
		String[] args;
		
		MTMP3Edit(EDB edb, String[] args) {
			this.edb = edb;
			this.args = args;
		}
		
		@Override
		public void run() {
			if(!edb.loggedIn()) {
				EdbGUI.showAlert(null, mlt_AuthenticationRequired);
				return;
			}
			MTMP3Editor ed;
			if(editor == null) {
				editor = ed = new MTMP3Editor(this, new MTMPStorage.Client3(edb));
			} else {
				ed = (MTMP3Editor)editor;
				ed.toFront();
			}
			for(String s:args) {
				ed.openCEditor(s);
			}
		}

		@Override
		public EDB getEDB() {
			return edb;
		}

		@Override
		public void mtmpEditorManagerEditorOpened(EdbWindow w) {
			// As in MTMP2Edit, only the matching editor type is recorded, so the cast in run sees
			// an MTMP3Editor.
			if(w instanceof MTMP3Editor) {
				editor = w;
			}
		}

		@Override
		public void mtmpEditorManagerEditorClosed(EdbWindow w) {
			if(editor == w) {
				editor = null;
			}
		}
	}
}
