// A small stand-in for the TCF library interface IService, written for this project.
package org.eclipse.tcf.protocol;

/**
 * A service offered over a channel, local or a proxy of a remote one.
 */
public interface IService {

    String getName();
}
