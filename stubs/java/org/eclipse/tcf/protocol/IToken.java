// A small stand-in for the TCF library interface IToken, written for this project.
package org.eclipse.tcf.protocol;

/**
 * Names one command sent over a channel.
 */
public interface IToken {
}
