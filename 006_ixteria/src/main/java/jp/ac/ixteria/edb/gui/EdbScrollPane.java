package jp.ac.ixteria.edb.gui;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * EDBのペインのためのスクロールペイン．<br/>
 * ポインター(ホイール)とスクロールバーの矢印による1単位のスクロール量に，
 * EdbGUI.getScrollingSpeed() の倍率を掛ける．<br/>
 */
@SuppressWarnings("serial")
public class EdbScrollPane extends JScrollPane {

	public EdbScrollPane(Component view){
		super(view);
	}

	/**
	 * JScrollPane's constructor calls these factories, so both bars of every EdbScrollPane are
	 * SpeedScrollBars.
	 */
	@Override
	public JScrollBar createVerticalScrollBar(){return new SpeedScrollBar(JScrollBar.VERTICAL);}
	@Override
	public JScrollBar createHorizontalScrollBar(){return new SpeedScrollBar(JScrollBar.HORIZONTAL);}

	/**
	 * 1単位のスクロール量(ビューが Scrollable ならビューの値)にスクロール速度の倍率を掛けるスクロールバー
	 */
	protected class SpeedScrollBar extends JScrollPane.ScrollBar {
		public SpeedScrollBar(int orientation){
			super(orientation);
			// ホイールによるスクロールも getUnitIncrement(int) を通す
			putClientProperty("JScrollBar.fastWheelScrolling",Boolean.FALSE);
		}
		@Override
		public int getUnitIncrement(int direction){
			// Never below 1, so a small speed cannot stop scrolling. 16×1.5+0.5 gives 24, while
			// 1×0.3+0.5 truncates to 0 and becomes 1.
			return Math.max(1,(int)(super.getUnitIncrement(direction)*EdbGUI.getScrollingSpeed()+0.5)); //四捨五入
		}
	}
}
