/*
 * Turns text from a caller-supplied creator into TSV bytes and saves them to a file. Saver, a
 * MediaOp, gets the document from its Creator in doOperation. It encodes the text with the given
 * charset and stores the bytes in the shared Variable. save runs that Saver as a one-step MediaOps
 * task via Media.executeGridOps and writes the bytes to a ".tmp" file. It then moves that file
 * onto the target, replacing any existing file. A failed task, missing bytes or a failed move
 * yields false.
 */
package jp.ac.ixteria.db.media;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * TSVファイル出力ユーティリティ(byte配列)
 */
public class UTSV {
	/**
	 * 文書作成インターフェース
	 */
	public interface Creator {
		/**
		 * TSV文書作成
		 * 
		 * @param err
		 *            エラー出力
		 * @return 作成した文書(TSV)
		 */
		public StringBuffer createTSV(PrintWriter err);
	}

	/**
	 * TSVファイル作成MediaOp実装
	 */
	public static class Saver extends MediaOp implements Serializable {
		/**
		 * Supplies the TSV text; it is asked once on each doOperation run.
		 */
		Creator creator;
		/**
		 * Charset name given to OutputStreamWriter; an unknown name surfaces as an IOException,
		 * rethrown as RMGridException.
		 */
		String charset;

		/**
		 * コンストラクタ
		 * 
		 * @param cr
		 *            ドキュメント作成インターフェース
		 * @param cset
		 *            文字コード集合("UTF-8", "Shift_JIS", etc)
		 */
		public Saver(Creator cr, String cset) {
			this.creator = cr;
			this.charset = cset;
		}

		/**
		 * Variableにbyte配列として書き込む
		 * 
		 * @param var
		 *            変数内容
		 * @param err
		 *            エラー出力
		 * @return true if succeeded
		 * @throws RMGridException
		 */
		@Override
		public boolean doOperation(MediaOp.Variable var, PrintWriter err) throws RMGridException {
			try {
				StringBuffer tsv = creator.createTSV(err);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Encoding happens into memory; the bytes are handed to the Variable only after
				// the writer is closed.
				Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset), 8192);
				writer.append(tsv.toString());
				// close flushes both the BufferedWriter and the encoder, so the byte array holds
				// the full text.
				writer.close();
				var.setByteArray(out.toByteArray());
			} catch (IOException ex) {
				throw new RMGridException(ex);
			}
			return true;
		}

		/**
		 * ファイル保存
		 * 
		 * @param file
		 *            保存するファイル
		 * @return true if succeeded
		 * @throws IOException
		 */
		public boolean save(File file) throws IOException {
			byte[] ba = null;

			try {
				// The task carries only this Saver on a new empty Variable, whose byte array is
				// filled by doOperation.
				MediaOps task = new MediaOps(this);
				MediaOp.Variable var = Media.executeGridOps(task);
				if (var == null || var.isError()) {
					throw new RMGridException("Failed to create TSV file.");
				}
				ba = var.getByteArray();
			} catch (RMGridException ex) {
				// Errors are printed, not rethrown; ba remains null and the method returns false.
				System.err.println(ex);
			}
			if (ba == null) {
				return false;
			}
			File tmp = new File(file + ".tmp");
			if (tmp == null) {
				return false;
			}

			// Writing to the temporary file first keeps a half-written document from ever sitting
			// at the target path.
			IOUtility.byteArrayToFile(tmp, ba);
			try {
				// REPLACE_EXISTING lets the move overwrite an earlier export at the same path.
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				// On a failed move the temporary file is removed and false is returned.
				tmp.delete();
				return false;
			}
			return true;
		}
	}

}
