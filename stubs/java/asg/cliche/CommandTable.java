// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The commands of a shell, found on handler objects by their {@link Command} annotation.
 */
public class CommandTable {
    private final List<ShellCommand> commands = new ArrayList<ShellCommand>();
    private final DashJoinedNamer namer;

    public CommandTable(DashJoinedNamer namer) {
        this.namer = namer;
    }

    public void addCommand(ShellCommand command) {
        commands.add(command);
    }

    /** Adds a command for each public method of the handler annotated with {@link Command}. */
    void addHandler(Object handler, String prefix) {
        for (Method method : handler.getClass().getMethods()) {
            Command annotation = method.getAnnotation(Command.class);
            if (annotation != null) {
                String name = annotation.name().isEmpty() ? namer.nameCommand(method) : annotation.name();
                addCommand(new ShellCommand(handler, method, prefix, name));
            }
        }
    }

    /**
     * Tells if a command of that full name (prefix and name) takes that many arguments; a dynamic
     * command takes any number.
     */
    public boolean doesCommandExist(String fullName, int argCount) {
        for (ShellCommand command : commandsByName(fullName)) {
            if (command instanceof DynamicShellCommand || command.takes(argCount, false)
                || command.takes(argCount, true)) {
                return true;
            }
        }
        return false;
    }

    public List<ShellCommand> getCommandTable() {
        return commands;
    }

    /** The commands of that full name (prefix and name), every variant. */
    public List<ShellCommand> commandsByName(String fullName) {
        List<ShellCommand> found = new ArrayList<ShellCommand>();
        for (ShellCommand command : commands) {
            if (fullName.equals(command.getPrefix() + command.getName())) {
                found.add(command);
            }
        }
        return found;
    }

    /**
     * Finds the variant that the word (name or abbreviation) and the argument count select: a
     * fixed count wins over varargs. Dynamic commands are never selected by name.
     *
     * @return the command, or null if no command has that name
     * @throws CLIException if commands have that name but none takes that many arguments
     */
    ShellCommand lookup(String word, int argCount) throws CLIException {
        boolean named = false;
        ShellCommand varArgs = null;
        for (ShellCommand command : commands) {
            if (command instanceof DynamicShellCommand || !command.isNamed(word)) {
                continue;
            }
            named = true;
            if (command.takes(argCount, false)) {
                return command;
            }
            if (varArgs == null && command.takes(argCount, true)) {
                varArgs = command;
            }
        }
        if (named && varArgs == null) {
            throw new CLIException("Command '" + word + "' does not take " + argCount + " argument(s). Type \"help "
                + word + "\" for its usage.");
        }
        return varArgs;
    }

    /** The command that runs lines whose first word names no command, or null. */
    DynamicShellCommand getDynamicCommand() {
        for (ShellCommand command : commands) {
            if (command instanceof DynamicShellCommand) {
                return (DynamicShellCommand)command;
            }
        }
        return null;
    }
}
