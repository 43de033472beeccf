/*
 * Registers student numbers as an external id source under SA.idHandler_Student. openHome and
 * getHelpPage open or return fixed web addresses. getColor returns null, so no color is given.
 * openPage only normalizes the code through modifyIDText and opens nothing, and importURL and
 * createTuple return null.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 *	学籍番号とEDBとの連携
 */
public class EdbExtDB_StudentCode extends EdbExtDBSpi
{
	static String NAME = "学籍番号";
	@Override
	public String getName() { return NAME; }
	public static final String HTML_BGC = "white";
	private Color Color_BGC = null;
	@Override
	public synchronized Color getColor() { return null; }

	static String WWWHOME = "http://www.tokushima-u.ac.jp/";
	static String SEARCH =	"http://www.tokushima-u.ac.jp/";
	static String HELPPAGE = "http://www.db.tokushima-u.ac.jp/";

	@Override
	public URL getHelpPage()
	{
		try {
			// Returns null after printing the exception if the constant is not a valid URL.
			return new URL(HELPPAGE);
		} catch (MalformedURLException ex) {
			System.err.println(ex);
			return null;
		}
	}

	public EdbExtDB_StudentCode(EDB ec)
	{
		super(ec,SA.idHandler_Student);
	}

	@Override
	public void openHome()
	{
		try {
			EdbFile.open(new URL(WWWHOME));
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}

	@Override
	public void openPage(String code)
	{
		code = modifyIDText(code);
	}

	@Override
	public URL importURL(String pmid)
	{
		return null;
	}

	@Override
	public void search(String term)
	{
	}

	@Override
	public EdbTuple createTuple(String id)
	{
		return null;
	}
}
