/**
 * Base widget whose attach takes the current GameScreen as its GameApp; init, onShow and onHide do
 * nothing.
 */
abstract class GameObject extends Widget {
    GameApp app;
    
    public GameObject() {
    }
    
    public void attach() {
        this.app = (GameApp)GameScreen.getInstance();
    }
    
    public void init() {
    }
    
    public void onShow() {
    }
    
    public void onHide() {
    }
}
