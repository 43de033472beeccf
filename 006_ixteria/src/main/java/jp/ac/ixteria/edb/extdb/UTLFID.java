/*
 * A base for external-database adapters. Its three nested subclasses differ only in their display
 * name, their background color (made on first use) and the ID handler they pass to the shared
 * constructor. The shared methods open a fixed home page, build a help URL, and open a lookup page
 * for an ID. Searching, tuple creation and import do nothing or return null.
 */
package jp.ac.ixteria.edb.extdb;

import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

public abstract class UTLFID extends EdbExtDBSpi {
	UTLFID (EDB ec, Logistics.IdHandler hdr) { super(ec, hdr); }
	static public class PAPersonnel extends UTLFID {
		static String NAME="PID";
		@Override public String getName() { return NAME; }
		static public final String HTML_BGC = "#ffa0a0";
		private java.awt.Color Color_BGC = null;
		/**
		 * Synchronized so that concurrent first calls all get one Color instance; later calls
		 * return the cached object.
		 */
		@Override public synchronized java.awt.Color getColor() {
			if( Color_BGC==null ) { Color_BGC = new java.awt.Color(1.0f, 0.7f, 0.7f); }
			return Color_BGC;
		}
		public PAPersonnel (EDB ec) { super(ec, jp.ac.ixteria.db.logistics.pa.Personnel.idHandler); }
	}
	static public class SAStaff extends UTLFID {
		static String NAME="SASTAFF";
		@Override public String getName() { return NAME; }
		static public final String HTML_BGC = "#a0ffa0";
		private java.awt.Color Color_BGC = null;
		@Override public synchronized java.awt.Color getColor() {
			if( Color_BGC==null ) { Color_BGC = new java.awt.Color(0.7f, 1.0f, 0.7f); }
			return Color_BGC;
		}
		public SAStaff (EDB ec) { super(ec, jp.ac.ixteria.db.logistics.sa.Staff.idHandler); }
	}
	static public class AITUID extends UTLFID {
		static String NAME="AITUID";
		@Override public String getName() { return NAME; }
		static public final String HTML_BGC = "#ffffff";
		private java.awt.Color Color_BGC = null;
		@Override public synchronized java.awt.Color getColor() {
			if( Color_BGC==null ) { Color_BGC = new java.awt.Color(1.0f, 1.0f, 1.0f); }
			return Color_BGC;
		}
		public AITUID (EDB ec) { super(ec, jp.ac.ixteria.db.logistics.ait.UID.idHandler); }
	}
	static String WWWHOME = "http://utlf.example/";
	static String SEARCH = "https://utlf1.example/cgi-bin/rep-print?ID=$id$";
	static String HELPPAGE = "http://utlf.example/";
	/**
	 * On a malformed URL this prints the exception to standard error and returns null, so callers
	 * must handle null.
	 */
	@Override public java.net.URL getHelpPage() {
		try {
			return new java.net.URL(HELPPAGE);
		} catch( java.net.MalformedURLException ex ) {
			System.err.println(ex);
			return null;
		}
	}
	@Override public void openHome() { try {
		EdbFile.open(new java.net.URL(WWWHOME));
	} catch( java.net.MalformedURLException ex ) { edb.trace(ex); } }
	/**
	 * The ID is first passed through modifyIDText and then idhdr.createId, and every "$id$" in
	 * SEARCH is replaced by the result. Nothing opens unless edb.isStaff() is true, and a
	 * malformed URL is only traced.
	 */
	@Override public void openPage( String id ) {
		id = modifyIDText(id);
		try {
			if( edb.isStaff() ) {
				EdbFile.open(new java.net.URL(SEARCH.replace("$id$", idhdr.createId(id).toString())));
			}
		} catch( java.net.MalformedURLException ex ) { edb.trace(ex); }
	}
	/**
	 * Search, tuple creation and import are no-ops here: search does nothing, and createTuple and
	 * importURL always return null.
	 */
	@Override public void search(String term) {}
	@Override public EdbTuple createTuple( String id ) { return null; }
	@Override public URL importURL(String pmid) { return null; }
}
