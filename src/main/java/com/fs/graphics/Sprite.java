package com.fs.graphics;

import org.lwjgl.opengl.GL11;

/**
 * Draws the image part of a texture as one quad.
 */
public class Sprite {

	/** The texture drawn */
	private Texture texture;

	/** The width drawn */
	private float width;

	/** The height drawn */
	private float height;

	/** The source blend factor */
	private int blendSrc = GL11.GL_SRC_ALPHA;

	/** The destination blend factor */
	private int blendDest = GL11.GL_ONE_MINUS_SRC_ALPHA;

	/**
	 * Creates a sprite of the texture's image size.
	 * 
	 * @param texture
	 *            - the texture to draw
	 */
	public Sprite(final Texture texture) {
		this.texture = texture;
		this.width = texture.getImageWidth();
		this.height = texture.getImageHeight();
	}

	/**
	 * @return the texture drawn
	 */
	public Texture getTexture() {
		return texture;
	}

	/**
	 * @return the width drawn
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * @return the height drawn
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Sets the size drawn, which may differ from the image size.
	 * 
	 * @param width
	 *            - width
	 * @param height
	 *            - height
	 */
	public void setSize(final float width, final float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets the blend factors used by render, as for glBlendFunc.
	 * 
	 * @param src
	 *            - source factor
	 * @param dest
	 *            - destination factor
	 */
	public void setBlendFunc(final int src, final int dest) {
		this.blendSrc = src;
		this.blendDest = dest;
	}

	/**
	 * Draws the sprite with texture coordinate (0,0) at (x, y) and (uScale, vScale) at (x + width, y +
	 * height). The GL state that it changes is restored afterwards.
	 * 
	 * @param x
	 *            - x
	 * @param y
	 *            - y
	 */
	public void render(final float x, final float y) {
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(blendSrc, blendDest);
		// The texture's own colours are drawn, untinted by the current colour.
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		texture.bind();
		float u = texture.getUScale();
		float v = texture.getVScale();
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0, 0);
		GL11.glVertex2f(x, y);
		GL11.glTexCoord2f(0, v);
		GL11.glVertex2f(x, y + height);
		GL11.glTexCoord2f(u, v);
		GL11.glVertex2f(x + width, y + height);
		GL11.glTexCoord2f(u, 0);
		GL11.glVertex2f(x + width, y);
		GL11.glEnd();
		GL11.glPopAttrib();
	}
}
