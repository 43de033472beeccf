/*
 * Sends plain-text mail by wrapping each request in a MediaOp whose execute method is handed to
 * the manager's startWorker; the op runs through the grid and sends the message with JavaMail.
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

public class T73Notifier {

	static public void sendMessage(String recipient, CharSequence subject, CharSequence body){
		T73.t73manager.startWorker((new MessageSender(recipient, subject, body))::execute);
	}

	private static void doSendMessage(String recipient, CharSequence subject, CharSequence body, PrintWriter err)  {
		final Properties obj_prop = new Properties();
		obj_prop.put("mail.smtp.host", T73.MailSMTPServer);
		obj_prop.put("mail.host", T73.MailHost);
		final Session session = Session.getDefaultInstance(obj_prop, null);
		final MimeMessage obj_msg = new MimeMessage(session);
		// The sender's display name, the subject and the body are all encoded as UTF-8; mail
		// errors are printed to err, not thrown.
		try {
			obj_msg.setRecipients(Message.RecipientType.TO,recipient);
			final InternetAddress obj_frm = new InternetAddress(T73.MailSenderAddress,T73.MailSenderLifename,"UTF-8");
			obj_msg.setFrom(obj_frm);
			obj_msg.setSubject(subject.toString(),"UTF-8");
			obj_msg.setText(body.toString(),"UTF-8");
			Transport.send(obj_msg);
		} catch (UnsupportedEncodingException | MessagingException e) {
			e.printStackTrace(err);
		}
	}

	private static class MessageSender extends MediaOp implements Serializable {
		String recipient;
		CharSequence subject;
		CharSequence body;
		MessageSender(String r,CharSequence s,CharSequence t){
			this.recipient=r;
			this.subject=s;
			this.body=t;
		}
		@Override
		public boolean doOperation(Variable var,PrintWriter err) throws RMGridException {
			doSendMessage(this.recipient,this.subject,this.body,err);
			// Returns true even when the mail failed, because doSendMessage only logs the error.
			return true;
		}
		private boolean send() throws RMGridException {
			final MediaOps task=new MediaOps(new MediaOp.Variable(),this);
			final Variable var=T73.executeGridOps(task);
			// A null result or one flagged as an error becomes an RMGridException, which execute
			// logs to stderr rather than passing to the worker.
			if (var!=null && !var.isError()) return true;
			throw new RMGridException("Failed to send message.");
		}
		public void execute(){
			try {
				this.send();
			} catch (RMGridException ex) {
				System.err.println("MessageSender.executeTask: "+ex);
			}
		}
	}
}
