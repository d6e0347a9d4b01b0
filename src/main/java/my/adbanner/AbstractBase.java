/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package my.adbanner;

public abstract class AbstractBase {}
