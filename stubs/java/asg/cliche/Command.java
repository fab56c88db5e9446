// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public handler method as a shell command. The flags are strings: "true" or "false" for
 * {@link #showInHelp()} and {@link #externalHelp()}, an option text for {@link #helpOption()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    /** The command name; empty to let the namer derive it from the method name. */
    String name() default "";

    String description() default "";

    /** A short name; empty or "none" for none. */
    String abbrev() default "";

    String shortDescription() default "";

    String showInHelp() default "true";

    /** "true" if the help comes from running the command with {@link #helpOption()}. */
    String externalHelp() default "false";

    String helpOption() default "";
}
