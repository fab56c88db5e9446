package pelrolio.internal.signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

import pelrolio.internal.session.Session;
import pelrolio.utils.Utils;

/**
 * Signal handler for the ABRT, TERM and HUP signals.
 */
public class TerminateSignalHandler implements SignalHandler {
    /**
     * Install new ABRT, TERM and HUP signal handlers.
     *
     * @param session
     * The cli session.
     */
    public static void install(final Session session) {
        // With no session there is nothing to clean up, so no handler is installed.
        if (session == null) {
            return;
        }
        if (!Utils.isLinuxHost()) {
            /* Only use on Linux. */
            return;
        }
        // Each signal gets its own handler instance, which chains to whatever handler that signal
        // had before.
        doInstallSignal("ABRT", session);
        doInstallSignal("TERM", session);
        doInstallSignal("HUP", session);
    }

    /**
     * Install a handler for the named signal, chaining to the previously installed handler.
     *
     * @param name
     * The signal name.
     * @param session
     * The cli session.
     */
    private static void doInstallSignal(final String name, final Session session) {
        if ((name == null) || (session == null)) {
            return;
        }
        final Signal signal = new Signal(name);
        final TerminateSignalHandler handler = new TerminateSignalHandler();
        // Signal.handle installs the handler and returns the handler it replaced. The new handler
        // is live as soon as this call returns, so the session is set first.
        handler.session = session;
        handler.nextHandler = Signal.handle(signal, handler);
    }

    /**
     * Handles a terminating signal.
     *
     * @param signal
     * The signal.
     */
    @Override
    public void handle(final Signal signal) {
        if (session.debug) {
            session.shell.getConsoleIO().trace("Terminate signal handler called for signal '" + signal + "'");
        }

        /* Disconnect the session. */
        session.disconnect();

        /* Dispose all open Resources */
        session.dispose();

        /* Invoke the original signal handler */
        if ((nextHandler != null) && (nextHandler != SIG_DFL) && (nextHandler != SIG_IGN)) {
            // SIG_DFL and SIG_IGN are marker handlers, so only a real previous handler is called.
            nextHandler.handle(signal);
        }

        /* Exit with the conventional status for an aborted process. */
        if ("ABRT".equals(signal.getName())) {
            // 134 is 128 plus the Linux ABRT signal number 6, the status a shell reports for a
            // process killed by ABRT. TERM and HUP return without exiting here.
            System.exit(134);
        }
    }

    /** Save the original signal handler. */
    private volatile SignalHandler nextHandler = null;

    /** The cli session. */
    private volatile Session session = null;
}
