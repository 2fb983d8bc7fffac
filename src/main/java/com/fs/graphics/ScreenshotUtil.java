/*
 * Saves a texture to a PNG file. It draws the texture as a sprite into an offscreen framebuffer,
 * reads the pixels back as floats and optionally passes each color through a ColorTransform. It
 * then writes the colors into an RGBA image. A GL context must be current, and failures to write
 * the file are only logged.
 */
package com.fs.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class ScreenshotUtil {

	private static Logger logger = Logger.getLogger(ScreenshotUtil.class);

	/**
	 * Saves with colors unchanged.
	 */
	public static void saveScreenshot(final Texture texture, final String filename) {
		saveScreenshot(texture, filename, null);
	}

	public static void saveScreenshot(final Texture texture, final String filename, final ColorTransform colorTransform) {
		Sprite sprite = new Sprite(texture);
		// With GL_ONE and GL_ZERO, source pixels replace what is under them instead of being mixed
		// with the clear color.
		sprite.setBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
		// Needs a current GL context, because the constructor queries capabilities and allocates
		// GL objects.
		FrameBuffer frameBuffer = new FrameBuffer();
		frameBuffer.begin(0, 0, (int) sprite.getWidth(), (int) sprite.getHeight(), false);
		sprite.render(0.0F, 0.0F);
		// Four float channels of four bytes each per pixel. For example, a 100 by 50 sprite needs
		// 4 * 4 * 100 * 50 = 80000 bytes.
		FloatBuffer pixels = BufferUtils.createByteBuffer(4 * 4 * (int) sprite.getWidth() * (int) sprite.getHeight()).asFloatBuffer();
		// The read must happen before end(), which unbinds the framebuffer and would switch the
		// read to the window.
		GL11.glReadPixels(0, 0, (int) sprite.getWidth(), (int) sprite.getHeight(), GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
		// Puts the buffer position back at 0 so the loop below reads from the first pixel.
		pixels.rewind();
		frameBuffer.end();

		BufferedImage image = createBlankImage((int) sprite.getWidth(), (int) sprite.getHeight());
		WritableRaster writableRaster = image.getRaster();
		// Pixels are taken in the order glReadPixels packs them, starting at the framebuffer's
		// bottom row, and go into image row y in that order.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				float r = pixels.get();
				float g = pixels.get();
				float b = pixels.get();
				float a = pixels.get();
				// The float constructor expects values between 0 and 1, which the float read-back
				// gives for an 8-bit color texture.
				Color color = new Color(r, g, b, a);
				if (colorTransform != null)
					color = colorTransform.transform(color);
				putPixel(writableRaster, x, y, color);
			}
		}
		File outputfile = new File(filename);
		try {
			// An IOException is logged, and the method returns without reporting it.
			ImageIO.write(image, "png", outputfile);
		} catch (IOException ex) {
			logger.error(ex, ex);
		}
	}

	/**
	 * Writes samples in red, green, blue, alpha order, which is the band order of the raster of a
	 * TYPE_4BYTE_ABGR image such as those from createBlankImage.
	 */
	public static void putPixel(final WritableRaster raster, final int x, final int y, final Color color) {
		int[] components = new int[4];
		components[0] = color.getRed();
		components[1] = color.getGreen();
		components[2] = color.getBlue();
		components[3] = color.getAlpha();
		raster.setPixel(x, y, components);
	}

	/**
	 * Makes an image filled with opaque white; saveScreenshot overwrites every pixel afterwards.
	 */
	public static BufferedImage createBlankImage(final int width, final int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		WritableRaster writableRaster = image.getRaster();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				putPixel(writableRaster, x, y, Color.white);
			}

		}
		return image;
	}
}
