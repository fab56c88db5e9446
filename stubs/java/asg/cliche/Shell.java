// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jline.console.history.History;

import asg.cliche.util.MultiMap;

import pelrolio.internal.session.Session;

/**
 * The command shell: splits lines into words, finds the command variant by name (or
 * abbreviation) and argument count, runs it and prints its result. A line whose first word names
 * no command goes to the dynamic command. The exit code of the last command is kept here.
 */
public class Shell {

    /** The console and the handlers whose commands join those of the main handler. */
    public static class Settings {
        private final ConsoleIO io;
        private final MultiMap<String, Object> auxHandlers;

        public Settings(ConsoleIO io, MultiMap<String, Object> auxHandlers, boolean displayTime) {
            this.io = io;
            this.auxHandlers = auxHandlers;
        }
    }

    /** Turns a command result into the text to print. */
    public interface OutputConverter {
        Object convertOutput(Object obj);
    }

    private final Session session;
    private final ConsoleIO io;
    private final CommandTable commandTable;
    private final List<String> path;
    private final MultiMap<String, Object> auxHandlers;
    private String appName = "";
    private volatile int lastCmdExitCode = 0;

    /** Prints a map as "key: value" lines, a list or array one item a line, anything else as is. */
    private final OutputConverter outputConverter = new OutputConverter() {
        public Object convertOutput(Object obj) {
            if (obj instanceof Object[]) {
                obj = Arrays.asList((Object[])obj);
            }
            StringBuilder b = new StringBuilder();
            if (obj instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>)obj).entrySet()) {
                    b.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
                }
            } else if (obj instanceof Collection) {
                for (Object item : (Collection<?>)obj) {
                    b.append(item).append('\n');
                }
            } else {
                return obj;
            }
            return b.toString();
        }
    };

    public Shell(Session session, Settings settings, CommandTable commandTable, List<String> path) {
        this.session = session;
        this.io = settings.io;
        this.auxHandlers = settings.auxHandlers;
        this.commandTable = commandTable;
        this.path = path;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Adds the commands of the handler and of the auxiliary handlers. */
    public void addMainHandler(Object handler, String prefix) {
        commandTable.addHandler(handler, prefix);
        if (auxHandlers != null) {
            for (String auxPrefix : auxHandlers.keySet()) {
                for (Object auxHandler : auxHandlers.get(auxPrefix)) {
                    commandTable.addHandler(auxHandler, auxPrefix);
                }
            }
        }
    }

    public CommandTable getCommandTable() {
        return commandTable;
    }

    public ConsoleIO getConsoleIO() {
        return io;
    }

    public List<String> getPath() {
        return path;
    }

    public OutputConverter getOutputConverter() {
        return outputConverter;
    }

    public int getLastCmdExitCode() {
        return lastCmdExitCode;
    }

    public void setLastCmdExitCode(int exitCode) {
        lastCmdExitCode = exitCode;
    }

    /**
     * Prints the application name, then reads and runs lines until "exit" or the end of input.
     * "history" lists the lines typed so far.
     */
    public void commandLoop() throws IOException {
        ConsoleIO.Reader reader = io.getReader();
        String prompt = ConsoleIO.prompt(path);
        io.print(appName);
        String line;
        while ((line = reader.readLine(prompt)) != null) {
            String command = line.trim();
            if ("exit".equals(command)) {
                break;
            }
            if (command.isEmpty()) {
                continue;
            }
            reader.getHistory().add(command);
            if ("history".equals(command)) {
                for (History.Entry entry : reader.getHistory()) {
                    io.println(String.format("%5d  %s", entry.index() + 1, entry.value()));
                }
            } else {
                processLine(line);
            }
        }
    }

    /** Runs a line; an error is printed and sets the exit code 1. */
    public void processLine(String line) {
        try {
            processLine(line, false);
        } catch (CLIException e) {
            io.error(e.getMessage(), null);
            if (session.debug && e.getCause() != null) {
                e.getCause().printStackTrace();
            }
        }
    }

    /**
     * Runs a line.
     *
     * @param reportErrors true to print an error instead of throwing it
     * @throws CLIException if the line cannot be run or its command throws (exit code 1)
     */
    public void processLine(String line, boolean reportErrors) throws CLIException {
        if (reportErrors) {
            processLine(line);
        } else {
            processCommand(line, tokenize(line));
        }
    }

    /**
     * Runs the command of the words; the first word names it.
     *
     * @throws CLIException if the words name no variant, an argument does not convert, or the
     *         command throws; the exit code is then 1
     */
    public void processCommand(String line, List<Token> tokens) throws CLIException {
        if (tokens.isEmpty()) {
            return;
        }
        String word = tokens.get(0).getString();
        List<String> args = new ArrayList<String>();
        for (Token token : tokens.subList(1, tokens.size())) {
            args.add(token.getString());
        }
        try {
            ShellCommand command = commandTable.lookup(word, args.size());
            Object[] values;
            if (command != null) {
                values = command.convertArgs(args);
            } else {
                command = commandTable.getDynamicCommand();
                if (command == null) {
                    throw new CLIException("Unknown command: " + word);
                }
                values = new Object[] { word, args.toArray() };
            }
            Object result = command.getMethod().invoke(command.getHandler(), values);
            if (result != null) {
                io.output(outputConverter.convertOutput(result));
            }
        } catch (CLIException e) {
            lastCmdExitCode = 1;
            throw e;
        } catch (InvocationTargetException e) {
            lastCmdExitCode = 1;
            Throwable cause = e.getCause();
            String message = cause.getLocalizedMessage() != null ? cause.getLocalizedMessage() : cause.toString();
            throw new CLIException(message, cause);
        } catch (IllegalAccessException e) {
            lastCmdExitCode = 1;
            throw new CLIException(e.toString(), e);
        }
    }

    /** Splits a line into words at white space; double quotes hold a word with spaces. */
    static List<Token> tokenize(String line) {
        List<Token> tokens = new ArrayList<Token>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word != null ? word : new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    tokens.add(new Token(tokens.size(), word.toString()));
                    word = null;
                }
            } else {
                word = word != null ? word : new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) {
            tokens.add(new Token(tokens.size(), word.toString()));
        }
        return tokens;
    }
}
