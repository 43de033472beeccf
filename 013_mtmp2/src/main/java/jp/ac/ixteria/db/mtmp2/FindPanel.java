package jp.ac.ixteria.db.mtmp2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.gui.EdbGUI;

/**
 * 文字列の検索ウィンドウ．
 * クライアント（MTMPEditor，CEditor）が示すカテゴリの項目，年度の記録，達成状況を正規表現で検索し，
 * 見付かった箇所を一覧する．一覧の行をダブルクリックすると，その箇所のエディタを開く．
 * @param <C> カテゴリの型
 */
public class FindPanel<C extends Category> extends JFrame implements ActionListener {

	/**
	 * 検索の対象を示すクライアント
	 */
	public interface Client<C extends Category> {
		/**
		 * @return 検索対象のカテゴリ
		 */
		List<C> getActiveCategories();
		/**
		 * 検索パネルが閉じられた
		 */
		void findPanelClosed();
	}

	/**
	 * 検索結果の1件
	 */
	public static abstract class FinderResult {
		abstract String getCode();
		abstract String getYear();
		abstract String getAchievement();
		abstract String getColumn();
		abstract String getText();
		abstract void openEditor();
	}

	private static final String Act_Find = "jp.ac.ixteria.db.mtmp2.FindPanel.Find";
	private static final String[] COLUMNs = {"コード", "年度", "達成状況", "項目", "内容"};

	private Client<C> client;
	private List<FinderResult> results = new ArrayList<>();
	private JTextField textField = new JTextField(32);
	private JLabel status = new JLabel(" ");
	private ResultModel model = new ResultModel();
	private JTable table = new JTable(model);

	private class ResultModel extends AbstractTableModel {
		@Override public int getRowCount() { return results.size(); }
		@Override public int getColumnCount() { return COLUMNs.length; }
		@Override public String getColumnName(int c) { return COLUMNs[c]; }
		@Override
		public Object getValueAt(int r, int c) {
			// The model reads the shared results list directly, so the table shows new rows only
			// after fireTableDataChanged.
			FinderResult fr = results.get(r);
			switch (c) {
			case 0: return fr.getCode();
			case 1: return fr.getYear();
			case 2: return fr.getAchievement();
			case 3: return fr.getColumn();
			// The default branch covers column 4, 内容.
			default: return fr.getText();
			}
		}
	}

	/**
	 * 検索パネルを開く
	 * @param cl クライアント
	 */
	FindPanel(Client<C> cl) {
		super("文字列の検索");
		client = cl;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel top = new JPanel();
		top.add(new JLabel("検索文字列（正規表現）"));
		top.add(textField);
		JButton button = new JButton("検索");
		button.setActionCommand(Act_Find);
		button.addActionListener(this);
		textField.setActionCommand(Act_Find);
		textField.addActionListener(this);
		top.add(button);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) return;
				int r = table.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 below the last row, and the list may have changed, so the
				// row is checked before use.
				if (0 <= r && r < results.size()) results.get(r).openEditor();
			}
		});
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.applySlightMagnification(720), EdbGUI.applySlightMagnification(480)));
		setVisible(true);
	}

	/**
	 * 検索結果を加える
	 * @param r 検索結果
	 */
	void addResult(FinderResult r) {
		// This does not refresh the table; find fires a single update after every category has
		// been searched.
		results.add(r);
	}

	/**
	 * @return 検索結果
	 */
	List<FinderResult> getResults() {
		return results;
	}

	/**
	 * クライアントのカテゴリを検索する．値の一部が正規表現に合えば見付かったとする．
	 * @param regex 正規表現
	 * @return 見付かった件数
	 */
	int find(String regex) {
		results.clear();
		// The regex is wrapped in a non-capturing group so an alternation stays inside it. For
		// example, "a|b" becomes "(?s).*(?:a|b).*". The .* on both sides with DOTALL let a
		// whole-value match succeed when the regex occurs anywhere, even across line breaks.
		Pattern p = Pattern.compile("(?s).*(?:" + regex + ").*");
		// Each category adds its own hits through addResult, in the order the client lists the
		// categories.
		for (C cat : client.getActiveCategories()) cat.findRegexText(this, p);
		model.fireTableDataChanged();
		status.setText(results.size() + "件");
		return results.size();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (!Act_Find.equals(ae.getActionCommand())) return;
		String s = textField.getText();
		// Text that TextUtility rejects is ignored, and the previous results stay on screen.
		if (!TextUtility.textIsValid(s)) return;
		try {
			find(s);
		} catch (PatternSyntaxException ex) {
			// A malformed regex is reported in both Japanese and English, with the exception text
			// appended.
			EdbGUI.showAlert(this, new MLText("正規表現が正しくありません．\n" + ex, "Invalid regular expression.\n" + ex));
		}
	}

	@Override
	protected void processWindowEvent(WindowEvent ev) {
		super.processWindowEvent(ev);
		// With DISPOSE_ON_CLOSE, WINDOW_CLOSED arrives after disposal, so the client is told only
		// once the window is gone.
		if (ev.getID() == WindowEvent.WINDOW_CLOSED) client.findPanelClosed();
	}
}
