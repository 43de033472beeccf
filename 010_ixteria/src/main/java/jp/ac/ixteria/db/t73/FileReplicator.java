/*
 * Copies a file into a destination, or converts it to PDF when asked and its name matches a
 * registered pattern. Plain copies run on this worker pool, and conversions run on the manager's
 * worker as a grid operation. Both paths write into a temp file from dst.createTempFile and
 * snapshot the source's length and modification time. They dispose of the result if the source
 * changed or the destination vanished. Otherwise they stamp the temp file with the source time and
 * hand it to the manager's delayMover with a 5000 ms delay. Conversions on a grid node are
 * serialized by a fair static lock around the OpenOffice connection.
 */
package jp.ac.ixteria.db.t73;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFamily;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * ファイル複製 ワーカー
 *
 */
public class FileReplicator extends TaskWorkers {

	// 複製転送に用いる簡易バッファ
	private final int BufferSize = 65536;

	// 複製同時実行数
	private static final int Concurrency = 1;

	/**
	 * Passes Concurrency, which is 1, to TaskWorkers.
	 */
	FileReplicator() {
		super(Concurrency);
	}

	// 操作対象ファイルの整合性チェック
	private static boolean checkSource(T73File src, long src_lm, long src_len) {
		// A source counts as unchanged only if it exists and its length and modification time
		// equal the snapshot taken before the copy.
		return (src.exists() && src.length() == src_len && src.lastModified() == src_lm);
	}

	// 一般的なファイル複製
	private void replicate(T73File src, T73File dst, T73Realm.Notifier n) {
		// The destination must already exist; if either side is missing or null, nothing is copied
		// and nothing is reported.
		if (src == null || dst == null || !src.exists() || !dst.exists()) {
			return;
		}
		try {
			boolean dispose = false;
			long src_lm = src.lastModified();
			long src_len = src.length();
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(src.getUnixFile()));
			File tmp = dst.createTempFile();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
			byte[] buf = new byte[BufferSize];
			int len, count = 0;
			while ((len = in.read(buf, 0, buf.length)) >= 0) {
				out.write(buf, 0, len);
				if ((count % 64) == 0) {	// 読み出し毎にファイル状態をチェック
					// The source and destination are re-checked while copying; a change stops the
					// loop and marks the temp file for deletion.
					if (!checkSource(src, src_lm, src_len) || !dst.exists()) {
						dispose = true;
						break;
					}
				}
			}
			in.close();
			out.close();
			// 最終チェック
			if (!dispose && (!checkSource(src, src_lm, src_len) || !dst.exists())) {
				dispose = true;
			}
			if (dispose) {
				// 転送中に操作対象ファイルに変化があった場合終了
				tmp.delete();
				return;
			}
			// The copy keeps the source's time, and the move into dst happens later through
			// delayMover, not here.
			tmp.setLastModified(src_lm);
			T73.t73manager.delayMover.addTask(tmp, dst, true, false, 5000L, n);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	// 複製タスクを登録
	public void addTask(T73File src, T73File dst, boolean pdf, T73Realm.Notifier n) {
		// Both the pdf flag and a pattern match are required; otherwise the file is copied as is.
		if (pdf && isPDFConvertible(src)) {
			// システムワーカーとして実行
			T73.t73manager.startWorker(this::convertToPDF, src, dst, n, 0);
		} else {
			// 一般ワーカー
			startWorker(this::replicate, src, dst, n, 0);
		}
	}

	// PDF変換

	// 排他制御用ロッカー
	private static ReentrantLock converterLocker = new ReentrantLock(true);

	// 同時PDF変換に対する待ち時間上限(秒)
	private static final long PDF_CONVERTER_TIMEOUT = 180L;

	// 生成拡張子
	public static String PDF_EXTENSION = "pdf";

	// 更新間のPDF変換遅延(ミリ秒)
	static long PDF_CONVERTER_DELAY = 30000L;

	// PDF変換可能ルール
	static ArrayList<Pattern> openOfficePDFConvertiblePatterns = new ArrayList<>();

	// 正規表現の追加
	// NOTE:: PDF変換タスクはグリッドオペレーションとして実行される
	static void addPDFConvertiblePattern(String regex) {
		// The regex is anchored, so it must match the whole file name: ".*\.docx" matches "a.docx"
		// but not "a.docx.bak".
		openOfficePDFConvertiblePatterns.add(Pattern.compile("^" + regex + "$"));
	}

	// PDF変換可能条件をチェック
	public static boolean isPDFConvertible(T73File file) {
		// The first matching pattern decides; with no patterns registered, nothing is convertible.
		String name = file.getName();
		for (Pattern p : openOfficePDFConvertiblePatterns) {
			Matcher m = p.matcher(name);
			if (m.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits until the source has gone PDF_CONVERTER_DELAY (30000 ms) without modification, polling
	 * every 2 s. For example, a file edited 10 s ago gives a delay of 10000, so about ten sleeps
	 * pass before the loop breaks. After 60 polls, conversion goes ahead anyway. If the source
	 * disappears while waiting, the method returns.
	 */
	private void convertToPDF(T73File src, T73File dst, T73Realm.Notifier n) {
		if (src == null || dst == null || !src.exists() || !dst.exists()) {
			return;
		}
		boolean dispose = false;
		// ソースファイル編集終了まで遅延 :: 上限は2秒x60=120秒
		for (int i = 0; i < 60; ++i) {
			if (!src.exists()) {
				return;
			}
			long delay = ChronoUtility.nowAsEpochMillisecond() - src.lastModified();
			if (delay >= PDF_CONVERTER_DELAY) {
				break;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
		// The snapshot is taken after the wait, so the later check covers only the conversion
		// itself.
		long src_lm = src.lastModified();
		long src_len = src.length();
		File tmp = dst.createTempFile();	// 変換終了後所定の場所に移動
		try {
			MediaOp.Variable var;
			// Sends the source bytes together with a ConvertToPDF carrying the source extension;
			// the returned variable holds the PDF bytes or an error flag.
			MediaOps task = new MediaOps(
					new MediaOp.Variable(src.getUnixFile()),
					new ConvertToPDF(src.getExtension())
			);
			var = T73.executeGridOps(task);
			// A null or error result logs and returns without moving anything into place.
			if (var == null || var.isError()) {
				System.err.println("PDFConverter : FAILED : " + src + " -> " + dst);
				return;
			}
			// 変換ファイル(一時ファイル)にPDFを書き込み
			IOUtility.byteArrayToFile(tmp, var.getByteArray());
		} catch (Exception ex) {
			System.err.println(ex);
			System.err.println("PDFConverter : ERROR : " + src + " -> " + dst);
			// Any exception, including a failed write of the PDF bytes, causes the temp file to be
			// discarded.
			dispose = true;
		}
		if (!dispose && (!checkSource(src, src_lm, src_len) || !dst.exists())) {
			dispose = true;
		}
		if (dispose) {
			// 変換中に操作対象ファイルに変化があった場合終了
			tmp.delete();
		} else {
			tmp.setLastModified(src_lm);
			// 所定の場所に移動
			T73.t73manager.delayMover.addTask(tmp, dst, true, false, 5000L, n);
		}
	}

	// PDF変換グリッドオペレーション
	private static class ConvertToPDF extends MediaOp implements Serializable {

		/**
		 * Gives the node's temp input file its original extension, which jodconverter uses to pick
		 * the input format.
		 */
		String srcExtension;

		ConvertToPDF(String ext) {
			super();
			srcExtension = ext;
		}

		@Override
		public boolean doOperation(MediaOp.Variable variable, PrintWriter err) throws RMGridException {
			File src = null;
			File dst = null;
			try {
				// Both temp files are created in daemonTempDir on the grid node and are deleted in
				// the outer finally on every path.
				src = File.createTempFile("src", "." + srcExtension, T73.daemonTempDir);
				dst = File.createTempFile("dst", "." + PDF_EXTENSION, T73.daemonTempDir);
				IOUtility.byteArrayToFile(src, variable.getByteArray());
				// Once the input is on disk, the variable's bytes are cleared; they are replaced
				// with the PDF only after a successful conversion.
				variable.setByteArray(new byte[0]);
				try {
					// 排他制御
					if (!converterLocker.tryLock(PDF_CONVERTER_TIMEOUT, TimeUnit.SECONDS)) {
						throw new RMGridException("ConvertToPDF: Timeout for OpenOffice");
					}
				} catch (InterruptedException ex) {
				}
				try {
					// Connect to an OpenOffice.org instance
					OpenOfficeConnection connection = new SocketOpenOfficeConnection(T73.openOfficeHost, T73.openOfficePort);
					connection.connect();
					// Convert
					// jodconverter 2.2.1's default registry lacks the OOXML formats
					DefaultDocumentFormatRegistry formats = new DefaultDocumentFormatRegistry();
					// With these entries registered under their extensions, .docx, .xlsx and .pptx
					// sources resolve to a format.
					formats.addDocumentFormat(new DocumentFormat("Microsoft Word 2007 XML", DocumentFamily.TEXT, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"));
					formats.addDocumentFormat(new DocumentFormat("Microsoft Excel 2007 XML", DocumentFamily.SPREADSHEET, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"));
					formats.addDocumentFormat(new DocumentFormat("Microsoft PowerPoint 2007 XML", DocumentFamily.PRESENTATION, "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"));
					DocumentConverter converter = new OpenOfficeDocumentConverter(connection, formats);
					converter.convert(src, dst);
					// Close the connection
					connection.disconnect();
				} finally {
					// Releasing the lock in finally keeps a failed conversion from blocking later
					// ones.
					converterLocker.unlock();
				}
				variable.setByteArray(IOUtility.fileToByteArray(dst));
			} catch (IOException ex) {
				// I/O failures reach the grid caller as RMGridException.
				throw new RMGridException(ex);
			} finally {
				if (src != null) {
					src.delete();
				}
				if (dst != null) {
					dst.delete();
				}
			}
			return true;
		}
	}

}
