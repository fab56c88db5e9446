/*
 * Provides the shell's top-level commands: printing the version, listing discovered workbench
 * sessions, setting, printing and disconnecting the active workspace, and collecting logs. All of
 * them work through the inherited session, which holds the console, the debug flag, the active
 * workspace and the workbench connection. Setting a workspace normalises the path, reuses or
 * launches a session for it and then switches the connection; the other commands read the active
 * workspace this leaves behind. Log collection goes to the connected workspace when there is one,
 * and otherwise runs a local collector whose help is rendered with HelpFormatter.
 */
package pelrolio.internal.handler;

import asg.cliche.Command;
import asg.cliche.Param;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pelrolio.internal.Version;
import pelrolio.internal.session.EclipseSession;
import pelrolio.internal.session.Session;
import pelrolio.utils.LogCollector;
import pelrolio.utils.Utils;

public class MainHandler extends AbstractHandler {

    public MainHandler(Session session) {
        super(session);
    }

    @Command(description = "print version string")
    public String version() {
        return Version.getLongVersion();
    }

    /**
     * Lists only sessions owned by the JVM's user, but numbers them by position among all
     * discovered sessions, so numbers skip where other users' sessions are left out.
     */
    @Command(description = "Discover Workbench sessions.", abbrev = "dc", showInHelp = "false")
    public String discover() {
        String systemUser = System.getProperty("user.name");
        EclipseSession[] sessions = session.discoveryHandler.discover();
        StringBuilder out = new StringBuilder();
        out.append("      User            Port       Workspace Location\n");
        for (int i = 0; i < sessions.length; i++) {
            EclipseSession session = sessions[i];
            boolean isSystemUser = session.getUser().equals(systemUser);
            if (isSystemUser) {
                // Number, user and port are padded to 5, 15 and 10 characters plus a space each,
                // to line up under the header; longer values are not cut.
                StringBuilder fragment = new StringBuilder(Integer.toString(i + 1) + ") ");
                while (fragment.length() < 5) {
                    fragment.append(" ");
                }
                out.append(fragment.toString());
                out.append(" ");
                fragment = new StringBuilder(session.getUser());
                while (fragment.length() < 15) {
                    fragment.append(" ");
                }
                out.append(fragment.toString());
                out.append(" ");
                fragment = new StringBuilder(Integer.toString(session.getPort()));
                while (fragment.length() < 10) {
                    fragment.append(" ");
                }
                out.append(fragment.toString());
                out.append(" ");
                out.append(session.getWorkspaceRoot());
                out.append("\n");
            }
        }
        return out.toString();
    }

    /**
     * Resolves the directory, returns early if it matches the active workspace, otherwise finds or
     * launches a workbench session for it, refuses one owned by another user, and then switches
     * the connection. Each outcome is reported as a message starting with No change, Failed or
     * Changed.
     */
    @Command(description = "set the active workspace and connect a workbench session", name = "workspace", abbrev = "sws", showInHelp = "false", shortDescription = "change the workspace configuration")
    public String workspace(@Param(name = "<dir>", description = "the workspace root directory") String workspace) {
        assert workspace != null;
        if (session.debug)
            session.shell.getConsoleIO().trace("Attempt to set workspace to " + workspace);

        File ws = new File(workspace);
        // A relative path is resolved against the session's current directory when one is known;
        // otherwise File resolves it against the JVM working directory.
        if (!ws.isAbsolute()) {
            String cwd = session.getCWD();
            if (cwd != null) {
                ws = new File(cwd, workspace);
            }
        }
        try {
            // If canonicalisation fails, the path is used as it stands.
            ws = ws.getCanonicalFile();
        } catch (IOException e) {
        }
        // make sure we always use forward slashes
        String wsAbsoluteSlash = ws.getAbsolutePath().replaceAll("\\\\", "/");

        File activeWS = session.activeWorkspace;
        if (activeWS != null) {
            try {
                activeWS = activeWS.getCanonicalFile();
            } catch (IOException e) {
            }
        }
        String activeWSAbsoluteSlash = activeWS != null ? activeWS.getAbsolutePath().replaceAll("\\\\", "/") : null;
        if (activeWSAbsoluteSlash != null) {
            // On Windows hosts the comparison ignores case, so "C:\Work" and "c:/work" count as
            // the same workspace after slash normalisation.
            boolean isSame = Utils.isWindowsHost() ? activeWSAbsoluteSlash.equalsIgnoreCase(wsAbsoluteSlash) : activeWSAbsoluteSlash
                .equals(wsAbsoluteSlash);
            if (isSame) {
                return "No change. Active workspace is '" + activeWS.getAbsolutePath() + "'.";
            }
        }
        EclipseSession eclipseSession = session.getEclipseSession(ws.getAbsolutePath());
        if (session.debug) {
            session.shell.getConsoleIO().trace(eclipseSession != null ? eclipseSession.toString() : "No session found.");
        }
        if (eclipseSession != null) {
            String systemUser = System.getProperty("user.name");
            // A session found for the directory but owned by another user is not taken over.
            if (!systemUser.equals(eclipseSession.getUser()))
                return "Failed. Workspace '" + ws.getAbsolutePath() + "' already in use by user " + eclipseSession.getUser();
        }
        if (eclipseSession == null) {
            // A negative configured launch timeout falls back to 120.
            int timeout = session.eclipseServerLaunchTimeout >= 0 ? session.eclipseServerLaunchTimeout : 120;
            Object result = session.launchEclipseSession(ws.getAbsolutePath(), session.eclipseUI, timeout,
                session.eclipseKeepAliveTimeout);
            // A String result from the launch is a message returned as the command's output; a
            // result that is not a session counts as failure.
            if (result instanceof String) {
                return (String)result;
            } else {
                eclipseSession = result instanceof EclipseSession ? (EclipseSession)result : null;
                if (eclipseSession == null) {
                    return "Failed. No Workbench session found for workspace '" + ws.getAbsolutePath() + "'";
                }
            }
        }
        // disconnect() runs before connecting, so it has already run when a connect failure is
        // reported below.
        if (activeWS != null)
            disconnect();
        try {
            session.connect(eclipseSession);
        } catch (Exception e) {
            return "Failed. Could not connect to Workbench session for workspace '" + ws.getAbsolutePath()
                + "'. Possible cause: " + e.getLocalizedMessage();
        }
        return "Changed. New active workspace is '" + ws.getAbsolutePath() + "'.";
    }

    @Command(description = "print the active workspace", name = "workspace", abbrev = "gws")
    public String workspace() {
        // Prints the canonical path when it can be resolved, otherwise the stored path.
        File ws = session.activeWorkspace;
        if (ws == null)
            return "No active workspace set.";
        try {
            ws = ws.getCanonicalFile();
        } catch (IOException e) {
        }
        return ws.getAbsolutePath();
    }

    @Command(description = "Disconnect active workspace.", abbrev = "dws", showInHelp = "false")
    public String disconnect() {
        session.disconnect();
        return null;
    }

    /**
     * Forwards "collectlogs" plus the given arguments to the connected workspace session; with no
     * active workspace it prints a warning and passes the same arguments to the built-in collector
     * instead.
     */
    @Command(description = "collect logs", name = "collectlogs", externalHelp = "true", helpOption = "-help")
    public String collectlogs(String... args) {
        List<String> command = new ArrayList<String>();
        command.add("collectlogs");
        if (args != null && args.length > 0) {
            command.addAll(Arrays.asList(args));
        }
        if (session.activeWorkspace == null) {
            this.session.shell.getConsoleIO().println(
                "WARNING: No active workspace set. Collecting system and installation logs.");
            // collect logs of installation
            return builtinCollectLogs(args);
        }
        session.execute(command.toArray(new String[command.size()]));
        return null;
    }

    /**
     * Argument-less form; it behaves like the variadic version called with no arguments.
     */
    @Command(description = "collect logs", name = "collectlogs", showInHelp = "false")
    public String collectlogs() {
        List<String> command = new ArrayList<String>();
        command.add("collectlogs");
        if (session.activeWorkspace == null) {
            this.session.shell.getConsoleIO().println(
                "WARNING: No active workspace set. Collecting system and installation logs.");
            // collect logs of installation
            return builtinCollectLogs(null);
        }
        session.execute(command.toArray(new String[command.size()]));
        return null;
    }

    /**
     * Parses arguments: -help returns the help text at once, -force allows overwriting, and any
     * other dash option or a second path is an error. Errors are printed to the console and an
     * empty string is returned instead of the success message.
     */
    private String builtinCollectLogs(String[] args) {
        String zipPath = null;
        boolean force = false;
        if (args != null) {
            for (String arg : args) {
                if (arg.startsWith("-")) {
                    if ("-help".equals(arg.trim())) {
                        return printBuiltinCollectLogsHelp();
                    } else if ("-force".equals(arg.trim())) {
                        force = true;
                        continue;
                    }
                    session.shell.getConsoleIO().error("Unexpected argument '" + arg + "'.", null);
                    return "";
                } else {
                    if (zipPath != null) {
                        session.shell.getConsoleIO().error("Unexpected argument '" + arg + "'.", null);
                        return "";
                    }
                    zipPath = arg;
                }
            }
        }
        File zipFile = null;
        if (zipPath != null) {
            zipFile = new File(zipPath);
            // check the extension
            if (!zipFile.getName().endsWith(".zip")) {
                session.shell.getConsoleIO().error("The specified path is not a ZIP file. Please use the '.zip' extension.",
                    null);
                return "";
            }
            // A relative path is placed under the session's current directory, keeping its own
            // folder part; e.g. current directory /home/u and out/logs.zip give
            // /home/u/out/logs.zip. Without a current directory the path stays relative.
            if (!zipFile.isAbsolute()) {
                String currentDirectory = session.getCWD();
                if (currentDirectory != null) {
                    File workDir = new File(currentDirectory);
                    String parentDir = zipFile.getParent();
                    if (parentDir != null) {
                        workDir = new File(currentDirectory, parentDir);
                    }
                    zipFile = new File(workDir, zipFile.getName());
                }
            }
        } else {
            // Without a path the archive goes to the JVM temp directory, named from the current
            // time in yyyyMMdd-HHmm form, so two runs in the same minute get the same name and
            // meet the existing-file check below.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
            String defaultLogName = "wrtoollogs_" + formatter.format(Calendar.getInstance().getTime().getTime()) + ".zip";
            zipFile = new File(System.getProperties().getProperty("java.io.tmpdir"), defaultLogName);
        }
        // Missing parent folders are created; if that fails the command stops.
        if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists() && !zipFile.getParentFile().mkdirs()) {
            session.shell.getConsoleIO().error("Failed to create parent folder '" + zipFile.getAbsolutePath() + "'", null);
            return "";
        }
        // An existing file is kept unless -force was given, in which case it is deleted first.
        if (zipFile.isFile()) {
            if (!force) {
                session.shell.getConsoleIO().error("The file '" + zipFile.getAbsolutePath() + "' already exists.", null);
                return "";
            } else {
                try {
                    if (!zipFile.delete()) {
                        session.shell.getConsoleIO().error(
                            "It has not been possible to overwrite the file '" + zipFile.getAbsolutePath() + "'.", null);
                        return "";
                    }
                } catch (Exception e) {
                    session.shell.getConsoleIO().error(
                        "Failed to overwrite the zip file '" + zipFile.getAbsolutePath() + "'.", e);
                    return "";
                }
            }
        }
        LogCollector logCollector = new LogCollector(zipFile);
        // A false result from the collector ends the command with an empty string.
        if (!logCollector.run(session.shell.getConsoleIO())) {
            return "";
        }
        return "Logs successfully collected in: '" + zipFile.getAbsolutePath() + "'";
    }

    /**
     * Builds the built-in collector's help as a CommandDescription and renders it at the terminal
     * width through HelpFormatter.
     */
    private String printBuiltinCollectLogsHelp() {
        CommandDescription commandDesc = new CommandDescription();
        commandDesc.setCommand("collectlogs");
        commandDesc.setParameters("[<zip path>] [-np] [-force]");
        commandDesc.setDescription("Collect Logs for submitting to Example Vendor support.");
        commandDesc
            .setPurpose("Includes install, license and project descriptions as well as activity logs of the specified workspace. The final ZIP archive can be reviewed before submitting.");
        List<String[]> parDecs = new ArrayList<String[]>();
        parDecs.add(new String[] { "<zip path>", "path where the log file will be generated" });
        parDecs.add(new String[] { "-np", "omit project descriptions (if concerned about sensitive data)" });
        parDecs.add(new String[] { "-force", "overwrite log file if it already exists" });
        commandDesc.setParameterDescriptions(parDecs);

        HelpFormatter helpFormatter = new HelpFormatter(session);
        return helpFormatter.format(commandDesc).toString();
    }
}
