/*
 * Converts pixels to grey with integer luma weights, then runs a 3x3 Sobel pass over that grey
 * copy, so each output reads its neighbours; alpha comes from the source.
 */
package filters;

/**
 * A pencil sketch: the Sobel edge strength of the grey image, scaled by edgeStrength, drawn dark
 * on white.
 */
public class SketchFilter extends ImageFilter {
	private final float edgeStrength;

	public SketchFilter(float edgeStrength) {
		this.edgeStrength = edgeStrength;
	}

	@Override
	public void apply(int[] src, int[] dst, int width, int height) {
		int[] grey = new int[width * height];
		for (int i = 0; i < grey.length; i++) {
			int c = src[i];
			grey[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
		}
		for (int y = 0; y < height; y++) {
			// Rows and columns are clamped at the borders, so edge pixels reuse their nearest
			// neighbour instead of reading out of bounds.
			int ym = Math.max(0, y - 1) * width, y0 = y * width, yp = Math.min(height - 1, y + 1) * width;
			for (int x = 0; x < width; x++) {
				int xm = Math.max(0, x - 1), xp = Math.min(width - 1, x + 1);
				int gx = -grey[ym + xm] - 2 * grey[y0 + xm] - grey[yp + xm] + grey[ym + xp] + 2 * grey[y0 + xp] + grey[yp + xp];
				int gy = -grey[ym + xm] - 2 * grey[ym + x] - grey[ym + xp] + grey[yp + xm] + 2 * grey[yp + x] + grey[yp + xp];
				float edge = (float)Math.sqrt(gx * gx + gy * gy) * edgeStrength;
				// Capping at 255 before inverting turns strong edges black, while flat areas with
				// zero gradient stay 255, white.
				int v = 255 - Math.min(255, Math.round(edge));
				dst[y0 + x] = (src[y0 + x] & 0xff000000) | v << 16 | v << 8 | v;
			}
		}
	}
}
