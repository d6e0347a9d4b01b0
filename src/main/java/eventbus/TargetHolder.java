/*
 * Holds one target object, set by the constructor, in a private field.
 */
package eventbus;

public class TargetHolder {

    private Object target;

    public TargetHolder(Object target) {
        this.target = target;
    }

}
