package pelrolio.internal;

/**
 * Version simply holds information about the version and copyright
 * of the product.
 *
 */
public final class Version {

    /**
     * The <b>name</b> of this product.
     *
     * @return the name
     */
    public static String getName() {
        return "PelroLio";
    }

    /**
     * The <b>version</b> of this product.
     *
     * @return the version
     */
    private static String getVersion() {
        // Kept private; callers get the version only through the composed strings below.
        return "4.13.0";
    }

    /**
     * The <b>copyright</b> information of this product.
     *
     * @return the copyright information
     */
    private static String getCopyright() {
        return "Copyright (c) 2013 - 2016 Example Corp.";
    }

    /**
     * Returns the short version information which is the name and version
     * of the product.
     *
     * @return the short version string of the product
     * @see {@link #getName()}, {@link #getVersion()}
     */
    public static String getShortVersion() {
        // For example, "PelroLio, version 4.13.0".
        final StringBuilder b = new StringBuilder(getName());
        b.append(", version ");
        b.append(getVersion());
        return b.toString();
    }

    /**
     * Returns the long version information which is the {@link Version#getShortVersion() short version}
     * followed by a line separator and the {@link #getCopyright() copyright notice}.
     *
     * @return the long version string of the product
     * @see {@link #getShortVersion()}, {@link #getCopyright()}
     */
    public static String getLongVersion() {
        final StringBuilder b = new StringBuilder(getShortVersion());
        // Uses "\n" rather than the platform line separator, and the result also ends with "\n",
        // so callers printing it need not add one.
        b.append("\n");
        b.append(getCopyright());
        b.append("\n");
        return b.toString();
    }
}
