/*
 * Downloads an http or ftp URL as a serializable grid operation and returns its body and
 * last-modified time through the variable's byte array and long. The host must match a registered
 * pattern, an HTTP proxy is used when configured, and a positive timestamp makes the request
 * conditional. retrieve builds the task, runs it through T73.executeGridOps, throws when the
 * result is null or flagged as an error, and copies the variable into a ContentInfo.
 */
package jp.ac.ixteria.db.t73;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * ファイル取得 MediaOp
 *
 */
public class FileRetriever extends MediaOp implements Serializable {

	// コンテント最大サイズ 1GB
	static final long MaxContentLength = 1024L * 1024L * 1024L;

	// リモートホストパターン
	static ArrayList<Pattern> remoteHostPatterns = new ArrayList<Pattern>();

	// 正規表現の追加
	static void addRemoteHostPattern(String regex) {
		// Anchored, so the pattern must match the entire host name.
		remoteHostPatterns.add(Pattern.compile("^" + regex + "$"));
	}

	URL url;
	/**
	 * A value of 0 or less means fetch unconditionally.
	 */
	long timestamp;

	public FileRetriever(URL u, long lm) {
		super();
		url = u;
		timestamp = lm;
	}

	@Override
	public boolean doOperation(MediaOp.Variable variable, PrintWriter err) throws RMGridException {
		try {
			if (!checkRemote()) {
				err.println("FileRetriever: illegal URL: [" + url + "]");
				return false;
			}
			URLConnection conn = null;
			// The proxy is used only when its host is valid text and its port is positive.
			if (TextUtility.textIsValid(T73.ProxyServer) && T73.ProxyPort > 0) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(T73.ProxyServer, T73.ProxyPort));
				conn = url.openConnection(proxy);
			} else {
				conn = url.openConnection();
			}
			if (timestamp > 0L) {
				conn.setIfModifiedSince(timestamp);
			}
			boolean status = true;
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				// A 4xx or 5xx response sets the error flag. A 3xx response, including 304 after
				// setIfModifiedSince, only clears status, so retrieve does not throw.
				if (400 <= code) {
					variable.setError(true);
					status = false;
				} else if (300 <= code) {
					status = false;
				}
			}
			// An unknown length is reported as -1 and passes this check.
			long contentLength = conn.getContentLength();
			if (contentLength > MaxContentLength) {
				// サイズ過大ファイルは取り込まない(エラー扱い)
				variable.setError(true);
				status = false;
			}
			long lastModified = conn.getLastModified();
			// A value of 0 means no last-modified header, so the variable's long is left
			// unchanged.
			if (lastModified > 0L) {
				variable.setLong(lastModified);
			}
			if(lastModified < timestamp){ status = false; }
			InputStream in = conn.getInputStream();

			// The body is read only without a timestamp or when the content is strictly newer; an
			// equal time returns true with no body.
			if (status && (timestamp <= 0L || lastModified > timestamp)){
				// コンテント読み出し(コンテンツ更新があった場合のみ)
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf;
				int len;
				while (true) {
					buf = new byte[8192];
					len = in.read(buf, 0, buf.length);
					if (len <= 0) {
						break;
					}
					out.write(buf, 0, len);
				}
				variable.setByteArray(out.toByteArray());
				out.close();
			}
			in.close();
			return status;
		} catch (IOException ex) {
			// Any I/O failure flags an error, which makes retrieve throw.
			variable.setError(true);
		}
		return false;
	}

	// リモートチェック
	public boolean checkRemote() {
		// Only "http" and "ftp" pass, so https URLs are rejected; with no host patterns
		// registered, every URL fails.
		String proto = url.getProtocol();
		if (!"http".equals(proto) && !"ftp".equals(proto)) {
			return false;
		}
		String name = url.getHost();
		for (Pattern p : remoteHostPatterns) {
			Matcher m = p.matcher(name);
			if (m.matches()) {
				return true;
			}
		}
		return false;
	}

	static class ContentInfo {

		byte[] content;
		long lastModified;
	}

	// ファイル取得実行 :: ContentInfo返値
	// NOTE: ContentInfo.lastModifiedはタイムスタンプが0以下の場合があり得る
	public static ContentInfo retrieve(URL url, long lm) throws RMGridException, IOException{
		MediaOp.Variable var;
		MediaOps task = new MediaOps(
				new MediaOp.Variable(),
				new FileRetriever(url, lm)
		);
		var = T73.executeGridOps(task);
		// A false status without the error flag, such as an unchanged file, still yields a
		// ContentInfo holding whatever the variable contains.
		if (var == null || var.isError()) {
			throw new RMGridException("Failed to retrieve : " + url);
		}
		ContentInfo ci = new ContentInfo();
		ci.lastModified = var.getLong();
		ci.content = var.getByteArray();
		return ci;
	}

}
