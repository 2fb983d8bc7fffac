/*
 * Renders into an offscreen OpenGL framebuffer object whose color target is a fresh texture, then
 * hands that texture over as a Sprite. A caller constructs the buffer with a GL context current,
 * calls begin() to bind it and set up a pixel-aligned orthographic view, draws, and calls end().
 * end() restores the saved GL state and wraps the texture. The static active flag marks, for any
 * code, whether a begin/end pair is in progress.
 */
package com.fs.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

/**
 * Wrapper for an OpenGL frame buffer object.
 */
public class FrameBuffer {

	/**
	 * Set by end() to wrap the last rendered texture; stays null until then.
	 */
	private Sprite sprite = null;
	
	/**
	 * False when the driver lacks the extension or no id could be allocated; begin() then does no
	 * rendering.
	 */
	private boolean fboSupported = false;

	/**
	 * True only between a begin() that got a complete framebuffer and the next end(); it tells
	 * end() whether matrices and attributes were pushed and must be popped.
	 */
	private boolean rendering = false;

	/**
	 * Texture being rendered into; end() moves it into the sprite and clears this field.
	 */
	private Texture colorTexture = null;

	private Texture previousTexture = null;

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Shared by all instances; set at the start of begin(), even when begin() then fails, and
	 * cleared by end().
	 */
	public static boolean active = false;

	/**
	 * GL framebuffer name; 0 means none allocated or already deleted.
	 */
	private int fboId = 0;

	/**
	 * Remembered from begin() so end() knows whether to build mipmaps.
	 */
	private boolean mipmapped = false;

	/** Depth renderbuffer. */
	private int depthRenderbuffer = 0;

	/** Stencil renderbuffer. */
	private int stencilRenderbuffer = 0;

	/**
	 * Create a new FrameBuffer.
	 */
	public FrameBuffer() {
		// Needs a current GL context, because the capability query reads it.
		fboSupported = GLContext.getCapabilities().GL_EXT_framebuffer_object;
		if (!fboSupported)
			return;
		// LWJGL needs a direct buffer in native byte order to receive the generated name.
		IntBuffer idBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
		EXTFramebufferObject.glGenFramebuffersEXT(idBuffer);
		fboId = idBuffer.get();
		// GL never hands out 0 as a framebuffer name, so 0 here means allocation failed.
		if (fboId == 0) {
			logger.info("Error allocating FBO");
			fboSupported = false;
		}
	}

	public static boolean isSupported() {
		return GLContext.getCapabilities().GL_EXT_framebuffer_object;
	}

	/**
	 * Initializes the frame buffer for rendering.
	 * 
	 * @param rx
	 *            - rx
	 * @param ry
	 *            - ry
	 * @param rw
	 *            - rw
	 * @param rh
	 *            - rh
	 * @param mipmapped
	 *            - mipmapped
	 */
	public boolean begin(int rx, int ry, int rw, int rh, boolean mipmapped) {
		// Set before any check, so it stays true after a failed begin() until end() runs.
		active = true;
		this.mipmapped = mipmapped;

		// store the size
		int width = nextPowerOfTwo(rw);
		int height = nextPowerOfTwo(rh);

		IntBuffer buffer = BufferUtils.createIntBuffer(16);
		GL11.glGetInteger(GL11.GL_MAX_VIEWPORT_DIMS, buffer);

		// Without FBO support no texture is made, so a following end() leaves the sprite
		// unchanged.
		if (!fboSupported)
			return false;

		IntBuffer textureIdBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
		GL11.glGenTextures(textureIdBuffer);
		int textureId = textureIdBuffer.get(0);
		colorTexture = new Texture(GL11.GL_TEXTURE_2D, textureId);
		colorTexture.setTextureWidth(width);
		colorTexture.setTextureHeight(height);
		colorTexture.setImageWidth(rw);
		colorTexture.setImageHeight(rh);
		colorTexture.bind();

		if (mipmapped) {
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
		} else {
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
		}

		// Allocates storage for the power-of-two texture without uploading data; the contents come
		// from the clear and the drawing that follow.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboId);
		EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, textureId, 0);

		// An incomplete framebuffer throws. The buffer is then unbound so drawing goes back to the
		// window, and the caller gets false.
		try {
			checkFramebufferStatus(fboId);
		} catch (RuntimeException rte) {
			// FBO failed
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
			rendering = false;
			logger.info(rte, rte);
			return false;
		}

		// FBO initialised successfully
		rendering = true;

		// Saves the caller's viewport; end() pops it after restoreMatrices() has popped the
		// attributes pushed by setupOrtho, keeping the stack order.
		GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT);
		GL11.glViewport(0, 0, width, height);
		// The ortho range uses the texture size, not rw and rh, so one unit maps to one texel. The
		// origin is shifted by rx and ry.
		setupOrtho(rx, ry, width, height, 1000);
		// Scissoring is enable state, which setupOrtho has just pushed, so the caller's scissor
		// setting comes back in end().
		GL11.glDisable(GL11.GL_SCISSOR_TEST);

		// Starts from opaque black, with alpha writes switched on so the clear and later drawing
		// also fill the texture's alpha.
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		GL11.glColorMask(true, true, true, true);
		return true;
	}

	/**
	 * Finishes rendering into the frame buffer and wraps the rendered texture in a sprite.
	 */
	public void end() {

		active = false;
		// Turns alpha writes off again, matching the mask the display uses for normal drawing.
		GL11.glColorMask(true, true, true, false);
		// Pops only when begin() pushed. This keeps the matrix and attribute stacks balanced after
		// a failed or skipped begin().
		if (rendering) {
			rendering = false;
			restoreMatrices();
			GL11.glPopAttrib(); // GL_VIEWPORT_BIT
		}

		// Detaches the texture and binds the window framebuffer again before the texture is used
		// for sampling.
		if (fboSupported && fboId != 0) {
			// un-bind
			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, 0, 0);
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);

			// generate mipmaps
			if (mipmapped && colorTexture != null) {
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture.getTextureId());
				EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			}

			if (previousTexture != null) {
				GL11.glDeleteTextures(previousTexture.getTextureId());
			}

			deleteRenderbuffers();
			// Ownership of the texture passes to the sprite; clearing the field makes a repeated
			// end() keep the same sprite.
			if (colorTexture != null) {
				sprite = new Sprite(colorTexture);
				colorTexture = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
	}

	/**
	 * Releases the GL framebuffer. Resetting the id to 0 makes a second call do nothing and makes
	 * end() skip the unbinding step.
	 */
	public void deleteFramebuffer() {
		if (fboId != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(fboId);
			// put() advanced the position, and GL reads from the current position, so rewind is
			// needed for it to see the id.
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteFramebuffersEXT(intBuffer);
			fboId = 0;
		}
	}

	/**
	 * Each name is deleted only when non-zero and then set to 0, so calling this again is
	 * harmless.
	 */
	private void deleteRenderbuffers() {
		if (depthRenderbuffer != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(depthRenderbuffer);
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
			depthRenderbuffer = 0;
		}

		if (stencilRenderbuffer != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(stencilRenderbuffer);
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
			stencilRenderbuffer = 0;
		}
	}

	/**
	 * Checks FBO completeness.
	 * 
	 * @param fbo
	 *            - fbo
	 */
	private void checkFramebufferStatus(int fbo) {
		// Checks whichever framebuffer is bound; the fbo argument only labels the message.
		int status = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
		switch (status) {
			case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT:
				break;
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo
						+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT " + "exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo
						+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT "
						+ "exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT "
						+ "exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT "
						+ "exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT "
						+ "exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT:
				throw new RuntimeException("FrameBuffer: " + fbo + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT "
						+ "exception");
			default:
				throw new RuntimeException("Unexpected reply from glCheckFramebufferStatusEXT: " + status);
		}
	}

	/**
	 * Null until an end() has wrapped a texture; each later end() after a successful begin()
	 * replaces it.
	 */
	public Sprite getSprite() {
		return sprite;
	}

	/**
	 * Returns the smallest power of two, at least 2, that is not below the given value.
	 * 
	 * @param i
	 *            - i
	 */
	private int nextPowerOfTwo(int i) {
		// Starts at 2 and doubles until it is not below i. So 0 and 1 give 2, 300 gives 512, and
		// 512 stays 512.
		int p = 2;
		while (p < i) {
			p = p * 2;
		}
		return p;
	}

	/**
	 * Pushes color-buffer, enable and depth attributes, then three matrices: the current mode's,
	 * projection and modelview. It must be paired with restoreMatrices(), which pops in reverse.
	 * The pops match only when the matrix mode is GL_MODELVIEW at the call.
	 */
	public static void setupOrtho(final int originX, final int originY, final int width, final int height, final int depth) {

		GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		{
			GL11.glPushMatrix();
			GL11.glLoadIdentity();

			// Bottom is originY and top is originY + height, so y grows upward. For example,
			// origin (0,0) with size 512 spans 0 to 512 on both axes.
			GL11.glOrtho(originX, width + originX, originY, height + originY, -depth, depth);
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDisable(GL11.GL_LIGHTING);
		}
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		{
			GL11.glPushMatrix();
			GL11.glLoadIdentity();
			GL11.glTranslatef(0.01f, 0.01f, 0.0f);
		}
	}
	
	/**
	 * Leaves the matrix mode as GL_MODELVIEW.
	 */
	public static void restoreMatrices() {
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glPopAttrib();
	}
}
