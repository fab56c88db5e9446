// A small stand-in for the TCF library class Protocol, written for this project.
package org.eclipse.tcf.protocol;

/**
 * The event queue and the logger that every channel uses.
 */
public final class Protocol {

    private static volatile IEventQueue queue;
    private static volatile ILogger logger;

    private Protocol() {
    }

    public static void setLogger(ILogger l) {
        logger = l;
    }

    /**
     * Reports channel trouble to the logger, or to System.err when none is set.
     */
    public static void log(String msg, Throwable x) {
        ILogger l = logger;
        if (l != null) {
            l.log(msg, x);
        } else {
            System.err.println(msg);
            if (x != null) x.printStackTrace();
        }
    }

    public static void setEventQueue(IEventQueue q) {
        queue = q;
    }

    public static void invokeLater(Runnable runnable) {
        IEventQueue q = queue;
        if (q == null) throw new IllegalStateException("No event queue");
        q.invokeLater(runnable);
    }

    /**
     * Runs the runnable on the dispatch thread and waits for it; on that thread it runs at once.
     * An interrupted wait returns early with the interrupt flag set.
     */
    public static void invokeAndWait(final Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        final boolean[] done = new boolean[1];
        invokeLater(() -> {
            try {
                runnable.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static boolean isDispatchThread() {
        IEventQueue q = queue;
        return q != null && q.isDispatchThread();
    }
}
