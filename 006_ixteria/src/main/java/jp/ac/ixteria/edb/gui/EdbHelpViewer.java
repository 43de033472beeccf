/*
 * Shows HTML help pages in a small browser window and builds the help actions attached to a table.
 * Creating a viewer builds the editor pane, loads the page and makes the frame visible at once.
 * Links clicked inside replace the current page in the same pane. Action first tries the EDB's
 * external browser and opens this viewer only when that fails.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;

////////////////////////////////////////////////////////////
//EDB Help Viewer
//HTMLで記述されたヘルプなどを簡易ブラウザによって表示

public class EdbHelpViewer extends JFrame {

	EDB edb;
	protected JEditorPane mEditorPane;
	  
	////////////////////////////////////////////////////////////
	//コンストラクタ
	public EdbHelpViewer(EDB ec,String urlString) {
		
		// The frame title shows the raw URL string as given.
		super("Help: " + urlString);
		
		edb=ec;
		
		createGUI(urlString);
		}

	////////////////////////////////////////////////////////////
	//構築ルーチン
	protected void createGUI(String urlString) {
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		
		mEditorPane = new JEditorPane();
		mEditorPane.setEditable(false);
		// Wrapping the pane in a scroll pane lets long pages scroll.
		content.add(new EdbScrollPane(mEditorPane),BorderLayout.CENTER);
		
        //ページを開く
		openURL(urlString);
		//html内のリンクが参照された場合へのListeners登録
		mEditorPane.addHyperlinkListener(new LinkActivator());
		
		setSize(500, 600);
		// Disposing on close frees only this frame, so several help windows can be open and closed
		// independently.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	////////////////////////////////////////////////////////////
	protected void openURL(String urlString) {
		try{
			// A malformed URL or a load failure is only traced, and the pane keeps whatever it
			// showed before.
			mEditorPane.setPage(new URL(urlString));
		}catch(Exception ex){
			edb.trace(ex);
		}
	}
	 
	////////////////////////////////////////////////////////////
	//html内のリンクがクリックされた場合の処理
	class LinkActivator implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent he) {
			HyperlinkEvent.EventType type = he.getEventType();
			// Only activation (a click) navigates; hover enter and exit events are ignored. There
			// is no history, so each link overwrites the page.
			if (type == HyperlinkEvent.EventType.ACTIVATED){
				openURL(he.getURL().toExternalForm());
			}
		}
	}

	////////////////////////////////////////////////////////////
	//Actions
	
	public static class Action extends EdbAction{
		/**
		 * The display name gets an added "..." part, marking that the action opens another window.
		 */
		public Action(EDB ec,
			MLText name,String u) {super(ec,new MLText(name,new MLText("...")));url=u;}
		public Action(EDB ec,
			MLText name,EdbEID eid,String cmd){
			super(ec,new MLText(name,new MLText("...")));
			// The command is appended to the EID's web-browser URL as an extra '&' parameter, e.g.
			// D_CMD=DESCRIPTION.
			url=EDB.createWebBrowserURL(eid).toString()+"&"+cmd;
		}
		String url;
		public void actionPerformed(ActionEvent ae) {
			if(!TextUtility.textIsValid(url))return;
			// An empty URL does nothing; if the external browser cannot open it, an in-app viewer
			// is created.
			if(!edb.openURL(url))new EdbHelpViewer(edb,url);
		}
	};

	////////////////////////////////////////////////////////////
	//Table Actions
	
	public static EdbAction[] createHelpActions(EdbTable table) {
		// A null table yields an empty array, so callers can always iterate the result.
		if(table==null)return new EdbAction[0];
		// Three actions: the table's guide page, its index page (both paths keyed by getXN()), and
		// its description page reached through the table's EID.
		return new EdbAction[]{
			new Action(table.getEDB(),
			new MLText(
				new MLText("【","About 【"),
				table.getMLName(),
				new MLText("】について","】")),
			"http://cms.edb-docs.example/EDB/share/guide/table/"+table.getXN()+".html"),
			new Action(table.getEDB(),
			new MLText(
				new MLText("【","Index of 【"),
				table.getMLName(),
				new MLText("】の索引","】")),
			"http://web.edb-docs.example/index/"+table.getXN()+"/index.html"),
			new Action(table.getEDB(),
			new MLText(
				new MLText("【","Definition of 【"),
				table.getMLName(),
				new MLText("】の詳細情報","】")),
			table.eid(),"D_CMD=DESCRIPTION")
			};}
	
}
