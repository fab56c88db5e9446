package pelrolio.internal.handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pelrolio.internal.session.Session;

/**
 * The {@code DynamicHandler} forwards dynamic commands, called through the
 * reflected {@code invoke} method, to the session for execution.
 */
public final class DynamicHandler extends AbstractHandler {

    private Method method = null;

    /**
     * Creates a new DynamicHandler associated to the given session
     *
     * @param session
     *            the session that is associated with the newly created handler
     */
    public DynamicHandler(final Session session) {
        super(session);

        try {
            // Looks up this class's public invoke(String, Object[]) by reflection; renaming it or
            // changing its signature makes construction fail.
            method = this.getClass().getMethod("invoke", new Class[] { String.class, Object[].class });
        } catch (Exception e) {
            if (session.debug)
                session.shell.getConsoleIO().outputException(e);
        }

        // Fails construction rather than leave a handler with no method to hand out.
        if (method == null)
            throw new IllegalArgumentException("Field 'method' must be not null!");
    }

    public Method getMethod() {
        assert method != null;
        return method;
    }

    public Object invoke(final String name, final Object[] parameters) {

        if (session.activeWorkspace == null) {
            // Returns an error text instead of executing when no workspace is active.
            return "Failed. No active workspace set.";
        }

        assert name != null;

        List<String> cmdarray = new ArrayList<String>();
        cmdarray.add(name);

        if (parameters != null)
            for (Object o : parameters)
                cmdarray.add(o.toString());

        session.execute(cmdarray.toArray(new String[cmdarray.size()]));

        // Null is returned after execution; any output is left to the session.
        return null;
    }
}
