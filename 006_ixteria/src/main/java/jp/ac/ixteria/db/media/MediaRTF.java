package jp.ac.ixteria.db.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFVocabulary;

/**
 * MediaRTFクラス
 * 
 * RTFメディアの変換を行う
 *
 */
public class MediaRTF
{
	/**
	 * RTFファイルか否かをファイル名で判断する。
	 * 
	 * @param filename ファイル名
	 * @return 拡張子が".rtf"ならtrue
	 */
	static public boolean isRTF(String filename)
	{
		// The check is case-sensitive, so a name ending in ".RTF" is not taken as RTF.
		return filename.endsWith(".rtf");
	}

	/**
	 * RTFファイルの文書情報(\\info の title, subject, author, doccomm)をUTLFに加える。
	 * 
	 * @param utlf 加えるUTLF
	 * @param r 使わない
	 * @param filename RTFファイルパス
	 */
	static public void addRTFInfo(UTLF utlf, org.dalbelia.graph.Node r, String filename)
	{
		try{
			File rtf = new File(filename);
			// ISO-8859-1 maps each byte to one char, so the converted bytes pass into the string
			// unchanged.
			String text = new String(Files.readAllBytes(ConvertJapanese(rtf).toPath()), StandardCharsets.ISO_8859_1);
			add(utlf, UTLF.voFormat, "application/rtf");
			add(utlf, UTLF.voTitle, infoText(text, "title"));
			add(utlf, UTLF.voSubject, infoText(text, "subject"));
			add(utlf, UTLF.voCreator, infoText(text, "author"));
			add(utlf, UTLF.voDescription, infoText(text, "doccomm"));
		}catch (IOException ex){
			System.err.println(ex);
		}
	}

	static private void add(UTLF utlf, UTLFVocabulary vo, String v)
	{
		if (v == null || v.isEmpty()) return;
		try{
			utlf.add(vo, v);
		}catch (Exception ex){
			System.err.println(ex);
		}
	}

	/**
	 * ConvertJapanese済みのRTFの {\\name ...} グループのテキスト。RTFEditorKitで文字に戻す。
	 * 
	 * @return テキスト。グループが無ければnull。
	 */
	static private String infoText(String rtf, String name)
	{
		// The lookahead keeps the name from matching a longer control word that begins with it.
		Matcher m = Pattern.compile("\\{\\\\" + name + "(?![a-zA-Z])").matcher(rtf);
		if (!m.find()) return null;
		int depth = 1, i = m.end();
		// Scans to the brace that closes the group, so nested groups are kept. A backslash skips
		// the next char, so escaped braces do not count.
		for (; i < rtf.length() && depth > 0; i++) {
			char c = rtf.charAt(i);
			if (c == '\\') i++;
			else if (c == '{') depth++;
			else if (c == '}') depth--;
		}
		String uc = "";
		Matcher mu = Pattern.compile("\\\\uc\\d+").matcher(rtf.substring(0, m.start()));
		while (mu.find()) uc = mu.group();
		String group = "{\\rtf1\\ansi" + uc + " " + rtf.substring(m.end(), i - 1) + "}";
		try{
			RTFEditorKit kit = new RTFEditorKit();
			Document doc = kit.createDefaultDocument();
			kit.read(new StringReader(group), doc, 0);
			return doc.getText(0, doc.getLength()).trim();
		}catch (IOException | BadLocationException ex){
			System.err.println(ex);
			return null;
		}
	}

	/**
	 * 日本語を含むRTFファイルを，SwingのRTFEditorKitで読める一時ファイルに書き換える。
	 * 
	 * \'xx で書かれたバイト列(と生の8ビットバイト列)を \ansicpgN のコードページ(既定はMS932)で
	 * 文字に戻し，ASCII以外の文字を \\uN で書き直す。\\uN の後の代替表記(\\ucN 個)はそのまま残す。
	 * 
	 * @param rtf RTFファイル
	 * @return 書き換えた一時ファイル。読み書きできなかった場合は元のファイル。
	 */
	static public File ConvertJapanese(File rtf)
	{
		try{
			byte[] in = Files.readAllBytes(rtf.toPath());
			StringBuilder out = new StringBuilder(in.length + 1024);
			ByteArrayOutputStream run = new ByteArrayOutputStream();
			// MS932 is used until an \ansicpg word names another code page.
			Charset cs = Charset.forName("MS932");
			Deque<Integer> ucStack = new ArrayDeque<>();
			int uc = 1;   // \\uN の後の代替表記の数
			int skip = 0; // まだ残っている代替表記の数
			int i = 0;
			while (i < in.length) {
				int c = in[i] & 0xff;
				if (c == '\\' && i + 1 < in.length) {
					int d = in[i + 1] & 0xff;
					if (d == '\'' && i + 3 < in.length) {
						String hex = new String(in, i, 4, StandardCharsets.ISO_8859_1);
						if (skip > 0) {
							flush(run, cs, uc, out);
							out.append(hex);
							skip--;
						}
						else {
							// Otherwise the byte is gathered, so both bytes of a two-byte
							// character are decoded together.
							run.write(Integer.parseInt(hex.substring(2), 16));
						}
						i += 4;
						continue;
					}
					flush(run, cs, uc, out);
					if (isLetter(d)) {
						int j = i + 1;
						while (j < in.length && isLetter(in[j] & 0xff)) j++;
						String word = new String(in, i + 1, j - i - 1, StandardCharsets.ISO_8859_1);
						int k = j;
						// The parameter is an optional minus sign and digits. One space after it
						// is its delimiter and is copied with it.
						if (k < in.length && in[k] == '-') k++;
						while (k < in.length && in[k] >= '0' && in[k] <= '9') k++;
						String param = new String(in, j, k - j, StandardCharsets.ISO_8859_1);
						if (k < in.length && in[k] == ' ') k++;
						int n = (param.isEmpty() || param.equals("-") ? 0 : Integer.parseInt(param));
						// \binN is followed by N raw bytes, which are copied unchanged.
						if (word.equals("bin")) k = Math.min(in.length, k + n);
						out.append(new String(in, i, k - i, StandardCharsets.ISO_8859_1));
						// A control word inside the fallback counts as one fallback character.
						if (skip > 0) skip--;
						if (word.equals("ansicpg")) cs = codePage(n, cs);
						else if (word.equals("uc")) uc = n;
						else if (word.equals("u")) skip = uc;
						i = k;
					}
					else {
						out.append((char)c).append((char)d);
						if (skip > 0) skip--;
						i += 2;
					}
					continue;
				}
				// High bytes are gathered only outside a fallback. Inside one, they are copied
				// through and counted below.
				if (c >= 0x80 && skip == 0) {
					run.write(c);
					i++;
					// MS932の2バイト文字の2バイト目は \ { } のこともある
					if (cs.name().equals("windows-31j") && ((c >= 0x81 && c <= 0x9f) || (c >= 0xe0 && c <= 0xfc)) && i < in.length) {
						run.write(in[i] & 0xff);
						i++;
					}
					continue;
				}
				flush(run, cs, uc, out);
				if (c == '{') {
					ucStack.push(uc);
					skip = 0;
				}
				else if (c == '}') {
					if (!ucStack.isEmpty()) uc = ucStack.pop();
					skip = 0;
				}
				else if (skip > 0 && c != '\r' && c != '\n') {
					skip--;
				}
				out.append((char)c);
				i++;
			}
			flush(run, cs, uc, out);
			File tmp = File.createTempFile("edb-rtf-", ".rtf");
			tmp.deleteOnExit();
			// Every char in out is below 256, so ISO-8859-1 writes each one back as a single byte.
			Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.ISO_8859_1));
			return tmp;
		}catch (IOException | RuntimeException ex){
			System.err.println(ex);
			return rtf;
		}
	}

	static private boolean isLetter(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	static private Charset codePage(int n, Charset cs)
	{
		// 932 maps to MS932 by name. Other pages are looked up as "Cp" plus the number, and an
		// unknown one keeps the current charset.
		if (n == 932) return Charset.forName("MS932");
		try{
			return Charset.forName("Cp" + n);
		}catch (RuntimeException ex){
			return cs;
		}
	}

	/**
	 * 溜めたバイト列を文字に戻して書き出す。ASCIIは \'xx，それ以外は \\uN と uc 個の '?'。
	 */
	static private void flush(ByteArrayOutputStream run, Charset cs, int uc, StringBuilder out)
	{
		if (run.size() == 0) return;
		String s = new String(run.toByteArray(), cs);
		run.reset();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < 0x80) {
				out.append(String.format("\\'%02x", (int)ch));
			}
			else {
				out.append("\\u").append((int)(short)ch);
				for (int n = 0; n < uc; n++) out.append('?');
				if (uc == 0) out.append(' ');
			}
		}
	}
}
