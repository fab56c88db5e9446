/*
 * Gives the console shell-like commands that work relative to a current working directory kept in
 * the session. cd and pwd set and show that directory, while dir, less, more and type only return
 * a hint naming the supported command. ls, cat, find, grep, head and tail go through
 * runExternalCommand, which builds a command array with makeCmdArray (a /bin/sh -c line on Linux,
 * a resolved .exe plus separate arguments elsewhere) and starts the process in the CWD. Two
 * ReaderThread instances copy its stdout and stderr to the console, rewriting the resolved
 * executable path back to the typed name, and the exit value becomes the session's last exit code.
 * A returned string is a message to show; null means any output was already printed.
 */
package pelrolio.internal.handler;

import asg.cliche.Command;
import asg.cliche.ConsoleIO;
import asg.cliche.Param;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import pelrolio.internal.session.Session;
import pelrolio.utils.Utils;

/**
 * Provides functions to act similar to a shell.
 */
public class ShellHandler extends AbstractHandler {

    /**
     * The handler has no fields of its own; commands reach the CWD, active workspace, last exit
     * code and console only through the session passed here to the superclass.
     */
    public ShellHandler(Session session) {
        super(session);
    }

    /**
     * Resolves an absolute path as given and a relative one against the current CWD, requires it
     * to exist and be a directory, and stores its canonical form as the new CWD. The exit code is
     * 1 on every error return and 0 only on success; e.g. CWD "/home/u/ws" with path "../src"
     * becomes "/home/u/src".
     */
    @Command(abbrev = "none", description = "change the current working directory",
             shortDescription = "change the current working directory")
    public String cd(
        @Param(name = "[<dir>]", description = "The new working directory. Active workspace if missing.") String path) {
        assert path != null;

        // reset exit code
        session.shell.setLastCmdExitCode(1);
        File file = new File(path);
        if (file.isAbsolute()) { // assuming path is relative to file system root
            if (!file.exists()) {
                return "The specified path does not exist.";
            }
            if (!file.isDirectory()) {
                return "The specified path is not a directory.";
            }
            // Canonicalising removes "." and ".." segments; if it throws, the plain path is kept
            // rather than failing the command.
            String cwd = file.toString();
            try {
                cwd = file.getCanonicalPath();
            } catch (IOException e) {
                // ignore
            }
            session.setCWD(cwd);
        } else { // assuming path is relative to CWD
            String CWD = session.getCWD();
            // A relative path has nothing to be resolved against without a CWD, so the command
            // stops here with exit code 1.
            if (CWD == null) {
                return "No current working directory set.";
            }
            file = new File(CWD, path);

            if (!file.exists()) {
                return "The specified path does not exist.";
            }

            if (!file.isDirectory()) {
                return "The specified path is not a directory.";
            }
            String cwd = file.toString();
            try {
                cwd = file.getCanonicalPath();
            } catch (IOException e) {
                // ignore
            }
            session.setCWD(cwd);

        }

        // set exit code
        session.shell.setLastCmdExitCode(0);
        // Nothing is printed on success; the new directory can be checked with pwd.
        return null;
    }

    /**
     * Without an argument cd moves to the active workspace and fails only when none is set; it is
     * hidden from help because the one-argument form already documents this case.
     */
    @Command(description = "change current working directory to the active workspace", abbrev = "none",
             shortDescription = "change the current working directory", showInHelp = "false")
    public String cd() {
        File ws = session.activeWorkspace;
        if (ws == null) {
            return ("No active workspace set.");
        }

        try {
            ws = ws.getCanonicalFile();

        } catch (IOException e) {
            // ignore
        }
        // getAbsolutePath still yields a full path when canonicalisation failed and ws is
        // relative.
        String cwd = ws.getAbsolutePath();
        session.setCWD(cwd);
        return null;
    }

    @Command(abbrev = "none", description = "print the current working directory")
    public String pwd() {
        String CWD = session.getCWD();
        if (CWD == null) {
            return ("No current working directory set.");
        }

        // The regex "\\\\" matches a single backslash, so "C:\ws\proj" prints as "C:/ws/proj"; a
        // path without backslashes is returned unchanged.
        return CWD.replaceAll("\\\\", "/"); // replace windows backslashes with slashes
    }

    @Command(abbrev = "none", description = "list file content", externalHelp = "true")
    public String cat(String... args) {
        // Output is printed by the reader threads, so this returns null unless no CWD is set.
        return runExternalCommand("cat", args);
    }

    /**
     * dir, less, more and type are hidden from help and start nothing; each overload, with or
     * without arguments, only points to the supported command.
     */
    @Command(description = "List directory content.",
             abbrev = "none",
             showInHelp = "false")
    public String dir() {
        return "Please use 'ls' to list directory content.";
    }

    @Command(description = "List directory contents.",
             abbrev = "none",
             showInHelp = "false")
    public String dir(String... args) {
        return "Please use 'ls' to list directory content.";
    }

    @Command(abbrev = "none", description = "find files or directories", externalHelp = "true")
    public String find() {
        // The no-argument overloads of find and ls pass null, which makeCmdArray treats like an
        // empty argument list, so only the bare command runs.
        return runExternalCommand("find", null);
    }

    @Command(abbrev = "none", description = "find files or directories", externalHelp = "true")
    public String find(String... args) {
        return runExternalCommand("find", args);
    }

    @Command(abbrev = "none", description = "search pattern in file", externalHelp = "true")
    public String grep(String... args) {
        return runExternalCommand("grep", args);
    }

    @Command(abbrev = "none", description = "print the first 10 lines of a file", externalHelp = "true")
    public String head(String... args) {
        return runExternalCommand("head", args);
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String less() {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String less(String... args) {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    @Command(description = "list content of current directory",
             shortDescription = "list directory content",
             abbrev = "none",
             externalHelp = "true")
    public String ls() {
        return runExternalCommand("ls", null);
    }

    @Command(abbrev = "none", description = "list directory content", externalHelp = "true")
    public String ls(String... args) {
        return runExternalCommand("ls", args);
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String more() {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String more(String... args) {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    @Command(abbrev = "none", description = "print the last 10 lines of a file", externalHelp = "true")
    public String tail(String... args) {
        return runExternalCommand("tail", args);
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String type() {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    @Command(description = "List file content.",
             abbrev = "none",
             showInHelp = "false")
    public String type(String... args) {
        return ("Please use 'cat', 'head' or 'tail' to list file content.");
    }

    /**
     * Runs the external Host command with the given name.
     * 
     * @param cmd the external command. Must not be <code>null</code>.
     * @param args the command arguments. <code>null</code> if no arguments.
     * 
     * @return <code>null</code> if everything went fine, otherwise an error
     * message to print.
     */
    protected String runExternalCommand(String cmd, String[] args) {
        assert cmd != null;

        // note: The CWD is used as the working directory.

        String cwd = session.getCWD();
        // Every external command uses the CWD as its working directory, so without one nothing is
        // started.
        if (cwd == null) {
            return ("No current working directory set.");
        }

        String[] cmdarray = makeCmdArray(cmd, args);

        // The entry at index (expectedCmdArrayLength - 1) holds the expanded
        // command: the command line after "/bin/sh -c" on Linux, the
        // resolved executable on Windows.
        int expectedCmdArrayLength;
        if (Utils.isLinuxHost()) {
            expectedCmdArrayLength = 3;
        } else {
            expectedCmdArrayLength = 1;
        }

        // A shorter array has no entry at the expected index, so nothing is run and no message is
        // returned.
        if (cmdarray == null || cmdarray.length < expectedCmdArrayLength) {
            return null;
        }

        String pattern = null;
        // Example on Windows: "ls" may resolve to "C:\tools\bin\ls.exe", which is quoted and later
        // replaced by "ls" in the output. If no path was found the entry is "ls.exe", which still
        // differs from "ls" and is replaced the same way.
        String expandedCmd = cmdarray[expectedCmdArrayLength - 1];
        // On Linux the expanded entry is the typed command line itself, which the output may
        // rightly hold, so nothing is replaced. On Windows, "<dir>\ls.exe" is quoted as a regex.
        if (expandedCmd != null && !expandedCmd.equals(cmd) && !Utils.isLinuxHost()) {

            // Prepare for search/replace in the output of the command.
            // Quote the expanded command, since backslashes, dots, brackets and
            // parentheses in it are otherwise interpreted as regex symbols.

            pattern = Pattern.quote(expandedCmd);
        }

        // call external command

        try {

            // A null environment makes the child inherit this process's environment.
            Process process = Runtime.getRuntime().exec(cmdarray, null, new File(cwd));
            // The command gets no input: a closed stdin lets one that reads it (cat, grep) end.
            process.getOutputStream().close();

            // Output via separate threads, ensuring that no deadlock occurs when
            // one of the buffers fills up

            ReaderThread outputReader = new ReaderThread(process, session, false);

            // Registers the substitution to go from the expanded command
            // back to the command originally typed by the user

            if (pattern != null) {
                outputReader.substitute(pattern, cmd);
            }

            // Each reader starts at once so both pipes are drained while the process runs.
            outputReader.start();

            ReaderThread errorReader = new ReaderThread(process, session, true);

            if (pattern != null) {
                errorReader.substitute(pattern, cmd);
            }

            errorReader.start();

            // wait for execution to terminate and keep its exit value
            try {
                // waitFor returns the process exit value; if the wait is interrupted, the
                // previously stored exit code stays.
                session.shell.setLastCmdExitCode(process.waitFor());
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                // Joining both readers after the process ends makes sure remaining output is
                // printed before the prompt returns.
                outputReader.join();
            } catch (InterruptedException e) {
                // ignore
            }

            try {
                errorReader.join();
            } catch (InterruptedException e) {
                // ignore
            }

        } catch (IOException e) {
            // Reached when the process cannot be started; the message rebuilds the typed command
            // line from cmd and makeString.
            session.shell.getConsoleIO().error("Failed to execute: " + cmd + makeString(args), e);
        }

        // Once the CWD check has passed, errors go to the console and the caller always gets null.
        return null;
    }

    /**
     * Rebuilds the arguments for display, each preceded by a space; an argument containing a space
     * is wrapped in double quotes, adding only the quote that is missing at either end. E.g.
     * {"-l", "my dir"} gives " -l \"my dir\"", and null or empty gives "".
     */
    private String makeString(String[] args) {
        if (args == null || args.length == 0) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        for (String arg : args) {
            b.append(" ");
            if (arg.indexOf(' ') != -1) {
                // arg has a space character
                if (!arg.startsWith("\"")) {
                    b.append("\"");
                }
                b.append(arg);
                if (!arg.endsWith("\"")) {
                    b.append("\"");
                }
            } else {
                b.append(arg);
            }
        }
        return b.toString();
    }

    /**
     * On Linux the whole command line goes to "/bin/sh -c" as one string, so the shell expands
     * wildcards: "ls" with {"-l", "*.txt"} becomes {"/bin/sh", "-c", "ls -l *.txt"}. Otherwise
     * ".exe" is appended if missing, findInPathWindows resolves the executable, and each argument
     * becomes its own array entry.
     */
    private String[] makeCmdArray(String cmd, String[] args) {
        assert cmd != null;

        List<String> cmdarray = new ArrayList<String>();
        if (Utils.isLinuxHost()) {
            cmdarray.add("/bin/sh");
            cmdarray.add("-c");

            String cmdLine = joinArgs(cmd, args);
            cmdarray.add(cmdLine);
        } else {
            if (!cmd.endsWith(".exe")) {
                cmd += ".exe";
            }
            String path = findInPathWindows(cmd);
            // If no executable was found, the bare name is left for exec to locate; a failure
            // there surfaces as the IOException reported in runExternalCommand.
            cmdarray.add(path != null ? path : cmd);

            if (args != null && args.length > 0) {
                cmdarray.addAll(Arrays.asList(args));
            }
        }

        return cmdarray.toArray(new String[cmdarray.size()]);
    }

    /**
     * Joins the command and its arguments with single spaces, quoting an argument via quote; with
     * null or no arguments the command alone is the line.
     */
    private String joinArgs(String cmd, String[] args) {
        if (args == null || args.length == 0) {
            return cmd;
        }
        StringBuilder buf = new StringBuilder(cmd);
        for (String arg : args) {
            buf.append(' ').append(quote(arg));
        }
        return buf.toString();
    }

    /**
     * Only a space triggers quoting, so "a b" becomes "\"a b\"" while characters such as * or $
     * are left for the shell to interpret.
     */
    private String quote(String arg) {
        boolean needQuote = arg.indexOf(' ') >= 0;
        if (needQuote) {
            return '"' + arg + '"';
        }
        return arg;
    }

    /**
     * Finds a home directory and returns its "utilities/x86-win32/bin" subdirectory as an absolute
     * path. WIND_HOME is used when it names a readable file; otherwise the code source location is
     * searched upward. Returns null, after printing an error, when neither yields a directory.
     */
    private String getUtilitiesBin() {
        File windHome = null;

        // If the WIND_HOME environment env is set, try to use this first.
        String windHomeEnv = System.getenv("WIND_HOME");

        if (windHomeEnv != null) {
            File f = new File(windHomeEnv);
            if (f.canRead()) {
                windHome = f;
            }
        }

        if (windHome == null) {
            // If WIND_HOME is not set, try to compute it as the first parent
            // of this class's code source location that contains a
            // 'workbench-4' directory.

            CodeSource source = getClass().getProtectionDomain().getCodeSource();
            if (source != null) {
                try {
                    URL location = source.getLocation();
                    // URLDecoder turns "+" into a space, so literal plus signs are first encoded
                    // as "%2B" to survive decoding, while escapes such as "%20" become their
                    // characters. An UnsupportedEncodingException is an IOException and is caught
                    // below.
                    String file = URLDecoder.decode(location.getFile().replace("+", "%2B"), "UTF-8");
                    File candidate = new File(file);
                    // Starting at the code source itself, each step moves to the parent; the loop
                    // ends at the first directory holding "workbench-4" or with candidate null
                    // above the root.
                    while (!(new File(candidate, "workbench-4")).exists()) {
                        candidate = candidate.getParentFile();
                        if (candidate == null) {
                            break;
                        }
                    }
                    if (candidate != null) {
                        windHome = candidate;
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (windHome == null) {
            session.shell.getConsoleIO().error("Failed to compute WIND_HOME.", null);
            return null;
        }

        return new File(windHome, "utilities/x86-win32/bin").getAbsolutePath();
    }

    /**
     * Returns the absolute path of the first executable match: cmd itself if it is absolute, else
     * each absolute entry of the Path variable in order, then the utilities bin directory; null if
     * none matches. Relative Path entries are skipped by the isAbsolute check.
     */
    private String findInPathWindows(String cmd) {
        assert cmd != null;

        File f = null;
        File c = new File(cmd);
        if (c.isAbsolute() && c.canExecute()) {
            f = c;
        } else {
            String path = System.getenv("Path");
            if (path != null) {
                // File.pathSeparator is ";" on Windows, so "C:\a;C:\b" is tried as C:\a and then
                // C:\b; StringTokenizer drops empty entries.
                StringTokenizer t = new StringTokenizer(path, File.pathSeparator);
                while (t.hasMoreTokens()) {
                    String token = t.nextToken();
                    c = new File(token, cmd);
                    if (c.isAbsolute() && c.canExecute()) {
                        f = c;
                        break;
                    }
                }
            }
            if (f == null) {
                // The utilities directory is consulted only after the Path search fails, so its
                // error message appears only then.
                String utilitiesBin = getUtilitiesBin();
                if (utilitiesBin != null) {
                    c = new File(utilitiesBin, cmd);
                    if (c.isAbsolute() && c.canExecute()) {
                        f = c;
                    }
                }
            }
        }

        return (f != null ? f.getAbsolutePath() : null);
    }

    // Thread for reading process output
    private final static class ReaderThread extends Thread {
        private final Process process;
        private final Session session;
        private final boolean errorReader;
        /**
         * Regex-to-replacement pairs applied to every chunk read; filled through substitute before
         * start, after which only this thread reads it.
         */
        private final Map<String, String> substitutes = new HashMap<String, String>();

        /**
         * errorReader selects the process's stderr instead of stdout and routes its chunks to
         * printErr.
         */
        public ReaderThread(Process process, Session session, boolean errorReader) {
            assert process != null;
            assert session != null;
            this.process = process;
            this.session = session;
            this.errorReader = errorReader;
        }

        /**
         * The pattern is used with replaceAll, so callers pass Pattern.quote output to match
         * literal text.
         */
        public void substitute(String pattern, String replacement) {
            assert pattern != null;
            assert replacement != null;
            substitutes.put(pattern, replacement);
        }

        @Override
        public void run() {

            // depending on who invoked this runnable
            // we take the error or the standard stream
            InputStream stream = (errorReader ? process.getErrorStream() : process.getInputStream());
            // Without a stream or a console to write to, the thread ends without reading.
            if (stream == null || session.shell.getConsoleIO() == null) {
                return;
            }
            ConsoleIO out = session.shell.getConsoleIO();

            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(stream);
                int n = 0;
                // Up to 160 characters are read at a time and printed as they arrive, so partial
                // lines appear without waiting for a newline.
                char[] cbuf = new char[160];
                // The loop ends at end of stream or on interrupt; a read error sets n to -1 so it
                // stops after reporting once.
                while (!isInterrupted() && n != -1) {
                    try {
                        n = reader.read(cbuf);
                        if (n != -1) {
                            String s = new String(cbuf, 0, n);
                            for (Map.Entry<String, String> entry : substitutes.entrySet()) {
                                s = s.replaceAll(entry.getKey(), entry.getValue());
                            }
                            if (errorReader) {
                                out.printErr(s);
                            } else {
                                out.print(s);
                            }
                        }
                    } catch (IOException e) {
                        n = -1;
                        out.error("Failed to read output.", e);
                    }
                }
            } finally {
                // Closing the reader also closes the process stream it wraps.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    reader = null;
                }
            }
        }
    }

}
