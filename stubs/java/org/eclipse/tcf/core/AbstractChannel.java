// A small stand-in for the TCF library class AbstractChannel, written for this project.
package org.eclipse.tcf.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.tcf.internal.core.ServiceManager;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * The channel's messages, listeners and pending commands. A subclass gives the streams and calls
 * run() on its own thread, which sends the hello and reads; every message is handled on the
 * dispatch thread.
 *
 * Wire framing: a message is writeByte(type), writeInt(partCount), then writeInt(length) and the
 * bytes of each part (UTF-8 strings or JSON sequences):
 * 'H' [services], 'C' [token, service, command, args], 'R' [token, results],
 * 'P' [token, data], 'E' [service, event, data].
 */
public abstract class AbstractChannel implements IChannel {

    static final class Token implements IToken {
        final String id;

        Token(String id) {
            this.id = id;
        }

        public String toString() {
            return id;
        }
    }

    private final IService[] localServices;
    private final Map<String,IService> remoteServices = new LinkedHashMap<String,IService>();
    private final List<IChannelListener> channelListeners = new ArrayList<IChannelListener>();
    private final Map<String,List<IEventListener>> eventListeners = new HashMap<String,List<IEventListener>>();
    private final Map<String,ICommandServer> commandServers = new HashMap<String,ICommandServer>();
    private final Map<String,Command> pending = new LinkedHashMap<String,Command>();
    private volatile DataOutputStream out;
    private volatile int state = STATE_OPENING;
    private volatile boolean closeAsked;
    private boolean terminated;
    private int tokenCount;

    /**
     * @param localServices the services this end offers; null takes those of the service providers
     */
    protected AbstractChannel(IService[] localServices) {
        this.localServices = localServices != null ? localServices : ServiceManager.getLocalServices(this);
    }

    /**
     * Closes the underlying connection; called once the channel ends.
     */
    protected abstract void closeStreams();

    /**
     * Sends the hello, then reads messages until the connection ends. Runs on the channel's own
     * thread.
     */
    protected final void run(InputStream input, OutputStream output) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(output));
            List<String> names = new ArrayList<String>();
            for (IService s : localServices) names.add(s.getName());
            // The hello here is a message of its own type 'H' with length-prefixed parts. TCF
            // itself sends the service list as the Locator service's Hello event, in messages
            // whose fields end in zero bytes and that close with an end-of-message marker. This
            // stub therefore cannot talk to a real TCF peer.
            write('H', JSON.toJSONSequence(new Object[] { names }));
            DataInputStream in = new DataInputStream(new BufferedInputStream(input));
            while (true) {
                int type;
                try {
                    type = in.readByte();
                } catch (EOFException x) {
                    throw new IOException("Connection closed by remote peer");
                }
                int n = in.readInt();
                // The cap of 16 parts is a check on this stub's own framing. TCF has no such
                // count, since a message there is read up to its end marker.
                if (n < 0 || n > 16) throw new IOException("Invalid message: " + n + " parts");
                final byte[][] parts = new byte[n][];
                for (int i = 0; i < n; i++) {
                    int len = in.readInt();
                    if (len < 0) throw new IOException("Invalid message: part length " + len);
                    parts[i] = new byte[len];
                    in.readFully(parts[i]);
                }
                final char t = (char) type;
                Protocol.invokeLater(() -> handle(t, parts));
            }
        } catch (IOException x) {
            failed(x);
        }
    }

    /**
     * Ends the channel because the connection failed; an error after close() counts as none.
     */
    protected final void failed(Throwable error) {
        final Throwable x = closeAsked ? null : error;
        Protocol.invokeLater(() -> terminate(x));
    }

    private void terminate(Throwable error) {
        if (terminated) return;
        terminated = true;
        state = STATE_CLOSED;
        closeStreams();
        List<Command> cmds = new ArrayList<Command>(pending.values());
        pending.clear();
        for (Command c : cmds) {
            c.done(error instanceof Exception ? (Exception) error : new IOException("Channel is closed", error), null);
        }
        for (IChannelListener l : new ArrayList<IChannelListener>(channelListeners)) {
            l.onChannelClosed(error);
        }
    }

    private void write(char type, Object... parts) throws IOException {
        DataOutputStream o = out;
        if (o == null || state == STATE_CLOSED) throw new IOException("Channel is not open");
        synchronized (o) {
            o.writeByte(type);
            o.writeInt(parts.length);
            for (Object p : parts) {
                byte[] b = p instanceof byte[] ? (byte[]) p : p == null ? new byte[0] : p.toString().getBytes(StandardCharsets.UTF_8);
                o.writeInt(b.length);
                o.write(b);
            }
            o.flush();
        }
    }

    private static String text(byte[] part) {
        return new String(part, StandardCharsets.UTF_8);
    }

    private void handle(char type, byte[][] parts) {
        if (state == STATE_CLOSED) return;
        try {
            if (type == 'H' && parts.length == 1 && state == STATE_OPENING) {
                Object[] hello = JSON.parseSequence(parts[0]);
                for (Object name : (List<?>) hello[0]) {
                    IService proxy = ServiceManager.getServiceProxy(this, (String) name);
                    if (proxy != null) remoteServices.put((String) name, proxy);
                }
                state = STATE_OPEN;
                for (IChannelListener l : new ArrayList<IChannelListener>(channelListeners)) {
                    l.onChannelOpened();
                }
            } else if (state != STATE_OPEN) {
                Protocol.log("Message '" + type + "' before the hello", null);
            } else if (type == 'C' && parts.length == 4) {
                Token token = new Token(text(parts[0]));
                ICommandServer server = commandServers.get(text(parts[1]));
                if (server != null) {
                    server.command(token, text(parts[2]), parts[3]);
                } else {
                    Map<String,Object> err = new HashMap<String,Object>();
                    err.put("Code", 1);
                    err.put("Format", "Unknown service: " + text(parts[1]));
                    sendResult(token, JSON.toJSONSequence(new Object[] { err, null }));
                }
            } else if ((type == 'R' || type == 'P') && parts.length == 2) {
                String id = text(parts[0]);
                Command c = type == 'R' ? pending.remove(id) : pending.get(id);
                if (c == null) {
                    Protocol.log("Unknown token in " + (type == 'R' ? "reply" : "progress") + ": " + id, null);
                } else if (type == 'P') {
                    c.progress(c.token, parts[1]);
                } else {
                    Object[] results;
                    try {
                        results = JSON.parseSequence(parts[1]);
                    } catch (IOException x) {
                        c.done(x, null);
                        return;
                    }
                    c.done(null, results);
                }
            } else if (type == 'E' && parts.length == 3) {
                List<IEventListener> list = eventListeners.get(text(parts[0]));
                if (list != null) {
                    for (IEventListener l : new ArrayList<IEventListener>(list)) {
                        l.event(text(parts[1]), parts[2]);
                    }
                }
            } else {
                Protocol.log("Invalid message '" + type + "' with " + parts.length + " parts", null);
            }
        } catch (IOException | RuntimeException x) {
            Protocol.log("Cannot handle message '" + type + "'", x);
        }
    }

    /**
     * Sends a command and keeps it pending until its reply; called by Command.
     */
    IToken sendCommand(Command command, IService service, String name, byte[] args) throws IOException {
        if (state != STATE_OPEN) throw new IOException("Channel is not open");
        Token token = new Token(Integer.toString(++tokenCount));
        pending.put(token.id, command);
        try {
            write('C', token.id, service.getName(), name, args);
        } catch (IOException x) {
            pending.remove(token.id);
            throw x;
        }
        return token;
    }

    public void sendEvent(IService service, String name, byte[] data) throws IOException {
        write('E', service.getName(), name, data);
    }

    public void addCommandServer(IService service, ICommandServer server) {
        commandServers.put(service.getName(), server);
    }

    public void sendResult(IToken token, byte[] results) {
        send('R', token, results);
    }

    public void sendProgress(IToken token, byte[] data) {
        send('P', token, data);
    }

    private void send(char type, IToken token, byte[] data) {
        try {
            write(type, ((Token) token).id, data);
        } catch (IOException x) {
            if (state != STATE_CLOSED) Protocol.log("Cannot send '" + type + "' for token " + token, x);
        }
    }

    public int getState() {
        return state;
    }

    public void close() {
        if (closeAsked || state == STATE_CLOSED) return;
        closeAsked = true;
        state = STATE_CLOSED;
        closeStreams();
        Protocol.invokeLater(() -> terminate(null));
    }

    public void addChannelListener(IChannelListener listener) {
        channelListeners.add(listener);
    }

    public void removeChannelListener(IChannelListener listener) {
        channelListeners.remove(listener);
    }

    public IService getRemoteService(String name) {
        return remoteServices.get(name);
    }

    public <V extends IService> V getRemoteService(Class<V> service_interface) {
        try {
            IService s = getRemoteService((String) service_interface.getField("NAME").get(null));
            return service_interface.isInstance(s) ? service_interface.cast(s) : null;
        } catch (ReflectiveOperationException x) {
            return null;
        }
    }

    public void addEventListener(IService service, IEventListener listener) {
        eventListeners.computeIfAbsent(service.getName(), k -> new ArrayList<IEventListener>()).add(listener);
    }

    public void removeEventListener(IService service, IEventListener listener) {
        List<IEventListener> list = eventListeners.get(service.getName());
        if (list != null) list.remove(listener);
    }
}
