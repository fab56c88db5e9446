/*
 * Tests the builtin commands with no Workbench connected. Most tests run the built jar as a child
 * process, in one of three ways: fed input lines for the interactive loop, given a command for
 * single command mode, or given -f and a script for batch mode. Each interactive reply is cut from
 * stdout by Harness.answer, which finds a line's first echo after the prompt and reads up to the
 * next prompt. Two tests run in this JVM instead: one formats a CommandDescription with
 * HelpFormatter, and the other reads Tab completion from a Session built the way Main builds it.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelrolio.Harness.answer;
import static pelrolio.Harness.dir;
import static pelrolio.Harness.run;
import static pelrolio.Harness.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import jline.console.completer.Completer;

import org.junit.AfterClass;
import org.junit.Test;

import pelrolio.Harness.Proc;
import pelrolio.internal.handler.CommandDescription;
import pelrolio.internal.handler.HelpFormatter;
import pelrolio.internal.session.Session;

/** The builtin commands without a Workbench: jobs 1-3, 6, 11-16, 18, 22 and help formatting. */
public class ShellTest {

    private static final String VERSION = "PelroLio, version 4.13.0\nCopyright (c) 2013 - 2016 Example Corp.\n";

    @AfterClass
    public static void cleanup() {
        Harness.cleanup();
    }

    /** Job 1: banner, prompt, numbered history of the typed lines; exit leaves at once. */
    @Test
    public void interactiveShellShowsHistoryAndLeavesAtExit() throws Exception {
        // exit is the third line, so the last version never runs; history lists the lines typed so
        // far including itself, hence two entries.
        Proc p = run(null, null, new String[] { "version", "history", "exit", "version" });
        assertEquals(0, p.code);
        assertTrue(p.out(), p.out().startsWith(VERSION + "pelrolio> version\n" + VERSION));
        assertEquals("    1  version\n    2  history\n", answer(p.out(), "history"));
        assertTrue(p.out(), p.out().endsWith("pelrolio> exit\n"));
    }

    /** Jobs 2, 6: a single command's output and exit code; the help aliases print the groups. */
    @Test
    public void singleCommandGivesOutputAndExitCode() throws Exception {
        Proc v = run("version");
        assertEquals(0, v.code);
        assertEquals(VERSION, v.out());

        // Single command mode returns 1 for a cd to a missing folder, after printing the reason on
        // stdout.
        Proc cd = run("cd", "/no/such/dir");
        assertEquals(1, cd.code);
        assertEquals("The specified path does not exist.\n", cd.out());

        Proc wrong = run("pwd", "extra");
        assertEquals(1, wrong.code);
        assertTrue(wrong.out(), wrong.out().contains("ERROR: Command 'pwd' does not take 1 argument(s)."));

        // Each of the four help spellings must print the group list with exit code 0.
        for (String help : new String[] { "help", "-h", "--help", "/?" }) {
            Proc h = run(help);
            assertEquals(0, h.code);
            assertTrue(help + ": " + h.out(), h.out().contains("List of command groups:\n\n"
                + "  builtin    : manage the active pelrolio session\n\n"));
        }
    }

    /** Job 3: the lines run in order and the first failing one stops the script with its code. */
    @Test
    public void batchScriptStopsAtTheFailingLine() throws Exception {
        File d = dir("batch");
        File script = write(new File(d, "s.txt"), "pwd\nls no-such-file\nversion\n");
        // Run in d, so pwd prints d; ls exits 2 for the missing file, the script stops there with
        // that code, and version is never run.
        Proc p = run(d, null, null, "-f", script.getPath());
        assertEquals(2, p.code);
        assertEquals(d + "\n    at line 2: ls no-such-file\n", p.out());
        // The host command's own error text goes to stderr, while the line marker goes to stdout.
        assertTrue(p.err(), p.err().contains("no-such-file"));

        Proc missing = run("-f", new File(d, "none.txt").getPath());
        assertEquals(1, missing.code);
        assertTrue(missing.out(), missing.out().startsWith("ERROR: "));
    }

    /** Jobs 12, 13: cd (relative too) and the host commands run in the CWD with quoting and exit codes. */
    @Test
    public void hostCommandsRunInTheCurrentDirectory() throws Exception {
        File d = dir("host");
        write(new File(d, "f.txt"), "alpha\nhello world\nomega\n");
        write(new File(d, "g.txt"), "x[\n");
        new File(d, "sub").mkdir();
        // cat alone gets no input; a regex symbol in a command line leaves the output as it is
        File script = write(new File(dir("script"), "s.txt"), "cd sub\ncd ..\ncat f.txt\nhead -n 1 f.txt\n"
            + "tail -n 1 f.txt\ngrep \"hello world\" f.txt\nls\nfind . -name f.txt\ncat\ngrep -F x[ g.txt\n"
            + "grep zzz f.txt\nversion\n");
        Proc p = run(d, null, null, "-f", script.getPath());
        assertEquals(1, p.code);
        assertEquals("alpha\nhello world\nomega\n" + "alpha\n" + "omega\n" + "hello world\n" + "f.txt\ng.txt\nsub\n"
            + "./f.txt\n" + "x[\n" + "    at line 11: grep zzz f.txt\n", p.out());
    }

    /** Job 12: cd and pwd, the errors for a missing path and a file, cd alone without a workspace. */
    @Test
    public void cdChangesTheDirectoryOrTellsWhyNot() throws Exception {
        File d = dir("cd");
        write(new File(d, "f.txt"), "x");
        // A bare cd without a workspace only prints a message and leaves the folder unchanged, so
        // the second pwd still prints d.
        Proc p = run(null, null, new String[] { "cd " + d, "pwd", "cd missing", "cd f.txt", "cd", "pwd" });
        assertEquals(d + "\n", answer(p.out(), "pwd"));
        assertEquals("The specified path does not exist.\n", answer(p.out(), "cd missing"));
        assertEquals("The specified path is not a directory.\n", answer(p.out(), "cd f.txt"));
        assertEquals("No active workspace set.\n", answer(p.out(), "cd"));
        // After the input ends, a last prompt is printed, followed by a newline.
        assertTrue(p.out(), p.out().endsWith("pelrolio> pwd\n" + d + "\npelrolio> \n"));
    }

    /** Job 14: dir, less, more and type only point to the supported commands. */
    @Test
    public void pagerCommandsGiveHints() throws Exception {
        Proc p = run(null, null, new String[] { "dir", "less a", "more", "type a b" });
        String ls = "Please use 'ls' to list directory content.\n";
        String cat = "Please use 'cat', 'head' or 'tail' to list file content.\n";
        assertEquals(ls, answer(p.out(), "dir"));
        assertEquals(cat, answer(p.out(), "less a"));
        assertEquals(cat, answer(p.out(), "more"));
        assertEquals(cat, answer(p.out(), "type a b"));
    }

    /** Job 11 without a workspace: the zip and its default place, and the argument errors. */
    @Test
    public void collectlogsWritesZipOrRefusesArguments() throws Exception {
        File d = dir("logs");
        // dir.zip becomes a folder holding a file, so the last collectlogs names a folder as its
        // zip.
        write(new File(d, "dir.zip/x"), "x");
        // The second out.zip is refused because the first run wrote it, and -force then overwrites
        // it; sub/o.zip needs its parent folder created.
        Proc p = run(d, null, new String[] { "collectlogs out.zip", "collectlogs out.zip", "collectlogs out.zip -force",
            "collectlogs sub/o.zip", "collectlogs out.txt", "collectlogs a.zip b.zip", "collectlogs -x",
            "collectlogs -help", "collectlogs", "collectlogs dir.zip" });
        String zip = new File(d, "out.zip").getPath();
        String warning = "WARNING: No active workspace set. Collecting system and installation logs.\n";
        assertEquals(warning + "Logs successfully collected in: '" + zip + "'\n", answer(p.out(), "collectlogs out.zip"));
        assertEquals(warning + "Logs successfully collected in: '" + zip + "'\n", answer(p.out(), "collectlogs out.zip -force"));
        assertTrue(new File(d, "sub/o.zip").isFile());
        for (String e : new String[] { "ERROR: The file '" + zip + "' already exists.",
            "ERROR: The specified path is not a ZIP file. Please use the '.zip' extension.",
            "ERROR: Unexpected argument 'b.zip'.", "ERROR: Unexpected argument '-x'." }) {
            // The errors go to stderr, so they are looked for there and not in the answers.
            assertTrue(e + " in " + p.err(), p.err().contains(e + "\n"));
        }
        assertFalse(new File(d, "out.txt").exists());
        assertEquals(warning, answer(p.out(), "collectlogs dir.zip")); // a folder: no zip is written
        assertTrue(p.err(), p.err().contains("ERROR: Error during log file ZIP generation."));
        assertTrue(answer(p.out(), "collectlogs -help").contains("    collectlogs [<zip path>] [-np] [-force]\n"));
        String logs = answer(p.out(), "collectlogs");
        // Without a path, the zip goes into java.io.tmpdir, which Harness.jar sets to JTMP, with a
        // name ending in logs_, eight digits, a dash, four digits and .zip.
        assertTrue(logs, logs.matches("(?s).*in: '" + Pattern.quote(Harness.JTMP + "/") + "[^/']*logs_\\d{8}-\\d{4}\\.zip'\n"));

        List<String> entries = new ArrayList<String>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> entries.add(e.getName()));
            // The environment entry records the shell's variables, where TMPDIR is the value Proc
            // set.
            String env = new String(z.getInputStream(z.getEntry("environment")).readAllBytes());
            assertTrue(env, env.contains("TMPDIR=" + Harness.TMP + "\n"));
        }
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.startsWith("networkConfig_")));
        assertEquals(new File("/etc/hosts").isFile(), entries.contains("hosts"));
    }

    /** Jobs 15, 16, 18 without a workspace: the group list, each kind of help, the dump. */
    @Test
    public void helpWithoutWorkspace() throws Exception {
        Proc p = run(null, null, new String[] { "help", "help builtin", "help all", "help cd", "help ls",
            "help collectlogs", "help exit", "help history", "help nosuch", "help-dump-cmds false", "help-dump-cmds true" });
        String out = p.out();
        // The echo searched for is the bare help line; the other lines carry arguments after help,
        // so they do not match it.
        assertTrue(answer(out, "help").contains("Currently only builtin commands are available.\n"));
        assertTrue(answer(out, "help").endsWith("List of command groups:\n\n  builtin    : manage the active pelrolio session\n\n"
            + "Type \"help\" followed by a command group for a list of commands in that group.\n"
            + "Type \"help all\" for listing all commands.\n"
            + "Type \"help\" followed by command name for full documentation.\n"));
        // Names in alphabetical order, each padded to 13 characters before the colon; hidden
        // commands such as discover are left out.
        String builtin = "cat          : list file content\n"
            + "cd           : change the current working directory\n"
            + "collectlogs  : collect logs\n"
            + "exit         : exit PelroLio\n"
            + "find         : find files or directories\n"
            + "grep         : search pattern in file\n"
            + "head         : print the first 10 lines of a file\n"
            + "help         : show help for commands or command groups\n"
            + "history      : print command history\n"
            + "ls           : list directory content\n"
            + "pwd          : print the current working directory\n"
            + "tail         : print the last 10 lines of a file\n"
            + "version      : print version string\n"
            + "workspace    : print the active workspace\n";
        assertEquals(builtin, answer(out, "help builtin"));
        assertEquals(builtin, answer(out, "help all"));
        assertEquals("Command:\n    cd [<dir>]\n\nDescription:\n    Change the current working directory.\n\n"
            + "Parameters:\n    [<dir>]  : The new working directory. Active workspace if missing.\n", answer(out, "help cd"));
        // help ls prints a usage text rather than the Command and Description layout used for cd.
        assertTrue(answer(out, "help ls").startsWith("Usage: ls "));
        assertTrue(answer(out, "help collectlogs").contains("Description:\n"
            + "    Collect Logs for submitting to Example Vendor support.\n"
            + "    Includes install, license and project descriptions as well as activity logs\n"
            + "    of the specified workspace. The final ZIP archive can be reviewed before\n    submitting.\n"));
        // exit takes no parameters, so its command line is the name followed by one space.
        assertEquals("Command:\n    exit \n\nDescription:\n"
            + "    Disconnects from an active workspace and leaves the PelroLio session.\n", answer(out, "help exit"));
        assertTrue(answer(out, "help history").contains("    List the history of commands.\n"));
        assertEquals("Unknown command or command group: nosuch\n", answer(out, "help nosuch"));

        String dump = answer(out, "help-dump-cmds false");
        String line = "---------------------------------\n";
        // Each dumped entry is the name, the hidden flag and the help text, split by dashed lines;
        // cd comes first.
        assertTrue(dump, dump.startsWith("cd (hidden = false)\n" + line + "Command:\n    cd [<dir>]\n"));
        assertFalse(dump, dump.contains("cat (hidden")); // external help: not dumped
        // exit is dumped with its one-line description instead of full help, and without a hidden
        // flag.
        assertTrue(dump, dump.contains("exit\n" + line + "exit PelroLio\n" + line));
        // With false no hidden command is dumped; with true they are, such as discover with its
        // abbreviation dc and workspace <dir> with sws.
        assertFalse(dump, dump.contains("(hidden = true)"));
        String hidden = answer(out, "help-dump-cmds true");
        assertTrue(hidden, hidden.contains("discover (hidden = true)\n" + line + "Command:\n    dc \n    discover \n"));
        assertTrue(hidden, hidden.contains("workspace (hidden = true)\n" + line + "Command:\n    sws <dir>\n    workspace <dir>\n"));
    }

    /** Help formatting: wrapping to the width, continuation indents, the parameter column. */
    @Test
    public void helpFormatterWrapsAndAligns() {
        CommandDescription cmd = new CommandDescription();
        cmd.setCommand("frob");
        cmd.setAbbreviation("fb");
        cmd.setParameters("<value> [<more-words>]");
        // The description is printed with a capital first letter and a closing period.
        cmd.setDescription("turn the value around until each points the other way");
        // The purpose is added after the description line by line, and the leading spaces of its
        // second line are dropped in the output.
        cmd.setPurpose("First line.\n  Second line.");
        cmd.setParameterDescriptions(Arrays.asList(new String[] { "<value>", "what to turn around twice or thrice" },
            new String[] { "<more-words>", "x" }));
        cmd.setExamples("frob 1\nfrob 2 3");
        // At width 35 the parameter texts start at column 20: four spaces, the longest name
        // <more-words> (12) plus two spaces, then ": ". So "around twice or" fills 20 + 15 = 35
        // exactly, and adding " thrice" would reach 42.
        assertEquals("Command:\n"
            + "    fb <value> [<more-words>]\n"
            + "    frob <value> [<more-words>]\n"
            + "\n"
            + "Description:\n"
            + "    Turn the value around until\n" // " each" would pass the width by 1
            + "    each points the other way.\n"
            + "    First line.\n"
            + "    Second line.\n"
            + "\n"
            + "Parameters:\n"
            + "    <value>       : what to turn\n"
            + "                    around twice or\n"
            + "                    thrice\n"
            + "    <more-words>  : x\n"
            + "\n"
            + "Examples:\n"
            + "    frob 1\n"
            + "    frob 2 3\n", new HelpFormatter(35).format(cmd).toString());
    }

    /** Job 22 without a workspace: Tab completes the builtin command names. */
    @Test
    public void tabCompletesBuiltinNames() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds the session in this JVM with an empty stdin and System.out sent to the buffer.
        Session session = Harness.session(out);
        try {
            // Completion of h lists every name starting with h, hidden ones such as help-dump-cmds
            // included, in alphabetical order.
            assertEquals(Arrays.asList("head", "help", "help-dump-cmds", "help-include-hidden-cmds", "history", "html-dump-cmds"),
                complete(session, "h"));
            assertEquals(Arrays.asList(), complete(session, "zz"));
        } finally {
            // Disposes the session and puts System.out back even when an assert fails, so later
            // tests do not write into the buffer.
            session.dispose();
            Harness.restoreOut();
        }
    }

    /**
     * Asks each completer of the console reader for candidates with the cursor at the end of the
     * text, collecting them all in one list and ignoring the positions the completers return.
     */
    static List<CharSequence> complete(Session session, String typed) {
        List<CharSequence> all = new ArrayList<CharSequence>();
        for (Completer c : session.shell.getConsoleIO().getReader().getCompleters()) {
            c.complete(typed, typed.length(), all);
        }
        return all;
    }
}
