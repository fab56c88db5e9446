// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.reflect.Method;

/**
 * Derives a command name from a method name by splitting it at its capital letters and joining
 * the words with dashes: {@code dumpCommands} becomes {@code dump-commands}.
 */
public class DashJoinedNamer {
    private final boolean lowerCase;

    /**
     * @param lowerCase true to put the words in lower case
     */
    public DashJoinedNamer(boolean lowerCase) {
        this.lowerCase = lowerCase;
    }

    public String nameCommand(Method method) {
        StringBuilder b = new StringBuilder();
        for (char c : method.getName().toCharArray()) {
            if (Character.isUpperCase(c) && b.length() > 0) {
                b.append('-');
            }
            b.append(lowerCase ? Character.toLowerCase(c) : c);
        }
        return b.toString();
    }
}
