/*
 * Prints every pixel's coordinates and its first four samples to standard output, row by row, and
 * returns the input image. The array is reused, so samples beyond an image's band count print as
 * 0.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class PixelDumpFilter implements ImageProcessor {

	@Override
	public BufferedImage filter(BufferedImage image) {
		WritableRaster readRaster = image.getRaster();
		WritableRaster writeRaster = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB).getRaster();
		int readPixel[] = new int[4];
		for (int y=0; y < image.getHeight(); y++) {
			for (int x=0; x < image.getWidth(); x++) {
				readRaster.getPixel(x, y, readPixel);
				// For a three-band image the fourth value is never written and prints as 0.
				System.out.println(String.format("%d,%d: [%d,%d,%d,%d]",x,y,readPixel[0],readPixel[1],readPixel[2],readPixel[3]));
				writeRaster.setPixel(x, y, readPixel);
			}			
		}
		return image;
	}
}
