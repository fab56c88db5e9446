// A small stand-in for the TCF library class ChannelTCP, written for this project.
package org.eclipse.tcf.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.IService;

/**
 * A channel over a TCP socket: either one it connects to a peer, or an accepted one that a server
 * wraps. A background thread connects (client) and then reads the channel.
 */
public class ChannelTCP extends AbstractChannel {

    private final Socket socket;
    private final InetSocketAddress address; // null for an accepted socket

    public ChannelTCP(IPeer remote, String host, int port) {
        super(null);
        socket = new Socket();
        address = new InetSocketAddress(host, port);
        start("TCF Channel " + host + ":" + port);
    }

    public ChannelTCP(Socket socket, IService[] localServices) {
        super(localServices);
        this.socket = socket;
        address = null;
        start("TCF Channel " + socket.getRemoteSocketAddress());
    }

    private void start(String name) {
        Thread t = new Thread(() -> {
            try {
                if (address != null) socket.connect(address);
                socket.setTcpNoDelay(true);
                run(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException x) {
                failed(x);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void closeStreams() {
        try {
            socket.close();
        } catch (IOException x) {
            // the channel is going away anyway
        }
    }
}
