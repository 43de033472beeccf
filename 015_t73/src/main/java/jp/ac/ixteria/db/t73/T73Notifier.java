/*
 * Sends e-mail on request: sendMessage wraps the address, subject and body in a MessageSender and
 * hands that sender's execute method to T73.t73manager.startWorker, so the caller gets no result
 * back. execute submits the sender as a one-step MediaOps through T73.executeGridOps. doOperation
 * does the SMTP work in doSendMessage, using the server, host and sender settings held in T73.
 * Failures are only printed.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * T73Notifier: 電子メール送信用のユーティリティ
 *
 */
public class T73Notifier {

    /**
     * メールの送信
     * @param address 送信先アドレス
     * @param subject サブジェクト（題）
     * @param body 本文
     */
    public static void sendMessage(String address, CharSequence subject, CharSequence body){
        T73.t73manager.startWorker((new MessageSender(address, subject, body))::execute);
    }

    /**
     * メールの送信：T73Notifier.MessageSender.doOperationから。
     * @param address 送信先アドレス
     * @param subject サブジェクト（題）
     * @param body 本文
     */
    private static void doSendMessage(String address, CharSequence subject, CharSequence body, PrintWriter err){
        Properties objProp = new Properties();
        objProp.put("mail.smtp.host", T73.MailSMTPServer);
        objProp.put("mail.host", T73.MailHost);
        Session objSesn = Session.getDefaultInstance(objProp, null);
        MimeMessage objMsg = new MimeMessage(objSesn);
        try {
            // setRecipients parses the address string, so it may hold several comma-separated
            // recipients; a malformed one raises MessagingException before anything is sent.
            objMsg.setRecipients( Message.RecipientType.TO, address );
            // The sender's display name is encoded in UTF-8, which is why
            // UnsupportedEncodingException is caught.
            InternetAddress objFrm = new InternetAddress(T73.MailSenderAddress, T73.MailSenderLifename, "UTF-8");
            objMsg.setFrom(objFrm);
            objMsg.setSubject(subject.toString(), "UTF-8");
            objMsg.setText(body.toString(), "UTF-8");
            Transport.send( objMsg );
        } 
        catch (UnsupportedEncodingException | MessagingException e) {
            // Errors go only to the given writer; doOperation still returns true, so a failed send
            // is not reported as a grid error.
            e.printStackTrace(err);
        }
    }

    /**
     * メールを送信するオペレーション。
     */
    private static class MessageSender extends MediaOp implements Serializable{
        String address; CharSequence subject; CharSequence body;
        MessageSender(String a, CharSequence s, CharSequence b){
            address = a; subject = s; body = b;
        }
        @Override
        public boolean doOperation(MediaOp.Variable variable, PrintWriter err) throws RMGridException{
            doSendMessage(address, subject, body, err);
            return true;
        }
        /**
         * 送信処理の開始
         * @return 結果：正常時はtrue
         * @throws RMGridException 異常発生時
         */
        private boolean send() throws RMGridException{
            // The operation runs with a fresh, empty Variable and itself as the only step.
            MediaOps task= new MediaOps(new MediaOp.Variable(), new MediaOp[]{this});
            MediaOp.Variable result = T73.executeGridOps(task);
            // A null result and an error-flagged result both count as failure and become
            // RMGridException.
            if( result != null && !result.isError() ){
                return true;
            }else{
                throw new RMGridException("Failed to send message.");
            }
        }
        /**
         * 通知送信の処理：失敗した場合はコンソールに表示する。
         */
        public void execute() {
            try{
                send();
            }
            catch(RMGridException ex ){
                // execute returns nothing, so the exception ends here as a console line.
                System.err.println("MessageSender.executeTask: " + ex);
            }
        }
    }
    
}
