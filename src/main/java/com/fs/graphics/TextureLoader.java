package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Loads image files into OpenGL textures.
 */
public class TextureLoader {

	private static Logger logger = Logger.getLogger(TextureLoader.class);

	/**
	 * Reads an image file into a new texture of power-of-two size. The image's top row is texture row
	 * 0, and the rest of the texture is transparent black.
	 * 
	 * @param path
	 *            - the image file
	 * @return the texture, or null when the file is missing or can't be read
	 */
	public static Texture loadTexture(final String path) {
		BufferedImage image;
		try {
			File file = new File(path);
			image = file.isFile() ? ImageIO.read(file) : null;
		} catch (IOException e) {
			logger.error(e, e);
			image = null;
		}
		if (image == null) {
			logger.info("No texture image at " + path);
			return null;
		}
		int width = nextPowerOfTwo(image.getWidth());
		int height = nextPowerOfTwo(image.getHeight());
		ByteBuffer data = BufferUtils.createByteBuffer(4 * width * height);
		for (int y = 0; y < image.getHeight(); y++) {
			data.position(4 * width * y);
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				data.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			}
		}
		data.rewind();

		int textureId = GL11.glGenTextures();
		Texture texture = new Texture(GL11.GL_TEXTURE_2D, textureId, path);
		texture.setTextureWidth(width);
		texture.setTextureHeight(height);
		texture.setImageWidth(image.getWidth());
		texture.setImageHeight(image.getHeight());
		texture.bind();
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
		return texture;
	}

	/**
	 * Copies a classpath resource to a file, making its folders.
	 * 
	 * @param filePath
	 *            - the file to write
	 * @param resourcePath
	 *            - the resource to read
	 * @throws IOException
	 *             when the resource is missing or the file can't be written
	 */
	public static void copyResource(final String filePath, final String resourcePath) throws IOException {
		try (InputStream in = TextureLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new FileNotFoundException("No resource " + resourcePath);
			}
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Returns the smallest power of two not below the given value.
	 */
	private static int nextPowerOfTwo(final int i) {
		int p = 1;
		while (p < i) {
			p = p * 2;
		}
		return p;
	}
}
