/*
 * Client-side proxy that turns ICommandServerService calls into TCF commands on one channel and
 * turns replies and events back into callbacks. Each command reply is read as a two-element
 * sequence: a server error, converted by toError, followed by the payload. Progress data from
 * execute is printed to the session's shell. Each caller listener is wrapped in a channel event
 * listener, and the pair is kept in a map so that removeListener can unregister the same wrapper.
 */
package pelrolio.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.tcf.core.Command;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.internal.session.Session;

public class CommandServerProxy implements ICommandServerService {

    private final Session session;
    final IChannel channel;

    /**
     * Keyed by the caller's listener, so removeListener can find the exact wrapper object that was
     * handed to the channel.
     */
    private final Map<CommandServerServiceListener,IChannel.IEventListener> listeners = new HashMap<CommandServerServiceListener,IChannel.IEventListener>();

    public CommandServerProxy(Session session, IChannel channel) {
        assert session != null;
        this.session = session;
        assert channel != null;
        this.channel = channel;
    }

    public String getName() {
        return ICommandServerService.NAME;
    }

    @Override
    public IToken getCapabilities(final DoneGetCapabilities done) {
        // Sends "getCapabilities" with no arguments; the token returned here is the same one later
        // passed to the callback.
        return new Command(channel, this, "getCapabilities", null) {

            @Override
            public void done(Exception error, Object[] args) {
                Map<String,Object> properties = null;
                // Reply arguments are read only when the transport reported no error; a
                // server-side error from args[0] then replaces the null error, and properties
                // stays null unless args[1] is present.
                if (error == null) {
                    assert args.length == 2;
                    error = toError(args[0]);
                    if (args[1] != null)
                        properties = (Map<String,Object>) args[1];
                }
                done.doneGetCapabilities(token, error, properties);
            }
        }.token;
    }

    @Override
    public IToken execute(String[] cmdarray, Map<String, String> execCtx, final DoneExecute done) {
        // Both the command array and the execution context go to the server as the two command
        // arguments.
        return new Command(channel, this, "execute", new Object[] { cmdarray, execCtx }) {

            @Override
            public void done(Exception error, Object[] args) {
                Object result = null;
                if (error == null) {
                    assert args.length == 2;
                    error = toError(args[0]);
                    result = args[1];
                }
                done.doneExecute(token, error, result);
            }

            // Progress data is a JSON sequence in which only String elements are printed and other
            // elements are skipped; a parse failure is shown only when session.debug is set.
            @Override
            public void progress(IToken token, byte[] data) {
                if (session == null)
                    return;
                try {
                    /* should be only strings, no need to save timestamps */
                    Object[] array = JSON.parseSequence(data);
                    if (array != null && array.length > 0) {
                        for (Object o : array) {
                            if (o instanceof String) {
                                session.printProgressToShell((String) o);
                            }
                        }
                    }
                }
                catch (IOException e) {
                    if (session.debug)
                        session.shell.getConsoleIO().outputException(e);
                }
            }
        }.token;
    }

    public void addListener(final CommandServerServiceListener listener) {
        assert listener != null;
        IChannel.IEventListener l = new IChannel.IEventListener() {

            // The event name selects the decoding: echo carries one string, while timing carries a
            // message, a Long timestamp and an Integer elapsed time. Unknown names throw an
            // IOException that is caught below, so they are reported like parse or cast failures,
            // only in debug mode.
            public void event(String name, byte[] data) {
                try {
                    if (name.equals("commandListChanged")) {
                            listener.commandListChanged();
                    }
                    else if (name.equals("echo")) {
                        Object[] args = JSON.parseSequence(data);
                        assert args.length == 1;
                        String text = (String)args[0];
                        assert text != null;
                        listener.echo(text);
                    }
                    else if (name.equals("timing")) {
                        Object[] args = JSON.parseSequence(data);
                        assert args.length == 3;
                        String message = (String)args[0];
                        assert message != null;
                        assert args[1] != null;
                        long time = (Long)args[1];
                        assert args[2] != null;
                        int elapsed = (Integer)args[2];
                        listener.timing(message, time, elapsed);
                    }
                    else {
                        throw new IOException("Command server service: unknown event: " + name);
                    }
                }
                catch (Throwable x) {
                    if (session.debug)
                        session.shell.getConsoleIO().outputException(x);
                }
            }
        };
        channel.addEventListener(this, l);
        listeners.put(listener, l);
    }

    public void removeListener(CommandServerServiceListener listener) {
        assert listener != null;
        IChannel.IEventListener l = listeners.remove(listener);
        // Removing a listener that was never added finds no wrapper and does nothing.
        if (l != null) channel.removeEventListener(this, l);
    }
}
