package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 入れ子になった UDict のキーの並び（パス）
 */
public class UPath extends ArrayList<String>
  implements Comparable<UPath>
{
  private static final long serialVersionUID = 1L;

  public UPath()
  {
  }
  public UPath(String... keys)
  {
    super(Arrays.asList(keys));
  }
  public UPath(UPath base, String... more)
  {
    super(base);
    addAll(Arrays.asList(more));
  }

  /**
   * 先頭のキーを除いたパス
   */
  public UPath cdr()
  {
    UPath p = new UPath();
    // A path with zero or one key gives an empty path. The result is a new list, so changing it
    // leaves this path intact.
    if (size() > 1) p.addAll(subList(1, size()));
    return p;
  }

  /**
   * 最後のキー．空なら null．
   */
  public String getLast()
  {
    // Returns null for an empty path.
    return isEmpty() ? null : get(size() - 1);
  }

  /**
   * キーを区切り文字で繋いだ文字列
   */
  public String getString(String separator)
  {
    return String.join(separator, this);
  }

  /**
   * 深さ（キーの数）
   */
  public int depth()
  {
    return size();
  }

  public int compareTo(UPath o)
  {
    int n = Math.min(size(), o.size());
    for (int i = 0; i < n; i++) {
      int c = get(i).compareTo(o.get(i));
      if (c != 0) return c;
    }
    // Keys compare by String.compareTo. When one path is a prefix of the other, the shorter one
    // sorts first: ["a"] comes before ["a","b"].
    return size() - o.size();
  }
}
