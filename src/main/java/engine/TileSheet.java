package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for sprite/tile image data supporting multiple layouts.
 * <p>
 * The image can be divided in horizontal strips, vertical strips, or left as a single image.
 * This keeps the original image intact while providing convenient rendering methods.
 * </p>
 * <p>
 * Supported layouts:
 * <ul>
 *   <li>Horizontal strips - image sliced left-to-right into equal columns</li>
 *   <li>Vertical strips - image sliced top-to-bottom into equal rows</li>
 *   <li>Simple - single image without subdivisions</li>
 * </ul>
 * </p>
 *
 * @see ResourceUtil
 */
public class TileSheet {

    // ============================================================
    // INSTANCE FIELDS
    // ============================================================

    /** Source image for all tile data */
    private Image image;

    /** Individual tile width in pixels */
    private int tileWidth;

    /** Individual tile height in pixels */
    private int tileHeight;

    /** X coordinates of each tile in the image */
    private short[] tileX;

    /** Y coordinates of each tile in the image */
    private short[] tileY;

    /** Whether the image is divided into tiles */
    private boolean tiled;

    // ============================================================
    // CONSTRUCTORS
    // ============================================================

    /**
     * Creates a tiled sheet from a file.
     * Divides tile dimensions based on tile count.
     *
     * @param fileName Image file path
     * @param tileCount Positive = number of columns, negative = number of rows
     */
    public TileSheet(String fileName, int tileCount) {
        this.tiled = true;
        // The image is loaded before the strip sizes, which divide its dimensions.
        this.image = this.loadImage(fileName);

        // Calculate tile dimensions based on strip direction
        if (tileCount > 0) {
            // Horizontal strips: split by width
            this.tileWidth = this.image.getWidth() / tileCount;
            this.tileHeight = this.image.getHeight();
        } else if (tileCount < 0) {
            // Vertical strips: split by height
            this.tileWidth = this.image.getWidth();
            // A 64-pixel-high image with tileCount -4 gives 16-pixel rows. tileCount 0 matches
            // neither branch: the sizes stay 0, buildOffsets fails, and drawTile has no offsets.
            this.tileHeight = this.image.getHeight() / (-tileCount);
        }

        // Calculate tile coordinates after dimensions are set
        this.buildOffsets();
    }

    /**
     * Creates a tiled sheet with explicit tile dimensions.
     *
     * @param fileName Image file path
     * @param tileWidth Individual tile width in pixels
     * @param tileHeight Individual tile height in pixels
     */
    public TileSheet(String fileName, int tileWidth, int tileHeight) {
        this.tiled = true;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.image = this.loadImage(fileName);
        // buildOffsets needs both the image and the tile size, so it runs last.
        this.buildOffsets();
    }

    /**
     * Creates a sheet from an existing image object.
     *
     * @param sourceImage Pre-loaded image
     * @param frameCount Number of horizontal frames; 1 or less = non-tiled
     */
    public TileSheet(Image sourceImage, int frameCount) {
        this.image = sourceImage;

        try {
            // With frameCount 1 or less the tile sizes and offsets stay unset, so only drawImage,
            // height and tileWidth apply.
            if (frameCount > 1) {
                // Horizontal strips
                this.tiled = true;
                this.tileWidth = sourceImage.getWidth() / frameCount;
                this.tileHeight = sourceImage.getHeight();
                this.buildOffsets();
            } else {
                // Non-tiled: single image without subdivisions
                this.tiled = false;
            }
        } catch (Exception err) {
            System.out.println("new BaseImage:" + err);
        }
    }

    /**
     * Creates a non-tiled sheet from a file.
     *
     * @param fileName Image file path
     */
    public TileSheet(String fileName) {
        // Not tiled: height and tileWidth report the whole image, and drawTile has no offsets.
        this.image = this.loadImage(fileName);
    }

    /**
     * Loads an image through ResourceUtil.
     *
     * @param path Image file path
     * @return The loaded Image
     */
    public Image loadImage(String path) {
        return ResourceUtil.loadImage(path);
    }

    // ============================================================
    // DIMENSION ACCESSORS
    // ============================================================

    /**
     * Gets the height of an individual tile.
     * For non-tiled images, returns the full image height.
     *
     * @return Tile height in pixels
     */
    public int height() {
        return this.tiled ? this.tileHeight : this.image.getHeight();
    }

    /**
     * Gets the complete image object.
     *
     * @return The source image
     */
    public Image getImage() {
        return this.image;
    }

    /**
     * Gets the width of an individual tile.
     * For non-tiled images, returns the full image width.
     *
     * @return Tile width in pixels
     */
    public int tileWidth() {
        return this.tiled ? this.tileWidth : this.image.getWidth();
    }

    // ============================================================
    // RENDERING METHODS
    // ============================================================

    /**
     * Pre-computes the source position of every tile in row-major order.
     * Errors (such as a zero tile size) are ignored.
     */
    private void buildOffsets() {
        try {
            // Calculate grid dimensions
            int columnCount = this.image.getWidth() / this.tileWidth;
            int rowCount = this.image.getHeight() / this.tileHeight;

            // Allocate offset arrays
            this.tileX = new short[rowCount * columnCount];
            this.tileY = new short[rowCount * columnCount];

            // Build offset list with row-major ordering
            int index = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    // Tile 5 of that grid is column 1, row 1, at (16, 16); drawTile subtracts
                    // these values so the tile lands on the destination, clipped to one tile.
                    this.tileX[index] = (short)(col * this.tileWidth);
                    this.tileY[index] = (short)(row * this.tileHeight);
                    index++;
                }
            }
        } catch (Exception err) {
            // Ignored
        }
    }

    /**
     * Renders a specific tile from the image at the given destination.
     * <p>
     * Sets the clipping rectangle to the tile's bounds to prevent drawing
     * outside the intended area.
     * </p>
     *
     * @param gc Graphics context to render onto
     * @param tileIndex Index of the tile to render (0-based)
     * @param destX Destination X position
     * @param destY Destination Y position
     */
    public void drawTile(Graphics gc, int tileIndex, int destX, int destY) {
        // Set clip to tile's bounding box
        gc.setClip(destX, destY, this.tileWidth, this.tileHeight);

        // Draw at offset position to position source tile at destination
        gc.drawImage(this.image, destX - this.tileX[tileIndex], destY - this.tileY[tileIndex], 20);
    }

    /**
     * Renders the entire image at the specified position.
     * <p>
     * Sets clipping to full screen dimensions (132×176) to allow full image drawing.
     * </p>
     *
     * @param gc Graphics context to render onto
     * @param destX Destination X position
     * @param destY Destination Y position
     */
    public void drawImage(Graphics gc, int destX, int destY) {
        // drawTile leaves its tile clip on the shared Graphics; without resetting to the full
        // 132×176 screen this image would be cut to the last tile's area.
        gc.setClip(0, 0, 132, 176);
        // 20 is Graphics.TOP | Graphics.LEFT, so destX, destY is the top-left corner.
        gc.drawImage(this.image, destX, destY, 20);
    }
}
