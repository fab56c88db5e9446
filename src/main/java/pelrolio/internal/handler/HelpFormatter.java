/*
 * Builds plain-text help in one growing buffer, laid out either as a single command's usage,
 * description, parameters and examples, or as a list of name/description pairs. format(Map) picks
 * the layout from the map's keys and fills a CommandDescription or CommandListDescription before
 * rendering it. Every append goes to the same buffer, and column alignment comes from what is
 * already written on the current line, so calls must run in output order. Wrapping uses a width
 * given directly or taken from the terminal, and toString returns everything appended so far.
 */
package pelrolio.internal.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pelrolio.internal.session.Session;

public class HelpFormatter {
    
    /**
     * Holds the optional heading text and the name/description pairs that
     * format(CommandListDescription) prints; the outer class reads its fields directly.
     */
    public static final class CommandListDescription {
        
        private String fDescription;
        private String fPurpose;
        /**
         * Starts as an empty list, so a description whose commands were never set prints no
         * entries.
         */
        private List<String[]> fCommands = Collections.emptyList();
        
        public void setDescription(String desc) {
            fDescription = desc;
        }
        
        public void setPurpose(String purpose) {
            this.fPurpose = purpose;
        }
        
        /**
         * The list is wrapped in a read-only view rather than copied, so later changes to the
         * caller's list still show.
         */
        public void setCommands(List<String[]> commands) {
            this.fCommands = Collections.unmodifiableList(commands);
        }
        
        /**
         * Only the command list comes from the map; format(Map) sets description and purpose
         * separately.
         */
        public void setValues(Map<?,?> values) {
            setCommands(checkList(values.get(KEY_COMMAND_LIST)));
        }
        
    }
    
    /**
     * Turns each entry that is a two-element list or array into a {name, description} pair; e.g.
     * [["-f","force"], ["x"], [null,"y"]] yields only {"-f","force"}, since other sizes and null
     * names are dropped. A null description is kept and later prints nothing. Anything that is not
     * a List gives an empty list.
     */
    static List<String[]> checkList(Object list) {
        if(list instanceof List) {
            List<String[]> result = new ArrayList<String[]>();
            for(Object obj: (List<?>)list) {
                if(obj instanceof List) {
                    // Nested lists become arrays so both shapes go through the same check.
                    obj = ((List<?>)obj).toArray();
                }
                if(obj instanceof Object[]) {
                    Object[] array = (Object[])obj;
                    if(array.length == 2 && array[0] != null) {
                        result.add(new String[] { toString(array[0]), toString(array[1]) });
                    }
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    private static String toString(Object object) {
        return object == null? null : object.toString();
    }
    
    /**
     * Map key that makes format(Map) choose the list layout, and under which setValues finds the
     * pairs.
     */
    private static final String KEY_COMMAND_LIST = "command-list";

    /**
     * Accumulates all output; every format and append call adds to it and nothing clears it.
     */
    private final StringBuilder fBuffer;
    /**
     * Maximum line length for appendWrapped; a negative value turns wrapping off.
     */
    private final int fWidth;

    public HelpFormatter(int width) {
        this.fWidth = width;
        this.fBuffer = new StringBuilder();
    }

    public HelpFormatter(Session session) {
        this(getWidth(session));
    }
    
    /**
     * Uses the terminal width minus one, e.g. 120 columns gives 119; a result under 20 (a
     * 15-column terminal gives 14) falls back to 79.
     */
    private static int getWidth(Session session) {
        int width = session.shell.getConsoleIO().getReader().getTerminal().getWidth() - 1;
        if(width < 20) {
            width = 79;
        }
        return width;
    }
    
    public HelpFormatter format(CommandDescription cmd) {
        append("Command:").appendNL();
        // When an abbreviation exists it gets its own usage line before the full command name.
        if(hasValue(cmd.fAbbrev)) {
            appendIndent().append(cmd.fAbbrev).append(' ').appendWrapped(cmd.fParameters, 4).appendNL();
        }
        // Parameters wrap with 4 extra spaces, so continuation lines start 4 columns right of
        // where the parameters began.
        appendIndent().append(cmd.fCommand).append(' ').appendWrapped(cmd.fParameters, 4).appendNL();
        appendNL();
        append("Description:").appendNL();
        appendIndent().appendWrapped(formatDescriptionForLongHelp(cmd.fDescription), 0).appendNL();
        if(hasValue(cmd.fPurpose)) {
            String purpose = cmd.fPurpose;
            // Each source line of the purpose is trimmed and indented separately, so multi-line
            // text keeps its breaks at the 4-space indent.
            String[] sepPurposeLines = purpose.split("\\n");
            for(String sepPurpose: sepPurposeLines) {
                appendIndent().appendWrapped(sepPurpose.trim(), 0).appendNL();
            }
        }
        if(!cmd.fParameterDescriptions.isEmpty()) {
            appendNL();
            append("Parameters:").appendNL();
            // The list starts after the 4-space indent, and appendDescriptionList pads later
            // entries to that same column.
            appendIndent().appendDescriptionList(cmd.fParameterDescriptions);
        }
        if(hasValue(cmd.fExamples)) {
            appendNL();
            append("Examples:").appendNL();
            String examples = cmd.fExamples;
            String[] sepExamples = examples.split("\\n");
            for(String example: sepExamples) {
                appendIndent().appendWrapped(example.trim(), 0).appendNL();
            }
        }
        return this;
    }
    
    public HelpFormatter format(CommandListDescription desc) {
        boolean appendNl = false;
        if(hasValue(desc.fDescription))  {
            appendWrapped(formatDescriptionForLongHelp(desc.fDescription), 0);
            appendNL();
            appendNl = true;
        }
        if(hasValue(desc.fPurpose)) {
            // Unlike the description, the purpose is printed as given, without capitalisation or a
            // final period.
            appendWrapped(desc.fPurpose, 0);
            appendNL();
            appendNl = true;
        }
        // One blank line separates the heading text from the list, only when some heading text was
        // written.
        if(appendNl) {
            appendNL();
        }
        
        appendDescriptionList(desc.fCommands);
        return this;
    }
    
    public void format(Map<?,?> result) {
        // A single-command result takes precedence; a map with neither key appends nothing.
        if(result.containsKey("command-name")) {
            CommandDescription cmd = new CommandDescription();
            cmd.setValues(result);
            format(cmd);
        } else if(result.containsKey(KEY_COMMAND_LIST)) {
            CommandListDescription cmd = new CommandListDescription();
            cmd.setValues(result); 
            if(result.containsKey("description")) {
                // These casts require the values to be strings.
                cmd.setDescription((String)result.get("description"));
            }
            if(result.containsKey("purpose")) {
                cmd.setPurpose((String)result.get("purpose"));
            }
            format(cmd);
        }
    }
    
    @Override
    public String toString() {
        return fBuffer.toString();
    }
    
    private int length(String str) {
        return str == null ? 0 : str.length();
    }
    
    private boolean hasValue(String str) {
        return str != null && str.length() > 0;
    }
    
    /**
     * Names are padded to the longest name plus two so the colons line up; e.g. names "a" and
     * "abc" give maxLength 3, so "a" gets 4 spaces and "abc" 2. The first entry continues at the
     * current column; later ones are padded to that column because each entry ends with a line
     * break.
     */
    private void appendDescriptionList(List<String[]> items) {
        int maxLength = 0;
        for(String[] item: items) {
            maxLength = Math.max(maxLength, length(item[0]));
        }
        int currentIndent = getCurrentIndent();
        boolean isFirst = true;
        for(String[] item: items) {
            if(!isFirst) {
                pad(currentIndent);
            }
            append(item[0])
                .pad(maxLength - length(item[0]) + 2)
                .append(": ")
                .appendWrapped(item[1], 0)
                .appendNL();
            isFirst = false;
        }
    }
    
    // number of characters written since the last line break
    private int getCurrentIndent() {
        int currentIndent = 0;
        // Scans backwards from the end, so the cost grows with the length of the current line.
        for(int i = fBuffer.length() -1; i >= 0 && fBuffer.charAt(i) != '\n'; i--) {
            currentIndent++;
        }
        return currentIndent;
    }
    
    public HelpFormatter appendNL() {
        fBuffer.append('\n');
        return this;
    }
    
    private HelpFormatter appendIndent() {
        fBuffer.append("    ");
        return this;
    }
    
    public HelpFormatter append(String str) {
        if(str != null) {
            fBuffer.append(str);
        }
        return this;
    }
    
    private HelpFormatter append(char c) {
        fBuffer.append(c);
        return this;
    }
    
    /**
     * Zero or negative widths append nothing.
     */
    private HelpFormatter pad(int width) {
        while(--width >= 0) {
            fBuffer.append(' ');
        }
        return this;
    }
    
    // word-wraps the text to the formatter width, indenting continuation lines
    public HelpFormatter appendWrapped(String str, int additionalIndent) {
        // Null and empty text append nothing.
        if(!hasValue(str)) {
            return this;
        }
        final int currentIndent = getCurrentIndent();
        int remaining = fWidth - currentIndent;
        // Text that fits, or any text when wrapping is off, is appended verbatim, embedded line
        // breaks included.
        if(fWidth < 0 || str.length() <= remaining)  {
            fBuffer.append(str);
        } else {
            boolean isFirstLine = true;
            boolean isFirst = true;
            // Continuation lines start at currentIndent + additionalIndent and get that much less
            // room; the first line's budget in remaining does not subtract additionalIndent.
            int lineWidth = fWidth - currentIndent - additionalIndent;
            for(String line: str.split("\n")) {
                if(!isFirstLine) {
                    // an explicit line break starts a continuation line
                    appendNL().pad(currentIndent + additionalIndent);
                    isFirst = true;
                }
                for(String word: line.split("\\s")) {
                    final int wordlen = word.length();
                    // A word moves to a new line only if something is already on this line and the
                    // word no longer fits with its leading space; e.g. with remaining 5 a 5-letter
                    // word wraps (it needs 6), leaving lineWidth - 5. A word longer than a whole
                    // line is written unbroken.
                    if(remaining < lineWidth && remaining <= wordlen) {
                        appendNL().pad(currentIndent + additionalIndent).append(word);
                        remaining = lineWidth - wordlen;
                    } else {
                        if(!isFirst) {
                            append(' ');
                            remaining--;
                        }
                        append(word);
                        remaining -= wordlen;
                    }
                    isFirst = false;
                }
                isFirstLine = false;
                // Each explicit line after the first starts on a fresh continuation line, so the
                // full line width is available again.
                remaining = lineWidth;
            }
        }
        return this;
    }
    
    /**
     * Capitalises the first character and ensures a final period; e.g. "list files" becomes "List
     * files.", while "Done." is unchanged.
     */
    private String formatDescriptionForLongHelp(String desc) {
        String newDesc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
        if(newDesc.charAt(newDesc.length() - 1) != '.') {
            newDesc += '.';
        }
        return newDesc;
    }
    
}
