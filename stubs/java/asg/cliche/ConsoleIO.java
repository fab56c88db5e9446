// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import jline.Terminal;
import jline.TerminalFactory;
import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;
import jline.console.UserInterruptException;

import org.eclipse.tcf.protocol.Protocol;

import pelrolio.internal.session.Session;

/**
 * The console of the shell: prints output and errors, and reads lines through a JLine reader
 * with history and Tab completion of command names. Without a terminal (input or output not a
 * console) the reader works on plain streams and echoes each line read after the prompt.
 */
public class ConsoleIO {

    /**
     * The line reader. Keys typed while a command runs can be given back with
     * {@link #unread(byte[])}; they start the next line read.
     */
    public static class Reader extends ConsoleReader {
        private String pending = null;
        private volatile boolean reading = false;

        Reader(Terminal terminal) throws IOException {
            super(System.in, System.out, terminal);
        }

        public synchronized void unread(byte[] bytes) throws IOException {
            String keys = new String(bytes, Charset.defaultCharset());
            pending = pending != null ? pending + keys : keys;
        }

        private synchronized String takePending() {
            String keys = pending;
            pending = null;
            return keys;
        }

        /**
         * Reads a line after the prompt; null at the end of input. Ctrl-C gives an empty line.
         * Given back keys that hold an Enter make a line of their own, as if typed.
         */
        @Override
        public String readLine(String prompt) throws IOException {
            String keys = takePending();
            int end = keys != null ? keys.replace('\n', '\r').indexOf('\r') : -1;
            if (end >= 0) {
                String rest = keys.substring(keys.startsWith("\r\n", end) ? end + 2 : end + 1);
                if (!rest.isEmpty()) {
                    unread(rest.getBytes(Charset.defaultCharset()));
                }
                String line = keys.substring(0, end).replaceAll("\\p{Cntrl}", "");
                println(prompt + line);
                flush();
                return line;
            }
            String line;
            reading = true;
            try {
                line = super.readLine(prompt, null, keys != null ? keys.replaceAll("\\p{Cntrl}", "") : null);
            } catch (UserInterruptException e) {
                return "";
            } finally {
                reading = false;
            }
            if (line == null || !getTerminal().isSupported()) {
                println(line != null ? line : "");
                flush();
            }
            return line;
        }
    }

    private static final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private final Session session;
    private final Reader reader;
    private final Set<String> sessionCommands = new ConcurrentSkipListSet<String>();

    public ConsoleIO(Session session) {
        this.session = session;
        try {
            Terminal terminal = System.console() != null ? TerminalFactory.get() : new UnsupportedTerminal();
            // Ctrl-C is a key for the session (read while the Workbench runs a command), not a signal.
            terminal.disableInterruptCharacter();
            reader = new Reader(terminal);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reader.setExpandEvents(false);
        reader.setHistoryEnabled(false); // the shell adds the lines itself
        reader.setHandleUserInterrupt(true);
        reader.addCompleter(this::complete);
    }

    /** The prompt of a shell path, e.g. "pelrolio> ". */
    static String prompt(List<String> path) {
        return String.join("/", path) + "> ";
    }

    public Reader getReader() {
        return reader;
    }

    /**
     * Prints text on the given stream. While a line is read at a terminal, the line is cleared
     * first and drawn again after the text.
     */
    private synchronized void write(PrintStream stream, String text) {
        boolean redraw = reader.reading && reader.getTerminal().isSupported();
        if (redraw) {
            System.out.print("\r\033[K");
            System.out.flush();
            if (!text.endsWith("\n")) {
                text += "\n";
            }
        }
        stream.print(text);
        stream.flush();
        if (redraw) {
            try {
                reader.drawLine();
                reader.flush();
            } catch (IOException e) {
                // the line stays as it is
            }
        }
    }

    /** Prints a command result on its own line; null and "" print nothing. */
    public void output(Object obj) {
        String text = obj != null ? obj.toString() : "";
        if (!text.isEmpty()) {
            write(System.out, text.endsWith("\n") ? text : text + "\n");
        }
    }

    public void print(Object obj) {
        write(System.out, String.valueOf(obj));
    }

    public void println(Object obj) {
        write(System.out, obj + "\n");
    }

    public void printErr(Object obj) {
        write(System.err, String.valueOf(obj));
    }

    /** Prints "ERROR: " and the message, with the message of the cause if it adds one. */
    public void error(String message, Throwable cause) {
        String text = "ERROR: " + message;
        if (cause != null && cause.getLocalizedMessage() != null && !message.contains(cause.getLocalizedMessage())) {
            text += ": " + cause.getLocalizedMessage();
        }
        write(System.err, text + "\n");
        if (cause != null && session.debug) {
            cause.printStackTrace();
        }
    }

    public void trace(String message) {
        write(System.err, "TRACE: " + message + "\n");
    }

    /** Prints an exception (nothing for null), with its stack trace in debug mode. */
    public void outputException(Throwable e) {
        if (e == null) {
            return;
        }
        write(System.err, "ERROR: " + (e instanceof CLIException ? e.getLocalizedMessage() : e.toString()) + "\n");
        if (session.debug) {
            e.printStackTrace();
        }
    }

    public void printTiming(String message) {
        println(message);
    }

    public String formatDate(long time) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(time));
    }

    public void progress(String text) {
        output(text);
    }

    /** Prints the prompt of the path followed by the text, as if it was typed. */
    public void echo(List<String> path, String text) {
        println(prompt(path) + text);
    }

    /**
     * Adds the names of the connected Workbench's commands to the Tab completion. Waits for the
     * answer, so it must not run on the dispatch thread.
     */
    public void updateSessionCommands() {
        final List<String[]> commands = new ArrayList<String[]>();
        final AtomicInteger counter = new AtomicInteger(1);
        Protocol.invokeLater(new Runnable() {
            public void run() {
                try {
                    session.discoverCommandsForHelpGroup("all", commands, false, counter);
                } catch (RuntimeException e) {
                    // e.g. no open channel: no names to add
                    counter.set(0);
                }
            }
        });
        try {
            while (counter.get() > 0) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            return;
        }
        sessionCommands.clear();
        for (String[] command : commands) {
            sessionCommands.add(command[0]);
        }
    }

    /** Drops the Workbench's command names from the Tab completion. */
    public void resetSessionCommands() {
        sessionCommands.clear();
    }

    /** Completes the typed start of a line to the builtin and the Workbench's command names. */
    private int complete(String buffer, int cursor, List<CharSequence> candidates) {
        String typed = buffer != null ? buffer.substring(0, cursor) : "";
        Set<String> names = new TreeSet<String>(sessionCommands);
        names.add("exit");
        names.add("history");
        if (session.shell != null) {
            for (ShellCommand command : session.shell.getCommandTable().getCommandTable()) {
                if (!(command instanceof DynamicShellCommand)) {
                    names.add(command.getPrefix() + command.getName());
                }
            }
        }
        for (String name : names) {
            if (name.startsWith(typed)) {
                candidates.add(name);
            }
        }
        return candidates.isEmpty() ? -1 : 0;
    }
}
