/*
 * Holds one configured shared folder: its name, its writer, reader and notify group lists, its
 * option text, and the config file it came from. Status and error messages about the folder are
 * collected on the object itself. The constructor normalizes separators and records errors for bad
 * names instead of throwing. load builds a map of these from a config dictionary. save writes a
 * map to a spreadsheet, adding blank rows for directory entries that have no configuration.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

class T73Synergy implements Serializable, T73.T73StatusListener {
	private static final String SN_folder = "フォルダ";
	private static final String CN_Folder = "フォルダ名";
	private static final String CN_Writer = "書グループ";
	private static final String CN_Reader = "読グループ";
	private static final String CN_Option = "オプション";
	private static final String CN_Notify = "通知アドレス";
	private static final String CN_Status = "状態";

	private String name;
	private String option;
	private T73GroupList writer;
	private T73GroupList reader;
	private T73GroupList notify;
	private T73File cause;
	/**
	 * Starts as an empty string and grows with newline-joined messages; error stays true once set
	 * and is never cleared.
	 */
	private String status;
	private boolean error;

	String getName() {
		return name;
	}

	String getWriter() {
		return writer.getContent();
	}

	String getReader() {
		return reader.getContent();
	}

	List<String> getWriterList() {
		return writer.getList();
	}

	List<String> getReaderList() {
		return reader.getList();
	}

	T73Group getNotifyGroup(T73Group.GroupResolver resolver, T73.T73StatusListener listener) {
		return notify.getGroup(resolver, listener);
	}

	T73File getCause() {
		return cause;
	}

	/**
	 * Resolves the folder under the realm's web home for T73SHARE by appending the configured
	 * name.
	 */
	String getPath(T73Realm realm) {
		return realm.getWebHome(T73.T73SHARE).concatenate(name).getPath();
	}

	T73File getT73File() {
		return cause.replaceName(name);
	}

	@Override
	public void addStatus(String message) {
		// A newline is added only when text already exists, so the first message has no leading
		// separator: "" then "a" gives "a", then adding "b" gives "a\nb".
		if (TextUtility.textIsValid(status)) {
			status += "\n";
		}
		status += message;
	}

	@Override
	public void addError(String message) {
		// Errors also go into the status text, so the spreadsheet's status column shows both notes
		// and errors.
		addStatus(message);
		error = true;
	}

	@Override
	public boolean hasError() {
		return error;
	}

	/**
	 * Only the writer, reader, notify and option settings count; name, cause and status are
	 * ignored.
	 */
	boolean isEmpty() {
		if (!writer.isEmpty()) {
			return false;
		}
		if (!reader.isEmpty()) {
			return false;
		}
		if (TextUtility.textIsValid(option)) {
			return false;
		}
		if (!notify.isEmpty()) {
			return false;
		}
		return true;
	}

	T73Synergy(String synergyName, String writerText, String readerText, String optionText, String notifyText, T73File causeFile) {
		this.name = synergyName;
		this.writer = new T73GroupList(writerText);
		this.reader = new T73GroupList(readerText);
		this.option = optionText;
		this.notify = new T73GroupList(notifyText);
		this.cause = causeFile;
		this.status = "";
		this.error = false;
		// Separators are replaced before validation, so "a¥b" is checked as "a/b"; these notes go
		// to status without setting the error flag.
		if (name.indexOf('¥') >= 0) {
			name = name.replaceAll("¥", "/");
			addStatus("¥を/に置き換えました．");
		}
		if (name.indexOf('\\') >= 0) {
			// The regex "\\\\" matches a single backslash character.
			name = name.replaceAll("\\\\", "/");
			addStatus("\\を/に置き換えました．");
		}
		// The checks form an else-if chain, so only the first failing rule is recorded: "/../x"
		// reports the leading-slash error only.
		if (!TextUtility.textIsValid(name)) {
			addError("（エラー）フォルダ名が指定されていません．");
		} else if (name.startsWith("/")) {
			addError("（エラー）/で始まるフォルダ名は許可されていません．");
		} else if (name.equals("..") || name.startsWith("../")) {
			addError("（エラー）..で始まるフォルダ名は許可されていません．");
		} else if (name.indexOf("/../") >= 0) {
			addError("（エラー）..を含むフォルダ名は許可されていません．");
		} else if (name.indexOf("//") >= 0) {
			addError("（エラー）//を含むフォルダ名は許可されていません．");
		}
	}

	/**
	 * Compares every configured field plus the cause file, but not status or error, so two entries
	 * differing only in messages are equivalent.
	 */
	boolean equivalentTo(T73Synergy synergy) {
		if (synergy == null) {
			return false;
		}
		if (!name.equals(synergy.name)) {
			return false;
		}
		if (!writer.equals(synergy.writer)) {
			return false;
		}
		if (!reader.equals(synergy.reader)) {
			return false;
		}
		if (!option.equals(synergy.option)) {
			return false;
		}
		if (!notify.equals(synergy.notify)) {
			return false;
		}
		if (!cause.equals(synergy.cause)) {
			return false;
		}
		return true;
	}

	T73Group getWriterGroup(T73Group.GroupResolver resolver, T73.T73StatusListener listener) {
		// An empty list yields null without calling the resolver or reporting anything to the
		// listener.
		if (writer.isEmpty()) {
			return null;
		}
		return writer.getGroup(resolver, listener);
	}

	T73Group getReaderGroup(T73Group.GroupResolver resolver, T73.T73StatusListener listener) {
		if (reader.isEmpty()) {
			return null;
		}
		return reader.getGroup(resolver, listener);
	}

	static Map<String, T73Synergy> load(T73Realm realm, T73File synergyFile, boolean refresh) throws UTLFException, IOException {
		// The folder config is read together with a sibling file named ".T73教職協働.utlf"; a null
		// dictionary means nothing was loaded.
		UDict dict = T73.loadConfigContext(realm, synergyFile, synergyFile.replaceName(".T73教職協働.utlf"), refresh);
		if (dict == null) {
			return null;
		}
		UObject folderObject = dict.getObject(SN_folder);
		// A missing or non-array folder section yields null rather than an empty map.
		if (folderObject == null || !folderObject.isArray()) {
			return null;
		}
		Map<String, T73Synergy> map_synergy = new HashMap<String, T73Synergy>();
		for (var aDict : folderObject.asArray().getObjectList(UDict.class)) {
			// The trimmed name is the map key, so a later row with the same name replaces an
			// earlier one.
			var fn = aDict.getText(CN_Folder, "").trim();
			map_synergy.put(fn, new T73Synergy(fn,
					aDict.getText(CN_Writer, "").trim(),
					aDict.getText(CN_Reader, "").trim(),
					aDict.getText(CN_Option, "").trim(),
					aDict.getText(CN_Notify, "").trim(),
					synergyFile));
		}
		return map_synergy;
	}

	static void save(T73File workbookFile, Map<String, T73Synergy> map, T73File synDir) {
		try {
			String[] list = null;
			List<String> fnList = new ArrayList<String>();
			if (synDir != null) {
				// Names starting with "." are skipped, and so are plain files starting with "@";
				// directories starting with "@" are kept.
				list = synDir.sortedList();
				for (var fn : list) {
					if (fn.startsWith(".")) {
						continue;
					}
					if (synDir.concatenate(fn).isFile() && fn.startsWith("@")) {
						continue;
					}
					fnList.add(fn);
				}
			}
			new SynergyWorkbookCreator(map, synDir, fnList).save(workbookFile);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	private static class SynergyWorkbookCreator extends T73Workbook.WorkbookCreator {
		Map<String, T73Synergy> map;
		T73File dir;
		List<String> list;

		SynergyWorkbookCreator(Map<String, T73Synergy> synergyMap, T73File synDir, List<String> fnList) {
			map = synergyMap;
			dir = synDir;
			list = fnList;
		}

		@Override
		public T73Workbook createWorkbook(PrintWriter err) {
			// Column order here must match the order cells are written in each row below.
			String[] header = new String[]{CN_Folder, CN_Writer, CN_Reader, CN_Option, CN_Notify, CN_Status};
			T73Workbook book = new T73Workbook();
			Sheet sheet = book.createSheet(SN_folder);
			book.setDefaultColumnStyle(sheet, header.length);
			int rows = 0;
			book.createHeader(sheet, rows++, header);
			// For an empty map, toArray returns the length-1 array holding a single null.
			String[] list = map.keySet().toArray(new String[1]);
			if (list.length > 1) {
				Arrays.sort(list, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
			for (var fn : list) {
				var synergy = map.get(fn);
				// This check skips the null key from an empty map, because HashMap.get(null)
				// returns null here.
				if (synergy != null) {
					Row row = book.createRow(sheet, rows++);
					int cols = 0;
					book.createStringCell(row, cols++, synergy.name);
					book.createStringCell(row, cols++, synergy.writer.getContent());
					book.createStringCell(row, cols++, synergy.reader.getContent());
					book.createStringCell(row, cols++, synergy.option);
					book.createStringCell(row, cols++, synergy.notify.getContent());
					book.createStringCell(row, cols++, synergy.status);
				}
			}
			// Folders found in the directory but not configured get empty rows
			if (dir != null && this.list != null) {
				for (var fn : this.list) {
					// Unconfigured names follow all configured rows, in the order the directory
					// listing gave them.
					if (!map.containsKey(fn)) {
						Row row = book.createRow(sheet, rows++);
						int cols = 0;
						book.createStringCell(row, cols++, fn);
						book.createStringCell(row, cols++, "");
						book.createStringCell(row, cols++, "");
						book.createStringCell(row, cols++, "");
						book.createStringCell(row, cols++, "");
						book.createStringCell(row, cols++, "");
					}
				}
			}
			// Sizing and the filter are applied after all rows exist, so the widths reflect the
			// final content.
			book.autoSizeColumn(sheet, header.length);
			book.setAutoFilter(sheet, header.length);
			return book;
		}

	}

}
