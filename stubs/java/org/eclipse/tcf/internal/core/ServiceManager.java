// A small stand-in for the TCF library class ServiceManager, written for this project.
package org.eclipse.tcf.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IServiceProvider;

/**
 * Holds the service providers that give each channel its local services and remote proxies.
 */
public class ServiceManager {

    private static final List<IServiceProvider> providers = new CopyOnWriteArrayList<IServiceProvider>();

    public static void addServiceProvider(IServiceProvider provider) {
        providers.add(provider);
    }

    public static void removeServiceProvider(IServiceProvider provider) {
        providers.remove(provider);
    }

    /**
     * The local services all providers offer on the channel.
     */
    public static IService[] getLocalServices(IChannel channel) {
        List<IService> services = new ArrayList<IService>();
        for (IServiceProvider p : providers) {
            IService[] s = p.getLocalService(channel);
            if (s != null) services.addAll(Arrays.asList(s));
        }
        return services.toArray(new IService[services.size()]);
    }

    /**
     * The first proxy a provider makes for the remote service, or null.
     */
    public static IService getServiceProxy(IChannel channel, String name) {
        for (IServiceProvider p : providers) {
            IService s = p.getServiceProxy(channel, name);
            if (s != null) return s;
        }
        return null;
    }
}
