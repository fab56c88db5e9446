package pelrolio.utils;

import asg.cliche.ConsoleIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * This class is responsible for the collection and ZIP-ing of setup logs, installation logs and setup snapshots.
 *
 */
public class LogCollector {

    /** The target output file. */
    private File fOutputFile = null;

    /** The actual output stream. */
    private ZipOutputStream fOutputStream = null;

    /** List of additional files to include in the ZIP file. */
    private List<File> fZipFileList = null;

    /** List of namens already used in the ZIP file. */
    private List<String> fNameList = null;

    /** Counter to avoid duplicate names in the ZIP file. */
    private int fUnifierValue = 0;

    /** The installer log file pattern. */
    private static final Pattern INSTALLER_PATTERN = Pattern.compile("[0-9]*.log");

    /** The installer install snapshot filename pattern. */
    private static final Pattern INSTALLER_INSTALL_SNAPSHOTS = Pattern.compile("WRInstallSnapshot-[0-9]{8}-[0-9]{6}.xml.gz");

    /** The date format utilized for the install snapshot file name. */
    private static final DateFormat INSTALL_SNAPSHOT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Custom FileNameFilter to match release file names.
     */
    private static class ReleaseFilenameFilter implements FilenameFilter {
        /** default constructor */
        public ReleaseFilenameFilter () {
        }

        /** Inspects the name. A match will be returned, if it is in the list of known /etc file names. */
        @Override
        public boolean accept (File dir, String name) {
            // Exact, case-sensitive match against the names below. Only entries directly in the
            // listed directory are tested.
            if (etcFilesList.contains(name)) {
                return true;
            }
            return false;
        }

        /** Hard-coded list of release and hosts file names. */
        private static String[] etcFiles = {
            "fedora-release",
            "redhat-release",
            "SuSE-release",
            "lsb-release",
            "release",
            "hosts"
        };
        /** Save the filenames in a list. */
        private static List<String> etcFilesList = new ArrayList<String>(Arrays.asList(etcFiles));
    }

    /**
     * Constructor
     *
     * @param outputFile
     * The output file.
     */
    public LogCollector(File outputFile) {
        fOutputFile = outputFile;
    }

    /** Generate the ZIP file; false when it failed (the error is reported). */
    public boolean run(final ConsoleIO consoleIO) {
        File tmpFile = null;
        File networkConfigLog = null;
        try {
            /* Initialize the name list and counter. */
            fNameList = new ArrayList<String>();
            // Names and counter restart on each run, but fZipFileList is not cleared, so files
            // queued with addFile or addAllFiles before run are written too.
            fUnifierValue = 0;

            /* Create a temp file. */
            tmpFile = File.createTempFile("collectLogFiles", null);

            /* Create and open to temp file for writing. */
            fOutputStream = new ZipOutputStream(new FileOutputStream(tmpFile));

            // May be null. File(null, child) then resolves the child against the working
            // directory.
            final String installHomeString = Utils.determineWindHome();
            /* Add the typical log files, if available. */
            addFile(new File(installHomeString, "setup.log"));
            addFile(new File(installHomeString, "install.properties"));
            addFile(new File(installHomeString, "install-WRL7.log"));
            
            // The network log is written now and only queued here. If writing failed and no file
            // exists, writeFileRaw's isFile check skips it later.
            addFile(networkConfigLog = getNetworkConfigLog(consoleIO));

            /* Add the latest install snapshot recipe, if available. */
            File installerSnapshot = getInstallerInstallSnapshotRecipe();
            if (installerSnapshot != null) {
                addFile(installerSnapshot);
            }

            /* If available, add all installer log files. */
            addAllFiles(getInstallerLogLocations());

            /* Add redhat or suse related informaion, if present. */
            if (!Utils.isWindowsHost()) {
                File etcDir = new File(getEtcDir());
                // list returns null when /etc is not a readable directory.
                String[] etcFiles = etcDir.list(new ReleaseFilenameFilter());
                if (etcFiles != null) {
                    for (String etcFile : etcFiles) {
                        File f = new File(etcDir, etcFile);
                        if (f.isFile() && f.exists() && f.canRead()) {
                            addFile(f);
                        }
                    }
                }
            } else {
                /* Add windows info */
                String windir = System.getenv("WINDIR");
                if (windir != null) {
                    // Backslashes become '/' first because a backslash is an escape character in a
                    // replaceAll replacement. For example, a WINDIR of C:\Windows gives
                    // C:/Windows/system32/drivers/etc.
                    String etcPath = "%windir%/system32/drivers/etc".replaceAll("%windir%", windir.replaceAll("\\\\", "/"));
                    File etcDir = new File(etcPath);
                    File f = new File(etcDir, "hosts");
                    if (f.isFile() && f.exists() && f.canRead()) {
                        addFile(f);
                    }
                }
            }

            /* Add all license related log files, if available. */
            File licenseDir = new File(installHomeString, "license");
            // Only regular files directly in license are taken. Subdirectories are skipped, not
            // descended.
            if (licenseDir.isDirectory() && licenseDir.exists() && licenseDir.canRead()) {
                String[] files = licenseDir.list();
                if (files != null) {
                    for (String file : files) {
                        File f = new File(licenseDir, file);
                        if (f.isFile() && f.exists() && f.canRead()) {
                            addFile(f);
                        }
                    }
                }
            }

            /* Now write all remaining files into the zip stream. */
            if (fZipFileList != null) {
                // Queued files are written in insertion order, so on a name clash the earlier file
                // keeps the plain name. The environment entry follows. The stream must be closed
                // before the copy, because close writes the ZIP central directory.
                Iterator<File> nextFile = fZipFileList.iterator();
                while( nextFile.hasNext() ) {
                    File file = nextFile.next();
                    writeFileRaw(null, file, consoleIO);
                }
            }

            /* Generate and add an environment log file. */
            writeEnvironment(consoleIO);

            /* Close the stream. */
            fOutputStream.close();

            /* Remove the destination file, if present. */
            if (fOutputFile.exists() && !fOutputFile.delete()) {
                // A failed delete is only reported. The copy below still tries to open and
                // overwrite the file.
                consoleIO.error("Error removing file '" + fOutputFile.getAbsolutePath() + "'.", null);
            }

            /* Create destination directories. */
            File parentDir = fOutputFile.getParentFile();
            // A failed mkdirs is only reported, and the copy is still attempted.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                consoleIO.error("Error creating directory '" + parentDir.getAbsolutePath() + "'.", null);
            }

            /* Copy to final destination file. */
            copyFile(tmpFile, fOutputFile);
            return true;
        } catch (Exception e) {
            try {
                // Closing releases the temp file handle, which the finally block needs in order to
                // delete it on hosts that refuse to delete open files.
                if (fOutputStream != null) {
                    fOutputStream.close();
                }
            } catch (IOException ioe) {
                /* Ignore. */
            }
            consoleIO.error("Error during log file ZIP generation.", e);
        } finally {
            // Runs on success and on failure, so only the copy at fOutputFile remains.
            if ((tmpFile != null) && tmpFile.exists() && !tmpFile.delete()) {
                consoleIO.error("Error removing file '" + tmpFile.getAbsolutePath() + "'.", null);
            }
            if (networkConfigLog != null) {
                networkConfigLog.delete();
            }
        }
        return false;
    }

    /**
     * Add a file to include to the ZIP file.
     *
     * @param file
     * The file.
     */
    public void addFile (File file) {
        if (fZipFileList == null) {
            fZipFileList = new ArrayList<File>();
        }
        fZipFileList.add(file);
    }

    /**
     * Add all files of the given File list.
     *
     * @param fileList
     * The file list.
     */
    public void addAllFiles (List<File> fileList) {
        if (fZipFileList == null) {
            fZipFileList = new ArrayList<File>();
        }
        // fileList must not be null, because addAll throws NullPointerException on it.
        fZipFileList.addAll(fileList);
    }

    /**
     * Write the environment into a new ZIP entry.
     *
     * @param consoleIO
     * The console to write to.
     */
    private void writeEnvironment (ConsoleIO consoleIO) {
        String env = getEnvironment();
        if (env != null) {
            // getBytes uses the platform default charset.
            writeBytes("environment", env.getBytes(), consoleIO);
        }
    }

    /**
     * Return a String representation of the environment.
     *
     * @return
     * The string representing the current environment.
     */
    private String getEnvironment() {
        StringBuilder sb = new StringBuilder();

        sb.append("Environment: " + new Date());
        String sep = System.getProperties().getProperty("line.separator");
        sb.append(sep);

        Map<String, String> environmentVars = System.getenv();
        if (environmentVars != null) {
            List<String> keyList = new ArrayList<String> (System.getenv().keySet());
            // Sorted keys keep the output order stable between runs.
            Collections.sort(keyList);
            for (String key : keyList) {
                sb.append(key);
                sb.append("=");
                sb.append(environmentVars.get(key));
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    /**
     * Generate a temporary network config file and return it.
     *
     * @param consoleIO
     * The console to write output to.
     * @return
     * The temporary network configuration file.
     */
    private File getNetworkConfigLog(final ConsoleIO consoleIO) {
        // The millisecond suffix keeps file names apart between runs.
        String tempFileName = "networkConfig_" + String.valueOf(System.currentTimeMillis()) + ".log";
        File tempFile = new File(System.getProperties().getProperty("java.io.tmpdir"), tempFileName);
        FileWriter tempFileWriter = null;
        try {
            tempFileWriter = new FileWriter(tempFile);

            tempFileWriter.write("InetAddress.getLocalHost():\n");
            // Each lookup has its own try, so a failed name resolution is recorded in the file and
            // the later sections are still written.
            try {
                InetAddress localAddr = InetAddress.getLocalHost();
                tempFileWriter.write("  " + localAddr.getHostName() + " , " + localAddr.getHostAddress() + "\n");

                tempFileWriter.write("InetAddress.getAllByName("+localAddr.getHostName()+")\n");
                InetAddress[] localAddrs = InetAddress.getAllByName(localAddr.getHostName());
                for (InetAddress localAddr2 : localAddrs) {
                    tempFileWriter.write("  " + localAddr2.getHostName() + " , " + localAddr2.getHostAddress() + "\n");
                }
            } catch (UnknownHostException uhe) {
                tempFileWriter.write("  -->UnknownHostException: " + uhe);
            }

            tempFileWriter.write("InetAddress.getByName(null):\n");
            try {
                // getByName(null) resolves to the loopback address.
                InetAddress loopbackAddr = InetAddress.getByName(null);
                tempFileWriter.write("  " + loopbackAddr.getHostName() + " , " + loopbackAddr.getHostAddress() + "\n");
            } catch (UnknownHostException uhe) {
                tempFileWriter.write("  -->UnknownHostException: " + uhe);
            }

            tempFileWriter.write("InetAddress.getAllByName(\"localhost\"):\n");
            try {
                InetAddress[] localhostAddrs = InetAddress.getAllByName("localhost");
                for (InetAddress localhostAddr : localhostAddrs) {
                    tempFileWriter.write("  " + localhostAddr.getHostName() + " , " + localhostAddr.getHostAddress() + "\n");
                }
            } catch (UnknownHostException uhe) {
                tempFileWriter.write("  -->UnknownHostException: " + uhe);
            }

            tempFileWriter.write("\nNetworkInterfaces:\n");
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while(interfaces.hasMoreElements()) {
                    NetworkInterface iface = interfaces.nextElement();
                    tempFileWriter.write(iface.getName() + " : " + iface.getDisplayName() + "\n" );
                    Enumeration<InetAddress> addresses = iface.getInetAddresses();
                    while(addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        tempFileWriter.write("  " + addr.getHostName() + " , " + addr.getHostAddress() + "\n");
                    }
                }

            } catch (SocketException se) {
                tempFileWriter.write(" -->SocketException: " + se);
            }

            // The file is returned even when an IOException stopped the writing, so it may be
            // partial.
            tempFileWriter.flush();
            tempFileWriter.close();
        } catch (IOException ioe) {
            consoleIO.error("Failed to write network config", ioe);
            if(tempFileWriter != null){
                try{
                    tempFileWriter.close();
                } catch(IOException ioe2) {}
            }
        }

        return tempFile;
    }

    /**
     * Return a list of all available installer log file locations.
     *
     * @return
     * A list of all available installer log files.
     */
    private List<File> getInstallerLogLocations() {
        List<File> logFilesList = new ArrayList<File>();

        // Both host directories are searched whatever the current OS. For a missing directory
        // listFiles returns null, and that host is skipped.
        String[] hosts = new String[] {
            "x86-win32",
            "x86-linux2"
        };

        for (String host : hosts) {
            /* Try to search for installer log files in the maintenance folder. */
            File[] installerLogFiles = new File(Utils.determineWindHome(), "maintenance/wrInstaller/" + host + "/configuration").listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // matches() needs the whole name: digits, then any one character, then log,
                    // e.g. 123.log. Zero digits are allowed, so .log also matches.
                    return INSTALLER_PATTERN.matcher(name).matches();
                }
            });

            if (installerLogFiles != null) {
                for (File installerLogFile : installerLogFiles) {
                    logFilesList.add(installerLogFile);
                }
            }
        }

        return logFilesList;
    }

    /**
     * Return the most recent install snapshot recipe.
     *
     * @return
     * Most recent install snapshot recipe.
     */
    private File getInstallerInstallSnapshotRecipe () {
        /*
         * Try to search for the most recent install snapshot recipe used during
         * install in the wr.profile.d folder.
         */
        File[] installerSnapshotFiles = new File(Utils.determineWindHome(), "etc/wr.profile.d/snapshots").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return INSTALLER_INSTALL_SNAPSHOTS.matcher(name).matches();
            }
        });

        File latestSnapshot = null;
        Date latestSnapshotDate = null;

        if (installerSnapshotFiles != null) { // Check, if the snapshot directory could be listed.
            for (File snapshot : installerSnapshotFiles) { // Loop over each snapshot file.
                // For a name the pattern accepted, the prefix has no dot. This therefore takes the
                // text between the first '-' and the first '.', which is the yyyyMMdd-HHmmss part.
                String dateTimeString = snapshot.getName().substring(snapshot.getName().indexOf('-') + 1, snapshot.getName().indexOf('.'));
                if (dateTimeString != null) {
                    try {
                        // The format is a shared static SimpleDateFormat, which is not
                        // thread-safe, so this method must not run concurrently. A ParseException
                        // just drops that file.
                        Date dateTime = INSTALL_SNAPSHOT_DATE_FORMAT.parse(dateTimeString);
                        if ((latestSnapshot == null) && (latestSnapshotDate == null)) { // Use the first snapshot file we found.
                            latestSnapshot = snapshot;
                            latestSnapshotDate = dateTime;
                        } else {
                            // Only a strictly newer time replaces the current pick, so on equal
                            // times the file listed first wins. listFiles gives no ordering.
                            if (latestSnapshotDate.compareTo(dateTime) < 0) { // If this snapshot is newer then the latest known.
                                latestSnapshot = snapshot;
                                latestSnapshotDate = dateTime;
                            }
                        }
                    } catch (ParseException pe) {
                        /* Ignore errors here. */
                    }
                }
            }
        }

        return latestSnapshot;
    }

    /**
     * Write a series of bytes into a new ZIP entry.
     *
     * @param name
     * The name of the ZIP entry.
     * @param contents
     * The content of the ZIP entry.
     * @param consoleIO
     * The console to write to.
     */
    private void writeBytes (String name, byte[] contents, final ConsoleIO consoleIO) {
        if (fOutputStream != null) {
            try {
                // The counter is shared by all names. A second setup.log becomes setup.log_0, and
                // a later second hosts becomes hosts_1.
                if (checkExistingName(name)) {
                    name += "_" + fUnifierValue;
                    fUnifierValue++;
                }
                fNameList.add(name);
                ZipEntry newEntry = new ZipEntry(name);
                fOutputStream.putNextEntry(newEntry);
                fOutputStream.write(contents);
                fOutputStream.closeEntry();
            } catch (ZipException e) {
                consoleIO.error("writeBytes", e);
            } catch (IOException e) {
                consoleIO.error("writeBytes", e);
            }
        }
    }

    /**
     * Check, if the given name exists in the ZIP.
     *
     * @param name
     * The name to check.
     *
     * @return
     * False if the given does not currently exist in the ZIP file. Otherwise, true.
     */
    private boolean checkExistingName (String name) {
        return fNameList.contains(name);
    }

    /**
     * Copy bytes from source file to destination file.
     *
     * @param srcFile
     * The source file.
     * @param destFile
     * The destination file.
     *
     */
    private void copyFile(File srcFile, File destFile) throws IOException {
        FileInputStream in = new FileInputStream(srcFile);
        try {
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[4096];
                int count;
                while((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the Unix etc directory.
     *
     * @return
     * The etc directory.
     */
    private static String getEtcDir () {
        return "/etc";
    }

    /**
     * Add the given file to the ZIP file.
     *
     * @param dir
     * Target directory.
     * @param file
     * The file to add.
     * @param consoleIO
     * The console to write to.
     */
    private void writeFileRaw (String dir, File file, final ConsoleIO consoleIO) {
        // Non-regular files, including paths that do not exist, are skipped without a message.
        if ((fOutputStream != null) && file.isFile()) {
            try {
                ZipEntry newEntry = null;
                String name = null;
                if (dir != null) {
                    // run always passes null, so entries get the bare file name.
                    name = dir + File.separator + file.getName();
                } else {
                    name = file.getName();
                }
                if (checkExistingName(name)) {
                    name += "_" + fUnifierValue;
                    fUnifierValue++;
                }
                fNameList.add(name);
                newEntry = new ZipEntry(name);
                // The entry keeps the source file's modification time.
                newEntry.setTime(file.lastModified());
                fOutputStream.putNextEntry(newEntry);

                // This wrapper is never closed, since closing it would close fOutputStream.
                // Flushing before closeEntry puts its buffered bytes into this entry, not the
                // next.
                BufferedOutputStream out = new BufferedOutputStream(fOutputStream);
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                int c;
                try {
                    while ((c = in.read()) >= 0) {
                        out.write(c);
                    }
                } finally {
                    in.close();
                }
                out.flush();
                fOutputStream.closeEntry();
            } catch (ZipException e) {
                consoleIO.error("writeFile", e);
            } catch (IOException e) {
                consoleIO.error("writeFile", e);
            }
        }
    }
}
