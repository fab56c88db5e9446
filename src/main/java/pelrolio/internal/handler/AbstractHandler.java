package pelrolio.internal.handler;

import pelrolio.internal.session.Session;

/**
 * Base for handlers bound to one session; the session must not be null and never changes.
 */
public abstract class AbstractHandler {

    protected final Session session;
    /**
     * Creates a new handler associated to the given session.
     *
     * @param session
     *            the session that is associated with the newly created handler
     */
    public AbstractHandler(final Session session) {
        assert session != null;
        this.session = session;
    }
}
