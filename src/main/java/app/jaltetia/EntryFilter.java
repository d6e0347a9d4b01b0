/*
 * Decides whether a listing entry is kept, given its name, readability and file flag.
 */
package app.jaltetia;

public interface EntryFilter {
  boolean accept(String name, boolean readable, boolean fl);
}
