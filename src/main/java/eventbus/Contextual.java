package eventbus;

/**
 * Implemented by objects that carry an EventContext. ContextualBase supplies a fixed one.
 */
public interface Contextual {

    /**
     * Returns event context for this subscriber.
     *
     * @return event context
     */
    EventContext getContext();

}
