package eventbus;

import finder.SubscriberFinder;
import events.EventInvoker;

/**
 * Lets callers choose how the Dispatcher is built. DefaultDispatcherFactory returns a plain new
 * instance on each call.
 */
public interface DispatcherFactory {

    /**
     * Create new dispatcher.
     *
     * @param finder subscriber finder
     * @param subscriberFactory subscriber factory
     * @param eventInvoker event invoker
     * @return dispatcher
     */
    public Dispatcher createDispatcher(SubscriberFinder finder,
                                       SubscriberFactory subscriberFactory,
                                       EventInvoker eventInvoker);
}
