/*
 * Shows a stored certificate text as an icon plus an HTML description, and lets it be dragged out
 * as PEM text or a temporary .crt file. setText parses the text, fills descriptionBox and chooses
 * myPicture; show then scales that picture into pictureBox. So setText must run before show for a
 * new value to appear. The drag methods all check that myText is valid first, so an empty pane
 * offers nothing to drag.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPKI;

public class EdbCertificatePane extends EdbPicturePane implements FocusListener,DragGestureListener
{
	public EdbCertificatePane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){super(eo,tit,pre,text,post);}
	@Override
	public void show()
	{
		// A height of -1 keeps the aspect ratio, so the icon is scaled to the magnified 96-pixel
		// width with a proportional height.
		if(myPicture!=null)pictureBox.setIcon(new ImageIcon(myPicture.getScaledInstance(EdbGUI.applySlightMagnification(96),-1,0)));
		setVisible(true);
	}
	@Override public boolean setText(String t,boolean undoable)
	{
		// The old text is pushed only for undoable edits that change something, so re-setting the
		// same text adds no undo step.
		if(undoable && !myText.equals(t))editorObjectUndoPush(this,myText);
		boolean revoked = false;
		myText = t;
		if(TextUtility.textIsValid(myText)){
			X509Certificate certificate = EdbPKI.generateX509Certificate(getEDB(),myText);
			// The revoked flag is computed before the null check, and it alone chooses between the
			// two icons at the end.
			revoked = !EdbPKI.checkValidate(getEDB(),certificate);
			if(certificate!=null){
				StringBuilder html = new StringBuilder();
				html.append("<html>");
				int generation = EdbPKI.getCertificateGeneration(certificate);
				// Only generations 1 and 2 get a heading; any other value goes straight to the
				// expiry line.
				switch(generation){
				case 1: html.append("<span style=\"font-size:120%; font-weight:bold;\">").append("EDB/PKI 1st Generation Certificate").append("</span><br />"); break;
				case 2: html.append("<span style=\"font-size:120%; font-weight:bold;\">").append("EDB/PKI 2nd Generation Certificate").append("</span><br />"); break;
				}
				Date expire = certificate.getNotAfter();
				if(expire!=null)html.append("Expire @ \"<span style=\"font-weight:bold;\">").append(expire.toString()).append("</span>\"<br />");
				// The subject string is split on a comma followed by whitespace and printed in
				// reverse. For example, "CN=x, O=y, C=JP" lists C first and CN last.
				String[] fields = certificate.getSubjectX500Principal().toString().split(",\\s");
				for(int l=fields.length-1;l>=0;l--){
					String[] ff = fields[l].split("=");
					// A part with no '=' or more than one, such as a value that itself holds '=',
					// is printed raw.
					if(ff==null || ff.length!=2)html.append(fields[l]).append("<br />");
					else{
						if("C".equals(ff[0]))html.append("countryName (C) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("ST".equals(ff[0]))html.append("stateOrProvinceName (ST) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("L".equals(ff[0]))html.append("localityName (L) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("O".equals(ff[0]))html.append("organizationName (O) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("OU".equals(ff[0]))html.append("organizationalUnitName (OU) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("CN".equals(ff[0]))html.append("commonName (CN) = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else
						if("EMAILADDRESS".equals(ff[0]))html.append("emailAddress = \"<span style=\"font-weight:bold;\">").append(ff[1]).append("</span>\"<br />");
						else{
							html.append(fields[l]).append("<br />");
						}
					}
				}
				try{ 
					// Each entry is a list whose first element is the GeneralName tag and whose
					// second is its value. Tags other than 1, 2 and 6 are skipped.
					Collection<List<?>> l_sans = certificate.getSubjectAlternativeNames();
					if(l_sans!=null){
						for(List<?> list : l_sans){
							// GeneralName tags: 1 = rfc822Name, 2 = dNSName, 6 = URI
							switch((Integer)list.get(0)){
							case 1:	html.append("subjectAltName = \"<span style=\"font-weight:bold;\">email:").append((String)list.get(1)).append("</span>\"<br />"); break;
							case 2:	html.append("subjectAltName = \"<span style=\"font-weight:bold;\">DNS:").append((String)list.get(1)).append("</span>\"<br />"); break;
							case 6:	html.append("subjectAltName = \"<span style=\"font-weight:bold;\">URI:").append((String)list.get(1)).append("</span>\"<br />"); break;
							}
						}
					}
				}catch(CertificateParsingException ex){System.err.println(ex);}
				html.append("</html>");
				descriptionBox.setText(html.toString());
			}
			// A valid text always gets a certificate icon, even when parsing returned null and the
			// description was left unchanged.
			myPicture = (revoked ? EdbGUI.ICON_IMAGE_CERTIFICATE_REVOKED: EdbGUI.ICON_IMAGE_CERTIFICATE);
		}else{
			myPicture = null;
		}
		return true;
	}
	/**
	 * The one-argument form never records undo, so undo can reapply old text without pushing
	 * another undo step.
	 */
	@Override public boolean setText(String t){return setText(t,false);}
	@Override public boolean undo(Object o)
	{
		if(!(o instanceof String))return false;
		setText((String)o);
		// The text is set first, then shown, then owners are notified, so listeners see the
		// restored picture and text.
		show();
		editorObjectNotifyChanged();
		return true;
	}
	@Override
	public String getText(){return myText;}
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		if(flavor.match(DataFlavor.stringFlavor))return true;
		if(flavor.isFlavorJavaFileListType())return true;
		return false;
	}
	@Override
	public Object getTransferData(DataFlavor flavor)
	{
		if(!TextUtility.textIsValid(myText))return null;
		if(flavor.match(DataFlavor.stringFlavor)){
			if(TextUtility.textIsValid(myText))
				return EdbPKI.certificate2pem(getEDB(),myText);
		}else if(flavor.isFlavorJavaFileListType()){
			try{
				// The file name includes the editor's eid, and the file is removed when the JVM
				// exits, so a drop target must copy it before then.
				File file = File.createTempFile("EDB"+getEditor().eid()+"-",".crt");
				file.deleteOnExit();
				PrintStream ps = EdbFile.openPrintStream(file);
				ps.print(EdbPKI.certificate2pem(getEDB(),myText));
				ps.close();
				ArrayList<File> list = new ArrayList<File>();
				list.add(file);
				return list;
			}catch(IOException ex){System.err.println(ex);return null;}
		}
		return null;
	}
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// Returning null rather than an empty array means an empty pane advertises no flavors at
		// all.
		if(!TextUtility.textIsValid(myText))return null;
		return new DataFlavor[]{DataFlavor.stringFlavor,DataFlavor.javaFileListFlavor};
	}
	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		if(TextUtility.textIsValid(myText))
			EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,picturePanel,this,this);
	}
}
