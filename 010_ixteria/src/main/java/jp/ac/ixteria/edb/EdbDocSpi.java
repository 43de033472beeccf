/*
 * Base class for document output engines: it walks an EdbDoc content tree and turns each node into
 * calls to overridable engine hooks that a subclass fills in to write a concrete format.
 * enginePrint is the entry point for each node. It pushes the current formatting context, gives
 * the node a copy, folds the node's attributes into that copy, and dispatches through
 * enginePrintContent. printContainerContents compares the copy with the parent on the stack, so
 * style begin/end hooks fire only where a style switches on. Text goes through engineTextPuts,
 * which expands backslash escapes and leaves math mode when the outermost call ends. The
 * engineCreate* factories build locale-specific text for dates, page ranges, money, links and
 * separators.
 */
package jp.ac.ixteria.edb;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * EDB Document Engine - Service Provider Interface.
 */
public abstract class EdbDocSpi< C extends EdbDocSpi.ContentPrinterContext >
{
    /**
     * EDB context and its text helper, set by engineInitialize; both stay null until that call.
     */
    protected EDB edb;
    protected EdbText edbtext;
    /**
     * Destination that the append methods forward to; engineInitialize must run before any output,
     * or append will dereference null.
     */
    private EdbDoc engineDoc;

    /**
     * Math state of the text stream. mathEnter and mathLeave care only whether the state is NONE
     * or not, so switching between IMPL and EXPL never fires a hook.
     */
    public enum MATH
    {
        NONE, IMPL, EXPL
    }

    /**
     * Starts as NONE and is reset to NONE by engineInitialize, so a reused engine does not begin
     * inside math.
     */
    private MATH math = MATH.NONE;

    /**
     * （エンジン用）初期化する
     *
     * @param ec EDBコンテキスト
     * @param doc エンジンデリゲート
     */
    void engineInitialize( final EDB ec, final EdbDoc doc )
    {
        // Sets up shared state before printing and clears the math mode and lastcp left over from
        // an earlier run.
        this.edb = ec;
        this.edbtext = this.edb.edbtext;
        this.engineDoc = doc;
        this.math = MATH.NONE;
        this.lastcp = 0;
    }

    /**
     * （エンジン用）バイナリを書き出す
     *
     * @return engineDoc.append の戻り値
     * @param b バイナリ
     */
    protected final int append( final byte[] b )
    {
        return this.engineDoc.append( b );
    }

    /**
     * （エンジン用）1文字を出力する
     *
     * @return engineDoc.append の戻り値
     * @param cp コードポイント
     */
    protected final int append( final int cp )
    {
        return this.engineDoc.append( cp );
    }

    /**
     * （エンジン用）文字列を書き出す
     *
     * @param s 文字列
     * @return engineDoc.append の戻り値
     */
    protected final int append( final CharSequence s )
    {
        return this.engineDoc.append( s );
    }

    /**
     * （エンジン用）
     *
     * @return 数式モード
     */
    protected final boolean isMath()
    {
        return this.math != MATH.NONE;
    }

    protected final boolean isMathImplicit()
    {
        return this.math == MATH.IMPL;
    }

    protected final boolean isMathExplicit()
    {
        return this.math == MATH.EXPL;
    }

    protected final MATH getMathMode()
    {
        return this.math;
    }

    /**
     * Sets the mode directly, without the engineMathEnter/engineMathLeave hooks that mathEnter and
     * mathLeave call.
     */
    protected final void setMathMode( final MATH m )
    {
        this.math = m;
    }

    /**
     * （エンジン用）数式モードに入る
     *
     * @param m 数式モード
     */
    protected final void mathEnter( final MATH m )
    {
        // The enter hook fires only when going from NONE into math; moving from IMPL to EXPL just
        // changes the mode, so the engine opens math once.
        if ( this.math == MATH.NONE ) {
            this.engineMathEnter();
        }
        this.math = m;
    }

    /**
     * （エンジン用）数式モードから出る
     */
    protected final void mathLeave()
    {

        // Does nothing outside math, so extra calls, such as the one at the end of every outermost
        // engineTextPuts, emit no stray close.
        if ( this.math != MATH.NONE ) {
            this.engineMathLeave();
            this.math = MATH.NONE;
        }
    }

    /**
     * （エンジン用）
     *
     * @return エンジンの DML 名
     */
    public abstract String engineGetDML();

    public Set< String > engineGetDMLSet()
    {
        // Returns a one-element set built from engineGetDML; dmlIsInLimited matches DML attribute
        // values against this set, so an engine answering to several names can override it.
        return new HashSet< >( Arrays.asList( this.engineGetDML() ) );
    }

    /**
     * （エンジン用）
     *
     * @return エンジンのデフォルトのファイル拡張子
     */
    public abstract String engineGetDefaultFileExtension();

    /**
     * （エンジン用）
     */
    protected void engineMathEnter()
    {

    }

    /**
     * （エンジン用）
     */
    protected void engineMathLeave()
    {
    }

    /**
     * （エンジン用）
     *
     * @param cp
     */
    protected abstract void enginePutc( int cp );

    /**
     * （エンジン用）
     *
     * @param s
     */
    protected final void enginePuts( final CharSequence s )
    {
        // Invalid or empty text writes nothing. The rest goes out one Unicode code point at a
        // time, so a surrogate pair reaches enginePutc as a single value.
        if ( !TextUtility.textIsValid( s ) ) {
            return;
        }
        s.codePoints().forEachOrdered( this::enginePutc );
    }

    /**
     *
     * @param cp コードポイント
     */
    protected abstract void engineTextPutc( int cp );

    /**
     * エスケープ列を処理する
     */
    protected abstract void engineTextParse( int pos, CharSequence s );

    /**
     * engineTextPuts のネスト深さ
     */
    private int insideText = 0;
    /**
     * Column count given to engineTableBegin and the running cell position in the current row; the
     * cell-end hook increments the position and the row-end hook resets it.
     */
    protected int numberOfTableColumns;
    protected int tableColumnIndex;

    /**
     * （エンジン用）
     *
     * @param s 文字列
     */
    protected final void engineTextPuts( final CharSequence s )
    {

        // Empty or invalid text returns before the depth counter changes, so it cannot affect math
        // closing.
        if ( !TextUtility.textIsValid( s ) ) {
            return;
        }

        this.insideText++;
        final StringBuilder sb = new StringBuilder( s );
        final int l = sb.length();
        // Walks UTF-16 units, not code points, so engineTextPutc gets each half of a surrogate
        // pair separately, unlike enginePuts.
        for ( int i = 0; i < l; i++ ) {
            final char c = sb.charAt( i );
            // A backslash that is the last character has no escape after it and is printed as is.
            // Otherwise EdbText.parse reads the remainder, and i moves by the count it returns;
            // the loop's own i++ then steps past the backslash. For "\ab" with a return of 1, i
            // goes 0 to 1 to 2.
            if ( c == '\\' && i + 1 < l ) {
                i += EdbText.parse( sb.substring( i + 1 ), this::engineTextParse );
            } else {
                this.engineTextPutc( c );
            }
        }
        this.insideText--;

        // Only the outermost call leaves math, so math that an escape opens stays open for the
        // rest of that text run and is closed at its end.
        if ( this.insideText == 0 ) {
            this.mathLeave();
        }
    }

    /**
     *
     */
    protected final void engineTextPuts3( final CharSequence l, final CharSequence s, final CharSequence t )
    {

        // The prefix and suffix go out raw through enginePuts, with no escape handling; only the
        // middle part is parsed as text.
        this.enginePuts( l );
        this.engineTextPuts( s );
        this.enginePuts( t );
    }

    /**
     * コメント出力
     *
     * @param s コメント
     */
    protected abstract void enginePutComment( CharSequence s );

    /**
     * SMG 形式の開始。
     *
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateSMGBegin()
    {
        // The SMG and GMS begin, delimiter and end defaults produce no markup, except that a
        // delimiter with dmy true becomes a text space; engines override them to add their own
        // separators.
        return EdbDoc.RawText.Blank;
    }

    /**
     * SMG 形式のデリミタ。
     *
     * @param dmy true: 空白を入れる
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateSMGDelimiter( final boolean dmy )
    {
        return dmy ? EdbDoc.Text.Space : EdbDoc.RawText.Blank;
    }

    /**
     * SMG 形式の終了。
     *
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateSMGEnd()
    {
        return EdbDoc.RawText.Blank;
    }

    /**
     * GMS 形式の開始。
     *
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateGMSBegin()
    {
        return EdbDoc.RawText.Blank;
    }

    /**
     * GMS 形式のデリミタ。
     *
     * @param dmy true: 空白を入れる
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateGMSDelimiter( final boolean dmy )
    {
        return dmy ? EdbDoc.Text.Space : EdbDoc.RawText.Blank;
    }

    /**
     * GMS 形式の終了。
     *
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateGMSEnd()
    {
        return EdbDoc.RawText.Blank;
    }

    /**
     * A and B
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateAND()
    {
        // Plain-text joiner with surrounding spaces, returned as escaped Text so the engine
        // escapes it like other text.
        return new EdbDoc.Text( " and " );
    }

    /**
     * 改ページ Page-Breaker
     */
    protected void engineNewPage()
    {
    }

    /**
     * ドキュメント開始
     *
     * @param title タイトル
     */
    protected abstract void enginePutDocumentHeader( CharSequence title );

    /**
     * ドキュメント終了
     */
    protected abstract void enginePutDocumentTrailer();

    /**
     * リスト開始
     *
     * @param ordered 順序つきリスト
     */
    protected abstract void engineListingBegin( boolean ordered );

    /**
     * リスト終了
     *
     * @param ordered 順序つきリスト
     */
    protected abstract void engineListingEnd( boolean ordered );

    /**
     * リスト・タイトル
     *
     * @param name リスト名
     */
    protected void engineListingTitle( final CharSequence name )
    {

    }

    /**
     * リスト項目開始
     *
     * @param label 項目ラベル
     */
    protected abstract void engineListingItemBegin( final CharSequence label );

    /**
     * リスト項目終了
     *
     * @param label 項目ラベル
     */
    protected abstract void engineListingItemEnd( final CharSequence label );

    /**
     * テーブル・ヘッダ内
     */
    protected boolean tableHeader = false;

    /**
     * 段落開始 Paragraph
     */
    protected void engineParagraphBegin()
    {
    }

    /**
     * 段落終了 Paragraph
     */
    protected void engineParagraphEnd()
    {
    }

    /**
     * テーブル開始 TABLE
     *
     * @param columns テーブル列数
     */
    protected void engineTableBegin( final int columns )
    {

        // Every table restarts at column 0. The no-argument form, which enginePrintContent uses,
        // records 0 columns.
        this.numberOfTableColumns = columns;
        this.tableColumnIndex = 0;
    }

    /**
     * テーブル開始 TABLE
     */
    protected void engineTableBegin()
    {
        this.engineTableBegin( 0 );
    }

    /**
     * テーブル終了 /TABLE
     */
    protected void engineTableEnd()
    {
    }

    /**
     * テーブル・ヘッダ開始
     */
    protected void engineTableHeaderBegin()
    {
        this.tableHeader = true;
    }

    /**
     * テーブル・ヘッダ終了
     */
    protected void engineTableHeaderEnd()
    {
        this.tableHeader = false;
    }

    /**
     * テーブル・ボディ開始
     */
    protected void engineTableBodyBegin()
    {
        this.tableHeader = false;
    }

    /**
     * テーブル・ボディ終了
     */
    protected void engineTableBodyEnd()
    {
    }

    /**
     * テーブル・ロー開始
     */
    protected void engineTableRowBegin()
    {
    }

    /**
     * テーブル・ロー終了
     */
    protected void engineTableRowEnd()
    {
        // Together with the increment in engineTableCellEnd, this keeps tableColumnIndex equal to
        // the number of finished cells in the row. For a three-cell row it reads 0, 1 and 2 inside
        // the cells, 3 after the last cell, then 0 again.
        this.tableColumnIndex = 0;
    }

    /**
     * テーブル・セル開始
     */
    protected void engineTableCellBegin()
    {
    }

    /**
     * テーブル・セル終了
     */
    protected void engineTableCellEnd()
    {
        this.tableColumnIndex++;
    }

    /**
     * テーブル・タイトル
     *
     * @param title タイトル
     */
    protected void engineTableTitle( final CharSequence title )
    {
    }

    /**
     * 色変更開始
     *
     * @param fgc RGB
     */
    protected void engineColorBegin( final int fgc )
    {
    }

    /**
     * 色変更終了
     */
    protected void engineColorEnd()
    {
    }

    /**
     * 下線開始
     */
    protected void engineUnderlineBegin()
    {
    }

    /**
     * 下線終了
     */
    protected void engineUnderlineEnd()
    {
    }

    /**
     * 取り消し線開始
     */
    protected void engineLineThroughBegin()
    {
    }

    /**
     * 取り消し線終了
     */
    protected void engineLineThroughEnd()
    {
    }

    /**
     * 太字開始
     */
    protected void engineBoldBegin()
    {
    }

    /**
     * 太字終了
     */
    protected void engineBoldEnd()
    {
    }

    /**
     * 斜体開始
     */
    protected void engineItalicBegin()
    {
    }

    /**
     * 斜体終了
     */
    protected void engineItalicEnd()
    {
    }

    /**
     * メイルリンク
     *
     * @param email メイルアドレス
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateEMAIL( final CharSequence email )
    {
        // Default link factories give just the visible text, escaped like normal text, with no
        // link markup.
        return new EdbDoc.Text( email );
    }

    /**
     * URLリンク
     *
     * @param url
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateURL( final CharSequence url )
    {
        return new EdbDoc.Text( url );
    }

    /**
     * 日付
     *
     * @param d 単独日付
     * @param fmt
     * @return 文字化コンテンツ
     */
    protected EdbDoc.Content engineCreateDATE( final EdbDate d, final EdbDate.FMT fmt )
    {
        return new EdbDoc.Text( d.toText( fmt ) );
    }

    /**
     * 日付
     *
     * @param period 自～至日付
     * @param fmt
     * @return 文字化コンテンツ
     */
    protected EdbDoc.Content engineCreateDATE2( final EdbDate2 period, final EdbDate.FMT fmt )
    {

        // Formats a from-to period in the style of fmt. Callers must handle null, which is
        // returned when neither end is usable or the end sorts before the start.
        final EdbDate f = period.getDateFrom();
        final EdbDate t = period.getDateTo();

        if ( !f.isUsable() && !t.isUsable() ) {
            return null;
        }
        // Ordering is compared through intValue, so equal values fall through to the formatting
        // below.
        if ( t.intValue() < f.intValue() ) {
            return null;
        }

        final int y0 = f.year();
        final int y1 = t.year();
        final int m0 = f.month();
        final int m1 = t.month();
        String s = "";
        switch ( fmt ) {

            case en_Y: {
                // Identical ends print as one date. With different years both are shown, for
                // example 2019 and 2021 give "2019--2021", and an unusable end is dropped from its
                // side.
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.en_Y );
                } else {
                    if ( f.isUsable() ) {
                        s += y0;
                    }
                    if ( y0 != y1 ) {
                        s += "--";
                    }
                    if ( t.isUsable() ) {
                        s += y1;
                    }
                }
                break;
            }

            case en_YM: {
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.en_YM );
                } else {
                    if ( f.isUsable() ) {
                        s += f.toText( y0 != y1 ? EdbDate.FMT.en_YM : EdbDate.FMT.en_M );
                    }
                    s += "--";
                    if ( t.isUsable() ) {
                        s += t.toText( EdbDate.FMT.en_YM );
                    }
                }
                break;
            }

            case en_YMD: {
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.en_YMD );
                } else if ( t.isUsable() ) {
                    if ( f.isUsable() ) {
                        s = f.toText( EdbDate.FMT.en_MD );
                    }
                    s += "--";
                    s += t.toText( m0 != m1 ? EdbDate.FMT.en_MD : EdbDate.FMT.en_D );
                    s += ", " + t.toText( EdbDate.FMT.en_Y );
                } else {
                    s = f.toText( EdbDate.FMT.en_YMD ) + "--";
                }
                break;
            }

            case ja_Y: {
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.ja_Y );
                } else {
                    if ( f.isUsable() ) {
                        s += y0;
                    }
                    if ( y0 == y1 ) {
                        s += "年";
                    } else if ( t.isUsable() ) {
                        s += "〜" + t.toText( EdbDate.FMT.ja_Y );
                    } else {
                        s += "年〜";
                    }
                }
                break;
            }

            case ja_YM: {
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.ja_YM );
                } else {
                    if ( f.isUsable() ) {
                        s += f.toText( EdbDate.FMT.ja_YM );
                    }
                    s += "〜";
                    // The end part is printed in full unless both ends are usable and in the same year.
                    if ( t.isUsable() ) {
                        s += t.toText( y0 != y1 || !f.isUsable() ? EdbDate.FMT.ja_YM : EdbDate.FMT.ja_M );
                    }
                }
                break;
            }

            case ja_YMD: {
                if ( f.equals( t ) ) {
                    s = f.toText( EdbDate.FMT.ja_YMD );
                } else {
                    // Each end part is cut as far as the start allows: the full date when the
                    // years differ or the start is unusable, month-day within a year, and day only
                    // within a month.
                    if ( f.isUsable() ) {
                        s += f.toText( EdbDate.FMT.ja_YMD );
                    }
                    s += "〜";
                    if ( t.isUsable() ) {
                        if ( y0 != y1 || !f.isUsable() ) {
                            s += t.toText( EdbDate.FMT.ja_YMD );
                        } else if ( m0 != m1 ) {
                            s += t.toText( EdbDate.FMT.ja_MD );
                        } else {
                            s += t.toText( EdbDate.FMT.ja_D );
                        }
                    }
                }
                break;
            }

            default: {
                // Any other format falls back to the two dates' toString forms joined by "-".
                s = f.toString() + "-" + t.toString();
                break;
            }
        }

        return new EdbDoc.Text( s );
    }

    /**
     * ページ番号
     *
     * @param page 開始と終了
     * @param latin ラテン
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreatePageNumber( final String[] page, final boolean latin )
    {
        // page needs at least two entries and a non-null first entry. Equal strings give one page,
        // so {"12","12"} gives "12" and {"12","15"} gives "12-15".
        if ( page[ 0 ].equals( page[ 1 ] ) ) {
            return new EdbDoc.Text( page[ 0 ] );
        } else {
            return new EdbDoc.Text( page[ 0 ] + "-" + page[ 1 ] );
        }
    }

    /**
     * 通貨(千円単位)
     *
     * @param money 値
     * @param latin ラテン文字
     * @return コンテンツ
     */
    protected EdbDoc.Content engineCreateMONETARY( final double money, final boolean latin )
    {

        // The amount is in thousands of yen and is always shown with exactly one decimal, using
        // the default locale's number format. Latin output converts to yen, so 12.5 gives
        // "12,500.0JYEN" in an English locale, while other output keeps thousands, so 12.5 gives
        // "12.5×千円".
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits( 1 );
        nf.setMinimumFractionDigits( 1 );

        if ( latin ) {
            return new EdbDoc.Text( nf.format( money * 1000 ) + "JYEN" );
        } else {
            return new EdbDoc.Text( nf.format( money ) + "×千円" );
        }
    }

    /**
     * ContentPrinterContext 作業域。
     */
    public static class ContentPrinterContext implements Cloneable
    {
        public boolean italic;
        public boolean oblique;
        public boolean bold;
        public boolean underline;
        public boolean overline;
        public boolean lineThrough;

        public EdbDoc.ALIGN text_horizontal_align = EdbDoc.ALIGN.LEFT;
        public EdbDoc.ALIGN text_vertical_align = EdbDoc.ALIGN.TOP;
        public EdbDoc.ALIGN table_horizontal_align = EdbDoc.ALIGN.CENTER;
        public EdbDoc.ALIGN cell_horizontal_align = EdbDoc.ALIGN.LEFT;
        public EdbDoc.ALIGN cell_vertical_align = EdbDoc.ALIGN.TOP;
        public String foregroundcolor;
        public String backgroundcolor;
        public String textSize;

        //リスト項目のラベル
        public String itemLabel = "";

        //テーブルの幅
        public double table_width = 100.0;

        //テーブル列幅
        public double[] table_column_widths;

        //セルのスパン
        public int cell_rowspan = 1;
        public int cell_colspan = 1;

        //セルがヘッダ
        public boolean cell_is_header = false;

        //スペシャルな属性リスト
        public List< EdbDoc.Attribute > l_specials;

        /**
         * ContentPrinterContext
         */
        public ContentPrinterContext()
        {
        }

        public ContentPrinterContext duplicate()
        {

            ContentPrinterContext nctxt = null;
            try {
                // Object.clone is a shallow copy of the fields, so it keeps the runtime subclass
                // of the context, and the column-width array stays shared with the parent.
                nctxt = (ContentPrinterContext) this.clone();
            } catch ( final CloneNotSupportedException ex ) {
                System.err.println( ex );
            }

            // 継承しない属性をリセット
            nctxt.cell_colspan = 1;
            nctxt.cell_rowspan = 1;
            nctxt.cell_is_header = false;
            nctxt.l_specials = null;

            return nctxt;
        }

        public void importAttribute( final EdbDoc.Attribute ca )
        {

            switch ( ca.getType() ) {

                // These attribute types are accepted without changing the context. Other code
                // reads them from the container where needed, for example ListingType in
                // decide_listingIsOrdered and DML in dmlIsInLimited.
                case HyperReference:
                case ListingType:
                case Source:
                case NoWrap:
                case DML:
                    break;

                case ForegroundColor:
                    this.foregroundcolor = TextUtility.textToNonNullString( ca.getValue() );

                    break;

                case BackgroundColor:
                    this.backgroundcolor = TextUtility.textToNonNullString( ca.getValue() );
                    break;

                case HeaderCell:
                    this.cell_is_header = true;

                    break;

                case ItemLabel:
                    // The cast assumes every ItemLabel attribute object is an EdbDoc.ItemLabel.
                    this.itemLabel = ( (EdbDoc.ItemLabel) ca ).getLabel();
                    if ( this.itemLabel == null ) {
                        this.itemLabel = "";
                    }
                    break;

                case ColSpan:
                    final int v = ca.getIntValue();
                    // Spans below 1 are ignored and the default of 1 stays, so a zero or negative
                    // value cannot remove a cell.
                    if ( v >= 1 ) {
                        this.cell_colspan = v;
                    }
                    break;

                case RowSpan:
                    final int w = ca.getIntValue();
                    if ( w >= 1 ) {
                        this.cell_rowspan = w;
                    }
                    break;

                case TextWeight:
                    // Values other than "normal" and "bold" leave the inherited weight as it is.
                    switch ( TextUtility.textToNonNullString( ca.getValue() ) ) {
                        case "normal":
                            this.bold = false;
                            break;
                        case "bold":
                            this.bold = true;
                            break;
                        default:
                            break;
                    }
                    break;

                case TextShape:
                    switch ( TextUtility.textToNonNullString( ca.getValue() ) ) {
                        case "normal":
                            this.italic = false;
                            this.oblique = false;
                            break;
                        // "italic" sets italic and leaves any inherited oblique flag; "oblique"
                        // sets both; only "normal" clears them.
                        case "italic":
                            this.italic = true;
                            break;
                        case "oblique":
                            this.italic = true;
                            this.oblique = true;
                            break;
                        default:
                            break;
                    }
                    break;

                case TextDecoration:
                    // Decorations add up as nested attributes are applied, for example underline
                    // and then line-through; only "none" clears all three.
                    switch ( TextUtility.textToNonNullString( ca.getValue() ) ) {
                        case "none":
                            this.lineThrough = false;
                            this.overline = false;
                            this.underline = false;
                            break;
                        case "underline":
                            this.underline = true;
                            break;
                        case "overline":
                            this.overline = true;
                            break;
                        case "line-through":
                            this.lineThrough = true;
                            break;
                        default:
                            break;
                    }
                    break;

                case TextSize:
                    final String size = TextUtility.textToNonNullString( ca.getValue() );
                    // Only percentage sizes such as "120%" are kept; any other value leaves the
                    // inherited size.
                    if ( size.endsWith( "%" ) ) {
                        this.textSize = size;
                    }

                    break;

                case TextAlign:
                    // The align helpers are given the current values, which they receive as the
                    // values to fall back on.
                    this.text_horizontal_align = ca.getHorizontalAlign( this.text_horizontal_align );
                    this.text_vertical_align = ca.getVerticalAlign( this.text_vertical_align );
                    break;

                case CellAlign:
                    this.cell_horizontal_align = ca.getHorizontalAlign( this.cell_horizontal_align );
                    this.cell_vertical_align = ca.getVerticalAlign( this.cell_vertical_align );
                    break;

                case TableWidth:
                    // Both casts assume a TableWidth attribute is an EdbDoc.TableWidth; the width
                    // and column widths replace the inherited ones together.
                    this.table_width = ( (EdbDoc.TableWidth) ca ).getWidth();
                    this.table_column_widths = ( (EdbDoc.TableWidth) ca ).getColumnWidths();
                    break;

                case TableAlign:
                    this.table_horizontal_align = ca.getHorizontalAlign( this.table_horizontal_align );
                    break;

                case Special: {

                    if ( this.l_specials == null ) {
                        this.l_specials = new ArrayList<>();
                    }
                    this.l_specials.add( ca );

                    break;
                }

                default: {
                    // Unknown attribute types are reported on standard error and otherwise
                    // skipped, so printing continues.
                    System.err.println( "ContentPrinter.print: unresolved attribute: " + ca.getType() );
                    break;
                }

            }
        }
    }

    /**
     * Called from enginePrint after a container's attributes are imported, and only when at least
     * one Special attribute was present.
     */
    protected void engineImportSpecialAttributes( final List< EdbDoc.Attribute > l_specials )
    {
    }

    /**
     * Hooks run just before and after each node's content is printed, with the node's context
     * already current and the parent's context on top of the stack.
     */
    protected void enginePreProcessings()
    {
    }

    protected void enginePostProcessings()
    {
    }

    /**
     * ContentPrinterContext生成(overrideしたものを返すように)。
     *
     * @return ContentPrinterContext
     */
    protected C createContext()
    {
        // Unchecked cast: a subclass whose C is a subtype of ContentPrinterContext must override
        // this, or a base instance will be used where C is expected.
        return (C) new EdbDocSpi.ContentPrinterContext();
    }

    /**
     * ContentPrinterContext複製
     *
     * @param ctxt コンテクスト
     * @return 複製
     */
    protected C duplicateContext( final C ctxt )
    {
        // Relies on duplicate returning the same runtime class as ctxt, which the shallow clone in
        // duplicate provides.
        return (C) ctxt.duplicate();
    }

    /**
     * This initializer runs while the base class is being built, before subclass field
     * initializers, so an overriding createContext must not depend on subclass instance fields.
     * The stack holds the contexts of the ancestors of the node being printed.
     */
    protected C current_context = this.createContext();
    protected Stack< C > context_stack = new Stack<>();

    protected void printContainerContents( final EdbDoc.Container con )
    {
        // Requires a context on the stack, which enginePrint pushes before dispatching; calling
        // this outside enginePrint would peek an empty stack and throw EmptyStackException.
        final C prev = this.context_stack.peek();

        // A style hook opens only when this node turns a style on that the parent lacked, so
        // nested bold does not open bold twice.
        if ( !prev.bold && this.current_context.bold ) {
            this.engineBoldBegin();
        }
        if ( !prev.italic && this.current_context.italic ) {
            this.engineItalicBegin();
        }
        if ( !prev.underline && this.current_context.underline ) {
            this.engineUnderlineBegin();
        }
        if ( !prev.lineThrough && this.current_context.lineThrough ) {
            this.engineLineThroughBegin();
        }

        // Color is opened only when this node has a color that differs from the parent's. A child
        // repeating the parent's "red" opens nothing, and the parent's open color stays in force.
        boolean fgcIsChanged = TextUtility.textIsValid( this.current_context.foregroundcolor )
                && ( !TextUtility.textIsValid( prev.foregroundcolor )
                || !prev.foregroundcolor.equals( this.current_context.foregroundcolor ) );
        if ( fgcIsChanged ) {
            // A "#" value is read as an unsigned hex RGB number, so "#FF8000" gives 0xFF8000. A
            // parse failure is logged and clears the flag, so no close is written for a color that
            // never opened.
            if ( this.current_context.foregroundcolor.startsWith( "#" ) ) {
                try {
                    final int fgc = Integer.parseUnsignedInt( this.current_context.foregroundcolor.substring( 1 ), 16 );
                    this.engineColorBegin( fgc );
                } catch ( final NumberFormatException ex ) {
                    System.err.println( ex );
                    fgcIsChanged = false;
                }
            } else {
                // Names are matched without case; an unknown name clears the flag, so neither
                // begin nor end is written.
                switch ( this.current_context.foregroundcolor.toLowerCase() ) {
                    case "black":
                        this.engineColorBegin( 0x000000 );
                        break;
                    case "red":
                        this.engineColorBegin( 0xff0000 );
                        break;
                    case "orange":
                        this.engineColorBegin( 0xff8000 );
                        break;
                    case "yellow":
                        this.engineColorBegin( 0xffff00 );
                        break;
                    case "green":
                        this.engineColorBegin( 0x00ff00 );
                        break;
                    case "blue":
                        this.engineColorBegin( 0x0000ff );
                        break;
                    case "purple":
                        this.engineColorBegin( 0xff00ff );
                        break;
                    case "white":
                        this.engineColorBegin( 0xffffffff );
                        break;
                    default:
                        fgcIsChanged = false;
                        break;
                }
            }
        }

        // Children go through enginePrint, so each child gets its own context layer with this
        // node's context as its parent.
        for ( final EdbDoc.Content c: con ) {
            this.enginePrint( c );
        }

        // Closes in the reverse order of opening, color first and bold last, so the engine's
        // markup nests properly.
        if ( fgcIsChanged ) {
            this.engineColorEnd();
        }
        if ( !prev.lineThrough && this.current_context.lineThrough ) {
            this.engineLineThroughEnd();
        }
        if ( !prev.underline && this.current_context.underline ) {
            this.engineUnderlineEnd();
        }
        if ( !prev.italic && this.current_context.italic ) {
            this.engineItalicEnd();
        }
        if ( !prev.bold && this.current_context.bold ) {
            this.engineBoldEnd();
        }
    }

    protected final void enginePrint( EdbDoc.Content content )
    {

        // Null content prints nothing and leaves the stack unchanged.
        if ( content == null ) {
            return;
        }

        // The current context is saved and replaced with a copy before anything else, so the
        // finally block always restores it, including after early returns or exceptions.
        this.context_stack.push( this.current_context );
        this.current_context = this.duplicateContext( this.current_context );
        try {

            // Lazy content is built only now, inside the new context layer; a null result prints
            // nothing but still pops in finally.
            if ( content instanceof EdbDoc.ContentCreator ) {
                content = ( (EdbDoc.ContentCreator) content ).create();
            }
            if ( content == null ) {
                return;
            }

            if ( content instanceof EdbDoc.Container ) {
                // Attributes are imported only for containers, and entries that are not
                // EdbDoc.Attribute are skipped; later attributes override earlier ones of the same
                // kind.
                for ( final EdbDoc.AttributeSpi a: ( (EdbDoc.Container) content ).getAttributes() ) {
                    if ( a instanceof EdbDoc.Attribute ) {
                        this.current_context.importAttribute( (EdbDoc.Attribute) a );
                    }
                }
                // l_specials is non-null only when this container has Special attributes, because
                // duplicate cleared the inherited list.
                if ( this.current_context.l_specials != null ) {
                    this.engineImportSpecialAttributes( this.current_context.l_specials );
                }
            }
            this.enginePreProcessings();
            this.enginePrintContent( content );
            this.enginePostProcessings();

        } finally {
            this.current_context = this.context_stack.pop();
        }
    }

    /**
     * コンテンツ出力
     *
     * @param content コンテンツ
     */
    protected void enginePrintContent( final EdbDoc.Content content )
    {

        if ( content == null ) {
            return;
        }

        // Containers are handled by type; non-containers are matched against the text kinds below
        // in order, and the first matching type wins.
        if ( content instanceof EdbDoc.Container ) {
            final EdbDoc.Container con = (EdbDoc.Container) content;

            switch ( con.getType() ) {

                // These structural types carry no engine markup here; only their style and color
                // changes and their children are written.
                case Heading1:
                case Heading2:
                case Heading3:
                case Heading4:
                case Heading5:
                case Heading6:
                case Division:
                case DefinitionList:
                case DefinitionTerm:
                case DefinitionDescription:
                case LinkTo:
                case Block:
                case Superscript:
                case Subscript:
                case Image:
                case HTMLTag:
                case None: {
                    this.printContainerContents( con );
                    break;
                }

                case Paragraph: {
                    this.engineParagraphBegin();
                    this.printContainerContents( con );
                    this.engineParagraphEnd();
                    break;
                }
                case Table: {
                    this.engineTableBegin();
                    this.printContainerContents( con );
                    this.engineTableEnd();
                    break;
                }
                // A table title is given to the engine as flattened text rather than printed as
                // children.
                case TableTitle: {
                    this.engineTableTitle( this.collectText( con ) );
                    break;
                }
                // Captions print nothing in this engine base.
                case TableCaption: {
                    break;
                }
                case TableHead: {
                    this.engineTableHeaderBegin();
                    this.printContainerContents( con );
                    this.engineTableHeaderEnd();
                    break;
                }
                case TableBody: {
                    this.engineTableBodyBegin();
                    this.printContainerContents( con );
                    this.engineTableBodyEnd();
                    break;
                }
                case TableRow: {
                    this.engineTableRowBegin();
                    this.printContainerContents( con );
                    this.engineTableRowEnd();
                    break;
                }
                case Cell: {
                    this.engineTableCellBegin();
                    this.printContainerContents( con );
                    this.engineTableCellEnd();
                    break;
                }

                case UnorderedList: {
                    this.engineListingBegin( false );
                    this.printContainerContents( con );
                    this.engineListingEnd( false );
                    break;
                }

                case OrderedList: {
                    this.engineListingBegin( true );
                    this.printContainerContents( con );
                    this.engineListingEnd( true );
                    break;
                }

                case Listing: {
                    // Generic listings default to unordered unless a ListingType attribute says
                    // otherwise.
                    final boolean ordered = this.decide_listingIsOrdered( con, false );
                    this.engineListingBegin( ordered );
                    this.printContainerContents( con );
                    this.engineListingEnd( ordered );
                    break;
                }
                case ListingTitle: {
                    this.engineListingTitle( this.collectText( con ) );
                    break;
                }

                case ListItem: {
                    // The label comes from this item's own context, so an ItemLabel attribute on
                    // the item reaches both the begin and the end hook.
                    this.engineListingItemBegin( this.current_context.itemLabel );
                    this.printContainerContents( con );
                    this.engineListingItemEnd( this.current_context.itemLabel );
                    break;
                }

                case NewPage: {
                    this.engineNewPage();
                    break;
                }
                // Content limited by DML is printed only when one of its DML values names this
                // engine; LimitExceptDML is the reverse. For an engine named "html", DML="html"
                // prints under LimitDML and is skipped under LimitExceptDML.
                case LimitDML: {
                    if ( this.dmlIsInLimited( con ) ) {
                        this.printContainerContents( con );
                    }
                    break;
                }
                case LimitExceptDML: {
                    if ( !this.dmlIsInLimited( con ) ) {
                        this.printContainerContents( con );
                    }
                    break;
                }
                default: {
                    System.err.println( "ContentPrinter.print: unresolved container: " + con.getType() );
                    break;
                }
            }
        } else if ( content instanceof EdbDoc.CommentText ) {
            // Engine-dependent text is resolved for this document's engine and printed through
            // enginePrint, so the result gets its own context layer.
            this.enginePutComment( ( (EdbDoc.CommentText) content ).getText() );

        } else if ( content instanceof EdbDoc.EngineDependText ) {
            this.enginePrint( ( (EdbDoc.EngineDependText) content ).createContent( this.engineDoc.getEngine() ) );
        } else if ( content instanceof EdbDoc.Text ) {
            this.engineTextPuts( ( (EdbDoc.Text) content ).getText() );
        } else if ( content instanceof EdbDoc.RawText ) {
            this.enginePuts( ( (EdbDoc.RawText) content ).getText() );
        }
    }

    protected boolean dmlIsInLimited( final EdbDoc.Container con )
    {

        // Returns true at the first DML attribute whose value is in the engine's DML set; a
        // container without DML attributes gives false.
        final Set< String > s_dml = this.engineGetDMLSet();

        for ( final EdbDoc.AttributeSpi a: con.getAttributes() ) {
            if ( a instanceof EdbDoc.Attribute && ( (EdbDoc.Attribute) a ).getType() == EdbDoc.ATT.DML ) {
                final CharSequence value = a.getValue();
                if ( TextUtility.textIsValid( value ) && s_dml.contains( value.toString() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * ListingType 属性からリストが順序つきかを決める。
     *
     * @param con 属性を持つコンテナ
     * @param ordered デフォルト値
     * @return 順序つき
     */
    private boolean decide_listingIsOrdered( final EdbDoc.Container con, boolean ordered )
    {
        // Every ListingType attribute is checked and the last valid one wins. "definition" counts
        // as unordered, and unknown values are logged and keep the value decided so far.
        for ( final EdbDoc.AttributeSpi a: con.getAttributes() ) {
            if ( a instanceof EdbDoc.Attribute && ( (EdbDoc.Attribute) a ).getType() == EdbDoc.ATT.ListingType ) {
                final CharSequence value = a.getValue();
                if ( TextUtility.textIsValid( value ) ) {
                    switch ( value.toString() ) {
                        case "definition":
                            ordered = false;
                            break;
                        case "ordered":
                            ordered = true;
                            break;
                        case "unordered":
                            ordered = false;
                            break;
                        default:
                            System.err.println( "ContentPrinter.decide_listingIsOrdered: unresolved type: " + value );
                            break;
                    }
                }
            }
        }
        return ordered;
    }

    /**
     * テキスト内容を収集する。
     *
     * @param con コンテナ
     * @return テキスト内容
     */
    protected CharSequence collectText( final EdbDoc.Container con )
    {

        final StringBuilder sb = new StringBuilder();

        // Collects the text of Text children at any depth; other content, such as comments, is
        // left out. The builder itself is returned as the CharSequence.
        for ( final EdbDoc.Content c: con ) {
            if ( c instanceof EdbDoc.Container ) {
                sb.append( this.collectText( (EdbDoc.Container) c ) );
            } else if ( c instanceof EdbDoc.Text ) {
                sb.append( ( (EdbDoc.Text) c ).getText() );
            }
        }

        return sb;
    }

    /**
     * Last code point value kept for engines; engineInitialize resets it to 0.
     */
    protected int lastcp;

}
