// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.reflect.Method;

/**
 * A command added at run time rather than found by its annotation. The shell hands it every line
 * whose first word names no other command, calling its method with that word and an Object[] of
 * the other words.
 */
public class DynamicShellCommand extends ShellCommand {
    private final String purpose;

    public DynamicShellCommand(Object handler, Method method, String prefix, String name, String purpose) {
        super(handler, method, prefix, name);
        this.purpose = purpose;
    }

    public String getPurpose() {
        return purpose;
    }

    /** A hidden command is left out of the help and the command groups. */
    public void setHide(boolean hide) {
        hidden = hide;
    }
}
