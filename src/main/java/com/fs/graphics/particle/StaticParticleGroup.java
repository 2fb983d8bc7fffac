package com.fs.graphics.particle;

import com.fs.graphics.FrameBuffer;
import com.fs.graphics.Sprite;
import com.fs.graphics.Texture;
import com.fs.graphics.TextureLoader;
import com.fs.graphics.util.SpriteUtil;

import java.awt.Color;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * A group of particles/points with static locations. This class will
 * pregenerate a set of textured sprites ready to be rendered. Method 
 * calls done here are somewhat costly - use at init only when possible
 */
public class StaticParticleGroup {
    /** the maximum size tile */
    private int maxTileSize = 512; 
    
    /** The particles are grouped by size */
    private Map<Integer,List<Particle>> pointsBySize = new HashMap<Integer,List<Particle>>();
    
    /** The list of quad particles to be rendered */
    private List<Particle> quadParticles = new ArrayList<Particle>();
    
    /** The list of pre-rendered tiles */
    private List<Tile> tiles = new ArrayList<Tile>();
    
    /** The maximum point size for the 3d hardware */
    private int maxPointSize = 1;

    /** The maximum texture size for the 3d hardware */
    private int maxTextureSize = 256;
    
    /** The specific particle shape we're after */
    private Shape shape = Shape.CIRCLE_FADE;
    
    /** The circle texture */
    private Texture circleTexture;
    
    /** The square alpha texture */
    private Texture squareTexture;

    /** True if frame buffers are disabled */
    private boolean fboDisabled = false;
    
    /** The logger to use */
    private Logger logger = Logger.getLogger(this.getClass());
    
    /** The external resource path for square textures */
    private static final String SQUARE_FS_PATH = "fs.common/graphics/particlealpha32sq.png";
    /** The internal resource path for square textures */
    private static final String SQUARE_PATH = "graphics/particlealpha32sq.png";
    /** The external resource path for circle textures */
    private static final String CIRCLE_FS_PATH = "fs.common/graphics/circle_32_aa.png";
    /** The internal resource path for circle textures */
    private static final String CIRCLE_PATH = "graphics/circle_32_aa.png";
    
    /** True if the tiles are completely built */
    private boolean built = false;
    /** True once the display list and tiles have been generated for the current particles */
    private boolean upToDate = false;
    
    /** The possible particle shapes */
    public enum Shape {SQUARE, CIRCLE, CIRCLE_FADE};
    
    /** 
     * Create a new particle group of a given shape
     * 
     * @param shape The shape to use
     */
    public StaticParticleGroup(Shape shape) {
        // Delegates first so the GL limits and textures are loaded before the shape is stored.
        this();
        
        setShape(shape);
    }
    
    /**
     * Create a new particle group initialising the texture for use
     */
    public StaticParticleGroup() {
        // Needs a current GL context. GL_POINT_SIZE_RANGE yields two values, minimum then maximum;
        // only those two entries are read from the buffer.
        IntBuffer intBuffer = BufferUtils.createIntBuffer(512);
        GL11.glGetInteger(GL11.GL_POINT_SIZE_RANGE, intBuffer);
        intBuffer.get(); // first is min, second is max
        maxPointSize = intBuffer.get();
        
        IntBuffer texBuffer = BufferUtils.createIntBuffer(32);
        GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE, texBuffer);
        maxTextureSize = texBuffer.get();

        // Tiles are rendered into textures, so a tile may never exceed the hardware texture limit.
        if (maxTextureSize < maxTileSize) {
            maxTileSize = maxTextureSize;
        }
        
        // Both textures are loaded from the external path. If either is missing, both are copied
        // there from the internal resource and loaded again. A second failure is fatal, and a copy
        // IOException is rethrown unchecked.
        squareTexture = TextureLoader.loadTexture(SQUARE_FS_PATH);
        circleTexture = TextureLoader.loadTexture(CIRCLE_FS_PATH);
        
        if ((circleTexture == null) || (squareTexture == null)) {
            try {
                TextureLoader.copyResource(SQUARE_FS_PATH, SQUARE_PATH);
                TextureLoader.copyResource(CIRCLE_FS_PATH, CIRCLE_PATH);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            
            squareTexture = TextureLoader.loadTexture(SQUARE_FS_PATH);
            circleTexture = TextureLoader.loadTexture(CIRCLE_FS_PATH);
            
            if ((circleTexture == null) || (squareTexture == null)) {
                throw new RuntimeException("Error loading StaticParticleGroup textures");
            }
        }
    }
    
    /**
     * Add a particle to the group
     * 
     * @param x The x position of the particle
     * @param y The y position of the particle
     * @param col The color of the particle
     * @param size The number of pixels the particle should cover
     */
    public void addParticle(float x, float y, Color col, int size) {
        // Only sizes the hardware can draw as a GL point are grouped by size. CIRCLE_FADE always
        // becomes a textured quad, whatever its size.
        if ((size <= maxPointSize) && (shape != Shape.CIRCLE_FADE)) {
            List<Particle> points = pointsBySize.get(Integer.valueOf(size));
            
            if (points == null) {
                points = new ArrayList<Particle>();
                pointsBySize.put(Integer.valueOf(size), points);
            }
            
            points.add(new Particle(x,y,col,size));
        } else {
            quadParticles.add(new Particle(x,y,col,size));
        }
        
        // Marks the group for rebuilding. The next render or buildTiles call regenerates the
        // display list and tiles, and adding a particle frees the current ones.
        upToDate = false;
        deleteDisplayList();
        releaseTiles();
    }
    
    /**
     * Set the maximum tile size of the pre-rendered tiles
     * 
     * @param maxSize The maximum tile size of the pre-rendered tiles
     */
    public void setMaxTileSize(int maxSize) {
        // The size is clamped to the hardware texture limit, as in the constructor.
        this.maxTileSize = maxSize;
        if (maxTextureSize < maxSize) {
            maxTileSize = maxTextureSize;
        }
    }

    /**
     * Render the particle group at a given screen co-ordinate
     * 
     * @param x The x coordinate where the particles occupy (0,0)
     * @param y The y coordinate where the particles occupy (0,0)
     */
    public void render(float x, float y) {
        // Rebuilds only after particles have been added; otherwise this returns at once.
        buildTiles();
        
        GL11.glPushMatrix();
        // Uses the pre-rendered tiles when every tile was built. Otherwise it falls back to the
        // display list, and draws nothing when the list id is 0.
        if (built) {
            GL11.glTranslatef(x,y,0);
            for (Tile tile: tiles) {
                tile.sprite.render(tile.x, tile.y);
            }
            GL11.glTranslatef(-x,-y,0);
        } else {
            if (displayList != 0) {
                GL11.glTranslatef(x,y,0);
                GL11.glCallList(displayList);
                GL11.glTranslatef(-x,-y,0);
            }
        }
        GL11.glPopMatrix();
    }
    
    /**
     * Get the texture associated with the first particle group tile
     * 
     * @return The texture associated with the first particle group tile
     */
    public Texture getTexture() {
        // Throws IndexOutOfBoundsException when no tile exists, for example when frame buffers are
        // disabled or unsupported.
        return tiles.get(0).sprite.getTexture();
    }
    
    /**
     * Render only a single tile
     * 
     * @param x The x coordinate where the particles occupy (0,0)
     * @param y The y coordinate where the particles occupy (0,0)
     */
    public void renderTile(int x, int y) {
        GL11.glTranslatef(x,y,0);
        Tile tile = tiles.get(0);
        tile.sprite.render(tile.x, tile.y);
        GL11.glTranslatef(-x,-y,0);
    }

    /**
     * Render only a single tile scaled to the size given
     * 
     * @param x The x coordinate where the particles occupy (0,0)
     * @param y The y coordinate where the particles occupy (0,0)
     * @param width The width of the particles
     * @param height The height of the particles
     */
    public void renderTileScaled(int x, int y, int width, int height) {
        GL11.glTranslatef(x,y,0);
        Tile tile = tiles.get(0);
        tile.sprite.setSize(width, height);
        tile.sprite.render(tile.x, tile.y);
        GL11.glTranslatef(-x,-y,0);
    }

    /**
     * Build the tiles for this particle group
     */
    public void buildTiles() {
        // upToDate is true once the build has run, so repeated calls do nothing until
        // addParticle clears it.
        if (upToDate) {
            return;
        }
        upToDate = true;
        built = false;
        
        // The display list is built before the frame buffer check, so render can fall back to it
        // when no tiles are made.
        buildDisplayList();
        Bounds bounds = computeBounds();
        
        FrameBuffer fbo = new FrameBuffer();
        if (fboDisabled || (!FrameBuffer.isSupported())) {
            return;
        }
        // Splits the bounds into a grid of tiles of at most maxTileSize. With a width of 1100 and
        // a maxTileSize of 512, there are 3 columns, and the last is 1100 - 1024 = 76 wide.
        for (int i=0;i<Math.ceil((float) bounds.width / maxTileSize); i++) {
            for (int j=0;j<Math.ceil((float) bounds.height / maxTileSize); j++) {
                int x = i * maxTileSize;
                int y = j * maxTileSize;
                int width = maxTileSize;
                int height = maxTileSize;
                
                if (x + width > bounds.width) {
                    width = bounds.width - x;
                }
                if (y + height > bounds.height) {
                    height = bounds.height - y;
                }
                
                // Tile positions are offset by the bounds minimum, so particles at negative
                // coordinates are still captured.
                boolean draw = fbo.begin(x + bounds.minX,y + bounds.minY, width ,height, false);
                if (draw) {
                    GL11.glCallList(displayList);
                }
                fbo.end();
                
                if (draw) {
                    Tile tile = new Tile();
                    tile.sprite = fbo.getSprite();
                    tile.x = x + bounds.minX;
                    tile.y = y + bounds.minY;
                    
                    if (tile.sprite != null) {
                        // The tile was drawn with alpha-weighted additive blending, so its colour
                        // already carries alpha and is composited with GL_ONE.
                        tile.sprite.setBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                        tiles.add(tile);
                    } else {
                        // Any single failure discards every tile and leaves built false, so render
                        // uses the display list instead.
                        releaseTiles();
                        logger.warn("Failed to create FBO for particle group, performance may suffer");
                        return;
                    }
                } else {
                    releaseTiles();
                    logger.warn("Failed to create FBO for particle group, performance may suffer");
                    return;
                }
            }
        }
        
        built = true;
    }
    
    /**
     * Build the display list that will eventually be used 
     * to generate the tiles out of 
     */
    private void buildDisplayList() {
        displayList = GL11.glGenLists(1);
        GL11.glNewList(displayList, GL11.GL_COMPILE);
            // Every GL state change below is recorded into the list and applied each time the list
            // is called.
            if (shape != Shape.SQUARE) {
                GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_NICEST);
                GL11.glEnable(GL11.GL_POINT_SMOOTH);
            } else {
                GL11.glDisable(GL11.GL_POINT_SMOOTH);
            }
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
	        
	        // Points are batched by size because glPointSize cannot be changed between glBegin and
	        // glEnd.
	        for (Integer integer: pointsBySize.keySet()) {
	            List<Particle> points = pointsBySize.get(integer);
	            
	            GL11.glPointSize(integer.intValue());
	            GL11.glBegin(GL11.GL_POINTS);
		            for (Particle particle: points) {
		                SpriteUtil.setGLColor(particle.color);
		                GL11.glVertex2f(particle.x, particle.y);
		            }
		        GL11.glEnd();
	        }
	        
            // CIRCLE binds the circle texture and CIRCLE_FADE binds the square alpha texture.
            // SQUARE draws plain untextured quads.
            if (shape == Shape.CIRCLE) {
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                circleTexture.bind();
            } else if (shape == Shape.CIRCLE_FADE) {
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                squareTexture.bind();
            }
	        for (Particle particle: quadParticles) {
	            if (shape != Shape.SQUARE) {
	                drawTexturedParticle(particle);
	            } else {
	                drawSquareParticle(particle);
	            }
	        }
            if (shape != Shape.SQUARE) {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
            }
        GL11.glEndList();
        
    }
    
    /**
     * Compute the bounds of the particle group
     * 
     * @return The bounds of the particle group
     */
    private Bounds computeBounds() {
        // The bounds start at MAX_VALUE and MIN_VALUE, so the first particle sets all four edges.
        Bounds bounds = new Bounds();
        Iterator<List<Particle>> it = pointsBySize.values().iterator();
        while (it.hasNext()) {
            List<Particle> points = it.next();
            for (Particle particle: points) {
                expandBounds(bounds, particle);
            }
        }
        for (Particle particle: quadParticles) {
            expandBounds(bounds, particle);
        }
        // For an empty group the sentinels are never replaced, and the width and height come from
        // integer overflow of those values.
        bounds.width = bounds.maxX - bounds.minX;
        bounds.height = bounds.maxY - bounds.minY;
        
        return bounds;
    }
    
    /**
     * Expand a bounding box such that a particle given is 
     * now included
     * 
     * @param bounds The bounding box to expand
     * @param particle The particle to included 
     */
    private void expandBounds(Bounds bounds, Particle particle) {
        // A particle extends half its size on each side of its centre. For x = 10.7 and size 3
        // this gives 9.2 to 12.2, which the int casts truncate to 9 and 12.
        float minX = particle.x - (particle.size / 2.0f);
        float minY = particle.y - (particle.size / 2.0f);
        float maxX = particle.x + (particle.size / 2.0f);
        float maxY = particle.y + (particle.size / 2.0f);
        
        if (minX < bounds.minX) {
            bounds.minX = (int) minX;
        }
        if (minY < bounds.minY) {
            bounds.minY = (int) minY;
        }
        if (maxX > bounds.maxX) {
            bounds.maxX = (int) maxX;
        }
        if (maxY > bounds.maxY) {
            bounds.maxY = (int) maxY;
        }
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        deleteDisplayList();
        releaseTiles();
    }
    
    /** The display list giving the definition of the set of particles */
    private int displayList = -1;
    
    /**
     * Delete the display list for this particle
     */
    private void deleteDisplayList() {
        if ((displayList != -1) && (displayList != 0)) {
            GL11.glDeleteLists(displayList, 1);
        }
    }
    
    /**
     * Release the textures used for all the tiles
     */
    private void releaseTiles() {
        for (Tile tile: tiles) {
            Texture texture = tile.sprite.getTexture();
            // Holds one texture id. The rewind sets the position back to 0 so GL reads the id just
            // written.
            IntBuffer buffer = BufferUtils.createByteBuffer(4).asIntBuffer();
            buffer.put(texture.getTextureId());
            buffer.rewind();
            GL11.glDeleteTextures(buffer);
        }
        
        // Emptying the list keeps later releases from deleting the same textures twice.
        tiles.clear();
    }
    
    /**
     * Render a particle using a texture
     * 
     * @param particle The particle to render
     */
    private void drawTexturedParticle(Particle particle) {
        // Colour components range from 0 to 255. Values above 127 become negative bytes, and
        // glColor4ub reads them back as unsigned, so 200 stays 200.
        GL11.glColor4ub((byte) particle.color.getRed(), 
                        (byte) particle.color.getGreen(), 
                        (byte) particle.color.getBlue(), 
                        (byte) particle.color.getAlpha());
        
        // Integer halving: size 5 gives an offset of 2, so the quad spans x - 2 to x + 3. The
        // reverse translate below uses the same expression, so the matrix is restored exactly.
        GL11.glTranslatef(particle.x - (particle.size / 2), 
                          particle.y - (particle.size / 2), 
                          0);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0,0);GL11.glVertex2f(0,0);
        GL11.glTexCoord2f(0,1);GL11.glVertex2f(0,particle.size);
        GL11.glTexCoord2f(1,1);GL11.glVertex2f(particle.size,particle.size);
        GL11.glTexCoord2f(1,0);GL11.glVertex2f(particle.size,0);
        GL11.glEnd();

        GL11.glTranslatef(-particle.x + (particle.size / 2), 
                          -particle.y + (particle.size / 2), 
                          0);
    }
    
    /**
     * Render a particle with a simple square
     * 
     * @param particle The particle to render
     */
    private void drawSquareParticle(Particle particle) {
        GL11.glColor4ub((byte) particle.color.getRed(), 
                        (byte) particle.color.getGreen(), 
                        (byte) particle.color.getBlue(), 
                        (byte) particle.color.getAlpha());
        
        GL11.glTranslatef(particle.x - (particle.size / 2), 
                          particle.y - (particle.size / 2), 
                          0);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(0,0);
        GL11.glVertex2f(0,particle.size);
        GL11.glVertex2f(particle.size,particle.size);
        GL11.glVertex2f(particle.size,0);
        GL11.glEnd();

        GL11.glTranslatef(-particle.x + (particle.size / 2), 
                          -particle.y + (particle.size / 2), 
                          0);
    }

    /**
     * Add a particle's vertex information to the current GL drawing
     * 
     * @param particle The particle to include
     */
    private void addTexturedVertices(Particle particle) {
        // Emits absolute coordinates without a translate. The caller must already be inside
        // glBegin(GL_QUADS).
        int size = particle.size;
        float x = particle.x - (size / 2.0f);
        float y = particle.y - (size / 2.0f);
        
        GL11.glColor4ub((byte) particle.color.getRed(), 
                        (byte) particle.color.getGreen(), 
                        (byte) particle.color.getBlue(), 
                        (byte) particle.color.getAlpha());
        GL11.glTexCoord2f(0,0);GL11.glVertex2f(x,y);
        GL11.glTexCoord2f(0,1);GL11.glVertex2f(x,y+size);
        GL11.glTexCoord2f(1,1);GL11.glVertex2f(x+size,y+size);
        GL11.glTexCoord2f(1,0);GL11.glVertex2f(x+size,y);
    }

    /**
     * Check if the tiles making up this particle group have been built
     * 
     * @return True the tiles making up this particle group have been built
     */
    public boolean isBuilt() {
        return built;
    }
    
    /**
     * Particle information
     */
    private class Particle {
        /** The size of the particle */
        int size;
        /** The x position of the particle */
        float x;
        /** The y position of the particle */
        float y;
        /** The color of the particle */
        private Color color;
        
        /**
         * Create a new particle information
         * 
         * @param x The x positon of the particle
         * @param y The y positon of the particle
         * @param color The color of the particle
         * @param size The size of the particle
         */
        public Particle(float x, float y, Color color, int size) {
            this.size = size;
            this.color = color;
            this.x = x;
            this.y = y;
        }
    }
    
    /**
     * A square information tile
     */
    private class Tile {
        /** The x offset */
        float x;
        /** The y offset */
        float y;
        /** The sprite used to render the tile */
        Sprite sprite;
    }
    
    /**
     * Bounding information for a tile
     */
    private class Bounds {
        /** The minimum x */
        int minX = Integer.MAX_VALUE;
        /** The minimum y */
        int minY = Integer.MAX_VALUE;
        /** The maximum x */
        int maxX = Integer.MIN_VALUE;
        /** The maximum y */
        int maxY = Integer.MIN_VALUE;
        /** The width of the tile */
        int width;
        /** The height of the tile */
        int height;
    }
    
    /**
     * Get the shape used as particles
     * 
     * @return The shape used as particles
     */
    public Shape getShape() {
        return shape;
    }
    
    /**
     * Set the shape used as particles
     * 
     * @param shape The shape used as particles
     */
    public void setShape(Shape shape) {
        // Particles already added keep their point or quad routing. The new shape only reaches the
        // display list at the next rebuild, which the next addParticle triggers.
        this.shape = shape;
    }
    
    /**
     * Set if frame buffers are disabled. The use of FBO makes the 
     * rendering of several single particles into an image thus
     * reducing the number of method calls.
     *  
     * @param disabled True to disable them
     */
    public void setFboDisabled(boolean disabled) {
        // Takes effect only at the next build. Tiles that already exist remain in use.
        fboDisabled = disabled;
    }
}
