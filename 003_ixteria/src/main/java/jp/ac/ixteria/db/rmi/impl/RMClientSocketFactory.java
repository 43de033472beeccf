package jp.ac.ixteria.db.rmi.impl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMISocketFactory;

/**
 * Remote Machine Client Socket Factory
 *
 */
public class RMClientSocketFactory implements RMIClientSocketFactory, Serializable
{
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return RMISocketFactory.getDefaultSocketFactory().createSocket(host, port);
    }

    /**
     * All instances are equal and share one hash code, so RMI treats any two of these factories as
     * the same one.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(obj != null && getClass() == obj.getClass()) return true;
        return false;
    }
}
