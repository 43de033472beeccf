/*
 * Wraps a path string that is resolved against the static UnixData storage root and maps each file
 * operation onto the java.io.File built from that root plus the path. Query methods return false,
 * 0 or null for an invalid path instead of touching the disk. utlfSave and replicateTo write to a
 * temp file in the matching temporary folder first and then rename it over the target. Static
 * regex lists filled by the add...Pattern methods classify file names by full match, and a static
 * read/write lock lets callers share or exclusively hold the archive. The static folder fields
 * must be assigned before any path is resolved.
 */
package jp.ac.ixteria.db.t73;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * T73ファイル
 */
public class T73File implements Comparable<T73File>,Serializable {
	/** UNIXのデータ格納フォルダ */
	public static File UnixData = null;
	/** UNIXの入力フォルダ */
	public static File UnixDataIn = null;
	/** UNIXの出力フォルダ */
	public static File UnixDataOut = null;
	/** UNIXの共有ファイルフォルダ */
	public static File UnixDataShare = null;
	/** UNIXのデータ格納フォルダの一時フォルダ */
	public static File UnixDataTemp = null;
	/** UNIXの入力フォルダの一時フォルダ */
	public static File UnixDataInTemp = null;
	/** UNIXの出力フォルダの一時フォルダ */
	public static File UnixDataOutTemp = null;
	/** UNIXの共有ファイルフォルダの一時フォルダ */
	public static File UnixDataShareTemp = null;

	/** 共有構成フォルダ */
	public static T73File GlobalConfigDir = null;

	/** バッファアロケーションサイズ */
	final static int BufferSize = 65536;

	/** 比較チェックサイズ */
	final static int CompareSize = 4;

	/** アーカイブのロック */
	private static ReentrantReadWriteLock archiveLocker = new ReentrantReadWriteLock();

	/**
	 * ロックをかける
	 * @param exclusive true: 専有ロック, false: 共有ロック
	 */
	public static void lockArchive(final boolean exclusive) {
		// true takes the write lock, which waits until every read holder has released; false takes
		// the read lock, which many threads may hold at once. Each call must be paired with
		// unlockArchive using the same flag.
		if (exclusive) {
			archiveLocker.writeLock().lock();
		} else {
			archiveLocker.readLock().lock();
		}
	}
	/**
	 * ロックを解除する
	 * @param exclusive true: 専有ロック, false: 共有ロック
	 */
	public static void unlockArchive(final boolean exclusive) {
		// The flag must match the one given to lockArchive, because ReentrantReadWriteLock throws
		// IllegalMonitorStateException when a thread releases a lock it does not hold.
		if (exclusive) {
			archiveLocker.writeLock().unlock();
		} else {
			archiveLocker.readLock().unlock();
		}
	}

	/**
	 * 仮想ルートフォルダ
	 * @return 仮想ルートフォルダー
	 */
	public static T73File root() {
		// The path is just the separator, so getUnixFile resolves it to the UnixData folder
		// itself.
		return new T73File(File.separator);
	}

	/**
	 * T73ファイルをUTLFとしてロードする
	 * @param wfn T73ファイル
	 * @return UTLF
	 * @throws UTLFException UTLFエラー
	 * @throws IOException IOエラー
	 */
	public static UTLF utlfLoad(final T73File wfn) throws UTLFException, IOException {
		// Reads from the location under UnixData that getUnixFile resolves.
		return new UTLF(wfn.getUnixFile());
	}
	/**
	 * UTLFをT73ファイルとしてセーブする
	 * @param wfn T73ファイル
	 * @param utlf UTLF
	 * @throws UTLFException UTLFエラー
	 * @throws IOException IOエラー
	 */
	public static void utlfSave(final T73File wfn,final UTLF utlf) throws UTLFException,IOException {
		// The content is written to a temp file in this file's temporary folder and only then
		// renamed onto the target, so the target is replaced only after the whole content has been
		// saved.
		File tmp = wfn.createTempFile();
		if (tmp==null) throw new IOException("cannot create temporary for "+wfn+".");
		utlf.save(tmp);
		// File.renameTo reports failure by returning false rather than by throwing, so the failure
		// is turned into an IOException here.
		if (!tmp.renameTo(wfn.getUnixFile())) {
			throw new IOException("cannot rename to "+wfn+".");
		}
	}

	////////////////////////////////////////////////////////////////
	//// ファイルパス

	/**
	 * T73ファイルの親ディレクトリを取得する(文字列)
	 * @return このT73ファイルの親ディレクトリ
	 */
	public String getParent() {
		// The parent comes from the path string alone, without any disk access, and is null for a
		// single-component path such as "a".
		return new File(path).getParent();
	}
	/**
	 * T73ファイルの親ディレクトリを取得する(T73ファイル)
	 * @return このT73ファイルの親ディレクトリ
	 */
	public T73File getParentT73File() {
		// Wraps the string parent, which is null when the path has no separator, for example "a".
		return new T73File((new File(path)).getParent());
	}
	/**
	 * T73ファイルの名前を取得する
	 * @return このT73ファイルの名前
	 */
	public String getName() {
		return (new File(path)).getName();
	}
	/**
	 * T73ファイルのパスを取得する
	 * @return このT73ファイルのパス
	 */
	public String getPath() {
		return path;
	}
	/**
	 * T73ファイルのパス文字列を返す
	 * @return このT73ファイルのパス
	 */
	@Override
	public String toString() {
		return path;
	}
	/**
	 * T73File 内のpathが有効であるかを確認する
	 * @return true: 有効, false: 無効
	 */
	public final boolean isValid() {
		// Every disk operation below checks this first, so an empty path never reaches
		// getUnixFile.
		return TextUtility.textIsValid(path);
	}

	/** ファイルパス pathを隠蔽する T73File内で固定となる */
	private String path;

	/**
	 * T73ファイルを構築する
	 */
	public T73File() {
		path = "";
	}
	/**
	 * T73ファイルを構築する
	 * @param pathName T73ファイルパス
	 */
	public T73File(final String pathName) {
		path = pathName;
	}
	/**
	 * T73ファイルを構築する
	 * @param parent 親T73ファイルパス
	 * @param child 子T73ファイルパス（相対パス）
	 */
	public T73File(final String parent,final String child) {
		// java.io.File inserts the separator between the two parts, so ("a","b") gives "a/b" on
		// Unix.
		path = (new File(parent,child)).getPath();
	}
	/**
	 * T73ファイルを構築する
	 * @param parent 親T73ファイル
	 * @param child 子T73ファイルパス（相対パス）
	 */
	public T73File(final T73File parent,final String child) {
		path = (new File(parent.getPath(),child)).getPath();
	}

	/**
	 * T73ファイルの比較
	 * @param other 比較対象のT73ファイル
	 * @return 比較結果
	 */
	@Override
	public int compareTo(final T73File other) {
		// Invalid paths, and a null argument, sort before valid ones and compare equal to each
		// other. Valid paths use plain String ordering.
		boolean o_isValid = (other==null)?false:other.isValid();
		if (!isValid()) {
			if (!o_isValid) return 0;
			return -1;
		}
		if (!o_isValid) return 1;
		return path.compareTo(other.path);
	}
	/**
	 * T73ファイルのハッシュコード
	 * @return T73ファイルのハッシュコード
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: all invalid paths are equal to one another, so they share hash
		// 0.
		if (!isValid()) return 0;
		return path.hashCode();
	}
	/**
	 * T73ファイルの同一性
	 * @param other 比較対象のT73ファイル
	 * @return 同一性判定結果
	 */
	public boolean equals(final T73File other) {
		// null and invalid count alike, so two invalid paths are equal and an invalid path never
		// equals a valid one.
		boolean o_isValid = (other==null)?false:other.isValid();
		if (!isValid()) {
			return !o_isValid;
		}
		if (!o_isValid) return false;
		return path.equals(other.path);
	}
	/**
	 * T73ファイルの同一性
	 * @param o 比較対象のオブジェクト
	 * @return 同一性判定結果
	 */
	@Override
	public boolean equals(final Object o) {
		// Delegates so that hash-based collections use the same rule; objects that are not T73File
		// are never equal.
		if (o instanceof T73File) return equals((T73File)o);
		return false;
	}

	/**
	 * サブファイルのT73ファイルを作成する
	 * @param child サブファイルパス
	 * @return サブファイルのT73ファイル
	 */
	public T73File concatenate(String child) {
		// Strips every leading separator so the child is joined as relative; for example "//b"
		// under "a" gives "a/b".
		while (child.startsWith(File.separator)) {
			child = child.substring(1);
		}
		return (new T73File(this,child));
	}

	/**
	 * 最終パス名を名前のみで変更する
	 * @param name 変更対象名
	 * @return 最終パス名を変更したT73File
	 */
	public T73File replaceName(String name) {
		// Only the last component changes: "a/b.txt" with "c.txt" gives "a/c.txt", and a bare
		// "b.txt" gives just "c.txt".
		String dir = (new File(path)).getParent();
		if (dir==null) return new T73File(name);
		return new T73File(dir,name);
	}

	/**
	 * 変形パスを修正する
	 * @return パスを修正したT73File
	 */
	public T73File getCanonicalT73File() {
		// An invalid path yields a T73File with an empty path.
		if (!isValid()) return new T73File();
		String p = path;
		// Removes "." segments and repeats until a pass changes nothing, because replaceAll
		// consumes the shared slash of adjacent matches: "a/././b" becomes "a/./b" on the first
		// pass and "a/b" on the second.
		while (true) {
			String p_ = p;
			p = p.replaceAll("/\\./", "/")
					// 先頭の場合
					.replaceAll("^\\./", "")
					// 末尾にある場合
					.replaceAll("/\\.$", "");
			if (p_.equals(p)) break;
		}
		// Collapses "name/.." pairs, repeating until stable. The lookahead stops a ".." from
		// cancelling another "..", so unresolved leading ".." segments stay. For example,
		// "a/b/../../c" becomes "a/../c" and then "c".
		while (true) {
			String p_ = p;
			p = p.replaceAll("/(?!\\.\\./)[^/]+/\\.\\./", "/")
					// 先頭の場合
					.replaceAll("^(?!\\.\\./)[^/]+/\\.\\./", "")
					// 末尾にある場合
					.replaceAll("/(?!\\.\\./)[^/]+/\\.\\.$", "");
			if (p_.equals(p)) break;
		}
		return new T73File(p);
	}

	/**
	 * UNIX格納フォルダを含むパスを取得する
	 * @return 格納フォルダを含むパス、無効な場合はnull
	 */
	public String getUnixPath() {
		// Resolves the path under UnixData; a leading separator in path still lands under
		// UnixData, because File(parent, child) joins the two.
		return isValid() ? (new File(UnixData,path)).getPath() : null;
	}
	/**
	 * UNIX格納フォルダを含むFileを取得する
	 * @return 格納フォルダを含むFile、無効な場合はnull
	 */
	public File getUnixFile() {
		// Returns null for an invalid path, which is why each method below tests isValid before
		// dereferencing the result.
		return isValid() ? new File(UnixData,path) : null;
	}

	/**
	 * フォルダあるいはファイルが存在するか否かを返す
	 * @return フォルダあるいはファイルが存在する場合はtrue(無効な場合はfalse)
	 */
	public boolean exists() { return isValid() && getUnixFile().exists(); }

	/**
	 * ファイルであるか否かを返す
	 * @return ファイルである場合はtrue(無効な場合はfalse)
	 */
	public boolean isFile() { return isValid() && getUnixFile().isFile(); }

	/**
	 * フォルダであるか否かを返す
	 * @return フォルダである場合はtrue(無効な場合はfalse)
	 */
	public boolean isDirectory() { return isValid() && getUnixFile().isDirectory(); }

	/**
	 * 指定したフォルダが上位フォルダであるかを返す
	 * @param file フォルダ下位にあるか否かを判定するフォルダ(file)
	 * @return フォルダ下位にある場合はtrue(無効な場合はfalse)
	 */
	public boolean isAncestorOf(final T73File file) {
		// The file argument must not be null.
		if (!isValid() || !file.isValid()) return false;
		// The separator is appended (unless already present) so that "/a/bc" is not taken as a
		// descendant of "/a/b"; a path is never its own ancestor.
		String prefix = path.endsWith(File.separator) ? path : path+File.separator;
		return file.path.startsWith(prefix) && !file.path.equals(path);
	}

	/**
	 * 指定したフォルダが直属の親フォルダであるかを返す
	 * @param file 親フォルダか否かを判定するフォルダ(file)
	 * @return フォルダ下位にある場合はtrue(無効な場合はfalse)
	 */
	public boolean isParentOf(final T73File file) {
		if (!isValid() || !file.isValid()) return false;
		// The argument's parent comes from its path string, so "a/b" is the parent of "a/b/c" but
		// not of "a/b/c/d".
		return equals(file.getParentT73File());
	}

	/**
	 * フォルダ下位にあるオブジェクト(ファイルあるいはフォルダ)の相対パスを取得する
	 * @param ancestor 上位フォルダ
	 * @return 相対パス(指定していないなど失敗した場合はnull)
	 */
	public String getDecendantPath(T73File ancestor) {
		// Returns null unless ancestor is a strict ancestor. Otherwise the ancestor path plus one
		// separator is cut off, so ancestor "a/b" and this path "a/b/c/d" give "c/d".
		if (!ancestor.isAncestorOf(this)) return null;
		String prefix = ancestor.path.endsWith(File.separator) ? ancestor.path : ancestor.path+File.separator;
		if (path.startsWith(prefix)) {
			return path.substring(prefix.length());
		}
		return null;
	}

	/**
	 * フォルダあるいはファイルを消去する
	 * @return 処理結果(失敗時false)
	 */
	public boolean delete() { return isValid() && getUnixFile().delete(); }

	/**
	 * フォルダを作成する
	 * @return 処理結果(失敗時false)
	 */
	public boolean mkdir() { return isValid() && getUnixFile().mkdir(); }

	/**
	 * 必要な複数フォルダを作成する
	 * @return 処理結果(失敗時false)
	 */
	public boolean mkdirs() { return isValid() && getUnixFile().mkdirs(); }

	/**
	 * フォルダあるいはファイルサイズを取得する
	 * @return ファイルサイズ(無効な場合は0)
	 */
	public long length() { return isValid() ? getUnixFile().length() : 0L; }

	/**
	 * フォルダあるいはファイルの最終更新時刻を取得する
	 * @return 最終更新時刻(無効な場合は0)
	 */
	public long lastModified() { return isValid() ? getUnixFile().lastModified() : 0L; }

	/**
	 * フォルダあるいはファイルの最終更新時刻を設定する
	 * @param modified 更新時刻
	 * @return すでに同じあるいは変更成功でtrue
	 */
	public boolean setLastModified(final long modified) {
		// Returns true without touching the file when the timestamp already matches.
		if (!isValid()) return false;
		if (lastModified()==modified) return true;
		return getUnixFile().setLastModified(modified);
	}

	/**
	 * フォルダの下位のファイル/フォルダ名のリストを取得する
	 * @return 下位アイテム群
	 */
	public String[] list() {
		// null for an invalid path. File.list also returns null when the target is not a directory
		// or cannot be read.
		if (!isValid()) return null;
		return getUnixFile().list();
	}
	/**
	 * フォルダの下位のファイル/フォルダ名のリストを取得する(ソート済み)
	 * @return 下位アイテム群
	 */
	public String[] sortedList() {
		if (!isValid()) return null;
		String[] list = getUnixFile().list();
		if (list!=null && list.length>1) {
			// Case-insensitive order, so "B" and "a" come out as "a", "B". Arrays with zero or one
			// entry are returned unsorted.
			Arrays.sort(list,new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
		}
		return list;
	}

	/**
	 * テンポラリー作業フォルダを取得する
	 * @return テンポラリー作業フォルダ
	 */
	public File getTempDirectory() {
		// Walks up from the resolved file until it reaches the in, out or share root and returns
		// that root's temp folder. Anything outside those roots, and any invalid path, uses
		// UnixDataTemp. equals is called on the three roots, so they must be set.
		if (!isValid()) return UnixDataTemp;
		File dir = getUnixFile();
		while (true) {
			if (UnixDataIn.equals(dir)) return UnixDataInTemp;
			if (UnixDataOut.equals(dir)) return UnixDataOutTemp;
			if (UnixDataShare.equals(dir)) return UnixDataShareTemp;
			dir = dir.getParentFile();
			if (dir==null) break;
		}
		return UnixDataTemp;
	}
	/**
	 * テンポラリーファイルを作る
	 * @return テンポラリーファイル
	 */
	public File createTempFile() {
		try {
			String name = getName();
			// An empty name returns null, so callers must check the result.
			if (!TextUtility.textIsValid(name)) return null;
			// File.createTempFile needs a prefix of at least three characters. The name is cut to
			// 16 characters, padded when short, and ends with a dot before the random part, so
			// "ab" gives the prefix "abxxx.", and the null suffix adds ".tmp".
			if (name.length()>16) name = name.substring(0,16);
			if (name.length()<3) name = name+"xxx";
			name = name+".";
			return File.createTempFile(name, null, getTempDirectory());
		} catch (IOException ex) {
			System.err.println(ex.toString());
			System.err.println("\tpath: "+path);
		}
		return null;
	}

	/**
	 * あるファイルが指定したファイルとBody同一であるかを確認する
	 * @param other 比較ファイル
	 * @param full フルチェック
	 * @return 同一の場合true
	 */
	public boolean equivalentBodyTo(final T73File other,final boolean full) {
		{
			// Two missing files count as equivalent; if only one exists they are not.
			boolean e1 = exists(), e2 = other.exists();
			if (e1!=e2) return false;
			if (!e1 && !e2) return true;
		}
		{
			// Equal modification time and equal size are both required before any bytes are read,
			// so identical content with different timestamps compares as different.
			long lm1,lm2;
			lm1 = lastModified(); lm2 = other.lastModified();
			if (lm1!=lm2) return false;
			long len1,len2;
			len1 = length(); len2 = other.length();
			if (len1!=len2) return false;
		}
		boolean eq = true;
		{
			BufferedInputStream in1 = null;
			BufferedInputStream in2 = null;
			try {
				in1 = new BufferedInputStream(new FileInputStream(this.getUnixFile()));
				in2 = new BufferedInputStream(new FileInputStream(other.getUnixFile()));
				{
					byte[] buf1 = new byte[BufferSize];
					byte[] buf2 = new byte[BufferSize];
					int len1,len2;
					// With full set, the loop reads to the end of the stream. Otherwise it
					// compares at most CompareSize blocks of BufferSize bytes, that is 4 × 65536 =
					// 262144 bytes from the start.
					for (int i=0; (full || i<CompareSize) && eq; i++) {
						// Both buffers are zeroed each round, so bytes left over from an earlier,
						// longer read cannot affect the whole-array comparison after a short read.
						Arrays.fill(buf1, (byte)0); Arrays.fill(buf2, (byte)0);
						len1 = in1.read(buf1, 0, buf1.length);
						len2 = in2.read(buf2, 0, buf2.length);
						// A mismatch in read length or content ends the loop through eq; reaching
						// the end of the stream (len1 <= 0) also stops it.
						if (len1!=len2 || !Arrays.equals(buf1,buf2)) eq = false;
						if (len1<=0) break;
					}
				}
			} catch (IOException ex) {
				// A read error counts as not equivalent.
				System.err.println(ex.toString());
				eq = false;
			}
			// Each stream is closed in its own try block, so a failure closing the first still
			// lets the second close.
			try {
				if (in1!=null) in1.close();
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
			try {
				if (in2!=null) in2.close();
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		}
		return eq;
	}

	/**
	 * あるファイルが指定したファイルとBody同一であるかを確認する
	 * @param other 比較ファイル
	 * @return 同一の場合true
	 */
	public boolean equivalentBodyTo(final T73File other) {
		return equivalentBodyTo(other, true);
	}

	/**
	 * あるファイルを指定ファイルに複製する
	 * @param dst 複製先ファイル
	 * @param s_body 内容複製
	 * @param forceRemake 強制複製(同日付であっても)
	 * @return 処理結果
	 */
	public boolean replicateTo(final T73File dst,final boolean s_body,final boolean forceRemake) {
		try {
			// The destination folder is created when missing; the copy gives up if it still does
			// not exist.
			T73File dpdir = dst.getParentT73File();
			if (dpdir!=null && !dpdir.exists()) dpdir.mkdirs();
			if (!dpdir.exists()) return false;
			// The source time is read before copying so that the destination can be stamped with
			// it at the end.
			long lm = lastModified();
			// 複製先が存在する場合は、最終更新日のみのコピーへ。
			if (!s_body && !forceRemake && dst.exists()) {
				dst.setLastModified(lm);
				return true;
			}
			BufferedInputStream in;
			in = new BufferedInputStream(new FileInputStream(this.getUnixFile()));
			// The content goes into a temp file in the destination's temporary folder, so the
			// destination stays as it was until the rename.
			File tmp = dst.createTempFile();
			// テンポラリーが作成できない場合
			if (tmp==null) { in.close(); return false; }
			BufferedOutputStream out;
			out = new BufferedOutputStream(new FileOutputStream(tmp));
			// When s_body is false, which reaches here only with forceRemake or a missing
			// destination, nothing is copied and the destination becomes an empty file carrying
			// the source's timestamp.
			if (s_body) {
				byte[] buf = new byte[BufferSize];
				int len;
				while (true) {
					len = in.read(buf,0,buf.length);
					// read returns -1 at the end of the stream.
					if (len<0) break;
					out.write(buf,0,len);
				}
			}
			in.close();
			out.close();
			// If the rename fails, false is returned and no timestamp is set.
			if (!tmp.renameTo(dst.getUnixFile())) return false;
			dst.setLastModified(lm);
		} catch (IOException ex) {
			// Any I/O error is printed together with both paths and reported as false.
			System.err.println(ex.toString());
			System.err.println("\tself: "+path);
			System.err.println("\tdest: "+dst.path);
			return false;
		}
		return true;
	}

	/**
	 * ファイルをタッチする
	 * @param modified タッチ時刻 0で現在時刻
	 * @return 処理結果
	 */
	public boolean touch(long modified) {
		try {
			// A value of 0 means the current time.
			if (modified==0L) {
				modified = ChronoUtility.nowAsEpochMillisecond();
			}
			// An empty file is created only when none exists, so existing content is not
			// truncated.
			if (!exists()) {
				BufferedOutputStream out =
					new BufferedOutputStream(new FileOutputStream(getUnixFile()));
				out.close();
			}
			// The result reflects whether the timestamp could be set.
			if (!setLastModified(modified)) return false;
		} catch (IOException ex) {
			System.err.println(ex.toString());
			return false;
		}
		return true;
	}

	static List<Pattern> noReplicateRegexPatterns = new ArrayList<Pattern>();
	static void addNoReplicatePattern(final String regex) {
		// ^ and $ are added so that each pattern must match the whole file name.
		noReplicateRegexPatterns.add(Pattern.compile("^"+regex+"$"));
	}
	/**
	 * True when the last path component fully matches any registered pattern; with no patterns
	 * registered, the result is false.
	 */
	public boolean hasNoReplicateName() {
		String name = getName();
		for (Pattern pattern : noReplicateRegexPatterns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) return true;
		}
		return false;
	}

	static List<Pattern> chronoRegexPatterns = new ArrayList<Pattern>();
	static void addChronologicalPattern(final String regex) {
		chronoRegexPatterns.add(Pattern.compile("^"+regex+"$"));
	}
	/**
	 * Tests the last path component against the chronological patterns, just as hasNoReplicateName
	 * does.
	 */
	boolean hasChronologicalName() {
		String name = getName();
		for (Pattern pattern : chronoRegexPatterns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) return true;
		}
		return false;
	}
	/**
	 * The first matching pattern rebuilds the name from group 1, plus "." and group 3 when the
	 * pattern has three or more groups; with no match, the name is kept. For example, the pattern
	 * "(.+)_(\d+)\.(txt)" turns "log_20.txt" into "log.txt". Every pattern registered here needs
	 * at least one group.
	 */
	T73File getNonChronologicalFile() {
		String name = getName();
		for (Pattern pattern : chronoRegexPatterns) {
			Matcher matcher = pattern.matcher(name);
			if (!matcher.matches()) continue;
			name = matcher.group(1);
			if (matcher.groupCount()>=3) name = name+"."+matcher.group(3);
			break;
		}
		return replaceName(name);
	}
	/**
	 * True when this name is a chronological variant of ref: group 1 must equal ref's base name,
	 * and group 3, when present, must equal ref's extension.
	 */
	boolean hasChronologicalName(final T73File ref) {
		String rname = ref.getBaseName();
		String rext = ref.getExtension();
		String name = getName();
		for (Pattern pattern : chronoRegexPatterns) {
			Matcher matcher = pattern.matcher(name);
			if (!matcher.matches()) continue;
			int n = matcher.groupCount();
			if (rname.equals(matcher.group(1)) && (n<3||rext.equals(matcher.group(3)))) return true;
		}
		return false;
	}
	/**
	 * Keeps the text before the last dot. A name with no dot, or whose only dot is its first
	 * character, is kept whole: ".bashrc" stays as it is, and "a.b.c" gives "a.b".
	 */
	public String getBaseName() {
		String name = getName();
		int idx = name.lastIndexOf(".");
		if (idx>0) name = name.substring(0,idx);
		return name;
	}
	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is the first
	 * character; "a.b.c" gives "c".
	 */
	public String getExtension() {
		String ext = getName();
		int idx = ext.lastIndexOf(".");
		if (idx>0) return ext.substring(idx+1);
		return "";
	}

	/**
	 * Orders by base name only, ignoring folder and extension.
	 */
	int compareToChronologic(final T73File other) {
		return getBaseName().compareTo(other.getBaseName());
	}

	static List<Pattern> packageFolderRegexPatterns = new ArrayList<Pattern>();
	static void addPackageFolderPattern(final String regex) {
		packageFolderRegexPatterns.add(Pattern.compile("^"+regex+"$"));
	}
	boolean isPackageFolder() {
		String name = getName();
		for (Pattern pattern : packageFolderRegexPatterns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) return true;
		}
		return false;
	}
	/**
	 * "a/x.txt" with "csv" gives "a/x.csv"; a name without a dot simply gets ".csv" appended.
	 */
	public T73File replaceExtension(String ext) {
		return replaceName(getBaseName()+"."+ext);
	}

	public static String urlEncoded(final String path) {
		if (!TextUtility.textIsValid(path)) return "";
		StringBuilder sb = new StringBuilder();
		// Splitting on "/" with a negative limit keeps empty segments, so leading, trailing and
		// doubled slashes survive. Each segment is split on spaces and the pieces are rejoined
		// with "%20", so spaces come out as %20 whatever textURLEncode does with them: "a b/c"
		// gives encode("a") + "%20" + encode("b") + "/" + encode("c").
		String[] dirs = path.split("/", -2);
		int n = 0;
		for (String dir : dirs) {
			if (n>0) sb.append("/");
			String[] parts = dir.split(" ", -2);
			for (int i=0; i<parts.length-1; i++) sb.append(TextUtility.textURLEncode(parts[i])+"%20");
			if (parts.length>=1) sb.append(TextUtility.textURLEncode(parts[parts.length-1]));
			n++;
		}
		return sb.toString();
	}
	public String urlEncoded() {
		return urlEncoded(getPath());
	}
	/**
	 * 一時ファイルを扱うOutputStream<br>
	 * 内容のサイズが指定以下の場合は、ByteArrayOutputStreamとしてメモリ上で処理、
	 * 指定を超える場合は、一時操作ファイルを作成して処理
	 */
	class TempOutputStream extends OutputStream {
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		/**
		 * The limit is in bytes. The switch happens only when the size exceeds it, so exactly
		 * limit bytes stay in memory.
		 */
		int limit;
		File tmp;
		/**
		 * 一時OutputStreamコンストラクタ
		 * @param limit サイズ限界
		 */
		TempOutputStream(final int limit) {
			this.limit = limit;
			this.bos = new ByteArrayOutputStream();
		}
		/**
		 * Byte配列(バッファ)の書き込み
		 * @param b Byteバッファ
		 * @param off 開始オフセット
		 * @param len データ長
		 */
		@Override
		public void write(final byte[] b,final int off,final int len) throws IOException {
			// Writes go straight to the file after the switch; otherwise they go to memory, and
			// the size is checked after each write.
			if (fos!=null) {
				fos.write(b, off, len);
			} else if (bos==null) {
				return;
			} else {
				bos.write(b, off, len);
				check_size(false);
			}
		}
		@Override
		public void write(final int b) throws IOException {
			if (fos!=null) {
				fos.write(b);
			} else if (bos==null) {
				return;
			} else {
				bos.write(b);
				check_size(false);
			}
		}
		@Override
		public void close() throws IOException {
			if (fos!=null) {
				fos.close();
			} else if (bos!=null) {
				bos.close();
			}
		}
		/**
		 * forceFile switches even when the data is small. After the switch, bos is null, so
		 * unforced calls do nothing. With limit 10, the eleventh byte moves all 11 bytes into the
		 * file. Closing a ByteArrayOutputStream has no effect, so writeTo still copies its
		 * content.
		 */
		private void check_size(final boolean forceFile) throws IOException {
			if (forceFile || bos!=null) {
				if (forceFile || bos.size()>limit) {
					if (bos!=null) bos.close();
					fos = new FileOutputStream(tmp = createTempFile());
					if (bos!=null) bos.writeTo(fos);
					bos = null;
				}
			}
		}
		/**
		 * 保存ファイルを生成する
		 * @return 保存ファイル
		 */
		File createFile() {
			// The switch to a file is forced only while the data is still in memory, and fos is
			// then closed so the file is complete. If the stream had already switched, tmp is
			// returned with fos still open until close() is called.
			if (tmp==null) {
				try {
					check_size(true);
					fos.close();
				} catch (IOException ex) {
					System.err.println(ex);
				}
			}
			return tmp;
		}
		/**
		 * 保存ファイルを取得する(あるいはnull)
		 * @return 保存ファイル
		 */
		File getFile() {
			return tmp;
		}
		/**
		 * ByteArrayを取得する(あるいはnull)
		 * @return ByteArray
		 */
		byte[] getByteArray() {
			// Non-null only while the data is still held in memory.
			return bos!=null ? bos.toByteArray() : null;
		}
		/**
		 * TempOutputStream オブジェクトの廃棄
		 */
		void dispose() {
			// Deletes any temp file and drops both streams, so later writes are ignored.
			if (tmp!=null) tmp.delete();
			tmp = null;
			fos = null;
			bos = null;
		}
	}

	/**
	 * 一時OutputStreamの作成
	 * @param limit サイズ限界
	 * @return 一時OutputStream
	 */
	TempOutputStream createTempOutputStream(int limit) {
		// The stream belongs to this T73File, so any temp file goes into this file's temporary
		// folder.
		return new TempOutputStream(limit);
	}

	public String getFolderIconPath() {
		return "/icons/folder.png";
	}
	public String getFileIconPath() {
		String iconpath = "/icons/text.png";
		String ext = getExtension();
		if (TextUtility.textIsValid(ext)) {
			ext = ext.toLowerCase();
			// The lowercased extension selects the icon; an unknown or missing extension keeps the
			// text icon.
			switch (ext) {
			case "doc": case "docx": case "rtf":
				iconpath = "/icons/type73-word.png"; break;
			case "xls": case "xlsx": case "csv":
				iconpath = "/icons/type73-excel.png"; break;
			case "ppt": case "pptx":
				iconpath = "/icons/type73-ppt.png"; break;
			case "jtd":
				iconpath = "/icons/type73-jtd.png"; break;
			case "pdf":
				iconpath = "/icons/type73-pdf.png"; break;
			case "url":
				iconpath = "/icons/type73-url.png"; break;
			case "jpg": case "jpeg": case "png": case "gif":
				iconpath = "/icons/image2.png"; break;
			}
		}
		return iconpath;
	}
}
