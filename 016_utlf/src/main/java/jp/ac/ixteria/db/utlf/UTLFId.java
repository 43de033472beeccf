package jp.ac.ixteria.db.utlf;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * <p>このクラスはUTLFのIDを収録します。</p>
 * <p>
 * UTLF-Idの形式は「utlf:&lt;ローカルパート&gt;/&lt;システムID&gt;」，
 * ローカルパートが空の場合は「utlf:&lt;システムID&gt;」です。
 * </p>
 */
public class UTLFId implements Comparable<UTLFId>,Serializable{
	/**
	 * @hidden
	 */
    public static final String UTLF_scheme = "utlf";
	private String local_part="";
	private String system_id="";
	/**
	 * <p>ローカルパートとシステムIDを与えてインスタンスを作成します。</p>
	 * @param loc_part ローカルパート
	 * @param sys_id システムID
	 */
	public UTLFId(String loc_part,String sys_id){
		local_part = loc_part;
		system_id = sys_id;
	}
	/**
	 * <p>UTLF-Idを与えてインスタンスを作成します。ローカルパートの区切り文字はスラッシュです。</p>
	 * @param id UTLF-Id
	 * @throws UTLFException UTLF-Idでない場合
	 */
	public UTLFId(String id) throws UTLFException{
		if( !isUTLFId(id) ) throw new UTLFException("Not UTLF-Id:"+id);
		// Drops the "utlf:" prefix checked just above.
		id=id.substring(UTLF_scheme.length()+1);
		// The last slash splits the id, so the local part may itself contain slashes. For example
		// "utlf:a/b/c" gives local part "a/b" and system id "c".
		int idx = id.lastIndexOf('/');
		if (idx <0) {
			local_part="";
			system_id=id;
		} else {
			local_part=id.substring(0,idx);
			system_id=id.substring(idx+1);
			// A trailing slash would leave the system id empty, so that is rejected.
			if(system_id.length()==0) throw new UTLFException( "System ID is not defined." );
		}
	}
	/**
	 * <p>UTLF-Id参照を与えてインスタンスを作成します。</p>
	 * @param ur UTLF-Id参照
	 * @throws UTLFException UTLF-Idでない場合
	 */
	public UTLFId(UReference ur) throws UTLFException {
		this(ur.getText());
	}
	/**
	 * <p>URIを与えてインスタンスを作成します。</p>
	 * @param uri UTLF-Idに相当するURI
	 * @throws UTLFException UTLF-Idでない場合
	 */
	public UTLFId(URI uri) throws UTLFException {
		this(uri.toString());
	}
	/**
	 * <p>システムIDを取得します。</p>
	 * @return システムID
	 */
	public String getSystemId(){ return system_id; }
	/**
	 * <p>ローカルパートを取得します。</p>
	 * @return　ローカルパート
	 */
	public String getLocalPart(){ return local_part; }
	/**
	 * <p>このUTLF-Idからローカル部分を与えられたパターンのグループの配列で取得します。
	 * グループとはそのローカル部分の部分文字列です。
	 * グループは与えられたパターンにおいて括弧で囲った部分について、
	 * 左かっこが出現する順番にグループ1,2,...と定めています。</p>
	 * <p>マッチングに失敗したとき，nullを返します。</p>
	 * @param p ローカル部分にマッチする形式の正規表現のパターン
	 * @return グループの配列の参照
	 */
	public String[] getLocalId(Pattern p){
		Matcher m = p.matcher( local_part );
		if(!m.matches()) return null;
		int groups = m.groupCount();
		// Group 0, the whole match, is left out. Element i holds group i+1, and unmatched optional
		// groups are null.
		String[] s = new String[groups];
		for(int i=0;i<groups; i++) s[i] = m.group(i+1);
		return s;
	}
	/**
	 * <p>このUTLF-Idからローカル部分を与えられたパターンのグループの配列で取得します。
	 * グループとはそのローカル部分の部分文字列です。
	 * グループは与えられたパターンにおいて()で囲った部分について、
	 * 左かっこが出現する順番にグループ1,2,...と定めています。</p>
	 * <p>マッチングに失敗したとき，nullを返します。</p>
	 * @param regex ローカル部分にマッチする形式の正規表現のパターン文字列
	 * @return グループの配列の参照
	 */
	public String[] getLocalId(String regex){
		return getLocalId(Pattern.compile(regex));
	}
	/**
	 * <p>このUTLF-Idにマッチする形式を与えられたパターンで調べ、その正規表現のグループの指定した部分を取得します。
	 * グループとはそのローカル部分の部分文字列です。
	 * グループは与えられたパターンにおいて()で囲った部分について、
	 * ()の左かっこが出現する順番にグループ1,2,...と定めています。グループ0はマッチング範囲全体です。</p>
	 * <p>マッチングに失敗したとき，またはグループnが存在しないとき，nullを返します。</p>
	 * @param p ローカル部分にマッチする形式の正規表現のパターン
	 * @param n グループ番号
	 * @return グループnの値
	 */
	public String getLocalId(Pattern p, int n){
		Matcher m = p.matcher( local_part );
		if(!m.matches()) return null;
		// n above the group count gives null instead of an exception; a negative n is not checked.
		if( m.groupCount() < n) return null;
		return m.group(n);
	}
	/**
	 * <p>このUTLF-Idにマッチする形式を与えられたパターン文字列で調べ、その正規表現のグループの指定した部分を取得します。
	 * グループとはそのローカル部分の部分文字列です。
	 * グループは与えられたパターンにおいて()で囲った部分について、
	 * ()の左かっこが出現する順番にグループ1,2,...と定めています。グループ0はマッチング範囲全体です。</p>
	 * <p>マッチングに失敗したとき，またはグループnが存在しないとき，nullを返します。</p>
	 * @param regex ローカル部分にマッチする形式の正規表現のパターン文字列
	 * @param n グループ番号
	 * @return グループnの値
	 */
	 public String getLocalId(String regex, int n){
		 return getLocalId(Pattern.compile(regex),n);
	 }

	/**
	 * <p>ローカルパートが空でない場合UTLF-Idのテキスト表現，
	 * ローカルパートが空の場合スキームを含むシステムIDを返します。</p>
	 * @return UTLF-Idのテキスト表現
	 */
	@Override
	public String toString(){
		return(
			(local_part ==null || "".equals(local_part))?
			(UTLF_scheme+":"+system_id ):
			(UTLF_scheme+":"+local_part+"/"+system_id)
		);
	}
	/**
	 * <p>このUTLF-IdをURIオブジェクトに変換します。</p>
	 * @return URIオブジェクト
	 * @hidden
	 */
	public URI toURI(){ return URI.create(toString()); }
	/**
	 * <p>URIがUTLF-Idか判定します。</p>
	 * @param uri 判定を行うURI
	 * @return　UTLF-Idならtrue
	 * @hidden
	 */
	public static boolean isUTLFId(URI uri){
		// A URI with no scheme gives null here, so the result is false.
		return UTLF_scheme.equals(uri.getScheme());
	}
	/**
	 * <p>テキストがUTLF-Idか判定します。
	 * 「utlf:」で始まる場合にtrueを返します。</p>
	 * @param id 判定を行うテキスト
	 * @return UTLF-Idならtrue
	 * @hidden
	 */
	public static boolean isUTLFId(String id){
		// Only the prefix is checked; the rest is not validated.
		return id.startsWith(UTLF_scheme+":");
	}

	 /**
	  * {@inheritDoc}
	  */
	@Override
	public int hashCode(){ return toString().hashCode(); }

	 /**
	  * {@inheritDoc}
	  */
	@Override
	public boolean equals(Object o){
		if(o instanceof UTLFId){
			return (Objects.equals(local_part, ((UTLFId) o).local_part) &&
				system_id.equals(((UTLFId) o).system_id) );
		}
		return super.equals(o);
	}

	 /**
	  * {@inheritDoc}
	  */
	@Override
	public int compareTo(UTLFId o){
		if(o == null) return 1;
		int st = 0;
		// Ordering is by system id first, then local part; a null part sorts before a non-null
		// one.
		if( system_id != null && o.system_id != null){
			st = system_id.compareTo(o.system_id);
		}else if(o.system_id == null){
			st = 1;
		}else if(system_id == null){
			st = -1;
		}
		if (st != 0) return st;
		if( local_part != null && o.local_part != null ) {
			st = local_part.compareTo(o.local_part);
		} else if(o.local_part == null){
			st=(local_part==null)?0:1;
		}else if(local_part == null){
			st=-1;
		}
		return st;
	}
}
