/*
 * Reads leading options from the command line into the session, treats the first unrecognized
 * argument as a single command with the rest as its parameters, then initializes the session,
 * installs the signal handler and connects a workspace chosen from -data or the environment. The
 * chosen mode (batch, single command or interactive loop) then runs, and its exit code is what
 * main hands to System.exit. A failed connect skips the batch and single modes but not the
 * interactive loop.
 */
package pelrolio.internal;

import java.util.Arrays;

import pelrolio.internal.session.Session;
import pelrolio.internal.signal.TerminateSignalHandler;

/**
 * The start of the shell: reads the options into the session, connects a workspace if asked,
 * then runs the interactive, single command or batch mode.
 */
public final class Main {

    public static void main(String[] args) {
        System.exit(run(new Session(), args));
    }

    /**
     * Runs a session with the given command line arguments.
     *
     * @return the exit code of the mode that ran
     */
    public static int run(Session session, String[] args) {
        String data = null;
        int i = 0;
        for (; i < args.length; i++) {
            String arg = args[i];
            // A value option in last place fails this check and ends parsing, so args {"-f"} make
            // "-f" the single command name.
            boolean hasValue = i + 1 < args.length;
            if ("-data".equals(arg) && hasValue) {
                data = args[++i];
            } else if ("-f".equals(arg) && hasValue) {
                session.commandMode = Session.Mode.Batch;
                session.batchFile = args[++i];
            } else if ("-debug".equals(arg)) {
                session.debug = true;
            } else if ("-timing".equals(arg)) {
                session.printTiming = true;
            } else if ("-silent".equals(arg)) {
                session.silentAutoConnectDisconnect = true;
            } else if ("-ui".equals(arg)) {
                session.eclipseUI = true;
            } else if ("-vmdebug".equals(arg)) {
                session.eclipseEnableDebug = true;
            } else if ("-keepalive".equals(arg) && hasValue) {
                session.eclipseKeepAliveTimeout = Integer.parseInt(args[++i]);
            } else if ("-launchtimeout".equals(arg) && hasValue) {
                session.eclipseServerLaunchTimeout = Integer.parseInt(args[++i]);
            } else if ("-shutdowntimeout".equals(arg) && hasValue) {
                session.eclipseServerShutdownTimeout = Integer.parseInt(args[++i]);
            } else if ("-configuration".equals(arg) && hasValue) {
                session.eclipseServerConfigurationArea = args[++i];
            } else if ("-server".equals(arg) && hasValue) {
                session.eclipseServerExecutable = args[++i];
            } else {
                break;
            }
        }
        // Example: {"-debug", "ls", "-l"} stops at i = 1, giving command "ls" with parameters
        // {"-l"}; a command after "-f s.txt" switches the mode from Batch to Single.
        if (i < args.length) {
            session.commandMode = Session.Mode.Single;
            session.singleCmd = args[i];
            if (i + 1 < args.length) {
                session.singleCmdParams = Arrays.copyOfRange(args, i + 1, args.length);
            }
        }

        session.initialize();
        TerminateSignalHandler.install(session);

        int exitcode = 0;
        String port = System.getenv("WIND_PELROLIO_PORT");
        String workspace = System.getenv("WIND_PELROLIO_WORKSPACE");
        // -data wins over WIND_PELROLIO_PORT, which wins over WIND_PELROLIO_WORKSPACE; variables
        // that are empty or only whitespace are ignored.
        if (data != null) {
            exitcode = session.autoSetupWorkspace(data, true);
        } else if (port != null && !"".equals(port.trim())) {
            exitcode = session.autoConnectSession(port, false);
        } else if (workspace != null && !"".equals(workspace.trim())) {
            exitcode = session.autoSetupWorkspace(workspace, false);
        }

        // Example: in Batch mode, a connect returning 1 returns 1 without running the script; in
        // Interactive mode the loop runs anyway and 0 is returned.
        if (exitcode == 0 || Session.Mode.Interactive.equals(session.commandMode)) {
            if (Session.Mode.Batch.equals(session.commandMode)) {
                exitcode = session.runScript();
            } else if (Session.Mode.Single.equals(session.commandMode)) {
                exitcode = session.runCommand();
            } else {
                session.runCommandLoop();
                exitcode = 0;
            }
        }
        session.dispose();
        return exitcode;
    }
}
