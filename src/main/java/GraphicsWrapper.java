/*
 * Forwards color, rectangle and clip calls to a wrapped LCDUI Graphics, so drawing code can take
 * one object. setGraphics must supply the Graphics before any drawing call, and getGraphics hands
 * it back for calls the wrapper lacks.
 */
import javax.microedition.lcdui.Graphics;

class GraphicsWrapper
{
    private Graphics graphics;
    public GraphicsWrapper()
    {
    }
    /**
     * Replaces the target on each call, so later calls draw on the newest Graphics.
     */
    public void setGraphics(Graphics g)
    {
        graphics = g;
    }
    public void setColor(int color)
    {
        graphics.setColor(color);
    }
    public void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }
    public void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }
    public int getClipX()
    {
        return graphics.getClipX();
    }
    public int getClipY()
    {
        return graphics.getClipY();
    }
    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }
    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }
    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }
    public Graphics getGraphics()
    {
        return graphics;
    }
}
