package game;

import java.util.Random;

/**
 * Static number helpers and neighbour tables. Tables are {dx, dy}.
 */
public final class MathUtil {
	private static Random rand = new Random();

	/** 8 steps around a cell; odd indexes are straight steps, even ones diagonal. */
	public static final int[][] directions = {
		{ -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 } };
	/** Up, right, down, left: bit i of a road mask. */
	public static final int[][] ringOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	/** The 2x2 half-cells of a cell; index 0 is the cell itself. */
	public static final int[][] crossOffsets = { { 0, 0 }, { 1, 0 }, { 0, -1 }, { 1, -1 } };
	/** 5x5 block, row by row; index 12 is the centre. */
	public static final int[][] valueOffsets = block(2);
	/** 3x3 block, row by row; index 4 is the centre. */
	public static final int[][] factorOffsets = block(1);
	public static final int[][] neighbors = factorOffsets;
	/** The 8 cells around a cell. */
	public static final int[][] neighborOffsets = {
		{ -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };

	private static int[][] block(int r) {
		int n = r * 2 + 1;
		int[][] out = new int[n * n][2];
		for (int i = 0; i < out.length; i++) {
			out[i][0] = i % n - r;
			out[i][1] = i / n - r;
		}
		return out;
	}

	/** 0..n-1; 0 when n is not positive. */
	public static int random(int n) {
		return n <= 0 ? 0 : rand.nextInt(n);
	}

	/** Maps v from a..b onto c..d; clamp keeps the result between c and d. */
	public static int mapRange(int v, int a, int b, int c, int d, boolean clamp) {
		if (a == b) {
			return c;
		}
		int r = c + (int) ((long) (v - a) * (d - c) / (b - a));
		if (clamp) {
			r = Math.max(Math.min(c, d), Math.min(Math.max(c, d), r));
		}
		return r;
	}

	public static int spread(int i, int from, int n, int lo, int hi, boolean clamp) {
		return mapRange(i, from, n, lo, hi, clamp);
	}

	public static float mapRangeF(float v, float a, float b, float c, float d, boolean clamp) {
		if (a == b) {
			return c;
		}
		float r = c + (v - a) * (d - c) / (b - a);
		if (clamp) {
			r = Math.max(Math.min(c, d), Math.min(Math.max(c, d), r));
		}
		return r;
	}

	public static float remap(float v, float a, float b, float c, float d, boolean clamp) {
		return mapRangeF(v, a, b, c, d, clamp);
	}

	public static float interpolate(float v, float a, float b, float c, float d, boolean clamp) {
		return mapRangeF(v, a, b, c, d, clamp);
	}

	/** amp * sin over one period of ticks. */
	public static float wave(float amp, int period, int t) {
		return (float) (amp * Math.sin(2 * Math.PI * t / period));
	}

	/** Starting upward speed that peaks at height h after steps steps (see acceleration). */
	public static float initialVelocity(int h, int steps) {
		return steps <= 1 ? h : 2.0F * h / (steps - 1);
	}

	/** Per-step change of speed for a lob peaking at height h after steps steps. */
	public static float acceleration(int h, int steps) {
		return steps <= 1 ? -h : -2.0F * h / (steps * (steps - 1));
	}

	/** Boxes given by corner x, z and width, height; touching edges do not overlap. */
	public static boolean rectsOverlap(float x1, float y1, float w1, float h1, float x2, float y2, float w2, float h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Boxes given by x, y, width, height; yUp means y is the top edge and the box reaches down
	 * (world space), else y is the top of a box reaching down the screen. Edges count.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean yUp) {
		if (yUp) {
			y1 -= h1;
			y2 -= h2;
		}
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean yUp) {
		return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2, yUp);
	}
}
