// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * A command of the shell: a handler method with the settings of its {@link Command} annotation.
 */
public class ShellCommand {
    private final Object handler;
    private final Method method;
    private final String prefix;
    private final String name;
    private final Command annotation;
    private final ShellCommandParamSpec[] paramSpecs;
    boolean hidden = false;

    public ShellCommand(Object handler, Method method, String prefix, String name) {
        this.handler = handler;
        this.method = method;
        this.prefix = prefix != null ? prefix : "";
        this.name = name;
        this.annotation = method.getAnnotation(Command.class);
        Parameter[] parameters = method.getParameters();
        paramSpecs = new ShellCommandParamSpec[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            paramSpecs[i] = new ShellCommandParamSpec(parameters[i]);
        }
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The abbreviation, or null when the command has none ("" or "none"). */
    public String getAbbreviation() {
        String abbrev = annotation != null ? annotation.abbrev() : "";
        return abbrev.isEmpty() || "none".equals(abbrev) ? null : abbrev;
    }

    /** The description; the name when none is given, so it is never empty. */
    public String getDescription() {
        return annotation != null && !annotation.description().isEmpty() ? annotation.description() : name;
    }

    /** The short description, or null when none is given. */
    public String getShortDescription() {
        return annotation != null && !annotation.shortDescription().isEmpty() ? annotation.shortDescription() : null;
    }

    public boolean showInHelp() {
        return !hidden && (annotation == null || Boolean.parseBoolean(annotation.showInHelp()));
    }

    public boolean showInGroup() {
        return !hidden;
    }

    public boolean externalHelp() {
        return annotation != null && Boolean.parseBoolean(annotation.externalHelp());
    }

    public String helpOption() {
        return annotation != null ? annotation.helpOption() : "";
    }

    public Method getMethod() {
        return method;
    }

    public ShellCommandParamSpec[] getParamSpecs() {
        return paramSpecs;
    }

    Object getHandler() {
        return handler;
    }

    /** True if the given word is the command's name or abbreviation. */
    boolean isNamed(String word) {
        String abbrev = getAbbreviation();
        return word.equals(prefix + name) || (abbrev != null && word.equals(prefix + abbrev));
    }

    /** True if the command takes that many arguments; a varargs one takes its fixed ones and more. */
    boolean takes(int count, boolean varArgs) {
        int fixed = method.getParameterCount() - (method.isVarArgs() ? 1 : 0);
        return method.isVarArgs() == varArgs && (varArgs ? count >= fixed : count == fixed);
    }

    /**
     * Converts the words to the parameter types: String, boolean ("true" or "false") and a last
     * String... parameter.
     */
    Object[] convertArgs(List<String> args) throws CLIException {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int fixed = method.isVarArgs() ? types.length - 1 : types.length;
        for (int i = 0; i < fixed; i++) {
            values[i] = convert(args.get(i), types[i], paramSpecs[i]);
        }
        if (method.isVarArgs()) {
            Class<?> type = types[fixed].getComponentType();
            Object rest = Array.newInstance(type, args.size() - fixed);
            for (int i = fixed; i < args.size(); i++) {
                Array.set(rest, i - fixed, convert(args.get(i), type, paramSpecs[fixed]));
            }
            values[fixed] = rest;
        }
        return values;
    }

    private Object convert(String arg, Class<?> type, ShellCommandParamSpec spec) throws CLIException {
        if (type == boolean.class || type == Boolean.class) {
            if ("true".equals(arg) || "false".equals(arg)) {
                return Boolean.valueOf(arg);
            }
            String label = spec.getLabel() != null ? spec.getLabel() : spec.getName();
            throw new CLIException("Invalid value '" + arg + "' for " + label + ": expected true or false.");
        }
        return arg;
    }
}
