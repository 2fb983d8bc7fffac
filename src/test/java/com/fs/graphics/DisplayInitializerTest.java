/*
 * Checks that DisplayInitializer opens a window with the title and size set on it, throws if
 * initialize is called a second time on the same object, and opens full screen when initialize is
 * asked to.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.IntBuffer;

import org.junit.After;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class DisplayInitializerTest {

	/**
	 * Destroying the display after each test lets the next test open its own window.
	 */
	@After
	public void destroy() {
		Display.destroy();
	}

	@Test
	public void opensWindowOfSetSizeAndTitleOnce() {
		DisplayInitializer initializer = new DisplayInitializer();
		initializer.setTitle("Initializer test");
		initializer.setWidth(320);
		initializer.setHeight(200);
		initializer.setGrabMouse(false);
		initializer.initialize(false, 320, 200);

		assertEquals("Initializer test", Display.getTitle());
		IntBuffer viewport = BufferUtils.createIntBuffer(16);
		// The viewport's third and fourth values are its width and height, so they show the size
		// GL was set up with.
		GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
		assertEquals(320, viewport.get(2));
		assertEquals(200, viewport.get(3));
		// The second call must throw a RuntimeException with this exact message; any other outcome
		// fails the test.
		try {
			initializer.initialize(false, 320, 200);
			fail("a second initialize must throw");
		} catch (RuntimeException expected) {
			assertEquals("Attempted to call LWJGL2DInitializer twice", expected.getMessage());
		}
	}

	@Test
	public void opensFullscreenWhenInitializeAsksForIt() {
		DisplayInitializer initializer = new DisplayInitializer();
		initializer.setGrabMouse(false);
		initializer.initialize(true, 1280, 1024);

		assertTrue(Display.isFullscreen());
	}
}
