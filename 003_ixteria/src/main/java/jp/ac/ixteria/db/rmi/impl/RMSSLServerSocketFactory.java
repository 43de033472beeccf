/*
 * Creates TLS server sockets whose context is built once per factory from files under the
 * directory in the jp.ac.ixteria.db.rmi.home property. Those files are the passphrase, one root
 * certificate, the server PKCS#12 key, one CRL pointer file and the client list. Every socket
 * demands a client certificate, so only clients that pass RMSSL's checks get through. Any two
 * instances are equal, so RMI treats them as the same endpoint.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import jp.ac.ixteria.db.rmi.RMI;

/**
 * Remote Machine Server Socket Factory with SSL
 *
 */
public class RMSSLServerSocketFactory implements RMIServerSocketFactory {
    private SSLServerSocketFactory ssf = null;
    private SSLSocketFactory sf = null;
    private RMSSL rmssl = null;
    public RMSSLServerSocketFactory() {
        try {
            // Any setup failure is only printed, which leaves both socket factories null.
            String home = System.getProperty("jp.ac.ixteria.db.rmi.home");
            char[] passphrase = RMSSL.readPassphrase(new File(home+"/pki/server.pas"));
            rmssl =
                new RMSSL(new File[] {new File(home+"/pki/ca2nd.crt")},
                          new File(home+"/pki/server.p12"), passphrase,
                          new File[] {new File(home+"/pki/crl2nd")},
                          new File(home+"/pki/clients"));
            ssf = rmssl.ctx.getServerSocketFactory();
            sf = rmssl.ctx.getSocketFactory();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket socket = 
            (SSLServerSocket)ssf.createServerSocket(port);
        // Requiring client authentication makes each handshake run checkClientTrusted of the
        // wrapped trust manager on the peer's chain.
        socket.setNeedClientAuth(true);
        socket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        socket.setEnabledCipherSuites(ssf.getDefaultCipherSuites());
        if(RMI.getVerbose()) {
            System.out.println("RMSSLServerSocketFactory.createServerSocket: ServerName/BindIP.port: "
                               + "*/*." + socket.getLocalPort());
        }
        return socket;
    }

    @Override
    public int hashCode() {
        // Equality and hash depend on the class alone. RMI may share one listening port among
        // objects exported with equal factories, so all instances here are interchangeable.
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        } else if (obj != null && getClass() == obj.getClass()) {
            return true;
        } else {
            return false;
        }
    }

}
