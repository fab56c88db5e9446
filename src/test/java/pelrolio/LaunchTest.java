/*
 * Tests in which the shell starts a Workbench itself. Each test runs the built jar as a child
 * process, either in single command mode through run or interactively through send and await. It
 * checks the output, the argument list a bash launcher script writes to a file, the exit codes,
 * and that launched processes end. Launchers come from -server or are found through WIND_HOME and
 * WIND_WRWB_PATH; the shutdown test starts its Workbench from the test instead. Every leftover
 * process is ended after the class.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelrolio.Harness.USER;
import static pelrolio.Harness.dir;
import static pelrolio.Harness.poll;
import static pelrolio.Harness.run;
import static pelrolio.Harness.write;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Test;

import pelrolio.Harness.Proc;
import pelrolio.Harness.Workbench;

/**
 * Workbenches the shell launches itself (each test on its own workspace): jobs 5, 8, 10, 20, 21, 23
 * and issue 7.
 */
public class LaunchTest {

    @AfterClass
    public static void cleanup() {
        // Ends the processes the tests started and any process whose command line names this run's
        // work folder, which covers Workbenches launched by the shell.
        Harness.cleanup();
    }

    private static File script(String name, String body) throws Exception {
        // Each script lands in a new bin folder, so scripts of the same name never overwrite each
        // other; the assert fails the test if the file cannot be made executable.
        File f = write(new File(dir("bin"), name), "#!/bin/bash\n" + body + "\n");
        assertTrue(f.setExecutable(true));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath())).trim();
    }

    /** Waits until the processes have ended. */
    private static void ended(List<ProcessHandle> processes) {
        poll("still running: " + processes, 30, () -> processes.stream().noneMatch(ProcessHandle::isAlive));
    }

    /**
     * Jobs 8, 10, 20, 21 and issue 7: launched through WIND_HOME/WIND_WRWB_PATH, used, the build
     * group appears after "project create", and disconnect shuts the launched Workbench down.
     */
    @Test
    public void launchUseAndDisconnect() throws Exception {
        File ws = new File(dir("launch"), "ws");
        // Proc removes inherited WIND_ variables first, so these two are the only ones the shell
        // sees.
        Proc p = Harness.jar(null, Map.of("WIND_HOME", Harness.WORK.getPath(), "WIND_WRWB_PATH", Harness.WRWB.getParent()));
        p.send("workspace " + ws).await("Changed. New active workspace is '" + ws + "'.\n");
        // Taken right after the workspace command, so the list holds the processes launched for
        // it, which must all be gone after disconnect.
        List<ProcessHandle> launched = p.process.descendants().collect(Collectors.toList());
        assertFalse(launched.isEmpty());
        // await returns only the stdout after the previous awaited text, so this checks just this
        // help's output: no build group before a project exists.
        assertFalse(p.send("help").await("Type \"help all\"").contains("  build "));
        p.send("project create p").await("Project 'p' created in " + ws + "/p\n");
        assertTrue(p.send("help").await("Type \"help all\"").contains("\n  build      : build the projects of the workspace\n"));
        p.send("build p").await("Build of project 'p' finished: 0 files, 0 bytes.\n");
        p.send("disconnect").await("Disconnect from workspace '" + ws + "'.\n");
        ended(launched);
        p.send("version").await("Copyright");
        assertEquals(0, p.finish().code);
    }

    /** Job 20: "shutdown" ends the Workbench and disconnects. */
    @Test
    public void shutdownDisconnects() throws Exception {
        Workbench wb = new Workbench(dir("wsS"), USER);
        Proc p = run("-data", wb.ws.getPath(), "shutdown");
        assertEquals(0, p.code);
        assertEquals("Active workspace is '" + wb.ws + "'.\nWorkbench of workspace '" + wb.ws + "' shut down.\n"
            + "Disconnect from workspace '" + wb.ws + "'.\n", p.out());
        // shutdown must end the Workbench process itself, and its discovery file must be gone too.
        ended(List.of(wb.proc.process.toHandle()));
        assertFalse(wb.announced());
    }

    /**
     * Jobs 5, 8: the launch options reach the launcher's command line; a launcher that dies is
     * reported with its exit code and error text.
     */
    @Test
    public void launchOptionsAndADyingLauncher() throws Exception {
        File args = new File(dir("args"), "args.txt");
        File exe = script("dies", "echo \"$@\" > " + args + "\necho 'no display' >&2\nexit 7");
        File ws = new File(dir("wsD"), "ws");
        File config = dir("config");
        Proc p = run("-ui", "-vmdebug", "-keepalive", "5", "-configuration", config.getPath(), "-server", exe.getPath(),
            "workspace", ws.getPath());
        assertEquals("Failed. Workbench session died with exit code 7:\nno display\n", p.out());
        // With -ui the headless arguments are absent, -keepalive 5 becomes
        // -DIPC.keepalive.timeout=5 and -vmdebug adds a jdwp agent on port 8000.
        assertEquals("-nosplash -configuration " + config + " -data " + ws + " -vmargs -DIPC.keepalive.timeout=5 "
            + "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000", read(args));
        assertTrue(ws.isDirectory());
    }

    /** Jobs 5, 8: -launchtimeout ends a launch that never announces itself; the headless arguments. */
    @Test
    public void launchTimesOut() throws Exception {
        File args = new File(dir("args"), "args.txt");
        File pid = new File(args.getParentFile(), "pid");
        // exec keeps the shell's pid for sleep, so the pid file names the process that is still
        // sleeping.
        File exe = script("hangs", "echo \"$@\" > " + args + "\necho $$ > " + pid + "\nexec sleep 60");
        File ws = new File(dir("wsT"), "ws");
        long start = System.currentTimeMillis();
        Proc p = run("-launchtimeout", "1", "-server", exe.getPath(), "workspace", ws.getPath());
        // A one-second launch timeout must end the run long before the launcher's 60-second sleep
        // does.
        assertTrue(System.currentTimeMillis() - start < 20000);
        assertEquals("Failed. No Workbench session found for workspace '" + ws + "'\n", p.out());
        // Without -ui and -keepalive the launch is headless and the keepalive timeout is 0; the
        // application id is masked because the test does not fix its value.
        assertEquals("-nosplash --launcher.suppressErrors -application <id> -data " + ws
            + " -vmargs -DIPC.keepalive.timeout=0 -DHEADLESS=true -DNOINTERACTIVE=true",
            read(args).replaceFirst("-application \\S+ ", "-application <id> "));
        // If the sleeping launcher still exists, this waits up to 30 seconds for the shell to have
        // ended it; ifPresent skips the wait when it is already gone.
        ProcessHandle.of(Long.parseLong(read(pid))).ifPresent(h -> ended(List.of(h)));
    }

    /** Job 5: -shutdowntimeout bounds the wait for a launched Workbench to end after its shutdown. */
    @Test
    public void shutdownTimeoutBoundsTheWait() throws Exception {
        // The launcher runs the Workbench script and then sleeps 120 seconds, so it keeps running
        // after shutdown, and only -shutdowntimeout 1 lets the run end within 30 seconds.
        File exe = script("lingers", "\"" + Harness.WRWB + "\" \"$@\"\nexec sleep 120");
        File ws = new File(dir("wsL"), "ws");
        long start = System.currentTimeMillis();
        Proc p = run("-shutdowntimeout", "1", "-server", exe.getPath(), "workspace", ws.getPath());
        assertTrue(System.currentTimeMillis() - start < 30000);
        assertEquals("Changed. New active workspace is '" + ws + "'.\nDisconnect from workspace '" + ws + "'.\n", p.out());
    }

    /** Job 8 refusals before a launch: no executable, a relative one, no way to find it. */
    @Test
    public void launchRefusals() throws Exception {
        File ws = new File(dir("wsR"), "ws");
        assertEquals("Failed. '/no/such' is not a file or cannot be executed.\n",
            run("-server", "/no/such", "workspace", ws.getPath()).out());
        assertEquals("Failed. The specified server executable path has to be am absolute path.\n",
            run("-server", "stubs/wrwb", "workspace", ws.getPath()).out());
        assertEquals("Failed. WIND_HOME environment variable not set.\n", run("workspace", ws.getPath()).out());
    }

    /** Job 23: TERM disconnects, shutting the launched Workbench down; ABRT does so and exits 134. */
    @Test
    public void signalsDisconnectAndShutDown() throws Exception {
        for (String signal : new String[] { "TERM", "ABRT" }) {
            File ws = new File(dir("sig"), "ws");
            Proc p = Harness.jar(null, null, "-server", Harness.WRWB.getPath());
            p.send("workspace " + ws).await("Changed. New active workspace is '" + ws + "'.\n");
            List<ProcessHandle> launched = p.process.descendants().collect(Collectors.toList());
            // An external kill is used because Process.destroy and destroyForcibly send only TERM
            // or KILL, never ABRT.
            new ProcessBuilder("kill", "-" + signal, "" + p.process.pid()).start().waitFor();
            p.await("Disconnect from workspace '" + ws + "'.\n");
            ended(launched);
            assertTrue(p.process.waitFor(60, TimeUnit.SECONDS)); // ended by the signal, not by the end of input
            int code = p.finish().code;
            if ("ABRT".equals(signal)) {
                // 134 is 128 plus 6, the number of SIGABRT; the TERM run's exit code is not
                // checked.
                assertEquals(134, code);
            }
        }
    }
}
