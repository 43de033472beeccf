/*
 * Builds and runs a Swing login dialog that lets the user pick one way to connect an EDB instance:
 * anonymous, EID plus passphrase, AIT user ID plus password, or a PKCS#12 certificate file plus
 * password. ConnectDialogue loads stored account settings from EdbPreferences and lays every
 * method's rows into one EdbPanel using a running row counter. Each LoginCredential listens to its
 * own radio button so that its fields are enabled while it is selected. show() runs the modal
 * dialog, calls the edb connect method that matches the selected button, and saves the account
 * values after a successful login. Separate static methods prompt for gaining or releasing staff
 * permission and then recolour the menu bar to match the resulting staff state.
 */
package jp.ac.ixteria.edb.gui;

import static jp.ac.ixteria.db.common.TextUtility.textIsInteger;
import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToInteger;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ColorUIResource;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;

public class EdbConnect {

    /**
     * One dialog instance per connection attempt: the constructor builds the whole panel and
     * preselects a method, then show() displays it and acts on the choice. It is also the
     * ActionListener for the certificate "Choose File" button.
     */
    private static class ConnectDialogue implements ActionListener {
        EdbPanel panel = new EdbPanel();

        /**
         * Starts as EdbEID.NULL and is replaced first from preferences and later by edb.operator()
         * after a login attempt. pkcs12 stays null until the constructor reads the stored path.
         */
        EdbEID userEID = EdbEID.NULL;
        String aitUID;
        String pkcs12 = null;

        /**
         * One authentication method. The trailer lines sit under its title on the panel, and the
         * assistance lines go to the assistance area when it is selected. components collects
         * every widget that should be enabled only while this method's button is selected.
         */
        class LoginCredential implements ChangeListener {
            EdbRadioButton button = new EdbRadioButton();
            List<JComponent> components = new ArrayList<>();
            MLText title;
            MLText[] trailer;
            MLText[] assistance;
            EdbTextField text = new EdbTextField();
            JPasswordField password = new JPasswordField();
            /**
             * Set by showTitle, so it is true only for methods actually placed on the panel. The
             * constructor checks it to know whether the anonymous row exists.
             */
            boolean enabled = false;

            LoginCredential(MLText ti, MLText[] tr, MLText[] assistanceLines) {
                this.title = ti;
                this.trailer = tr;
                this.assistance = assistanceLines;
                text.setFont(EdbGUI.MENU_FONT);
                password.setFont(EdbGUI.MENU_FONT);
            }

            boolean isSelected() {
                return button.isSelected();
            }

            void setSelected(boolean b) {
                button.setSelected(b);
            }

            /**
             * Call this before the other show methods for a method. Adding the button to the
             * shared ButtonGroup makes selecting it deselect the others. The button goes in column
             * 0 of row y, and the title spans three columns from column 1.
             */
            void showTitle(ButtonGroup mg, EdbPanel p, int y) {
                enabled = true;
                mg.add(button);
                p.add(y, 0, button);
                p.add(y, 1, 3, new EdbLabel(title, EdbGUI.MENU_FONT), GridBagConstraints.WEST);
            }

            /**
             * The title parameter shadows the field of the same name. The label goes in column 1
             * and a sub-panel holding the prefix label and text field goes in column 2, all
             * registered in components. edbLogin passes "S" as the prefix, matching the S-prefixed
             * EID form that show() accepts.
             */
            void showUID(MLText title, String prefix, EdbPanel p, int y) {
                EdbLabel l;
                p.add(y, 1, l = new EdbLabel(title, EdbGUI.MENU_FONT), GridBagConstraints.WEST);
                components.add(l);
                EdbPanel sp = new EdbPanel();
                sp.add(0, 0, l = new EdbLabel(prefix, EdbGUI.MENU_FONT), GridBagConstraints.EAST);
                components.add(l);
                sp.add(0, 1, text);
                components.add(text);
                p.add(y, 2, sp);
            }

            /**
             * The password label spans two columns from column 1, and the password field then
             * occupies column 2 of the same row.
             */
            void showPassword(MLText title, EdbPanel p, int y) {
                EdbLabel l;
                p.add(y, 1, 2, l = new EdbLabel(title, EdbGUI.MENU_FONT), GridBagConstraints.WEST);
                components.add(l);
                p.add(y, 2, password);
                components.add(password);
            }

            /**
             * A null trailer adds nothing, while an empty array, as pkiLogin has, still adds an
             * empty sub-panel. The lines are stacked one per sub-panel row, right-aligned.
             */
            void showTrailer(EdbPanel p, int y) {
                if (trailer == null) {
                    return;
                }
                EdbPanel sp = new EdbPanel();
                int ty = 0;
                for (MLText s : trailer) {
                    EdbLabel l;
                    sp.add(ty++, 0, l = new EdbLabel(s, EdbGUI.SUPPLEMENT_FONT), GridBagConstraints.EAST);
                    components.add(l);
                }
                p.add(y, 1, 2, sp);
            }

            /**
             * The state is re-read from isSelected on every change event, so events that do not
             * change selection just re-apply the same enabled state. Only selection clears the
             * assistance area and shows this method's lines; deselection leaves the messages to
             * the method being selected.
             */
            @Override
            public void stateChanged(ChangeEvent e) {
                EdbRadioButton rb = (EdbRadioButton) e.getSource();
                boolean st = rb.isSelected();
                for (JComponent co : components) {
                    co.setEnabled(st);
                }
                if (st) {
                    EdbGUI.clearAssistanceMessage();
                    if (assistance != null) {
                        for (MLText s : assistance) {
                            EdbGUI.showAssistanceMessage(s);
                        }
                    }
                }
            }
        }

        LoginCredential noLogin = new LoginCredential(new MLText("認証を受けず匿名で接続する．","Connect as Anonymous."),
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network."),
                    new MLText("この接続により得られる情報は，匿名に対して公表されているものに限定されます．","Browsable information is restricted. (anonymous user can read only)")
                },
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network."),
                    new MLText("学内に公表される情報のみの閲覧が可能です．","The information publicated inside of University are browsable."),
                    new MLText("情報の編集を行うことはできません．","Editting information is disabled.")
                }
        );
        LoginCredential edbLogin = new LoginCredential(new MLText("EDB発行のEIDとログインパスフレーズによる認証を経て接続する．","Using Credential provid by EDB"),
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network.")
                },
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network."),
                    new MLText("情報の編集が可能になります．","Editting information is enabled."),
                    new MLText("EIDはEDBの閲覧画面で貴方自身の個人情報を閲覧したときに閲覧画面左上の方にEID=123456のように表示される整数値のことです．"),
                    new MLText("パスフレーズは，EIDはWWWブラウザなどでEDBにログインするときのパスフレーズです．")
                }
        );
        LoginCredential aitLogin = new LoginCredential(new MLText("情報センター発行の統合認証ID, パスワードによる認証を経て接続する．","Using Credential provide by Center for Administration of Information Technology (AIT)"),
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network.")
                },
                new MLText[]{
                    new MLText("この接続は学内に制限されています．","This method is restricted in University Network."),
                    new MLText("情報の編集が可能になります．","Editting information is enabled.")
                }
        );
        LoginCredential pkiLogin = new LoginCredential(new MLText("EDB/PKI発行のX.509個人証明書による認証を経て接続する．","Using X.509 Personal Certificate issued by EDB/PKI"),
                new MLText[]{
                },
                new MLText[]{
                    new MLText("この接続は学外からも行うことができます．","This method is not restricted."),
                    new MLText("情報の編集が可能になります．","Editting information is enabled."),
                    new MLText("EDBにおいて発行されたX.509個人証明書ファイル(PKCS#12; 拡張子 \".p12\")ファイルを選択し，そのファイルを解凍するためのパスワードを入力してください．")
                }
        );

        /**
         * server and port are null and 0 when the dialog comes from connect(), or the CA gate host
         * and port when it comes from connectPKIX. Every edb.connect call in show() receives them
         * unchanged.
         */
        EDB edb;
        String server = null;
        int port = 0;

        /**
         * The action command that routes the Choose File button to the matching case in
         * actionPerformed.
         */
        static final String Act_ChooseCertificate
                = "jp.ac.ixteria.edb.gui.EdbConnect.ConnectDialogue.ChooseCertificate";

        ConnectDialogue(EDB edb, String server, int port, boolean needLogin) {
            super();
            this.edb = edb;
            this.server = server;
            this.port = port;

            pkcs12 = EdbPreferences.getAccountPKCS12();
            userEID = EdbPreferences.getAccountEID();
            aitUID = EdbPreferences.getAccountAITUID();
            // A stored certificate path that no longer exists on disk is cleared in both the field
            // and the preferences, so pkiLogin is not preselected with a missing file.
            if (textIsValid(pkcs12)) {
                if (!new File(pkcs12).exists()) {
                    pkcs12 = "";
                    EdbPreferences.putAccountPKCS12("");
                }
            }

            ButtonGroup mg = new ButtonGroup();
            int y = 0;

            // When the stored EID is invalid the field starts empty, so the user must type one.
            edbLogin.text.setText(!userEID.isValid() ? "" : userEID.toString());
            edbLogin.text.setColumns(8);
            edbLogin.password.setColumns(16);
            aitLogin.text.setText(aitUID);
            aitLogin.text.setColumns(8);
            aitLogin.password.setColumns(16);
            // The field is not editable, so the path changes only through the Choose File button.
            pkiLogin.text.setText(textIsValid(pkcs12) ? pkcs12 : "選択されていません．");
            pkiLogin.text.setColumns(16);
            pkiLogin.text.setEditable(false);
            pkiLogin.password.setColumns(12);

            // The anonymous row appears only when login is not required. It is selected
            // immediately, and its listener is attached first so that this selection already fires
            // it.
            if (!needLogin) {
                noLogin.showTitle(mg, panel, y++);
                noLogin.showTrailer(panel, y++);
                noLogin.button.addChangeListener(noLogin);
                noLogin.setSelected(true);
                panel.add(y++, 1, 2, new EdbLabel(" "));
            }

            // Each row call uses y and then advances it, so y always names the next free GridBag
            // row.
            edbLogin.showTitle(mg, panel, y++);
            edbLogin.showUID(new MLText("貴方の個人情報のEID:", "EID of your information:"),
                    "S", panel, y++);
            JLabel sl;
            // A JLabel renders the HTML anchor but does not follow it, so the mouse listener below
            // opens the same person URL itself.
            panel.add(y++, 2, 2, sl = new EdbLabel(
                    new MLText("<html>EIDがわからないときには→<a href=\"" + edb.createWebBrowserURL("person") + "\">(EIDを調べる)</a></html>",
                            "<html>Don't know your EID →<a href=\"" + edb.createWebBrowserURL("person") + "\">(Find your EID)</a></html>")));
            sl.setFont(EdbGUI.SUPPLEMENT_FONT);
            sl.addMouseListener(
                    new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent ev) {
                    // The URL opens only while the EDB method is selected, and only on a single
                    // left click that is not a popup trigger.
                    if (edbLogin.isSelected()) {
                        if (ev.getButton() == MouseEvent.BUTTON1) {
                            if (!ev.isPopupTrigger()) {
                                if (ev.getClickCount() == 1) {
                                    EdbFile.open(edb.createWebBrowserURL("person"));
                                }
                            }
                        }
                    }
                }
            });
            // Registering the link label in components makes it grey out together with the rest of
            // the EDB method.
            edbLogin.components.add(sl);
            edbLogin.showPassword(new MLText("EDBのログインパスフレーズ:", "Passphrase for Login:"), panel, y++);
            edbLogin.showTrailer(panel, y++);
            // The listener is attached before setSelected(true), so the selection fires it. Each
            // later method's setSelected then deselects this one through the group, which disables
            // its fields.
            edbLogin.button.addChangeListener(edbLogin);
            edbLogin.setSelected(true);
            panel.add(y++, 1, 2, new EdbLabel(" "));

            aitLogin.showTitle(mg, panel, y++);
            EdbLabel l;
            panel.add(y++, 1, 2, l = new EdbLabel(new MLText("（統合認証IDと個人情報のEIDが紐付けされているユーザのみ利用可能です．）",
                    "(This method is only enabled for EDB users which have corresponding AIT user-ID.)"),
                    EdbGUI.SUPPLEMENT_FONT));
            aitLogin.components.add(l);
            aitLogin.showUID(new MLText("統合認証のID（c0000XXXXX）:", "AIT User-ID (c0000XXXXX):"), "", panel, y++);
            aitLogin.showPassword(new MLText("統合認証のパスワード:", "AIT Password:"), panel, y++);
            aitLogin.showTrailer(panel, y++);
            aitLogin.button.addChangeListener(aitLogin);
            aitLogin.setSelected(true);
            panel.add(y++, 1, 2, new EdbLabel(" "));

            // showUID uses row y without advancing it, so the Choose File button lands in column 3
            // of that same row before y moves on.
            pkiLogin.showTitle(mg, panel, y++);
            pkiLogin.showUID(new MLText("X.509個人証明書(PKCS#12):", "X.509 Personal Certificate (PKCS#12):"),
                    "", panel, y);
            EdbButton b;
            panel.add(y++, 3, b = new EdbButton(new MLText("ファイル選択", "Choose File"), this, Act_ChooseCertificate));
            b.setFont(EdbGUI.MENU_FONT);
            pkiLogin.components.add(b);
            pkiLogin.showPassword(new MLText("証明書鍵を復号するパスワード:", "Password to decrypt certificate file:"), panel, y++);
            pkiLogin.showTrailer(panel, y++);
            pkiLogin.button.addChangeListener(pkiLogin);
            pkiLogin.setSelected(true);

            // Preselect the method that matches the stored account settings.
            if (noLogin.enabled) {
                noLogin.setSelected(true);
            }
            // Later setSelected calls override earlier ones. The final if/else always selects one
            // of pkiLogin, aitLogin or edbLogin, so that branch fixes the preselected method. For
            // example, a valid stored EID, no certificate path and a stored AIT ID end with
            // aitLogin selected.
            if (userEID.isValid()) {
                edbLogin.setSelected(true);
            }
            if (textIsValid(pkcs12)) {
                pkiLogin.setSelected(true);
            } else if (textIsValid(aitUID)) {
                aitLogin.setSelected(true);
            } else {
                edbLogin.setSelected(true);
            }
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Any command other than certificate selection is passed to
            // EdbGUI.defaultActionPerformed.
            switch (ae.getActionCommand()) {
                case Act_ChooseCertificate:
                    JFileChooser chooser = new JFileChooser();
                    int result = chooser.showOpenDialog(null);
                    // Every result except CANCEL_OPTION reads the selected file. An exception
                    // there is printed to stderr and leaves the field and pkcs12 unchanged.
                    if (result != JFileChooser.CANCEL_OPTION) {
                        try {
                            File file = chooser.getSelectedFile();
                            // Updates both the field and pkcs12, so show() and the preference
                            // saving see the new path.
                            pkiLogin.text.setText(pkcs12 = file.getPath());
                        } catch (Exception ex) {
                            System.err.println(ex);
                        }
                    }
                    break;
                default:
                    EdbGUI.defaultActionPerformed(ae);
                    break;
            }
        }

        /**
         * The Login option is at index 0, and showOptionDialog returns the chosen index, so a
         * result equal to OK_OPTION (0) means Login was clicked.
         */
        void show() {
            Object obj_Login = new MLText("ログイン", "Login");
            Object obj_Cancel = EdbGUI.mlt_Cancel;
            int result = JOptionPane.showOptionDialog(null,
                    new Object[]{
                        new EdbLabel(new MLText("EDBサーバに接続します．", "Connect to EDB"), EdbGUI.MENU_FONT),
                        new EdbLabel(new MLText("下記のいずれかの認証方法を選択し，必要項目を入力後「ログイン」を選択して下さい．",
                                "Please choose one of following authentication methods, "
                                + "enter the demanded items, finally click Login."),
                                EdbGUI.MENU_FONT),
                        panel
                    },
                    "Connect to EDB",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[]{obj_Login, obj_Cancel}, obj_Login);
            if (result == JOptionPane.OK_OPTION) {
                boolean st = false;
                // Methods are tested in the order certificate, EID, AIT. The final else handles
                // the anonymous button, or no selection at all, with a plain connect.
                if (pkiLogin.isSelected()) {
                    st = edb.connect(server, port,
                            pkcs12 = pkiLogin.text.getText(),
                            pkiLogin.password.getPassword());
                } else if (edbLogin.isSelected()) {
                    String uid = edbLogin.text.getText();
                    if (textIsValid(uid)) {
                        // The EID may be typed as "123456" or as "S123456". In the second case
                        // substring(1) yields "123456" before conversion. Empty text, or text
                        // matching neither form, leaves st false without connecting.
                        if (textIsInteger(uid)) {
                            st = edb.connect(server, port,
                                    userEID = new EdbEID(textToInteger(uid)),
                                    edbLogin.password.getPassword());
                        } else if (uid.startsWith("S")) {
                            st = edb.connect(server, port,
                                    userEID = new EdbEID(textToInteger(uid.substring(1))),
                                    edbLogin.password.getPassword());
                        }
                    }
                } else if (aitLogin.button != null && aitLogin.isSelected()) {
                    String uid = aitLogin.text.getText();
                    if (textIsValid(uid)) {
                        st = edb.connectByUID(server, port,
                                aitUID = uid,
                                aitLogin.password.getPassword());
                    }
                } else {
                    st = edb.connect(server, port);
                }
                // The saved EID is always the operator the server reports after the attempt, not
                // the typed value. Success needs both a true connect result and a valid operator.
                userEID = edb.operator();
                if (st && userEID.isValid()) {
                    // The certificate path is saved whenever it is non-null, whichever method
                    // succeeded.
                    if (pkcs12 != null) {
                        EdbPreferences.putAccountPKCS12(pkcs12);
                    }
                    if (userEID.isValid()) {
                        EdbPreferences.putAccountEID(userEID);
                    }
                    if (textIsValid(aitUID)) {
                        EdbPreferences.putAccountAITUID(aitUID);
                    }
                } else {
                    // A false connect result is reported as a network failure, with the failure
                    // exception appended on a new line when one is available. A true result with
                    // an invalid operator is reported as an authentication failure.
                    if (!st) {
                        MLText msg = new MLText("EDBとのネットワーク接続に失敗しました．", "Failed to connect EDB");
                        Exception ex = edb.getConnectionFailureReason();
                        if (ex != null) {
                            msg = new MLText(msg, new MLText("\n" + ex));
                        }
                        EdbGUI.showAlert(null, msg);
                    } else {
                        EdbGUI.showAlert(null, new MLText("EDBのユーザ認証に失敗しました．", "Failed to authenticate EDB"));
                    }
                }
            }
        }
    }

    /**
     * The assistance area is prepared before the dialog is built, because the constructor's
     * setSelected calls already clear it and write messages to it. Passes a null server and port 0
     * through to edb.connect.
     */
    public static void connect(EDB edb, boolean needLogin) {
        EdbGUI.makeAssistance();
        ConnectDialogue cd = new ConnectDialogue(edb, null, 0, needLogin);
        cd.show();
    }

    public static void connectPKIX(EDB edb) {
        EdbGUI.makeAssistance();
        // The CA's gate, "host:port", may be named by the system property edb.cagate.
        String[] cagate = System.getProperty("edb.cagate", "edb-server.example:44443").split(":");
        ConnectDialogue cd = new ConnectDialogue(edb, cagate[0], Integer.parseInt(cagate[1]), true);
        cd.show();
    }

    /**
     * Does nothing unless a valid operator is logged in and is not already staff. A wrong
     * passphrase produces an alert, and cancelling does nothing more than skip the attempt.
     */
    public static void loginAsStaff(EDB edb) {
        if (!edb.operator().isValid()) {
            return;
        }
        if (edb.isStaff()) {
            return;
        }
        JPasswordField passwdField = new JPasswordField();
        passwdField.setColumns(12);
        int result = JOptionPane.showOptionDialog(null,
                new Object[]{
                    "スタッフ権限を取得するためのパスフレーズを入力してください．",
                    passwdField
                },
                "Login as Staff",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {
            if (!edb.loginAsStaff(passwdField.getPassword())) {
                EdbGUI.showAlert(null, new MLText("STAFF権限の取得に失敗しました．",
                        "Failed to obtain STAFF permission."));
            }
        }
        // Runs after both success and cancel, so the menu bar foreground always reflects the
        // current staff state: 0x400000 while staff, and 0 otherwise.
        UIManager.put("MenuBar.foreground", new ColorUIResource(edb.isStaff() ? 0x400000 : 0));
    }

    /**
     * Does nothing unless the current operator is staff. After confirmation it asks edb to release
     * staff permission and alerts if that fails.
     */
    public static void logoutFromStaff(EDB edb) {
        if (!edb.isStaff()) {
            return;
        }
        int result = JOptionPane.showOptionDialog(null,
                new Object[]{
                    "スタッフ権限からログアウトします．"
                },
                "Logout from Staff",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {
            if (!edb.logoutFromStaff()) {
                EdbGUI.showAlert(null, new MLText("STAFF権限の開放に失敗しました．",
                        "Failed to release STAFF permission."));
            }
        }
        // As in loginAsStaff, the menu bar colour is recomputed from the actual staff state,
        // whether the user confirmed or cancelled.
        UIManager.put("MenuBar.foreground", new ColorUIResource(edb.isStaff() ? 0x400000 : 0));
    }

}
