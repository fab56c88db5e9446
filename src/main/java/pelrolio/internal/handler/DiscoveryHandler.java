package pelrolio.internal.handler;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tcf.core.TransientPeer;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.Protocol;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.internal.Version;
import pelrolio.internal.session.EclipseSession;
import pelrolio.internal.session.Session;
import pelrolio.utils.Utils;

public class DiscoveryHandler extends AbstractHandler {
    /** Milliseconds that a server is given to answer a capabilities request. */
    public static final long ANSWER_TIMEOUT = 5000;

    /**
     * Creates a new Discovery handler associated to the given session
     *
     * @param session
     *            the session that is associated with the newly created handler
     */
    public DiscoveryHandler(final Session session) {
        super(session);
    }

    /**
     * The method blocks while it waits for callbacks that only the dispatch thread delivers, so it
     * must be called from another thread.
     */
    public EclipseSession[] discover() {
        if (Protocol.isDispatchThread())
            throw new AssertionError("Illegal Thread Access");

        final long started = System.currentTimeMillis();
        if (session.printTiming) {
            session.shell.getConsoleIO().printTiming(Version.getName()
                    + ": Entered discover at "
                    + session.shell.getConsoleIO().formatDate(started));
        }

        // Synchronized: a peer that answers after the wait below has ended still adds to it.
        final List<EclipseSession> sessions = Collections.synchronizedList(new ArrayList<EclipseSession>());
        final List<IPeer> discovered = new ArrayList<IPeer>();

        File[] files = null;
        final File tempDir = Utils.getTempDir();
        // If the directory cannot be read, or listFiles returns null, no peers are found and the
        // method returns an empty array.
        if (tempDir.canRead()) {
            files = tempDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name != null) && (name.startsWith(".IPC_"));
                }
            });
        }

        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.canRead()) {
                    Properties props = new Properties();

                    FileReader reader = null;
                    try {
                        reader = new FileReader(file);
                        // A failed load is only reported; the file is skipped later because,
                        // without a "port" property, port stays -1.
                        props.load(reader);
                    } catch (IOException e) {
                        if (session.debug)
                            session.shell.getConsoleIO().outputException(e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                if (session.debug)
                                    session.shell.getConsoleIO().outputException(e);
                            }
                        }
                    }

                    int port = -1;
                    try {
                        String value = props.getProperty("port");
                        if (value != null) {
                            // Integer.decode also accepts hex and octal, so "0x1F90" gives 8080;
                            // an unparseable value leaves port at -1 and the file is skipped.
                            port = Integer.decode(value);
                        }
                    } catch (NumberFormatException e) {
                        if (session.debug)
                            session.shell.getConsoleIO().outputException(e);
                    }

                    // A name without a user part, e.g. ".IPC_x", is not a server's discovery file.
                    if (port != -1 && file.getName().lastIndexOf('_') > 4) {
                        Map<String, String> attrs = new HashMap<String, String>();
                        attrs.put(IPeer.ATTR_ID, "TCP:127.0.0.1:" + port);
                        attrs.put(IPeer.ATTR_NAME, "Eclipse Command Server");
                        attrs.put(IPeer.ATTR_TRANSPORT_NAME, "TCP");
                        attrs.put(IPeer.ATTR_IP_HOST, "127.0.0.1");
                        attrs.put(IPeer.ATTR_IP_PORT, Integer.valueOf(port).toString());
                        // Records the file path so that onChannelClosed can delete this file if
                        // the peer turns out to be unreachable.
                        attrs.put("Path", file.getAbsolutePath());

                        // For ".IPC_user_42" this takes index 5 up to the last '_' at 9, giving
                        // "user".
                        String user = file.getName().substring(5, file.getName().lastIndexOf('_'));

                        // The substring is never null; a blank user part simply leaves
                        // ATTR_USER_NAME unset.
                        if (user != null && !"".equals(user.trim())) {
                            attrs.put(IPeer.ATTR_USER_NAME, user.trim());
                        }

                        final IPeer peer = new TransientPeer(attrs);
                        discovered.add(peer);
                    }
                }
            }
        }

        if (discovered.size() > 0) {

            // Counts the peers still pending, and each peer must decrement the counter exactly
            // once for the wait below to end before the timeout.
            final AtomicInteger counter = new AtomicInteger(discovered.size());

            Runnable runnable = new Runnable() {
                public void run() {
                    for (final IPeer peer : discovered) {
                        // The loop runs on the dispatch thread through invokeLater, so channel
                        // callbacks and the list of peers are handled there.
                        final IChannel channel = peer.openChannel();
                        channel.addChannelListener(new IChannel.IChannelListener() {
                            public void onChannelOpened() {
                                // The listener is removed before any close(), so the close() calls
                                // below do not also reach onChannelClosed and decrement the
                                // counter a second time.
                                channel.removeChannelListener(this);
                                // channel is opened, get the desired ICommandServerService
                                ICommandServerService service = channel.getRemoteService(ICommandServerService.class);
                                if (service != null) {
                                    service.getCapabilities(new ICommandServerService.DoneGetCapabilities() {
                                        @Override
                                        public void doneGetCapabilities(IToken token, Exception error, Map<String, Object> capabilities) {
                                            // capabilities is null when the call failed; a missing
                                            // or empty workspace location drops the peer without
                                            // creating a session.
                                            String ws_loc = capabilities != null ? (String) capabilities.get(ICommandServerService.CAP_WORKSPACE_LOC) : null;
                                            if (ws_loc != null && !"".equals(ws_loc)) {
                                                final EclipseSession session = new EclipseSession(peer.getUserName(), peer,
                                                        Integer.valueOf(peer.getAttributes().get(IPeer.ATTR_IP_PORT)), ws_loc);
                                                // Written on the dispatch thread; the calling thread
                                                // reads the list once the counter has reached zero
                                                // or the time is up.
                                                sessions.add(session);
                                            }
                                            channel.close();
                                            counter.decrementAndGet();
                                        }
                                    });
                                }
                                else {
                                    channel.close();
                                    counter.decrementAndGet();
                                }
                            }
                            public void onChannelClosed(Throwable error) {
                                channel.removeChannelListener(this);
                                // An error here means the channel never opened, so the discovery
                                // file is treated as stale and deleted; the counter is decremented
                                // either way.
                                if (error != null) {
                                    // the peer is not reachable, delete its discovery file
                                    File file = new File(peer.getAttributes().get("Path"));
                                    file.delete();
                                }
                                counter.decrementAndGet();
                            }

                            public void congestionLevel(int level) {
                            }
                        });

                    }
                }
            };
            Protocol.invokeLater(runnable);

            // don't leave this method until all discovered peers have answered, or the time is up
            try {
                // Polls in 1 ms steps; a peer that has not answered within ANSWER_TIMEOUT is left
                // out.
                long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
                // With three peers of which two answer, for example, the loop waits the full 5000
                // ms and then returns the two sessions.
                while (counter.get() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, leaving the session list possibly incomplete.
                Thread.currentThread().interrupt();
                if (session.debug)
                    session.shell.getConsoleIO().outputException(e);
            }
        }

        if (!sessions.isEmpty())
            Collections.sort(sessions, new Comparator<EclipseSession>() {
                public int compare(EclipseSession o1, EclipseSession o2) {
                    if (o1 == null || o2 == null)
                        return 0;
                    return Integer.valueOf(o1.getPort()).compareTo(Integer.valueOf(o2.getPort()));
                }
            });

        if (session.printTiming) {
            long current = System.currentTimeMillis();
            session.shell.getConsoleIO().printTiming(Version.getName()
                    + ": Left discover at " + session.shell.getConsoleIO().formatDate(current) + " ("
                    + (current - started) + " ms)");
        }

        // Copies the list into an array, which is empty when no server qualified.
        return sessions.toArray(new EclipseSession[sessions.size()]);
    }
}
