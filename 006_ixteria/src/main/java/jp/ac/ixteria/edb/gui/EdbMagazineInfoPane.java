/*
 * Shows ISSN details for a magazine record. show starts a new thread on each call, and showInfo is
 * synchronized on the pane, so lookups run one at a time off the caller's thread. Depending on the
 * record, it either writes a short message into infoLabel or fills the print and electronic ISSN
 * labels with looked-up information. labelEID remembers the record whose lookup is on screen so
 * that a repeat request for it is skipped; clear resets it.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.tuple.EdbMagazine;

/**
 * 雑誌の ISSN 情報表示パネル
 */
public class EdbMagazineInfoPane extends EdbPanel {
	
	/**
	 * Record whose ISSN lookup is currently displayed, or EdbEID.NULL when infoLabel shows a
	 * message instead.
	 */
	EdbEID labelEID;
	EDB edb;
	EdbBrowser browser;
	EdbLabel infoLabel;
	EdbISSNPane.ISSNInfoLabel pissnInfoLabel;
	EdbISSNPane.ISSNInfoLabel eissnInfoLabel;
	
	public EdbMagazineInfoPane(EdbBrowser br,EDB e){
		this.browser = br;
		this.edb = e;
		infoLabel = new EdbLabel(EdbGUI.SMALL_FONT);
		add(0,0,2,infoLabel);
		// Each of the two labels gets its own EdbExtDB_ISSN lookup.
		pissnInfoLabel = new EdbISSNPane.ISSNInfoLabel(browser,new EdbExtDB_ISSN(edb));
		add(0,0,pissnInfoLabel);
		pissnInfoLabel.setVisible(false);
		eissnInfoLabel = new EdbISSNPane.ISSNInfoLabel(browser,new EdbExtDB_ISSN(edb));
		add(0,1,eissnInfoLabel);
		eissnInfoLabel.setVisible(false);
		addDummy(0,2,new EdbLabel(EdbGUI.SMALL_FONT));
	}

	/**
	 * Resetting labelEID makes the next show for the same record look it up again.
	 */
	public void clear(){
		labelEID = EdbEID.NULL;
		infoLabel.setText("");
		infoLabel.setVisible(false);
		pissnInfoLabel.setVisible(false);
		eissnInfoLabel.setVisible(false);
	}
	
	/**
	 * The issn argument is compared with the record's ISSNs; when it matches one, showInfo lists
	 * them instead of looking them up.
	 */
	public void show(EdbEID eid,String issn){
		new Thread(new MagazineInfoViewer(eid,issn)).start();
	}
	
	private class MagazineInfoViewer implements Runnable {
		private EdbEID tid;
		private String omitIssn;
		
		MagazineInfoViewer(EdbEID eid,String issn){
			this.tid = eid;
			this.omitIssn = issn;
		}
		
		@Override public synchronized void run(){
			showInfo(tid,omitIssn);
		}
	}
		
	private synchronized void showInfo(EdbEID eid,String omitIssn){

		// Stays empty for an invalid record, a missing tuple or a record with no ISSN, and those
		// cases end in the final block with an empty infoLabel.
		String label = "";
		if ( !eid.isValid() ){
			labelEID = EdbEID.NULL;
		} else {
			EdbMagazine tuple = edb.getTuple(EdbMagazine.class,eid);
			if ( tuple == null ){
				labelEID = EdbEID.NULL;
			} else {
				String pissn = EdbExtDBImporter.idText(tuple.getPISSN());
				String eissn = EdbExtDBImporter.idText(tuple.getEISSN());
				if ( !TextUtility.textIsISSN(pissn) && !TextUtility.textIsISSN(eissn) ){
					labelEID = EdbEID.NULL;
				} else if ( TextUtility.textIsISSN(omitIssn) && (omitIssn.equals(pissn) || omitIssn.equals(eissn)) ){
					label = "<html>(";
					if ( TextUtility.textIsISSN(pissn) ){
						label += "pISSN: <span style=\"color:" + (omitIssn.equals(pissn) ? "blue" : "black") + "\">" + pissn + "</span>";
					}
					if ( TextUtility.textIsISSN(pissn) && TextUtility.textIsISSN(eissn) ){
						label += ", ";
					}
					if ( TextUtility.textIsISSN(eissn) ){
						label += "eISSN: <span style=\"color:" + (omitIssn.equals(eissn) ? "blue" : "black") + "\">" + eissn + "</span>";
					}
					label += ")</html>";
					labelEID = EdbEID.NULL;
				} else {
					// Same record as the one already resolved, so the labels already show it and
					// nothing changes.
					if ( eid.equals(labelEID) ) 
						return;
					labelEID = eid;
					CharSequence pissninfo = "";
					CharSequence eissninfo = "";
					label = "(not resolved)";
					if ( TextUtility.textIsValid(pissn) ){
						pissninfo = pissnInfoLabel.getInfo(pissn);
					}
					// An eISSN equal to the pISSN is not looked up a second time.
					if ( TextUtility.textIsValid(eissn) && !eissn.equals(pissn) ){
						eissninfo = eissnInfoLabel.getInfo(eissn);
					}
					if ( TextUtility.textIsValid(pissninfo) || TextUtility.textIsValid(eissninfo) ){
						infoLabel.setVisible(false);
						if ( TextUtility.textIsValid(pissninfo) ){
							label = "<html>";
							label += "(resolved by " + pissn + ")<br />";
							label += pissninfo;
							label += "</html>";
							pissnInfoLabel.setText(label);
							pissnInfoLabel.setVisible(true);
						} else {
							pissnInfoLabel.setVisible(false);
						}
						if ( TextUtility.textIsValid(eissninfo) ){
							label = "<html>";
							label += "(resolved by " + eissn + ")<br />";
							// When both ISSNs return identical results, a short "same as" note
							// replaces the repeated info.
							if ( TextUtility.textIsValid(pissninfo) && pissninfo.equals(eissninfo) ){
								label += "same as " + pissn;
							} else {
								label += eissninfo;
							}
							label += "</html>";
							eissnInfoLabel.setText(label);
							eissnInfoLabel.setVisible(true);
						} else {
							eissnInfoLabel.setVisible(false);
						}
						// Returns without touching infoLabel's text, since infoLabel was hidden
						// above.
						return;
					}
				}
			}
		}
		// Reached for the message cases, including "(not resolved)"; the update runs under the
		// browser lock, which finally releases even if a Swing call throws.
		browser.lockBrowser();
		try {
			pissnInfoLabel.setVisible(false);
			eissnInfoLabel.setVisible(false);
			infoLabel.setText(label);
			infoLabel.setVisible(true);
		} finally {
			browser.unlockBrowser();
		}
	}
}
