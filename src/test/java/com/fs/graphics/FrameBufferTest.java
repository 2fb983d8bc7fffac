/*
 * Draws a red square into a FrameBuffer, then checks the captured sprite's size, its texture
 * scales and where it lands when drawn. A 200 by 100 display is opened once for the class because
 * every step needs a GL context.
 */
package com.fs.graphics;

import static com.fs.graphics.GLTestSupport.clear;
import static com.fs.graphics.GLTestSupport.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class FrameBufferTest {

	@BeforeClass
	public static void open() {
		GLTestSupport.openDisplay(200, 100);
	}

	@AfterClass
	public static void destroy() {
		Display.destroy();
	}

	@Test
	public void drawingBetweenBeginAndEndBecomesTheSprite() {
		FrameBuffer frameBuffer = new FrameBuffer();
		assertTrue(frameBuffer.begin(0, 0, 100, 50, false));
		GL11.glColor4f(1f, 0f, 0f, 1f);
		GL11.glRecti(10, 10, 30, 30);
		frameBuffer.end();

		Sprite sprite = frameBuffer.getSprite();
		Texture texture = sprite.getTexture();
		assertEquals(100, texture.getImageWidth());
		assertEquals(50, texture.getImageHeight());
		// The captured size is rounded up to powers of two, so 100 becomes 128 and 50 becomes 64;
		// u is 100/128 = 0.78125.
		assertEquals(100f / 128f, texture.getUScale(), 0f);
		assertEquals(50f / 64f, texture.getVScale(), 0f);

		clear(Color.blue);
		sprite.render(40, 20);
		// The square covers 10 to 30 in the buffer, so with the sprite at (40, 20) it covers x 50
		// to 70 and y 30 to 50. (60, 40) lies inside it; (45, 25) and (80, 60) lie outside.
		assertEquals(Color.red, pixel(60, 40));
		assertEquals(Color.blue, pixel(45, 25));
		assertEquals(Color.blue, pixel(80, 60));
	}
}
