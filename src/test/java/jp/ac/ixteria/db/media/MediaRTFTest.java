package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import jp.ac.ixteria.db.utlf.UTLF;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Japanese RTF rewritten by ConvertJapanese and read by Swing's RTFEditorKit, as EdbCopyPanel does. */
class MediaRTFTest {

	private static final Charset MS932 = Charset.forName("MS932");

	/** EdbCopyPanel's way: the converted file through a default-charset reader into RTFEditorKit */
	private static String read(File rtf) throws Exception {
		File converted = MediaRTF.ConvertJapanese(rtf);
		RTFEditorKit kit = new RTFEditorKit();
		Document doc = kit.createDefaultDocument();
		// Default charset, as in EdbCopyPanel; the test passes only if the converted RTF reads
		// correctly through it.
		try (Reader r = new InputStreamReader(new FileInputStream(converted))) {
			kit.read(r, doc, 0);
		}
		// trim drops the line break that \par adds.
		return doc.getText(0, doc.getLength()).trim();
	}

	private static File write(Path dir, String name, byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static byte[] ascii(String s) {
		// ISO-8859-1 maps each char to one byte, so control words and raw bytes are written
		// unchanged.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String hexEscaped(String s) {
		StringBuilder sb = new StringBuilder();
		// Each MS932 byte becomes an RTF hex escape, so a two-byte character gives two \'xx
		// escapes.
		for (byte b : s.getBytes(MS932)) sb.append(String.format("\\'%02x", b & 0xff));
		return sb.toString();
	}

	@Test
	void shiftJisEscapesBecomeJapaneseText(@TempDir Path dir) throws Exception {
		File f = write(dir, "a.rtf", ascii("{\\rtf1\\ansi\\ansicpg932{\\fonttbl{\\f0\\fcharset128 Mincho;}}\\f0 A"
				+ hexEscaped("徳島の表") + "B\\par}"));
		assertEquals("A徳島の表B", read(f));
	}

	@Test
	void unicodeKeepsItsFallbackOnceAndRawBytesAreDecoded(@TempDir Path dir) throws Exception {
		// \\uN with its \\uc2 fallback (two escaped bytes) stays one character
		File u = write(dir, "u.rtf", ascii("{\\rtf1\\ansi\\ansicpg932\\uc2 X\\u12354" + hexEscaped("あ") + "Y\\par}"));
		assertEquals("XあY", read(u));
		// unescaped Shift_JIS, whose second byte of 表 is a backslash
		File raw = write(dir, "raw.rtf", ascii("{\\rtf1\\ansi Z"), "表示".getBytes(MS932), ascii("\\par}"));
		assertEquals("Z表示", read(raw));
	}

	@Test
	void documentInfoOfAnRtfFileGoesIntoTheUTLF(@TempDir Path dir) throws Exception {
		File rtf = write(dir, "report.rtf", ascii("{\\rtf1\\ansi\\ansicpg932{\\info{\\title " + hexEscaped("研究報告") + "}{\\author Hanako Rei}}"
				+ "Body\\par}"));
		UTLF utlf = new UTLF();
		// The title in the \info group is MS932-escaped and must be decoded; the format comes from
		// the RTF file.
		new MediaConverter(utlf, rtf.getPath()).addFileInfo(null, rtf.getPath());
		assertEquals("研究報告", utlf.getTitle());
		assertEquals("application/rtf", String.valueOf(utlf.getFormat()));
	}
}
