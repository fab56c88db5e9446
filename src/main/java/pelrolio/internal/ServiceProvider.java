/*
 * Lets the TCF framework obtain a CommandServerProxy, bound to this session and the given channel,
 * whenever the service named ICommandServerService.NAME is requested. No local services are
 * offered, and any other service name yields null.
 */
package pelrolio.internal;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IService;
import org.eclipse.tcf.protocol.IServiceProvider;

import pelrolio.interfaces.ICommandServerService;
import pelrolio.internal.session.Session;

public class ServiceProvider implements IServiceProvider {

    private final Session session;

    public ServiceProvider(Session session) {
        assert session != null;
        this.session = session;
    }

    public IService[] getLocalService(IChannel channel) {
        return null;
    }

    public IService getServiceProxy(IChannel channel, String service_name) {
        if (ICommandServerService.NAME.equals(service_name)) {
            return new CommandServerProxy(session, channel);
        }
        return null;
    }
}
