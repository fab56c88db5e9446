package pelrolio.internal.session;

import org.eclipse.tcf.protocol.IPeer;

/**
 * The state binding between a console shell and an eclipse plugin.
 */
public final class EclipseSession {
    /**
     * All four fields are set once in the constructor and asserted non-null, with port asserted
     * non-negative, so instances are immutable.
     */
    private final String user;                    // Host user
    private final IPeer peer;                     // TCF peer
    private final int port;                       // TCP port
    private final String workspaceRoot;           // Path to the 'workspace' directory

    /**
     * Creates a new eclipse session.
     * 
     * @param user The Host login user. Not <code>null</code>.
     * @param peer The TCF peer. Not <code>null</code>.
     * @param port The TCP port. Not negative.
     * @param ws the full local path to Eclipse's 'workspace' directory. Not <code>null</code>.
     */
    public EclipseSession(String user, IPeer peer, int port, String ws) {
        assert user != null;
        this.user = user;
        assert peer != null;
        this.peer = peer;
        assert port >= 0;
        this.port = port;
        assert ws != null;
        workspaceRoot = ws;
    }

    public String getUser() {
        return user;
    }

    public IPeer getPeer() {
        return peer;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return Gets the full path to the Eclipse workspace.
     */
    public String getWorkspaceRoot() {
        return workspaceRoot;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal sessions get equal hash
        // codes.
        return user.hashCode() ^ peer.hashCode() ^ Integer.valueOf(port).hashCode() ^ workspaceRoot.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof EclipseSession) {
            return user.equals(((EclipseSession) obj).user) && peer.equals(((EclipseSession) obj).peer)
                && port == ((EclipseSession) obj).port && workspaceRoot.equals(((EclipseSession) obj).workspaceRoot);
        }
        // For any other type this falls back to identity comparison, which yields false.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(getClass().getSimpleName() + ": ");
        buffer.append("user = " + user);
        // The IP host is included only when the peer carries that attribute.
        if (peer.getAttributes().get(IPeer.ATTR_IP_HOST) != null) {
            buffer.append(", ip_host = " + peer.getAttributes().get(IPeer.ATTR_IP_HOST));
        }
        buffer.append(", port = " + port);
        buffer.append(", workspaceRoot = " + workspaceRoot);
        return buffer.toString();
    }
}
