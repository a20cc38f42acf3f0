import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An LCDUI image read by name through the FileStore, with the plain, tiled and mirrored draws the
 * screens use.
 */
class GameImage
{
    private Image image;
    public GameImage()
    {
    }
    public static GameImage load(String name)
    {
        // load returns null when the file is missing or not a readable image, so callers must
        // check.
        GameImage gameImage = new GameImage();
        if (!gameImage.loadImage(name))
        {
            return null;
        }
        return gameImage;
    }
    public boolean loadImage(String name)
    {
        DataBuffer data = GameScreen.getInstance().getFileStore().loadFile(name);
        if (data == null)
        {
            GameScreen.logError("image not found: " + name);
            return false;
        }
        try
        {
            image = Image.createImage(data.bytes, 0, data.length);
            return true;
        }
        catch (Exception e)
        {
            GameScreen.logError("image not readable: " + name);
            return false;
        }
    }
    public int getWidth()
    {
        return image.getWidth();
    }
    public int getHeight()
    {
        return image.getHeight();
    }
    public void draw(GraphicsWrapper g, int x, int y)
    {
        g.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draws the part of the image at (srcX, srcY) of size w by h at (x, y); the part is cut to the
     * image's bounds.
     */
    public void drawRegion(GraphicsWrapper g, int x, int y, int srcX, int srcY, int w, int h)
    {
        // Only the right and bottom edges are cut. With a 100-pixel-wide image, srcX 80 and w 40,
        // the width becomes 20.
        if (srcX + w > image.getWidth())
        {
            w = image.getWidth() - srcX;
        }
        if (srcY + h > image.getHeight())
        {
            h = image.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        g.getGraphics().drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Repeats the image across the box from its top left corner; the caller's clip is put back.
     */
    public void drawTiled(GraphicsWrapper g, int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so tiles never go outside the caller's clip.
        // The last row and column are cut at the box: a 16-pixel image across w 40 draws three
        // tiles, the last showing 8 pixels.
        g.getGraphics().clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += getHeight())
        {
            for (int tx = x; tx < x + w; tx += getWidth())
            {
                draw(g, tx, ty);
            }
        }
        // The saved clip is put back so later drawing is not limited to the box.
        g.setClip(clipX, clipY, clipW, clipH);
    }
    public void drawFlippedH(GraphicsWrapper g, int x, int y)
    {
        g.getGraphics().drawRegion(image, 0, 0, getWidth(), getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }
    public void drawFlippedV(GraphicsWrapper g, int x, int y)
    {
        // Mirroring and then turning by 180 degrees flips the image top to bottom.
        g.getGraphics().drawRegion(image, 0, 0, getWidth(), getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
