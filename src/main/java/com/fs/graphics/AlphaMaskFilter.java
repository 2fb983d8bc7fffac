/*
 * Makes a white image whose alpha comes from the input's first channel, so a grayscale picture
 * becomes a mask. Each input pixel is read and written again at the same coordinates in a new ARGB
 * image.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class AlphaMaskFilter implements ImageProcessor {
	
	@Override
	public BufferedImage filter(BufferedImage input) {
		WritableRaster readRaster = input.getRaster();
		// A TYPE_INT_ARGB raster takes samples as red, green, blue, alpha, so index 3 of
		// writePixel is alpha. For example, a first-channel value of 200 gives an opaque-white
		// pixel at alpha 200.
		BufferedImage output = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_INT_ARGB);
		WritableRaster writeRaster = output.getRaster();
		int readPixel[] = new int[4];
		int writePixel[] = new int[4];
		for (int x=0; x < input.getWidth(); x++) {
			for (int y=0; y < input.getHeight(); y++) {
				readRaster.getPixel(x, y, readPixel);
				// the first channel of the input becomes the alpha of a white pixel
				writePixel[0] = 255;
				writePixel[1] = 255;
				writePixel[2] = 255;
				writePixel[3] = readPixel[0];
				writeRaster.setPixel(x, y, writePixel);
			}
		}
		return output;
	}
}
