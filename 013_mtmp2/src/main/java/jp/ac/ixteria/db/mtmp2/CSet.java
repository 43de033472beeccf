package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/** 部局等取組・中期計画などの要素の集合（テーブル）
 */
public abstract class CSet extends MSet {

  /**
   * Each code starts as an empty string, so a key missing from the dictionary leaves it empty and
   * the matching predicate false.
   */
  protected String pcode = "";
  protected String ycode = "";
  protected String dcode = "";
  protected String scode = "";
  protected String cvcode = "";
  protected String icode = "";
  protected String dname = "";

  /** 辞書項目「親取組記号」 */
  public static final String KEY_PCODE = "PCODE";
  /** 辞書項目「年度」 */
  public static final String KEY_YCODE = "YCODE";
  /** 辞書項目「部局等コード」 */
  public static final String KEY_DCODE = "DCODE";
  /** 辞書項目「特記事項コード」 */
  public static final String KEY_SCODE = "SCODE";
  /** 辞書項目「共通様式コード」 */
  public static final String KEY_CVCODE = "CVCODE";
  /** 辞書項目「指標コード」 */
  public static final String KEY_ICODE = "ICODE";
  /** 辞書項目「部局等名」 */
  public static final String KEY_DNAME = "DNAME";

  /** 中期計画か？
   * @return boolean 中期計画か？
   */
  public boolean isPlan() { return TextUtility.textIsValid(pcode); }

  /** 部局等か？
   * @return boolean 部局等の取組か？
   */
  public boolean isDivision() { return TextUtility.textIsValid(dcode); }

  /** 特記事項か？
   * @return boolean 特記事項か？
   */
  public boolean isSpecialMention() { return TextUtility.textIsValid(scode); }

  /** 共通様式か？
   * @return boolean 共通様式か？
   */
  public boolean isCommonView() { return TextUtility.textIsValid(cvcode); }

  /** 指標か？
   * @return boolean 指標か？
   */
  public boolean isIndex() {
    // An index code with no year code marks the index itself; the same code with a year code marks
    // its yearly measure, which isIndexMeasure tests.
    return TextUtility.textIsValid(icode) && (! TextUtility.textIsValid(ycode));
  }

  /** 指標の取組状況か？
   * @return boolean 指標の取組状況か？
   */
  public boolean isIndexMeasure() {
    return TextUtility.textIsValid(icode) && TextUtility.textIsValid(ycode);
  }

  /** 親のカテゴリが指標の取組状況か？
   * @return boolean 指標の取組状況か？
   */
  public boolean parentIsIndexMeasure() {
    // A set with no parent is never treated as sitting under an index measure.
    if(parent == null) return false;
    return parent.isIndexMeasure();
  }

  /** 年別要素対象か？
   * @return boolean 年別要素対象か？
   */
  public boolean isYearly() {
    return isPlan() || isDivision() || isSpecialMention() || isIndexMeasure();
  }

  /** 達成度要素を持つか？
   * @return boolean 達成度要素を持つか？
   */
  public boolean hasAchievement() {
    return isPlan() || isDivision();
  }

  /** 部局分類対象か？
   * @return boolean 部局分類対象か？
   */
  public boolean isDivisioned() {
    return isDivision() || isSpecialMention() || isIndexMeasure();
  }

  /** 種別名取得
   * @return String 種別名
   */
  public String getKindName() {
    // The checks run in a fixed order, so a set holding several codes gets the first match. For
    // example, one with both DCODE and PCODE is named a division effort, and one with no codes
    // falls through to the last return.
    if(isCommonView()) return "《共通観点等》";
    if(isIndex()) return "《指標》";
    if(isIndexMeasure()) return "《取組状況》";
    if(isSpecialMention()) return "《特記事項》";
    if(isDivision()) return "部局等取組";
    if(isPlan()) return "中期計画";
    return "中期目標";
  }

  /** 種別名取得（編集用）
   * @return String 種別名
   */
  public String getKindNameForEdit() {
    if(isCommonView()) return "《共通観点等》";
    if(isIndex()) return "《指標》";
    if(isIndexMeasure()) return "《取組状況》";
    if(isSpecialMention()) return "《特記事項》";
    if(isDivision()) return "部局等取組";
    if(isPlan()) return "年度計画";
    return "中期目標・中期計画";
  }

  /**
   * Sets are never drafts, and setDraft ignores its argument.
   */
  @Override
  public boolean isDraft() { return false; }
  @Override
  public void setDraft(boolean d) { }

  /** ストレージ */
  protected MTMPStorage<? extends Category> storage;

  /** コンストラクタ
   * @param sto MTMPStorage<? extends Category>
   * @param auth MTMPAuthority
   * @param category Category
   * @param dict UDict
   * @param name String
   */
  CSet(
    MTMPStorage<? extends Category> sto, MTMPCommon.MTMPAuthority auth, Category category, UDict dict, String name
  ) {
    super(auth,category,dict,name);

    storage = sto;

    UObject uo;

    // Each code is taken from the matching top-level key of the inherited dict and stays empty
    // when that key is missing.
    uo = this.dict.getNodeObject(KEY_PCODE);
    if(uo != null) pcode = uo.getText();

    uo = this.dict.getNodeObject(KEY_YCODE);
    if(uo != null) ycode = uo.getText();

    uo = this.dict.getNodeObject(KEY_DCODE);
    if(uo != null) dcode = uo.getText();

    uo = this.dict.getNodeObject(KEY_SCODE);
    if(uo != null) scode = uo.getText();

    uo = this.dict.getNodeObject(KEY_CVCODE);
    if(uo != null) cvcode = uo.getText();

    uo = this.dict.getNodeObject(KEY_ICODE);
    if(uo != null) icode = uo.getText();

    uo = this.dict.getNodeObject(KEY_DNAME);
    if(uo != null) dname = uo.getText();
  }

  /** 辞書への保存
   * @param target UDict
   * @param takeCopied true:継承値を含める false:含めない
   */
  @Override
  protected void addDict(UDict target, boolean takeCopied) {

    // Array items copy every string node at their path as stored, whatever takeCopied says. Scalar
    // items write the base value plus one value per year key, each only when valid and, unless
    // takeCopied is true, not marked as copied from the parent.
    for(MItem item : getItems()) {
      UPath path = item.getPath();
      if(item.isArray()) {
        for(UObject uo : dict.getNodeObjectList(UString.class, path)) {
          target.addNodeObject(path, uo);
        }
      }
      else {
        MValue mv = getItemInternalValue(item.getPath());
        if(mv != null && mv.isValid() && (takeCopied || !mv.isCopied())) {
          UObject uo = item.createObject(mv.getText());
          if(uo != null) {
            target.addNodeObject(path, uo);
          }
        }
        // Year-specific values live under the item path extended by the storage's year key, the
        // same layout that getItemValue reads.
        for(String y : storage.getKeyOfYears()) {
          UPath ypath = new UPath(item.getPath(), new String[]{y});
          mv = getItemInternalValue(ypath);
          if(mv != null && mv.isValid() && (takeCopied || !mv.isCopied())) {
            UObject uo = item.createObject(mv.getText());
            if(uo != null) target.addNodeObject(ypath, uo);
          }
        }
      }
    }

    // 記号
    if(TextUtility.textIsValid(pcode)) target.putNodeObject(KEY_PCODE, new UString(pcode));
    // Of the codes, only PCODE and ICODE are written here, with putNodeObject, and only when
    // non-empty.
    if(TextUtility.textIsValid(icode)) target.putNodeObject(KEY_ICODE, new UString(icode));
  }

  /** 測定項目の要素を取得（内部基本値）
   * @param label String 要素名
   * @param year int 年度
   * @return MValue 内部表現値をもったデータ
   */
  public MValue getItemValue(String label, int year) {
    return getItemValue(new UPath(label), year);
  }
  /** 測定項目の要素を取得（内部基本値）
   * @param item MItem 要素
   * @param year int 年度
   * @return MValue 内部表現値をもったデータ
   */
  public MValue getItemValue(MItem item, int year) {
    return getItemValue(item.getPath(), year);
  }

  public MValue getItemValue(UPath path, int year) {
    MValue mv = new MValue(path, "", false);
    String value = null;
    // The year-specific node is looked up first, then the item's base path, so a value without a
    // year applies to every year. If no text passes textIsValid, the empty non-copied result is
    // kept.
    UObject uo = dict.getNodeObject(new UPath(path, new String[]{storage.getKeyOfYear(year)}));
    if(uo == null) uo = dict.getNodeObject(path);
    if(uo != null) value = uo.getText();
    if(TextUtility.textIsValid(value)) mv = new MValue(path, value, false);

    // 親をもつ場合は，親取組の評価を取得する
    if(parent != null) {
      MValue mvp = parent.getItemInternalValue(path);
      mvp.setCopied(true);
      // The parent's value, flagged as copied, wins when this set has no valid value or holds the
      // same text. Own "A" with parent "A" yields the copied parent value, which addDict then
      // leaves out unless takeCopied is true; own "B" with parent "A" keeps "B".
      if(! mv.isValid() || mvp.getText().equals(mv.getText())) mv = mvp;
    }
    return mv;
  }

  /** 表示側紐付け要素を取得（外部表示値）
   * @param label String 要素名
   * @param year int 年度
   * @return MValue 表示用データ
   */
  public MValue getItemDisplayValue(String label, int year) {
    return getItemDisplayValue(new UPath(label), year);
  }
  /** 表示側紐付け要素を取得（外部表示値）
   * @param item MItem 要素
   * @param year int 年度
   * @return MValue 表示用データ
   */
  public MValue getItemDisplayValue(MItem item, int year) {
    return getItemDisplayValue(item.getPath(), year);
  }

  /**
   * Resolves the value exactly as getItemValue does. When an item is defined for the path, it then
   * converts the value with that item's convertToDisplayValue; for unknown paths the internal
   * value is returned unchanged.
   */
  public MValue getItemDisplayValue(UPath path, int year) {
    MValue mv = new MValue(path, "", false);
    String value = null;
    UObject uo = dict.getNodeObject(new UPath(path, new String[]{storage.getKeyOfYear(year)}));
    if(uo == null) uo = dict.getNodeObject(path);
    if(uo != null) value = uo.getText();
    if(TextUtility.textIsValid(value)) mv = new MValue(path, value, false);

    // 親をもつ場合は，親取組の評価を取得する
    if(parent != null) {
      MValue mvp = parent.getItemInternalValue(path);
      mvp.setCopied(true);
      if(! mv.isValid() || mvp.getText().equals(mv.getText())) mv = mvp;
    }

    // 紐付け要素の処理
    MItem item = getItemByPath(path);
    if(item != null) mv = item.convertToDisplayValue(mv);

    return mv;
  }

}
