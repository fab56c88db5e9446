// A small stand-in for the TCF library interface IServiceProvider, written for this project.
package org.eclipse.tcf.protocol;

/**
 * Gives a channel its local services and proxies for the services of the other end.
 */
public interface IServiceProvider {

    IService[] getLocalService(IChannel channel);

    IService getServiceProxy(IChannel channel, String service_name);
}
