// A small stand-in for the TCF library class Command, written for this project.
package org.eclipse.tcf.core;

import java.io.IOException;
import java.util.Map;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * One command sent at once over a channel (on the dispatch thread). Its reply arrives as
 * done(null, [errorObject, payload]); a command that cannot be sent, or whose channel closes
 * first, ends in done(exception, null).
 */
public abstract class Command {

    public final IToken token;
    private final String command;

    public Command(IChannel channel, IService service, String command, Object[] args) {
        this.command = command;
        IToken t = null;
        try {
            t = ((AbstractChannel) channel).sendCommand(this, service, command, JSON.toJSONSequence(args));
        } catch (final IOException x) {
            Protocol.invokeLater(() -> done(x, null));
        }
        token = t != null ? t : new AbstractChannel.Token("-");
    }

    public abstract void done(Exception error, Object[] args);

    public void progress(IToken token, byte[] data) {
    }

    /**
     * Turns the error object of a reply into an exception: null for none, else a TCF error report.
     */
    public Exception toError(Object data) {
        if (data == null) return null;
        if (!(data instanceof Map)) return new Exception(data.toString());
        Map<?,?> map = (Map<?,?>) data;
        return new Exception("TCF error report:\nCommand: " + command + "\nError text: " + map.get("Format") +
                             "\nError code: " + map.get("Code") + "\n");
    }
}
