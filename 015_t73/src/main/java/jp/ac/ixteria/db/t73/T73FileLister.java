/*
 * Turns a list of FileInfo records into a spreadsheet saved at the target file, through
 * FileListWorkbookCreator. Records are sorted by folder and then by name and written one per row,
 * with at most 10000 rows per sheet. Folder paths are shown relative to the target's folder, and
 * source and destination paths relative to that folder, to the home folder, or in full.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * T73ファイルリスタ
 */
public class T73FileLister {
	/**
	 * Base for showing source and destination paths that lie outside the target's folder.
	 */
	T73File myHome0;
	T73File myFolder0;
	T73File file;
	List<FileInfo> list0;
	/**
	 * ファイルリストの汎用的な要素群
	 */
	static class FileInfo implements Comparable<FileInfo>,Serializable {
		T73File folder;
		String name;
		long length;
		long lastModified;
		List<T73File> srcs;
		List<T73File> dsts;
		FileInfo(final T73File folder,final String name,
				final long length,final long lastModified,
				final List<T73File> srcs,final List<T73File> dsts) {
			this.folder = folder;
			this.name = name;
			if (this.name==null) this.name = "";
			this.length = length;
			this.lastModified = lastModified;
			this.srcs = (srcs!=null?new ArrayList<T73File>(srcs):null);
			this.dsts = (dsts!=null?new ArrayList<T73File>(dsts):null);
		}
		@Override
		public int compareTo(final FileInfo other) {
			int v;
			// A null folder sorts first: this null and other non-null gives 0 - 1 = -1. Entries in
			// the same folder are then ordered by name.
			if (folder==null || other.folder==null) v = (folder==null?0:1)-(other.folder==null?0:1);
			else v = folder.compareTo(other.folder);
			if (v!=0) return v;
			return name.compareTo(other.name);
		}
	}
	/**
	 * コンストラクタ
	 * @param home 基準のホーム
	 * @param target 出力ファイル名
	 * @param list ファイル情報群
	 */
	T73FileLister(final T73File home, final T73File target,final List<FileInfo> list) {
		myHome0 = home;
		file = target;
		// The list is copied so later changes to the caller's list do not reach the lister.
		// createWorkbook sorts into another new list, so list0 itself is not used up.
		list0 = new ArrayList<FileInfo>(list);
		myFolder0 = target.getParentT73File();
	}
	/** ヘッダー項目 */
	static String[] header = {"パス","フォルダ","ファイル","サイズ","最終更新","複製元","複製先"};
	/**
	 * ファイルリストを生成する
	 * @param realm T73レルム
	 */
	public void createFileList(final T73Realm realm) {
		// Builds the workbook and saves it to file; I/O errors are only printed.
		try {
			(new FileListWorkbookCreator(myHome0,myFolder0,list0)).save(file);
		} catch (IOException ex) {
			System.err.println(ex.toString());
		}
	}
	/**
	 * ファイルリストのワークブック生成器
	 */
	static private class FileListWorkbookCreator extends T73Workbook.WorkbookCreator {
		T73File myHome;
		T73File myFolder;
		List<FileInfo> list;
		FileListWorkbookCreator(final T73File home,final T73File folder,final List<FileInfo> list) {
			this.myHome = home;
			this.myFolder = folder;
			this.list = list;
		}
		/**
		 *  ワークブックの生成
		 * @param err エラー対応用プリントライター
		 */
		@Override
		public T73Workbook createWorkbook(final PrintWriter err) {
			T73Workbook book = new T73Workbook();
			int sno = 0;
			// 空白ワークシートを生成
			if (list==null || list.isEmpty()) {
				Sheet sheet = book.createSheet("リスト"+(++sno));
				book.setDefaultColumnStyle(sheet, header.length);
				int rows = 0;
				book.createHeader(sheet,(rows++),header);
				book.autoSizeColumn(sheet, header.length);
				book.setAutoFilter(sheet,header.length);
				return book;
			}
			//// 空白ワークシートではなかった場合
			FileInfo[] fiList = list.toArray(new FileInfo[list.size()]);
			Arrays.sort(fiList);
			list = new ArrayList<FileInfo>(Arrays.asList(fiList));
			while (!list.isEmpty()) {
				Sheet sheet = book.createSheet("リスト"+(++sno));
				book.setDefaultColumnStyle(sheet, header.length);
				int rows = 0;
				book.createHeader(sheet,(rows++),header);
				while (true) {
					if (list.isEmpty()) break;
					// The header is row 0 and data goes in rows 1 to 10000, so each sheet holds at
					// most 10000 records. For example, 25000 records give sheets リスト1 to リスト3 with
					// 10000, 10000 and 5000 records.
					if (rows>10000) break;
					FileInfo fi = list.remove(0);
					if (fi==null) break;
					Row row = book.createRow(sheet, rows++);
					int cols = 0;
					// The folder is relative to the target's folder; getDecendantPath gives null
					// when the folder is that folder itself or lies outside it.
					String folder = (fi.folder!=null)?fi.folder.getDecendantPath(myFolder):"";
					String path = TextUtility.textIsValid(folder) ? folder : "";
					// path joins folder and name with a separator and omits an empty part; folder
					// "x/y" and name "z.txt" give "x/y/z.txt".
					if (TextUtility.textIsValid(fi.name)) {
						if (TextUtility.textIsValid(path)) path = path+File.separator;
						path = path+fi.name;
					}
					book.createStringCell(row, cols++, path);
					book.createStringCell(row, cols++, folder);
					book.createStringCell(row, cols++, fi.name);
					// Entries without a name get a blank size cell.
					if (TextUtility.textIsValid(fi.name)) {
						book.createNumericCell(row, cols++, fi.length);
					} else {
						book.createBlankCell(row, cols++);
					}
					// lastModified is in epoch milliseconds and is formatted in the system default
					// time zone.
					book.createStringCell(row, cols++, ChronoUtility.toDateTimeText(
							ChronoUtility.epochMillisecondToDateTime(fi.lastModified),
							ZoneId.systemDefault()).toString());
					book.createStringCell(row, cols++, fileListToString(fi.srcs));
					book.createStringCell(row, cols++, fileListToString(fi.dsts));
				}
				book.autoSizeColumn(sheet, header.length);
				book.setAutoFilter(sheet,header.length);
			}
			return book;
		}
		/**
		 * エントリーファイルセットを文字列にする
		 * @param list エントリーファイルセット
		 * @return 改行で区切った文字列
		 */
		private String fileListToString(final List<T73File> list) {
			// Each file goes on its own line, shown relative to the target's folder when under it,
			// otherwise with a leading separator relative to home when under home, and otherwise
			// as its full path.
			if (list==null) return "";
			StringBuilder sb = new StringBuilder();
			for (T73File aFile : list) {
				if (sb.length()>0) sb.append("\n");
				if (myFolder.isAncestorOf(aFile)) sb.append(aFile.getDecendantPath(myFolder));
				else if (myHome.isAncestorOf(aFile)) sb.append(File.separator).append(aFile.getDecendantPath(myHome));
				else sb.append(aFile.toString());
			}
			return sb.toString();
		}
	}
}
