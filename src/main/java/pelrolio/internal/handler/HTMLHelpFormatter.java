package pelrolio.internal.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * This formatter is used to write HTML documents which describe
 * commands.
 *
 */
public class HTMLHelpFormatter {

	/**
	 * With -1, split only breaks at a literal backslash-n and never wraps by width.
	 */
	private int maxFormatLength = -1;


	public String format(CommandDescription cmd) {
		StringBuilder out = new StringBuilder();

		// fCommand must be non-null; it is used for both the anchor and the title.
		String cmdString = cmd.fCommand;

		// command anchor
		String anchor = cmdString.replaceAll(" ", "_");
		// For example, "initfunc svcSetLibrary" gives the anchor "initfunc_svcSetLibrary".
		out.append("<a name=\"" + anchor + "\"></a>");

		// write breadcrumb with links to index and group section
		out.append("<div class=\"breadcrumb\">");
		out.append("<a href=\"#index\">Index</a>\n");
		out.append("<a href=\"#builtin\">builtin</a>\n");
		out.append("</div>");
		
		// command name, i.e. 'initfunc svcSetLibrary'
		out.append("\n<h2 class=\"title\">" + cmdString + "</h2>\n");

		String paramUsage = cmd.fParameters;
		// fParameters must be non-null, because escaping calls replaceAll on it.
		paramUsage = trimHTMLStrings(paramUsage);

		out.append("<p><code>");
		out.append(cmdString);
		out.append(" ");
		out.append(paramUsage);
		out.append("</code></p>\n");

		if (hasValue(cmd.fAbbrev)) {
			String abbrev = trimHTMLStrings(cmd.fAbbrev);

			out.append("<p>");
			out.append(abbrev.trim());
			out.append(" ");
			out.append(paramUsage);
			out.append("</p>\n");
		}

		out.append("\n<h3>Description:</h3>\n");
		if (hasValue(cmd.fDescription)) {
			String desc = trimHTMLStrings(cmd.fDescription);
			// The description breaks at the two characters backslash and n, whereas purpose and
			// examples break at real newlines.
			String[] lines = split(formatDescriptionForLongHelp(desc).trim(), maxFormatLength);

			out.append("<p>");
			for (String line : lines) {
				out.append("    ");
				out.append(line);
				out.append("<br />");
			}
			out.append("</p>\n");
		}

		if (hasValue(cmd.fPurpose)) {
			String purpose = trimHTMLStrings(cmd.fPurpose);
			String[] lines = purpose.split("\\n");

			out.append("<p>");
			for (String line : lines) {
				out.append("    ");
				out.append(line.trim());
				out.append("<br />");
			}
			out.append("</p>\n");
		}

		if (!cmd.fParameterDescriptions.isEmpty()) {
			out.append("\n<h3>Parameters:</h3>\n");
			appendDescriptionList(out, cmd.fParameterDescriptions);
		}

		if (hasValue(cmd.fExamples)) {
			out.append("\n<h3>Examples:</h3>\n");
			String examples = trimHTMLStrings(cmd.fExamples);
			String[] lines = examples.split("\\n");

			out.append("<p>");
			for (String line : lines) {
				out.append("    ");
				out.append(line.trim());
				out.append("<br />");
			}
			out.append("</p>\n");
		}

		return out.toString();
	}


	private String trimHTMLStrings(String in) {
		in = in.replaceAll("&", "&amp;");
		in = in.replaceAll("<", "&lt;");
		in = in.replaceAll(">", "&gt;");
		return in;
	}

	private boolean hasValue(String str) {
		return (str != null && str.length() > 0);
	}

	private void appendDescriptionList(StringBuilder out, List<String[]> items)
	{
		// Each item needs at least a label and a description; an empty description writes no dd
		// element.
		for (String[] item : items) {
			out.append("<dl><dt><code>");
			String label = trimHTMLStrings(item[0]);
			out.append(label);
			out.append("</code>");
			out.append("</dt>\n");

			String description = item[1];
			if (description.length() > 0) {
				description = trimHTMLStrings(description);
				String[] lines = split(description.trim(), maxFormatLength);

				out.append("<dd><p>");
				for (String line : lines) {
					out.append("        ");
					out.append(line);
					out.append("<br />");
				}
				out.append("</p></dd>\n");
			}
			out.append("</dl>\n");
		}
	}

	private String formatDescriptionForLongHelp(String desc) {
        // Capitalize first letter and add
        // a period at the end.

		String newDesc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		// For example, "runs the build" becomes "Runs the build."; the input must be non-empty,
		// which hasValue ensures for the caller.
		if (newDesc.charAt(newDesc.length() - 1) != '.') {
			newDesc = newDesc + ".";
		}

		return newDesc;
    }

	/**
	 * Splits the input <code>String</code> at the escaped newlines
	 * <code>\n</code>. If
	 * <code>maxLength</code> is different to <code>-1</code> an
	 * additional automatic split occurs at whitespaces to ensure that
	 * the maximum line length does not exceed <code>maxLength</code>.
	 *
	 * @param text
	 *          the text to be split
	 * @param maxLength
	 *          the maximum line length, if exceeding <code>maxLength</code>
	 *          <code>text</code> will be automatically split at whitespace
	 *          positions
	 * @return the array of split <code>text</code>
	 */
	private String[] split(String text, int maxLength) {
		assert text != null;

		// split at newlines
		String[] lines = text.split("\\\\n");

		if (maxLength == -1) {
			return lines;
		}

		// split at whitespaces if maxLength is set
		List<String> result = new ArrayList<String>();

		for (String textLine : lines) {

			if (textLine.length() <= maxLength) {
				result.add(textLine);
			} else {
				// Splits on single whitespace characters, so a word longer than maxLength stays on
				// a line of its own.
				String[] words = textLine.split("\\s");

				for (int i = 0; ;) {
					StringBuilder line = new StringBuilder();

					do {
						if (line.length() > 0) {
							line.append(" ");
						}

						line.append(words[i++]);
					} while (i != words.length && line.length() + words[i].length() + 1 <= maxLength);

					result.add(line.toString());

					if (i >= words.length) {
						break;
					}
				}
			}
		}

		// convert result to String[]
		return result.toArray(new String[result.size()]);
	}
}
