/*
 * Holds everything a chain of operations works on in one mutable Variable: a URL, RDF/XML text,
 * its UTF-8 bytes, a working UTLF, a comparison UTLF and a boolean result. It also defines small
 * UOp steps that each read and rewrite those fields. A typical path turns a source form (url, rdf
 * or rdfutf8) into utlf, edits or compares it, then writes it back out as rdf or rdfutf8. Steps
 * pass data only through the Variable, so each expects the fields that earlier steps filled.
 * Returning false stops the chain in UOps, while a thrown UTLFException makes UOps mark the
 * Variable as an error.
 */
package jp.ac.ixteria.db.utlf.operation;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.time.ZonedDateTime;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.GridOp;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * [UOps]がUTLFデータに対して行う個別操作（[UOp]）
 *
 */
public abstract class UOp implements Serializable {

	/**
	 * UOpに授受される変数
	 *
	 */
	public static class Variable extends GridOp.Variable implements Serializable {

		/**
		 * コンストラクタ
		 */
		public Variable() {
			super();
			this.utlf = null;
			this.rdf = null;
		}

		/**
		 * コンストラクタ
		 *
		 * @param ba application/rdf+xml UTF-8
		 *            encoded byte array
		 */
		public Variable(byte[] ba) {
			// Keeps the caller's array itself, not a copy, so later changes to it show in this
			// Variable.
			this.rdfutf8 = ba;
		}

		/**
		 * コンストラクタ
		 *
		 * @param r application/rdf+xml String StringBuffer
		 */
		public Variable(StringBuffer r) {
			this.rdf = r;
		}

		/**
		 * コンストラクタ
		 *
		 * @param file application/rdf+xml File
		 * @throws IOException I/Oエラー
		 */
		public Variable(File file) throws IOException {
			// Reads the whole file into rdfutf8 at construction; an I/O failure is thrown to the
			// caller and no Variable is made.
			this.rdfutf8 = IOUtility.fileToByteArray(file);
		}

		/**
		 * コンストラクタ
		 *
		 * @param u 送信UTLFデータ
		 */
		public Variable(UTLF u) {
			super();
			this.utlf = u;
		}

		/**
		 * コンストラクタ
		 *
		 * @param u URL
		 */
		public Variable(URL u) {
			super();
			this.url = u;
		}
		/**
		 * Source address read only by URLtoUTLF; ClearURL and clear() reset it.
		 */
		URL url;
		/**
		 * urlを取得
		 *
		 * @return url
		 */
		public URL getURL() {
			return this.url;
		}
		/**
		 * utlf is the working UTLF that most steps read or replace; utlf2 is the second slot,
		 * filled by Duplicate or SwapUTLF and compared by CheckEquivalence.
		 */
		UTLF utlf, utlf2;
		/**
		 * UTLFデータ
		 *
		 * @param u UTLF
		 */
		public void setUTLF(UTLF u) {
			this.utlf = u;
		}

		/**
		 * UTLFデータ
		 *
		 * @return UTLF
		 */
		public UTLF getUTLF() {
			return this.utlf;
		}

		/**
		 * 比較用UTLFデータ
		 *
		 * @param u UTLF
		 */
		public void setUTLF2(UTLF u) {
			this.utlf2 = u;
		}

		/**
		 * 比較用UTLFデータ
		 *
		 * @return UTLF
		 */
		public UTLF getUTLF2() {
			return this.utlf2;
		}
		/**
		 * Filled by the byte and File constructors, RDFtoRDFUTF8 and UTLFtoRDFUTF8, and read by
		 * RDFUTF8toRDF and RDFUTF8toUTLF.
		 */
		byte[] rdfutf8;
		/**
		 * ラッパー用　RDF/XML文書のUTF-8バイト列
		 * @param ba RDF/XML UTF-8 byte array
		 */
		public void setRDFUTF8(byte ba[]) {
			this.rdfutf8 = ba;
		}

		/**
		 * ラッパー用　RDF/XML文書のUTF-8バイト列
		 * @return RDF/XML UTF-8 byte array
		 */
		public byte[] getRDFUTF8() {
			return this.rdfutf8;
		}
		/**
		 * Text form of the document, filled by UTLFtoRDF and RDFUTF8toRDF and parsed by RDFtoUTLF.
		 */
		StringBuffer rdf;
		/**
		 * ラッパー用　RDF文書
		 *
		 * @param r StringBuffer
		 */
		public void setRDF(StringBuffer r) {
			this.rdf = r;
		}

		/**
		 * ラッパー用　RDF文書
		 *
		 * @return StringBuffer
		 */
		public StringBuffer getRDF() {
			return this.rdf;
		}

		@Override
		public void clear() {
			// Resets every field of this class after the parent's, including v_boolean, so a
			// reused Variable carries no result from an earlier run.
			super.clear();
			this.url = null;
			this.utlf2 = null;
			this.utlf = null;
			this.rdfutf8 = null;
			this.rdf = null;
			v_boolean = false;
		}
		@Override
		public void shrink() {
			// Trims rdf's spare capacity to its length; UOps calls this on construction and after
			// each run.
			super.shrink();
			if(rdf != null)
				rdf.trimToSize();
		}

		/**
		 * Result slot for test steps (CheckEquivalence, IsValid, IsValid2), kept apart from the
		 * return value of doOperation, which only says whether the chain goes on.
		 */
		protected boolean v_boolean;

		/**
		 * v_booleanを設定
		 *
		 * @param v boolean
		 */
		public void setBoolean(boolean v) {
			this.v_boolean = v;
		}

		/**
		 * booleanを取得
		 *
		 * @return boolean
		 */
		public boolean getBoolean() {
			return v_boolean;
		}
	}

	/**
	 * 操作を行う
	 *
	 * @param var 操作対象の変数
	 * @param err エラー出力
	 * @return 操作成功/失敗
	 * @throws UTLFException UTLF関連
	 */
	public abstract boolean doOperation(Variable var, PrintWriter err) throws UTLFException;

	/**
	 * URLのクリア
	 *
	 */
	public static class ClearURL extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public ClearURL() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Clearing steps always return true, so they never stop the chain; they only drop a
			// field that later steps no longer need.
			var.url = null;
			return true;
		}
	}
	/**
	 * RDF/XML(UTF-8)のクリア
	 *
	 */
	public static class ClearRDFUTF8 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public ClearRDFUTF8() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			var.rdfutf8 = null;
			return true;
		}
	}
	/**
	 * RDF/XMLのクリア
	 *
	 */
	public static class ClearRDF extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public ClearRDF() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			var.rdf = null;
			return true;
		}
	}
	/**
	 * UTLFのクリア
	 *
	 */
	public static class ClearUTLF extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public ClearUTLF() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			var.utlf = null;
			return true;
		}
	}
	/**
	 * 比較用UTLFのクリア
	 *
	 */
	public static class ClearUTLF2 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public ClearUTLF2() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			var.utlf2 = null;
			return true;
		}
	}

	/**
	 * Parses RDF/XML text with the given option; an IOException is rethrown as UTLFException,
	 * which escapes doOperation instead of being reported as false.
	 */
	private static UTLF rdf_to_utlf(StringBuffer rdf, int option) throws UTLFException {
		try (Reader reader = new StringReader(rdf.toString());) {
			return new UTLF(reader, option);
		} catch (IOException e) {
			throw new UTLFException(e);
		}
	}

	/**
	 * Same as rdf_to_utlf, but the UTF-8 byte array is decoded through IOUtility.openReader.
	 */
	private static UTLF rdfutf8_to_utlf(byte rdfutf8[], int option) throws UTLFException {
		try (Reader reader = IOUtility.openReader(rdfutf8);) {
			return new UTLF(reader, option);
		} catch (IOException e) {
			throw new UTLFException(e);
		}
	}

	/**
	 * RDF/XML(UTF-8) => RDF/XML<br>
	 * rdfutf8 => rdf
	 *
	 */
	public static class RDFUTF8toRDF extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public RDFUTF8toRDF() {
			super();
		}
		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// With no bytes to convert the step fails and stops the chain, leaving rdf as it was.
			if(var.rdfutf8 == null)
				return false;
			var.rdf = IOUtility.byteArrayToBuffer(var.rdfutf8);
			return var.rdf != null;
		}
	}

	/**
	 * RDF/XML => RDF/XML(UTF-8)<br>
	 * rdf => rdfutf8<br>
	 *
	 */
	public static class RDFtoRDFUTF8 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public RDFtoRDFUTF8() {
			super();
		}
		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			if(var.rdf == null)
				return false;
			// A null result from the conversion is reported as failure, which stops the chain.
			var.rdfutf8 = IOUtility.bufferToByteArray(var.rdf);
			return var.rdfutf8 != null;
		}
	}

	/**
	 * URL => UTLF<br>
	 * UTLFオブジェクトをURLから作成するUOp
	 *
	 */
	public static class URLtoUTLF extends UOp implements Serializable {
		/**
		 * Option handed unchanged to the UTLF constructor; 0 when the no-argument constructor is
		 * used.
		 */
		int option;

		/**
		 * コンストラクタ
		 * @throws IOException IOエラー
		 */
		public URLtoUTLF() throws IOException {
			super();
			this.option = 0;
		}
		/**
		 * コンストラクタ
		 * @param opt オプション
		 */
		public URLtoUTLF(int opt) {
			super();
			this.option = opt;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			try {
				// On an IOException the message goes to err and false stops the chain; var.utlf
				// keeps its old value, since the assignment happens only after a successful parse.
				var.utlf = new UTLF(var.url, option);
				return true;
			} catch (IOException e) {
				err.println(e);
				return false;
			}
		}
	}

	/**
	 * RDF/XML => UTLF<br>
	 * UTLFオブジェクトをRDF/XMLから作成するUOp
	 *
	 */
	public static class RDFtoUTLF  extends UOp implements Serializable {
		int option;

		/**
		 * コンストラクタ
		 */
		public RDFtoUTLF() {
			super();
			this.option = 0;
		}
		/**
		 * コンストラクタ
		 * @param opt オプション
		 */
		public RDFtoUTLF(int opt) {
			super();
			this.option = opt;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Expects rdf to be set; a parse error surfaces as UTLFException, so a normal return
			// is always true.
			var.utlf = rdf_to_utlf(var.rdf, option);
			return true;
		}
	}

	/**
	 * rdfutf8 => UTLF<br>
	 * UTLFオブジェクトをRDF/XML(UTF-8)から作成するUOp
	 *
	 */
	public static class RDFUTF8toUTLF  extends UOp implements Serializable {
		int option;

		/**
		 * コンストラクタ
		 */
		public RDFUTF8toUTLF() {
			super();
			this.option = 0;
		}
		/**
		 * コンストラクタ
		 * @param opt オプション
		 */
		public RDFUTF8toUTLF(int opt) {
			super();
			this.option = opt;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Expects rdfutf8 to be set, with the same error behaviour as RDFtoUTLF.
			var.utlf = rdfutf8_to_utlf(var.rdfutf8, option);
			return true;
		}
	}

	/**
	 * UTLF正規化<br>
	 *
	 */
	public static class NormalizeUTLF  extends UOp implements Serializable {
		/**
		 * Only the low four bits choose the normalization and higher bits are ignored here: 0x12
		 * normalizes with mode 0x2, while 0x10 leaves utlf unchanged.
		 */
		int option;

		/**
		 * コンストラクタ
		 * @param opt 正規化オプション
		 */
		public NormalizeUTLF(int opt) {
			super();
			this.option = opt;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// 下位4ビットが正規化指定
			if((this.option & 0xf) == 0)
				return true;
			// utlf is replaced by the object UTLFFactory.normalize returns.
			var.utlf = UTLFFactory.normalize(var.utlf, this.option & 0xf);
			return true;
		}
	}

	/**
	 * UTLF => RDF/XML<br>
	 *
	 */
	public static class UTLFtoRDF extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public UTLFtoRDF() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// The UTLF is serialized into an in-memory buffer, then copied into a new StringBuffer
			// for rdf; shrink then trims the copy's spare capacity.
			try( StringWriter writer = new StringWriter();) {
				var.utlf.write(writer);
				writer.close();
				var.rdf = new StringBuffer(writer.getBuffer());
				var.shrink();
				return true;
			} catch (IOException e) {
				err.println(e);
				return false;
			}
		}
	}

	/**
	 * UTLF => RDF/XML(UTF-8)<br>
	 *
	 */
	public static class UTLFtoRDFUTF8 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public UTLFtoRDFUTF8() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Characters are encoded to UTF-8 into baos, with up to 8192 characters buffered.
				BufferedWriter toutfw = new BufferedWriter(new OutputStreamWriter(baos,IOUtility.CS_UTF8), 8192);
				var.utlf.write(toutfw);
				// Closing flushes the buffer and the encoder; without it toByteArray could miss
				// the tail of the document.
				toutfw.close();
				var.rdfutf8 = baos.toByteArray();
				return true;
			} catch (IOException e) {
				err.println(e);
				return false;
			}
		}
	}

	/**
	 * UTLFの等価性
	 *
	 */
	public static class CheckEquivalence extends UOp implements Serializable {

		/**
		 * コンストラクタ
		 */
		public CheckEquivalence() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Both present: the result is equivalentTo; both null counts as equal; exactly one
			// null is unequal. The step always returns true, since the answer goes in v_boolean.
			if(var.utlf != null && var.utlf2 != null)
				var.v_boolean = var.utlf.equivalentTo(var.utlf2);
			else if(var.utlf == null && var.utlf2 == null)
				var.v_boolean = true;
			else
				var.v_boolean = false;
			return true;
		}
	}

	/**
	 * UTLFの複製
	 *
	 */
	public static class Duplicate extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public Duplicate() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Overwrites utlf2 with a copy of utlf, leaving utlf as it was; expects utlf to be
			// set.
			var.utlf2  = var.utlf.duplicate();
			return true;
		}
	}

	/**
	 * UTLFIDの設定
	 *
	 */
	public static class SetID extends UOp implements Serializable {
		/**
		 * ID to write into utlf; when null the step does nothing.
		 */
		UTLFId utlfId;

		/**
		 * コンストラクタ
		 * @param id 設定するID
		 */
		public SetID(UTLFId id) {
			super();
			this.utlfId = id;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// A null id skips the step; otherwise utlf must be set.
			if(utlfId != null)
				var.utlf.setID(utlfId);
			return true;
		}
	}

	/**
	 * contentの削除(UTLF)
	 *
	 */
	public static class RemoveContent extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public RemoveContent() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// A missing utlf is tolerated and the step still succeeds.
			if(var.utlf!= null)
				var.utlf.removeContent();
			return true;
		}
	}

	/**
	 * contentの削除(UTLF2)
	 *
	 */
	public static class RemoveContent2 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public RemoveContent2() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			if(var.utlf2!= null)
				var.utlf2.removeContent();
			return true;
		}
	}

	/**
	 * UTLFと比較用UTLFの入れ替え
	 *
	 */
	public static class SwapUTLF extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public SwapUTLF() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Exchanging the slots lets steps that act only on utlf work on the comparison data; a
			// second SwapUTLF puts them back.
			UTLF t = var.utlf;
			var.utlf = var.utlf2;
			var.utlf2 = t;
			return true;
		}
	}

	/**
	 * 有効UTLFチェック(UTLF)
	 *
	 */
	public static class IsValid extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public IsValid() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// Records whether utlf is present; the step itself always succeeds.
			var.setBoolean(var.utlf != null);
			return true;
		}
	}

	/**
	 * 有効UTLFチェック(UTLF2)
	 *
	 */
	public static class IsValid2 extends UOp implements Serializable {
		/**
		 * コンストラクタ
		 */
		public IsValid2() {
			super();
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			var.setBoolean(var.utlf2 != null);
			return true;
		}
	}

	/**
	 * 日付のセット
	 */
	public static class SetDate extends UOp implements Serializable {
		ZonedDateTime dateTime;

		/**
		 * コンストラクタ
		 * @param dt 日付
		 */
		public SetDate(ZonedDateTime dt) {
			super();
			this.dateTime = dt;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
			// A null date skips the step; otherwise utlf must be set.
			if(dateTime != null)
				var.utlf.setDate(dateTime);
			return true;
		}
	}

}
