/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package my.adbanner;

public abstract class BaseItem
{
}
