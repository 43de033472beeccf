/*
 * Creates plain RMI server sockets. Each socket is bound to the configured bind address when it
 * resolves, and otherwise comes from the default RMI factory. The server name is used only in
 * verbose output.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;

import jp.ac.ixteria.db.rmi.RMI;

/**
 * Remote Machine Server Socket Factory
 *
 */
public class RMServerSocketFactory implements RMIServerSocketFactory, Serializable
{
    String servername = null;
    String bindip = null;

    public RMServerSocketFactory(String hn, String bip)
    {
        servername = hn;
        bindip = bip;
    }
    
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        InetAddress addr = null;
        // A bind IP that fails to resolve is printed and treated as absent, so the socket falls
        // back to all interfaces rather than failing.
        if(bindip != null) {
            try {
                addr = InetAddress.getByName(bindip);
            }
            catch(Exception ex) {
                System.err.println(ex);
            }
        }
        ServerSocket socket = null;

        if(addr != null) {
            // The backlog is fixed at 100 pending connections. If port is 0 the system chooses a
            // port, and getLocalPort reports it.
            socket = new ServerSocket(port, 100, addr);
            if(RMI.getVerbose()) {
                System.out.println("RMServerSocketFactory.createServerSocket: ServerName/BindIP.port: "
                                   + servername + "/"
                                   + addr.getHostAddress() + "."
                                   + socket.getLocalPort());
            }
        }
        else {
            // The default RMI socket factory binds to the wildcard address, shown as '*' in the
            // verbose message.
            socket = RMISocketFactory.getDefaultSocketFactory().createServerSocket(port);
            if(RMI.getVerbose()) {
                System.out.println("RMServerSocketFactory.createServerSocket: ServerName/BindIP.port: "
                                   + servername + "/"
                                   + "*."
                                   + socket.getLocalPort());
            }
        }
        return socket;
    }
}
