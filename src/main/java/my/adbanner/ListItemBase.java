/*
 * Declares an empty abstract base type with no fields or methods.
 */
package my.adbanner;

public abstract class ListItemBase {
}
