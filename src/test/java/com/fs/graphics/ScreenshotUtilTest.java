/*
 * Writes a 3 by 2 PNG, loads it as a texture through TextureLoader, and saves it back with
 * ScreenshotUtil twice: once plain, and once through a ColorTransform that swaps red and blue.
 * Each saved pixel is then compared with the source. A second test checks that a missing file
 * yields a null texture. One 64 by 64 display is opened for the class because texture work needs a
 * GL context.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.Display;

public class ScreenshotUtilTest {

	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void open() {
		GLTestSupport.openDisplay(64, 64);
	}

	@AfterClass
	public static void destroy() {
		Display.destroy();
	}

	@Test
	public void savesTheTexturePixelsTheRightWayUpAndTransformed() throws Exception {
		// Each value is ARGB and fully opaque; rows[y][x] is the pixel at (x, y).
		int[][] rows = { { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF }, { 0xFFFFFFFF, 0xFF000000, 0xFF808080 } };
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 2; y++) {
			// With offset 0 and scansize 3, each call writes exactly one row.
			image.setRGB(0, y, 3, 1, rows[y], 0, 3);
		}
		File source = folder.newFile("source.png");
		ImageIO.write(image, "png", source);
		// Width 3 rounds up to a texture width of 4, and height 2 stays 2, so the texture has one
		// unused column.
		Texture texture = TextureLoader.loadTexture(source.getPath());

		File plain = new File(folder.getRoot(), "plain.png");
		ScreenshotUtil.saveScreenshot(texture, plain.getPath());
		File swapped = new File(folder.getRoot(), "swapped.png");
		ScreenshotUtil.saveScreenshot(texture, swapped.getPath(),
				color -> new Color(color.getBlue(), color.getGreen(), color.getRed(), color.getAlpha()));

		BufferedImage plainImage = ImageIO.read(plain);
		BufferedImage swappedImage = ImageIO.read(swapped);
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 3; x++) {
				// Color(int) ignores the top byte, so the expected alpha is 255.
				Color expected = new Color(rows[y][x]);
				assertClose(expected, new Color(plainImage.getRGB(x, y), true));
				// The expected colour is swapped by hand, to match the lambda given above.
				assertClose(new Color(expected.getBlue(), expected.getGreen(), expected.getRed()), new Color(swappedImage.getRGB(x, y), true));
			}
		}
	}

	/**
	 * Linear filtering mixes in up to a hundredth of each neighbouring texel, so values may be a few
	 * steps off.
	 */
	private static void assertClose(Color expected, Color actual) {
		String message = "expected " + expected + " but was " + actual;
		assertEquals(message, expected.getRed(), actual.getRed(), 8);
		assertEquals(message, expected.getGreen(), actual.getGreen(), 8);
		assertEquals(message, expected.getBlue(), actual.getBlue(), 8);
		// Every source pixel is opaque, so alpha is checked against 255, with the same tolerance
		// of 8.
		assertEquals(message, 255, actual.getAlpha(), 8);
	}

	@Test
	public void missingImageGivesNoTexture() {
		// loadTexture returns null as soon as the path is not a file, before it makes any GL call.
		assertNull(TextureLoader.loadTexture(new File(folder.getRoot(), "missing.png").getPath()));
	}
}
