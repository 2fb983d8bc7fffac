/*
 * Gives one shared, lazily created manager that lists the display modes LWJGL reports, sorted by
 * the number at the start of each mode's text form. A failed query is logged and yields an empty
 * list.
 */
package com.fs.graphics;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class DisplayManager { 
	private static DisplayManager instance;
	
	private Logger log = Logger.getLogger(getClass());
	
	public static DisplayManager getInstance(){
		if (instance == null){
			instance = new DisplayManager();
		}
		return instance;
	}

	private DisplayManager(){
	}
	
	public List<DisplayMode> getAvailableModes(){
		// Stays empty when the query throws, so callers get an empty list rather than null.
		List<DisplayMode> availableDisplayModes = Collections.emptyList();
		try {
			availableDisplayModes = Arrays.asList(Display.getAvailableDisplayModes());
		} catch (LWJGLException e) {
			log.error(e,e);
		}
		// Sorts the array-backed list in place.
		Collections.sort(availableDisplayModes, new Comparator<DisplayMode>() {

			@Override
			public int compare(DisplayMode o1, DisplayMode o2) {
				// Sorts ascending by the integer before the first space of toString(). The
				// comparison is numeric, so a mode starting "800" sorts before one starting
				// "1024", which plain string order would reverse. Equal leading numbers compare as
				// 0 and keep their relative order.
				if (Integer.valueOf(o1.toString().split(" ")[0]).equals(Integer.valueOf(o2.toString().split(" ")[0]))) {
					return 0;
				}
				if (Integer.valueOf(o1.toString().split(" ")[0]) < Integer.valueOf(o2.toString().split(" ")[0])) {
					return -1;
				}
				return 1;
			}
			
		});
		return availableDisplayModes;
	}

	private void logStencilInfo() {
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		boolean isEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		ByteBuffer buffer = ByteBuffer.allocateDirect(128);
		IntBuffer result = buffer.asIntBuffer();
		log.debug("Stencil test enabled: " + isEnabled);
		GL11.glGetInteger(GL11.GL_STENCIL_BITS, result);
		log.debug("Stencil bits: " + buffer.get());
	}
	
}
