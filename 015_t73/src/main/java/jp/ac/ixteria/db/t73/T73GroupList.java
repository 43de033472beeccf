/*
 * Holds a group specification as typed, for example a comma-separated mix of user IDs and group
 * names. It keeps the raw text for comparison and a parsed name list for resolution. getGroup
 * expands the names into one merged T73Group of user IDs.
 */
package jp.ac.ixteria.db.t73;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

public final class T73GroupList implements Serializable {
  private String content;
  private List<String> list;
  /**
   * The list is parsed once, here. It is null when the text holds no valid name after whitespace
   * is removed.
   */
  T73GroupList(String s) {
    content = s;
    list = groupSplit(content);
  }
  String getContent() {
    return content;
  }
  List<String> getList() {
    return (list == null ? new ArrayList<>() : list);
  }
  boolean isEmpty() {
    return list == null || list.isEmpty();
  }
  /**
   * Each name that is an existing user ID adds that user. Any other name is looked up through the
   * resolver, and all its members are added. Names that resolve to nothing are reported as a
   * warning to lis, if one is given. With an empty list, the result is an empty group, never null.
   */
  T73Group getGroup(T73Group.GroupResolver resolver, T73.T73StatusListener lis) {
    T73Group group = new T73Group();
    if (list == null) {
      return group;
    }
    for (String gn : list) {
      if (!TextUtility.textIsValid(gn)) {
        continue;
      }
      T73User.UID u = new T73User.UID(gn);
      if (T73User.isExist(u)) {
        T73Group gr = new T73Group();
        group.add(u);
      } else {
        T73Group gr = resolver.getGroupByName(gn);
        if (gr != null) {
          group.addAll(gr);
        } else {
          if (lis != null) {
            lis.addStatus("（警告）グループ名（" + gn + "）が解決できません．");
          }
        }
      }
    }
    return group;
  }
  /**
   * Compares the raw text, so "a,b" and "a, b" are not equal even though both parse to the same
   * names.
   */
  public boolean equals(T73GroupList o) {
    return content.equals(o.content);
  }
    /** cast overriding {@link java.lang.Object#equals(Object other)}.
     @param o   the reference object with which to compare.
     @return    {@code true} if this object is the same as the obj
     argument; {@code false} otherwise.
     @see java.lang.Object#equals(Object other)
     */
  @Override
  public boolean equals(Object o) {
    if (o instanceof T73GroupList) {
      return equals((T73GroupList) o);
    } else {
      return super.equals(o);
    }
  }
  /**
   * Full-width spaces and all whitespace are removed. Full-width commas become ASCII commas before
   * splitting, so "a， b" becomes "a,b" and then ["a","b"].
   */
  private static List<String> groupSplit(String gn) {
    gn = gn.replaceAll("　", "");
    gn = gn.replaceAll("\\s", "");
    if (!TextUtility.textIsValid(gn)) {
      return null;
    }
    List<String> list = new ArrayList<>();
    gn = gn.replaceAll("，", ",");
    return T73.csv2list(gn);
  }
  private static String groupConcatenate(List<String> list) {
    if (list == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (String n : list) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(n);
    }
    return sb.toString();
  }
}
