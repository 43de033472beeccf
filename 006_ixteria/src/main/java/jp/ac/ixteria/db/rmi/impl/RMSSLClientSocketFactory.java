/*
 * Client side of the SSL RMI sockets. The SSL state is static, so initialize must be called once
 * in the JVM before createSocket. Until then createSocket throws IOException because ctx is null.
 * initialize passes no client list to RMSSL, so only chain validation and CRLs apply to servers.
 * hashCode and equals depend only on the class, so every instance is equal, and RMI can treat
 * connections made through any of them alike. Instances are serializable with no instance state.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.ac.ixteria.db.rmi.RMI;

/**
 * RMI 用の SSL クライアントソケットファクトリ．
 */
public class RMSSLClientSocketFactory
		implements RMIClientSocketFactory, Serializable {
	private static boolean initialized = false;
	private static SSLContext ctx = null;
	private static RMSSL rmssl = null;
	public static void initialize(File[] ca, File p12, File p12pas, File[] crlUrls) throws Exception {
		// The flag is set before RMSSL is built, so it is true even if construction throws and ctx
		// stays null.
		initialized = true;
		rmssl = new RMSSL(ca, p12, RMSSL.readPassphrase(p12pas), crlUrls, null);
		ctx = rmssl.ctx;
	}
	public static SSLSocketFactory createSSLSocketFactory(){
		if(ctx==null) return null;
		return ctx.getSocketFactory();
	}
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocketFactory factory = createSSLSocketFactory();
		if (factory==null) {
			throw new IOException("RMSSLClientSocketFactory is not initialized.");
		}
		SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
		// Limits the protocols offered on this socket, although the context itself was created as
		// TLSv1.2.
		socket.setEnabledProtocols(new String[]{"TLSv1","TLSv1.1","TLSv1.2"});
		socket.addHandshakeCompletedListener(new Verifier());
        return socket;
    }
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
	@Override
	public boolean equals(java.lang.Object obj) {
		if(obj == this) return true;
		if(obj != null && getClass() == obj.getClass()) return true;
		return false;
	}
	// ハンドシェイク完了時にプロトコルと暗号スイートを表示する
	class Verifier implements HandshakeCompletedListener {
		@Override
		public void handshakeCompleted(HandshakeCompletedEvent ev){
			SSLSession session = ev.getSession();
			if (RMI.getVerbose()) {
				// Prints only when RMI verbose mode is on.
				System.err.println("RMSSLClientSocketFactory.HandshakeCompletedListener: " + session.getProtocol() + " / " + session.getCipherSuite());
			}
		}
	}
}
