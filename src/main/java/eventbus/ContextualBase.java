/*
 * Stores the EventContext given at construction and returns it from the final getContext, so
 * subclasses cannot override it.
 */
package eventbus;

public abstract class ContextualBase implements Contextual {

    private final EventContext context;

    public ContextualBase(EventContext context) {
        this.context = context;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final EventContext getContext() {
        return context;
    }

}
