// A small stand-in for the TCF library interface IChannel, written for this project.
package org.eclipse.tcf.protocol;

/**
 * A connection to a peer. Every listener runs on the dispatch thread.
 */
public interface IChannel {

    static final int
        STATE_OPENING = 0,
        STATE_OPEN = 1,
        STATE_CLOSED = 2;

    int getState();

    void close();

    void addChannelListener(IChannelListener listener);

    void removeChannelListener(IChannelListener listener);

    IService getRemoteService(String name);

    /**
     * Looks the proxy up by the static field NAME of the given interface.
     */
    <V extends IService> V getRemoteService(Class<V> service_interface);

    void addEventListener(IService service, IEventListener listener);

    void removeEventListener(IService service, IEventListener listener);

    interface IChannelListener {
        void onChannelOpened();
        void onChannelClosed(Throwable error);
        void congestionLevel(int level);
    }

    interface IEventListener {
        void event(String name, byte[] data);
    }

    interface ICommandServer {
        void command(IToken token, String name, byte[] data);
    }
}
