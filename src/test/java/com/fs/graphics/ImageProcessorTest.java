/*
 * Checks the two ImageProcessor filters on tiny images. AlphaMaskFilter turns each gray level into
 * a white pixel with that alpha. PixelDumpFilter prints each pixel's RGBA and returns the image it
 * was given.
 */
package com.fs.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ImageProcessorTest {

	@Test
	public void alphaMaskTurnsGrayIntoWhiteOfThatAlpha() {
		BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setSample(0, 0, 0, 0);
		gray.getRaster().setSample(1, 0, 0, 128);

		BufferedImage mask = new AlphaMaskFilter().filter(gray);

		// Gray 0 gives alpha 0 and gray 128 gives alpha 0x80, with RGB white in both cases.
		assertEquals(0x00FFFFFF, mask.getRGB(0, 0));
		assertEquals(0x80FFFFFF, mask.getRGB(1, 0));
	}

	@Test
	public void pixelDumpPrintsEachPixelInRowOrderAndReturnsItsInput() {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(1, 0, 0x80102030);
		// Standard output is captured in a buffer and restored in finally, so a throwing filter
		// cannot leave it redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		BufferedImage result;
		try {
			result = new PixelDumpFilter().filter(image);
		} finally {
			System.setOut(out);
		}

		assertSame(image, result);
		// 0x80102030 splits into alpha 128, red 16, green 32 and blue 48. These are printed as
		// red, green, blue, alpha, with x changing fastest.
		assertArrayEquals(new String[] { "0,0: [0,0,0,0]", "1,0: [16,32,48,128]", "0,1: [0,0,0,0]", "1,1: [0,0,0,0]" },
				printed.toString().split(System.lineSeparator()));
	}
}
