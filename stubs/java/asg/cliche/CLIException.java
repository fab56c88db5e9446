// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

/**
 * A command line that could not be run: no such command variant, a wrong argument, or a command
 * that threw.
 */
public class CLIException extends Exception {
    private static final long serialVersionUID = 1L;

    public CLIException(String message) {
        super(message);
    }

    public CLIException(String message, Throwable cause) {
        super(message, cause);
    }
}
