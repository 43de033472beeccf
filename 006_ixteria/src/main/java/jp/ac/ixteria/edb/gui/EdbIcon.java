package jp.ac.ixteria.edb.gui;

import java.awt.Image;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * EdbGUIとペインが使うアイコン．<br/>
 * 画像はクラスパス上の jp/ac/ixteria/edb/gui/icons/*.png から読み込む．<br/>
 */
public class EdbIcon {
	/**
	 * 画像 icons/name.png を読み込む．<br/>
	 * @param name 画像の名前(拡張子なし)
	 * @return 画像
	 */
	private static Image loadImage(String name){
		// getResource returns null when the png is not on the classpath, and ImageIO.read then
		// throws IllegalArgumentException. A read failure becomes UncheckedIOException. Both
		// happen during static initialization, so one missing image makes the whole class fail to
		// load.
		try{
			return ImageIO.read(EdbIcon.class.getResource("icons/"+name+".png"));
		}catch(IOException ex){throw new UncheckedIOException(ex);}
	}

	/**
	 * Static fields initialize in textual order, so each Image must stay above the ImageIcon that
	 * wraps it. Moved below, the icon would receive null.
	 */
	public static final Image ICON_IMAGE_NULL = loadImage("null");
	public static final Image ICON_IMAGE_LEFT = loadImage("left");
	public static final Image ICON_IMAGE_RIGHT = loadImage("right");
	public static final Image ICON_IMAGE_UP = loadImage("up");
	public static final Image ICON_IMAGE_DOWN = loadImage("down");
	public static final Image ICON_IMAGE_NOTICE = loadImage("notice");
	public static final Image ICON_IMAGE_WARNING = loadImage("warning");
	public static final Image ICON_IMAGE_ALERT = loadImage("alert");
	public static final Image ICON_IMAGE_CERTIFICATE = loadImage("certificate");
	public static final Image ICON_IMAGE_CERTIFICATE_REVOKED = loadImage("certificate_revoked");

	public static final ImageIcon ICON_NULL = new ImageIcon(ICON_IMAGE_NULL);
	public static final ImageIcon ICON_LEFT = new ImageIcon(ICON_IMAGE_LEFT);
	public static final ImageIcon ICON_RIGHT = new ImageIcon(ICON_IMAGE_RIGHT);
	public static final ImageIcon ICON_UP = new ImageIcon(ICON_IMAGE_UP);
	public static final ImageIcon ICON_DOWN = new ImageIcon(ICON_IMAGE_DOWN);
	/**
	 * The disabled arrows have no Image constant and are loaded straight into their icons.
	 */
	public static final ImageIcon ICON_LEFT_disabled = new ImageIcon(loadImage("left_disabled"));
	public static final ImageIcon ICON_RIGHT_disabled = new ImageIcon(loadImage("right_disabled"));
	public static final ImageIcon ICON_UP_disabled = new ImageIcon(loadImage("up_disabled"));
	public static final ImageIcon ICON_DOWN_disabled = new ImageIcon(loadImage("down_disabled"));
	public static final ImageIcon ICON_NOTICE = new ImageIcon(ICON_IMAGE_NOTICE);
	public static final ImageIcon ICON_WARNING = new ImageIcon(ICON_IMAGE_WARNING);
	public static final ImageIcon ICON_ALERT = new ImageIcon(ICON_IMAGE_ALERT);
	public static final ImageIcon ICON_CERTIFICATE = new ImageIcon(ICON_IMAGE_CERTIFICATE);
	public static final ImageIcon ICON_CERTIFICATE_REVOKED = new ImageIcon(ICON_IMAGE_CERTIFICATE_REVOKED);

	/**
	 * ダイアログ(JOptionPane)用のアイコン
	 */
	public static final ImageIcon ICON_EDB_Alert = new ImageIcon(loadImage("edb_alert"));
	public static final ImageIcon ICON_EDB_Warning = new ImageIcon(loadImage("edb_warning"));
	public static final ImageIcon ICON_EDB_Logo = new ImageIcon(loadImage("edb_logo"));
}
