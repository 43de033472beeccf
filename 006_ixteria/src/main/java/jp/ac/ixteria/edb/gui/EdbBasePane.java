/*
 * An editor unit that shows one record base's metadata in a titled panel: EID, EOID, modification
 * time, operator, availability, mapto, date range, owner and read/write/delete permissions.
 * makeComponent builds the sub-panes once from the initial table and base. setBase later pushes a
 * new table and base into those same panes, and show refreshes their text. When a sub-pane reports
 * a change through editorOwnerObjectChanged, the value is written back to the base and the panel
 * is redrawn. A null base or table gives neutral defaults.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.border.Border;

import jp.ac.ixteria.edb.EdbBase;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;

public class EdbBasePane extends EdbEditorUnit {
	protected EdbTable		table;
	protected EdbBase		base;
	protected EdbPanel		panel;
	private Border baseBorder = EdbGUI.createTitledEtchedBorder("base", EdbGUI.MENU_FONT);
	protected EdbEIDPane		eidObject;
	protected EdbLabel			eoidLabel;
	protected EdbMaptoPane		maptoObject;
	protected EdbLabel			mtimeLabel;
	protected EdbMaptoPane		operatorObject;
	protected EdbLabel			availLabel;
	protected EdbChronoPane		chronoObject;
	protected EdbOwnerPane		ownerObject;
	protected EdbPermissionPane	readObject;
	protected EdbPermissionPane	writeObject;
	protected EdbPermissionPane	deleteObject;
	/**
	 * table and base must be set before makeComponent, because it reads both to fill the
	 * sub-panes.
	 */
	EdbBasePane( EdbEditor e, EdbTable ti, EdbBase b ) {
		super(e);
		panel = new EdbPanel();
		panel.setBorder(baseBorder);
		table = ti;
		base = b;
		makeComponent();
		panel.addMouseListener(this);
	}
	/**
	 * Reuses the existing panes without rebuilding them. A null base gives NULL EIDs, dates 0 to
	 * 99999999 and permissions 0; a null table gives no maplookups and a non-editable date.
	 */
	public void setBase( EdbTable ti, EdbBase b ) {
		table = ti;
		base = b;
		eidObject.setEID(base!=null ? base.eid() : EdbEID.NULL);
		maptoObject.setEID(base!=null ? base.mapto() : EdbEID.NULL);
		// A valid own EID is forbidden as a mapto target, so a base cannot map to itself.
		if( base!=null && base.eidIsValid() ) { maptoObject.addForbiddenEID(base.eid()); }
		maptoObject.setMaplookup(table!=null ? table.maplookups() : null);
		chronoObject.setDateFrom(base!=null ? base.getDateFrom().intValue() : 0);
		chronoObject.setDateTo(base!=null ? base.getDateTo().intValue() : 99999999);
		chronoObject.setEditable(table!=null && table.isChronological());
		operatorObject.setEID(base!=null ? base.operator() : EdbEID.NULL);
		ownerObject.setEID(base!=null ? base.owner() : EdbEID.NULL);
		int perm = base!=null ? base.getRead() : 0;
		readObject.setPermission(perm);
		// Permission 0 is shown in black, and any nonzero value in PERM_COLOR.
		readObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
		perm = base!=null ? base.getWrite() : 0;
		writeObject.setPermission(perm);
		writeObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
		perm = base!=null ? base.getDelete() : 0;
		deleteObject.setPermission(perm);
		deleteObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
	}
	protected EdbPanel getPanel() { return panel; }
	EdbLabel makeLabel(String s) { return new EdbLabel(s, EdbGUI.SMALL_FONT ); }
	private EdbPanel p1, p2;
	private void makeComponent() {
		p1 = new EdbPanel();
		p2 = new EdbPanel();
		panel.setFont(EdbGUI.SMALL_FONT);
		// x counts columns within a row and is reset for each sub-panel. p1 holds EOID, mtime,
		// operator and availability and goes in row 0, column 2. p2 holds mapto, date, owner and
		// the permissions and goes in row 1, column 2.
		int x = 0, y = 0;
		eidObject = new EdbEIDPane(this, "EID=", base!=null ? base.eid() : EdbEID.NULL, "");
		eidObject.setLabelFont(EdbGUI.LARGE_FONT);
		eidObject.setSubFont(EdbGUI.SMALL_FONT);
		panel.add( y, x++, 1, 2, eidObject.getPanel(), 18 );
		panel.add( y, x++, makeLabel(", ") );
		x = 0;
		p1.add( y, x++, eoidLabel = makeLabel("") );
		p1.add( y, x++, makeLabel(", ") );
		p1.add( y, x++, mtimeLabel = makeLabel("") );
		p1.add( y, x++, makeLabel(", ") );
		operatorObject = new EdbMaptoPane(this, null, "base.operator", "Operator=", base!=null ? base.operator() : EdbEID.NULL, "");
		operatorObject.setCaptionMode(2);
		operatorObject.setFont(EdbGUI.SMALL_FONT);
		// The operator is display-only; it is not among the panes handled in
		// editorOwnerObjectChanged.
		operatorObject.setEditable(false);
		p1.add( y, x++, operatorObject.getPanel() );
		p1.add( y, x++, makeLabel(", ") );
		p1.add( y, x++, availLabel = makeLabel("") );
		p1.add( y, x++, makeLabel(".") );
		panel.add( 0, 2, p1 );
		x = 0;
		maptoObject = new EdbMaptoPane(this, table!=null ? table.maplookups() : null, "base.mapto", "Mapto=", base!=null ? base.mapto() : EdbEID.NULL, "");
		// Mapto is the one editable EID field and may be cleared to the NULL EID.
		maptoObject.setAcceptNullEID(true);
		maptoObject.setEditable(true);
		if( base!=null && base.eidIsValid() ) { maptoObject.addForbiddenEID(base.eid()); }
		maptoObject.setFont(EdbGUI.SMALL_FONT);
		p2.add( y, x++, maptoObject.getPanel() );
		p2.add( y, x++, makeLabel(", ") );
		chronoObject = new EdbChronoPane(this, "Date=", base!=null ? base.getDateFrom().intValue() : 0, base!=null ? base.getDateTo().intValue() : 99999999, "");
		chronoObject.setFont(EdbGUI.SMALL_FONT);
		p2.add( y, x++, chronoObject.getPanel() );
		p2.add( y, x++, makeLabel(", ") );
		// Dates can be edited only when the table is chronological.
		chronoObject.setEditable(table!=null && table.isChronological());
		ownerObject = new EdbOwnerPane(this, "Owner=", base!=null ? base.owner() : EdbEID.NULL, "");
		ownerObject.setCaptionMode(2);
		ownerObject.setFont(EdbGUI.SMALL_FONT);
		p2.add( y, x++, ownerObject.getPanel() );
		p2.add( y, x++, makeLabel(", ") );
		int perm = base!=null ? base.getRead() : 0;
		readObject = new EdbPermissionPane(this, "Read=", perm, false, "");
		readObject.setFont(EdbGUI.SMALL_FONT);
		readObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
		p2.add( y, x++, readObject.getPanel() );
		p2.add( y, x++, makeLabel(", ") );
		perm = base!=null ? base.getWrite() : 0;
		writeObject = new EdbPermissionPane(this, "Write=", perm, false, "");
		writeObject.setFont(EdbGUI.SMALL_FONT);
		writeObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
		p2.add( y, x++, writeObject.getPanel() );
		p2.add( y, x++, makeLabel(", ") );
		perm = base!=null ? base.getDelete() : 0;
		deleteObject = new EdbPermissionPane(this, "Delete=", perm, false, "");
		deleteObject.setFont(EdbGUI.SMALL_FONT);
		deleteObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
		p2.add( y, x++, deleteObject.getPanel() );
		p2.add( y, x++, makeLabel(".") );
		panel.add(1, 2, p2 );
		panel.addDummy(1, 3, makeLabel(""));
	}
	void show() {
		eidObject.show();
		eoidLabel.setText("EOID=" + (base!=null ? base.getEOID() : 0));
		// MTime is in seconds and Date takes milliseconds, so MTime 1 becomes Date(1000); a null
		// base shows the epoch.
		mtimeLabel.setText("MTime=" + (new Date(base!=null ? (1000L*base.getMTime()) : 0L)).toString());
		operatorObject.show();
		availLabel.setText("Avail=" + ((base!=null && base.getAvailable()) ? "true" : "false"));
		maptoObject.show();
		chronoObject.show();
		ownerObject.show();
		readObject.show();
		writeObject.show();
		deleteObject.show();
	}
	/**
	 * Finds the source pane by identity. Other objects, or a null base, change nothing but still
	 * cause a redraw. A date change writes both ends of the range.
	 */
	@Override public void editorOwnerObjectChanged( Object o ) {
		if( base!=null ) {
			if( o==maptoObject ) { base.setMapto(maptoObject.eid()); }
			if( o==chronoObject ) { base.setDateFrom(chronoObject.getDateFrom()); base.setDateTo(chronoObject.getDateTo()); }
			if( o==ownerObject ) { base.setOwner(ownerObject.eid()); }
			if( o==readObject ) { base.setRead(readObject.getPermission()); }
			if( o==writeObject ) { base.setWrite(writeObject.getPermission()); }
			if( o==deleteObject ) { base.setDelete(deleteObject.getPermission()); }
		}
		show();
	}
	/**
	 * Returning false means this pane offers no popup menu.
	 */
	@Override protected boolean mousePopupShow(MouseEvent e) { return false; }
}
