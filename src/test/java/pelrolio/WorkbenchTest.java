/*
 * Runs the command-line shell against two live Workbench sessions set up once for the class and
 * checks its exit codes, standard output and standard error. Workbench a belongs to the current
 * user and its workspace holds the project demo. Workbench o belongs to the user "other". Most
 * tests start the shell through Harness.run with a working directory, an environment, lines for
 * standard input (which make it interactive) and arguments. Only the last test drives a Session in
 * the same JVM. The tests share a and o and must not stop them or change their workspaces.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pelrolio.Harness.USER;
import static pelrolio.Harness.answer;
import static pelrolio.Harness.dir;
import static pelrolio.Harness.run;
import static pelrolio.Harness.write;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelrolio.Harness.Proc;
import pelrolio.Harness.Workbench;
import pelrolio.internal.session.Session;

/**
 * The shell with running Workbench stand-ins: A (this user's, a workspace holding the project
 * "demo") and O (user "other"), shared by the tests, which leave them as they found them.
 * Jobs 4, 5, 7-11, 15-20, 22, 24.
 */
public class WorkbenchTest {

    /**
     * Current user's session; its ws and port are built into most expected texts.
     */
    private static Workbench a;
    /**
     * Session of user "other", used only where a connection must be refused or a session must stay
     * unlisted.
     */
    private static Workbench o;

    @BeforeClass
    public static void startWorkbenches() throws Exception {
        // main.c is written before a starts on the workspace. Its 25 bytes ("int main() { return
        // 0; }" plus the newline) are the byte count the build test expects.
        File ws = dir("wsA");
        write(new File(ws, "demo/main.c"), "int main() { return 0; }\n");
        a = new Workbench(ws, USER);
        o = new Workbench(dir("wsO"), "other", "-Duser.name=other");
    }

    @AfterClass
    public static void cleanup() {
        // Harness.cleanup runs once, after every test of the class.
        Harness.cleanup();
    }

    /**
     * Wraps the output of one command between the connect and disconnect messages the shell prints
     * when given a workspace at start. For pwd this gives "Active workspace is 'W'.\nW\nDisconnect
     * from workspace 'W'.\n".
     */
    private static String connected(String out) {
        return "Active workspace is '" + a.ws + "'.\n" + out + "Disconnect from workspace '" + a.ws + "'.\n";
    }

    /** Job 4: -data, WIND_PELROLIO_WORKSPACE and WIND_PELROLIO_PORT connect at the start. */
    @Test
    public void connectAtStart() throws Exception {
        // Starts in the unrelated directory "cwd", so pwd printing the workspace shows that -data
        // also changes the directory.
        Proc data = run(dir("cwd"), null, null, "-data", a.ws.getPath(), "pwd");
        assertEquals(0, data.code);
        assertEquals(connected(a.ws + "\n"), data.out()); // -data also changes to the workspace

        Proc ws = run(null, Map.of("WIND_PELROLIO_WORKSPACE", a.ws.getPath()), null, "workspace");
        assertEquals(connected(a.ws + "\n"), ws.out());

        // Only the port is given, yet the output names a.ws, so the shell learns the workspace
        // from the session.
        Proc port = run(null, Map.of("WIND_PELROLIO_PORT", "" + a.port), null, "workspace");
        assertEquals(0, port.code);
        assertEquals(connected(a.ws + "\n"), port.out());
    }

    /** Job 4 refusals: another user's Workbench, an inconsistent workspace, a dead port, a file. */
    @Test
    public void connectAtStartRefusals() throws Exception {
        // A connection refused at start gives exit code 3 with nothing on standard output.
        Proc other = run(null, Map.of("WIND_PELROLIO_PORT", "" + o.port), null, "version");
        assertEquals(3, other.code);
        assertEquals("", other.out());
        assertTrue(other.err(), other.err().contains("Workbench session is not owned by current user."));

        // A's port with O's workspace: the error names a.ws, the workspace of the session reached
        // through the port.
        Proc inconsistent = run(null, Map.of("WIND_PELROLIO_PORT", "" + a.port, "WIND_PELROLIO_WORKSPACE", o.ws.getPath()),
            null, "version");
        assertEquals(3, inconsistent.code);
        assertTrue(inconsistent.err(), inconsistent.err().contains(
            "ERROR: WIND_PELROLIO_WORKSPACE is inconsistent with the active Workbench session:\n\t" + a.ws + "\n"));

        // A port whose listener is already closed, so a connection to it is refused.
        int dead = deadPort();
        String refused = "Failed. Cannot connect to Workbench session at port '" + dead + "'. Possible cause: ";
        Proc gone = run(null, Map.of("WIND_PELROLIO_PORT", "" + dead), null, "version");
        assertEquals(3, gone.code);
        assertTrue(gone.out(), gone.out().startsWith(refused));
        // The command after the failed connect is not run.
        assertFalse(gone.out(), gone.out().contains("PelroLio, version"));

        // interactive mode goes on without a workspace
        Proc shell = run(null, Map.of("WIND_PELROLIO_PORT", "" + dead), new String[] { "version" });
        // With lines on standard input the shell is interactive: it reports the failure, goes on,
        // answers version and exits 0.
        assertEquals(0, shell.code);
        assertTrue(shell.out(), shell.out().startsWith(refused));
        assertTrue(shell.out(), answer(shell.out(), "version").startsWith("PelroLio, version"));

        // a peer that never answers, and one that says hello and closes: no session, exit 3
        try (ServerSocket hung = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection on closing: it writes a 'H' byte, the int 1, the length of the
            // NUL-ended service list and the list, then closes the socket. hung never accepts, so
            // the shell's connect completes but gets no answer.
            new Thread(() -> {
                try (Socket c = closing.accept()) {
                    byte[] services = "[\"CommandServer\"]\0".getBytes(StandardCharsets.UTF_8);
                    DataOutputStream hello = new DataOutputStream(c.getOutputStream());
                    hello.writeByte('H');
                    hello.writeInt(1);
                    hello.writeInt(services.length);
                    hello.write(services);
                } catch (IOException e) {
                    // the test fails on the exit code
                }
            }).start();
            // Both the silent peer and the peer that closes after its hello must give exit 3 and
            // the failure message naming their own port.
            for (ServerSocket peer : new ServerSocket[] { hung, closing }) {
                Proc none = run(null, Map.of("WIND_PELROLIO_PORT", "" + peer.getLocalPort()), null, "version");
                assertEquals(3, none.code);
                assertTrue(none.out(), none.out().startsWith("Failed. Cannot connect to Workbench session at port '" + peer.getLocalPort() + "'."));
            }
        }

        File file = write(new File(dir("file"), "f.txt"), "x");
        Proc data = run("-data", file.getPath(), "version");
        // A workspace that is a file gives exit code 2, not 3, and the message goes to standard
        // output.
        assertEquals(2, data.code);
        assertEquals("Failed. Workspace points to a file: " + file + "\n", data.out());
    }

    private static int deadPort() throws Exception {
        // Port 0 lets the system pick a free port. try-with-resources closes the socket before the
        // port number is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Job 5: -silent drops the connect messages, -debug adds traces; no timing lines without -timing. */
    @Test
    public void silentAndDebugOptions() throws Exception {
        // -silent drops the connect and disconnect lines, leaving only the workspace path on
        // standard output. -debug writes its TRACE lines to standard error.
        Proc p = run("-debug", "-silent", "-data", a.ws.getPath(), "workspace");
        assertEquals(0, p.code);
        assertEquals(a.ws + "\n", p.out());
        assertTrue(p.err(), p.err().contains("TRACE: Attempt to set workspace to " + a.ws + "\n"));
        assertTrue(p.err(), p.err().contains("TRACE: EclipseSession: user = " + USER + ", ip_host = 127.0.0.1, port = " + a.port));
    }

    /**
     * Job 7: the user's sessions in a numbered table; another user's is not listed, a stale file
     * goes; a file without a user part and a peer that never answers are left out.
     */
    @Test
    public void discoverListsOwnSessionsAndRemovesStaleFiles() throws Exception {
        // A session file for the current user at a port nobody listens on; dc must delete it.
        int dead = deadPort();
        File stale = write(new File(Harness.TMP, ".IPC_" + USER + "_" + dead), "port=" + dead + "\n");
        // Has no user part, though it points at A's live port.
        File noUser = write(new File(Harness.TMP, ".IPC_x"), "port=" + a.port + "\n");
        Proc p;
        try (ServerSocket hung = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Session file for a peer that never answers; dc must leave it out of the table.
            File silent = write(new File(Harness.TMP, ".IPC_" + USER + "_" + hung.getLocalPort()), "port=" + hung.getLocalPort() + "\n");
            p = run("dc");
            // The non-short-circuit & runs both deletes. Both returning true shows dc left these
            // two files in place.
            assertTrue(silent.delete() & noUser.delete());
        }
        assertEquals(0, p.code);
        assertTrue(p.out(), p.out().startsWith("      User            Port       Workspace Location\n"));
        // A table row is a number and ")", then the user, the port and the workspace path,
        // separated by blanks.
        assertTrue(p.out(), Pattern.compile("\n\\d+\\) +" + USER + " +" + a.port + " +" + Pattern.quote(a.ws.getPath()) + "\n")
            .matcher(p.out()).find());
        assertFalse(p.out(), p.out().contains(o.ws.getPath()));
        assertFalse(p.out(), p.out().contains("" + dead));
        assertFalse(stale.exists());
        assertTrue(a.announced() && o.announced());
    }

    /** Jobs 8, 9, 10 (and cd alone, job 12): set, show and drop the workspace; the refusals keep it. */
    @Test
    public void workspaceSetShowAndDisconnect() throws Exception {
        File file = write(new File(dir("file"), "f.txt"), "x");
        // Runs from the parent of a.ws, so "sws wsA" resolves a relative name. "cd /" followed by
        // a bare "cd" must bring pwd back to the workspace.
        Proc p = run(a.ws.getParentFile(), null, new String[] { "workspace", "sws " + a.ws.getName(), "workspace " + a.ws,
            "cd /", "cd", "pwd", "workspace " + file, "workspace " + o.ws, "gws", "dws", "workspace" });
        String out = p.out();
        assertTrue(out, out.contains("pelrolio> workspace\nNo active workspace set.\n"));
        assertEquals("Changed. New active workspace is '" + a.ws + "'.\n", answer(out, "sws " + a.ws.getName()));
        assertEquals("No change. Active workspace is '" + a.ws + "'.\n", answer(out, "workspace " + a.ws));
        assertEquals(a.ws + "\n", answer(out, "pwd"));
        assertEquals("Failed. Workspace points to a file: " + file + "\n", answer(out, "workspace " + file));
        // The refusal names the owner of the other session. The active workspace stays a.ws, as
        // the following gws shows.
        assertEquals("Failed. Workspace '" + o.ws + "' already in use by user other\n", answer(out, "workspace " + o.ws));
        assertEquals(a.ws + "\n", answer(out, "gws"));
        assertEquals("Disconnect from workspace '" + a.ws + "'.\n", answer(out, "dws"));
        // The final prompt followed by a newline is what the shell prints at the end of input.
        assertTrue(out, out.endsWith("pelrolio> workspace\nNo active workspace set.\npelrolio> \n"));
    }

    /** Job 11 with a workspace: forwarded to the Workbench; its error shows without the TCF report. */
    @Test
    public void collectlogsIsForwarded() throws Exception {
        // The zip goes into a fresh directory, so the first run can create it and the second run
        // finds it already there.
        File zip = new File(dir("wlogs"), "w.zip");
        Proc p = run("-data", a.ws.getPath(), "collectlogs", zip.getPath());
        assertEquals(0, p.code);
        assertEquals(connected("Logs successfully collected in: '" + zip + "'\n"), p.out());
        try (ZipFile z = new ZipFile(zip)) {
            // workspace.txt in the zip lists each workspace file on a line of its own, led by a
            // tab.
            String list = new String(z.getInputStream(z.getEntry("workspace.txt")).readAllBytes());
            assertTrue(list, list.contains("\tdemo/main.c\n"));
        }
        Proc again = run("-data", a.ws.getPath(), "collectlogs", zip.getPath());
        // The Workbench's error gives exit 1. Standard error holds only the ERROR line, without a
        // TCF report.
        assertEquals(1, again.code);
        assertEquals("ERROR: The file '" + zip + "' already exists.\n", again.err());
    }

    /** Job 20: results, progress, echo and timing lines; a failing command stops a script with code 1. */
    @Test
    public void workbenchCommandsInAScript() throws Exception {
        File script = write(new File(dir("wscript"), "s.txt"), "project list\nbuild demo\nbuild nosuch\nversion\n");
        Proc p = run("-timing", "-data", a.ws.getPath(), "-f", script.getPath());
        assertEquals(1, p.code);
        String out = p.out();
        assertTrue(out, out.contains("\ndemo\n"));
        assertTrue(out, out.contains("\nBuilding project 'demo'\n  main.c\n"));
        // The timing line carries a date in formatDate's yyyy-MM-dd HH:mm:ss.SSS form and an
        // optional duration. It must come before the echoed "build demo" line and its result: 1
        // file of 25 bytes.
        assertTrue(out, Pattern.compile("\nPelroLio: Workbench build of project 'demo' finished at \\d{4}-\\d\\d-\\d\\d [0-9:.]+( \\(\\d+ ms\\))?\n"
            + "pelrolio> build demo\nBuild of project 'demo' finished: 1 files, 25 bytes.\n").matcher(out).find());
        // The failing line is reported with its number in the script.
        assertTrue(out, out.contains("\n    at line 3: build nosuch\n"));
        assertFalse(out, out.contains("Copyright"));
        assertEquals("ERROR: Project not found: nosuch\n", p.err());
    }

    /** Jobs 15-19, and job 1's end of input disconnecting: help with the Workbench's groups and dumps. */
    @Test
    public void helpWithWorkspace() throws Exception {
        File html = dir("html");
        // No working directory and no environment are given. The input lines turn hidden commands
        // on and off between the help calls, and -data comes after the lines as an argument.
        Proc p = run(null, null, new String[] { "help", "help project", "help project create", "help all", "help nothere",
            "help-include-hidden-cmds true", "help project ", "help-include-hidden-cmds false", "help-dump-cmds false",
            "html-dump-cmds false " + html }, "-data", a.ws.getPath());
        String out = p.out();
        assertTrue(answer(out, "help").contains("List of command groups:\n\n  builtin    : manage the active pelrolio session\n"
            + "  build      : build the projects of the workspace\n  project    : manage the projects of the workspace\n\n"));
        assertEquals("project create  : create a project\nproject list    : list the projects of the workspace\n",
            answer(out, "help project"));
        assertEquals("Command:\n    project create <name>\n\nDescription:\n    Create a project.\n"
            + "    Makes the project folder in the workspace.\n\nParameters:\n    <name>  : name of the new project\n\n"
            + "Examples:\n    project create hello\n", answer(out, "help project create"));
        assertEquals("Unknown command or command group: nothere\n", answer(out, "help nothere"));
        String all = answer(out, "help all");
        assertTrue(all, all.startsWith(row("build", "build a project") + row("cat", "list file content")));
        assertTrue(all, all.contains(row("project list", "list the projects of the workspace") + row("pwd", "print the current working directory")));
        // collectlogs must appear once in "help all", with no "workspace logs" entry.
        assertTrue(all, all.contains(row("collectlogs", "collect logs")) && !all.contains("workspace logs")); // one entry
        // "help project " (trailing blank): the same command, told apart from the first one
        assertTrue(answer(out, "help project ").startsWith("ask             : ask a question and wait for the answer\n"));

        // Run after hidden commands were turned off again, so the hidden command ask is missing
        // from the dump.
        String dump = answer(out, "help-dump-cmds false");
        String line = "---------------------------------\n";
        assertTrue(dump, dump.contains("cd (hidden = false)\n" + line));
        assertTrue(dump, dump.contains("project list\n" + line + "Command:\n    project list\n\nDescription:\n"));
        assertFalse(dump, dump.contains("\nask\n"));
        // End of input disconnects from the workspace given at start.
        assertTrue(out, out.endsWith("Disconnect from workspace '" + a.ws + "'.\n"));

        // html-dump-cmds wrote commands.html and toc.xml into the given directory.
        String page = new String(Files.readAllBytes(new File(html, "commands.html").toPath()));
        assertTrue(page, page.contains("<li><a href=\"#builtin\">builtin</a></li>\n<ul>\n<li><a href=\"#cd\">cd</a></li>\n"));
        assertTrue(page, page.contains("<ul>\n<li><a href=\"#project\">project</a>\n<ul>\n"
            + "<li><a href=\"#project_create\">project create</a></li>\n"
            + "<li><a href=\"#project_list\">project list</a></li>\n</ul>\n</li>\n</ul>\n"));
        assertTrue(page, page.contains("<a name=\"project_create\"></a>"));
        // Neither page may keep the XXXX text or list the hidden ask command.
        assertFalse(page, page.contains("<XXXX>") || page.contains("#ask"));
        String toc = new String(Files.readAllBytes(new File(html, "toc.xml").toPath()));
        assertTrue(toc, toc.contains("<topic href=\"html/commands.html#project\" label=\"project\">\n"
            + "<topic href=\"html/commands.html#project_create\" label=\"project create\"/>\n"
            + "<topic href=\"html/commands.html#project_list\" label=\"project list\"/>\n</topic>\n"));
        assertFalse(toc, toc.contains("XXXX"));
    }

    private static String row(String name, String description) {
        // Pads the name to 16 columns and ends with the platform line separator. For example,
        // row("cat", "list file content") is "cat", 13 blanks, ": list file content" and the
        // separator.
        return String.format("%-16s: %s%n", name, description);
    }

    /** Jobs 22, 24 in-process: Tab completes the Workbench's names; the workspace of a file. */
    @Test
    public void completionAndEditFileWorkspace() throws Exception {
        // A third session of the current user, stopped in the finally block so later tests see
        // only a and o.
        Workbench b = new Workbench(dir("wsB"), USER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Session output goes into out. Harness.restoreOut in the finally block undoes the
        // redirection.
        Session session = Harness.session(out);
        try {
            // 0 is the success code of autoSetupWorkspace.
            assertEquals(0, session.autoSetupWorkspace(a.ws.getPath(), false));
            assertEquals(Arrays.asList("project create", "project list"), ShellTest.complete(session, "pro"));
            session.disconnect();
            // After disconnecting, none of the Workbench's names remain for completion.
            assertEquals(Arrays.asList(), ShellTest.complete(session, "pro"));

            // The session with the lower port is first. For ports 40001 (a) and 40002 (b), first
            // is a, so a file outside both workspaces maps to a.ws.
            Workbench first = a.port < b.port ? a : b;
            Workbench second = first == a ? b : a;
            assertEquals(second.ws.getPath(), session.getEditFileWorkspace(second.ws + "/x/f.c"));
            assertEquals(first.ws.getPath(), session.getEditFileWorkspace(dir("elsewhere") + "/f.c"));
            // With user.name changed, no session belongs to the current user and no workspace is
            // found. The finally block restores the name.
            System.setProperty("user.name", "nobody");
            assertNull(session.getEditFileWorkspace(a.ws + "/f.c"));
        } finally {
            System.setProperty("user.name", USER);
            session.dispose();
            Harness.restoreOut();
            b.stop();
        }
    }
}
