/*
 * Checks StaticParticleGroup in a 320 by 240 window. Constructing a group must leave its two
 * texture images under fs.common/graphics in the working folder. Rendering draws the particles
 * through tiles, and with frame buffers disabled it draws without tiles. A group spanning several
 * tiles must still be drawn whole.
 */
package com.fs.graphics.particle;

import static com.fs.graphics.GLTestSupport.clear;
import static com.fs.graphics.GLTestSupport.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

import com.fs.graphics.GLTestSupport;

public class StaticParticleGroupTest {

    @BeforeClass
    public static void open() {
        GLTestSupport.openDisplay(320, 240);
    }

    @AfterClass
    public static void destroy() {
        Display.destroy();
    }

    @Test
    public void copiesMissingTexturesIntoTheWorkingFolder() {
        File square = new File("fs.common/graphics/particlealpha32sq.png");
        File circle = new File("fs.common/graphics/circle_32_aa.png");
        // Deleting both files first means the assertions prove the constructor wrote them. If a
        // file is absent, delete just returns false.
        square.delete();
        circle.delete();

        new StaticParticleGroup();

        assertTrue(square.isFile());
        assertTrue(circle.isFile());
    }

    @Test
    public void drawsThroughTilesThenThroughTheDisplayListAfterARebuild() {
        StaticParticleGroup group = new StaticParticleGroup();
        group.addParticle(50, 50, Color.red, 10);
        clear(Color.blue);
        group.render(0, 0);
        // The first render builds the tiles, so isBuilt turns true.
        assertTrue(group.isBuilt());
        assertEquals(Color.red, pixel(50, 50));
        assertEquals(Color.blue, pixel(150, 100));

        group.setFboDisabled(true);
        group.addParticle(150, 100, Color.green, 10);
        clear(Color.blue);
        group.render(0, 0);
        // Once frame buffers are disabled, rendering after the added particle leaves the group
        // without tiles.
        assertFalse(group.isBuilt());
        // Without tiles the particles are added to what is under them.
        assertEquals(Color.magenta, pixel(50, 50));
        // The green particle (0, 255, 0) plus the blue background (0, 0, 255) gives cyan.
        assertEquals(Color.cyan, pixel(150, 100));
        try {
            group.getTexture();
            throw new AssertionError("a group without tiles has no texture");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void drawsAGroupLargerThanATileWhole() {
        StaticParticleGroup group = new StaticParticleGroup(StaticParticleGroup.Shape.SQUARE);
        // With tiles of at most 64, particles spread up to (200, 200) need several tiles.
        group.setMaxTileSize(64);
        group.addParticle(20, 20, Color.red, 8);
        group.addParticle(200, 150, Color.green, 8);
        group.addParticle(100, 200, Color.blue, 8);
        clear(Color.black);
        // The offset (10, 5) moves each particle: (20, 20) goes to (30, 25), (200, 150) to (210,
        // 155), and (100, 200) to (110, 205).
        group.render(10, 5);

        assertTrue(group.isBuilt());
        assertEquals(Color.red, pixel(30, 25));
        assertEquals(Color.green, pixel(210, 155));
        assertEquals(Color.blue, pixel(110, 205));
        // (110, 100) is far from every particle, so it must still show the black background.
        assertEquals(Color.black, pixel(110, 100));
    }
}
