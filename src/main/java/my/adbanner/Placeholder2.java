/*
 * Empty abstract class with no members, never instantiated directly.
 */
package my.adbanner;

public abstract class Placeholder2
{
}
