package pelrolio.internal.handler;

import asg.cliche.CLIException;
import asg.cliche.Command;
import asg.cliche.ConsoleIO;
import asg.cliche.DynamicShellCommand;
import asg.cliche.Param;
import asg.cliche.ShellCommand;
import asg.cliche.ShellCommandParamSpec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tcf.protocol.Protocol;

import pelrolio.internal.Version;
import pelrolio.internal.session.Session;

public class HelpHandler extends AbstractHandler {
	public static final String BUILT_IN_HELP_GROUP = "builtin";

	public static final String ALL_HELP_GROUP = "all";

	private final Map<String, String> helpGroups;

	/**
	 * Names of auto-discovered groups, each held at most once.
	 */
	private final List<String> discoveredHelpGroups;

	/**
	 * Caches information about whether a command group contains visible
	 * commands or not. Used by {@link #isCommandGroupVisible(String)}
	 */
	private final Map<String, Boolean> visibilityCache;

	boolean helpIncludeHiddenCmds = false;

	/**
	 * The flag value that visibilityCache was filled with.
	 */
	private boolean lastIncludeHiddenCommands;

	public HelpHandler(Session session) {
		super(session);
		helpGroups = new HashMap<String, String>();
		discoveredHelpGroups = new ArrayList<String>();
		visibilityCache = new HashMap<String, Boolean>();
		lastIncludeHiddenCommands = false;
	}

	/**
	 * Adds/updates a help group.
	 *
	 * @param name Help group name.
	 * @param description Help group description.
	 * @param discovered True if this group is auto discovered, false otherwise.
	 */
	public final void addOrUpdateHelpGroup(String name, String description, boolean discovered) {
		assert name != null;
		assert description != null;
		helpGroups.put(name, description);
		// Passing false never unmarks a group that is already discovered; only removeHelpGroup or
		// clearHelpGroups does that.
		if (discovered && !discoveredHelpGroups.contains(name)) {
			discoveredHelpGroups.add(name);
		}
	}

	/**
	 * Removes a help group.
	 *
	 * @param name Help group name.
	 */
	public final void removeHelpGroup(String name) {
		assert name != null;
		helpGroups.remove(name);
		discoveredHelpGroups.remove(name);
	}

	/**
	 * Returns the names of all defined help groups.
	 *
	 * @return Array of help group names. Never <code>null</code> but empty
	 *         array.
	 */
	public final String[] getHelpGroupNames() {
		// Static groups are always returned. Discovered groups are returned only when a workspace
		// is active and the group reports a visible command, which can cost one remote round trip
		// per uncached group.
		List<String> groups = new ArrayList<String>();
		for (String name : helpGroups.keySet()) {
			if (!isHelpGroupDiscovered(name)) {
				groups.add(name);
				continue;
			}

			if (session.activeWorkspace != null) {
				// the group is supposed to be discovered and a workspace is
				// active
				boolean visible = isCommandGroupVisible(name);
				if (visible) {
					// the group is visible
					groups.add(name);
				}
			}
		}
		return groups.toArray(new String[groups.size()]);
	}

	/**
	 * Returns the help group description for a help group.
	 *
	 * @param name Help group name.
	 * @return Help group description or <code>null</code> if the help group has
	 *         not been defined.
	 */
	public final String getHelpGroupDescription(String name) {
		assert name != null;
		return helpGroups.get(name);
	}

	/**
	 * Checks if a help group is auto discovered (<code>true</code>) or not (
	 * <code>false</code>).
	 *
	 * @param name Help group name.
	 * @return <code>true</code> if the help group is auto discovered or
	 *         <code>false</code> if the help group is static.
	 */
	public final boolean isHelpGroupDiscovered(String name) {
		assert name != null;
		return discoveredHelpGroups.contains(name);
	}

	/**
	 * Clears all help groups.
	 */
	public final void clearHelpGroups() {
		helpGroups.clear();
		discoveredHelpGroups.clear();
	}

	@Command(name = "help-include-hidden-cmds", description = "Toggle if hidden commands are included in the help or not.", showInHelp = "false")
	public String setHelpIncludeHiddenCmds(
			@Param(name = "<value>", description = "If true, hidden commands are included in the help.") boolean value) {
		helpIncludeHiddenCmds = value;
		return null;
	}

	@Command(description = "list available command groups", shortDescription = "show help for commands or command groups", showInHelp = "false")
	public String help() {
		StringBuilder out = new StringBuilder();
		out.append(Version.getShortVersion());
		out.append("\n");

		if (session.activeWorkspace == null) {
			out.append("\n");
			out.append("Currently only builtin commands are available.");
			out.append("\n");
			out.append("For more commands set a workspace using the workspace command.");
			out.append("\n");
		}

		String[] helpGroupNames = getHelpGroupNames();
		// Puts "all" first, then "builtin", then the remaining names case-insensitively.
		Arrays.sort(helpGroupNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1.equals(o2)) {
					return 0;
				}
				// 'all' shall always be sorted at the top
				if (ALL_HELP_GROUP.equalsIgnoreCase(o1)) {
					return -1;
				}
				if (ALL_HELP_GROUP.equalsIgnoreCase(o2)) {
					return 1;
				}
				// 'builtin' shall be on top (if we are not comparing to 'all')
				if (BUILT_IN_HELP_GROUP.equalsIgnoreCase(o1) && ALL_HELP_GROUP.equalsIgnoreCase(o2)) {
					return 1;
				}
				if (BUILT_IN_HELP_GROUP.equalsIgnoreCase(o1) && !ALL_HELP_GROUP.equalsIgnoreCase(o2)) {
					return -1;
				}
				if (BUILT_IN_HELP_GROUP.equalsIgnoreCase(o2)) {
					return 1;
				}
				// otherwise sort alphabetically
				return o1.compareToIgnoreCase(o2);
			}
		});
		int maxLength = 0;
		for (String name : helpGroupNames) {
			maxLength = Math.max(maxLength, name.length());
		}
		// Column width is the longest name plus 6. For a longest name of "builtin" (7), every
		// entry is padded to 13 characters, including the two leading spaces, before ": ".
		maxLength = maxLength + 6;
		out.append("\n");
		out.append("List of command groups:");
		out.append("\n\n");
		for (String name : helpGroupNames) {
			// "all" is only sorted to the top and counted in the width; it is not listed.
			if (ALL_HELP_GROUP.equalsIgnoreCase(name)) {
				continue;
			}
			StringBuilder b = new StringBuilder("  " + name);
			while (b.length() < maxLength) {
				b.append(' ');
			}
			b.append(": ");
			b.append(getHelpGroupDescription(name));
			out.append(b.toString());
			out.append('\n');
		}
		out.append("\n");
		out.append("Type \"help\" followed by a command group for a list of commands in that group.\n");
		out.append("Type \"help all\" for listing all commands.\n");
		out.append("Type \"help\" followed by command name for full documentation.\n");
		return out.toString();
	}

	@Command(description = "show help for a command or a command group", shortDescription = "show help for commands or command groups")
	public String help(
			@Param(name = "[<name>]", description = "command or group name to show help for") String... name) {
		assert name != null;
		// Joins the words with single spaces, so "help a b" looks up "a b".
		StringBuilder b = new StringBuilder();
		for (String namePart : name) {
			if (b.length() > 0) {
				b.append(' ');
			}
			b.append(namePart);
		}
		String nameToGetHelpFor = b.toString();

		// Checked before groups and commands, so these two names always get this fixed text.
		if ("exit".equals(nameToGetHelpFor)) {
			CommandDescription cmd = new CommandDescription();
			cmd.setCommand("exit");
			cmd.setDescription("Disconnects from an active workspace and leaves the " + Version.getName() + " session.");
			return new HelpFormatter(session).format(cmd).toString();
		}

		if ("history".equals(nameToGetHelpFor)) {
			CommandDescription cmd = new CommandDescription();
			cmd.setCommand("history");
			cmd.setDescription("list the history of commands");
			return new HelpFormatter(session).format(cmd).toString();
		}

		// Matching is case-insensitive, and the stored spelling is then used for the lookup.
		boolean isHelpGroup = false;
		for (String helpGroupName : getHelpGroupNames()) {
			if (nameToGetHelpFor.equalsIgnoreCase(helpGroupName)) {
				isHelpGroup = true;
				nameToGetHelpFor = helpGroupName;
				break;
			}
		}
		if (isHelpGroup) {
			return listHelpGroupCommands(nameToGetHelpFor);
		}

		List<ShellCommand> cmds = session.shell.getCommandTable().commandsByName(nameToGetHelpFor);
		if (!cmds.isEmpty()) {
			// first sort commands by number of arguments that they take
			ConsoleIO out = session.shell.getConsoleIO();
			cmds = sortByArguments(cmds);
			// Sorted first so that, of several external-help variants with the same name, the one
			// with the fewest parameters is the one kept.
			cmds = filterDashDashHelpCmds(cmds);
			// Counted first so that "Variant N" headers appear only when more than one shown
			// variant exists.
			int visible = 0;
			for (ShellCommand cmd : cmds) {
				if (!cmd.showInHelp()) {
					continue;
				}
				visible++;
			}
			int counter = 1;
			for (ShellCommand cmd : cmds) {
				if (!cmd.showInHelp()) {
					continue;
				}
				if (counter > 1) {
					out.print("\n\n");
				}
				if (visible > 1) {
					String variant = "Variant " + counter + ":";
					out.print(variant);
					out.print("\n");
					for (int i = 0; i < variant.length(); i++) {
						out.print('-');
					}
					out.print("\n");
					counter++;
				}
				if (cmd.externalHelp()) {
					try {
						String helpOption = cmd.helpOption();
						// A null or blank help option falls back to "--help".
						if (helpOption == null || "".equals(helpOption.trim())) {
							helpOption = "--help";
						}
						session.shell.processLine(cmd.getName() + " " + helpOption, false);
					} catch (CLIException e) {
						session.shell.getConsoleIO().outputException(e);
					}
				} else {
					String helpLong = formatLong(cmd);
					out.print(helpLong.trim());
				}
			}
			// Help text has already been printed straight to the console, so only a trailing
			// newline is returned.
			return "\n";
		}
		// let the session resolve the name
		return printHelp(nameToGetHelpFor);
	}

	/**
	 * Returns a help text containing the commands belonging to a command group.
	 *
	 * @param name Command group name.
	 * @return Help text. Never <code>null</code> but maybe an empty string.
	 */
	protected String listHelpGroupCommands(final String name) {
		assert name != null;
		final List<String[]> commands = new ArrayList<String[]>();

		boolean builtin = BUILT_IN_HELP_GROUP.equalsIgnoreCase(name);

		if (ALL_HELP_GROUP.equalsIgnoreCase(name) || builtin) {
			// add the builtins for 'all' or if the caller has asked only for
			// builtins
			List<ShellCommand> builtinCmds = session.shell.getCommandTable().getCommandTable();
			for (ShellCommand builtinCmd : builtinCmds) {
				String n = builtinCmd.getName();
				if (n == null) {
					continue;
				}
				if ("invoke".equals(n)) {
					continue;
				}
				if (builtinCmd.showInHelp() && builtinCmd.showInGroup()) {
					String prefix = builtinCmd.getPrefix();
					// A blank prefix counts as none. A real prefix is joined without a space here,
					// unlike in formatLong.
					if (prefix != null && "".equals(prefix.trim())) {
						prefix = null;
					}
					if (prefix != null) {
						n = prefix + n;
					}
					String shortDesc = builtinCmd.getShortDescription();
					String desc = shortDesc != null ? shortDesc : builtinCmd.getDescription();
					commands.add(new String[] { n, desc });
				}
			}
			// These are added as literal entries. If the remote side also reports them, the
			// duplicate removal below merges them.
			commands.add(new String[] { "exit", "exit " + Version.getName() });
			commands.add(new String[] { "history", "print command history" });
		}

		// server side handling
		if (!builtin && session.activeWorkspace != null) {
			final AtomicInteger counter = new AtomicInteger(1);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					session.discoverCommandsForHelpGroup(name, commands, helpIncludeHiddenCmds, counter);
				}
			};
			// Queues the lookup on the TCF dispatch thread and then polls from this thread until
			// the shared counter, which starts at 1, reaches 0. Only the session call can lower
			// it, so if it never does, this loop spins forever. If this method ever ran on the
			// dispatch thread itself, the queued runnable could never run and the loop would never
			// end.
			Protocol.invokeLater(runnable);
			try {
				while (counter.get() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				if (session.debug) {
					session.shell.getConsoleIO().outputException(e);
				}
			}
		}

		// sort the commands by name
		Collections.sort(commands, new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				return o1[0].compareTo(o2[0]);
			}
		});

		// remove duplicates
		// - because a command might be added as a builtin with a description
		// and as a remote command with another description. In that case we
		// want to show one entry only and not two.
		String[] last = null;
		// Descriptions must be non-null here. Within a run of equal names, the first entry is kept
		// and its description may be replaced by a later one's; the later entries are removed.
		for (Iterator<String[]> it = commands.iterator(); it.hasNext();) {
			String[] entry = it.next();
			if (last != null && last[0].equals(entry[0])) {
				// update description
				if (last[1].length() > entry[1].length()) {
					last[1] = entry[1];
				} else if (last[1].compareTo(entry[1]) > 0) {
					last[1] = entry[1];
				}
				// remove dup entry
				it.remove();
			} else {
				last = entry;
			}
		}

		HelpFormatter.CommandListDescription ld = new HelpFormatter.CommandListDescription();
		ld.setCommands(commands);
		return new HelpFormatter(session).format(ld).toString();
	}

	/**
	 * Checks whether the help group contains at least one visible command
	 * towards the used. Caches result in an internal table.
	 *
	 * @param name Command group name.
	 * @return <code>true</code> if the group contains at least 1 visible
	 *         command, <code>false</code> otherwise.
	 */
	protected boolean isCommandGroupVisible(final String name) {
		assert name != null;

		// 'builtin' and 'all' are always visible
		if (BUILT_IN_HELP_GROUP.equalsIgnoreCase(name) || ALL_HELP_GROUP.equalsIgnoreCase(name)) {
			return true;
		}
		// calling help-include-hidden-cmds invalidates the cache
		if (lastIncludeHiddenCommands != helpIncludeHiddenCmds) {
			lastIncludeHiddenCommands = helpIncludeHiddenCmds;

			visibilityCache.clear();
		}

		AtomicBoolean visible = new AtomicBoolean();

		if (visibilityCache.containsKey(name)) {
			visible.set(visibilityCache.get(name));
		} else if (session.activeWorkspace != null) {
			final AtomicInteger counter = new AtomicInteger(1);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					session.isCommandGroupVisible(name, visible, helpIncludeHiddenCmds, counter);
				}
			};
			Protocol.invokeLater(runnable);
			try {
				while (counter.get() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				if (session.debug) {
					session.shell.getConsoleIO().outputException(e);
				}
			}
			// The result is cached even when the wait was interrupted, so an incomplete answer
			// stays in the cache until the hidden-commands flag changes.
			visibilityCache.put(name, visible.get());
		}

		return visible.get();
	}

	protected String printHelp(final String name) {
		assert name != null;
		HelpFormatter formatter = new HelpFormatter(session);
		if (session.activeWorkspace != null) {
			final AtomicInteger counter = new AtomicInteger(1);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					session.printHelp(name, formatter, helpIncludeHiddenCmds, counter);
				}
			};
			Protocol.invokeLater(runnable);
			try {
				while (counter.get() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				if (session.debug) {
					session.shell.getConsoleIO().outputException(e);
				}
			}
		} else {
			formatter.append("Unknown command or command group: ");
			formatter.append(name);
		}
		return formatter.toString();
	}

	/**
	 * Sort command by number of their arguments.
	 *
	 * @param cmds list of commands that needs to be sorted.
	 * @return sorted list.
	 */
	private List<ShellCommand> sortByArguments(List<ShellCommand> cmds) {
		assert cmds != null;

		// Groups commands by parameter count and emits the groups in ascending order, keeping the
		// input order within a count. Counts 2, 0, 1 come out as 0, 1, 2.
		Map<Integer, List<ShellCommand>> helper = new HashMap<Integer, List<ShellCommand>>();
		for (ShellCommand cmd : cmds) {
			Integer length = cmd.getMethod().getParameterTypes().length;
			if (helper.containsKey(length)) {
				List<ShellCommand> list = helper.get(length);
				list.add(cmd);
			} else {
				List<ShellCommand> list = new ArrayList<ShellCommand>();
				list.add(cmd);
				helper.put(length, list);
			}
		}

		List<ShellCommand> out = new ArrayList<ShellCommand>();
		List<Integer> keys = new ArrayList<Integer>(helper.keySet());
		Collections.sort(keys);
		for (Integer key : keys) {
			List<ShellCommand> list = helper.get(key);
			for (ShellCommand cmd : list) {
				out.add(cmd);
			}
		}
		return out;
	}

	/**
	 * Keeps every command without external help. For external help, only the first command per
	 * name is kept, since each such command would run the same "name option" line.
	 */
	private List<ShellCommand> filterDashDashHelpCmds(List<ShellCommand> cmds) {
		assert cmds != null;
		List<ShellCommand> out = new ArrayList<ShellCommand>();

		List<String> names = new ArrayList<String>();
		for (ShellCommand cmd : cmds) {
			if (!cmd.externalHelp()) {
				out.add(cmd);
				continue;
			}
			String name = cmd.getName();
			if (!names.contains(name)) {
				out.add(cmd);
				names.add(name);
			}
		}
		return out;
	}

	/**
	 * Get concatenated names of parameters, ex: use "VALUE1 VALUE2 VALUE3" to
	 * present required parameters "VALUE1", "VALUE2" and "VALUE3".
	 *
	 * @param cmd the command.
	 * @return the parameter names separated by spaces.
	 */
	private String getCmdParams(ShellCommand cmd) {
		assert cmd != null;
		StringBuilder out = new StringBuilder();
		for (ShellCommandParamSpec paramSpec : cmd.getParamSpecs()) {
			if (out.length() > 0) {
				out.append(" ");
			}
			if (paramSpec.getLabel() == null) {
				out.append(paramSpec.getName());
			} else {
				out.append(paramSpec.getLabel());
			}
		}
		// The "..." marks the last parameter as variable-length.
		if (cmd.getMethod().isVarArgs()) {
			out.append("...");
		}
		return out.toString();
	}

	/**
	 * Generate detailed help description of command.
	 *
	 * @param cmd the command.
	 * @return the formatted help text.
	 */
	private String formatLong(ShellCommand cmd) {
		assert cmd != null;

		String command = cmd.getName();
		String abbrev = cmd.getAbbreviation();
		String prefix = cmd.getPrefix();
		// Here the prefix is joined with a space. An abbreviation is prefixed only when it is
		// non-empty.
		if (prefix != null && prefix.length() > 0) {
			command = prefix + ' ' + command;
			if (abbrev != null && abbrev.length() > 0) {
				abbrev = prefix + ' ' + abbrev;
			}
		}

		CommandDescription cmdDesc = new CommandDescription();
		cmdDesc.setCommand(command);
		cmdDesc.setAbbreviation(abbrev);
		cmdDesc.setParameters(getCmdParams(cmd));
		cmdDesc.setDescription(cmd.getDescription());

		List<String[]> params = new ArrayList<String[]>();
		// An empty or null label falls back to the parameter name.
		for (ShellCommandParamSpec param : cmd.getParamSpecs()) {
			String label = param.getLabel();
			if (label == null || label.length() == 0) {
				label = param.getName();
			}
			params.add(new String[] { label, param.getDescription() });
		}
		cmdDesc.setParameterDescriptions(params);

		// add purpose if available
		if (cmd instanceof DynamicShellCommand) {
			cmdDesc.setPurpose(((DynamicShellCommand) cmd).getPurpose());
		}
		return new HelpFormatter(session).format(cmdDesc).toString();
	}

	/**
	 * @param cmd the command.
	 * @return command details in HTML format.
	 */
	private String formatHTML(ShellCommand cmd) {
		assert cmd != null;
		String command = cmd.getName();
		String abbrev = cmd.getAbbreviation();
		String prefix = cmd.getPrefix();
		if (prefix != null && prefix.length() > 0) {
			command = prefix + ' ' + command;
			if (abbrev != null && abbrev.length() > 0) {
				abbrev = prefix + ' ' + abbrev;
			}
		}

		CommandDescription cmdDesc = new CommandDescription();
		cmdDesc.setCommand(command);
		cmdDesc.setAbbreviation(abbrev);
		cmdDesc.setParameters(getCmdParams(cmd));
		cmdDesc.setDescription(cmd.getDescription());

		List<String[]> params = new ArrayList<String[]>();
		for (ShellCommandParamSpec param : cmd.getParamSpecs()) {
			String label = param.getLabel();
			if (label == null || label.length() == 0) {
				label = param.getName();
			}
			params.add(new String[] { label, param.getDescription() });
		}
		cmdDesc.setParameterDescriptions(params);

		// add purpose if available
		if (cmd instanceof DynamicShellCommand) {
			cmdDesc.setPurpose(((DynamicShellCommand) cmd).getPurpose());
		}

		return new HTMLHelpFormatter().format(cmdDesc);
	}

	@Command(name = "help-dump-cmds", description = "Dump all available commands with full help.", showInHelp = "false")
	public String dumpCommands(
			@Param(name = "<value>", description = "If true, hidden commands are included.") boolean includeHidden) {
		final Map<String, String> commands = new HashMap<String, String>();

		List<ShellCommand> builtinCmds = session.shell.getCommandTable().getCommandTable();
		for (ShellCommand builtinCmd : builtinCmds) {
			boolean externalHelp = builtinCmd.externalHelp();
			boolean hide = !builtinCmd.showInHelp();
			if (externalHelp || (!includeHidden && hide)) {
				continue;
			}
			StringBuilder b = new StringBuilder();
			b.append(builtinCmd.getName());
			// Builtin keys carry a " (hidden = ...)" suffix, while "exit" and "history" use the
			// bare name.
			b.append(" (hidden = " + hide + ")");
			commands.put(b.toString(), formatLong(builtinCmd));
		}

		commands.put("exit", "exit " + Version.getName());
		commands.put("history", "print command history");

		// commands supported by the agent
		if (session.activeWorkspace != null) {
			final AtomicInteger counter = new AtomicInteger(1);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					session.dumpCommands(commands, includeHidden, false, counter);
				}
			};
			Protocol.invokeLater(runnable);
			try {
				while (counter.get() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				if (session.debug) {
					session.shell.getConsoleIO().outputException(e);
				}
			}
		}

		// Plain compareTo sorting, so upper case sorts before lower case.
		String[] commandNames = commands.keySet().toArray(new String[commands.keySet().size()]);
		Arrays.sort(commandNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		StringBuilder out = new StringBuilder();

		for (String commandName : commandNames) {
			out.append(commandName);
			out.append("\n");
			out.append("---------------------------------");
			out.append("\n");
			out.append(commands.get(commandName));
			out.append("\n");
			out.append("---------------------------------");
			out.append("\n");
		}
		return out.toString();
	}

	@Command(name = "html-dump-cmds", description = "Dump all available commands with full help in HTML format.", showInHelp = "false")
	public String htmlDumpCommands(
			@Param(name = "<value>", description = "If true, hidden commands are included.") boolean includeHidden,
			@Param(name = "< file>", description = "Dump to file - default /tmp/commands.html") String dir) {
		final Map<String, String> commands = new HashMap<String, String>();
		final Map<String, String> builtinCommands = new HashMap<String, String>();

		StringBuilder templateStr = new StringBuilder();

		// read html header template from the class path
		if (!loadTemplate("/template.html", templateStr)) {
			return "loading HTML template failed";
		}
		StringBuilder tocStr = new StringBuilder();

		// read toc template from the class path
		if (!loadTemplate("/toc_template.xml", tocStr)) {
			return "loading toc template failed";
		}

		File dumpDir = new File(dir);
		if (!dumpDir.exists() && !dumpDir.mkdirs()) {
			return "creating directory " + dir + " failed";
		}

		List<ShellCommand> builtinCmds = session.shell.getCommandTable().getCommandTable();
		for (ShellCommand builtinCmd : builtinCmds) {
			boolean externalHelp = builtinCmd.externalHelp();
			boolean hide = !builtinCmd.showInHelp();
			if (externalHelp || (!includeHidden && hide)) {
				continue;
			}
			if (builtinCmd.getName().equals("invoke")) {
				continue;
			}

			builtinCommands.put(builtinCmd.getName(), formatHTML(builtinCmd));
		}

		String[] builtinCommandNames = builtinCommands.keySet().toArray(new String[builtinCommands.keySet().size()]);
		Arrays.sort(builtinCommandNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		// write the html output to local variable
		StringBuilder out = new StringBuilder();
		// the same for the toc
		StringBuilder tocOut = new StringBuilder();

		// index for builtin commands
		out.append("\n<a name=\"index\"></a>\n");
		out.append("<h2 class=\"title\">PelroLio commands:</h2>\n");
		out.append("<ul>\n");
		out.append("<li><a href=\"#builtin\">builtin</a></li>\n");
		out.append("<ul>\n");
		tocOut.append("<topic href=\"html/commands.html#builtin\" label=\"builtin\">\n");

		// write index for builtin commands
		for (String commandName : builtinCommandNames) {
			String cmdText = builtinCommands.get(commandName);
			if (cmdText != null && cmdText.length() > 0) {
				// Spaces become underscores in anchors, so "a b c" links to "#a_b_c".
				String anchor = commandName.replaceAll(" ", "_");
				out.append("<li><a href=\"#" + anchor + "\">" + commandName + "</a></li>\n");
				tocOut.append("<topic href=\"html/commands.html#" + anchor + "\" label=\"" + commandName + "\"/>\n");
			}
		}

		out.append("</ul>\n");
		out.append("</ul>\n");
		tocOut.append("</topic>\n");

		// commands supported by the agent
		if (session.activeWorkspace != null) {
			final AtomicInteger counter = new AtomicInteger(1);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					session.dumpCommands(commands, includeHidden, true, counter);
				}
			};
			Protocol.invokeLater(runnable);
			try {
				while (counter.get() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				if (session.debug) {
					session.shell.getConsoleIO().outputException(e);
				}
			}
		}

		String[] commandNames = commands.keySet().toArray(new String[commands.keySet().size()]);
		Arrays.sort(commandNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		// store first levels of command groups
		List<String> topLevelGroups = new ArrayList<String>();
		for (String commandName : commandNames) {
			// Collects the distinct first words in sorted order; each becomes one index list.
			List<String> cmdGroupsList = Arrays.asList(commandName.split(" "));
			if (cmdGroupsList.size() > 0 && !topLevelGroups.contains(cmdGroupsList.get(0))) {
				topLevelGroups.add(cmdGroupsList.get(0));
			}
		}

		// write index for each first level of commands
		for (String topLevelGroup : topLevelGroups) {
			out.append("<ul>\n");
			dumpIndexForCommands(out, tocOut, commandNames, commands, topLevelGroup);
			out.append("</ul>\n");
		}

		// write the builtin commands
		out.append("\n<a name=\"builtin\"></a>\n");
		out.append("\n<h2 class=\"title\">builtin</h2>\n");

		for (String commandName : builtinCommandNames) {
			String cmdText = builtinCommands.get(commandName);
			if (cmdText != null && cmdText.length() > 0) {
				out.append(cmdText);
			}
		}

		// write the rest of commands
		for (String commandName : commandNames) {
			String cmdText = commands.get(commandName);
			if (cmdText != null && cmdText.length() > 0) {
				out.append(cmdText);
			}
		}

		// find place in the template and replace it with the new commands
		int idx = templateStr.indexOf("<XXXX>");
		if (idx == -1) {
			return "parsing html template failed";
		}
		// Only the first placeholder is replaced.
		templateStr.replace(idx, idx + "<XXXX>".length(), out.toString());
		// output commands.html
		File htmlFile = new File(dir, "commands.html");
		try {
			stringToFile(templateStr.toString(), htmlFile);
		} catch (IOException e) {
			return "writing " + htmlFile.getAbsolutePath() + " failed";
		}

		// find place in the toc template and replace it with the new toc topics
		idx = tocStr.indexOf("<!--<XXXX>-->");
		if (idx == -1) {
			return "parsing toc template failed";
		}
		tocStr.replace(idx, idx + "<!--<XXXX>-->".length(), tocOut.toString());

		// output toc.xml
		File tocFile = new File(dir, "toc.xml");
		try {
			stringToFile(tocStr.toString(), tocFile);
		} catch (IOException e) {
			return "writing " + tocFile.getAbsolutePath() + " failed";
		}

		// Returns null on success; each failure path returns a message instead.
		return null;
	}

	/*
	 * Writes index files and anchors (topics) for groups of commands and
	 * commands in the html format.
	 */
	private void dumpIndexForCommands(StringBuilder out, StringBuilder tocOut, String[] commandNames,
			Map<String, String> commands, String group) {

		Set<String> cmdGroups = new HashSet<String>();
		List<String> lastCommandGroupList = new ArrayList<String>();
		for (String commandName : commandNames) {
			String cmdText = commands.get(commandName);
			if (cmdText != null && cmdText.length() > 0) {
				List<String> cmdGroupsList = Arrays.asList(commandName.split(" "));
				// Only commands whose first word equals the requested top-level group are indexed
				// in this call.
				if (!cmdGroupsList.get(0).equals(group)) {
					continue;
				}
				// a previous command exists, so close the groups that this
				// command does not share with it
				if (lastCommandGroupList.size() != 0) {
					int remainder = 0;
					int i = 0;
					// find out where the command length differs from the
					// previous one
					for (String oldPart : lastCommandGroupList) {
						// Stays in bounds only because commandNames is sorted. A command whose
						// parts are all a prefix of the previous command's parts sorts before it,
						// so it never comes second here.
						String newPart = cmdGroupsList.get(i);
						if (!oldPart.equals(newPart)) {
							break;
						}
						i++;
					}

					// Example: previous "a b c", current "a d". One leading part is shared (i =
					// 1), so remainder = 3 - 1 - 1 = 1, and one level ("a b") is closed. A
					// previous "a b" followed by "a b c" gives 2 - 2 - 1 = -1, so nothing is
					// closed.
					remainder = lastCommandGroupList.size() - i - 1;
					// close off group
					for (int j = 0; j < remainder; j++) {
						out.append("</ul>\n");
						out.append("</li>\n");
						tocOut.append("</topic>\n");
					}
					// generate index for command group
					i = 0;
					int cmdLength = cmdGroupsList.size();
					// process from the root all the way to the leaf
					for (i = 0; i < cmdLength; i++) {
						String parentGroupName = makeCmdGroupString(cmdGroupsList.subList(0, i));
						if (parentGroupName.length() == 0) {
							continue;
						}
						String anchor = parentGroupName.replaceAll(" ", "_");
						if (!cmdGroups.contains(anchor)) {
							out.append("<li><a href=\"#" + anchor + "\">" + parentGroupName + "</a>\n");
							out.append("<ul>\n");
							tocOut.append("<topic href=\"html/commands.html#" + anchor + "\" label=\"" + parentGroupName
									+ "\">\n");
							cmdGroups.add(anchor);
						}
					}
					// generate index for commands in the formed command groups
					String anchor = commandName.replaceAll(" ", "_");
					out.append("<li><a href=\"#" + anchor + "\">" + commandName + "</a></li>\n");
					tocOut.append("<topic href=\"html/commands.html#" + anchor + "\" label=\"" + commandName
							+ "\"/>\n");
				} else {
					// first command of this group, nothing to close yet

					// find command group for this command
					int i = 0;
					int cmdLength = cmdGroupsList.size();
					// process from the root all the way to the leaf
					for (i = 0; i < cmdLength; i++) {
						String parentGroupName = makeCmdGroupString(cmdGroupsList.subList(0, i));
						if (parentGroupName.length() == 0) {
							continue;
						}
						String anchor = parentGroupName.replaceAll(" ", "_");
						if (!cmdGroups.contains(anchor)) {
							out.append("<li><a href=\"#" + anchor + "\">" + parentGroupName + "</a>\n");
							out.append("<ul>\n");
							tocOut.append("<topic href=\"html/commands.html#" + anchor + "\" label=\"" + parentGroupName
									+ "\">\n");
							cmdGroups.add(anchor);
						}
					}
					// generate index for commands in the formed command groups
					String anchor = commandName.replaceAll(" ", "_");
					out.append("<li><a href=\"#" + anchor + "\">" + commandName + "</a></li>\n");
					tocOut.append("<topic href=\"html/commands.html#" + anchor + "\" label=\"" + commandName
							+ "\"/>\n");
				}
				lastCommandGroupList.clear();
				lastCommandGroupList.addAll(cmdGroupsList);
			}
		}
		// close off group
		for (int j = 0; j < lastCommandGroupList.size() - 1; j++) {
			out.append("</ul>\n");
			out.append("</li>\n");
			tocOut.append("</topic>\n");
		}
	}

	/*
	 * Concatenates the command groups into one string with spaces as
	 * separators.
	 */
	private String makeCmdGroupString(List<String> cmdGroupList) {
		// ["a", "b"] gives "a b"; an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (String cmdGroupName : cmdGroupList) {
			sb.append(cmdGroupName);
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/*
	 * Dumps the contents of a string to a provided file.
	 */
	private void stringToFile(String text, File file) throws IOException {
		// Overwrites any existing file, using the platform default charset.
		BufferedWriter os = new BufferedWriter(new FileWriter(file, false));
		try {
			os.write(text);
			os.flush();
		} finally {
			os.close();
		}
	}

	private boolean loadTemplate(String file, StringBuilder templateStr) {
		URL template = getClass().getResource(file);
		if (template == null) {
			return false;
		}
		try {
			InputStream is = template.openStream();
			// Uses the platform default charset and turns every line ending into "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				templateStr.append(line + "\n");
			}
			reader.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
