package jp.ac.ixteria.edb;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.doc.CSV;
import jp.ac.ixteria.edb.doc.DOCX;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.doc.TSV;
import jp.ac.ixteria.edb.doc.TeX;
import jp.ac.ixteria.edb.doc.XLS;
import jp.ac.ixteria.edb.doc.XLSX;
import jp.ac.ixteria.edb.doc.XML;

/**
 * ドキュメント
 *
 */
public final class EdbDoc {
	/**
	 * 生成用エンジン
	 */
	private EdbDocSpi spi;
	/**
	 * 生成言語PLAIN
	 */
	public static final String DocML_PLAIN="PLAIN";
	/**
	 * 生成言語CSV
	 */
	public static final String DocML_CSV="CSV";
	/**
	 * 生成言語TSV
	 */
	public static final String DocML_TSV="TSV";
	/**
	 * 生成言語XML
	 */
	public static final String DocML_XML="XML";
	/**
	 * 生成言語HTML
	 */
	public static final String DocML_HTML="HTML";
	/**
	 * 生成言語TeX
	 */
	public static final String DocML_TeX="TeX";
	/**
	 * 生成言語DOCX
	 */
	public static final String DocML_DOCX="DOCX";
	/**
	 * 生成言語XLS
	 */
	public static final String DocML_XLS="XLS";
	/**
	 * 生成言語XLSX
	 */
	public static final String DocML_XLSX="XLSX";
	/**
	 * 生成用エンジン
	 * @return 生成用エンジン
	 */
	public EdbDocSpi getEngine(){
		return spi;
	}
	/**
	 * 生成言語→クラス
	 */
	private static Map<String,Class<? extends EdbDocSpi>> builtinEngines=Collections.synchronizedMap(new HashMap<String,Class<? extends EdbDocSpi>>());
	/**
	 * 文字セット
	 */
	private int codeset;
	/**
	 * 文字セットUnicode
	 */
	public static final int DocCodeset_Unicode=0;
	/**
	 * 文字セットLatin
	 */
	public static final int DocCodeset_Latin=1;
	/**
	 * 生成先
	 */
	private java.io.PrintStream output_stream;
	/**
	 * 生成先
	 */
	private java.io.PrintWriter output_writer;
	/**
	 * 生成バイト数
	 */
	private int output_length;
	/**
	 * ドキュメントエンジンを登録
	 * @param c クラス
	 */
	public static void addEngine(final Class<? extends EdbDocSpi> c){
		try{
			EdbDocSpi spi=c.newInstance();
			// The engine is instantiated once just to ask its DML name. An engine reporting an
			// existing name replaces the earlier class, and any failure is only printed, leaving
			// the map unchanged.
			builtinEngines.put(spi.engineGetDML(),c);
		}catch(final Exception ex){
			System.err.println(ex);
		}
	}
	/**
	 * ドキュメントエンジンを登録
	 * @param dml DML
	 * @param c クラス
	 */
	private static void addEngine(final String dml,final Class<? extends EdbDocSpi> c){
		builtinEngines.put(dml,c);
	}

	/**
	 * 文字列出力用バッファ
	 */
	private StringBuilder output_buf=new StringBuilder();

	/**
	 * Writerを取得する。
	 * 
	 * @return Writerインスタンス
	 */
	public PrintWriter getWriter(){
		return this.output_writer;
	}
	/**
	 * インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param spi Writer
	 * @param ps 出力ストリーム
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final EdbDocSpi spi,final PrintStream ps){
		final EdbDoc doc=new EdbDoc();
		doc.spi=spi;
		doc.output_stream=ps;
		doc.output_length=0;
		// The engine instance is used as given, and it is initialised again for this document.
		doc.spi.engineInitialize(edb,doc);
		return doc;
	}
	/**
	 * インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param spi Writer
	 * @param ps 出力Writer
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final EdbDocSpi spi,final PrintWriter ps){
		final EdbDoc doc=new EdbDoc();
		doc.spi=spi;
		doc.output_writer=ps;
		doc.output_length=0;
		doc.spi.engineInitialize(edb,doc);
		return doc;
	}

	/**
	 * 滞在インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param c クラス
	 * @param ps 出力ストリーム
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final Class<? extends EdbDocSpi> c,
			final PrintStream ps){
		final EdbDoc doc=new EdbDoc();
		doc.spi=null;
		// Only instantiation and access failures are traced here. In those cases null is returned,
		// so callers of every getInstance overload that takes a class or a DML name must check for
		// null.
		try{
			doc.spi=c.newInstance();
		}catch(InstantiationException|IllegalAccessException ex){
			edb.trace(ex);
		}
		if(doc.spi==null){
			return null;
		}
		doc.output_stream=ps;
		doc.output_length=0;
		// The engine is initialised last, after the output target and counter are set, so it may
		// already write output during initialisation.
		doc.spi.engineInitialize(edb,doc);
		return doc;
	}
	/**
	 * 滞在インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param c クラス
	 * @param ps 出力Writer
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final Class<? extends EdbDocSpi> c,
			final PrintWriter ps){
		final EdbDoc doc=new EdbDoc();
		doc.spi=null;
		try{
			doc.spi=c.newInstance();
		}catch(InstantiationException|IllegalAccessException ex){
			edb.trace(ex);
		}
		if(doc.spi==null){
			return null;
		}
		doc.output_writer=ps;
		doc.output_length=0;
		doc.spi.engineInitialize(edb,doc);
		return doc;
	}
	/**
	 * インスタンス生成
	 * @param edb EDBインスタンス
	 * @param dml 生成言語
	 * @param ps 出力ストリーム
	 * @return ドキュメント作成支援オブジェクト
	 */
	public static EdbDoc getInstance(final EDB edb,final String dml,final PrintStream ps){
		// An unknown DML name is traced and gives null, without trying any engine.
		final Class<? extends EdbDocSpi> c=builtinEngines.get(dml);
		if(c==null){
			edb.trace("EdbDoc: Unknown DML \""+dml+"\"");
			return null;
		}
		return getInstance(edb,c,ps);
	}
	/**
	 * インスタンス生成
	 * @param edb EDBインスタンス
	 * @param dml 生成言語
	 * @param ps 出力Writer
	 * @return ドキュメント作成支援オブジェクト
	 */
	public static EdbDoc getInstance(final EDB edb,final String dml,final PrintWriter ps){
		final Class<? extends EdbDocSpi> c=builtinEngines.get(dml);
		if(c==null){
			edb.trace("EdbDoc: Unknown DML \""+dml+"\"");
			return null;
		}
		return getInstance(edb,c,ps);
	}
	/**
	 * 滞在インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param c クラス
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final Class<? extends EdbDocSpi> c){
		// With no stream or writer, all output goes to the in-memory buffer and is read with
		// getSequence().
		return getInstance(edb,c,(PrintStream)null);
	}
	/**
	 * インスタンスを生成する。
	 * @param edb EDBインスタンス
	 * @param spi Writer
	 * @return ドキュメント
	 */
	public static EdbDoc getInstance(final EDB edb,final EdbDocSpi spi){
		return getInstance(edb,spi,(PrintStream)null);
	}
	/**
	 * 生成言語を取得する。
	 * @return 生成言語
	 */
	public String getDML(){
		return spi.engineGetDML();
	}
	/**
	 * 文書生成時の拡張子を取得する。
	 * @return 拡張子
	 */
	public String getDefaultFileExtension(){
		return spi.engineGetDefaultFileExtension();
	}
	/**
	 * TextをDMLテキストへ変換する。
	 * @param edb EDBインスタンス
	 * @param c エンジンのクラス
	 * @param text テキスト
	 * @return Writer
	 */
	public static CharSequence textToDMLText(final EDB edb,
			final Class<? extends EdbDocSpi> c,final CharSequence text){
		// This uses a temporary buffer-mode document, so the result is exactly what the engine
		// produced for the text.
		final EdbDoc doc=EdbDoc.getInstance(edb,c);
		doc.textPuts(text);
		return doc.getSequence();
	}
	/**
	 * バッファ文字列を取得し、内部的には新しくする。
	 * @return バッファ文字列
	 */
	public CharSequence getSequence(){
		// The buffer is handed over, not copied: the caller owns the returned builder and later
		// output starts in a fresh one, so a second call without new output returns an empty
		// sequence.
		if(output_buf==null){
			return new StringBuilder();
		}
		final CharSequence s=this.output_buf;
		this.output_buf=new StringBuilder();
		return s;
	}
	/**
	 * 文字列出力
	 * @param b バイト列
	 * @return バイト数
	 */
	int append(final byte[] b){
		try{
			if(this.output_stream!=null){
				this.output_stream.write(b);
				this.output_length+=b.length;
			}else if(this.output_writer!=null){
				for(int i=0;i<b.length;++i){
					// Each byte becomes one char with a value of 0 to 255, so the writer receives
					// exactly one char per byte and the counter grows by b.length.
					this.output_writer.write(((char)b[i])&0xFF);
				}
				this.output_length+=b.length;
			}else if(this.output_buf==null){
				this.output_buf=new StringBuilder();
				for(int i=0;i<b.length;++i){
					// The same 0 to 255 mapping is used in buffer mode, so byte output and text
					// output can be mixed in one buffer.
					this.output_buf.append((char)(b[i]&0xFF));
				}
			}else{
				for(int i=0;i<b.length;++i){
					this.output_buf.append((char)(b[i]&0xFF));
				}
			}
			return b.length;
		}catch(final IOException ex){
			// On an I/O error the failure is traced through the engine's EDB instance and 0 is
			// returned in place of the byte count.
			this.spi.edb.trace(ex);
			return 0;
		}
	}
	/**
	 * 文字列出力
	 * @param s 文字列セット
	 * @return バイト数
	 */
	int append(final CharSequence s){
		if(this.output_stream!=null){
			this.output_stream.print(s);
			// This counts chars, not encoded bytes, so the "byte" totals returned by puts() are
			// char counts for text output.
			this.output_length+=s.length();
		}else if(this.output_writer!=null){
			this.output_writer.print(s);
			this.output_length+=s.length();
		}else if(this.output_buf==null){
			this.output_buf=new StringBuilder(s);
		}else{
			this.output_buf.append(s);
		}
		return s.length();
	}
	/**
	 * コードポイント出力
	 * @param cp コードポイント
	 * @return 出力文字数
	 */
	int append(final int cp){
		// In stream and writer modes a code point counts as 1. In buffer mode, length() uses the
		// buffer length, so a supplementary code point such as U+1F600 adds 2 chars there.
		if(this.output_stream!=null){
			this.output_stream.print(new String(Character.toChars(cp)));
			++this.output_length;
		}else if(this.output_writer!=null){
			this.output_writer.print(new String(Character.toChars(cp)));
			++this.output_length;
		}else if(this.output_buf==null){
			// A single code point can become one or two chars (a surrogate pair), so it goes
			// through Character.toChars rather than a cast.
			this.output_buf=new StringBuilder(new String(Character.toChars(cp)));
		}else{
			this.output_buf.appendCodePoint(cp);
		}
		return 1;
	}
	/**
	 * バッファ文字数
	 * @return 文字数
	 */
	private int length(){
		// Stream and writer modes report the running counter, while buffer mode reports the
		// buffer's own length. The counter is never updated in buffer mode, so the deltas returned
		// by puts() and similar calls are always taken from whichever measure matches the current
		// target.
		if(this.output_stream!=null){
			return this.output_length;
		}else if(this.output_writer!=null){
			return this.output_length;
		}else if(this.output_buf==null){
			return 0;
		}else{
			return this.output_buf.length();
		}
	}
	/**
	 * テキスト出力
	 * @param s テキスト
	 * @return バイト数
	 */
	public int puts(final CharSequence s){
		// The result is the growth in length() caused by the engine call, using the measure
		// described at length().
		final int len=length();
		this.spi.enginePuts(s);
		return length()-len;
	}
	/**
	 * テキスト出力<br>
	 * 改行・制御文字もそのまま出力して良い場合
	 * @param s テキスト
	 * @return バイト数
	 */
	public int textPuts(final CharSequence s){
		// A null text writes nothing and returns 0. Private-use characters are removed before the
		// engine sees the text.
		if(s==null){
			return 0;
		}
		final int len=length();
		this.spi.engineTextPuts(TextUtility.textEliminatePrivateUse(s));
		return length()-len;
	}
	/**
	 * ドキュメントの制御コードを追加
	 * @param title タイトル
	 * @return バイト数
	 */
	public int putDocumentHeader(final CharSequence title){
		final int len=length();
		this.spi.enginePutDocumentHeader(title);
		return length()-len;
	}
	/**
	 * ドキュメントの制御コードを追加
	 * @return バイト数
	 */
	public int putDocumentTrailer(){
		final int len=length();
		this.spi.enginePutDocumentTrailer();
		return length()-len;
	}
	/**
	 * リスティング開始
	 * @param o 順序有り
	 * @return バイト数
	 */
	public int listingBegin(final boolean o){
		final int len=length();
		this.spi.engineListingBegin(o);
		return length()-len;
	}
	/**
	 * リスティング終了
	 * @param o 順序有り
	 * @return バイト数
	 */
	public int listingEnd(final boolean o){
		final int len=length();
		this.spi.engineListingEnd(o);
		return length()-len;
	}
	/**
	 * 表開始
	 * @param cols 列数
	 * @return バイト数
	 */
	public int tableBegin(final int cols){
		final int len=length();
		spi.engineTableBegin(cols);
		return length()-len;
	}
	/**
	 * 表終了
	 * @return バイト数
	 */
	public int tableEnd(){
		final int len=length();
		spi.engineTableEnd();
		return length()-len;
	}
	/**
	 * 表のDetail領域開始
	 * @return バイト数
	 */
	public int tableBodyBegin(){
		final int len=length();
		spi.engineTableBodyBegin();
		return length()-len;
	}
	/**
	 * 表のDetail領域終了
	 * @return バイト数
	 */
	public int tableBodyEnd(){
		final int len=length();
		spi.engineTableBodyEnd();
		return length()-len;
	}
	/**
	 * コンテントを出力する。
	 * @param contents コンテント
	 * @return バイト数
	 */
	public int print(final Content... contents){
		final int len=length();
		for(final Content content:contents){
			// Null entries are skipped, so optional parts can be passed directly.
			if(content==null){
				continue;
			}
			content.print(this);
		}
		return length()-len;
	}
	/**
	 * 属性基底クラス
	 *
	 */
	public static abstract class AttributeSpi implements java.io.Serializable{
		/**
		 * 属性名
		 */
		final String attr_name;
		/**
		 * 属性名を取得する。
		 * @return 属性名
		 */
		public String getName(){ return this.attr_name; }
		/**
		 * 属性名の指定
		 * @param n 属性名
		 */
		public AttributeSpi(final String n){
			this.attr_name=n;
		}
		/**
		 * 属性値を取得する。
		 * @return 属性値
		 */
		abstract public CharSequence getValue();
		/**
		 * 属性を複製する
		 * @return 複製された属性
		 */
		abstract public AttributeSpi duplicate();
		/**
		 * 属性値を文字列化する。
		 * @return 文字列
		 */
		public String toString(){
			final CharSequence v=this.getValue();
			// An attribute with an empty or invalid value renders as nothing, so it can be
			// appended unconditionally. A valid value renders as " name=\"value\"" with a leading
			// space.
			if(TextUtility.textIsValid(v)){
				return " "+this.attr_name+"=\""+v+"\"";
			}
			return "";
		}
	}
	/**
	 * 属性タイプ
	 *
	 */
	public enum ATT{
		ForegroundColor,
		BackgroundColor,
		HyperReference,
		HeaderCell,
		ListingType,
		ItemLabel,
		Source,
		ColSpan,
		RowSpan,
		DML,
		TextWeight,
		TextShape,
		TextDecoration,
		TextSize,
		TextAlign,
		TableAlign,
		CellAlign,
		NoWrap,
		TableWidth,
		Special
	}
	/**
	 * 単純な属性
	 *
	 */
	public static class Attribute extends AttributeSpi{
		/**
		 * タイプ
		 */
		final ATT type;
		/**
		 * タイプを取得
		 * @return タイプ
		 */
		public ATT getType(){ return type; }
		/**
		 * 値 CharSequence
		 */
		private final CharSequence value;
		/**
		 * コンストラクタ
		 * @param t タイプ
		 * @param v 値
		 */
		public Attribute(final ATT t,final CharSequence v){
			super("Attribute");
			this.type=t;
			this.value=v;
		}
		/**
		 * コンストラクタ
		 * @param t タイプ
		 * @param v 値
		 */
		public Attribute(final ATT t,final boolean v){
			super("Attribute");
			this.type=t;
			// Boolean values are stored as the text "true" or "false".
			this.value=(v?"true":"false");
		}
		/**
		 * コンストラクタ
		 * @param t タイプ
		 * @param v 値
		 */
		public Attribute(final ATT t,final int v){
			super("Attribute");
			this.type=t;
			this.value=""+v;
		}
		@Override
		public Attribute duplicate(){
			return new Attribute(this.type,this.value);
		}
		/**
		 * 属性値を取得
		 * @return 属性値
		 */
		public CharSequence getValue(){ return this.value; }
		/**
		 * 属性値(int)を取得
		 * @return 属性値
		 */
		public int getIntValue(){ return TextUtility.textToInteger(this.value); }
		/**
		 * 水平方向の語尾調整情報を取得
		 * @param a デフォルトの調整情報
		 * @return 水平方向の語尾調整情報
		 */
		public ALIGN getHorizontalAlign(final ALIGN a){ return a; }
		/**
		 * 垂直方向の語尾調整情報を取得
		 * @param a デフォルトの調整情報
		 * @return 垂直方向の語尾調整情報
		 */
		public ALIGN getVerticalAlign(final ALIGN a){ return a; }
		/**
		 * No-wrap属性
		 */
		public static Attribute NoWrap=new Attribute(ATT.NoWrap,"norwap");
	}
	/**
	 * 表の語尾調整方向
	 *
	 */
	public enum DIRECTION{
		ALL,LEFT,RIGHT,BOTH,TOP,BOTTOM
	}
	/**
	 * 表のセルの語尾調整方向
	 *
	 */
	public enum ALIGN{
		LEFT,CENTER,RIGHT,BOTH,TOP,MIDDLE,BOTTOM,
		TOP_LEFT,TOP_CENTER,TOP_RIGHT,TOP_BOTH,
		MIDDLE_LEFT,MIDDLE_CENTER,MIDDLE_RIGHT,MIDDLE_BOTH,
		BOTTOM_LEFT,BOTTOM_CENTER,BOTTOM_RIGHT,BOTTOM_BOTH,
		NONE
	}
	/**
	 * 調整属性
	 *
	 */
	private static abstract class Alignment extends Attribute{
		ALIGN align;
		/**
		 * コンストラクタ
		 * @param type テキストのタイプ
		 * @param a 調整位置
		 */
		protected Alignment(final ATT type,final ALIGN a){
			// The attribute's text value is the enum name, such as "TOP_LEFT".
			super(type,""+a);
			this.align=a;
		}
		@Override
		public ALIGN getHorizontalAlign(final ALIGN a){
			// Only values with a horizontal part are mapped; TOP, MIDDLE, BOTTOM and NONE return
			// the caller's default.
			switch(this.align){
			case TOP_LEFT:case MIDDLE_LEFT:case BOTTOM_LEFT:case LEFT:
				return ALIGN.LEFT;
			case TOP_CENTER:case MIDDLE_CENTER:case BOTTOM_CENTER:case CENTER:
				return ALIGN.CENTER;
			case TOP_RIGHT:case MIDDLE_RIGHT:case BOTTOM_RIGHT:case RIGHT:
				return ALIGN.RIGHT;
			case TOP_BOTH:case MIDDLE_BOTH:case BOTTOM_BOTH:case BOTH:
				return ALIGN.BOTH;
			default:
				return a;
			}
		}
		@Override
		public ALIGN getVerticalAlign(final ALIGN a){
			// Only values with a vertical part are mapped; LEFT, CENTER, RIGHT, BOTH and NONE
			// return the caller's default.
			switch(this.align){
			case TOP_LEFT:case TOP_CENTER:case TOP_RIGHT:case TOP_BOTH:case TOP:
				return ALIGN.TOP;
			case MIDDLE_LEFT:case MIDDLE_CENTER:case MIDDLE_RIGHT:case MIDDLE_BOTH:case MIDDLE:
				return ALIGN.MIDDLE;
			case BOTTOM_LEFT:case BOTTOM_CENTER:case BOTTOM_RIGHT:case BOTTOM_BOTH:case BOTTOM:
				return ALIGN.BOTTOM;
			default:
				return a;
			}
		}
		/**
		 * セル属性に変換した自身を返す。
		 * @return セル属性
		 */
		public CellAlign toCellAlign(){
			return new CellAlign(this.align);
		}
		/**
		 * テキスト属性に変換した自身を返す。
		 * @return テキスト属性
		 */
		public TextAlign toTextAlign(){
			return new TextAlign(this.align);
		}
		/**
		 * 表属性に変換した自身を返す。
		 * @return 表属性
		 */
		public TableAlign toTableAlign(){
			return new TableAlign(this.align);
		}
	}
	/**
	 * セルの語尾調整属性
	 *
	 */
	public static class TextAlign extends Alignment{
		/**
		 * コンストラクタ
		 * @param a 調整情報
		 */
		public TextAlign(final ALIGN a){ super(ATT.TextAlign,a); }
		@Override
		public TextAlign duplicate(){
			return new TextAlign(this.align);
		}
		public static final TextAlign TopLeft=new TextAlign(ALIGN.TOP_LEFT);
		public static final TextAlign TopBoth=new TextAlign(ALIGN.TOP_BOTH);
		public static final TextAlign MiddleLeft=new TextAlign(ALIGN.MIDDLE_LEFT);
		public static final TextAlign MiddleCenter=new TextAlign(ALIGN.MIDDLE_CENTER);
		public static final TextAlign MiddleRight=new TextAlign(ALIGN.MIDDLE_RIGHT);
		public static final TextAlign MiddleBoth=new TextAlign(ALIGN.MIDDLE_BOTH);
		public static final TextAlign Left=new TextAlign(ALIGN.LEFT);
		public static final TextAlign Center=new TextAlign(ALIGN.CENTER);
		public static final TextAlign Right=new TextAlign(ALIGN.RIGHT);
		public static final TextAlign Both=new TextAlign(ALIGN.BOTH);
		public static final TextAlign Top=new TextAlign(ALIGN.TOP);
		public static final TextAlign Middle=new TextAlign(ALIGN.MIDDLE);
		public static final TextAlign Bottom=new TextAlign(ALIGN.BOTTOM);
	}
	/**
	 * セルの語尾調整属性
	 *
	 */
	public static class CellAlign extends Alignment{
		/**
		 * コンストラクタ
		 * @param a 調整情報
		 */
		public CellAlign(final ALIGN a){ super(ATT.CellAlign,a); }
		@Override
		public CellAlign duplicate(){
			return new CellAlign(this.align);
		}
		public static final CellAlign TopLeft=new CellAlign(ALIGN.TOP_LEFT);
		public static final CellAlign TopBoth=new CellAlign(ALIGN.TOP_BOTH);
		public static final CellAlign MiddleLeft=new CellAlign(ALIGN.MIDDLE_LEFT);
		public static final CellAlign MiddleCenter=new CellAlign(ALIGN.MIDDLE_CENTER);
		public static final CellAlign MiddleRight=new CellAlign(ALIGN.MIDDLE_RIGHT);
		public static final CellAlign MiddleBoth=new CellAlign(ALIGN.MIDDLE_BOTH);
		public static final CellAlign Left=new CellAlign(ALIGN.LEFT);
		public static final CellAlign Center=new CellAlign(ALIGN.CENTER);
		public static final CellAlign Right=new CellAlign(ALIGN.RIGHT);
		public static final CellAlign Both=new CellAlign(ALIGN.BOTH);
		public static final CellAlign Top=new CellAlign(ALIGN.TOP);
		public static final CellAlign Middle=new CellAlign(ALIGN.MIDDLE);
		public static final CellAlign Bottom=new CellAlign(ALIGN.BOTTOM);
	}
	/**
	 * 表の語尾調整属性
	 *
	 */
	public static class TableAlign extends Alignment{
		/**
		 * コンストラクタ
		 * @param a 調整情報
		 */
		public TableAlign(final ALIGN a){ super(ATT.TableAlign,a); }
		@Override
		public TableAlign duplicate(){
			return new TableAlign(this.align);
		}
		public static final TableAlign Left=new TableAlign(ALIGN.LEFT);
		public static final TableAlign Center=new TableAlign(ALIGN.CENTER);
		public static final TableAlign Right=new TableAlign(ALIGN.RIGHT);
	}
	/**
	 * 表の幅
	 *
	 */
	public static class TableWidth extends Attribute{
		double width;
		double[] columnWidths;
		/**
		 * コンストラクタ
		 * @param w 幅
		 * @param ws 列幅
		 */
		public TableWidth(final double w,final double... ws){
			super(ATT.TableWidth,""+w);
			this.width=w;
			this.columnWidths=ws;
		}
		/**
		 * コンストラクタ
		 * @param w 幅
		 */
		public TableWidth(final double w){
			// A width with no column widths is treated as one column taking 100.
			this(w,new double[]{100});
		}
		@Override
		public TableWidth duplicate(){
			// The copy shares the same column-width array with the original.
			return new TableWidth(this.width,this.columnWidths);
		}
		/**
		 * 幅を取得する。
		 * @return 幅
		 */
		public double getWidth(){ return this.width; }
		/**
		 * 列幅を取得する。
		 * @return 列幅
		 */
		public double[] getColumnWidths(){ return this.columnWidths; }
	}
	/**
	 * テキストの太さ
	 *
	 */
	public static class TextWeight extends Attribute{
		/**
		 * コンストラクタ
		 * @param w 太さ
		 */
		public TextWeight(final String w){ super(ATT.TextWeight,w); }
		public static final TextWeight Normal=new TextWeight("normal");
		public static final TextWeight Bold=new TextWeight("bold");
	}
	/**
	 * テキストの形状
	 *
	 */
	public static class TextShape extends Attribute{
		/**
		 * コンストラクタ
		 * @param s 形状
		 */
		public TextShape(final String s){ super(ATT.TextShape,s); }
		public static final TextShape Normal=new TextShape("normal");
		public static final TextShape Italic=new TextShape("italic");
		public static final TextShape Oblique=new TextShape("oblique");
	}
	/**
	 * テキストの飾り
	 *
	 */
	public static class TextDecoration extends Attribute{
		/**
		 * コンストラクタ
		 * @param d 飾り
		 */
		public TextDecoration(final String d){ super(ATT.TextDecoration,d); }
		public static final TextDecoration None=new TextDecoration("none");
		public static final TextDecoration Underline=new TextDecoration("underline");
		public static final TextDecoration Overline=new TextDecoration("overline");
		public static final TextDecoration LineThrough=new TextDecoration("line-through");
	}
	/**
	 * 文字サイズ
	 *
	 */
	public static class TextSize extends Attribute{
		public TextSize(final String s){ super(ATT.TextSize,s); }
		public static final TextSize p200=new TextSize("200%");
		public static final TextSize p150=new TextSize("150%");
		public static final TextSize p120=new TextSize("120%");
		public static final TextSize p115=new TextSize("115%");
		public static final TextSize p110=new TextSize("110%");
		public static final TextSize p105=new TextSize("105%");
		public static final TextSize p100=new TextSize("100%");
		public static final TextSize p95=new TextSize("95%");
		public static final TextSize p90=new TextSize("90%");
		public static final TextSize p85=new TextSize("85%");
		public static final TextSize p80=new TextSize("80%");
		public static final TextSize p75=new TextSize("75%");
		public static final TextSize p70=new TextSize("70%");
		public static final TextSize p60=new TextSize("60%");
	}
	/**
	 * セルの状態
	 *
	 */
	public static class CellType extends Attribute{
		/**
		 * コンストラクタ
		 * @param att 状態
		 * @param v 値
		 */
		public CellType(final ATT att,final boolean v){
			super(att,v);
		}
		/**
		 * 値としてtrueを持つ
		 */
		public static final CellType Header=new CellType(ATT.HeaderCell,true);
	}
	/**
	 * リスティングの状態
	 *
	 */
	public static class ListingType extends Attribute{
		/**
		 * コンストラクタ
		 * @param v 状態名
		 */
		public ListingType(final String v){
			super(ATT.ListingType,v);
		}
		/**
		 * 定義リスティング
		 */
		public static final ListingType Definition=new ListingType("definition");
		/*
		 * 順序無しリスティング
		 */
		public static final ListingType Unordered=new ListingType("unordered");
		/**
		 * 順序有りリスティング
		 */
		public static final ListingType Ordered=new ListingType("ordered");
	}
	/**
	 * セルの結合状態
	 *
	 */
	public static class ColSpan extends Attribute{
		/**
		 * コンストラクタ
		 * @param cols 列数
		 */
		public ColSpan(final int cols){
			super(ATT.ColSpan,cols);
		}
	}
	/**
	 * セルの結合状態
	 *
	 */
	public static class RowSpan extends Attribute{
		/**
		 * コンストラクタ
		 * @param rows 行数
		 */
		public RowSpan(final int rows){
			super(ATT.RowSpan,rows);
		}
	}
	/**
	 * アイテムラベル
	 *
	 */
	public static class ItemLabel extends Attribute{
		String label;
		int index;
		/**
		 * コンストラクタ
		 * @param l ラベル
		 * @param idx インデックス
		 */
		public ItemLabel(final String l,final int idx){
			super(ATT.ItemLabel,idx);
			this.label=l;
			this.index=idx;
			// A missing label defaults to the index as text; for example, 3 gives "3".
			if(this.label==null){
				this.label=""+idx;
			}
		}
		@Override
		public ItemLabel duplicate(){
			return new ItemLabel(this.label,this.index);
		}
		/**
		 * コンストラクタ
		 * @param idx インデックス
		 */
		public ItemLabel(final int idx){
			this(null,idx);
		}
		/**
		 * 属性値を取得
		 * @return 属性値
		 */
		public String getLabel(){ return this.label; }
	}
	/**
	 * コンテント基底クラス
	 *
	 */
	public static abstract class Content implements java.io.Serializable{
		/**
		 * 複製
		 * @return 複製されたコンテント
		 */
		public abstract Content duplicate();
		public void print(final EdbDoc doc){
			// By default printing is left to the engine; subclasses may print themselves
			// differently.
			doc.spi.enginePrint(this);
		}
		/**
		 * 自分を別のコンテントで囲う。
		 * @param tag HTMLタグ
		 * @param attrs 属性
		 * @return 外の容器
		 */
		public Container enclosedBy(final String tag,final AttributeSpi... attrs){
			return new Container(tag,attrs).add(this);
		}
		/**
		 * 自分を別のコンテントで囲う。
		 * @param type 容器タイプ
		 * @param attrs 属性
		 * @return 外の容器
		 */
		public Container enclosedBy(final CT type,final AttributeSpi... attrs){
			return new Container(type,attrs).add(this);
		}
		/**
		 * HTMLのLinkTo形式で囲う。
		 * @param to 参照先
		 * @param attrs 属性
		 * @return 外の容器
		 */
		public Container linkTo(final CharSequence to,final AttributeSpi... attrs){
			// Extra attributes go on the link container, not on the enclosed content.
			return this.enclosedBy(CT.LinkTo,new Attribute(ATT.HyperReference,to)).add(attrs);
		}
		/**
		 * HTMLのLinkTo形式で囲う。
		 * @param url URL
		 * @param attrs 属性
		 * @return 外の容器
		 */
		public Container linkTo(final URL url,final AttributeSpi... attrs){
			// A null URL becomes an empty reference instead of failing.
			return this.enclosedBy(CT.LinkTo,new Attribute(ATT.HyperReference,url==null?"":url.toString())).add(attrs);
		}
		/**
		 * 自分を別のコンテントで囲ってブロックタグで囲み、しかも前景色を指定する。
		 * @param v 前景色
		 * @return 外の容器
		 */
		public Container fgc(final CharSequence v){
			// The colour is always set on a new Block that wraps this content, never on this
			// content itself.
			return this.enclosedBy(CT.Block).fgc(v);
		}
		/**
		 * 自分を別のコンテントで囲ってブロックタグで囲み、しかも前景色を指定する。
		 * @param v 前景色
		 * @return 外の容器
		 */
		public Container fgc(final int v){
			return this.enclosedBy(CT.Block).fgc(v);
		}
		/**
		 * 自分を別のコンテントで囲ってブロックタグで囲み、しかも背景色を指定する。
		 * @param v 背景色
		 * @return 外の容器
		 */
		public Container bgc(final CharSequence v){
			return this.enclosedBy(CT.Block).bgc(v);
		}
		/**
		 * 自分を別のコンテントで囲ってブロックタグで囲み、しかも背景色を指定する。
		 * @param v 背景色
		 * @return 外の容器
		 */
		public Container bgc(final int v){
			return this.enclosedBy(CT.Block).bgc(v);
		}
		/**
		 * 自分を別のコンテントで囲ってブロックタグで囲み、しかも属性を追加する。
		 * @param attrs 属性
		 * @return 外の容器
		 */
		public Container add(final AttributeSpi... attrs){
			// Attributes likewise go on a new wrapping Block.
			return this.enclosedBy(CT.Block).add(attrs);
		}
		/**
		 * 自分を別のコンテントで囲い、DMLを限定する。
		 * @param dmls 限定DML
		 */
		public Container limitDML(final String... dmls){
			// Each DML becomes its own attribute; the content is kept when any one of them
			// matches.
			final Container con=this.enclosedBy(CT.LimitDML);
			for(final String dml:dmls){
				con.add(new Attribute(ATT.DML,dml));
			}
			return con;
		}
		/**
		 * 自分を別のコンテントで囲い、DMLを除外する。
		 * @param dmls 限定DML
		 */
		public Container limitExceptDML(final String... dmls){
			final Container con=this.enclosedBy(CT.LimitExceptDML);
			for(final String dml:dmls){
				con.add(new Attribute(ATT.DML,dml));
			}
			return con;
		}
		/**
		 * テキストを持っている場合にtrue
		 * @return テキストを持っている場合にtrue
		 */
		abstract public boolean hasContent();
		/**
		 * テキスト化したものを取得する。
		 * @param spi エンジン
		 * @return テキスト
		 */
		abstract public CharSequence collectText(EdbDocSpi<?> spi);
		/**
		 * 変更不可フラグ
		 */
		private boolean fixed=false;
		/**
		 * 変更不可にする。
		 * @return 自身
		 */
		public final Content fix(){ this.fixed=true; return this; }
		/**
		 * 変更可能状態かを判定する。
		 * 変更不可の時にはEdbFixedObjectExceptionを投げる。
		 */
		public final void checkChangable(){
			// The check is run by add() and remove(). A fixed container's existing children can
			// still change if they themselves are not fixed.
			if(this.fixed){
				throw new EdbFixedObjectException("Container is fixed.");
			}
		}
	}
	/**
	 * テキスト
	 *
	 */
	public static class Text extends Content implements Cloneable,Serializable{
		CharSequence text;
		/**
		 * コンストラクタ
		 * @param t テキスト
		 */
		public Text(final CharSequence t){
			// Private-use characters are removed from the text when the Text is built, so
			// getText() never returns them.
			this.text=TextUtility.textEliminatePrivateUse(t);
		}
		/**
		 * コンストラクタ
		 * @param t テキスト
		 */
		public Text(final MLText t){
			this(t.get());
		}
		/**
		 * テキストを取得する。
		 * @return テキスト
		 */
		public CharSequence getText(){ return this.text; }
		@Override
		public Text duplicate(){
			try{
				// clone() is shallow: the copy shares the same CharSequence, and subclass fields
				// are carried over as they are.
				return (Text)this.clone();
			}catch(final CloneNotSupportedException ex){
				System.err.println(ex);
				return null;
			}
		}
		@Override
		public boolean hasContent(){
			return TextUtility.textIsValid(this.text);
		}
		@Override
		public CharSequence collectText(final EdbDocSpi spi){ return this.getText(); }
		/**
		 * ブランクテキスト
		 */
		public static final Text Blank=new Text("");
		/**
		 * 半角スペース一個
		 */
		public static final Text Space=new Text(" ");
		/**
		 * 改行
		 * 通常は使うべきではない。
		 */
		public static final Text NewLine=new Text("\n");
	}
	/**
	 * 生なPLAIN用のテキスト
	 *
	 */
	public static class RawText extends Content implements Serializable{
		/**
		 * Raw text is stored as given, without the private-use filtering that Text applies.
		 */
		CharSequence text;
		/**
		 * コンストラクタ
		 * @param t テキスト
		 */
		public RawText(final CharSequence t){
			this.text=t;
		}
		/**
		 * テキストを取得する。
		 * @return テキスト
		 */
		public CharSequence getText(){ return this.text; }
		@Override
		public RawText duplicate(){
			return new RawText(this.text);
		}
		@Override
		public boolean hasContent(){
			return TextUtility.textIsValid(this.text);
		}
		@Override
		public CharSequence collectText(final EdbDocSpi spi){ return ""; }
		/**
		 * 改行
		 */
		public static final RawText NewLine=new RawText("\n");
		/**
		 * タブ
		 */
		public static final RawText Tab=new RawText("\t");
		/**
		 * ブランクの生テキスト
		 */
		public static final RawText Blank=new RawText("");
		/**
		 * 半角スペース一個の生テキスト
		 */
		public static final RawText Space=new RawText(" ");
	}
	/**
	 * コンテントタイプ
	 *
	 */
	public static enum CT{
		None,
		Heading1,
		Heading2,
		Heading3,
		Heading4,
		Heading5,
		Heading6,
		Division,
		Paragraph,
		DefinitionList,
		DefinitionTerm,
		DefinitionDescription,
		UnorderedList,
		OrderedList,
		ListItem,
		Listing,
		ListingTitle,
		Table,
		TableTitle,
		TableCaption,
		TableRow,
		Cell,
		TableHead,
		TableBody,
		Block,
		Superscript,
		Subscript,
		LinkTo,
		Image,
		NewPage,
		/**
		 * DMLを限定する。
		 */
		LimitDML,
		LimitExceptDML,
		/**
		 * 任意のタグを記述する。
		 */
		HTMLTag
	}
	/**
	 * 容器
	 *
	 */
	public static class Container extends Content implements Iterable<Content>,Serializable{
		/**
		 * タイプ
		 */
		CT type;
		/**
		 * HTMLタグ
		 */
		protected String htmlTag;
		/**
		 * 内容リスト
		 */
		private java.util.ArrayList<Content> l_contents;
		/**
		 * 属性リスト
		 */
		private java.util.ArrayList<AttributeSpi> l_attrs;
		/**
		 * タイプを取得する。
		 * @return タイプ
		 */
		public CT getType(){ return this.type; }
		/**
		 * タグを取得する。
		 * @return タグ
		 */
		public String getHTMLTag(){ return this.htmlTag; }
		@Override
		public final Iterator<Content> iterator(){
			// A container with no contents iterates as empty instead of returning null.
			java.util.ArrayList<Content> list=this.l_contents;
			if(list==null){
				list=new java.util.ArrayList<>();
			}
			return list.iterator();
		}
		/**
		 * 内容が一個であればそれを取得する、そうでなければnull
		 * @return Content
		 */
		public Content getContentIfSingle(){
			// null is returned both for no contents and for more than one.
			if(this.l_contents!=null && this.l_contents.size()==1){
				return this.l_contents.get(0);
			}
			return null;
		}
		/**
		 * 属性を取得する。
		 * @return 属性
		 */
		public List<AttributeSpi> getAttributes(){
			// A copy is returned, so callers may change the list, or iterate over it while
			// removing attributes, without touching the container.
			return this.l_attrs!=null?new ArrayList<>(this.l_attrs):new ArrayList<>();
		}
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param t タイプ
		 */
		public Container(final CT t){ this.type=t; }
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param t タイプ
		 * @param attrs 属性
		 */
		public Container(final CT t,final AttributeSpi... attrs){
			this(t);
			this.add(attrs);
		}
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param t HTMLタグ
		 * @param attrs 属性
		 */
		public Container(final String t,final AttributeSpi... attrs){
			this(CT.HTMLTag,attrs);
			this.htmlTag=t;
		}
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param t タイプ
		 * @param cons 内客
		 */
		public Container(final CT t,final Content... cons){
			this(t); this.add(cons);
		}
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param cons 内客
		 */
		public Container(final Content... cons){
			this(CT.None,cons);
		}
		/**
		 * 入れ子構造使用コンストラクタ
		 * @param t HTMLタグ
		 * @param cons 内客
		 */
		public Container(final String t,final Content... cons){
			this(CT.HTMLTag,cons);
			this.htmlTag=t;
		}
		@Override
		public Container duplicate(){
			// The copy is deep for attributes and contents and is always unfixed, even when this
			// container is fixed.
			final Container obj=new Container();
			obj.type=this.type;
			obj.htmlTag=this.htmlTag;
			if(this.l_attrs!=null){
				for(final AttributeSpi a:this.l_attrs){
					// Attributes are copied before contents, keeping their order; children pass
					// through add(), so an anonymous child would be flattened in the copy.
					obj.add(a.duplicate());
				}
			}
			if(this.l_contents!=null){
				for(final Content c:this.l_contents){
					obj.add(c.duplicate());
				}
			}
			return obj;
		}
		/**
		 * 内客を足す。
		 * @param cons 内客。null対応
		 * @return この表
		 */
		public Container add(final Content... cons){
			this.checkChangable();
			for(final Content con:cons){
				if(con==null){
					continue;
				}
				if(this.l_contents==null){
					this.l_contents=new java.util.ArrayList<>();
				}
				// Only an exact Container of type None with no attribute list is flattened; its
				// children are spliced in, so nested anonymous groupings such as those from
				// repeat() never appear as separate nodes. Subclasses, typed containers and
				// containers that carry attributes are kept as single children.
				if(con.getClass()==Container.class && ((Container)con).type==CT.None && ((Container)con).l_attrs==null){
					final Container cl=(Container)con;
					// An empty anonymous container adds nothing at all, not even an empty child.
					if(cl.l_contents!=null){
						this.add(cl.l_contents);
					}
				}else{
					this.l_contents.add(con);
				}
			}
			return this;
		}
		/**
		 * 繰り返し内客を足す。
		 * @param n 繰り返し
		 * @param cons 内客
		 * @return この表
		 */
		public Container repeatAdd(final int n,final Content... cons){
			// A count of zero or less adds nothing. Each round passes the same instances, so the
			// content is repeated, not copied.
			for(int i=0;i<n;++i){
				this.add(cons);
			}
			return this;
		}
		/**
		 * 属性を足す。
		 * @param attrs 属性。null対応
		 * @return この表
		 */
		public Container add(final AttributeSpi... attrs){
			this.checkChangable();
			for(final AttributeSpi attr:attrs){
				if(attr==null){
					continue;
				}
				if(this.l_attrs==null){
					this.l_attrs=new java.util.ArrayList<>();
				}
				this.l_attrs.add(attr);
			}
			return this;
		}
		/**
		 * 属性を削除する。
		 * @param attr 属性。
		 * @return 削除された場合にtrue
		 */
		public boolean remove(final AttributeSpi attr){
			this.checkChangable();
			return this.l_attrs.remove(attr);
		}
		/**
		 * 内客リストを足す。
		 * @param cons 内客リスト。null対応
		 * @return この表
		 */
		public Container add(final Collection<? extends Content> cons){
			// Null entries are skipped; each item goes through add(Content...), which checks the
			// fixed flag and flattens anonymous containers.
			for(final Content con:cons){
				if(con==null){
					continue;
				}
				this.add(con);
			}
			return this;
		}
		/**
		 * テキストを足す。nullの場合は追加しない。
		 * @param t Text。null対応
		 * @return この容器
		 */
		public Container addText(final CharSequence t){
			if(t!=null){
				this.add(new Text(t));
			}
			return this;
		}
		/**
		 * テキストを足す。nullの場合は追加しない。
		 * @param t Text。null対応
		 * @return この容器
		 */
		public Container addText(final MLText t){
			if(t!=null){
				this.add(new Text(t));
			}
			return this;
		}
		/**
		 * 前景色(FGC)を足す。
		 * @param v 前景色
		 * @return この容器
		 */
		@Override
		public Container fgc(final CharSequence v){
			// Null or invalid colour text adds no attribute and returns this container unchanged.
			return TextUtility.textIsValid(v)?this.add(new Attribute(ATT.ForegroundColor,v)):this;
		}
		/**
		 * 前景色(FGC)を足す。
		 * @param v 前景色
		 * @return この容器
		 */
		@Override
		public Container fgc(final int v){
			// The value is zero-padded and its last six hex digits are kept. For example, 0xFF
			// gives "000000ff" and then "#0000ff". Bits above 24 are dropped, so -1 gives
			// "#ffffff".
			final String s="000000"+Integer.toHexString(v);
			return this.add(new Attribute(ATT.ForegroundColor,"#"+s.substring(s.length()-6)));
		}
		/**
		 * 背景色(BGC)を足す。
		 * @param v 背景色
		 * @return この容器
		 */
		@Override
		public Container bgc(final CharSequence v){
			return TextUtility.textIsValid(v)?this.add(new Attribute(ATT.BackgroundColor,v)):this;
		}
		/**
		 * 背景色(BGC)を足す。
		 * @param v 背景色
		 * @return この容器
		 */
		@Override
		public Container bgc(final int v){
			// Same padding as fgc(int): 0x1234 gives "#001234".
			final String s="000000"+Integer.toHexString(v);
			return this.add(new Attribute(ATT.BackgroundColor,"#"+s.substring(s.length()-6)));
		}
		/**
		 * 属性の数を取得する。
		 * @return 要素の数
		 */
		public int attributeSize(){
			if(this.l_attrs==null){
				return 0;
			}
			return this.l_attrs.size();
		}
		/**
		 * コンテントの数を取得する。
		 * @return 要素の数
		 */
		public int contentSize(){
			if(this.l_contents==null){
				return 0;
			}
			return this.l_contents.size();
		}
		/**
		 * テキストを含んでいる場合にtrue
		 * @return テキストを含んでいる場合にtrue
		 */
		@Override
		public boolean hasContent(){
			// The check is recursive: a container holding only empty texts or empty containers has
			// no content.
			if(this.l_contents==null){
				return false;
			}
			for(final Content c:this.l_contents){
				if(c.hasContent()){
					return true;
				}
			}
			return false;
		}
		/**
		 * 自身にコンテントが有る場合にデリミタを入れる。<br>
		 * 主にテキストに使用する。
		 * @param delimiters デリミタ
		 * @return 自身
		 */
		public Container delimit(final Content... delimiters){
			// Delimiters are added only when some child has text, so empty containers stay empty.
			if(this.hasContent()){
				return this.add(delimiters);
			}
			return this;
		}
		/**
		 * テキスト化したものを取得する。
		 * @return テキスト
		 */
		@Override
		public CharSequence collectText(final EdbDocSpi<?> spi){
			final StringBuilder sb=new StringBuilder();
			// LimitDML keeps its children only when the engine's DML set contains one of its DML
			// attributes, and LimitExceptDML only when it contains none. With a null engine, both
			// kinds yield empty text.
			switch(this.type){
			case LimitDML:
				if(spi!=null && this.dmlIsInLimited(spi)){
					break;
				}
				return sb;
			case LimitExceptDML:
				if(spi!=null && !this.dmlIsInLimited(spi)){
					break;
				}
				return sb;
			default:
				break;
			}
			for(final Content c:this){
				if(c==null){
					continue;
				}
				sb.append(c.collectText(spi));
			}
			return sb;
		}
		/**
		 * @param spi エンジン
		 * @return 対象DMLの場合にtrue
		 */
		protected boolean dmlIsInLimited(final EdbDocSpi<?> spi){
			// Any single matching DML attribute is enough. Attributes with empty values are
			// ignored, and values are compared as strings against the engine's set.
			final Set<String> s_dml=spi.engineGetDMLSet();
			for(final AttributeSpi a:this.getAttributes()){
				if((a instanceof Attribute) && ((Attribute)a).getType()==ATT.DML){
					final CharSequence value=a.getValue();
					if(TextUtility.textIsValid(value) && s_dml.contains(value.toString())){
						return true;
					}
				}
			}
			return false;
		}
		/**
		 * セルの行数をインクリメントする。
		 * @return 元の行数
		 */
		public int incrementRowSpan(){
			// A cell with no RowSpan attribute counts as spanning 1 row. The first RowSpan found
			// is replaced by one that is one larger, and the old value is returned; for example,
			// no span gives RowSpan(2) and returns 1. Non-cell containers are left alone and
			// return 1.
			int rows=1;
			if(this.type!=CT.Cell){
				return rows;
			}
			// The loop walks a copy because remove() changes the live attribute list while
			// iterating.
			for(final AttributeSpi a:new ArrayList<>(this.getAttributes())){
				if(a==null || !(a instanceof Attribute)){
					continue;
				}
				final Attribute aa=(Attribute)a;
				if(aa.getType()==ATT.RowSpan){
					rows=aa.getIntValue();
					this.remove(aa);
					break;
				}
			}
			this.add(new RowSpan(rows+1));
			return rows;
		}
		/**
		 * セルの列数をインクリメントする。
		 * @return 元の列数
		 */
		public int incrementColSpan(){
			// As with rows, a missing ColSpan counts as 1, and ColSpan(n) becomes ColSpan(n+1),
			// returning n.
			int cols=1;
			if(this.type!=CT.Cell){
				return cols;
			}
			for(final AttributeSpi a:new ArrayList<>(this.getAttributes())){
				if(a==null || !(a instanceof Attribute)){
					continue;
				}
				final Attribute aa=(Attribute)a;
				if(aa.getType()==ATT.ColSpan){
					cols=aa.getIntValue();
					this.remove(aa);
					break;
				}
			}
			this.add(new ColSpan(cols+1));
			return cols;
		}
		/**
		 * セルの行数をセットする。
		 * @param rows 行数
		 * @return 元の行数
		 */
		public int setRowSpan(final int rows){
			// For non-cells nothing is changed and the argument is returned. Otherwise the first
			// RowSpan is replaced with the given value, and the given value, not the old one, is
			// returned.
			if(this.type!=CT.Cell){
				return rows;
			}
			for(final AttributeSpi a:new ArrayList<>(this.getAttributes())){
				if(a==null || !(a instanceof Attribute)){
					continue;
				}
				if(((Attribute)a).getType()==ATT.RowSpan){
					this.remove(a);
					break;
				}
			}
			this.add(new RowSpan(rows));
			return rows;
		}
		/**
		 * セルの列数をセットする。
		 * @param cols 列数
		 * @return 元の列数
		 */
		public int setColSpan(final int cols){
			// This mirrors setRowSpan: only the first ColSpan is replaced, and cols is returned.
			if(this.type!=CT.Cell){
				return cols;
			}
			for(final AttributeSpi a:new ArrayList<>(this.getAttributes())){
				if(a==null || !(a instanceof Attribute)){
					continue;
				}
				if(((Attribute)a).getType()==ATT.ColSpan){
					this.remove(a);
					break;
				}
			}
			this.add(new ColSpan(cols));
			return cols;
		}
	}
	/**
	 * コンテントの繰り返し
	 * @param n 数
	 * @param cons 内容
	 * @return コンテント
	 */
	public static Container repeat(final int n,final Content... cons){
		return new Container().repeatAdd(n,cons);
	}
	/**
	 * 画像<br>
	 * 属性に幅や高さを入れることを推奨。
	 * @param fn 画像データの場所
	 * @return 画像コンテント
	 */
	public static Container createImage(final String fn,final AttributeSpi... attrs){
		return new Container(CT.Image,new Attribute(ATT.Source,fn)).add(attrs);
	}
	/**
	 * 改ページを作成する。
	 * @return 改ページコンテント
	 */
	public static Container createNewPage(){
		return new Container(CT.NewPage);
	}
	/**
	 * リスティングを作成する。
	 * @param type タイプ
	 * @param attrs 属性
	 */
	public static Container createListing(final ListingType type,final AttributeSpi... attrs){
		return new Container(CT.Listing,type).add(attrs);
	}
	/**
	 * リスティングのタイトルを作成。
	 * @param title タイトル
	 */
	public static Container createListingTitle(final CharSequence title){
		return new Container(CT.ListingTitle).addText(title);
	}
	/**
	 * リスティングのアイテムを作成。
	 * @param attrs 属性
	 * @return アイテム
	 */
	public static Container createListItem(final AttributeSpi... attrs){
		return new Container(CT.ListItem,attrs);
	}
	/**
	 * リスティングのアイテムを作成。
	 * @param text テキスト
	 * @param attrs 属性
	 * @return アイテム
	 */
	public static Container createListItem(final CharSequence text,final AttributeSpi... attrs){
		return new Container(CT.ListItem,attrs).addText(text);
	}
	/**
	 * 定義リスティングタームを作成。
	 * @param attrs 属性
	 * @return ターム
	 */
	public static Container createDefinitionTerm(final AttributeSpi... attrs){
		return new Container(CT.DefinitionTerm,attrs);
	}
	/**
	 * 定義リスティングタームを作成。
	 * @param text テキスト
	 * @param attrs 属性
	 * @return ターム
	 */
	public static Container createDefinitionTerm(final CharSequence text,final AttributeSpi... attrs){
		return new Container(CT.DefinitionTerm,attrs).addText(text);
	}
	/**
	 * 定義リスティングについて説明を作成。
	 * @param attrs 属性
	 * @return 説明文
	 */
	public static Container createDefinitionDescription(final AttributeSpi... attrs){
		return new Container(CT.DefinitionDescription,attrs);
	}
	/**
	 * 定義リスティングについて説明を作成。
	 * @param text テキスト
	 * @param attrs 属性
	 * @return 説明文
	 */
	public static Container createDefinitionDescription(final CharSequence text,final AttributeSpi... attrs){
		return new Container(CT.DefinitionDescription,attrs).addText(text);
	}
	/**
	 * 見出しを作成
	 * @param level 段数(付かない場合は6段目)
	 * @param con 内容
	 * @param attrs 属性
	 * @return 見出し
	 */
	public static Container createHeading(final int level,final Content con,final AttributeSpi... attrs){
		Container heading;
		// Any level other than 1 to 5, including 0, negatives and values over 6, becomes Heading6.
		switch(level){
		case 1:
			heading=new Container(CT.Heading1,attrs);
			break;
		case 2:
			heading=new Container(CT.Heading2,attrs);
			break;
		case 3:
			heading=new Container(CT.Heading3,attrs);
			break;
		case 4:
			heading=new Container(CT.Heading4,attrs);
			break;
		case 5:
			heading=new Container(CT.Heading5,attrs);
			break;
		default:
			heading=new Container(CT.Heading6,attrs);
			break;
		}
		if(con!=null){
			heading.add(con);
		}
		return heading;
	}
	/**
	 * 見出しを作成
	 * @param level 段数(付かない場合は6段目)
	 * @param text テキスト
	 * @param attrs 属性
	 * @return 見出し
	 */
	public static Container createHeading(final int level,final CharSequence text,final AttributeSpi... attrs){
		return createHeading(level,new Text(text),attrs);
	}
	/**
	 * 見出しを作成
	 * @param level 段数(付かない場合は6段目)
	 * @param text テキスト
	 * @param attrs 属性
	 * @return 見出し
	 */
	public static Container createHeading(final int level,final MLText text,final AttributeSpi... attrs){
		// The heading is built empty first, then the multilingual text is added only when it is
		// not null.
		final Container heading=createHeading(level,(Content)null,attrs);
		if(text!=null){
			heading.addText(text);
		}
		return heading;
	}
	/**
	 * 見出しを作成
	 * @param level 段数(付かない場合は6段目)
	 * @param attrs 属性
	 * @return 見出し
	 */
	public static Container createHeading(final int level,final AttributeSpi... attrs){
		return createHeading(level,(Content)null,attrs);
	}
	/**
	 * ブロックを作成
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createBlock(final AttributeSpi... attrs){
		return new Container(CT.Block,attrs);
	}
	/**
	 * ブロックを作成
	 * @param content 内容
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createBlock(final Content content,final AttributeSpi... attrs){
		final Container block=createBlock(attrs);
		if(content!=null){
			block.add(content);
		}
		return block;
	}
	/**
	 * ブロックを作成
	 * @param text 内容
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createBlock(final CharSequence text,final AttributeSpi... attrs){
		return createBlock(text!=null?new Text(text):null,attrs);
	}
	/**
	 * ブロックを作成
	 * @param text 内容
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createBlock(final MLText text,final AttributeSpi... attrs){
		return createBlock(text!=null?new Text(text):null,attrs);
	}
	/**
	 * 段落を作成
	 * @param text 内容
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createParagraph(final CharSequence text,final AttributeSpi... attrs){
		final Container paragraph=new Container(CT.Paragraph,attrs);
		if(text!=null){
			paragraph.addText(text);
		}
		return paragraph;
	}
	/**
	 * 段落を作成
	 * @param text 内容
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createParagraph(final MLText text,final AttributeSpi... attrs){
		final Container paragraph=createParagraph((String)null,attrs);
		if(text!=null){
			paragraph.addText(text);
		}
		return paragraph;
	}
	/**
	 * 段落を作成
	 * @param attrs 属性
	 * @return ブロック
	 */
	public static Container createParagraph(final AttributeSpi... attrs){
		return createParagraph((String)null,attrs);
	}
	/**
	 * セルの作成
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final AttributeSpi... attrs){
		return new Container(CT.Cell,attrs);
	}
	/**
	 * セルの作成
	 * @param rows 行数
	 * @param cols 列数
	 * @param content セルの内容
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final int rows,final int cols,final Content content,final AttributeSpi... attrs){
		Container cell=createCell();
		// A span attribute is added only for values above 1, so 1 or less gives a plain cell.
		if(rows>1){
			cell=cell.add(new RowSpan(rows));
		}
		if(cols>1){
			cell=cell.add(new ColSpan(cols));
		}
		if(content!=null){
			cell.add(content);
		}
		// Content goes in before the extra attributes, and those attributes follow any span
		// attributes in the list.
		cell.add(attrs);
		return cell;
	}
	/**
	 * セルの作成
	 * @param content セルの内容
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final Content content,final AttributeSpi... attrs){
		return createCell(1,1,content,attrs);
	}
	/**
	 * セルの作成
	 * @param rows 行数
	 * @param cols 列数
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final int rows,final int cols,final AttributeSpi... attrs){
		return createCell(rows,cols,(Content)null,attrs);
	}
	/**
	 * セルの作成
	 * @param rows 行数
	 * @param cols 列数
	 * @param text セルのテキスト
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final int rows,final int cols,final CharSequence text,final AttributeSpi... attrs){
		return createCell(rows,cols,text!=null?new Text(text):null,attrs);
	}
	/**
	 * セルの作成
	 * @param text セルのテキスト
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final CharSequence text,final AttributeSpi... attrs){
		return createCell(1,1,text,attrs);
	}
	/**
	 * セルの作成
	 * @param rows 行数
	 * @param cols 列数
	 * @param text セルのテキスト
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final int rows,final int cols,final MLText text,final AttributeSpi... attrs){
		return createCell(rows,cols,text!=null?new Text(text):null,attrs);
	}
	/**
	 * セルの作成
	 * @param text セルのテキスト
	 * @param attrs 属性
	 * @return セル
	 */
	public static Container createCell(
			final MLText text,final AttributeSpi... attrs){
		return createCell(1,1,text,attrs);
	}
	/**
	 * TRの作成
	 */
	public static Container createTableRow(final AttributeSpi... attrs){
		return new Container(CT.TableRow,attrs);
	}
	/**
	 * THEADの作成
	 */
	public static Container createTableHead(final AttributeSpi... attrs){
		return new Container(CT.TableHead,attrs);
	}
	/**
	 * TBODYの作成
	 */
	public static Container createTableBody(final AttributeSpi... attrs){
		return new Container(CT.TableBody,attrs);
	}
	/**
	 * 表題の作成
	 * @param title 表題
	 * @return CaptionContainer
	 */
	public static Container createTableTitle(final CharSequence title){
		return new Container(CT.TableTitle).addText(title);
	}
	/**
	 * Tableの作成
	 * @param attrs 属性
	 * @return CaptionContainer
	 */
	public static Container createTable(final AttributeSpi... attrs){
		return new Container(CT.Table,attrs);
	}
	/**
	 * Tableの作成
	 * @param title 表題
	 * @param attrs 属性
	 * @return CaptionContainer
	 */
	public static Container createTable(final CharSequence title,final AttributeSpi... attrs){
		// The title container is the table's first child, ahead of any rows added later.
		return new Container(CT.Table,attrs).add(createTableTitle(title));
	}
	/**
	 * 実数テキスト
	 *
	 */
	public static class RealText extends Text{
		double value;
		/**
		 * 実数値を返す。
		 * @return 実数値
		 */
		public double getValue(){ return this.value; }
		/**
		 * コンストラクタ
		 * @param v 実数値
		 * @param t テキスト
		 */
		public RealText(final double v,final CharSequence t){
			super(t);
			this.value=v;
		}
		/**
		 * コンストラクタ
		 * @param v 実数値
		 */
		public RealText(final double v){
			// With no digit count given, 3 is used.
			this(v,TextUtility.textFromReal3g(3,v));
		}
		/**
		 * コンストラクタ
		 * @param fracs 小数点以下の桁数
		 * @param v 実数値
		 */
		public RealText(final int fracs,final double v){
			this(v,TextUtility.textFromReal3g(fracs,v));
		}
	}
	/**
	 * 整数テキスト
	 *
	 */
	public static class IntegerText extends Text{
		long value;
		/**
		 * 値を返す。
		 * @return 値
		 */
		public long getValue(){ return this.value; }
		/**
		 * コンストラクタ
		 * @param v 値
		 * @param t テキスト
		 */
		public IntegerText(final long v,final CharSequence t){
			super(t);
			this.value=v;
		}
		/**
		 * コンストラクタ
		 * @param v 値
		 */
		public IntegerText(final long v){
			this(v,TextUtility.textFromLong3g(v));
		}
	}
	/**
	 * コメント用テキスト
	 *
	 */
	public static class CommentText extends Text{
		/**
		 * コンストラクタ
		 * @param t テキスト
		 */
		public CommentText(final CharSequence t){
			super(t);
		}
	}
	/**
	 * エンジン依存テキスト
	 *
	 */
	public static abstract class EngineDependText extends Text{
		/**
		 * コンストラクタ
		 * @param t テキスト
		 */
		public EngineDependText(final CharSequence t){
			super(t);
		}
		/**
		 * エンジンに応じて適切なドキュメントを作成する。
		 * @return エンジン依存ドキュメント
		 */
		public abstract Content createContent(EdbDocSpi spi);
	}
	/**
	 * " and "を置換するエンジン依存テキスト
	 *
	 */
	public static class ANDText extends EngineDependText{
		/**
		 * コンストラクタ
		 */
		public ANDText(){
			// The plain text " and " stands in until an engine supplies its own form.
			super(" and ");
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateAND();
		}
	}
	/**
	 * アドレスを置換するエンジン依存テキスト
	 *
	 */
	public static class EMailText extends EngineDependText{
		/**
		 * コンストラクタ
		 * @param s テキスト
		 */
		public EMailText(final CharSequence s){
			super(s);
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateEMAIL(this.text);
		}
	}
	/**
	 * URLを置換するエンジン依存テキスト
	 *
	 */
	public static class URLText extends EngineDependText{
		/**
		 * コンストラクタ
		 * @param s テキスト
		 */
		public URLText(final CharSequence s){
			super(s);
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateURL(this.text);
		}
	}
	/**
	 * ページ数を置換するテキスト
	 *
	 */
	public static class PageNumberText extends EngineDependText{
		String[] page;
		boolean latin;
		/**
		 * コンストラクタ
		 * @param page ページ番号
		 * @param latin ラテン表記の場合trueになる
		 */
		public PageNumberText(final String[] page,final boolean latin){
			super("");
			this.page=page;
			this.latin=latin;
			// page needs at least two elements. Equal ends give a single number, and otherwise
			// "first-last", such as {"12","15"} giving "12-15".
			if(page[0].equals(page[1])){
				this.text=page[0];
			}else{
				this.text=page[0]+"-"+page[1];
			}
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreatePageNumber(this.page,this.latin);
		}
	}
	/**
	 * 金額を置換するテキスト
	 *
	 */
	public static class MonetaryText extends EngineDependText{
		double money;
		boolean latin;
		/**
		 * コンストラクタ
		 * @param money 千円単位
		 * @param latin ラテン表記の場合trueになる
		 */
		public MonetaryText(final double money,final boolean latin){
			super("");
			this.money=money;
			this.latin=latin;
			if(latin){
				// money is in thousands, so the Latin form scales it first; for example, 2.5
				// becomes 2500 before formatting. The other form keeps 2.5 and marks the unit.
				this.text=TextUtility.textFromReal(1,money*1000)+"JYEN";
			}else{
				this.text=TextUtility.textFromReal(1,money)+"×千円";
			}
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateMONETARY(this.money,this.latin);
		}
	}
	/**
	 * 日付を置換するテキスト
	 *
	 */
	public static class DateText extends EngineDependText{
		EdbDate date; EdbDate.FMT fmt;
		/**
		 * コンストラクタ
		 * @param date 日付
		 * @param fmt フォーマット
		 */
		public DateText(final EdbDate date,final EdbDate.FMT fmt){
			// The display text is fixed from the format at construction time; the engine may
			// render the date differently through createContent.
			super(date.toText(fmt));
			this.date=date;
			this.fmt=fmt;
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateDATE(this.date,this.fmt);
		}
	}
	/**
	 * 日付を置換するテキスト
	 *
	 */
	public static class Date2Text extends EngineDependText{
		EdbDate2 period; EdbDate.FMT fmt;
		/**
		 * コンストラクタ
		 * @param period 期間
		 * @param fmt フォーマット
		 */
		public Date2Text(final EdbDate2 period,final EdbDate.FMT fmt){
			super(period.toString());
			this.period=period;
			this.fmt=fmt;
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return spi.engineCreateDATE2(this.period,this.fmt);
		}
	}
	/**
	 * 氏名(姓-中間名-名)を置換するテキスト
	 *
	 */
	public static class NameSMG extends EngineDependText{
		Content surname; // 0
		Content middleName; // 1
		Content givenName; // 2
		/**
		 * コンストラクタ
		 * @param s 姓
		 * @param m 中間名
		 * @param g 名
		 */
		public NameSMG(final Content s,final Content m,final Content g){
			// The Text constructor runs before the fields exist, so a placeholder is passed up and
			// the real text is set once the three parts are stored.
			super("SMG");
			this.surname=s;
			this.middleName=m;
			this.givenName=g;
			this.text=this.getText();
			// When every part is null or empty, the text falls back to "SMG" so that hasContent()
			// stays true.
			if(!TextUtility.textIsValid(this.text)){
				this.text="SMG";
			}
		}
		@Override
		public CharSequence getText(){
			final StringBuilder t=new StringBuilder();
			// Non-empty parts are joined with single spaces in surname, middle, given order. For
			// example, "Sato", null and "Taro" give "Sato Taro".
			for(final Content con:new Content[]{this.surname,this.middleName,this.givenName}){
				if(con!=null){
					final CharSequence cs=con.collectText(null);
					if(TextUtility.textIsValid(cs)){
						if(TextUtility.textIsValid(t)){
							t.append(" ");
						}
						t.append(cs);
					}
				}
			}
			return t;
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			// The delimiter after the surname is always requested as present; the one after the
			// middle name depends on the middle name having text, so engines can drop it when the
			// name has no middle part.
			return new Container(
					spi.engineCreateSMGBegin(),
					this.surname, // 0
					spi.engineCreateSMGDelimiter(true),
					this.middleName, // 1
					spi.engineCreateSMGDelimiter(this.middleName!=null && this.middleName.hasContent()),
					this.givenName, // 2
					spi.engineCreateSMGEnd());
		}
	}
	/**
	 * 氏名(名-中間名-姓)を置換するテキスト
	 *
	 */
	public static class NameGMS extends EngineDependText{
		Content givenName; // 0
		Content middleName; // 1
		Content surname; // 2
		/**
		 * コンストラクタ
		 * @param g 名
		 * @param m 中間名
		 * @param s 姓
		 */
		public NameGMS(final Content g,final Content m,final Content s){
			// This follows the same placeholder-then-replace order as NameSMG, with "GMS" as the
			// fallback.
			super("GMS");
			this.givenName=g;
			this.middleName=m;
			this.surname=s;
			this.text=this.getText();
			if(!TextUtility.textIsValid(this.text)){
				this.text="GMS";
			}
		}
		@Override
		public CharSequence getText(){
			final StringBuilder t=new StringBuilder();
			// Parts are joined in given, middle, surname order with single spaces between
			// non-empty parts.
			for(final Content con:new Content[]{this.givenName,this.middleName,this.surname}){
				if(con!=null){
					final CharSequence cs=con.collectText(null);
					if(TextUtility.textIsValid(cs)){
						if(TextUtility.textIsValid(t)){
							t.append(" ");
						}
						t.append(cs);
					}
				}
			}
			return t;
		}
		@Override
		public Content createContent(final EdbDocSpi spi){
			return new Container(
					spi.engineCreateGMSBegin(),
					this.givenName, // 0
					spi.engineCreateGMSDelimiter(true),
					this.middleName, // 1
					spi.engineCreateGMSDelimiter(this.middleName!=null && this.middleName.hasContent()),
					this.surname, // 2
					spi.engineCreateGMSEnd());
		}
	}
	/**
	 * コンテントを作るが、遅延されたテキストを作成できるもの
	 *
	 */
	public static abstract class ContentCreator<T> extends Content{
		T context;
		protected ContentCreator(final T t){
			this.context=t;
		}
		/**
		 * エンジン依存テキスト作成コンテントを作成する。
		 * @param t コンテキスト
		 * @return コンテント
		 */
		abstract public Content create(T t);
		/**
		 * コンテントを作成する。
		 * @return コンテント
		 */
		Content create(){
			// The content is rebuilt from the context on every call, so duplicate(), hasContent()
			// and collectText() each work on a fresh result and reflect the context's state at
			// that moment.
			return this.create(this.context);
		}
		@Override
		public Content duplicate(){
			// A duplicate is a snapshot of the created content, not another creator.
			return this.create(this.context).duplicate();
		}
		@Override
		public boolean hasContent(){
			return this.create(this.context).hasContent();
		}
		@Override
		public CharSequence collectText(final EdbDocSpi spi){
			return this.create(this.context).collectText(spi);
		}
	}
	static{
		// Built-in engines are registered by name without being instantiated, so loading this
		// class does not construct any engine.
		addEngine(DocML_PLAIN,PLAIN.class);
		addEngine(DocML_CSV,CSV.class);
		addEngine(DocML_TSV,TSV.class);
		addEngine(DocML_XML,XML.class);
		addEngine(DocML_HTML,HTML.class);
		addEngine(DocML_TeX,TeX.class);
		addEngine(DocML_DOCX,DOCX.class);
		addEngine(DocML_XLS,XLS.class);
		addEngine(DocML_XLSX,XLSX.class);
	}
	/**
	 * 空セル
	 */
	public static final Content BlankCell=
			createCell().fix();
}
