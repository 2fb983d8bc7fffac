package com.fs.graphics;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * Initializer for the LWJGL display. Note that the initializer must only be
 * initialized once.
 * 
 */
public class DisplayInitializer {

	/** Default title */
	protected String title = "Default";

	/** True if we should run full screen */
	protected boolean fullscreen = false;

	/** True if we should grab the mouse */
	protected boolean grabMouse = true;

	/** True if we want vsync on */
	protected boolean vsync = false;

	/** Width of display */
	public static int width = 1024;

	/** Height of display */
	public static int height = 768;
	
	/** Logger */
	private Logger log = Logger.getLogger(getClass());

	/** True if this is the first initialization */
	private boolean firstInit = true;
	
	/**
	 * This value is only stored. The display is created with the current mode's bit depth.
	 */
	private int bitsPerPixel = 32;
	
	/**
	 * setDisplayMode replaces this with the desktop frequency whenever a desktop mode is
	 * available.
	 */
	private int refreshRate = 60;

	/**
	 * Initializes the LWJGL display. Only valid on first call; a subsequent call will throw a runtime exception.
	 */
	public void initialize(boolean fullscreen, int width, int height) { 
		// The guard is per instance, because firstInit is an instance field.
		if (!firstInit) {
			throw new RuntimeException("Attempted to call LWJGL2DInitializer twice");
		}
		firstInit = false;
		try {
			// display info
			setDisplayMode(fullscreen, width, height);
			Display.setTitle(title); 
			Display.setFullscreen(fullscreen || this.fullscreen);
			Display.setVSyncEnabled(vsync);
			// Requests 8 alpha bits, a 24-bit depth buffer, 8 stencil bits and no multisampling.
			Display.create(new PixelFormat(Display.getDisplayMode().getBitsPerPixel(), 8, 24, 8, 0));

			// mouse
			Mouse.setGrabbed(grabMouse);
			
			// initialize
			GL11.glDisable(GL11.GL_DEPTH_TEST);  
			GL11.glDisable(GL11.GL_LIGHTING); 
			// Leaves the projection matrix as the identity, with GL_PROJECTION as the current
			// mode.
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity(); 
			// Alpha writes are disabled on the display. FrameBuffer.begin enables them and end
			// disables them again.
			GL11.glColorMask(true, true, true, false);
			

		} catch (LWJGLException e) {
			// firstInit is already false, so a retry after this exception also throws.
			log.error("Exiting - exception in LWJGL initialization", e);
			throw new RuntimeException("Exiting - exception in LWJGL initialization", e);
		}
	}
	
	public void setBitsPerPixel(final int bits) {
		this.bitsPerPixel = bits;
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
	
	public void setRefreshRate(final int rate) {
		this.refreshRate = rate;
	}

	/**
	 * Set the display mode to be used
	 * 
	 * @param width
	 *            - width
	 * @param height
	 *            - height
	 * @param fullscreen
	 *            - fullscreen
	 */
	private boolean setDisplayMode(boolean fullscreen, int width, int height) {
		// Any exception is logged and yields false. initialize ignores the result and goes on to
		// create the display.
		try {
			DisplayMode[] modes;
			if (fullscreen) {
				// Fullscreen uses the requested size. Windowed mode matches only the static width
				// and height, with -1 accepting any depth and frequency.
				DisplayMode mode = new DisplayMode(width, height);
				// force the private fullscreen flag of the mode
				Field modeFullscreen = DisplayMode.class.getDeclaredField("fullscreen");
				modeFullscreen.setAccessible(true);
				modeFullscreen.set(mode, true);
				modes = new DisplayMode[] { mode };
			} else {
				modes = org.lwjgl.util.Display.getAvailableDisplayModes(DisplayInitializer.width, DisplayInitializer.height,
						DisplayInitializer.width, DisplayInitializer.height,
						-1, -1,
						-1, -1);
			}

			// The desktop frequency overrides any value from setRefreshRate. Values of 0 or less
			// fall back to 60.
			if (Display.getDesktopDisplayMode() != null) {
				this.refreshRate = Display.getDesktopDisplayMode().getFrequency(); 
				log.info("Using refresh rate:" + refreshRate);
				if (this.refreshRate <= 0) {
					this.refreshRate = 60;
					log.info("Invalid refresh rate detected, defaulting to 60");
				}
			}

			// If no mode matches, a plain mode of the configured size is used.
			if (modes.length <= 0) {
				modes = new DisplayMode[] { new DisplayMode(DisplayInitializer.width, DisplayInitializer.height) };
			}

			// Set display mode
			org.lwjgl.util.Display.setDisplayMode(modes, new String[] {
					"width=" + DisplayInitializer.width,
					"height=" + DisplayInitializer.height,
					"freq=" + refreshRate,
					"bpp=" + Display.getDisplayMode().getBitsPerPixel()
			});

			return true;
			
		} catch (Exception e) {

			log.error(e);
			log.error(String.format("Unable to set display mode [%dx%d, %dbpp, %dHz]", DisplayInitializer.width, DisplayInitializer.height, Display.getDisplayMode()
					.getBitsPerPixel(), 60));
			return false;
		}
	}

	/**
	 * Set to true to run in fullscreen mode
	 * 
	 * @param fullscreen
	 *            - fullscreen
	 */
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		// The size is static, so it is shared by all instances and is what windowed mode reads.
		DisplayInitializer.height = height;
	}

	/**
	 * Set to true to grab the mouse
	 * 
	 * @param grabMouse
	 *            - grabMouse
	 */
	public void setGrabMouse(boolean grabMouse) {
		this.grabMouse = grabMouse;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		DisplayInitializer.width = width;
	}

	/**
	 * Specify the title to use for the window
	 * 
	 * @param title
	 *            - The title to use for the window
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns true if we're configured to run full-screen
	 * @return - fullscreen
	 */
	public boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		// Returns the static size, which can differ from the size passed to initialize.
		return height;
	}

	/**
	 * Returns true if the mouse is grabbed by the application
	 * @return - grabMouse
	 */
	public boolean isGrabMouse() {
		return grabMouse;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the title to use for the window
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the vsync
	 */
	public boolean isVsync() {
		return vsync;
	}

	/**
	 * @param vsync
	 *            the vsync to set
	 */
	public void setVsync(boolean vsync) {
		this.vsync = vsync;
	}

}
