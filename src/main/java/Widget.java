/**
 * Base for screen elements with empty update, paint, key and action hooks and a visible flag.
 */
public abstract class Widget
{
    protected boolean visible;
    public void update()
    {
    }
    public void paint(GraphicsWrapper g)
    {
    }
    public void show()
    {
        visible = true;
    }
    public void hide()
    {
        visible = false;
    }
    public void onKey(int key)
    {
    }
    public void onAction(int action)
    {
    }
}
