/*
 * A plain stand-in for the Workbench IDE, written for this project (not the IDE's code): the
 * "CommandServer" service of one channel, its command table and the help answers computed from it.
 */
package workbench;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.utils.Utils;

/**
 * Answers "getCapabilities" and "execute" on one channel (on the dispatch thread), and reads the
 * client's "input" events for a pending "ask".
 */
final class CommandServer implements IChannel.ICommandServer, IChannel.IEventListener {

    /** One row of the command table. */
    private static final class Cmd {
        final String name, group, usage, description, purpose, examples;
        final boolean hidden;
        final String[][] params;

        Cmd(String name, String group, boolean hidden, String usage, String description, String purpose,
            String[][] params, String examples) {
            this.name = name;
            this.group = group;
            this.hidden = hidden;
            this.usage = usage;
            this.description = description;
            this.purpose = purpose;
            this.params = params;
            this.examples = examples;
        }
    }

    /** The command groups; "build" is offered only once the workspace holds a project. */
    private static final String[][] GROUPS = {
        { "project", "manage the projects of the workspace" },
        { "build", "build the projects of the workspace" },
    };

    /** The commands (a null group: listed under "all" only). */
    private static final Cmd[] COMMANDS = {
        new Cmd("project list", "project", false, "", "list the projects of the workspace",
            "Prints the project folders of the workspace, one a line.", new String[0][], "project list"),
        new Cmd("project create", "project", false, "<name>", "create a project",
            "Makes the project folder in the workspace.",
            new String[][] { { "<name>", "name of the new project" } }, "project create hello"),
        new Cmd("ask", "project", true, "<question>...", "ask a question and wait for the answer",
            "Shows the question and returns the line typed in the shell; Ctrl-C cancels it.",
            new String[][] { { "<question>", "the question to show" } }, "ask What is your name?"),
        new Cmd("build", "build", false, "<project>", "build a project",
            "Reports each file of the project as progress, then their count and size.",
            new String[][] { { "<project>", "name of the project to build" } }, "build hello"),
        new Cmd("collectlogs", null, false, "[<zip path>] [-force]", "collect the workspace logs",
            "Writes a ZIP file listing the files of the workspace.",
            new String[][] { { "<zip path>", "the ZIP file to write, relative to the current directory" },
                             { "-force", "overwrite the ZIP file if it already exists" } },
            "collectlogs logs.zip"),
        new Cmd("shutdown", null, false, "[<force>]", "shut down the Workbench", "",
            new String[][] { { "<force>", "true or false; the stand-in ends at once either way" } }, "shutdown false"),
    };

    private final AbstractChannel channel;
    private final File workspace;

    private IToken askToken = null; // the pending "ask", if any
    private final StringBuilder answer = new StringBuilder();

    CommandServer(AbstractChannel channel, File workspace) {
        this.channel = channel;
        this.workspace = workspace;
    }

    public void command(IToken token, String name, byte[] data) {
        try {
            if ("getCapabilities".equals(name)) {
                Map<String, Object> caps = new LinkedHashMap<String, Object>();
                caps.put(ICommandServerService.CAP_WORKSPACE_LOC, workspace.getAbsolutePath());
                caps.put(ICommandServerService.CAP_USERNAME, System.getProperty("user.name"));
                reply(token, null, caps);
            } else if ("execute".equals(name)) {
                Object[] args = JSON.parseSequence(data);
                List<?> cmdarray = args.length > 0 && args[0] instanceof List ? (List<?>) args[0] : Collections.emptyList();
                Map<?, ?> ctx = args.length > 1 && args[1] instanceof Map ? (Map<?, ?>) args[1] : Collections.emptyMap();
                String[] words = new String[cmdarray.size()];
                for (int i = 0; i < words.length; i++) {
                    words[i] = String.valueOf(cmdarray.get(i));
                }
                execute(token, words, ctx);
            } else {
                reply(token, "Unknown command: " + name, null);
            }
        } catch (Exception e) {
            reply(token, e.getMessage() != null ? e.getMessage() : e.toString(), null);
        }
    }

    private void execute(IToken token, String[] words, Map<?, ?> ctx) throws IOException {
        if (words.length > 1 && "help".equals(words[0])) {
            reply(token, null, help(words));
            return;
        }
        Cmd cmd = null;
        String[] args = null;
        for (Cmd c : COMMANDS) {
            String[] name = c.name.split(" ");
            if (words.length >= name.length && Arrays.equals(name, Arrays.copyOf(words, name.length))) {
                cmd = c;
                args = Arrays.copyOfRange(words, name.length, words.length);
            }
        }
        if (cmd == null) {
            throw fail("Unknown command: " + String.join(" ", words));
        }
        boolean argsOk = "ask".equals(cmd.name) || "collectlogs".equals(cmd.name)
            || args.length == cmd.params.length || ("shutdown".equals(cmd.name) && args.length == 0);
        if (!argsOk) {
            throw fail("Wrong number of arguments. Usage: " + (cmd.name + " " + cmd.usage).trim());
        }
        if ("project list".equals(cmd.name)) {
            reply(token, null, String.join("\n", projects()));
        } else if ("project create".equals(cmd.name)) {
            reply(token, null, createProject(args[0]));
        } else if ("build".equals(cmd.name)) {
            reply(token, null, build(token, args[0]));
        } else if ("ask".equals(cmd.name)) {
            if (askToken != null) {
                throw fail("Another question is waiting for its answer.");
            }
            askToken = token;
            answer.setLength(0);
            progress(token, String.join(" ", args));
        } else if ("collectlogs".equals(cmd.name)) {
            reply(token, null, collectLogs(args, ctx));
        } else if ("shutdown".equals(cmd.name)) {
            reply(token, null, "Workbench of workspace '" + workspace + "' shut down.");
            Workbench.shutdown();
        }
    }

    /** The client's "input" events: [type, value], type "character" (a code point) or "operation". */
    public void event(String name, byte[] data) {
        if (!"input".equals(name) || askToken == null) {
            return;
        }
        try {
            Object[] args = JSON.parseSequence(data);
            String type = String.valueOf(args[0]);
            if ("character".equals(type) && args[1] instanceof Number) {
                int c = ((Number) args[1]).intValue();
                if (c == '\r' || c == '\n') {
                    answer(null);
                } else if (c == 3) {
                    answer("Interrupted.");
                } else if (c == 8 || c == 127) {
                    answer.setLength(Math.max(0, answer.length() - 1));
                } else {
                    answer.appendCodePoint(c);
                }
            } else if ("operation".equals(type)) {
                String op = String.valueOf(args[1]);
                if ("ACCEPT_LINE".equals(op)) {
                    answer(null);
                } else if ("INTERRUPT".equals(op)) {
                    answer("Interrupted.");
                } else if ("BACKWARD_DELETE_CHAR".equals(op)) {
                    answer.setLength(Math.max(0, answer.length() - 1));
                }
            }
        } catch (IOException e) {
            Protocol.log("Bad input event", e);
        }
    }

    private void answer(String error) {
        IToken token = askToken;
        askToken = null;
        reply(token, error, error == null ? answer.toString() : null);
    }

    // ---- help: every answer is computed from COMMANDS, GROUPS and the workspace ----

    private Object help(String[] words) {
        String what = words[1];
        boolean hidden = Boolean.parseBoolean(words[words.length - 1]);
        if ("list-groups".equals(what)) {
            Map<String, String> groups = new LinkedHashMap<String, String>();
            for (String[] group : GROUPS) {
                if (offered(group[0])) {
                    groups.put(group[0], group[1]);
                }
            }
            return groups;
        } else if ("group-is-visible".equals(what) && words.length == 4) {
            return Boolean.valueOf(!commands(words[2], hidden).isEmpty());
        } else if ("list-commands".equals(what) && words.length == 4) {
            Map<String, String> list = new LinkedHashMap<String, String>();
            for (Cmd c : commands(words[2], hidden)) {
                list.put(c.name, c.description);
            }
            return list;
        } else if ("print".equals(what) && words.length == 4) {
            return print(words[2], hidden);
        } else if ("dump-commands".equals(what) || "html-dump-commands".equals(what)) {
            Map<String, String> dump = new LinkedHashMap<String, String>();
            for (Cmd c : commands("all", hidden)) {
                dump.put(c.name, "dump-commands".equals(what) ? text(c) : html(c));
            }
            return dump;
        }
        throw fail("Unknown command: " + String.join(" ", words));
    }

    private Object print(String name, boolean hidden) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String[] group : GROUPS) {
            if (group[0].equals(name) && offered(name)) {
                List<String[]> list = new ArrayList<String[]>();
                for (Cmd c : commands(name, hidden)) {
                    list.add(new String[] { c.name, c.description });
                }
                out.put("command-list", list);
                out.put("description", group[1]);
                return out;
            }
        }
        Cmd c = find(name);
        if (c == null || !offered(c.group)) {
            return "Unknown command or command group: " + name;
        }
        out.put("command-name", c.name);
        out.put("parameter-usage", c.usage);
        out.put("description", c.description);
        out.put("purpose", c.purpose);
        out.put("parameter-description", c.params);
        out.put("examples", c.examples);
        return out;
    }

    private static Cmd find(String name) {
        for (Cmd c : COMMANDS) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The offered commands of a group ("all": every group), hidden ones only when asked. */
    private List<Cmd> commands(String group, boolean hidden) {
        List<Cmd> list = new ArrayList<Cmd>();
        for (Cmd c : COMMANDS) {
            if ((hidden || !c.hidden) && offered(c.group) && ("all".equals(group) || group.equals(c.group))) {
                list.add(c);
            }
        }
        return list;
    }

    private boolean offered(String group) {
        return !"build".equals(group) || !projects().isEmpty();
    }

    private static String text(Cmd c) {
        StringBuilder b = new StringBuilder("Command:\n    " + (c.name + " " + c.usage).trim() + "\n\nDescription:\n    ");
        b.append(sentence(c.description)).append('\n');
        for (String line : c.purpose.isEmpty() ? new String[0] : c.purpose.split("\n")) {
            b.append("    ").append(line).append('\n');
        }
        if (c.params.length > 0) {
            int width = 0;
            for (String[] p : c.params) {
                width = Math.max(width, p[0].length());
            }
            b.append("\nParameters:\n");
            for (String[] p : c.params) {
                b.append("    ").append(String.format("%-" + (width + 2) + "s: ", p[0])).append(p[1]).append('\n');
            }
        }
        b.append("\nExamples:\n");
        for (String line : c.examples.split("\n")) {
            b.append("    ").append(line).append('\n');
        }
        return b.toString();
    }

    private static String html(Cmd c) {
        StringBuilder b = new StringBuilder("<a name=\"" + c.name.replace(' ', '_') + "\"></a>\n");
        b.append("<h2 class=\"title\">").append(c.name).append("</h2>\n");
        b.append("<p><code>").append(escape((c.name + " " + c.usage).trim())).append("</code></p>\n");
        b.append("\n<h3>Description:</h3>\n<p>").append(escape(sentence(c.description)));
        if (!c.purpose.isEmpty()) {
            b.append("<br />").append(escape(c.purpose).replace("\n", "<br />"));
        }
        b.append("</p>\n");
        if (c.params.length > 0) {
            b.append("\n<h3>Parameters:</h3>\n");
            for (String[] p : c.params) {
                b.append("<dl><dt><code>").append(escape(p[0])).append("</code></dt>\n<dd><p>")
                 .append(escape(p[1])).append("</p></dd></dl>\n");
            }
        }
        b.append("\n<h3>Examples:</h3>\n<p>").append(escape(c.examples).replace("\n", "<br />")).append("</p>\n");
        return b.toString();
    }

    private static String sentence(String s) {
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s.endsWith(".") ? s : s + ".";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the commands ----

    /** The project folders of the workspace (sub folders not starting with a dot), sorted. */
    private List<String> projects() {
        List<String> names = new ArrayList<String>();
        File[] files = workspace.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private String createProject(String name) throws IOException {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains(File.separator)) {
            throw fail("Invalid project name: " + name);
        }
        File dir = new File(workspace, name);
        if (dir.exists()) {
            throw fail("Project already exists: " + name);
        }
        if (!dir.mkdir()) {
            throw fail("Cannot create project folder: " + dir);
        }
        event("commandListChanged");
        return "Project '" + name + "' created in " + dir;
    }

    private String build(IToken token, String name) throws IOException {
        if (!projects().contains(name)) {
            throw fail("Project not found: " + name);
        }
        long started = System.currentTimeMillis();
        Path dir = new File(workspace, name).toPath();
        progress(token, "Building project '" + name + "'");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long bytes = 0;
        for (Path f : files) {
            progress(token, "  " + dir.relativize(f));
            bytes += Files.size(f);
        }
        long now = System.currentTimeMillis();
        event("timing", "Workbench build of project '" + name + "' finished", now, (int) (now - started));
        event("echo", "build " + name);
        return "Build of project '" + name + "' finished: " + files.size() + " files, " + bytes + " bytes.";
    }

    private String collectLogs(String[] args, Map<?, ?> ctx) throws IOException {
        String path = null;
        boolean force = false;
        for (String arg : args) {
            if ("-help".equals(arg)) {
                return text(find("collectlogs"));
            } else if ("-force".equals(arg)) {
                force = true;
            } else if (arg.startsWith("-") || path != null) {
                throw fail("Unexpected argument '" + arg + "'.");
            } else {
                path = arg;
            }
        }
        File zip;
        if (path == null) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            zip = new File(Utils.getTempDir(), "wblogs_" + stamp + ".zip");
        } else {
            zip = new File(path);
            Object cwd = ctx.get(ICommandServerService.CTX_CWD);
            if (!zip.isAbsolute() && cwd != null) {
                zip = new File(cwd.toString(), path);
            }
        }
        zip = zip.getAbsoluteFile();
        if (!zip.getName().endsWith(".zip")) {
            throw fail("The specified path is not a ZIP file. Please use the '.zip' extension.");
        }
        if (zip.exists() && !force) {
            throw fail("The file '" + zip + "' already exists.");
        }
        zip.getParentFile().mkdirs();
        StringBuilder list = new StringBuilder("Workspace: " + workspace + "\n\n");
        try (Stream<Path> walk = Files.walk(workspace.toPath())) {
            for (Path f : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                if (!f.toFile().getAbsoluteFile().equals(zip)) {
                    list.append(Files.size(f)).append('\t').append(workspace.toPath().relativize(f)).append('\n');
                }
            }
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("workspace.txt"));
            out.write(list.toString().getBytes("UTF-8"));
            out.closeEntry();
        }
        return "Logs successfully collected in: '" + zip + "'";
    }

    // ---- replies, progress and events on the channel ----

    private void reply(IToken token, String error, Object payload) {
        Map<String, Object> errorObject = null;
        if (error != null) {
            errorObject = new LinkedHashMap<String, Object>();
            errorObject.put("Code", 1);
            errorObject.put("Format", error);
        }
        try {
            channel.sendResult(token, JSON.toJSONSequence(new Object[] { errorObject, payload }));
        } catch (IOException e) {
            Protocol.log("Cannot send the reply", e);
        }
    }

    private void progress(IToken token, String text) {
        try {
            channel.sendProgress(token, JSON.toJSONSequence(new Object[] { text }));
        } catch (IOException e) {
            Protocol.log("Cannot send progress", e);
        }
    }

    private void event(String name, Object... args) {
        try {
            channel.sendEvent(Workbench.SERVICE, name, JSON.toJSONSequence(args));
        } catch (IOException e) {
            Protocol.log("Cannot send the event " + name, e);
        }
    }

    private static IllegalArgumentException fail(String message) {
        return new IllegalArgumentException(message);
    }
}
