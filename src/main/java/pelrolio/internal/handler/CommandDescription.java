/*
 * Mutable holder for one command's help text, filled field by field through the setters or all at
 * once from a map keyed by the KEY_ constants. The fields are package-visible, so formatters in
 * this package such as HTMLHelpFormatter read them directly.
 */
package pelrolio.internal.handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provide structured access to a command description.
 */
public final class CommandDescription {

    public static final String KEY_COMMAND_NAME = "command-name";
    public static final String KEY_ABBREVIATION = "abbreviation";
    public static final String KEY_PARAMETER_USAGE = "parameter-usage";
    public static final String KEY_PARAMETER_DESCRIPTION = "parameter-description";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PURPOSE = "purpose";
    public static final String KEY_EXAMPLES = "examples";

    String fCommand;
    String fAbbrev;
    String fParameters;
    String fDescription;
    String fPurpose;
    String fExamples;
    /**
     * Starts as an empty list so readers can call isEmpty without a null check before any
     * descriptions are set.
     */
    List<String[]> fParameterDescriptions = Collections.emptyList();

    public void setCommand(String command) {
        this.fCommand = command;
    }

    public void setAbbreviation(String abbrev) {
        this.fAbbrev = abbrev;
    }

    public void setParameters(String cmdParams) {
        this.fParameters = cmdParams;
    }

    public void setDescription(String desc) {
        this.fDescription = desc;
    }

    public void setParameterDescriptions(List<String[]> paramDesc) {
        // Stores an unmodifiable view, so callers of this class cannot change the list through it,
        // but later changes to the passed list still show through.
        this.fParameterDescriptions = Collections.unmodifiableList(paramDesc);
    }

    public void setPurpose(String purpose) {
        this.fPurpose = purpose;
    }

    public void setExamples(String examples) {
        this.fExamples = examples;
    }

    public void setValues(Map<?, ?> values) {
        // A missing key yields a null field, and a non-string value is stored as its toString()
        // text.
        setCommand(toString(values.get(KEY_COMMAND_NAME)));
        setAbbreviation(toString(values.get(KEY_ABBREVIATION)));
        setParameters(toString(values.get(KEY_PARAMETER_USAGE)));
        setDescription(toString(values.get(KEY_DESCRIPTION)));
        setPurpose(toString(values.get(KEY_PURPOSE)));
        setExamples(toString(values.get(KEY_EXAMPLES)));

        setParameterDescriptions(HelpFormatter.checkList(values.get(KEY_PARAMETER_DESCRIPTION)));
    }

    private String toString(Object object) {
        return object == null ? null : object.toString();
    }
}
