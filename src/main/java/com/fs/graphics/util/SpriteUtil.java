package com.fs.graphics.util;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * Helpers for drawing sprites.
 */
public class SpriteUtil {

	/**
	 * Sets the current GL colour, alpha included.
	 * 
	 * @param color
	 *            - the colour to draw with
	 */
	public static void setGLColor(final Color color) {
		GL11.glColor4ub((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) color.getAlpha());
	}
}
