// A small stand-in for the TCF library interface ILogger, written for this project.
package org.eclipse.tcf.protocol;

/**
 * Receives the channel trouble reported by the protocol.
 */
public interface ILogger {

    void log(String msg, Throwable x);
}
