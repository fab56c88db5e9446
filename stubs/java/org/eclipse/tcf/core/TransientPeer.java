// A small stand-in for the TCF library class TransientPeer, written for this project.
package org.eclipse.tcf.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;

/**
 * A peer known only by its attributes; channels go over TCP to its host and port.
 */
public class TransientPeer implements IPeer {

    private final Map<String,String> attrs;

    public TransientPeer(Map<String,String> attrs) {
        this.attrs = Collections.unmodifiableMap(new HashMap<String,String>(attrs));
    }

    public Map<String,String> getAttributes() {
        return attrs;
    }

    public String getUserName() {
        return attrs.get(ATTR_USER_NAME);
    }

    public IChannel openChannel() {
        return new ChannelTCP(this, attrs.get(ATTR_IP_HOST), Integer.parseInt(attrs.get(ATTR_IP_PORT)));
    }
}
