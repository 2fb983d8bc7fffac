package example;

import java.awt.Color;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import com.fs.graphics.AlphaMaskFilter;
import com.fs.graphics.DisplayInitializer;
import com.fs.graphics.DisplayManager;
import com.fs.graphics.ScreenshotUtil;
import com.fs.graphics.particle.StaticParticleGroup;

/**
 * Uses the library as a game does: opens a window, draws a few particles, and saves them as PNG
 * files, the group's texture and its alpha mask. The one argument is the PNG path.
 */
public class ParticleExample {

	/**
	 * Runs the example.
	 * 
	 * @param args
	 *            - the path of the PNG to write
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ParticleExample OUTPUT.png");
			System.exit(2);
		}
		BasicConfigurator.configure();
		DisplayInitializer initializer = new DisplayInitializer();
		initializer.setTitle("Particle example");
		initializer.setWidth(640);
		initializer.setHeight(480);
		initializer.setGrabMouse(false);
		initializer.initialize(false, 640, 480);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, 640, 480, 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		System.out.println("Display mode: " + Display.getDisplayMode());
		for (DisplayMode mode : DisplayManager.getInstance().getAvailableModes()) {
			System.out.println("Available: " + mode);
		}

		StaticParticleGroup group = new StaticParticleGroup();
		group.addParticle(40, 40, Color.red, 16);
		group.addParticle(120, 60, Color.green, 24);
		group.addParticle(200, 120, Color.yellow, 32);
		group.addParticle(80, 160, new Color(255, 255, 255, 128), 20);
		group.addParticle(240, 30, Color.cyan, 12);
		GL11.glClearColor(0.1f, 0.1f, 0.4f, 1.0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		group.render(0, 0);
		Display.update();
		System.out.println("Particles pre-rendered in tiles: " + group.isBuilt());

		File output = new File(args[0]).getAbsoluteFile();
		output.getParentFile().mkdirs();
		ScreenshotUtil.saveScreenshot(group.getTexture(), output.getPath());
		File mask = new File(output.getParentFile(), "mask-" + output.getName());
		ImageIO.write(new AlphaMaskFilter().filter(ImageIO.read(output)), "png", mask);
		System.out.println("Wrote " + output + " and " + mask);
		Display.destroy();
	}
}
