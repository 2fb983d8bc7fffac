package com.fs.graphics;

import java.awt.Color;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Opens a display as a game does and reads its pixels back, for tests that need a GL context.
 */
public final class GLTestSupport {

	private GLTestSupport() {
	}

	/**
	 * Opens a window of the given size with a 2D projection whose y axis points down, GL_MODELVIEW
	 * current.
	 */
	public static void openDisplay(int width, int height) {
		DisplayInitializer initializer = new DisplayInitializer();
		initializer.setWidth(width);
		initializer.setHeight(height);
		initializer.setGrabMouse(false);
		initializer.initialize(false, width, height);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, width, height, 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
	}

	/**
	 * Clears the display to a colour.
	 */
	public static void clear(Color color) {
		GL11.glClearColor(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, 1f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Reads the colour of the display at (x, y) of the 2D projection, alpha left out.
	 */
	public static Color pixel(int x, int y) {
		ByteBuffer rgb = BufferUtils.createByteBuffer(4);
		int height = org.lwjgl.opengl.Display.getDisplayMode().getHeight();
		GL11.glReadPixels(x, height - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgb);
		return new Color(rgb.get(0) & 255, rgb.get(1) & 255, rgb.get(2) & 255);
	}
}
