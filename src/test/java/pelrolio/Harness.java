package pelrolio;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pelrolio.internal.session.Session;

/**
 * Test support: runs the built jar and the Workbench stand-in as a user does, with the discovery
 * folder (TMPDIR) and every work folder under target/, and ends all it started.
 */
final class Harness {

    static final File ROOT = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
    static final File JAR = new File(ROOT, "target/pelrolio.jar");
    static final File WRWB = new File(ROOT, "stubs/wrwb");
    static final File TMP = new File(System.getenv().getOrDefault("TMPDIR", ROOT + "/target/tmp"));
    static final File WORK = new File(ROOT, "target/test-work/" + ProcessHandle.current().pid());
    static final File JTMP = new File(WORK, "jtmp"); // java.io.tmpdir of the jar runs
    static final String USER = System.getProperty("user.name");
    private static final PrintStream STDOUT = System.out;
    private static final List<Process> STARTED = new ArrayList<Process>();
    private static int dirs = 0;

    static {
        TMP.mkdirs();
        JTMP.mkdirs();
    }

    private Harness() {
    }

    /** A new empty folder under the work folder (canonical path). */
    static File dir(String name) {
        try {
            File d = new File(WORK, name + "-" + (++dirs)).getCanonicalFile();
            d.mkdirs();
            return d;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits until the condition holds, failing with the message after the deadline. */
    static void poll(String message, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(message);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Set<String> discoveryFiles() {
        String[] names = TMP.list((d, n) -> n.startsWith(".IPC_"));
        return new HashSet<String>(Arrays.asList(names != null ? names : new String[0]));
    }

    /** A running process with its output collected; stdin stays open until finish(). */
    static final class Proc {
        final Process process;
        private final StringBuffer out = new StringBuffer();
        private final StringBuffer err = new StringBuffer();
        private final Thread[] drains;
        private int mark = 0;
        int code = -1;

        Proc(ProcessBuilder pb, Map<String, String> env) throws IOException {
            pb.environment().keySet().removeIf(k -> k.startsWith("WIND_"));
            pb.environment().put("TMPDIR", TMP.getPath());
            if (env != null) {
                pb.environment().putAll(env);
            }
            synchronized (STARTED) {
                process = pb.start();
                STARTED.add(process);
            }
            drains = new Thread[] { drain(process.getInputStream(), out), drain(process.getErrorStream(), err) };
        }

        private static Thread drain(InputStream in, StringBuffer sink) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = in.read(buf)) > 0;) {
                        sink.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            t.setDaemon(true);
            t.start();
            return t;
        }

        String out() {
            return out.toString();
        }

        String err() {
            return err.toString();
        }

        Proc send(String... lines) throws IOException {
            OutputStream in = process.getOutputStream();
            for (String line : lines) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            in.flush();
            return this;
        }

        /** Waits for the text in stdout after the last awaited one; returns stdout up to its end. */
        String await(String text) {
            int from = mark;
            poll("no '" + text + "' in time; stdout:\n" + out + "\nstderr:\n" + err, 30, () -> out.indexOf(text, from) >= 0);
            mark = out.indexOf(text, from) + text.length();
            return out.substring(from, mark);
        }

        /** Closes stdin and waits for the end; a process that does not end fails the test. */
        Proc finish() throws IOException, InterruptedException {
            try {
                process.getOutputStream().close();
            } catch (IOException e) {
                // already gone
            }
            if (!process.waitFor(90, TimeUnit.SECONDS)) {
                kill(process);
                fail("process did not end; stdout:\n" + out + "\nstderr:\n" + err);
            }
            for (Thread t : drains) {
                t.join(10000);
            }
            code = process.exitValue();
            return this;
        }
    }

    /** Starts {@code java -jar target/pelrolio.jar args} in the folder (null: the work folder). */
    static Proc jar(File dir, Map<String, String> env, String... args) throws IOException {
        // java.io.tmpdir: where collectlogs writes its temp files and default zip
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Djava.io.tmpdir=" + JTMP, "-jar", JAR.getPath()));
        cmd.addAll(Arrays.asList(args));
        return new Proc(new ProcessBuilder(cmd).directory(dir != null ? dir : WORK), env);
    }

    /** Runs the jar to its end with the given input lines (null: an empty input). */
    static Proc run(File dir, Map<String, String> env, String[] input, String... args) throws Exception {
        Proc p = jar(dir, env, args);
        if (input != null) {
            p.send(input);
        }
        return p.finish();
    }

    static Proc run(String... args) throws Exception {
        return run(null, null, null, args);
    }

    /** A Workbench stand-in started with {@code stubs/wrwb -data ws [-vmargs ...]}. */
    static final class Workbench {
        final Proc proc;
        final File ws;
        final String file;
        final int port;

        Workbench(File ws, String user, String... vmargs) throws IOException {
            this.ws = ws;
            Set<String> before = discoveryFiles();
            List<String> cmd = new ArrayList<String>(Arrays.asList(WRWB.getPath(), "-data", ws.getPath()));
            if (vmargs.length > 0) {
                cmd.add("-vmargs");
                cmd.addAll(Arrays.asList(vmargs));
            }
            proc = new Proc(new ProcessBuilder(cmd).directory(WORK), null);
            String prefix = ".IPC_" + user + "_";
            String[] found = new String[1];
            poll("stand-in on " + ws + " wrote no discovery file; stderr: " + proc.err(), 60, () -> {
                for (String f : discoveryFiles()) {
                    if (f.startsWith(prefix) && !before.contains(f)) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            });
            file = found[0];
            port = Integer.parseInt(file.substring(prefix.length()));
        }

        boolean announced() {
            return new File(TMP, file).exists();
        }

        void stop() {
            kill(proc.process);
        }
    }

    /** Ends the process and its descendants. */
    static void kill(Process p) {
        end(Stream.concat(p.descendants(), Stream.of(p.toHandle())));
    }

    /** Sends TERM to the processes, then KILL to those still running after a bounded wait. */
    private static void end(Stream<ProcessHandle> processes) {
        List<ProcessHandle> all = processes.collect(Collectors.toList());
        all.forEach(ProcessHandle::destroy);
        for (ProcessHandle h : all) {
            try {
                h.onExit().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                h.destroyForcibly();
            }
        }
    }

    /**
     * Ends everything this run started: its processes, and those they launched (found by the work
     * folder, unique to this run, in their command line).
     */
    static void cleanup() {
        synchronized (STARTED) {
            STARTED.forEach(Harness::kill);
            STARTED.clear();
        }
        end(ProcessHandle.allProcesses().filter(h -> h.pid() != ProcessHandle.current().pid()
            && h.info().commandLine().orElse("").contains(WORK.getPath())));
        System.setOut(STDOUT);
    }

    /** An initialized in-process session (as Main makes it) whose output goes to the buffer. */
    static Session session(ByteArrayOutputStream out) {
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(out, true));
        Session session = new Session();
        session.initialize();
        return session;
    }

    static void restoreOut() {
        System.setOut(STDOUT);
    }

    /** The answer to an interactive line: the output after its echo up to the next prompt. */
    static String answer(String out, String line) {
        String echo = "pelrolio> " + line + "\n";
        int i = out.indexOf(echo);
        if (i < 0) {
            fail("no line '" + line + "' in:\n" + out);
        }
        int start = i + echo.length();
        int end = out.indexOf("pelrolio> ", start);
        return out.substring(start, end >= 0 ? end : out.length());
    }
}
