package filters;

/**
 * A colour filter worked out pixel by pixel on the ARGB values of a bitmap. Each filter reads the
 * whole source row set, so neighbour-based filters can look around a pixel.
 */
public abstract class ImageFilter {
	/**
	 * Writes the filtered pixels of src (width x height, row by row) into dst. Alpha is kept.
	 */
	public abstract void apply(int[] src, int[] dst, int width, int height);
}
