package pelrolio.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of function used at mulitple places of the code.
 */
public final class Utils {

    /** Trivilie cache for the Windows Host test. */
    private static volatile Boolean isWindowsHost = null;
    
    /**
     * Checks, if the current Host uses Windows as its underlying OS.
     *
     * @return true, if the current Host uses Windows.
     */
    public static boolean isWindowsHost()
    {
        // Cached in a volatile field. Two threads may both compute it on first use, but always to
        // the same value.
        if (isWindowsHost == null) {
            // A missing os.name yields the empty string, so the answer is false.
            if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
                isWindowsHost = Boolean.TRUE;
            } else {
                isWindowsHost = Boolean.FALSE;
            }
        }
        return isWindowsHost;
    }

    /** Trivilie cache for the Linux Host test. */
    private static volatile Boolean isLinuxHost = null;

    /**
     * Checks, if the current Host uses Linux as its underlying OS.
     *
     * @return true, if the current Host uses Linux.
     */
    public static boolean isLinuxHost()
    {
        if (isLinuxHost == null) {
            if (System.getProperty("os.name", "").toLowerCase().startsWith("linux")) {
                isLinuxHost = Boolean.TRUE;
            } else {
                isLinuxHost = Boolean.FALSE;
            }
        }
        return isLinuxHost;
    }

    /**
     * @return
     * the temp file location
     */
    public static File getTempDir() {
        
        File tempDir = null;
        
        String os = System.getProperty("os.name");
        // Computed directly, not through the cached isWindowsHost.
        final boolean isWindows = (os != null && os.toLowerCase().startsWith("windows"));

        List<String> variables = new ArrayList<String>();
        if (!isWindows) {
            // Unix hosts check TMPDIR first.
            variables.add("TMPDIR");
        }
        
        // some additional possibliites; just in case we are on a weird host:
        variables.add("TMP");
        variables.add("TEMP");
        variables.add("TEMPDIR");
        
        String value = null;

        // The first variable with a non-blank value wins, checked in the order TMPDIR (not on
        // Windows), TMP, TEMP, TEMPDIR. If none has one, value keeps the last one read, which may
        // be blank, hence the check below.
        for (String variable : variables) {
            value = System.getenv(variable);
            if (value != null && !"".equals(value.trim())) {
                break;
            }
        }

        if (value == null || value.trim().length() == 0) {
            if (isWindows) {
                value = System.getenv("LOCALAPPDATA");
                if (value == null || value.trim().length() == 0) {
                    String hd = System.getenv("HOMEDRIVE");
                    String hp = System.getenv("HOMEPATH");
                    if (hd != null && hd.trim().length() != 0 && hp != null && hp.trim().length() != 0) {
                        value = hd + hp;
                    }
                }
                
                if (value == null || value.trim().length() == 0) {
                    value = System.getenv("SystemRoot") + "\\Temp";
                }
            } else {
                value = "/tmp";
            }
        }

        tempDir = new File(value);
        // Only an existing path that is not a writable directory falls back to user.home. A path
        // that does not exist is returned unchanged.
        if (tempDir.exists()) {
            if (!tempDir.isDirectory() || !tempDir.canWrite()) {
                tempDir = new File(System.getProperty("user.home")); // Give up, let's just use the user's home dir.
            }
        }

        return tempDir;
    }

    /**
     * Convenience method; determines the root of the WR installation.
     *
     * @return
     * The WIND_HOME directory of the WR install that contains this class.
     */
    public static String determineWindHome () {
        return determineWindHome(false);
    }

    /**
     * Convenience method; determines the root of the WR installation.
     *
     * @param useExecLocationOnly
     * Search only in the exec location?
     *
     * @return
     * The WIND_HOME directory of the WR installation that contains this class.
     */
    public static String determineWindHome (boolean useExecLocationOnly) {
        String windHome = null;
        
        if (!useExecLocationOnly) {
            // Check if WIND_HOME has been defined.
            // If not, use the location of this file...
            windHome = System.getenv("WIND_HOME");
        }

        // An empty WIND_HOME counts as unset.
        if ((windHome == null) || (windHome.length() == 0)) {
            CodeSource source = Utils.class.getProtectionDomain().getCodeSource();
            if (source != null) {
                try {
                    URL location = source.getLocation();
                    String file = URLDecoder.decode(location.getPath().replace("+", "%2B"), "UTF-8"); // <- jar path...
                    File candidate = new File(file);
                    // Walks up from the code location until a directory holds a workbench-4 entry.
                    // For a jar at /a/b/tool.jar it tests tool.jar, b, a and the root in turn. If
                    // none matches, null is returned.
                    while (!new File(candidate, "workbench-4").exists()) {
                        candidate = candidate.getParentFile();
                        if (candidate == null) {
                            break; // Not found
                        }
                    }
                    if(candidate != null) {
                        windHome = candidate.getAbsolutePath();
                    }
                } catch (IOException ioex) {
                    // Ignore
                }
            }
        }

        return windHome;
    }

}
