/*
 * Declares an empty abstract class with no fields or methods.
 */
package my.adbanner;

public abstract class Placeholder {
}
