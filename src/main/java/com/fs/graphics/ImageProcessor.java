package com.fs.graphics;

import java.awt.image.BufferedImage;

/**
 * A filter that turns one image into another.
 */
public interface ImageProcessor {

	/**
	 * Filters an image.
	 * 
	 * @param image
	 *            - the image to read
	 * @return the filtered image
	 */
	BufferedImage filter(BufferedImage image);
}
