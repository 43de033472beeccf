/*
 * Central holder for this GUI's shared look and behaviour, all through static members.
 * Magnification, scrolling speed and language are read from EdbPreferences when the class loads
 * and are written back whenever a setter runs. Fonts and popup offsets are derived from the
 * magnification, so setMagnification rebuilds them after each change. Static initializers run in
 * textual order: magnification is declared above the font fields that read it through
 * applyMagnification, and that order must be kept. The rest supplies colours, borders, a cached
 * screen size and resolution, cascading window bounds, dialogs, clipboard access, lazily created
 * assistance and stickies singletons, bilingual menu labels, action-command strings and a parser
 * for commands that carry arguments.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbNotifyMessageListener;
import jp.ac.ixteria.edb.EdbPreferences;

/**
 * 拡張データベース専用GUIを構築するためのユーティリティ群．<br/>
 */
public class EdbGUI {
	/**
	 * Preference key for the display magnification; setMagnification writes under it and the
	 * magnification initializer reads from it.
	 */
	private static final String PrefPath_GUI_magnification="GUI/magnification";
	/**
	 * デフォルトを1.25とする．<br/>
	 */
	private static double magnification=EdbPreferences.getDouble(PrefPath_GUI_magnification, 1.25);
	/**
	 * Preference key for the scrolling-speed factor, read when the class loads and written by
	 * setScrollingSpeed.
	 */
	private static final String PrefPath_GUI_ScrollingSpeed="GUI/ScrollingSpeed";
	/**
	 * 表示の拡大率を取得する．<br/>
	 * @return 拡大率(標準は1.0，デフォルトは1.25)
	 * @see #setMagnification(double)
	 */
	public static double getMagnification(){return magnification;}
	/**
	 * 表示の拡大率を設定する．<br/>
	 * 設定値は記憶される．<br/>
	 * @param m 拡大率(標準は1.0，デフォルトは1.25)
	 * @see #getMagnification()
	 */
	public static void setMagnification(double m){
		// The raw value is stored first and then clamped in two steps, so the range is enforced
		// before anything is persisted or derived.
		magnification=m;
		// Lower bound: a request of 0.2 becomes 0.5.
		magnification=Math.max(0.5,magnification); //下限0.5
		// Upper bound: a request of 7.0 becomes 5.0, so the stored value always lies in [0.5,
		// 5.0].
		magnification=Math.min(magnification,5.0); //上限5.0
		// The clamped value is the one persisted, so the next start-up loads a value already in
		// range.
		EdbPreferences.putDouble(PrefPath_GUI_magnification,magnification);
		
		//フォントの再設定
		LARGE_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(18));
		// The font fields are reassigned to new Font objects rather than changed in place.
		// Components that already took a font keep the old object, and only later reads of these
		// fields see the new size.
		NORMAL_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(13));
		// Menu, menu-bar, button, border and supplement fonts use the square-root scaling, so they
		// grow more slowly than body text when magnification rises.
		MENU_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(12));
		MENUBAR_FONT=new Font("sansSerif",Font.BOLD,applySlightMagnification(12));
		MEDIUM_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(11));
		BUTTON_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(12));
		SMALL_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(10));
		BORDER_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(10));
		SUPPLEMENT_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(10));
		
		//ポップアップ表示位置
		POPUP_deltaX=applyMagnification(8);
		// Only the horizontal and one-line vertical popup offsets are rescaled. POPUP_deltaY is
		// left at 0.
		POPUP_deltaY1L=applyMagnification(16);
		}
	/**
	 * 表示の拡大率を画面表示用の数値に反映する．<br/>
	 * @param s 拡大率を適用する数量
	 * @return 拡大率を適用した数量
	 * @see #setMagnification(double)
	 */
	public static int applyMagnification(int s){
		// Adding 0.5 before the int cast rounds half up for non-negative sizes. For example, 13 at
		// 1.25 gives 16.25 + 0.5 = 16.75, which becomes 16, and 18 at 1.25 gives 22.5 + 0.5 =
		// 23.0, which becomes 23.
		return (int)(s*magnification+0.5); //四捨五入
		}
	/**
	 * 表示の拡大率を画面表示用の数値に反映する(緩やかに)．<br/>
	 * 拡大率の平方根を適用し，applyMagnification()より緩い拡大をする．<br/>
	 * @param s 拡大率を適用する数量
	 * @return 拡大率を適用した数量
	 * @see #applyMagnification(int)
	 */
	public static int applySlightMagnification(int s){
		// Scales by the square root of the magnification, then rounds the same way. For example,
		// 12 at 1.25 gives 12 × 1.118 ≈ 13.42, plus 0.5 ≈ 13.92, which becomes 13. At the default
		// 1.25, a 12-point menu font therefore grows by one point, while applyMagnification would
		// grow it to 15.
		return (int)(s*Math.pow(magnification,0.5)+0.5); //四捨五入
		}
	/**
	 * デフォルトを1.0とする．<br/>
	 */
	private static double scrollingSpeed=EdbPreferences.getDouble(PrefPath_GUI_ScrollingSpeed, 1.0);
	/**
	 * スクロール速度の倍率を取得する．<br/>
	 * @return スクロール速度の倍率
	 * @see #setScrollingSpeed(double)
	 */
	public static double getScrollingSpeed(){return scrollingSpeed;}
	/**
	 * スクロール速度の倍率を設定する．<br/>
	 * 設定値は記憶される．<br/>
	 * @param s スクロール速度の倍率(デフォルトは1.0)
	 * @see #getScrollingSpeed()
	 */
	public static void setScrollingSpeed(double s){
		// Unlike magnification, the speed factor is stored and persisted exactly as given, with no
		// range limit applied here.
		scrollingSpeed=s;
		// Persisted under its own key so the value is restored at the next class load.
		EdbPreferences.putDouble(PrefPath_GUI_ScrollingSpeed,scrollingSpeed);
		}
	/**
	 * GUIで使うフォント(大)
	 */
	public static Font LARGE_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(18));
	/**
	 * GUIで使うフォント(標準)
	 */
	public static Font NORMAL_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(13));
	/**
	 * GUIで使うフォント(メニュー)
	 */
	public static Font MENU_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(12));
	/**
	 * GUIで使うフォント(メニューバー)
	 */
	public static Font MENUBAR_FONT=new Font("sansSerif",Font.BOLD,applySlightMagnification(12));
	/**
	 * GUIで使うフォント(中)
	 */
	public static Font MEDIUM_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(11));
	/**
	 * GUIで使うフォント(ボタン)
	 */
	public static Font BUTTON_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(12));
	/**
	 * GUIで使うフォント(小)
	 */
	public static Font SMALL_FONT=new Font("sansSerif",Font.PLAIN,applyMagnification(10));
	/**
	 * GUIで使うフォント(枠線)
	 */
	public static Font BORDER_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(10));
	/**
	 * GUIで使うフォント(補助情報)
	 */
	public static Font SUPPLEMENT_FONT=new Font("sansSerif",Font.PLAIN,applySlightMagnification(10));
	/**
	 * 利用言語を取得する．<br/>
	 * @return 日本語(JA)か英語(EN)
	 * @see #setLanguage(MLText.ML)
	 */
	public static MLText.ML getLanguage(){return MLText.getPrimaryLanguage();}
	/**
	 * Preference key for the primary language. setLanguage writes under it and the static block
	 * below reads it back.
	 */
	private static final String PrefPath_GUI_language="GUI/language";
	/**
	 * 利用言語を設定する．<br/>
	 * 設定値は記憶される．<br/>
	 * @param ml 日本語(JA)か英語(EN)
	 * @see #getLanguage()
	 */
	public static void setLanguage(MLText.ML ml){
		// Changes MLText's primary language first, so labels fetched after this call use the new
		// language. Labels already shown are not refreshed here.
		MLText.setPrimaryLanguage(ml);
		// Persists the string form of ml. The static block below recognizes only the exact texts
		// "EN" and "JA", and any other stored text falls back to JA on the next start.
		EdbPreferences.putString(PrefPath_GUI_language,""+ml);
		}
	static{
		// Runs once at class load. When nothing has been stored yet, the default "JA" is used.
		String lang=EdbPreferences.getString(PrefPath_GUI_language,"JA"); //デフォルトはJA
		// String switch: "EN" selects English, and every other value, including "JA" and anything
		// unexpected, selects Japanese through the shared default branch.
		switch(lang){
			case "EN": MLText.setPrimaryLanguage(MLText.EN); break;
			case "JA":
			default: MLText.setPrimaryLanguage(MLText.JA); break;
			}
		}
	/**
	 * ポップアップ位置の横方向オフセット(単位：ピクセル)<br/>
	 * 拡大率の変更に応じて再計算される．<br/>
	 * @see #POPUP_deltaY1L
	 */
	public static int POPUP_deltaX=applyMagnification(8);
	/**
	 * ポップアップ位置の縦方向オフセット(単位：ピクセル)<br/>
	 * 常に0．<br/>
	 */
	public static int POPUP_deltaY=0;
	/**
	 * ポップアップ位置の縦方向オフセット(単位：ピクセル)<br/>
	 * 1行分の高さに相当するピクセル数．<br/>
	 * 拡大率の変更に応じて再計算される．<br/>
	 * @see #POPUP_deltaX
	 * @see #POPUP_deltaY
	 */
	public static int POPUP_deltaY1L=applyMagnification(16);
	/**
	 * 対応付け済みの色
	 */
	public static Color MAPPED_COLOR=new Color(0f,0.5f,0f);
	/**
	 * 対応付け先の色
	 */
	public static Color MAPTO_COLOR=new Color(0f,0f,0.7f);
	/**
	 * 利用不能の色
	 */
	public static Color UNAVAIL_COLOR=Color.GRAY;
	/**
	 * 編集中の色
	 */
	public static Color EDITTING_COLOR=new Color(0.85f,1,0.85f); //薄い緑
	/**
	 * 変更有りの色
	 */
	public static Color MODIFIED_COLOR=new Color(1f,0.9f,0.8f); //オレンジ
	/**
	 * 完全禁制の色
	 */
	public static Color PERM_COLOR=new Color(1f,0f,0f); //赤
	/**
	 * 編集制限の色
	 */
	public static Color STAFF_COLOR=new Color(1f,0.8f,0.8f); //薄い赤
	/**
	 * 通知の色
	 */
	public static Color NOTICE_COLOR=new Color(0.5f,1f,0.5f);
	/**
	 * 警告の色
	 */
	public static Color WARNING_COLOR=new Color(1f,0.25f,0.75f);
	/**
	 * 不許可の色
	 */
	public static Color ALERT_COLOR=new Color(1f,0f,0f);
	/**
	 * 選択の色
	 */
	public static Color SELECTION_COLOR=new Color(0.70980392f,0.83529412f,1f); //薄い青
	//スクリーンサイズと解像度(初回取得時に記憶)
	static Dimension screen;
	/**
	 * Zero means the resolution has not been fetched yet. getScreenResolution uses that as its
	 * cache-miss test.
	 */
	static int resolution;
	/**
	 * スクリーンサイズを調べる．
	 * @return スクリーンサイズ
	 */
	public static Dimension getScreenSize(){
		// Fetched from the AWT toolkit only on the first call and cached afterwards. A later
		// change of screen size is not seen, and every caller shares the same Dimension object.
		if(screen==null)screen=Toolkit.getDefaultToolkit().getScreenSize();
		return screen;
		}
	/**
	 * スクリーンの幅を調べる．
	 * @return スクリーンの幅(ピクセル単位)
	 */
	public static int getScreenWidth(){return (int)getScreenSize().getWidth();}
	/**
	 * スクリーンの高さを調べる．
	 * @return スクリーンの高さ(ピクセル単位)
	 */
	public static int getScreenHeight(){return (int)getScreenSize().getHeight();}
	/**
	 * スクリーンの解像度(dpi)を調べる．
	 * @return 解像度
	 */
	public static int getScreenResolution(){
		// Lazy fetch: the first call asks the toolkit, and later calls return the cached value.
		if(resolution==0){
			resolution=Toolkit.getDefaultToolkit().getScreenResolution();
			}
		return resolution;
		}
	/**
	 * ポイント単位をピクセル単位に変換する．<br/>
	 * 拡大率は適用しない．<br/>
	 * @param point ポイント数
	 * @return ピクセル数
	 */
	public static int point2pixel(int point){
		// Resolution is in dots per inch and a point is 1/72 inch, so pixels = points × dpi / 72.
		int dpi=getScreenResolution();
		// Multiplying before dividing keeps integer precision. For example, 12 pt at 96 dpi gives
		// 12 × 96 = 1152, divided by 72 = 16 px. The result truncates toward zero, and
		// magnification is not involved.
		return point*dpi/72;
		}
	/**
	 * ピクセル単位をポイント単位に変換する．<br/>
	 * 拡大率は適用しない．<br/>
	 * @param pixel ピクセル数
	 * @return ポイント数
	 */
	public static int pixel2point(int pixel){
		// The inverse of point2pixel, using the same cached resolution.
		int dpi=getScreenResolution();
		// For example, 16 px at 96 dpi gives 16 × 72 = 1152, divided by 96 = 12 pt. Odd pixel
		// counts truncate, so a round trip may lose a unit.
		return pixel*72/dpi;
		}
	/**
	 * Cascade position shared by every getPreferredBounds call in the process. Each call moves it,
	 * and resetPreferredBounds returns it to the origin.
	 */
	static int posX=0,posY=0;
	/**
	 * Step in pixels that each successive window moves right and down.
	 */
	static final int deltaX=4,deltaY=4;
	/**
	 * 与えられた大きさに適した位置と大きさを返す．<br/>
	 * 呼び出す毎に位置を少しずつずらし，画面からはみ出す場合は画面内に収める．<br/>
	 * @param w 要求幅
	 * @param h 要求高さ
	 * @return 適用すべきバウンディング矩形
	 */
	public static Rectangle getPreferredBounds(int w,int h){
		// Uses the cached screen size, so limits are based on the size seen at the first query.
		Dimension scrn=getScreenSize();
		
		// The rectangle uses the current position, and the shared counter advances for the next
		// caller before any clamping. Clamping below therefore never feeds back into posX or posY,
		// except through the reset.
		int x=posX,y=posY;
		posX+=deltaX;
		posY+=deltaY;
		
		//サイズ
		if(w>scrn.getWidth())w=(int)scrn.getWidth(); //はみ出す場合は縮める
		// A request taller than the screen is cut to the screen height in the same way.
		if(h>scrn.getHeight())h=(int)scrn.getHeight();
		//座標
		if(x>=scrn.getWidth()-w&&y>=scrn.getHeight()-h){ //右下端に達したら起点に戻す
			posY=0;
			posX=0;
			}
		// Pulls the window back inside the right edge. When w equals the screen width the limit is
		// 0, so x is always 0.
		if(x>=scrn.getWidth()-w)x=(int)(scrn.getWidth()-w); //はみ出す場合は画面内に収める
		// Pulls the window back inside the bottom edge. This rectangle still starts at the clamped
		// point even if the counters were just reset.
		if(y>=scrn.getHeight()-h)y=(int)(scrn.getHeight()-h);
		return new Rectangle(x,y,w,h);
		}
	/**
	 * getPreferredBounds(int w,int h)の座標計算状態をリセットする．
	 */
	public static void resetPreferredBounds(){posY=0;posX=0;}
	/**
	 * 標準的なエッチドボーダー<br/>
	 */
	public static Border etchedBorder=BorderFactory.createEtchedBorder(); 
	/**
	 * 単純な盛り上がりボーダー
	 */
	public static Border bevelRaisedBorder=BorderFactory.createBevelBorder(BevelBorder.RAISED);
	/**
	 * 単純なへこみボーダー
	 */
	public static Border bevelLoweredBorder=BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	/**
	 * 盛り上がり枠＆へこみ枠ボーダー
	 */
	public static Border compoundBevelRaisedLoweredBorder=BorderFactory.createCompoundBorder(bevelRaisedBorder,bevelLoweredBorder);
	/**
	 * ダッシュパターンの枠ボーダー
	 */
	public static Border dashedBorder=new DashedBorder();
	/**
	 * タイトル付きのエッチドボーダーを作成する．
	 */
	public static TitledBorder createTitledEtchedBorder(String title,Font titleFont){
		// Every titled etched border wraps the same shared etchedBorder instance, while the title
		// font is set separately on each TitledBorder.
		TitledBorder tb=BorderFactory.createTitledBorder(etchedBorder,title);
		tb.setTitleFont(titleFont);
		return tb;
		}
	/**
	 * BORDER_FONT is read when this is called, so borders made after setMagnification get the
	 * rebuilt font, and earlier ones keep the old one.
	 */
	public static TitledBorder createTitledEtchedBorder(String title){
		return createTitledEtchedBorder(title,BORDER_FONT);
		}
	/**
	 * タイトル付きの盛り上がり枠＆へこみ枠ボーダーを作成する．
	 */
	public static TitledBorder createTitledCompoundBevelRaisedLoweredBorder(String title,Font titleFont){
		// Wraps the shared raised-then-lowered compound bevel. Only the title and its font differ
		// per instance.
		TitledBorder tb=BorderFactory.createTitledBorder(compoundBevelRaisedLoweredBorder,title);
		tb.setTitleFont(titleFont);
		return tb;
		}
	/**
	 * Uses the current BORDER_FONT at call time, the same way as the etched variant.
	 */
	public static TitledBorder createTitledCompoundBevelRaisedLoweredBorder(String title){
		return createTitledCompoundBevelRaisedLoweredBorder(title,BORDER_FONT);
		}
	/**
	 * Inherits from LineBorder with black and LineBorder's default thickness of one, so insets
	 * come from LineBorder, while painting is replaced by a dashed rectangle from
	 * BasicGraphicsUtils.
	 */
	private static class DashedBorder extends LineBorder{
		DashedBorder(){super(Color.BLACK);}
		@Override
		public void paintBorder(Component c,Graphics g,int x,int y,int width,int height){
			BasicGraphicsUtils.drawDashedRect(g,x,y,width,height);
			}
		}
	/**
	 * 確認ウィンドウ<br/>
	 * @return Noが選ばれたらfalse，それ以外はtrueを返す．<br/>
	 */
	public static boolean confirm(JFrame f,MLText title,MLText message){
		// The title goes through get(), but message is passed as the MLText object itself, so the
		// dialog shows whatever text that object's string form yields. With f null, JOptionPane
		// uses its default frame.
		int result=JOptionPane.showConfirmDialog(f,message,title.get(),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
		// Only an explicit No gives false. Yes and closing the dialog (CLOSED_OPTION) both give
		// true.
		switch(result){
			case JOptionPane.NO_OPTION: return false;
			default: return true;
			}
		}
	/**
	 * 確認ウィンドウ<br/>
	 * @return Noが選ばれたらfalse，それ以外はtrueを返す．<br/>
	 */
	public static boolean confirm(MLText message){
		// A fixed bilingual title is added, and there is no parent frame.
		return confirm(null,new MLText("確認","Confirm"),message);
		}
	/**
	 * クリップボードに文字列を登録する．<br/>
	 * @param s 設定したい文字列
	 */
	public static void clipboardPutString(String s,ClipboardOwner owner){
		// Wraps the text in a StringSelection. The owner, if given, is notified by AWT when
		// another party later replaces the clipboard contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s),owner);
		}
	/**
	 * クリップボードにTransferableを登録する．<br/>
	 * @param tr 設定したいTransferable
	 */
	public static void clipboardPut(Transferable tr,ClipboardOwner owner){
		// Same as clipboardPutString but accepts any Transferable, so callers can offer several
		// flavors at once.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(tr,owner);
		}
	/**
	 * クリップボードに登録されている文字列を取得する．<br/>
	 * @return 文字列(無ければnull)
	 */
	public static String clipboardGetString(){
		Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
		// Only flavors whose representation is a serialized object are tried. Text flavors
		// delivered as readers or streams are skipped, while the standard string flavor is of this
		// kind.
		for(DataFlavor flavor : clipboard.getAvailableDataFlavors()){ //String型が見つかるまで探す
			if(flavor.isFlavorSerializedObjectType()){ //シリアライズオブジェクトなら
				try{
					// A failing flavor only prints its stack trace, and the loop goes on to the
					// next flavor instead of giving up.
					Object o=clipboard.getData(flavor);
					if(o instanceof String){ //目的のオブジェクトの型か確認
						return (String)o;
						}
				}catch(UnsupportedFlavorException | IOException ex){ ex.printStackTrace(); }
				}
			}
		// Reached when the clipboard is empty or no tried flavor produced a String.
		return null;
		}
	/**
	 * アシスタンスウィンドウ
	 */
	static EdbAssistWindow assistance=null;
	/**
	 * アシスタンスウィンドウの生成
	 */
	public static synchronized void makeAssistance(){
		// Synchronized so that concurrent first calls create only one assistance window. Later
		// calls do nothing.
		if(assistance==null)assistance=new EdbAssistWindow();
		}
	/**
	 * アシスタンスウィンドウのメッセージ消去
	 */
	public static void clearAssistanceMessage(){
		// Safe to call before makeAssistance: with no window it silently does nothing, and the
		// three show methods below follow the same rule.
		if(assistance!=null)assistance.clearMessage();
		}
	/**
	 * アシスタンスウィンドウへのメッセージ表示
	 * @param s 表示する文字列
	 */
	public static void showAssistanceMessage(MLText s){
		// Ordinary message level, one of three levels routed to the same window: message, warning
		// and alert.
		if(assistance!=null)assistance.showMessage(s);
		}
	/**
	 * アシスタンスウィンドウへの注意表示
	 * @param s 表示する文字列
	 */
	public static void showAssistanceWarning(MLText s){
		// Warning level. As with the others, it does nothing until makeAssistance has been called.
		if(assistance!=null)assistance.showWarning(s);
		}
	/**
	 * アシスタンスウィンドウへの警告表示
	 * @param s 表示する文字列
	 */
	public static void showAssistanceAlert(MLText s){
		// Alert level. As with the others, it does nothing until makeAssistance has been called.
		if(assistance!=null)assistance.showAlert(s);
		}
	/**
	 * EdbStickies
	 */
	static EdbStickies stickies=null;
	/**
	 * EdbStickiesの生成
	 */
	public static synchronized void makeStickies(EDB edb){
		// Created once with the first EDB passed. Later calls, even with a different EDB, leave
		// the existing instance in place.
		if(stickies==null)stickies=new EdbStickies(edb);
		}
	/**
	 * 警告メッセージ
	 */
	public static void showAlert(java.awt.Component co,MLText s){
		// Modal error dialog with a fixed English title. The body text comes from s.get() in the
		// current language.
		JOptionPane.showMessageDialog(co,s.get(),"Alert",JOptionPane.ERROR_MESSAGE);
		}
	/**
	 * 注意メッセージ
	 */
	public static void showWarning(java.awt.Component co,MLText s){
		// Modal warning dialog; it differs from showAlert only in message type and title.
		JOptionPane.showMessageDialog(co,s.get(),"Warning",JOptionPane.WARNING_MESSAGE);
		}
	/**
	 * 通知メッセージ
	 */
	public static void showNotice(java.awt.Component co,MLText s){
		// Modal information dialog. The EDB notification listener registered in the static block
		// below also uses it, with no parent component.
		JOptionPane.showMessageDialog(co,s.get(),"Information",JOptionPane.INFORMATION_MESSAGE);
		}
	/**
	 * EdbGUI用のメニュー項目のための単純なイメージアイコン(nullの場合)
	 */
	public static final Image ICON_IMAGE_NULL=EdbIcon.ICON_IMAGE_NULL;
	/**
	 * EdbGUI用のメニュー項目のための単純な←アイコン
	 */
	public static final Image ICON_IMAGE_LEFT=EdbIcon.ICON_IMAGE_LEFT;
	/**
	 * EdbGUI用のメニュー項目のための単純な→アイコン
	 */
	public static final Image ICON_IMAGE_RIGHT=EdbIcon.ICON_IMAGE_RIGHT;
	/**
	 * EdbGUI用のメニュー項目のための単純な↑アイコン
	 */
	public static final Image ICON_IMAGE_UP=EdbIcon.ICON_IMAGE_UP;
	/**
	 * EdbGUI用のメニュー項目のための単純な↓アイコン
	 */
	public static final Image ICON_IMAGE_DOWN=EdbIcon.ICON_IMAGE_DOWN;
	/**
	 * EdbGUI用のメニュー項目のための単純な通知アイコン
	 */
	public static final Image ICON_IMAGE_NOTICE=EdbIcon.ICON_IMAGE_NOTICE;
	/**
	 * EdbGUI用のメニュー項目のための単純な注意アイコン
	 */
	public static final Image ICON_IMAGE_WARNING=EdbIcon.ICON_IMAGE_WARNING;
	/**
	 * EdbGUI用のメニュー項目のための単純な警告アイコン
	 */
	public static final Image ICON_IMAGE_ALERT=EdbIcon.ICON_IMAGE_ALERT;
	/**
	 * 有効証明書を表すイメージアイコン
	 */
	public static final Image ICON_IMAGE_CERTIFICATE=EdbIcon.ICON_IMAGE_CERTIFICATE;
	/**
	 * 無効証明書を表すイメージアイコン
	 */
	public static final Image ICON_IMAGE_CERTIFICATE_REVOKED=EdbIcon.ICON_IMAGE_CERTIFICATE_REVOKED;
	/**
	 * EdbGUI用のメニュー項目のための単純な(アイコン)
	 */
	public static final ImageIcon ICON_NULL=EdbIcon.ICON_NULL;
	/**
	 * EdbGUI用のメニュー項目のための単純な←アイコン
	 */
	public static final ImageIcon ICON_LEFT=EdbIcon.ICON_LEFT;
	/**
	 * EdbGUI用のメニュー項目のための単純な→アイコン
	 */
	public static final ImageIcon ICON_RIGHT=EdbIcon.ICON_RIGHT;
	/**
	 * EdbGUI用のメニュー項目のための単純な↑アイコン
	 */
	public static final ImageIcon ICON_UP=EdbIcon.ICON_UP;
	/**
	 * EdbGUI用のメニュー項目のための単純な↓アイコン
	 */
	public static final ImageIcon ICON_DOWN=EdbIcon.ICON_DOWN;
	/**
	 * EdbGUI用のメニュー項目のための単純なdisabled←アイコン
	 */
	public static final ImageIcon ICON_LEFT_disabled=EdbIcon.ICON_LEFT_disabled;
	/**
	 * EdbGUI用のメニュー項目のための単純なdisabled→アイコン
	 */
	public static final ImageIcon ICON_RIGHT_disabled=EdbIcon.ICON_RIGHT_disabled;
	/**
	 * EdbGUI用のメニュー項目のための単純なdisabled↑アイコン
	 */
	public static final ImageIcon ICON_UP_disabled=EdbIcon.ICON_UP_disabled;
	/**
	 * EdbGUI用のメニュー項目のための単純なdisabled↓アイコン
	 */
	public static final ImageIcon ICON_DOWN_disabled=EdbIcon.ICON_DOWN_disabled;
	/**
	 * EdbGUI用のメニュー項目のための単純な通知アイコン
	 */
	public static final ImageIcon ICON_NOTICE=EdbIcon.ICON_NOTICE;
	/**
	 * EdbGUI用のメニュー項目のための単純な注意アイコン
	 */
	public static final ImageIcon ICON_WARNING=EdbIcon.ICON_WARNING;
	/**
	 * EdbGUI用のメニュー項目のための単純な警告アイコン
	 */
	public static final ImageIcon ICON_ALERT=EdbIcon.ICON_ALERT;
	/**
	 * EdbGUI用のメニュー項目のための単純な証明書アイコン
	 */
	public static final ImageIcon ICON_CERTIFICATE=EdbIcon.ICON_CERTIFICATE;
	/**
	 * EdbGUI用のメニュー項目のための単純な証明書無効アイコン
	 */
	public static final ImageIcon ICON_CERTIFICATE_REVOKED=EdbIcon.ICON_CERTIFICATE_REVOKED;
	//メニュー項目の名称とアクションコマンド
	public static final MLText mlt_TupleBrowser;
	/**
	 * These labels are blank finals. Each must be assigned exactly once in the static block
	 * further down, which runs after the fields above have been initialized.
	 */
	public static final MLText mlt_TableBrowser;
	public static final MLText mlt_CatalogueBrowser;
	public static final MLText mlt_OrganizationBrowser;
	public static final MLText mlt_DNSBrowser;
	public static final MLText mlt_Edit;
	public static final MLText mlt_Data;
	public static final MLText mlt_Classify;
	public static final MLText mlt_View;
	public static final MLText mlt_Help;
	public static final MLText mlt_SelectedInformation;
	/**
	 * Action-command strings are the qualified class name plus an action name. As constant static
	 * final Strings they are inlined into classes that use them, so changing a value requires
	 * recompiling those classes.
	 */
	public static final String Act_Edit="jp.ac.ixteria.edb.gui.EdbGUI.Edit";
	public static final MLText mlt_StartEditting;
	public static final MLText mlt_QuitEditting;
	public static final MLText mlt_Deactivate;
	public static final MLText mlt_Activate;
	public static final String Act_StartEditting="jp.ac.ixteria.edb.gui.EdbGUI.StartEditting";
	public static final String Act_QuitEditting="jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting";
	public static final String Act_Deactivate="jp.ac.ixteria.edb.gui.EdbGUI.Deactivate";
	public static final String Act_Activate="jp.ac.ixteria.edb.gui.EdbGUI.Activate";
	public static final MLText mlt_Browse;
	public static final MLText mlt_BrowseByEID;
	public static final MLText mlt_BrowseURL;
	public static final String Act_Browse="jp.ac.ixteria.edb.gui.EdbGUI.Browse";
	public static final String Act_BrowseByEID="jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID";
	public static final String Act_BrowseWeb="jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb";
	/**
	 * There is no fixed label for this command or for BrowseWeb and BrowseHistoryWeb. Their
	 * per-EID labels come from the mlt_info_ and mlt_ref_ builders below.
	 */
	public static final String Act_EdbAssistance="jp.ac.ixteria.edb.gui.EdbGUI.EdbAssistance";
	public static final String Act_BrowseHistoryWeb="jp.ac.ixteria.edb.gui.EdbGUI.BrowseHistoryWeb";
	public static final String Act_BrowseURL="jp.ac.ixteria.edb.gui.EdbGUI.BrowseURL";
	public static final MLText mlt_New;
	public static final MLText mlt_Open;
	public static final MLText mlt_Close;
	public static final MLText mlt_NewCatalogue;
	public static final MLText mlt_OpenCatalogue;
	public static final MLText mlt_NewCatalogueWithSelected;
	public static final String Act_New="jp.ac.ixteria.edb.gui.EdbGUI.New";
	public static final String Act_Open="jp.ac.ixteria.edb.gui.EdbGUI.Open";
	public static final String Act_Close="jp.ac.ixteria.edb.gui.EdbGUI.Close";
	public static final String Act_NewCatalogue="jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue";
	public static final String Act_OpenCatalogue="jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue";
	public static final String Act_NewCatalogueWithSelected="jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogueWithSelected";
	public static final MLText mlt_Save;
	public static final MLText mlt_SaveAs;
	public static final String Act_Save="jp.ac.ixteria.edb.gui.EdbGUI.Save";
	public static final String Act_SaveAs="jp.ac.ixteria.edb.gui.EdbGUI.SaveAs";
	public static final MLText mlt_Output;
	public static final MLText mlt_Print;
	public static final String Act_Output="jp.ac.ixteria.edb.gui.EdbGUI.Output";
	public static final String Act_Print="jp.ac.ixteria.edb.gui.EdbGUI.Print";
	public static final MLText mlt_Cancel;
	public static final MLText mlt_Continue;
	public static final MLText mlt_Change;
	public static final String Act_Cancel="jp.ac.ixteria.edb.gui.EdbGUI.Cancel";
	public static final String Act_Continue="jp.ac.ixteria.edb.gui.EdbGUI.Continue";
	public static final String Act_Change="jp.ac.ixteria.edb.gui.EdbGUI.Change";
	public static final MLText mlt_PopupWillBeShown;
	public static final MLText mlt_StartEditPulldownMenu;
	public static final MLText mlt_ClickStartEditting;
	public static final MLText mlt_CreateNewAndEdit;
	public static final MLText mlt_ReplicateAndEdit;
	public static final String Act_CreateNewAndEdit="jp.ac.ixteria.edb.gui.EdbGUI.CreateNewAndEdit";
	public static final String Act_ReplicateAndEdit="jp.ac.ixteria.edb.gui.EdbGUI.ReplicateAndEdit";
	public static final MLText mlt_Undo;
	public static final MLText mlt_Cut;
	public static final MLText mlt_Copy;
	public static final MLText mlt_Paste;
	public static final MLText mlt_Delete;
	public static final MLText mlt_Clear;
	public static final MLText mlt_Duplicate;
	public static final MLText mlt_SelectAll;
	public static final String Act_Undo="jp.ac.ixteria.edb.gui.EdbGUI.Undo";
	public static final String Act_Cut="jp.ac.ixteria.edb.gui.EdbGUI.Cut";
	public static final String Act_Copy="jp.ac.ixteria.edb.gui.EdbGUI.Copy";
	public static final String Act_Paste="jp.ac.ixteria.edb.gui.EdbGUI.Paste";
	public static final String Act_Delete="jp.ac.ixteria.edb.gui.EdbGUI.Delete";
	public static final String Act_Clear="jp.ac.ixteria.edb.gui.EdbGUI.Clear";
	public static final String Act_Duplicate="jp.ac.ixteria.edb.gui.EdbGUI.Duplicate";
	public static final String Act_SelectAll="jp.ac.ixteria.edb.gui.EdbGUI.SelectAll";
	public static final MLText mlt_Select;
	public static final MLText mlt_Deselect;
	public static final MLText mlt_DeselectAll;
	public static final MLText mlt_ClearSelection;
	public static final String Act_Select="jp.ac.ixteria.edb.gui.EdbGUI.Select";
	public static final String Act_Deselect="jp.ac.ixteria.edb.gui.EdbGUI.Deselect";
	public static final String Act_DeselectAll="jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll";
	public static final String Act_ClearSelection="jp.ac.ixteria.edb.gui.EdbGUI.ClearSelection";
	public static final MLText mlt_ShowAll;
	public static final MLText mlt_Reset;
	public static final String Act_ShowAll="jp.ac.ixteria.edb.gui.EdbGUI.ShowAll";
	public static final String Act_Reset="jp.ac.ixteria.edb.gui.EdbGUI.Reset";
	public static final MLText mlt_NoApplicable;
	/**
	 * The command string paired with mlt_NoApplicable, for an entry offered when nothing matches.
	 */
	public static final String Act_NoApplicable="jp.ac.ixteria.edb.gui.EdbGUI.NoApplicable";
	public static final MLText mlt_ViewSelected;
	public static final MLText mlt_BrowseSelected;
	public static final String Act_ViewSelected="jp.ac.ixteria.edb.gui.EdbGUI.ViewSelected";
	public static final String Act_BrowseSelected="jp.ac.ixteria.edb.gui.EdbGUI.BrowseSelected";
	public static final MLText mlt_Rewind;
	public static final String Act_Rewind="jp.ac.ixteria.edb.gui.EdbGUI.Rewind";
	public static final MLText mlt_ReverseOrder;
	public static final MLText mlt_RotateRight;
	public static final MLText mlt_RotateLeft;
	public static final String Act_ReverseOrder="jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder";
	public static final String Act_RotateRight="jp.ac.ixteria.edb.gui.EdbGUI.RotateRight";
	public static final String Act_RotateLeft="jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft";
	public static final MLText mlt_UpperCase;
	public static final MLText mlt_Capitalize;
	public static final MLText mlt_LowerCase;
	public static final String Act_UpperCase="jp.ac.ixteria.edb.gui.EdbGUI.UpperCase";
	public static final String Act_Capitalize="jp.ac.ixteria.edb.gui.EdbGUI.Capitalize";
	public static final String Act_LowerCase="jp.ac.ixteria.edb.gui.EdbGUI.LowerCase";
	public static final MLText mlt_Superscript;
	public static final MLText mlt_Subscript;
	public static final MLText mlt_MathFormula;
	public static final MLText mlt_TechTerm;
	public static final MLText mlt_DeleteLine;
	public static final MLText mlt_InsertMark;
	public static final String Act_Superscript="jp.ac.ixteria.edb.gui.EdbGUI.Superscript";
	public static final String Act_Subscript="jp.ac.ixteria.edb.gui.EdbGUI.Subscript";
	public static final String Act_MathFormula="jp.ac.ixteria.edb.gui.EdbGUI.MathFormula";
	public static final String Act_TechTerm="jp.ac.ixteria.edb.gui.EdbGUI.TechTerm";
	public static final String Act_DeleteLine="jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine";
	public static final String Act_InsertMark="jp.ac.ixteria.edb.gui.EdbGUI.InsertMark";
	/**
	 * Web-search labels. They are built below with the one-argument MLText constructor, unlike the
	 * bilingual pairs.
	 */
	public static final MLText mlt_SearchGoogle;
	public static final MLText mlt_SearchWikipedia;
	public static final MLText mlt_SearchPubMed;
	public static final MLText mlt_SearchCiNii;
	public static final MLText mlt_SearchWebOfScience;
	public static final MLText mlt_SearchScopus;
	public static final String Act_SearchGoogle="jp.ac.ixteria.edb.gui.EdbGUI.SearchGoogle";
	public static final String Act_SearchWikipedia="jp.ac.ixteria.edb.gui.EdbGUI.SearchWikipedia";
	public static final String Act_SearchPubMed="jp.ac.ixteria.edb.gui.EdbGUI.SearchPubMed";
	public static final String Act_SearchCiNii="jp.ac.ixteria.edb.gui.EdbGUI.SearchCiNii";
	public static final String Act_SearchWebOfScience="jp.ac.ixteria.edb.gui.EdbGUI.SearchWebOfScience";
	public static final String Act_SearchScopus="jp.ac.ixteria.edb.gui.EdbGUI.SearchScopus";
	/**
	 * Import and re-import labels for PubMed and the two CiNii identifier kinds, each paired with
	 * its Act_ string below.
	 */
	public static final MLText mlt_ImportPubMed;
	public static final MLText mlt_ImportCiNii_CRID;
	public static final MLText mlt_ImportCiNii_NAID;
	public static final MLText mlt_ReImportPubMed;
	public static final MLText mlt_ReImportCiNii_CRID;
	public static final MLText mlt_ReImportCiNii_NAID;
	public static final String Act_ImportPubMed="jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed";
	public static final String Act_ImportCiNii_CRID="jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID";
	public static final String Act_ImportCiNii_NAID="jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID";
	public static final String Act_ReImportPubMed="jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed";
	public static final String Act_ReImportCiNii_CRID="jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID";
	public static final String Act_ReImportCiNii_NAID="jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID";
	/**
	 * Label built with a single text, no Japanese and English pair, and it has no matching action
	 * command.
	 */
	public static final MLText mlt_Loading;
	public static final MLText mlt_ExpandAll;
	public static final MLText mlt_CollapseAll;
	public static final String Act_ExpandAll="jp.ac.ixteria.edb.gui.EdbGUI.ExpandAll";
	public static final String Act_CollapseAll="jp.ac.ixteria.edb.gui.EdbGUI.CollapseAll";
	public static final MLText mlt_Redraw;
	public static final String Act_Redraw="jp.ac.ixteria.edb.gui.EdbGUI.Redraw";
	/**
	 * static constructor
	 */
	static{
		//EDBからの通知はダイアログで表示する
		EDB.setNotifyMessageListener(new EdbNotifyMessageListener(){
			// Registered at class load, so EDB notifications are shown as dialogs only after
			// EdbGUI has been initialized.
			@Override
			public void edbNotifyMessage(CharSequence s){
				// A plain CharSequence is wrapped with the same text for both languages, so it
				// appears unchanged whichever language is active.
				EdbGUI.showNotice(null,new MLText(s,s));
				}
			@Override
			public void edbNotifyMessage(MLText s){
				// Already bilingual, so it is passed through as is.
				EdbGUI.showNotice(null,s);
				}
			});
		// UIManager defaults are global, so these icons replace the standard ones in every
		// JOptionPane in the application, including confirm and the show methods here.
		UIManager.put("OptionPane.errorIcon",EdbIcon.ICON_EDB_Alert);
		UIManager.put("OptionPane.warningIcon",EdbIcon.ICON_EDB_Warning);
		// Question and information dialogs share the same logo icon.
		UIManager.put("OptionPane.questionIcon",EdbIcon.ICON_EDB_Logo);
		UIManager.put("OptionPane.informationIcon",EdbIcon.ICON_EDB_Logo);
		
		//ブラウザの名称
		mlt_TupleBrowser            =new MLText("情報ブラウザ","Information Browser");
		// Browser names used as window or menu titles. Each pair is Japanese first and English
		// second.
		mlt_TableBrowser           =new MLText("テーブルブラウザ","Table Browser");
		mlt_CatalogueBrowser        =new MLText("カタログブラウザ","Catalogue Browser");
		mlt_OrganizationBrowser     =new MLText("組織ブラウザ","Organization Browser");
		mlt_DNSBrowser                 =new MLText("DNSブラウザ","DNS Browser");
		// Top-level menu names such as Edit, Data, Classify, View and Help.
		mlt_Edit=new MLText("編集","Edit");
		mlt_Data=new MLText("データ","Data");
		mlt_Classify=new MLText("分類","Classify");
		mlt_View=new MLText("表示","View");
		mlt_Help=new MLText("ヘルプ","Help");
		mlt_SelectedInformation=new MLText("選択情報","Selected Information");
		
		//機能
		mlt_StartEditting               =new MLText("編集開始","Start Editting");
		// Labels for the editing lifecycle and for activating or deactivating a record. Each pairs
		// with the Act_ string of the same name.
		mlt_QuitEditting               =new MLText("編集終了","Quit Editting");
		mlt_Deactivate                        =new MLText("無効化(削除)する","Deactivate (deletion)");
		mlt_Activate                        =new MLText("有効化する","Activate");
		mlt_Browse                        =new MLText("閲覧","Browse");
		mlt_BrowseByEID                        =new MLText("EIDを指定して閲覧","Browse by EID");
		mlt_BrowseURL                        =new MLText("URLをWeb閲覧","Browse URL on Web");
		// File-style operations such as new, open, close, save and output, including their
		// catalogue variants.
		mlt_New                        =new MLText("新規作成","New");
		mlt_Open                        =new MLText("開く","Open");
		mlt_Close                        =new MLText("閉じる","Close");
		mlt_NewCatalogue               =new MLText("新規カタログ","New Catalogue");
		mlt_OpenCatalogue              =new MLText("カタログを開く","Open Catalogue");
		mlt_NewCatalogueWithSelected   =new MLText("選択情報でカタログ作成","New Catalogue with Selected");
		mlt_Save                        =new MLText("保存","Save");
		mlt_SaveAs                        =new MLText("名前をつけて保存...","Save as...");
		mlt_Output                        =new MLText("出力...","Output...");
		mlt_Print                       =new MLText("印刷...","Print...");
		mlt_Cancel                       =new MLText("キャンセル","Cancel");
		mlt_Continue                       =new MLText("続ける","Continue");
		mlt_Change                       =new MLText("変更","Change");
		// Hint texts rather than menu items, for guidance shown to the user about how to start
		// editing.
		mlt_PopupWillBeShown               =new MLText("ポップアップメニューが表示されます．","Popup menu will be shown.");
		mlt_StartEditPulldownMenu               =new MLText("編集を行うにはプルダウンメニューから「編集開始」を選択してください．","To edit, please select [Start Editting] of pulldown menu.");
		mlt_ClickStartEditting               =new MLText("クリックで編集を開始します．","Click, then start editting.");
		mlt_CreateNewAndEdit               =new MLText("新規情報を作成して編集","Create New and Edit");
		mlt_ReplicateAndEdit               =new MLText("複製を作成して編集","Replicate and Edit");
		// Standard edit commands paired one-to-one with the Act_ strings declared above.
		mlt_Undo                        =new MLText("取り消し","Undo");
		mlt_Cut                        =new MLText("カット","Cut");
		mlt_Copy                        =new MLText("コピー","Copy");
		mlt_Paste                        =new MLText("ペースト","Paste");
		mlt_Delete                        =new MLText("削除","Delete");
		mlt_Clear                        =new MLText("クリア","Clear");
		mlt_Duplicate                        =new MLText("複製","Duplicate");
		mlt_SelectAll                        =new MLText("全て選択","Select All");
		// Selection labels. Deselect, DeselectAll and ClearSelection each have their own command
		// string.
		mlt_Select                        =new MLText("選択する","Select");
		mlt_Deselect                        =new MLText("選択を外す","Deselect");
		mlt_DeselectAll                        =new MLText("選択を全て外す","Deselect All");
		mlt_ClearSelection	      =new MLText("選択をクリア","Clear Selection");

		// View-level commands (show all, reset, rewind, reorder and rotate) paired with their Act_
		// strings.
		mlt_ShowAll                        =new MLText("全て表示","Show All");
		mlt_Reset                        =new MLText("リセット","Reset");
		mlt_NoApplicable                        =new MLText("該当無し","No Applicable");
		mlt_ViewSelected                        =new MLText("選択情報を表示","View Selected");
		mlt_BrowseSelected                        =new MLText("選択情報を閲覧","Browse Selected");
		mlt_Rewind                        =new MLText("元に戻す","Rewind");
		mlt_ReverseOrder               =new MLText("逆順","Reverse Order");
		mlt_RotateRight               =new MLText("右回転","Rotate Right");
		mlt_RotateLeft                 =new MLText("左回転","Rotate Left");
		// Case-conversion labels for text fields.
		mlt_UpperCase                 =new MLText("大文字","to Upper Case");
		mlt_Capitalize                 =new MLText("キャピタライズ","Capitalize");
		mlt_LowerCase                 =new MLText("小文字","to Lower Case");


		// Text-markup labels, each paired with an Act_ string declared above.
		mlt_Superscript                 =new MLText("上付き","Superscript");
		mlt_Subscript                 =new MLText("下付き","Subscript");
		mlt_MathFormula                 =new MLText("数式","Mathematical Formula");
		mlt_TechTerm                 =new MLText("テクニカルターム","Technical Term");
		mlt_DeleteLine               =new MLText("削除線","Delete Line");
		mlt_InsertMark               =new MLText("挿入印","Insertion Mark");

		// Each search label uses the same text in every language through the one-argument
		// constructor.
		mlt_SearchGoogle           =new MLText("→Google Search");
		mlt_SearchWikipedia        =new MLText("→Wikipedia");
		mlt_SearchPubMed           =new MLText("→PubMed");
		mlt_SearchCiNii            =new MLText("→CiNii");
		mlt_SearchWebOfScience     =new MLText("→Web of Science\u2122");
		mlt_SearchScopus           =new MLText("→Scopus");

		// Import labels spell out which CiNii identifier kind is used, CRID or NAID, and the
		// re-import forms reuse the same wording.
		mlt_ImportPubMed           =new MLText("PubMedからインポート","Import from PubMed");
		mlt_ImportCiNii_CRID       =new MLText("CiNii Research (CRID)からインポート","Import from CiNii Research (CRID)");
		mlt_ImportCiNii_NAID       =new MLText("CiNii Article (NAID)からインポート","Import from CiNii Article (NAID)");
		mlt_ReImportPubMed           =new MLText("PubMedから(再)インポート","Re-import from PubMed");
		mlt_ReImportCiNii_CRID       =new MLText("CiNii Research (CRID)から(再)インポート","Re-import from CiNii Research (CRID)");
		mlt_ReImportCiNii_NAID       =new MLText("CiNii Article (NAID)から(再)インポート","Re-import from CiNii Article (NAID)");

		// Placeholder text. Like the search labels, it uses the one-argument constructor.
		mlt_Loading                =new MLText("(loading...)");
		mlt_ExpandAll                =new MLText("全て展開","Expand All");
		mlt_CollapseAll                =new MLText("全て収縮","Collapse All");
		// Last assignment of the static block; every blank-final label above is now set.
		mlt_Redraw                =new MLText("再描画","Redraw");
		}
	/**
	 * 情報の閲覧メニュー項目名
	 */
	public static MLText mlt_info_Browse(EdbEIDHolder eh){
		// A new MLText is built on each call, with eid() placed into both language variants. eh
		// must not be null.
		return new MLText("情報(EID="+eh.eid()+")を閲覧","Browse EID="+eh.eid());
		}
	/**
	 * 情報のWeb閲覧メニュー項目名
	 */
	public static MLText mlt_info_BrowseWeb(EdbEIDHolder eh){
		// Per-EID label paired with Act_BrowseWeb.
		return new MLText("情報(EID="+eh.eid()+")をWeb閲覧","Browse EID="+eh.eid()+" on Web");
		}
	/**
	 * 情報のEdbAssistance閲覧メニュー項目名
	 */
	public static MLText mlt_info_BrowseEdbAssistance(EdbEIDHolder eh){
		// Per-EID label for Act_EdbAssistance.
		return new MLText("情報(EID="+eh.eid()+")をEdbAssistance閲覧","Browse EID="+eh.eid()+" on EdbAssistance");
		}
	/**
	 * 情報の変更履歴のWeb閲覧メニュー項目名
	 */
	public static MLText mlt_info_BrowseHistoryWeb(EdbEIDHolder eh){
		// Per-EID label paired with Act_BrowseHistoryWeb.
		return new MLText("情報(EID="+eh.eid()+")の変更履歴をWeb閲覧","Browse EID="+eh.eid()+" History on Web");
		}
	/**
	 * 情報の関連情報メニュー項目名
	 */
	public static MLText mlt_info_Related(EdbEIDHolder eh){
		// Label for the related-information entry of the record itself.
		return new MLText("情報(EID="+eh.eid()+")の関連情報","Related to EID="+eh.eid());
		}
	/**
	 * 参照先の閲覧メニュー項目名
	 */
	public static MLText mlt_ref_Browse(EdbEIDHolder eh){
		// The ref variants mirror the info variants but word the label as a referenced record's
		// EID.
		return new MLText("参照先(EID="+eh.eid()+")を閲覧","Browse Reference EID="+eh.eid());
		}
	/**
	 * 参照先のWeb閲覧メニュー項目名
	 */
	public static MLText mlt_ref_BrowseWeb(EdbEIDHolder eh){
		// Reference counterpart of mlt_info_BrowseWeb.
		return new MLText("参照先(EID="+eh.eid()+")をWeb閲覧","Browse Reference EID="+eh.eid()+" on Web");
		}
	/**
	 * 参照先のEdbAssistance閲覧メニュー項目名
	 */
	public static MLText mlt_ref_BrowseEdbAssistance(EdbEIDHolder eh){
		// Reference counterpart of mlt_info_BrowseEdbAssistance.
		return new MLText("参照先(EID="+eh.eid()+")をEdbAssistance閲覧","Browse Reference EID="+eh.eid()+" on EdbAssistance");
		}
	/**
	 * 参照先の変更履歴のWeb閲覧メニュー項目名
	 */
	public static MLText mlt_ref_BrowseHistoryWeb(EdbEIDHolder eh){
		// Reference counterpart of mlt_info_BrowseHistoryWeb.
		return new MLText("参照先(EID="+eh.eid()+")の変更履歴をWeb閲覧","Browse Reference EID="+eh.eid()+" History on Web");
		}
	/**
	 * 参照先の関連情報メニュー項目名
	 */
	public static MLText mlt_ref_Related(EdbEIDHolder eh){
		// Reference counterpart of mlt_info_Related.
		return new MLText("参照先(EID="+eh.eid()+")の関連情報","Related to Reference EID="+eh.eid());
		}
	/**
	 * コマンド文字列に引数付き命令を定義する．
	 */
	public static class ActCmdWithArgs implements Iterable<String>{
		/**
		 * Separator placed between the command and each argument, and used again by parse to split
		 * them.
		 */
		private static final String DELIMITER=" ";
		/**
		 * Command name shared by the template and every instance parse derives from it.
		 */
		private String action_command;
		/**
		 * Stays null on a template built by the constructor, and is set only on instances returned
		 * by parse. size, getArg and the iterator test for that.
		 */
		private List<String> l_args;
		/**
		 * Creates a template that only knows its command. Use create to build a command string and
		 * parse to read one back.
		 */
		public ActCmdWithArgs(String act){
			action_command=act;
			}
		/**
		 * Format is command, colon, then a space before each argument. For example, act "X" with
		 * args "a","b" gives "X: a b". With no args the result is "X:", which parse rejects
		 * because the space after the colon is missing.
		 */
		public String create(String... args){
			StringBuilder sb=new StringBuilder();
			sb.append(action_command).append(":");
			for(String s:args){
				sb.append(DELIMITER).append(s);
				}
			return sb.toString();
			}
		@Override
		public final Iterator<String> iterator(){
			// A template has no arguments, so it iterates as empty instead of failing on the null
			// list.
			if(l_args==null)return new ArrayList<String>().iterator();
			return l_args.iterator();
			}
		public ActCmdWithArgs parse(String cmd){
			// Returns null unless cmd starts with the command, colon and space, so a different
			// command or the bare "X:" form is not parsed.
			if(!cmd.startsWith(action_command+":"+DELIMITER))return null;
			// Parsing gives a fresh instance. The template keeps l_args null and can be reused for
			// other strings.
			ActCmdWithArgs acwa=new ActCmdWithArgs(action_command);
			acwa.l_args=new ArrayList<>();
			// The text after the prefix goes through TextUtility.textToOneLine, then is split on
			// single spaces. An argument that contained spaces in create therefore comes back as
			// several arguments, and String.split drops trailing empty strings.
			for(String s:TextUtility.textToOneLine(cmd.substring((action_command+":"+DELIMITER).length())).split(DELIMITER)){
				acwa.l_args.add(s);
				}
			return acwa;
			}
		public int size(){
			// -1 marks an instance not produced by parse, so callers can tell a template apart
			// from a parsed command.
			if(l_args==null)return -1;
			else return l_args.size();
			}
		public List<String> getArgs(){
			// Returns the internal list itself, not a copy, and null on a template.
			return l_args;
			}
		//引数番号は1から
		public String getArg(int n){
			// Numbering starts at 1, so getArg(1) is the first argument. A template gives null.
			if(l_args==null)return null;
			// Past the end gives null. Zero or a negative n passes both checks and makes List.get
			// throw IndexOutOfBoundsException.
			if(n>l_args.size())return null;
			return l_args.get(n-1);
			}
		}
	/**
	 * ActionCommandハンドラ
	 */
	public static void defaultActionPerformed(ActionEvent ae){
		//エラーメッセージとして出力
		try{
			// Throwing and catching at once makes printStackTrace record the path that reached
			// this handler, along with the unhandled command. Nothing propagates to the caller.
			throw new Exception("ActionCommand is not implemented: "+ae.getActionCommand());
			}catch(Exception ex){
				// Printed to standard error. The event is otherwise ignored, and no dialog is
				// shown.
				ex.printStackTrace(System.err);
				return;
			}
		}
	}
