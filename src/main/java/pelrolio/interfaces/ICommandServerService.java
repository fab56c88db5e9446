/*
 * Declares the TCF service contract for a command server reached under NAME. It offers two
 * asynchronous calls, getCapabilities and execute, that each return an IToken and report through a
 * Done callback with an error or a result. The CAP_ and CTX_ constants name map keys exchanged
 * with the server, and registered listeners receive events the server pushes: command list
 * changes, echo text and timing messages.
 */
package pelrolio.interfaces;

import java.util.Map;

import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;

/**
 * Command server is an Eclipse service providing the following functionality:
 * <ul>
 * <li>Executing build commands</li>
 * </ul>
 */
public interface ICommandServerService extends IService {

    public final static String NAME = "CommandServer";

    public final static String
        CAP_WORKSPACE_LOC = "workspace_loc",
        CAP_USERNAME = "username";

    public final static String
        CTX_CWD = "cwd";

    public interface DoneGetCapabilities {
        void doneGetCapabilities(IToken token, Exception error, Map<String,Object> capabilities);
    }

    public interface DoneExecute {
        void doneExecute(IToken token, Exception error, Object result);
    }

    public IToken getCapabilities(DoneGetCapabilities done);
    /**
     * cmdarray carries the command name first and its arguments after it; execCtx holds entries
     * keyed by the CTX_ constants.
     */
    public IToken execute(String[] cmdarray, Map<String, String> execCtx, DoneExecute done);


    interface CommandServerServiceListener {
        public void commandListChanged();
        public void echo(String msg);
        public void timing(String msg, long timestamp, int elapsed);
    }

    void addListener(CommandServerServiceListener listener);
    void removeListener(CommandServerServiceListener listener);
}
