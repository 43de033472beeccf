/*
 * A modal wizard that creates an RSA key pair, gets it signed by a separate CA connection and
 * registers the certificate for a subject. Each Continue press runs execStage, which calls the
 * method for the current stage and moves to the next only on success. The stages share state in a
 * fixed order: kp feeds pkcs10, the CA connection turns pkcs10 into mycert, and mycert with kp is
 * saved as PKCS#12. Any failure alerts, terminates the CA connection and closes the dialog; after
 * all six stages succeed it closes the same way.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbCertificateRegister extends JDialog implements ActionListener
{
	static final int WIDTH = 768;
	static final int HEIGHT = 256;
	EDB edb;
	EDB edbCA;
	int generation;
	EdbTuple subject;
	KeyPair kp;
	X509Certificate mycert;
	String pkcs10;
	String cn;
	EdbPanel panel;
	EdbButton continueButton,cancelButton;
	/**
	 * Holds one label per stage. The current stage's label is the only enabled one, which shows
	 * progress.
	 */
	EdbLabel[] stageLabel = new EdbLabel[6];
	/**
	 * The index of the next stage to run. It goes from 0 to 6, and 6 means all stages are done.
	 */
	int stage;
	private static final String MODE_1st_GENERATION = "Mode: EDB/PKI 1st Generation";
	private static final String MODE_2nd_GENERATION = "Mode: EDB/PKI 2nd Generation";
	public EdbCertificateRegister(EDB ec,int gen,EdbTuple sub)
	{
		super((JFrame)null,"RSA鍵の作成と証明書("+(gen==2?"第2世代":"第1世代")+")の作成，登録",true);
		edb = ec;
		generation = gen;
		subject = sub;
		cn = EdbPKI.getCommonName(subject);
		String verString = System.getProperty("java.version");
		// This compares version strings lexicographically. On the early return no panel is built
		// and the dialog is never shown.
		if(verString==null || verString.compareTo("1.8")<0){
			EdbGUI.showAlert(null,new MLText("利用Javaのバージョン（"+verString+"）に対応していないため実行できません．\nWeb閲覧で表示される情報のページから証明書の作成を行ってください．","This module (certificate registerer) is not supported in Java ("+verString+").\nPlease try to make the certificate in the page displayed by 「Browse on Web」."));
			return;
		}
		if(verString!=null && verString.compareTo("1.8")>=0){
			panel = new EdbPanel();
			int y = 0;
			if(subject.isPerson())panel.add(y++,0,2,new EdbLabel("指定されたサブジェクト「"+subject.makeCaption()+"」("+cn+")"+"について証明書を登録します．"));
			else panel.add(y++,0,2,new EdbLabel("指定されたサブジェクト("+cn+")"+"について証明書を登録します．"));
			// The warning appears only when the subject already holds a PEM certificate.
			if(EdbPKI.getCertificatePEM(subject)!=null)
				panel.add(y++,1,new EdbLabel("(既登録の証明書は無効になります)"));
			panel.add(y++,0,2,stageLabel[0] = new EdbLabel("(手順1) RSA鍵(公開鍵，秘密鍵)ペアの作成 (10秒程度かかります)"));
			panel.add(y++,0,2,stageLabel[1] = new EdbLabel("(手順2) 公開鍵からX.509証明書要求の作成"));
			panel.add(y++,0,2,stageLabel[2] = new EdbLabel("(手順3) 認証局(CA; Certificate Authority)への接続"));
			panel.add(y++,0,2,stageLabel[3] = new EdbLabel("(手順4) X.509証明書要求と送付とX.509証明書の受領"));
			panel.add(y++,0,2,stageLabel[4] = new EdbLabel("(手順5) X.509証明書，秘密鍵をファイルへ保存 (PKCS#12形式)"));
			panel.add(y++,0,2,stageLabel[5] = new EdbLabel("(手順6) X.509証明書によるEDBへのログイン設定"));
			getContentPane().add(panel);
			stage = 0;
			continueButton = new EdbButton(EdbGUI.mlt_Continue,this,"jp.ac.ixteria.edb.gui.EdbGUI.Continue");
			cancelButton = new EdbButton(EdbGUI.mlt_Cancel,this,"jp.ac.ixteria.edb.gui.EdbGUI.Cancel");
			panel.add(y,0,cancelButton);
			panel.add(y,1,continueButton);
			setBounds((EdbGUI.getScreenWidth()-WIDTH)/2,(EdbGUI.getScreenHeight()-HEIGHT)/2,WIDTH,HEIGHT);
			showStage(0);
			// The dialog is modal, so this call blocks the caller until the dialog is disposed.
			setVisible(true);
		}
	}
	@Override public void actionPerformed(ActionEvent ae)
	{
		switch(ae.getActionCommand()){
		case "jp.ac.ixteria.edb.gui.EdbGUI.Continue": execStage(); break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Cancel": quit(); break;
		default: EdbGUI.defaultActionPerformed(ae); break;
		}
	}
	void quit()
	{
		dispose();
	}
	void execStage()
	{
		if(stage>5)return;
		boolean st = false;
		switch(stage){
		case 0: st = generateKeyPair(); break;
		case 1: st = generateCertificateRequest(); break;
		case 2: st = connectEdbCA(); break;
		case 3: st = requestCertificate(); break;
		case 4: st = savePKCS12(); break;
		case 5: st = setSSLLoginAuto(); break;
		}
		if(!st){
			EdbGUI.showAlert(null,new MLText("手順に失敗しました．","Error is occurred in procedure."));
			// edbCA is null if the failure came before stage 2, so termination is guarded here.
			// After a full success it is known to exist.
			if(edbCA!=null)edbCA.terminate();
			dispose();
			return;
		}
		stage++;
		showStage(stage);
		// After the last stage, showStage(6) enables no label, and then the wizard closes.
		if(stage>=6){
			edbCA.terminate();
			dispose();
		}
	}
	void showStage(int s)
	{
		for(int i=0;i<stageLabel.length;i++)stageLabel[i].setEnabled(i==s);
	}
	boolean generateKeyPair()
	{
		kp = EdbPKI.generateRSAKeyPair(edb,generation);
		return kp!=null;
	}
	boolean generateCertificateRequest()
	{
		if(kp==null)return false;
		pkcs10 = null;
		pkcs10 = EdbPKI.generateCertificateRequest(edb,generation,subject,kp);
		return pkcs10!=null;
	}
	boolean connectEdbCA()
	{
		edbCA = new EDB();
		EdbConnect.connectPKIX(edbCA);
		return edbCA.isConnected() && edbCA.operator().isValid();
	}
	boolean requestCertificate()
	{
		if(edbCA==null)return false;
		String cert = null;
		switch(generation){
		// The regex strips trailing newlines from the PKCS#10 text. Generations 1 and 2 add a mode
		// string; any other value sends the request without one.
		default: cert = edbCA.egCARequestSignedCertificate(subject.eid(),pkcs10.replaceAll("\\n*$",""));break;
		case 1: cert = edbCA.egCARequestSignedCertificate(subject.eid(),pkcs10.replaceAll("\\n*$",""),new String[]{MODE_1st_GENERATION});break;
		case 2: cert = edbCA.egCARequestSignedCertificate(subject.eid(),pkcs10.replaceAll("\\n*$",""),new String[]{MODE_2nd_GENERATION});break;
		}
		if(cert!=null){
			mycert = EdbPKI.generateX509Certificate(edb,cert);
			System.out.println(mycert);
			return true;
		}else{
			EdbGUI.showAlert(null,new MLText("証明書の署名に失敗しました．","Certificate signaturing is failed."));
			return false;
		}
	}
	boolean savePKCS12()
	{
		// This loops until a file is stored. Cancelling the chooser reopens it, so this stage
		// cannot be skipped; it only exits through a successful save.
		while(true){
			String alias = cn;
			// The alias doubles as the default file name. For example, cn "abc" in generation 2
			// gives "abc-2nd.p12".
			if(generation==2)alias = cn+"-2nd";
			File file = new File(alias+".p12");
			JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
			chooser.setSelectedFile(file);
			int result = chooser.showSaveDialog(this);
			if(result==JFileChooser.CANCEL_OPTION)continue;
			file = chooser.getSelectedFile();
			// ".p12" is added only when the chosen name has no dot at all. A name such as
			// "key.bin" is kept as it is.
			if(file.getName().lastIndexOf('.')<0)file = new File(file.getPath()+".p12");
			char[] pass = getPassword(edb);
			boolean st = EdbPKI.storePKCS12(edb,generation,file,pass,alias,mycert,kp);
			if(st)break;
			EdbGUI.showAlert(null,new MLText("ファイルの保存に失敗しました．","Failed to save file."));
		}
		return true;
	}
	char[] getPassword(EDB edb)
	{
		JPasswordField passwdField = new JPasswordField();
		passwdField.setColumns(12);
		// This repeats until OK is pressed with at least 8 characters; closing or declining the
		// prompt just shows it again.
		while(true){
			int result = JOptionPane.showOptionDialog(null,
				new Object[]{"鍵を暗号化するためのパスワード(8文字以上)を入力して下さい．",passwdField,
				"作成されたファイルから鍵情報を読み出すには，ここで入力したパスワードを指定して下さい．"},
				"ファイル暗号化パスワード入力",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				null,
				null
			);
			if(result==JOptionPane.OK_OPTION){
				char[] pass = passwdField.getPassword();
				if(pass.length<8){
					EdbGUI.showAlert(null,new MLText("入力パスワードが短すぎます．","Length of password is too short."));
					continue;
				}
				return pass;
			}
		}
	}
	boolean setSSLLoginAuto()
	{
		// Automatic login is offered only when the logged-in operator is the subject. Declining
		// still counts as success, so the wizard finishes.
		if(!edb.operator().equals(subject.eid()))return true;
		if(!EdbGUI.confirm(new MLText("証明書でEDBにログイン可能にしますか?","Enabling \"Automatic Login using Certificate\" ?")))return true;
		if(edb.egSSLLoginAuto(true)){
			EdbGUI.showNotice(null,new MLText("「証明書でEDBにログイン可能」に設定しました．","\"Automatic Login using Certificate\" has been enabled."));
		}
		return true;
	}
	@Override public void processWindowEvent(WindowEvent ev)
	{
		switch(ev.getID()){
		// The window-closing event is swallowed, so the title-bar close does nothing. Only Cancel
		// or completion disposes the dialog.
		case WindowEvent.WINDOW_CLOSING: break;
		default: super.processWindowEvent(ev); break;
		}
	}
}
