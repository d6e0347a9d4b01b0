package eventbus;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import events.Event;
import delivery.Deliverer;

/**
 * Subscriber is single event bus subscriber contract.
 * It can subscribe to single or several event types
 * and receive these from it's dispatcher.
 */
public class Subscriber {

    /**
     * Used to order subscribers in collection
     * from highest to lowest priority.
     */
    public static final Comparator ORDER =
            new Comparator() {
                // Puts higher priority first by comparing s2 against s1. Equal priorities fall
                // back to the UUID, so two distinct subscribers never compare as equal and a
                // TreeSet keeps both.
                public int compareSubscribers(Subscriber s1, Subscriber s2) {
                    int diff = Integer.valueOf(s2.priority())
                            .compareTo(s1.priority());
                    return diff == 0 ? (s2.uuid.compareTo(s1.uuid)) : diff;
                }

                 // Raw Comparator entry point. A non-Subscriber argument fails here with
                 // ClassCastException.
                 @Override
                 public int compare(Object first, Object second)
                 {
                     return compareSubscribers((Subscriber) first, (Subscriber) second);
                 }
            };

    /**
     * Unique identifier, used to order
     * subscribers of equal priority.
     */
    private final UUID uuid = UUID.randomUUID();

    /**
     * Actions run each time a target is registered.
     */
    private final CopyOnWriteArrayList<Runnable> pendingActions = new CopyOnWriteArrayList<Runnable>();

    /**
     * Event context.
     */
    private final EventContext context;

    /**
     * Event invocation mechanism.
     */
    private final Deliverer invoker;

    /**
     * Registered targets.
     */
    protected final Collection targets;

    /**
     * Create new subscriber instance.
     *
     * @param context event context
     * @param invoker event invocator
     * @param targets targets
     */
    Subscriber(EventContext context,
                   Deliverer invoker,
                   Collection targets) {
        this.context = context;
        this.invoker = invoker;
        this.targets = targets;
    }

    /**
     * Returns event types that subscriber observes.
     */
    public Class[] eventTypes() {
        return this.context.getConfig().getEventTypes();
    }

    /**
     * Returns subscriber's priority (higher priority
     * subscribers are invoked first).
     */
    public int priority() {
        return this.context.getConfig().getPriority();
    }

    /**
     * Test to see if this subscriber is interested
     * in certain event class.
     *
     * @param eventClass event class
     * @return true if subscriber should get event
     */
    public boolean handles(Class eventClass) {
        return this.context.getConfig().handles(eventClass);
    }

    /**
     * Dispatches event to all subscribed targets.
     *
     * @param event markup event
     * @param producer event producer
     */
    public void dispatch(Event event, Object producer) {
        // An empty target collection skips the deliverer entirely.
        if (!this.targets.isEmpty()) {
            this.invoker.deliver(event, producer, this.targets);
        }
    }

    /**
     * Registers new subscriber target.
     *
     * @param target subscriber target
     */
    public void register(Object target) {
        // The target is added before the actions run, so every action sees it. Actions run over a
        // snapshot array, so one added meanwhile waits for the next registration.
        this.targets.add(target);
        for (Runnable action : pendingActions.toArray(new Runnable[0])) {
            action.run();
        }
    }

}
