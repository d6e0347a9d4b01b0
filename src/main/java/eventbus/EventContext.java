package eventbus;

import java.util.Collection;

import events.EventInvoker;
import interceptors.Interceptor;
import interceptors.Invocation;
import finder.SubscriberConfig;

public class EventContext {

    /**
     * Event method invoker.
     */
    private final EventInvoker invoker;

    /**
     * Subscriber configuration.
     */
    private final SubscriberConfig config;

    private final Collection interceptors;

    /**
     * The three references are stored as given.
     */
    public EventContext(EventInvoker invoker,
                        SubscriberConfig config,
                        Collection interceptors)
    {
        this.invoker = invoker;
        this.config = config;
        this.interceptors = interceptors;
    }

    /**
     * Returns subscriber configuration.
     *
     * @return subscriber configuration
     */
    public SubscriberConfig getConfig() {
        return this.config;
    }

    /**
     * Returns event invoker.
     *
     * @return event invoker
     */
    public EventInvoker getInvoker() {
        return this.invoker;
    }

    /**
     * Invokes all interceptors.
     *
     * @param invocation invocation data
     */
    public final void deliver(Invocation invocation) {
        // Interceptors run in the collection's iteration order, and an exception from one skips
        // all that follow. An empty collection makes delivery a no-op. A non-Interceptor element
        // fails with ClassCastException.
        for (Interceptor interceptor : (Collection<Interceptor>) interceptors)
        {
            interceptor.intercept(invocation);
        }
    }

}
