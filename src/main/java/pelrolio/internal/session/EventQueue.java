/*
 * Runs queued runnables one at a time, in the order invokeLater added them, on a single daemon
 * thread that start launches. The dispatch loop waits on this object's monitor until work or
 * shutdown arrives. It takes the head under the lock and runs it outside the lock, so other
 * threads can keep queueing. A throwing runnable is logged and the loop goes on.
 */
package pelrolio.internal.session;

import java.util.LinkedList;

import org.eclipse.tcf.protocol.IEventQueue;
import org.eclipse.tcf.protocol.Protocol;

/**
 * The TCF event queue of a session: one dispatch thread that runs the queued runnables in order.
 */
public final class EventQueue implements IEventQueue, Runnable {

    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private final Thread thread = new Thread(this, "TCF Event Dispatch");
    private boolean shutdown = false;

    public EventQueue() {
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }

    public synchronized void invokeLater(Runnable runnable) {
        assert runnable != null;
        queue.add(runnable);
        notifyAll();
    }

    public boolean isDispatchThread() {
        return Thread.currentThread() == thread;
    }

    public void run() {
        while (true) {
            Runnable runnable;
            synchronized (this) {
                while (queue.isEmpty() && !shutdown) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Shutdown is checked before the queue, so runnables still queued are dropped, not
                // run.
                if (shutdown) {
                    return;
                }
                runnable = queue.removeFirst();
            }
            try {
                runnable.run();
            } catch (Throwable x) {
                // a failing event must not stop the dispatch of the others
                Protocol.log("Unhandled exception in event dispatch", x);
            }
        }
    }
}
