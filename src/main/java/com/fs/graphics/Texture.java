package com.fs.graphics;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * Wraps an OpenGL texture id. It keeps the image size separate from the physical texture size,
 * which may be larger, as with power-of-two textures. uScale and vScale give the fraction of the
 * texture the image covers.
 */
public class Texture {

	/** The OpenGL texture ID for this texture */
	private int textureId = -1;

	/** The width of the physical texture */
	private int textureWidth;

	/** The height of the physical texture */
	private int textureHeight;

	/** The width of the source image */
	private int imageWidth;

	/** The height of the source image */
	private int imageHeight;

	/** The ratio of the width of the image to the texture */
	private float uScale;

	/** The ratio of the height of the image to the texture */
	private float vScale;

	/** The GL target type */
	private int target;

	/** The path from which this image was loaded */
	private String path;

	/** The tag used to identify this texture */
	private String tag;

	private boolean mipmapped = false;

	/**
	 * The colors default to white. The setters store whatever they are given, including null.
	 */
	private Color tintColor = Color.white;

	private Color blendColor = Color.white;

	private Color outlineColor = Color.white;

	/**
	 * Create a new texture
	 * 
	 * @param target
	 *            The GL target
	 * @param textureID
	 *            The GL texture ID
	 * @param path
	 *            The path from which this texture was loaded
	 */
	public Texture(final int target, final int textureID, final String path) {
		// The id is not validated. bind() uses it exactly as given.
		this.target = target;
		this.textureId = textureID;
		this.path = path;
	}

	/**
	 * Create a new texture
	 * 
	 * @param target
	 *            The GL target
	 * @param textureID
	 *            The GL texture ID
	 */
	public Texture(final int target, final int textureID) {
		this.target = target;
		this.textureId = textureID;
		// A null path marks a texture that was not loaded from a file, such as a frame buffer
		// target.
		this.path = null;
	}

	/**
	 * This flag is only stored here. FrameBuffer keeps its own mipmapped setting.
	 */
	public boolean isMipmapped() {
		return mipmapped;
	}

	public void setMipmapped(boolean mipmapped) {
		this.mipmapped = mipmapped;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Get the path from which this texture was loaded
	 * 
	 * @return The texture path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set the texture path
	 * 
	 * @param path
	 *            The texture path
	 */
	public void setPath(final String path) {
		this.path = path;
	}

	/**
	 * Bind the specified target to this texture
	 */
	public void bind() {
		// Binds to the target given at construction. The -1 default id is always replaced by a
		// constructor.
		GL11.glBindTexture(target, textureId);
	}

	/**
	 * Set the width of the real image
	 * 
	 * @param width
	 *            The width of the image
	 */
	public void setImageWidth(final int width) {
		this.imageWidth = width;
		// The ratio is recomputed on every size change, so it is correct once both sizes are set,
		// in either order.
		updateUScale();
	}

	/**
	 * Set the height of the real image
	 * 
	 * @param height
	 *            The height of the image
	 */
	public void setImageHeight(final int height) {
		this.imageHeight = height;
		updateVScale();
	}

	/**
	 * Return the width of the real image
	 * 
	 * @return The width of the real image
	 */
	public int getImageWidth() {
		return this.imageWidth;
	}

	/**
	 * Return the height of the real image
	 * 
	 * @return The height of the real image
	 */
	public int getImageHeight() {
		return this.imageHeight;
	}

	/**
	 * Get the ratio of the image width to texture width
	 * 
	 * @return The ratio of the image width to texture width
	 */
	public float getUScale() {
		return uScale;
	}

	/**
	 * Get the ratio of the image height to texture height
	 * 
	 * @return The ratio of the image height to texture height
	 */
	public float getVScale() {
		return vScale;
	}

	/**
	 * Set the width of the physical texture
	 * 
	 * @param texWidth
	 *            The width of the physical texture
	 */
	public void setTextureWidth(final int texWidth) {
		this.textureWidth = texWidth;
		updateUScale();
	}

	/**
	 * Set the height of the physical texture
	 * 
	 * @param texHeight
	 *            The height of the physical texture
	 */
	public void setTextureHeight(final int texHeight) {
		this.textureHeight = texHeight;
		updateVScale();
	}

	/**
	 * Update the value of the uScale, that is the amount we scale the U texture
	 * coordinate to convert between OpenGL and 'image' coordinates.
	 */
	private void updateUScale() {
		// While the texture width is 0, uScale keeps its previous value (initially 0) instead of
		// dividing by zero. For example, image 300 and texture 512 give 0.5859375.
		if (textureWidth != 0) {
			uScale = (float) imageWidth / (float) textureWidth;
		}
	}

	/**
	 * Update the value of the vScale, that is the amount we scale the V texture
	 * coordinate to convert between OpenGL and 'image' coordinates.
	 */
	private void updateVScale() {
		// This follows the same zero rule as updateUScale. For example, image 200 and texture 256
		// give 0.78125.
		if (textureHeight != 0) {
			vScale = (float) imageHeight / (float) textureHeight;
		}
	}

	/**
	 * @return the textureId
	 */
	public int getTextureId() {
		return textureId;
	}

	/**
	 * Get the blend color.
	 * 
	 * @return blend color
	 */
	public Color getBlendColor() {
		return blendColor;
	}

	/**
	 * Set the blend color.
	 * 
	 * @param blendColor
	 *            - blend color
	 */
	public void setBlendColor(Color blendColor) {
		this.blendColor = blendColor;
	}

	/**
	 * Get the tint color.
	 * 
	 * @return tint color
	 */
	public Color getTintColor() {
		return tintColor;
	}

	/**
	 * Set the tint color.
	 * 
	 * @param color
	 *            - tint color
	 */
	public void setTintColor(Color color) {
		this.tintColor = color;
	}

	/**
	 * Get the outline color.
	 * 
	 * @return outline color
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
	 * Set the outline color.
	 * 
	 * @param outlineColor
	 *            - outline color
	 */
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

}
