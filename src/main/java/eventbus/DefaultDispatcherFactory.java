/*
 * Implements DispatcherFactory by building a plain Dispatcher from the given finder, subscriber
 * factory and event invoker, with no caching, so each call returns a new instance.
 */
package eventbus;

import events.EventInvoker;
import finder.SubscriberFinder;

public class DefaultDispatcherFactory implements DispatcherFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public Dispatcher createDispatcher(SubscriberFinder finder,
                                       SubscriberFactory subscriberFactory,
                                       EventInvoker eventInvoker)
    {
        return new Dispatcher(finder, subscriberFactory, eventInvoker);
    }

}
