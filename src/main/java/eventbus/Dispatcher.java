/*
 * Keeps the registry that maps target classes and event classes to Subscriber objects, and answers
 * which subscribers should get an event class. register asks the SubscriberFinder about a target's
 * class once, builds one Subscriber per SubscriberConfig with the SubscriberFactory, and later
 * targets of the same class are added to those same Subscribers. findSubscribers reads the
 * event-class index, also walking the event's class hierarchy, and returns the matches sorted by
 * Subscriber.ORDER. One read-write lock guards both maps, and classes without subscriber methods
 * are remembered so the finder is not asked again.
 */
package eventbus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import events.EventInvoker;
import types.ClassHierarchy;
import types.ClassSet;
import finder.SubscriberConfig;
import finder.SubscriberFinder;

/**
 * Dispatcher is single event bus dispatcher.
 */
public class Dispatcher {

    /**
     * Set of classes which has no subscriber methods.
     */
    private final ClassSet noSubscriberClasses = new ClassSet();

    /**
     * Lock for protection of resources access.
     */
    private final ReentrantReadWriteLock lock =
            new ReentrantReadWriteLock();

    /**
     * Subscribing methods finder/registry.
     */
    private final SubscriberFinder finder;

    /**
     * Subscriber instance factory.
     */
    private final SubscriberFactory subscriberFactory;

    /**
     * Event invoker.
     */
    private final EventInvoker invoker;

    /**
     * Subscribers registry.
     */
    private final Map subscribersByType;

    /**
     * Subscriber classes registry.
     */
    private final Map subscribersByClass;

    /**
     * Create new dispatcher instance.
     *
     * @param finder subscriber finder
     * @param subscriberFactory subscriber factory
     * @param invoker event invoker
     */
    public Dispatcher(SubscriberFinder finder,
                      SubscriberFactory subscriberFactory,
                      EventInvoker invoker) {
        this.finder = finder;
        this.subscriberFactory = subscriberFactory;
        this.invoker = invoker;
        // subscribersByType maps an event Class to an ArrayList of Subscriber, while
        // subscribersByClass maps a target Class to its single Subscriber array.
        this.subscribersByType = new HashMap(256);
        this.subscribersByClass = new HashMap(256);
    }

    /**
     * Looks up the Subscriber array for the target's exact runtime class, returning null when none
     * is registered; superclasses are not consulted. It is called both without a lock and from
     * registerSubscribers while the write lock is held, which works because a
     * ReentrantReadWriteLock lets the write-lock holder also take the read lock.
     */
    private Subscriber[] subscribersFor(Object target)
    {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        Subscriber[] matches;
        try {
            readLock.lock();
            matches = (Subscriber[]) subscribersByClass.get(target.getClass());
        } finally {
            readLock.unlock();
        }

        return matches;
    }

    /**
     * Adds subscribers for target class and also target
     * to running subscribers with existing class.
     *
     * @param target target
     * @param subscribers subscribers for target class
     */
    private void registerSubscribers(Object target,
                                     Subscriber[] subscribers) {
        ReentrantReadWriteLock.WriteLock writeLock = this.lock.writeLock();
        try {
            writeLock.lock();
            // Checked again under the write lock because another thread may have registered the
            // same class after register saw null; in that case the newly built subscribers are
            // dropped and the target joins the existing ones, so each class keeps one Subscriber
            // array.
            Subscriber[] matches = this.subscribersFor(target);

            if (matches == null) {
                for (Subscriber subscriber : subscribers) {
                    subscriber.register(target);

                    // A subscriber is indexed under each of its event types, so one Subscriber can
                    // sit in several lists.
                    for (Class eventClass : subscriber.eventTypes()) {
                        ArrayList classSubscribers = (ArrayList)this.subscribersByType.get(eventClass);
                        if (classSubscribers == null) {
                            classSubscribers = new ArrayList(8);
                            this.subscribersByType.put(eventClass, classSubscribers);
                        }

                        classSubscribers.add(subscriber);
                    }
                }

                subscribersByClass.put(target.getClass(), subscribers);
            } else {
                for (Subscriber match : matches) {
                    match.register(target);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns subscribers for specific event class.
     *
     * @param eventClass event class
     * @return subscribers for specific event class
     */
    public Collection findSubscribers(Class eventClass)
    {
        // The TreeSet orders by priority, highest first, then by UUID, and removes duplicates when
        // the same Subscriber is found both directly and through the hierarchy; a new set is built
        // per call, so the caller can iterate it after the lock is released.
        Set subscribers = new TreeSet(Subscriber.ORDER);
        ReentrantReadWriteLock.ReadLock readLock = this.lock.readLock();
        try {
            readLock.lock();
            ArrayList classSubscribers = (ArrayList)this.subscribersByType.get(eventClass);
            if (classSubscribers != null)
            {
                // Subscribers registered for the exact event class are taken without a handles
                // check.
                subscribers.addAll(classSubscribers);
            }

            Class[] classes = ClassHierarchy.hierarchyOf(eventClass);
            for (Class aClass : classes)
            {
                classSubscribers = (ArrayList)this.subscribersByType.get(aClass);
                if (classSubscribers != null)
                {
                    int size = classSubscribers.size();
                    for (int i = 0 ; i < size ; i++)
                    {
                        Subscriber subscriber = (Subscriber) classSubscribers.get(i);
                        // Subscribers reached through the classes from ClassHierarchy.hierarchyOf
                        // are kept only if handles accepts the concrete event class.
                        if (subscriber.handles(eventClass)) {
                            subscribers.add(subscriber);
                        }
                    }
                }
            }
        } finally {
            readLock.unlock();
        }

        return subscribers;
    }

    /**
     * Registers target.
     *
     * @param target subscribable target
     */
    public void register(Object target) {
        try {
            Class targetClass = target.getClass();

            if (!noSubscriberClasses.contains(targetClass)) {
                Subscriber[] subscribers = subscribersFor(target);

                if (subscribers == null) {
                    SubscriberConfig[] configs =
                            finder.findInfo(targetClass).methods();

                    // An empty method list only marks the class in noSubscriberClasses; the target
                    // itself is not stored anywhere.
                    if (configs.length == 0) {
                        noSubscriberClasses.add(targetClass);
                    } else {
                        subscribers = new Subscriber[configs.length];
                        for (int i = 0; i < subscribers.length; i++) {
                            SubscriberConfig config = configs[i];
                            subscribers[i] = this.subscriberFactory.create(invoker, config);
                        }

                        registerSubscribers(target, subscribers);
                    }
                } else {
                    // Fast path for an already known class: the target is added to each existing
                    // Subscriber without taking the write lock.
                    for (Subscriber subscriber : subscribers) {
                        subscriber.register(target);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the finder, the factory or registration is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
