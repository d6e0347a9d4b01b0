/*
 * Builds a 256-entry table once per gamma, then maps red, green and blue through it while alpha
 * passes unchanged.
 */
package filters;

/**
 * Gamma correction of each colour channel: out = 255 * (in / 255) ^ gamma.
 */
public class GammaFilter extends ImageFilter {
	private final int[] table = new int[256];

	public GammaFilter() {
		this(1.2f);
	}

	public GammaFilter(float gamma) {
		// With the default 1.2, entry 128 becomes 112, so midtones darken.
		for (int i = 0; i < 256; i++)
			table[i] = Math.min(255, Math.round((float)Math.pow(i / 255.0, gamma) * 255));
	}

	@Override
	public void apply(int[] src, int[] dst, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int c = src[i];
			dst[i] = (c & 0xff000000) | table[(c >> 16) & 0xff] << 16 | table[(c >> 8) & 0xff] << 8 | table[c & 0xff];
		}
	}
}
