// A small stand-in for the TCF library interface IEventQueue, written for this project.
package org.eclipse.tcf.protocol;

/**
 * The queue whose single dispatch thread runs every protocol callback.
 */
public interface IEventQueue {

    void invokeLater(Runnable runnable);

    boolean isDispatchThread();
}
