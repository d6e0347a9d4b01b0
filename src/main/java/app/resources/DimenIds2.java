/*
 * Holds one mutable static int, sSize, set once when the class initializes.
 */
package app.resources;

public abstract class DimenIds2 {
	public static int sSize;

	static {
		sSize = 2131361797;
	}
}
