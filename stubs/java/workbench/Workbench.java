/*
 * A plain stand-in for the Workbench IDE, written for this project (not the IDE's code): it serves
 * the "CommandServer" service of a workspace over the TCF replacement's channels.
 */
package workbench;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.tcf.core.ChannelTCP;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.Protocol;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.internal.session.EventQueue;
import pelrolio.utils.Utils;

/**
 * The start: {@code workbench.Workbench [launcher options] -data <workspace>}. Listens on
 * 127.0.0.1, announces the port in the discovery file {@code .IPC_<user>_<port>} and runs until
 * the "shutdown" command, a TERM signal, or (with {@code -DIPC.keepalive.timeout=<s>} above 0,
 * 600 when not given) that many seconds without a connection.
 */
public final class Workbench {

    static final IService SERVICE = new IService() {
        public String getName() {
            return ICommandServerService.NAME;
        }
    };

    private static File discoveryFile;
    private static int openChannels = 0;
    private static long idleSince = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        String data = null;
        for (int i = 0; i < args.length; i++) {
            if ("-data".equals(args[i]) && i + 1 < args.length) {
                data = args[++i];
            } else if (("-application".equals(args[i]) || "-configuration".equals(args[i])) && i + 1 < args.length) {
                // An Eclipse launcher uses -application to pick the application to run and
                // -configuration to set its configuration area; here both values are only stepped
                // over, so they are never mistaken for -data or another option.
                i++; // not used by the stand-in
            }
        }
        if (data == null) {
            System.err.println("Usage: wrwb [-nosplash] [-application <id>] [-configuration <dir>] -data <workspace> [-vmargs ...]");
            System.exit(1);
        }
        final File workspace = new File(data).getCanonicalFile();
        if (!workspace.isDirectory() && !workspace.mkdirs()) {
            System.err.println("Cannot create workspace directory: " + workspace);
            System.exit(1);
        }

        EventQueue queue = new EventQueue();
        Protocol.setEventQueue(queue);
        queue.start();

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        File tempDir = Utils.getTempDir();
        tempDir.mkdirs();
        discoveryFile = new File(tempDir, ".IPC_" + System.getProperty("user.name") + "_" + server.getLocalPort());
        Files.write(discoveryFile.toPath(), ("port=" + server.getLocalPort() + "\n").getBytes("UTF-8"));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                discoveryFile.delete();
            }
        });

        final int keepAlive = Integer.getInteger("IPC.keepalive.timeout", 600);
        if (keepAlive > 0) {
            Thread watchdog = new Thread("keep-alive") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        synchronized (Workbench.class) {
                            if (openChannels == 0 && System.currentTimeMillis() - idleSince > keepAlive * 1000L) {
                                System.exit(0);
                            }
                        }
                    }
                }
            };
            watchdog.setDaemon(true);
            watchdog.start();
        }

        while (true) {
            final Socket socket = server.accept();
            Protocol.invokeLater(new Runnable() {
                public void run() {
                    open(socket, workspace);
                }
            });
        }
    }

    private static void open(Socket socket, File workspace) {
        ChannelTCP channel = new ChannelTCP(socket, new IService[] { SERVICE });
        CommandServer commandServer = new CommandServer(channel, workspace);
        channel.addCommandServer(SERVICE, commandServer);
        channel.addEventListener(SERVICE, commandServer);
        synchronized (Workbench.class) {
            openChannels++;
        }
        channel.addChannelListener(new IChannel.IChannelListener() {
            public void onChannelOpened() {
            }

            public void onChannelClosed(Throwable error) {
                synchronized (Workbench.class) {
                    openChannels--;
                    idleSince = System.currentTimeMillis();
                }
            }

            public void congestionLevel(int level) {
            }
        });
    }

    /**
     * Ends the process a moment after the last reply went out; the discovery file goes at once.
     */
    static void shutdown() {
        discoveryFile.delete();
        new Thread("shutdown") {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // exit anyway
                }
                System.exit(0);
            }
        }.start();
    }
}
