abstract class GameObject extends Widget {
    GameApp host;
    
    public GameObject() {
    }
    
    public void attach() {
        this.host = (GameApp)GameScreen.getInstance();
    }
}
