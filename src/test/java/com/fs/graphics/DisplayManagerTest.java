/*
 * Checks that DisplayManager lists the same modes LWJGL reports, including the desktop mode,
 * sorted by width.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class DisplayManagerTest {

	@Test
	public void listsEveryModeOrderedByWidth() throws Exception {
		List<DisplayMode> modes = DisplayManager.getInstance().getAvailableModes();

		// Comparing as sets ignores order, which the loop below checks separately.
		assertEquals(new HashSet<>(List.of(Display.getAvailableDisplayModes())), new HashSet<>(modes));
		assertTrue(modes.contains(Display.getDesktopDisplayMode()));
		// Each mode must be no wider than the next; equal widths are allowed.
		for (int i = 1; i < modes.size(); i++) {
			assertTrue(modes.toString(), modes.get(i - 1).getWidth() <= modes.get(i).getWidth());
		}
	}
}
