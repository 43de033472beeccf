package jp.ac.ixteria.db.t73;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73.T73Location;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * ファイル索引（ファイルの名前・大きさ・日付と内容のテキスト）をデータベースに保持する。
 * IndexMakerが登録し，T73Searchが検索する。
 */
public class T73Index {

	/**
	 * 内容を索引化するファイルの拡張子（小文字）
	 */
	static final Set<String> s_analyze_fulltext_extensions = new HashSet<>(Arrays.asList(
			new String[] { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "pdf" }
			));

	private static PgRDB.Table rdbTable = new PgRDB.Table("content_index");

	private static PgRDB.Column c_Path = new PgRDB.Column("c_path");
	private static PgRDB.Column c_Location = new PgRDB.Column("c_location");
	private static PgRDB.Column c_Name = new PgRDB.Column("c_name");
	private static PgRDB.Column c_IsDir = new PgRDB.Column("c_isdir", PgRDB.CT_Boolean);
	private static PgRDB.Column c_Length = new PgRDB.Column("c_length", PgRDB.CT_Long);
	private static PgRDB.Column c_Timestamp = new PgRDB.Column("c_timestamp", PgRDB.CT_Long);
	private static PgRDB.Column c_Content = new PgRDB.Column("c_content");
	private static PgRDB.Column c_Registered = new PgRDB.Column("c_registered", PgRDB.CT_Long);

	private static final String FIELDS = "c_path, c_isdir, c_length, c_timestamp";

	/**
	 * 索引の1項目
	 */
	public static class ContentInfo implements Serializable {
		public T73File file;
		public boolean exists = false;
		public boolean isdir = false;
		public long length = 0;
		public long timestamp = 0;
		/** 内容を解析するファイルの中身（解析しないときはnull） */
		public byte[] body = null;

		public ContentInfo(T73File f) {
			this.file = f;
		}
	}

	/**
	 * テーブルを作成する。
	 * @param renew trueのとき既存のテーブルを作り直す。
	 */
	static void createTable(boolean renew) throws SQLException {
		if(renew || !T73.t73rdb_cluster.exists(rdbTable)) {
			T73.t73rdb_cluster.dropTable(rdbTable);
			T73.t73rdb_cluster.createTable(rdbTable, new PgRDB.Column[]{c_Path, c_Location, c_Name, c_IsDir, c_Length, c_Timestamp, c_Content, c_Registered});
			T73.t73rdb_cluster.createIndex(rdbTable, c_Path, true);
			T73.t73rdb_cluster.createIndex(rdbTable, c_Location, false);
		}
	}

	/**
	 * 索引の場所名（"i", "o", "s"），そのどれでもなければ""
	 */
	static String locationOf(T73File file) {
		if(T73.WebDataIn.isAncestorOf(file)) return T73.DataInDir;
		if(T73.WebDataOut.isAncestorOf(file)) return T73.DataOutDir;
		if(T73.WebDataShare.isAncestorOf(file)) return T73.DataShareDir;
		return "";
	}

	private static String locationOf(T73Location loc) {
		switch(loc) {
		case T73IN: return T73.DataInDir;
		case T73OUT: return T73.DataOutDir;
		case T73SHARE: return T73.DataShareDir;
		default: return "";
		}
	}

	/**
	 * LIKEの特殊文字をエスケープする
	 */
	private static String likeEscaped(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * ファイルの中身からテキストを取り出す
	 * @return テキスト，取り出せないときはnull
	 */
	static String extractText(String extension, byte[] body) {
		try {
			switch(extension) {
			case "pdf":
				try(PDDocument doc = PDDocument.load(body)) {
					return new PDFTextStripper().getText(doc);
				}
			case "rtf":
				RTFEditorKit kit = new RTFEditorKit();
				Document doc = kit.createDefaultDocument();
				kit.read(new ByteArrayInputStream(body), doc, 0);
				return doc.getText(0, doc.getLength());
			default:
				try(POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(body))) {
					return extractor.getText();
				}
			}
		} catch(Exception ex) {
			System.err.println("T73Index.extractText: " + ex);
			return null;
		}
	}

	/**
	 * ファイルの索引を登録する。ファイルが存在しない場合は，そのファイル（とその下位）の索引を削除する。
	 */
	static void register(ContentInfo ci) {
		if(!ci.file.isValid()) return;
		T73RDB rdb = T73.t73rdb_cluster.reserveRDB();
		try {
			Connection con = rdb.getConnection();
			if(!ci.exists) {
				try(PreparedStatement st = con.prepareStatement("DELETE FROM " + rdbTable + " WHERE c_path = ? OR c_path LIKE ?")) {
					st.setString(1, ci.file.getPath());
					st.setString(2, likeEscaped(ci.file.getPath()) + "/%");
					st.executeUpdate();
				}
				return;
			}
			String content = null;
			if(ci.body != null) {
				content = extractText(ci.file.getExtension().toLowerCase(), ci.body);
				if(content != null) content = content.replace("\u0000", "");
			}
			try(PreparedStatement st = con.prepareStatement(
					"INSERT INTO " + rdbTable + " (c_path, c_location, c_name, c_isdir, c_length, c_timestamp, c_content, c_registered)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
					+ " ON CONFLICT (c_path) DO UPDATE SET c_location = EXCLUDED.c_location, c_name = EXCLUDED.c_name,"
					+ " c_isdir = EXCLUDED.c_isdir, c_length = EXCLUDED.c_length, c_timestamp = EXCLUDED.c_timestamp,"
					+ " c_content = EXCLUDED.c_content, c_registered = EXCLUDED.c_registered")) {
				st.setString(1, ci.file.getPath());
				st.setString(2, locationOf(ci.file));
				st.setString(3, ci.file.getBaseName());
				st.setBoolean(4, ci.isdir);
				st.setLong(5, ci.length);
				st.setLong(6, ci.timestamp);
				st.setString(7, content);
				st.setLong(8, ChronoUtility.nowAsEpochMillisecond());
				st.executeUpdate();
			}
		} catch(SQLException ex) {
			rdb.renew();
			T73RDB.printSQLError(System.err, "T73Index.register()", ex);
		} finally {
			T73.t73rdb_cluster.releaseRDB(rdb);
		}
	}

	/**
	 * 問い合わせを実行してContentInfoのリストを返す
	 */
	private static List<ContentInfo> query(String sql, List<Object> params) throws SQLException {
		List<ContentInfo> list = new ArrayList<>();
		T73RDB rdb = T73.t73rdb_cluster.reserveRDB();
		try(PreparedStatement st = rdb.getConnection().prepareStatement(sql)) {
			for(int i = 0; i < params.size(); i++) {
				st.setObject(i + 1, params.get(i));
			}
			try(ResultSet rs = st.executeQuery()) {
				while(rs.next()) {
					ContentInfo ci = new ContentInfo(new T73File(rs.getString(1)));
					ci.exists = true;
					ci.isdir = rs.getBoolean(2);
					ci.length = rs.getLong(3);
					ci.timestamp = rs.getLong(4);
					list.add(ci);
				}
			}
		} catch(SQLException ex) {
			rdb.renew();
			throw ex;
		} finally {
			T73.t73rdb_cluster.releaseRDB(rdb);
		}
		return list;
	}

	/**
	 * 場所locの索引のうち，age（ミリ秒）以上前に登録されたものを返す（パス順）。
	 * @return 索引のリスト，エラーのときはnull
	 */
	static List<ContentInfo> getAllIndex(String loc, long age, int limit, int offset) {
		try {
			return query("SELECT " + FIELDS + " FROM " + rdbTable + " WHERE c_location = ? AND c_registered <= ? ORDER BY c_path LIMIT ? OFFSET ?",
					Arrays.<Object>asList(loc, ChronoUtility.nowAsEpochMillisecond() - age, limit, offset));
		} catch(SQLException ex) {
			T73RDB.printSQLError(System.err, "T73Index.getAllIndex()", ex);
			return null;
		}
	}

	/**
	 * 組織・教職員のフォルダ（場所loc）の下にあるファイルとフォルダの索引を返す。
	 */
	static List<ContentInfo> getRealmFiles(T73Realm realm, T73Location loc) {
		T73File home = realm.getWebHome(loc);
		if(home == null) return new ArrayList<>();
		try {
			return query("SELECT " + FIELDS + " FROM " + rdbTable + " WHERE c_location = ? AND c_path LIKE ? ORDER BY c_path",
					Arrays.<Object>asList(locationOf(loc), likeEscaped(home.getPath()) + "/%"));
		} catch(SQLException ex) {
			T73RDB.printSQLError(System.err, "T73Index.getRealmFiles()", ex);
			return new ArrayList<>();
		}
	}

	/**
	 * 索引を検索する。
	 * @param location 場所 ("i", "o", "s")
	 * @param path この下を検索するフォルダ（無効なT73Fileのときは場所全体）
	 * @param target "folder": フォルダ名, "file": ファイル名, "file_with_content": ファイル名と内容, それ以外: フォルダ名とファイル名
	 * @param word 空白で区切った検索語句（名前は拡張子を除いて照合する）
	 * @param ordered 語句がこの並び順で名前に現れること
	 * @param order 表示順序 (nameA, nameD, sizeA, sizeD, dateA, dateD)
	 * @param max 最大件数
	 * @param offset 開始位置
	 * @return 見つかった索引のリスト
	 */
	public static List<ContentInfo> search(String location, T73File path, String target, String word, boolean ordered, String order, int max, int offset) {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT " + FIELDS + " FROM " + rdbTable + " WHERE c_location = ?");
		params.add(location);
		if(path != null && path.isValid()) {
			sql.append(" AND c_path LIKE ?");
			params.add(likeEscaped(path.getPath()) + "/%");
		}

		List<String> words = new ArrayList<>();
		if(TextUtility.textIsValid(word)) {
			for(String w : word.trim().split("\\s+")) {
				if(TextUtility.textIsValid(w)) words.add(likeEscaped(w));
			}
		}
		StringBuilder nameCond = new StringBuilder("TRUE");
		List<Object> nameParams = new ArrayList<>();
		if(ordered && !words.isEmpty()) {
			nameCond = new StringBuilder("c_name ILIKE ?");
			nameParams.add("%" + String.join("%", words) + "%");
		} else {
			for(String w : words) {
				nameCond.append(" AND c_name ILIKE ?");
				nameParams.add("%" + w + "%");
			}
		}

		switch(target == null ? "" : target) {
		case "folder":
			sql.append(" AND c_isdir AND (").append(nameCond).append(")");
			params.addAll(nameParams);
			break;
		case "file":
			sql.append(" AND NOT c_isdir AND (").append(nameCond).append(")");
			params.addAll(nameParams);
			break;
		case "file_with_content":
			sql.append(" AND NOT c_isdir AND ((").append(nameCond).append(") OR (c_content IS NOT NULL");
			params.addAll(nameParams);
			for(String w : words) {
				sql.append(" AND c_content ILIKE ?");
				params.add("%" + w + "%");
			}
			sql.append("))");
			break;
		default:
			sql.append(" AND (").append(nameCond).append(")");
			params.addAll(nameParams);
			break;
		}

		switch(order == null ? "" : order) {
		case "nameA": sql.append(" ORDER BY c_name, c_path"); break;
		case "nameD": sql.append(" ORDER BY c_name DESC, c_path DESC"); break;
		case "sizeA": sql.append(" ORDER BY c_length, c_path"); break;
		case "sizeD": sql.append(" ORDER BY c_length DESC, c_path"); break;
		case "dateA": sql.append(" ORDER BY c_timestamp, c_path"); break;
		case "dateD": sql.append(" ORDER BY c_timestamp DESC, c_path"); break;
		default: sql.append(" ORDER BY c_path"); break;
		}
		sql.append(" LIMIT ? OFFSET ?");
		params.add(max);
		params.add(offset);

		try {
			return query(sql.toString(), params);
		} catch(SQLException ex) {
			T73RDB.printSQLError(System.err, "T73Index.search()", ex);
			return new ArrayList<>();
		}
	}
}
