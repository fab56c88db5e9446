package pelrolio.internal.session;

import asg.cliche.CLIException;
import asg.cliche.CommandTable;
import asg.cliche.ConsoleIO;
import asg.cliche.DashJoinedNamer;
import asg.cliche.DynamicShellCommand;
import asg.cliche.Shell;
import asg.cliche.Token;
import asg.cliche.util.ArrayHashMultiMap;
import asg.cliche.util.MultiMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jline.console.Operation;
import jline.internal.NonBlockingInputStream;

import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.core.TransientPeer;
import org.eclipse.tcf.internal.core.ServiceManager;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.ILogger;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.internal.ServiceProvider;
import pelrolio.internal.Version;
import pelrolio.internal.handler.DiscoveryHandler;
import pelrolio.internal.handler.DynamicHandler;
import pelrolio.internal.handler.HelpFormatter;
import pelrolio.internal.handler.HelpHandler;
import pelrolio.internal.handler.MainHandler;
import pelrolio.internal.handler.ShellHandler;
import pelrolio.utils.Utils;

/**
 * The active pelrolio session object/instance per JVM.
 */
public final class Session implements ICommandServerService.CommandServerServiceListener {

    /**
     * Copies a stream line by line into an optional sink until end of stream. It is a daemon
     * thread, so it never keeps the JVM alive.
     */
    protected static class StreamReader extends Thread {
        private static final CharSequence NL = System.getProperty("line.separator");
        private final BufferedReader fStream;
        private final Appendable fSink;

        protected StreamReader(String name, InputStream is, Appendable sink) {
            super("StreamReader-" + name);
            assert is != null;
            fStream = new BufferedReader(new InputStreamReader(is));
            fSink = sink;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = fStream.readLine()) != null) {
                    // With a null sink the lines are still read and discarded.
                    if (fSink != null) {
                        fSink.append(line).append(NL);
                    }
                }
            } catch (IOException e) {
                // A read failure is recorded in the sink as an "ERROR:" line, which ends the copy.
                if (fSink != null) {
                    try {
                        fSink.append("ERROR: " + e.getLocalizedMessage()).append(NL);
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            } finally {
                try {
                    fStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static enum Mode {
        Interactive, Single, Batch
    }

    public Shell shell = null;

    public MainHandler mainHandler = null;
    public DiscoveryHandler discoveryHandler = null;
    public DynamicHandler dynamicHandler = null;
    public HelpHandler helpHandler = null;
    public ShellHandler shellHandler = null;

    public File activeWorkspace = null; // session workspace information

    private IChannel channel = null; // channel to the connected command server

    private boolean connected = false;
    
    private boolean disposed = false; // session disposed flag

    private final Map<String,Process> processes =
        new HashMap<String,Process>();


    public boolean debug = false; // debug trace flag


    public boolean printTiming = false; // flag to decide whether to print timing info

    
    public boolean silentAutoConnectDisconnect = false;  // true to avoid printing auto-connection messages

    public boolean eclipseUI = false; // Eclipse UI launch flag

    boolean runScriptCanceled = false; // true if script execution canceled by an interrupt keystroke

    public boolean isExecuting = false;   // permit to track if a command is executing

    private volatile Thread refresh = null; // the command list refresh that an event started

    // launch/connect arguments
    public int eclipseKeepAliveTimeout = 0;     // keep-alive timeout in seconds
    public int eclipseServerLaunchTimeout = -1; // launch timeout in seconds
    public int eclipseServerShutdownTimeout = -1;   // shutdown timeout in seconds, <0 for default
    public String eclipseServerConfigurationArea = null; // absolute path where to keep configuration data
    public boolean eclipseEnableDebug = false;  // true=hang server, enable remote debugging
    public String eclipseServerExecutable = null;   // Wind River Workbench executable to launch server


    // invocation arguments
    public String batchFile = null;     // batch script file
    public String singleCmd = null;     // a single command to execute
    public String[] singleCmdParams = null; // parameters for single command execution
    public Mode   commandMode = Mode.Interactive; // default is interactive console mode

    private final Map<String,String> execCtx = new HashMap<String,String>(); // execution context
    
    // event queue to process all instance events synchronously
    private EventQueue queue = null;
    private ServiceProvider serviceProvider = null;
    
    // true to skip reading keystrokes while a command executes
    // (WIND_PELROLIO_STTY_DISABLE=true)
    private final boolean runInBackground;
    

    public Session() {
        String prop = System.getenv("WIND_PELROLIO_STTY_DISABLE"); 
        // Only a case-insensitive "true" enables background mode; any other value, or no variable
        // at all, leaves keystroke reading on.
        runInBackground = prop != null ? Boolean.valueOf(prop).booleanValue() : false;
    }
    
    /**
     * Initialize the active session instance.
     */
    public void initialize() {
        mainHandler = new MainHandler(this);
        discoveryHandler = new DiscoveryHandler(this);
        dynamicHandler = new DynamicHandler(this);
        helpHandler = new HelpHandler(this);
        shellHandler = new ShellHandler(this);
        resetExecutionContext();
        initializeTCF();
        shell = createConsoleShell(mainHandler);
        initializeDefaultHelpGroups();
    }

    /**
     * Dispose the active session instance.
     */
    public void dispose() {
        // Repeated calls have no effect once disposed.
        if (disposed) {
              return;
        }
        if (serviceProvider != null) {
            ServiceManager.removeServiceProvider(serviceProvider);
            serviceProvider = null;
        }
        if (queue != null) {
            queue.shutdown();
            queue = null;
        }
        disposed = true;
    }
    
    
    /**
     * Tell if the active session instance is disposed.
     * 
     * @return true if the active session instance is disposed
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Create the command shell.
     *
     * @param mainHandler the pelrolio commands handler
     * 
     * @return a fresh asg.cliche.Shell instance
     *
     * @see asg.cliche.ConsoleIO
     * @see asg.cliche.Shell.Settings
     * @see asg.cliche.DashJoinedNamer
     * @see asg.cliche.CommandTable
     * @see asg.cliche.Shell
     */
    private Shell createConsoleShell(Object mainHandler) {
        assert mainHandler != null;

        // create a shell IO object
        fIo = new ConsoleIO(this);

        // set shell paths
        List<String> path = new ArrayList<String>(1);
        path.add("pelrolio");
        
        // specify auxiliary command handlers for shell support purpose
        MultiMap<String, Object> auxHandlers = new ArrayHashMultiMap<String, Object>();
        // All three helper handlers are registered under the empty prefix, so their commands
        // appear at top level.
        auxHandlers.put("", fIo); // add IO object
        auxHandlers.put("", helpHandler); // add build-in help handler so it's visible
        auxHandlers.put("", shellHandler); // add build-in shell handler so it's visible

        // create a shell object
        Shell theShell =
            new Shell(this,
                new Shell.Settings(fIo, auxHandlers, false),
                new CommandTable(new DashJoinedNamer(true)),
                path);

        // set the application name
        theShell.setAppName(Version.getLongVersion());

        // add command handlers to the shell
        theShell.addMainHandler(mainHandler, "");

        // register invoke command to main shell
        CommandTable commandTable = theShell.getCommandTable();
        // The hidden command is added only when no zero-argument "?invoke" command already exists,
        // so the table never holds two.
        if (!commandTable.doesCommandExist("?invoke", 0)) {
            DynamicShellCommand shellCmd = new DynamicShellCommand(dynamicHandler, 
                                           dynamicHandler.getMethod(), "?", "invoke", null);  
            shellCmd.setHide(true);
            commandTable.addCommand(shellCmd);    
        }

        // return the created shell
        return theShell;
    }

    /**
     * Start the interactive console shell session.
     * 
     * @see asg.cliche.Shell
     */
    public void runCommandLoop() {
        assert shell != null;

        try {
            shell.commandLoop();
        } catch (IOException e) {
            shell.getConsoleIO().output("ERROR: " + e.getLocalizedMessage());
        } finally {
            // Runs however the loop ends, so an open workspace connection is always dropped.
            disconnect();
        }
    }

    /**
     * Run a single command to execute.
     * 
     * @return 0=successfully executed, else error
     * 
     * @see asg.cliche.Shell
     */
    public int runCommand() {
        assert shell != null;

        // Auto-connect messages are shown while the command runs. The caller's setting is restored
        // before the final disconnect, so only that message follows the silent flag.
        boolean isSilentAutoConnectDisconnect = silentAutoConnectDisconnect;
        silentAutoConnectDisconnect = false;

        int exitcode = 0;

        try {
            // handle 'help' command in single command mode
            if ((singleCmd.equals("help") || singleCmd.equals("-help") || singleCmd.equals("-h") ||
                 singleCmd.equals("--help") || singleCmd.equals("--h") || singleCmd.equals("/?")) &&
                (singleCmdParams == null || singleCmdParams.length == 0)) {
                String out = helpHandler.help();
                shell.getConsoleIO().output(out);
                return 0;
            }

            // otherwise, process command normally

            // prepare command line and tokens
            StringBuilder cmdLine = new StringBuilder();
            List<Token> tokens = new ArrayList<Token>();
            tokens.add(new Token(0, singleCmd));
            if (singleCmdParams != null && singleCmdParams.length > 0) {
                for (int i=0; i<singleCmdParams.length; i++) {
                    Token token = new Token(i+1, singleCmdParams[i]);
                    tokens.add(token);
                    // Each parameter is wrapped in single spaces and the whole line is trimmed and
                    // prefixed with one space. For two parameters, the command name is followed by
                    // one space, the first token, two spaces and the second token.
                    cmdLine.append(" " + token.toString() + " ");
                }
            }
            String cmdLineStr = " " + cmdLine.toString().trim();

            // execute given command
            shell.processCommand(singleCmd + cmdLineStr, tokens);
            exitcode = shell.getLastCmdExitCode();
        } catch (CLIException e)
        {
            shell.getConsoleIO().output("ERROR: " + e.getLocalizedMessage());
            exitcode = 1;
        } finally {
            silentAutoConnectDisconnect = isSilentAutoConnectDisconnect;
            disconnect();
        }

        return exitcode;
    }

    /**
     * Run the given wrshell script, stop at the first error.
     * 
     * @return 0=successfully executed, else error
     * 
     * @see asg.cliche.Shell
     */
    public int runScript() {
        assert shell != null;

        boolean isSilentAutoConnectDisconnect = silentAutoConnectDisconnect;
        silentAutoConnectDisconnect = false;
        // Cleared per run so a cancellation from an earlier script does not stop this one.
        runScriptCanceled = false;

        int exitcode = 0;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(batchFile)));

            int no = 0;
            String line = null;

            do {
                // read the next script line
                try {
                    line = reader.readLine();

                    if (line != null) {
                        no++;
                        shell.processLine(line);
                        exitcode = shell.getLastCmdExitCode();
                    }
                } catch (IOException e) {
                    if (debug) {
                        shell.getConsoleIO().outputException(e);
                    }
                    throw e; // reported below as an error, ending the script
                }
                // The failing line is reported with its 1-based number. The loop ends at the first
                // non-zero exit code, at end of file, or on cancellation, and an empty file yields
                // 0.
                if (exitcode != 0) {
                    shell.getConsoleIO().output("    at line " + no + ": " + line);
                }
            } while (line != null && exitcode == 0 && !runScriptCanceled);
        } catch (Exception e) {
            shell.getConsoleIO().output("ERROR: " + e.getLocalizedMessage());
            exitcode = 1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    if (debug) {
                        shell.getConsoleIO().outputException(e);
                    }
                }
            }
            silentAutoConnectDisconnect = isSilentAutoConnectDisconnect;
            disconnect();
        }

        return exitcode;
    }

    /**
     * Initialize the TCF to be used against Eclipse's command server.
     */
    private void initializeTCF() {
        Protocol.setLogger(new ILogger() {
            @Override
            public void log(String msg, Throwable x) {
                if (shell != null && msg != null) {
                    // suppress certain message logger entries and
                    // do not print "Cannot close channel streams & Socket closed" logs
                    // it's ok if it happens while we are closing the shell
                    boolean ignore = false;
                    // A stream-close failure caused by "Socket closed" is expected while tearing
                    // down and is never shown. All other messages are hidden while disconnected
                    // unless debug is on.
                    if ("Cannot close channel streams".equals(msg) && x != null && 
                        "Socket closed".equals(x.getMessage())) {
                        ignore = true;
                    } else if (!connected && !debug) {
                        ignore = true;
                    }
                    if (!ignore) {
                        shell.getConsoleIO().error(msg, x);
                    }

                    // With debug on, stack traces are printed even for suppressed messages.
                    if (debug && x != null) {
                        x.printStackTrace();
                    }
                }
            }
        });

        // The queue is installed as the protocol event queue before the service provider is added,
        // so later invokeLater calls have a dispatch thread.
        queue = new EventQueue();
        Protocol.setEventQueue(queue);
        queue.start();
        
        serviceProvider = new ServiceProvider(this);
        ServiceManager.addServiceProvider(serviceProvider); 
    }
    

    /**
     * Automatically performs setting up an Eclipse active workspace. 
     * Make sure we are outside of the dispatch thread of the command server before calling this
     * method since we wait here for the asynchronous operations to complete.
     * 
     * @param workspace the absolute path to the given workspace
     * @param forceInitCWD true to change current directory to given workspace
     * 
     * @return 0 if auto-setup operation was successful, else error code
     */
    public int autoSetupWorkspace(String workspace, boolean forceInitCWD) {       
        if (workspace == null || "".equals(workspace.trim())) {
            // nothing to do
            return 0;
        }
        
        int exitcode = 0;

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered autoSetupWorkspace at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        // set/clear active Eclipse session workspace using mainHandler
        String out = mainHandler.workspace(workspace);
        if (out != null) {
            if (out.startsWith("Failed.")) {
                int index = out.indexOf("Wind River Workbench:");
                if (index != -1) {
                    out = out.substring(0, index); // remove extra information about exception occurred
                }
                shell.getConsoleIO().output(out);
                exitcode = 2;
            }
            if (out.startsWith("Changed.")) {
                if (!silentAutoConnectDisconnect) {
                    shell.getConsoleIO().output(out.replace("Changed. New active",
                                                            "Active"));
                }
                if (forceInitCWD) {
                    setCWD(workspace);
                }
            }
        }
        
        // print timing info if enabled
        if (printTiming) {        
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left autoSetupWorkspace at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
        }

        return exitcode;
    }

    /**
     * Automatically performs creation of an Eclipse session and connects it.
     * Make sure we are outside the dispatch thread of the command server before calling this
     * method since we wait here for the asynchronous operations to complete.
     * 
     * @param port a TCP port associated with an existing pelrolio session
     * @param forceInitCWD true to change current directory to given workspace
     * 
     * @return 0 if auto-connect operation was successful, else error code
     */
    public int autoConnectSession(String port, boolean forceInitCWD) {        
        if (port == null || "".equals(port.trim())) {
            // no port given
            return 3;
        }
        
        final AtomicReference<Integer> exitcode = new AtomicReference<Integer>(0);
        final AtomicReference<IPeer> p = new AtomicReference<IPeer>();
        final AtomicReference<EclipseSession> s = new AtomicReference<EclipseSession>();
        final String systemUser = System.getProperty("user.name");

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered autoConnectSession at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        // calculate the eclipse session peer attributes
        Map<String,String> attrs = new HashMap<String,String>();
        attrs.put(IPeer.ATTR_ID, "TCP:127.0.0.1:" + port);
        attrs.put(IPeer.ATTR_NAME, "Eclipse Command Server");
        attrs.put(IPeer.ATTR_TRANSPORT_NAME, "TCP");
        attrs.put(IPeer.ATTR_IP_HOST, "127.0.0.1");
        // The port must parse as an int; one that does not fails the connect. The parsed value is
        // stored back in its plain decimal form.
        try {
            attrs.put(IPeer.ATTR_IP_PORT, Integer.valueOf(port).toString());
        } catch (NumberFormatException e) {
            shell.getConsoleIO().output("Failed. Cannot connect to Workbench session at port '" + port +
                                        "'. Possible cause: " + e.getLocalizedMessage());
            exitcode.set(3);
        }
        if (systemUser != null) {
            attrs.put(IPeer.ATTR_USER_NAME, systemUser);
        }
        p.set(new TransientPeer(attrs));

        if (exitcode.get() == 0 && p.get() != null) {
            // Starts at 1. The capabilities reply, the missing-service branch and the
            // closed-channel branch each decrement it once.
            final AtomicInteger counter = new AtomicInteger(1);

            Runnable runnable = new Runnable() {
                public void run() {
                    final IChannel channel = p.get().openChannel();

                    channel.addChannelListener(new IChannel.IChannelListener() { // channel listener
                        public void onChannelOpened() {
                            // Removing this listener before the probe channel is closed below
                            // keeps onChannelClosed from also firing. That would decrement the
                            // counter twice and overwrite the exit code.
                            channel.removeChannelListener(this);

                            // create CommandServerService instance
                            ICommandServerService service = channel.getRemoteService(ICommandServerService.class);

                            if (service != null) {
                                service.getCapabilities(new ICommandServerService.DoneGetCapabilities() {
                                    public void doneGetCapabilities(IToken token, Exception error, Map<String, Object> capabilities) {
                                        String ws_loc =
                                            capabilities != null ? (String)capabilities.get("workspace_loc") : null;
                                        if (ws_loc != null && !"".equals(ws_loc)) {
                                            // verify WIND_PELROLIO_WORKSPACE is consistent
                                            String workspace = System.getenv("WIND_PELROLIO_WORKSPACE");
                                            if (workspace != null && !"".equals(workspace)) {
                                                File ws = new File(workspace);
                                                if (!ws.isAbsolute()) {
                                                    String cwd = getCWD();
                                                    if (cwd != null) {
                                                      ws = new File(cwd, workspace);   
                                                    }
                                                }
                                                try {
                                                    ws = ws.getCanonicalFile();
                                                } catch (IOException e1) {
                                                    // keep the non-canonical path
                                                }
                                                String wsAbsoluteSlash = 
                                                    ws.getAbsolutePath().replaceAll("\\\\", "/");
            
                                                File connectedWS = new File(ws_loc);
                                                try {
                                                    connectedWS = connectedWS.getCanonicalFile();
                                                } catch (IOException e1) {
                                                    // keep the non-canonical path
                                                }
                                                String connectedWSAbsoluteSlash =
                                                    connectedWS.getAbsolutePath().replaceAll("\\\\", "/");
      
                                                // Both sides are canonicalised and use forward
                                                // slashes, so different spellings of the same
                                                // directory compare equal.
                                                if (!connectedWSAbsoluteSlash.equals(wsAbsoluteSlash)) {
                                                    String msg =
                                                        "WIND_PELROLIO_WORKSPACE is inconsistent with the active Workbench session:\n\t" +
                                                        connectedWS.getAbsolutePath() +
                                                        "\n" +
                                                        "Unset the WIND_PELROLIO_WORKSPACE environment variable to use the active " +
                                                        "session, or use '-data <workspace>' argument to force using a different workspace.";
                                                    shell.getConsoleIO().error(msg, null);
                                                    exitcode.set(3);
                                                }
                                            }
                                            if (exitcode.get() == 0) {
                                                // verify active workspace is owned by current user
                                                String username = (String)capabilities.get("username");
                                                // A server that reports no username is accepted;
                                                // only an explicit mismatch with user.name refuses
                                                // the connection.
                                                if (username != null && !username.equals(systemUser)) {
                                                    String msg =
                                                        "Cannot connect to Workbench session:\n\t" +
                                                        ws_loc +
                                                        "\n" +
                                                        "Workbench session is not owned by current user.";
                                                     shell.getConsoleIO().error(msg, null);
                                                     exitcode.set(3);
                                                } else {
                                                    // create connected Eclipse session object
                                                    s.set(new EclipseSession(p.get().getUserName(),
                                                                             p.get(),
                                                                             Integer.valueOf(p.get().getAttributes().get(IPeer.ATTR_IP_PORT)),
                                                                             ws_loc));
                                                }
                                            }
                                        } else {
                                            // a failed request or no workspace location: no session to connect
                                            shell.getConsoleIO().output("Failed. Cannot connect to Workbench session at port '" +
                                                port + "'." + (error != null ? " Possible cause: " + error.getLocalizedMessage() : ""));
                                            exitcode.set(3);
                                        }
                                        // The probe channel is used only to read capabilities. The
                                        // working connection is opened afresh by connect() below.
                                        channel.close();
                                        counter.decrementAndGet();
                                    }
                                });
                            } else {
                                shell.getConsoleIO().output("Failed. Cannot connect to Workbench session at port '" + port + "'.");
                                exitcode.set(3);
                                channel.close();
                                counter.decrementAndGet();
                            }
                        }

                        public void onChannelClosed(Throwable error) {
                            channel.removeChannelListener(this);
                            String msg = "Failed. Cannot connect to Workbench session at port '" +
                                          port + "'. Possible cause: " +
                                          error.getLocalizedMessage();
                            // Everything from the marker onward is cut off, leaving only the
                            // leading failure text.
                            int index = msg.indexOf("Wind River Workbench:");
                            if (index != -1) {
                                msg = msg.substring(0,index); // remove extra information about the exception
                            }
                            shell.getConsoleIO().output(msg);
                            exitcode.set(3);
                            counter.decrementAndGet();
                        }

                        public void congestionLevel(int level) { }
                    });
                }
            };

            // note: none of the protocol API calls on the current channel  
            // are now made outside the dispatch thread
            Protocol.invokeLater(runnable);

            // wait for the asynchronous tasks to be completed in a synchronous
            // fashion making sure we run outside the dispatch thread of the CS
            try {
                long end = System.currentTimeMillis() + DiscoveryHandler.ANSWER_TIMEOUT;
                while (counter.get() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(1);
                }
                if (counter.get() > 0) {
                    shell.getConsoleIO().output("Failed. Cannot connect to Workbench session at port '" + port + "'. No answer.");
                    exitcode.set(3);
                }
            } catch (InterruptedException e) {
                if (debug) {
                    shell.getConsoleIO().outputException(e);
                }
                exitcode.set(3);
            }
        }

        if (exitcode.get() == 0 && s.get() != null) {
            try {
                // connect() returns early while already connected, so an existing workspace
                // connection is dropped first.
                if (activeWorkspace != null) {
                    disconnect();
                }
                connect(s.get());
                File ws = new File(s.get().getWorkspaceRoot());
                if (!silentAutoConnectDisconnect) {
                    String msg = "Active workspace is '" + ws.getAbsolutePath() + "'.";                
                    shell.getConsoleIO().output(msg);
                }
                if (forceInitCWD) {
                    setCWD(ws.getAbsolutePath());
                }
            } catch (Exception e) {
                String msg = "Failed. Cannot connect to Workbench session at port '" + 
                             port + "'. Possible cause: " +
                             e.getLocalizedMessage();
                int index = msg.indexOf("Wind River Workbench:");
                if (index != -1) {
                    msg = msg.substring(0,index); // remove extra information about the exception
                }
                shell.getConsoleIO().output(msg);
                exitcode.set(3);
            }
        }
        
        // print timing info if enabled
        if (printTiming) {
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left autoConnectSession at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
        }           
        
        return exitcode.get();
    }

    /**
     * Launch Eclipse session with given workspace.
     * Make sure we are outside the dispatch thread of the command server
     * before calling this method since we wait here for the asynchronous operations to complete.
     *
     * @param workspace the absolute path of the new workspace
     * @param ui        true    launch with UI
     *                  false   launch headless
     * @param timeout   maximum wait time for the server launch
     *
     * @return the launched EclipseSession object, or a failure message string
     */
    public Object launchEclipseSession(String workspace, boolean ui, int timeout, int keepAliveTimeout) {
        assert workspace != null;

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered launchEclipseSession at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        Object result = __launchEclipseSession(workspace, ui, timeout, keepAliveTimeout);
        
        // print timing info if enabled
        if (printTiming) {        
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left launchEclipseSession at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
        }

        return result;
    }

    /**
     * Internal Launch Eclipse session implementation method.
     */
    private Object __launchEclipseSession(String workspace, boolean ui, int timeout, int keepAliveTimeout) {
        assert workspace != null;

        File wsDir = new File(workspace);

        // make sure the workspace exists and is writable
        if (wsDir.isDirectory()) {
            // workspace exists but cannot be written
            if (!wsDir.canWrite()) {
                return "Failed. Workspace is not writable: " + wsDir.getAbsolutePath();
            }
        } else {
            if (wsDir.isFile()) {
                // given workspace name points to a file
                return "Failed. Workspace points to a file: " + wsDir.getAbsolutePath();
            } else { // workspace doesn't exist, create it
                // A missing workspace is created along with any missing parent directories.
                if (!wsDir.mkdirs()) {
                    return "Failed. Cannot create workspace directory: " + wsDir.getAbsolutePath();
                }
            }
        }
        File fullExe = null;
        String workingDir = null;
        if (eclipseServerExecutable != null && !"".equals(eclipseServerExecutable)) {
            // use the configured Workbench Eclipse server executable
            fullExe = new File(eclipseServerExecutable);
            // A configured executable must be absolute, and its parent directory becomes the
            // working directory of the process.
            if (!fullExe.isAbsolute()) {
                return "Failed. The specified server executable path has to be am absolute path.";
            }
            workingDir = fullExe.getParent();
        } else {
            // determine Workbench Eclipse server executable (wrwb/wrwb.exe)
            String windHome = Utils.determineWindHome();
            if (windHome == null || "".equals(windHome.trim())) {
                return "Failed. WIND_HOME environment variable not set.";
            }
            workingDir = windHome;
            String wrwbPath = System.getenv("WIND_WRWB_PATH");
            if (wrwbPath != null && !"".equals(wrwbPath.trim())) {
                String exe = Utils.isLinuxHost() ? "wrwb" : "wrwb.exe";
                fullExe = new File(wrwbPath, exe);
            } else {
                String windTools = System.getenv("WIND_TOOLS");
                if (windTools == null || "".equals(windTools.trim())) {
                    // Used only when WIND_TOOLS is unset: exactly one "workbench-4" entry under
                    // the home directory is taken as the tools root. If there are zero such
                    // entries, the launch fails below.
                    File root = new File(windHome);
                    File[] files = root.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.equals("workbench-4");
                        }
                    });
                    if (files != null && files.length == 1) {
                        windTools = files[0].getAbsolutePath();
                    }
                }
                if (windTools == null || "".equals(windTools.trim()) || !new File(windTools).isDirectory()) {
                    return "Failed. WIND_TOOLS environment variable not set and failed to calculate. Workbench session cannot be launched.";
                }
                String windHostType = System.getenv("WIND_HOST_TYPE_WB");
                if (windHostType == null || "".equals(windHostType.trim())) {
                    windHostType = System.getenv("WIND_HOST_TYPE");
                    if (windHostType == null || "".equals(windHostType.trim())) {
                        // failed to determine WIND_HOST_TYPE_WB, try to detect it
                        if (Utils.isLinuxHost()) {
                            // Only os.arch "amd64" selects the 64-bit host type; any other
                            // architecture falls back to the 32-bit one. Hosts that are neither
                            // Linux nor Windows are left without a type.
                            if ("amd64".equals(System.getProperty("os.arch"))) {
                                windHostType = "x86_64-linux2";
                            } else {
                                windHostType = "x86-linux2";
                            }
                        } else if (Utils.isWindowsHost()) {
                            if ("amd64".equals(System.getProperty("os.arch"))) {
                                windHostType = "x86_64-win32";
                            } else {
                                windHostType = "x86-win32";
                            }
                        }
                    }
                }
                if (windHostType == null || "".equals(windHostType.trim())) {
                    return "Failed. WIND_HOST_TYPE_WB environment variable not set and failed to calculate. Workbench session cannot be launched.";
                }
                if ("x86_64-linux2".equals(windHostType) || "x86_64-win32".equals(windHostType)) {                
                    // an existing "<host type>.disabled" file forces the 32-bit host type
                    File forceFile = new File(windTools, "eclipse/" + windHostType + ".disabled");
                    if ("x86_64-linux2".equals(windHostType) && forceFile.isFile()) {
                        windHostType = "x86-linux2";
                    } else if ("x86_64-win32".equals(windHostType) && forceFile.isFile()) {
                        windHostType = "x86-win32";
                    }
                }
                String exe = null;
                if ("x86-linux2".equals(windHostType) || "x86_64-linux2".equals(windHostType)) {
                    exe = "wrwb";
                } else if ("x86-win32".equals(windHostType) || "x86_64-win32".equals(windHostType)) {
                    exe = "wrwb.exe";
                }
                if (exe == null || "".equals(exe.trim())) {
                    return "Failed. Cannot determine Wind River Workbench executable name. Workbench session cannot be launched.";
                }
                fullExe = new File(windTools, "eclipse");
                fullExe = new File(fullExe, windHostType);
                fullExe = new File(fullExe, exe);
            }
        }

        // Every way of locating the executable ends here; it must be an existing regular file with
        // execute permission.
        if (!fullExe.isFile() || !fullExe.canExecute()) {
            return "Failed. '" + fullExe.getAbsolutePath() + "' is not a file or cannot be executed.";
        }

        // setup command line arguments
        List<String> cmdArgsList = new ArrayList<String>();
        cmdArgsList.add(fullExe.getAbsolutePath());
        cmdArgsList.add("-nosplash");
        if (!ui) {
            cmdArgsList.add("--launcher.suppressErrors");
            cmdArgsList.add("-application");
            cmdArgsList.add("com.windriver.shell.core.HeadlessApplication");
        }
        if (eclipseServerConfigurationArea != null) {
            cmdArgsList.add("-configuration");
            cmdArgsList.add(eclipseServerConfigurationArea);
        }
        cmdArgsList.add("-data");
        cmdArgsList.add(workspace);
        // The keep-alive property is left off the command line for negative values and for exactly
        // 600.
        if (keepAliveTimeout >= 0 && keepAliveTimeout != 600) {
            cmdArgsList.add("-vmargs");
            cmdArgsList.add("-DIPC.keepalive.timeout=" + Integer.toString(keepAliveTimeout));
        }
        if (eclipseEnableDebug) {
            // "-vmargs" must appear only once; the launcher passes everything after it to the JVM.
            // For that reason "-data" and the other launcher options are added before this point.
            if (!cmdArgsList.contains("-vmargs")) {
                cmdArgsList.add("-vmargs");
            }
            // With this option the server's JVM waits for a debugger on port 8000 before it
            // starts.
            cmdArgsList.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000");
        }
        if (!ui) {
            if (!cmdArgsList.contains("-vmargs")) {
                cmdArgsList.add("-vmargs");
            }
            cmdArgsList.add("-DHEADLESS=true");
            cmdArgsList.add("-DNOINTERACTIVE=true");
        }

        Process eclipseProcess = null;

        // create a workbench server process with its stderr redirected to a stream
        try {
            eclipseProcess =
                Runtime.getRuntime().exec(cmdArgsList.toArray(new String[cmdArgsList.size()]), 
                                          null, workingDir != null ? new File(workingDir) : null);
        } catch (IOException e) {
            return "Failed. Possible cause: " + e.getLocalizedMessage();
        }

        // start a stream thread for stderr to be read from and a thread for stdout but with no sink

        StringBuilder stderrBuf = new StringBuilder();
        // Stderr is collected so that an early exit can be reported with the server's own message.
        StreamReader stderrReader = new StreamReader("pelrolio-server-stderr", eclipseProcess.getErrorStream(), stderrBuf);
        stderrReader.start();

        // Stdout is read and discarded so the child does not block writing to a full pipe.
        StreamReader stdoutReader = new StreamReader("pelrolio-server-stdout", eclipseProcess.getInputStream(), null);
        stdoutReader.start();

        // search for the launched Eclipse session object
        // and wait until launched server's workspace is setup

        File ws = new File(workspace);
        try {
            ws = ws.getCanonicalFile();
        } catch (IOException e) {
            // keep the non-canonical path
        }
        String wsAbsoluteSlash = ws.getAbsolutePath().replaceAll("\\\\", "/");        
        EclipseSession session = null;

        long startTime = System.currentTimeMillis();

        // The timeout is in seconds, so 60 gives a 60000 ms window. With a timeout of 0 or less
        // the loop never runs, no discovery happens, and the process is destroyed below.
        while (session == null && startTime + timeout * 1000 > System.currentTimeMillis())  {
            // wait a second for session to launch before trying to discover it
            try {
                // The sleep comes before each probe, so the first discovery attempt happens about
                // one second after launch.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (debug) {
                    shell.getConsoleIO().outputException(e);
                }
            }

            // check if the Process is no longer running and if so, return a failure
            // message including its stderr string if available
            boolean died = false;
            int exitCode = -1;
            try {
                // exitValue() throws IllegalThreadStateException while the process is still
                // running, so reaching the next line means it has died.
                exitCode = eclipseProcess.exitValue();
                died = true;
            } catch (IllegalThreadStateException e) {
                // still running
            }
            if (died) {
                try {
                    // Waits up to one second per reader so the last stderr lines reach the buffer
                    // before it is reported.
                    stderrReader.join(1000);
                    stdoutReader.join(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
                String stderr = stderrBuf.toString();
                if (stderr.length() > 0) {
                    return "Failed. Workbench session died with exit code " + exitCode + ":\n" + stderr;
                } else {
                    return "Failed. Workbench session died with exit code " + exitCode + ". Please check " +
                           new File(fullExe.getParentFile(), "configuration").getAbsolutePath() +
                           " for log files containing more details.";
                }
            }

            // search for the launched Eclipse session
            EclipseSession[] sessions = discoveryHandler.discover();
            if (debug) {
                shell.getConsoleIO().trace(Arrays.deepToString(sessions));
            }
            for (EclipseSession candidate : sessions) {
                File candidateWS = new File(candidate.getWorkspaceRoot());
                try {
                    candidateWS = candidateWS.getCanonicalFile();
                } catch (IOException e) {
                    // keep the non-canonical path
                }
                String candidateWSAbsoluteSlash = candidateWS.getAbsolutePath().replaceAll("\\\\", "/");
                
                // Windows paths are compared case-insensitively, all others exactly.
                boolean isSame = Utils.isWindowsHost() ? 
                                      candidateWSAbsoluteSlash.equalsIgnoreCase(wsAbsoluteSlash) :
                                      candidateWSAbsoluteSlash.equals(wsAbsoluteSlash);
                if (isSame) {
                     session = candidate;
                     break;
                }
            }
        }

        // A null return means no matching session appeared in time. Callers therefore get an
        // EclipseSession, null, or a String starting with "Failed.".
        if (session == null) {
            // session not found in time, kill the server
            eclipseProcess.destroy();
            eclipseProcess = null;
        } else {
            // remember the launched server process to shut it down on disconnect
            this.processes.put(wsAbsoluteSlash, eclipseProcess);
        }

        return session;
    }


    /**
     * Discover existing Eclipse session from given workspace.
     * Make sure we are outside the dispatch thread of the command server
     * before calling this method since we wait here for the asynchronous operations to complete.
     *
     * @param workspace the absolute path of the new workspace
     *
     * @return the EclipseSession object
     */
    public EclipseSession getEclipseSession(String workspace) {
        assert workspace != null;

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered getEclipseSession at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        // search for the EclipseSession object by comparing canonical
        // workspace paths to catch sessions with a workspace path
        // that uses a different path syntax but represents the same
        // physical path underneath.        
        File ws = new File(workspace);
        try {
            ws = ws.getCanonicalFile();
        } catch (IOException e) {
            // keep the non-canonical path
        }
        String wsAbsoluteSlash = ws.getAbsolutePath().replaceAll("\\\\", "/");        
        EclipseSession session = null;
        // The comparison rules match those used when waiting for a launched server.
        EclipseSession[] sessions = discoveryHandler.discover();
        for (EclipseSession candidate : sessions) {
            File candidateWS = new File(candidate.getWorkspaceRoot());
            try {
                candidateWS = candidateWS.getCanonicalFile();
            } catch (IOException e) {
                // keep the non-canonical path
            }
            String candidateWSAbsoluteSlash = 
                            candidateWS.getAbsolutePath().replaceAll("\\\\", "/");
            boolean isSame = Utils.isWindowsHost() ? 
                                  candidateWSAbsoluteSlash.equalsIgnoreCase(wsAbsoluteSlash) :
                                  candidateWSAbsoluteSlash.equals(wsAbsoluteSlash);
            if (isSame) {
                 session = candidate;
                 break;
            }
        }

        // print timing info if enabled
        if (printTiming) {
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left getEclipseSession at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
            
        }

        return session;
    }

    /**
     * Checks if given channel is active.
     *
     * @throws IllegalStateException if given channel is not active
     */
    protected void checkChannel() {
      // Commands require an open channel; any other channel state counts as having no workspace.
      if (channel != null && channel.getState() == IChannel.STATE_OPEN) {
          return;
      }
      throw new IllegalStateException("No active workspace set.");
    }

    /**
     * Returns the TCF communication channel used by this session.
     *
     * @return communication channel
     */
    public IChannel getChannel() {
        return channel;
    }

    /**
     * Disconnect a previous established connection to a pelrolio session.
     * <p>
     * When called outside the dispatch thread of the command server,
     * waits here for the asynchronous operations to complete.
     */
    public void disconnect() {
        // Returns at once when not connected, so the finally blocks and listeners that call this
        // can call it repeatedly without effect.
        if (!connected) {
            return;
        }

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered discconnect at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        // reset session commands
        if (Mode.Interactive.equals(commandMode)) {
            fIo.resetSessionCommands();
        }
        // Cleared before any teardown work, so a nested call from the channel-closed listener
        // registered in connect() returns at the first check instead of running teardown twice.
        connected = false;

        File ws = activeWorkspace;
        if (ws != null) {
            try {
                ws = ws.getCanonicalFile();
            } catch (IOException e) {
                // keep the non-canonical path
            }
        }
        // Null when there is no active workspace, which also skips the shutdown wait below.
        String wsAbsoluteSlash = ws != null ? ws.getAbsolutePath().replaceAll("\\\\", "/") : null;
        
        // remove session workspace information
        if (activeWorkspace != null) {
            if (!silentAutoConnectDisconnect) {
                shell.getConsoleIO().output("Disconnect from workspace '" + activeWorkspace.getAbsolutePath() + "'.");
            }
            activeWorkspace = null;
        }

        // reset session discovered commands (restore visible properties of internal commands)
        if (Mode.Interactive.equals(commandMode)) {
            removeDiscoveredHelpGroups();
        }

        final AtomicInteger counter = new AtomicInteger(1);
        // The key must be built exactly as in __launchEclipseSession: canonical path with forward
        // slashes. Otherwise the launched process is not found and is not shut down. With no
        // active workspace the key is null, and the lookup finds nothing.
        final Process eclipseProcess = this.processes.remove(wsAbsoluteSlash);

        // close the channel, shutting down a server launched by this session first
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    checkChannel();
                    boolean asyncCompletion = false;
                    ICommandServerService service =
                      channel.getRemoteService(ICommandServerService.class);
                    if (service != null) {
                        service.removeListener(Session.this);
                        // if this session is expected to shutdown Eclipse,
                        // then send the shutdown request to workbench
                        if (eclipseProcess != null && eclipseKeepAliveTimeout <= 0) {
                            asyncCompletion = true;
                            String[] cmdarray = new String[] { "shutdown", Boolean.FALSE.toString() };
                            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                                public void doneExecute(IToken token, Exception error, Object result) {
                                    if (channel != null) {
                                        channel.close(); // channel is now null in the dispatch thread
                                        channel = null;
                                    }
                                    if (debug) {
                                        shell.getConsoleIO().outputException(error);
                                    }
                                    counter.decrementAndGet();
                                }
                            });
                        }
                    }
                    if (!asyncCompletion) {
                        if (channel != null) {
                            channel.close(); // channel is now null in the dispatch thread
                            channel = null;
                        }
                        counter.decrementAndGet();
                    }
                } catch (Exception e) {
                    if (debug) {
                        shell.getConsoleIO().outputException(e);
                    }
                    counter.decrementAndGet();
                }
            }
        };
        
        // On the dispatch thread the callbacks that decrement the counter could never run while
        // this thread waited, so the close runs inline and nobody waits. A server process this
        // session launched is destroyed at once if it has not exited, with no shutdown grace
        // period.
        if (Protocol.isDispatchThread()) {
            runnable.run();
            // destroy the server process if it is still running
            if (eclipseProcess != null) {
                try {
                    eclipseProcess.exitValue();
                } catch (IllegalThreadStateException e) {
                    eclipseProcess.destroy();
                }
            }
            return;            
        }

        Protocol.invokeLater(runnable);

        // if thread is not dispatch thread => wait (synchronous) and count down the shutdown process;
        try {
          // Busy-wait in 1 ms steps until the dispatch-thread callbacks bring the counter from 1
          // to 0. Every completion path in the runnable decrements it exactly once.
          while (counter.get() > 0) {
              Thread.sleep(1);
          }
        } catch (InterruptedException e) {
            if (debug) {
                shell.getConsoleIO().outputException(e);
            }
        }

        // if workbench has been shutdown, it will take some more time to 
        // actually destroy the process
        if (eclipseProcess != null && eclipseKeepAliveTimeout <= 0 && wsAbsoluteSlash != null) {
            // Seconds to wait for the server to exit after shutdown, with 120 as the default when
            // none is configured. For example, 120 gives an end time 120000 ms away, polled every
            // 100 ms; after that the process is destroyed.
            int timeout = eclipseServerShutdownTimeout >= 0 ? eclipseServerShutdownTimeout : 120;
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout * 1000;
            boolean exited = false;
            do {
                try {
                    eclipseProcess.exitValue();
                    exited = true;
                    break;
                } catch (IllegalThreadStateException e) {
                    // process is still running, wait for a tad more 
                    try {
                        Thread.sleep(100);                        
                    } catch (InterruptedException e2) {
                        if (debug) {
                            shell.getConsoleIO().outputException(e2);
                        }
                    }
                }
            } while (endTime > System.currentTimeMillis());
            if (!exited) {
                eclipseProcess.destroy();
            }
        }     

        // print timing info if enabled
        if (printTiming) {
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left disconnect at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
        }
    }

    /**
     * Try to connect to an Eclipse session described by the session parameter.
     *
     * @param session Eclipse session
     *
     * <p>
     * This method should be invoked outside dispatch thread (asserted below) 
     * since it contains a flow that waits for tasks to be completed.
     */
    public void connect(EclipseSession session) throws Exception {
        // The wait loop below is fed by callbacks on the dispatch thread, so calling this there
        // would wait forever.
        if (Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        assert session != null;

        if (connected) {
            return;
        }

        long started = System.currentTimeMillis();

        // print timing info if enabled
        if (printTiming) {
            shell.getConsoleIO().printTiming(Version.getName() + ": Entered connect at " +
                                             shell.getConsoleIO().formatDate(started));
        }

        // Starts at 1 for the single expected outcome, either opened or closed. When help groups
        // are discovered, that asynchronous reply does the decrement instead.
        final AtomicInteger counter = new AtomicInteger(1);
        final AtomicReference<Throwable> exception = new AtomicReference<Throwable>();

        // Note: this runnable itself is run in the dispatch thread
        // but calls a set of asynchronous operations ..
        Runnable runnable = new Runnable() {
            public void run() {
                // open channel
                channel = session.getPeer().openChannel();

                // setup a listener for the channel opened
                channel.addChannelListener(new IChannel.IChannelListener() {
                    public void onChannelOpened() {
                        // print timing info if enabled
                        if (printTiming) {
                            long current = System.currentTimeMillis();
                            shell.getConsoleIO().printTiming(Version.getName() + ": Connect onChannelOpened at " +
                                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
                        }
                        
                        // The listener is removed first so that a later close of this channel does
                        // not reach onChannelClosed and decrement the counter a second time.
                        channel.removeChannelListener(this);

                        // attach service listener to command server service just
                        // in case we will need it later to receive events
                        ICommandServerService service =
                            channel.getRemoteService(ICommandServerService.class);
                        if (service != null) {
                            service.addListener(Session.this);
                        }

                        // discover help groups in interactive mode or for the single 'help' command
                        if (Mode.Interactive.equals(commandMode) || (Mode.Single.equals(commandMode) && "help".equals(singleCmd) && singleCmdParams == null)) {
                            discoverAvailableHelpGroups(counter); // asynchronous operations
                        } else {
                            counter.decrementAndGet();
                        }
                    }

                    public void onChannelClosed(Throwable error) {
                        channel.removeChannelListener(this);
                        exception.set(error);
                        counter.decrementAndGet();
                    }

                    public void congestionLevel(int level) {
                        // no logic to handle CLs as of now        
                    }
                });
            }
        };

        // . invoke runnable immediately
        // . let it eventually run in the dispatch thread and initiate
        //   various asynchronous operations registered through its listeners
        Protocol.invokeLater(runnable);

        // . wait for the the asynchronous tasks to be completed in a synchronous
        //   way while making sure were are running outside the dispatch thread
        //   of the CS.
        try {
            while (counter.get() > 0) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            if (debug) {
                shell.getConsoleIO().outputException(e);
            }
        }

        // A null exception means onChannelOpened ran, so the channel is open.
        if (exception.get() == null) {
            activeWorkspace = new File(session.getWorkspaceRoot());

            // register for channel closed events
            Protocol.invokeAndWait(new Runnable() {
                public void run() {
                    channel.addChannelListener(new IChannel.IChannelListener() {
                        public void onChannelOpened() {
                          // unused
                        }

                        public void onChannelClosed(Throwable error) {
                            // disconnect from session if not already
                            if (channel != null) {
                                channel.removeChannelListener(this);
                            }
                            disconnect();
                        }

                        public void congestionLevel(int level) {
                            // no logic to handle CLs as of now        
                        }
                    });
                }
              });

            // Set only after the close listener is attached; disconnect() ignores calls made while
            // this is still false.
            connected = true;

            // reset outstanding session commands and discover the current possible set of new ones
            if (Mode.Interactive.equals(commandMode)) {
                fIo.updateSessionCommands();
            }
        } else {
            // FATAL ERROR
            Throwable error = exception.get();
            // A SocketException reporting "Connection reset" is not printed; every other failure
            // is.
            if (error != null && 
                (! (error instanceof SocketException) || 
                  !"Connection reset".equalsIgnoreCase(error.getMessage()))) {
                  
                shell.getConsoleIO().output("Communication Link Failure: " + error.getLocalizedMessage());
            }
            if (activeWorkspace != null) { // connector teardown sequence
                disconnect();
            }
        }

        // print timing info if enabled
        if (printTiming) {        
            long current = System.currentTimeMillis();
            shell.getConsoleIO().printTiming(Version.getName() + ": Left connect at " +
                                             shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
        }
    }

    /**
     * Install the default help groups to the interactive shell command line interface.
     */
    protected void initializeDefaultHelpGroups() {
        HelpHandler handler = this.helpHandler;

        // add the build-in command groups
        handler.addOrUpdateHelpGroup("all", "All Commands", false);
        handler.addOrUpdateHelpGroup("builtin", "manage the active pelrolio session", false);
    }

    /**
     * Discover available support commands to be registered as command runtime groups.
     * 
     * <p>
     * Must be called in the dispatch thread (asserted below).
     * 
     * @param counter an asynchronous operations counter
     */
    void discoverAvailableHelpGroups(final AtomicInteger counter) {
        // Each helper of this kind decrements the counter exactly once, on success, on error, or
        // with no service. The caller's wait loop depends on this.
        assert counter != null;
        
        if (!Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        checkChannel();

        // ask command server what commandRuntimes it has
        ICommandServerService service =
            channel.getRemoteService(ICommandServerService.class);
        if (service != null) {
            String[] cmdarray = new String[] { "help", "list-groups" };
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                @SuppressWarnings("unchecked")
                public void doneExecute(IToken token, Exception error, Object result) {
                    if (error == null && result instanceof Map) {
                        HelpHandler handler = Session.this.helpHandler;
                        Map<String,String> groups = (Map<String,String>)result;
                        for (Map.Entry<String,String> group : groups.entrySet()) {
                            handler.addOrUpdateHelpGroup(group.getKey(), group.getValue(), true);
                        }
                        counter.decrementAndGet();
                    } else {
                        counter.decrementAndGet();
                    }
                }
            });
        } else {
            counter.decrementAndGet();
        }
    }

    /**
     * Remove the discovered help groups from the interactive shell command line interface.
     */
    protected void removeDiscoveredHelpGroups() {
        HelpHandler handler = this.helpHandler;

        // Only groups learned from the server are removed; the built-in "all" and "builtin" groups
        // stay.
        for (String name : handler.getHelpGroupNames()) {
            // remove only previously discovered groups                        
            if (handler.isHelpGroupDiscovered(name)) {    
                // completely remove IDs previously added
                handler.removeHelpGroup(name);
            }
        }
    }


    /**
     * Discover the commands within given command group/topic. 
     * 
     * Must be called in the dispatch thread (asserted below).
     *
     * @param name the group/topic ID to look-up the commands
     * @param includeHiddenCmds false to consider visible commands only, 
     *                          true to also dump hidden commands
     * @param counter an asynchronous operations counter
     * @param commands a list of name/description discovered commands
     */
    public void discoverCommandsForHelpGroup(String name, final List<String[]> commands,
                                             boolean includeHiddenCmds, final AtomicInteger counter) {
        assert name != null;
        assert commands != null;
        assert counter != null;

        if (!Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        checkChannel();

        ICommandServerService service =
            channel.getRemoteService(ICommandServerService.class);
        if (service != null) {
            String[] cmdarray = new String[] { "help", "list-commands", name, Boolean.toString(includeHiddenCmds) };
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                @SuppressWarnings("unchecked")
                public void doneExecute(IToken token, Exception error, Object result) {
                    if (error == null && result instanceof Map) {
                        Map<Object,Object> map = (Map<Object,Object>)result;
                        for (Map.Entry<Object,Object> entry : map.entrySet()) {
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            commands.add(new String[] {key, value == null ? "" : value.toString()});
                        }
                        counter.decrementAndGet();
                    } else {
                        counter.decrementAndGet();
                    }
                }
            });
        } else {
            counter.decrementAndGet();
        }
    }

    /**
     * Check if given command group is visible.
     *
     * Must be called in the dispatch thread (asserted below).
     *
     * @param name the group/topic ID
     * @param includeHiddenCmds false to consider visible commands only, 
     *                          true to include hidden commands
     * @param counter an asynchronous operations counter
     * @param visible true if command group/topic is visible
     */
    public void isCommandGroupVisible(String name, final AtomicBoolean visible,
                                      boolean includeHiddenCmds, final AtomicInteger counter) {
        assert name != null;
        assert visible != null;
        assert counter != null;

        if (!Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        checkChannel();

        ICommandServerService service =
            channel.getRemoteService(ICommandServerService.class);
        if (service != null) {
            String[] cmdarray = new String[] { "help", "group-is-visible", name, Boolean.toString(includeHiddenCmds) };
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                public void doneExecute(IToken token, Exception error, Object result) {
                    if (error == null && result instanceof Boolean) {
                        visible.set((Boolean)result);
                        counter.decrementAndGet();
                    } else {
                        counter.decrementAndGet();
                    }
                }
            });
        } else {
            counter.decrementAndGet();
        }
    }


    /**
     * Print help text for a given command group.
     * <p>
     * Must be called in the dispatch thread (asserted below).
     *
     * @param name the group/topic ID
     * @param formatter the formatter that becomes responsible for the final printout
     * @param includeHiddenCmds false to consider visible commands only, 
     *                          true to include hidden commands
     * @param counter an asynchronous operations counter
     */
    public void printHelp(String name, final HelpFormatter formatter, boolean includeHiddenCmds, final AtomicInteger counter) {
        assert name != null;
        assert formatter != null;
        assert counter != null;

        if (!Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        checkChannel();

        ICommandServerService service =
            channel.getRemoteService(ICommandServerService.class);
        if (service != null) {
            String[] cmdarray = new String[] { "help", "print", name, Boolean.toString(includeHiddenCmds) };
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public void doneExecute(IToken token, Exception error, Object result) {
                    if (error == null) {
                        if (result instanceof String) {
                            formatter.append((String)result);
                        } else if (result instanceof Map) {
                            formatter.format((Map)result);
                        }
                        counter.decrementAndGet();
                    } else {
                        counter.decrementAndGet();
                    }
                }
            });
        } else {
            counter.decrementAndGet();
        }
    }


    /**
     * Channel listener reporting a channel closed with an error
     * while a command is executing.
     */
    final IChannel.IChannelListener channelListener =
        new IChannel.IChannelListener() {
            public void onChannelOpened() {
                // unused
            }
            // Only a close with an error is reported, and only then does the listener remove
            // itself. A normal close is ignored.
            public void onChannelClosed(Throwable error) {
                if (error != null) {
                    if (channel != null) {
                        channel.removeChannelListener(this);
                    }
                    printReplyToShell(error.getLocalizedMessage(), null);
                }
            }

            public void congestionLevel(int level) { }
        };

    private ConsoleIO fIo;
    private final void resetExecutionContext() {
        execCtx.clear();
        // The environment is copied in first, so a later "cwd" entry overrides any environment
        // variable of that name.
        execCtx.putAll(System.getenv()); // initialize environment context map with system environment map by default
        setCWD(System.getProperty("user.dir")); // initialize CWD with stored "user.dir" system property value
    }

    public final Map<String,String> getExecutionContext() {
         // An empty context is sent as null rather than as an empty map.
         return !execCtx.isEmpty() ? execCtx : null;
    }

    /**
     * Null or blank paths are ignored and the previous cwd is kept. On Windows the path is
     * canonicalised first; the stored value is always trimmed.
     */
    public final void setCWD(String cwd) {
        if (cwd == null || "".equals(cwd.trim())) {
            return;
        }
        if (Utils.isWindowsHost()) {
            try {
                cwd = new File(cwd).getCanonicalPath();
            } catch (IOException e) {
                // keep the non-canonical path
            }
        }
        execCtx.put("cwd", cwd.trim());
    }

    public final String getCWD() {
        return execCtx != null ? execCtx.get("cwd") : null;
    }

    /**
     * A thread to simulate non-blocking IO on character reading (keystrokes) from the console input
     * in a portable way.
     * <p>
     * A new thread is instantiated each time a command is launched and interrupted at the end of it.
     */
    private final class NonBlockingCharacterReadingThread extends Thread {
      private boolean stop = false;

      public void run() {
          long startTime = System.currentTimeMillis(); // track when thread is launched to allow
                                                       // for quickly pressing & releasing keys
                                                       // to accumulate in-buffer instead of generating events
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();

          boolean interruptSeen = false; // watch for interrupt

          try {
              int c;
              // A return of -2 means no key arrived within 10 ms and is skipped. -1, or a reader
              // without non-blocking mode, ends the loop. The stop flag is checked between reads,
              // so an interrupt takes effect within about 10 ms.
              while (!stop && (c = ((NonBlockingInputStream)shell.getConsoleIO().getReader().getInput()).isNonBlockingEnabled() ? 
                                    ((NonBlockingInputStream)shell.getConsoleIO().getReader().getInput()).read(10) : -1) != -1) {
                  if (c != -2) {
                      StringBuilder sb = new StringBuilder();
                      sb.appendCodePoint(c);
                      Object o = shell.getConsoleIO().getReader().getKeys().getBound(sb);
     
                      if (debug) {
                          System.out.println("Keystroke: " + c + ", " + o.toString());
                      }
                      
                      // determine event type
                      String type = o instanceof Operation &&
                                    o != Operation.SELF_INSERT ? "operation" : "character";
     
                      Object value = o instanceof Operation &&
                                     o != Operation.SELF_INSERT ? o.toString() : c;
     
                      boolean isInterrupt = (o == Operation.INTERRUPT);
                      // In batch mode the flag stops runScript() at its next loop check.
                      if (isInterrupt && Mode.Batch.equals(commandMode)) {
                        runScriptCanceled = true; // stop script execution only
                      }
     
                      long now = System.currentTimeMillis();
     
                      // buffer keystrokes to push them back to the reader later,
                      // otherwise send them as input events
                      if (!isInterrupt && (interruptSeen || now - startTime <= 1000)) {
                          buffer.write(c);
                      } else {
                          sendInputEvent(type, value);
                      }
     
                      // disconnect session if an interrupt keystroke character (ctrl-c) was read
                      // in non-interactive mode.
                      if (isInterrupt && !Mode.Interactive.equals(commandMode)) {
                          disconnect();
                          System.exit(3);
                      }
     
                      interruptSeen |= isInterrupt;
                  }
              }
          } catch (IOException e) {
              if (debug) {
                  shell.getConsoleIO().outputException(e);
              }
          } finally {
              // push buffered keystrokes back on the console reader
              if (buffer.size() > 0) {
                  try {
                      shell.getConsoleIO().getReader().unread(buffer.toByteArray());
                  } catch (IOException e) {
                      if (debug) {
                          e.printStackTrace();
                      }
                  }
              }
          }
      }

      /**
       * Setting stop is what ends the read loop, since the timed read does not necessarily react
       * to the thread interrupt itself.
       */
      public void interrupt() {
        this.stop = true;
        super.interrupt();
      }
    }

    /**
     * Sends given command to the active pelrolio session for execution.
     * <p>
     * Method has to be called outside dispatch thread, and enters a
     * synchronous flow starting the execution on command server side.
     * 
     * @param cmdarray the command to execute and its associated parameters
     *                 if any
     */
    public void execute(String[] cmdarray) {
      if (Protocol.isDispatchThread()) {
          throw new AssertionError("Illegal Thread Access");
      }
      long started = System.currentTimeMillis();

      isExecuting = true;

      // print timing info if enabled
      if (printTiming) {
          shell.getConsoleIO().printTiming(Version.getName() + ": Entered execute at " +
                                           shell.getConsoleIO().formatDate(started));
      }

      assert cmdarray != null;

      final Object sync = new Object();
      // A shutdown that succeeded leaves the server going away, so the session disconnects
      // afterwards.
      final boolean isShutdown = cmdarray.length > 0 && "shutdown".equals(cmdarray[0]);

      final AtomicBoolean success = new AtomicBoolean(false);

      Runnable runnable = new Runnable() {
        public void run() {
          try {
            checkChannel();
            // Registered for the duration of one command so that a channel closing with an error
            // while the command runs is printed.
            channel.addChannelListener(channelListener); // register for channel closed events
            ICommandServerService service =
                channel.getRemoteService(ICommandServerService.class);
              
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                public void doneExecute(IToken token, Exception error, Object result) {
                    try {
                        channel.removeChannelListener(channelListener); // un-register for channel closed events
                    } catch (Exception e) {
                        // could be if "unexpected disconnect" received        
                        if (debug) {
                            shell.getConsoleIO().outputException(e);
                        }
                    }
          
                    success.set(error == null);
          
                    // convert output to shell native format
                    Object out = 
                        result != null ? shell.getOutputConverter().convertOutput(result) : null;
                    printReplyToShell(error != null ? error.getLocalizedMessage() : null, 
                                      out != null ? out.toString() : null);
          
                    synchronized(sync) { sync.notifyAll(); }
                }
            });
          } catch (Exception e) {
              // e.g. no active workspace
              if (debug) {
                  shell.getConsoleIO().outputException(e);
              }
              // Failures before the request is sent, such as no open channel or no remote service,
              // still wake the caller. The command then counts as failed.
              synchronized(sync) {
                  sync.notifyAll();
              }
          }
        }
      };

      Thread t = null;
      
      // read keystrokes only if not disabled
      if (!runInBackground) {
          t = new NonBlockingCharacterReadingThread();
      }

      // The request is queued while this thread holds the monitor of sync, so the dispatch thread
      // cannot reach notifyAll until wait() below has released it. Moving invokeLater outside this
      // block could let the notification fire before the wait and block this thread for good.
      synchronized(sync) {
        Protocol.invokeLater(runnable);
        if (t != null) {
            t.start();
        }
        // wait on dispatch thread to complete
        try {
            sync.wait();
        } catch (InterruptedException e) {
            if (debug) {
                shell.getConsoleIO().outputException(e);
            }
        }
      }
      
      // stop not-so-busy-waiting thread
      if (t != null) {
          // Stops the keystroke reader and waits for it, so buffered keys are unread before the
          // next prompt reads input.
          t.interrupt();
          try {
              t.join();
          } catch (InterruptedException e) {
              // ignore
          }
      }

      try {
          if (refresh != null) {
              refresh.join();
          }
      } catch (InterruptedException e) {
          // ignore
      }

      if (isShutdown && success.get()) {
          disconnect();
      }

      // The shell sees 0 when the server returned no error and 1 otherwise.
      shell.setLastCmdExitCode(success.get() ? 0 : 1);

      // print timing info if enabled
      if (printTiming) {
          long current = System.currentTimeMillis();
          shell.getConsoleIO().printTiming(Version.getName() + ": Left execute at " +
                                           shell.getConsoleIO().formatDate(current) + " (" + (current - started) + " ms)");
      }    

      isExecuting = false;
    }

    /**
     * Sends an input command event notification to target using given type and value.
     *
     * @param type event type (key or operation)
     * @param value event value
     */
    public void sendInputEvent(final String type, final Object value) {
      Runnable runnable = new Runnable() {
          public void run() {
              // Events are sent only over an open channel of this implementation type; otherwise
              // the keystroke is dropped.
              if (channel instanceof AbstractChannel &&
                  channel.getState() == IChannel.STATE_OPEN) {
                  IService service = channel.getRemoteService("CommandServer");
                  if (service != null) {
                      // collect arguments; if any
                      Object[] args = new Object[] { type, value };
                      // send event notification
                      try {
                        ((AbstractChannel)channel).sendEvent(service, "input", JSON.toJSONSequence(args));
                      } catch (IOException e) {
                          if (debug) {
                              shell.getConsoleIO().outputException(e);
                          }
                      }
                  }
              }
          }
      };

      if (Protocol.isDispatchThread()) {
          runnable.run();
      } else {
          // From other threads the call waits for the send, so keystroke events reach the server
          // in the order they were read.
          Protocol.invokeAndWait(runnable);
      }
    }

    /**
     * Prints given error/output text string using the shell TCF/Shell layers.
     *
     * @param error the error message string (could be null)
     */
    public void printReplyToShell(String error, String result) {
      String out = "";

      // An error takes precedence; when both are given, the result is not printed.
      if (error != null) {
          // strip out the unnecessary part of the string in case
          // it's of the form TCF error report
          if (error.startsWith("TCF error report")) {
            // 11 is the length of "Error text:", so the slice runs from just after that label up
            // to "Error code:". For example, "...Error text: boom Error code: 5" yields "boom".
            error = error.substring((error.indexOf("Error text:")+11),error.indexOf("Error code:"));
            error = error.trim();
          }

          out += error.trim();
          if (!"".equals(out.trim())) {
              shell.getConsoleIO().error(out.trim(), null);
          }
      } else if (result != null && !"".equals(result.trim())) {
          out += result.trim();
          if (!"".equals(out.trim())) {
              shell.getConsoleIO().output(out.trim());
          }
      }
    }

    /**
     * Prints given progress text string using the shell TCF/Shell layers.
     *
     */
    public void printProgressToShell(String progress) {
        String out = "";

        // Null or empty progress text prints nothing.
        if (progress != null && !"".equals(progress)) {
            out += progress;
        }

        if (!"".equals(out)) {  
            shell.getConsoleIO().progress(out);
        }
    }

    @Override
    public void commandListChanged() {       
        // the refresh waits on the dispatch thread, so an event starts it beside; execute() joins it
        if (Protocol.isDispatchThread()) {
            (refresh = new Thread(this::commandListChanged, "commandListChanged")).start();
            return;
        }
        // remove previously discovered groups and IDs
        removeDiscoveredHelpGroups();

        // discover new auxiliary available command groups
        final AtomicInteger counter = new AtomicInteger(1);
        // The lookup serves only as a check that the workspace's server is still discoverable;
        // without one the groups already removed above stay removed.
        final EclipseSession session = getEclipseSession(this.activeWorkspace.getAbsolutePath());
        if (session == null) {
            return;
        }

        Runnable runnable = new Runnable() {
          @Override
          public void run() {
              discoverAvailableHelpGroups(counter);
          }
        };

        Protocol.invokeLater(runnable);

        // wait for completion (synchronous operations)
        try {
            while (counter.get() > 0) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            if (debug) {
                shell.getConsoleIO().outputException(e);
            }
        }
    }

    @Override
    public void echo(String text) {
        if (text != null) {
            shell.getConsoleIO().echo(shell.getPath(), text);
        }
    }

    @Override
    public void timing(String message, long time, int elapsed) {
        assert message != null;
        
        if (printTiming) {
            String timef = shell.getConsoleIO().formatDate(time);
            
            // A "{0}" placeholder is replaced by the formatted time, otherwise " at <time>" is
            // appended. The elapsed suffix appears only for values above 0, for example " (250
            // ms)".
            if (message.contains("{0}")) {
                message = message.replace("{0}", timef);
            } else {
                message += " at " + timef;
            }
            String elapsedf = "";
            
            if (elapsed > 0) {
                elapsedf = " (" + elapsed + " ms)";
            }
            
            shell.getConsoleIO().printTiming(Version.getName() + ": " + message + elapsedf);
        }
    }
    
    /**
     * Dump given command group information.
     * 
     * Must be called in the dispatch thread (asserted below).
     * 
     * @param commands the discovered commands
     * @param includeHiddenCmds false to consider visible commands only, 
     *                           true to also dump hidden commands
     * @param inHTML true for HTML dump format,
     *               false for plain text format
     * @param counter an asynchronous operations counter
     */
    public void dumpCommands(final Map<String,String> commands, boolean includeHiddenCmds, boolean inHTML, final AtomicInteger counter) {
        assert commands != null;
        assert counter != null;
        
        if (!Protocol.isDispatchThread()) {
            throw new AssertionError("Illegal Thread Access");
        }

        checkChannel();

        ICommandServerService service =
            channel.getRemoteService(ICommandServerService.class);
        if (service != null) {
            String[] cmdarray = null; 
            if (inHTML) {
                cmdarray = new String[] { "help", "html-dump-commands", Boolean.toString(includeHiddenCmds) };
            } else {
                cmdarray = new String[] { "help", "dump-commands", Boolean.toString(includeHiddenCmds) };
            }
            service.execute(cmdarray, getExecutionContext(), new ICommandServerService.DoneExecute() {
                @SuppressWarnings("unchecked")
                public void doneExecute(IToken token, Exception error, Object result) {
                    if (error == null && result instanceof Map) {
                        Map<String,String> discovered = (Map<String,String>)result;                        
                        // Only non-empty replies are merged; entries already in the caller's map
                        // are overwritten by key.
                        if (!discovered.isEmpty()) {
                            commands.putAll(discovered);
                        }
                        counter.decrementAndGet();
                    } else {
                        counter.decrementAndGet();
                    }
                }
            });
        } else {
            counter.decrementAndGet();
        }    
    }

    /**
     * Return the workspace location of an Eclipse session owned by the user
     * executing the shell, preferring the one containing given file.
     *
     * @param file the file to find the workspace for
     *
     * @return pelrolio workspace location that was launched by the user,
     *         null if no such workspace is found
     */
    public String getEditFileWorkspace(String file) {
        EclipseSession[] sessions = discoveryHandler.discover(); 

        String systemUser = System.getProperty("user.name");

        // no Eclipse session
        if (sessions.length == 0) {
            return null;
        }

        // exactly one Eclipse session available
        if (sessions.length == 1) {
            // With a single session, it is used only if the current user owns it; the file is not
            // looked at.
            boolean isSystemUser = sessions[0].getUser().equals(systemUser);
            if (isSystemUser) {
                return sessions[0].getWorkspaceRoot();
            } else {
                return null;
            }
        } 

        File f = new File(file);
        String bestWsRoot = null;

        // more than one Eclipse session
        for (EclipseSession session : sessions) {
            boolean isSystemUser = session.getUser().equals(systemUser);
            if (isSystemUser) {
                String wsRoot = session.getWorkspaceRoot();
                // The first session owned by the current user is the fallback when no owned
                // workspace contains the file.
                if (bestWsRoot == null) {
                    bestWsRoot = wsRoot; // a user-owned Eclipse session
                }
                // A relative file path cannot be matched, so the first owned session is returned
                // as is.
                if (!f.isAbsolute()) {
                    return wsRoot;
                }
                try {
                    // The match is a prefix test on canonical paths, whole names only.
                    if ((f.getCanonicalPath() + File.separator).startsWith(new File(wsRoot).getCanonicalPath() + File.separator)) {
                        System.err.println("wsRoot " + wsRoot);
                        return wsRoot;
                    }
                } catch (IOException e) {
                    // path lookup failed, continue searching
                }
            }
        }

        return bestWsRoot;
    }
}
