// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche;

import java.lang.reflect.Parameter;

/**
 * One parameter of a command: its Java name (the build keeps it with -parameters), its
 * {@link Param} label and description.
 */
public class ShellCommandParamSpec {
    private final String name;
    private final String label;
    private final String description;

    public ShellCommandParamSpec(Parameter parameter) {
        Param param = parameter.getAnnotation(Param.class);
        this.name = parameter.getName();
        this.label = param != null && !param.name().isEmpty() ? param.name() : null;
        this.description = param != null ? param.description() : "";
    }

    public String getName() {
        return name;
    }

    /** The {@link Param} name, or null when none is given. */
    public String getLabel() {
        return label;
    }

    /** Never null. */
    public String getDescription() {
        return description;
    }
}
