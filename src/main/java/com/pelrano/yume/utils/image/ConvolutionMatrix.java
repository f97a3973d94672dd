/*
 * Holds a square kernel and divisor and applies a 3x3 kernel to a bitmap, working on an int pixel
 * array copied out of the source and writing a new bitmap. Callers fill Matrix, by hand or with
 * applyConfig, and may set Factor, before calling computeConvolution3x3.
 */
package com.pelrano.yume.utils.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square convolution kernel. Each colour channel of a pixel becomes the kernel-weighted sum of
 * its neighbourhood divided by Factor.
 */
public class ConvolutionMatrix {

	/**
	 * Indexed [row][column]; computeConvolution3x3 reads entries 0 to 2 only, so the matrix must
	 * be at least 3x3.
	 */
	public double[][] Matrix;
	public double Factor = 1;

	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	/**
	 * Copies row by row into the existing array, so config must have no more rows or columns than
	 * size; smaller configs leave the other cells as they were.
	 */
	public void applyConfig(double[][] config) {
		for (int y = 0; y < config.length; y++) {
			System.arraycopy(config[y], 0, Matrix[y], 0, config[y].length);
		}
	}

	/**
	 * A new bitmap with the 3x3 kernel applied to every pixel; the 1-pixel border keeps the
	 * source's pixels and every pixel keeps its alpha.
	 */
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] in = new int[width * height];
		src.getPixels(in, 0, width, 0, 0, width, height);
		// Neighbours are always read from the untouched input while results go to a copy, so each
		// pixel sees original values; the copy also keeps the border pixels, and images under 3
		// pixels wide or high come back unchanged.
		int[] out = in.clone();
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				double r = 0, g = 0, b = 0;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						// Kernel cell [i][j] weights the neighbour at row offset i-1 and column
						// offset j-1; with all nine cells 1 and Factor 9, nine reds of 90 give 810
						// / 9 = 90.
						int pixel = in[(y + i - 1) * width + (x + j - 1)];
						r += matrix.Matrix[i][j] * Color.red(pixel);
						g += matrix.Matrix[i][j] * Color.green(pixel);
						b += matrix.Matrix[i][j] * Color.blue(pixel);
					}
				}
				out[y * width + x] = Color.argb(Color.alpha(in[y * width + x]), clamp(r / matrix.Factor),
						clamp(g / matrix.Factor), clamp(b / matrix.Factor));
			}
		}
		// Bitmaps whose config is unknown fall back to ARGB_8888 so createBitmap always gets a
		// config.
		Bitmap result = Bitmap.createBitmap(width, height,
				src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888);
		result.setPixels(out, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Pins a channel into 0 to 255 and truncates, so -12.3 gives 0, 300 gives 255 and 127.9 gives
	 * 127; a Factor of 0 turns positive sums into 255 and zero into 0.
	 */
	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
