/*
 * Declares an empty abstract base class with no members.
 */
package my.adbanner;

public abstract class ReaderBase {
}
