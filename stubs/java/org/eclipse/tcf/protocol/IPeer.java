// A small stand-in for the TCF library interface IPeer, written for this project.
package org.eclipse.tcf.protocol;

import java.util.Map;

/**
 * A peer that channels can be opened to, described by its attributes.
 */
public interface IPeer {

    static final String
        ATTR_ID = "ID",
        ATTR_NAME = "Name",
        ATTR_TRANSPORT_NAME = "TransportName",
        ATTR_IP_HOST = "Host",
        ATTR_IP_PORT = "Port",
        ATTR_USER_NAME = "UserName";

    Map<String,String> getAttributes();

    String getUserName();

    IChannel openChannel();
}
