package com.fs.graphics;

import java.awt.Color;

/**
 * Changes the colour of a pixel, for example before ScreenshotUtil stores it.
 */
public interface ColorTransform {

	/**
	 * Transforms one colour.
	 * 
	 * @param color
	 *            - the colour read
	 * @return the colour to store
	 */
	Color transform(Color color);
}
