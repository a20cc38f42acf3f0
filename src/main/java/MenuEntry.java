// Menu list that draws the selected item on the skin's selection banner
class MenuEntry extends ListMenu {

    /**
     * The menu skin, taken from the running GameApp in init. paintItem and both height methods
     * need init to have run.
     */
    public GameMenuScreen skin;

    public void init(BitmapFont itemFont, BitmapFont titleFont, GameImage scrollUpImage, GameImage scrollDownImage, int width, int height, int visibleCount) {
        super.init(itemFont, titleFont, scrollUpImage, scrollDownImage, width, height, visibleCount);
        skin = ((GameApp) GameScreen.getInstance()).menu;
    }

    public void paintItem(GraphicsWrapper g, int i, int y) {
        int screenWidth;
        int left;
        int center;
        int barWidth;
        int barX;
        int textY;
        screenWidth = GameScreen.getInstance().getWidth();
        // With fixedX and fixedY both -1, the list is centred across the screen; otherwise it
        // starts at fixedX.
        if (fixedX == -1 && fixedY == -1) {
            left = (screenWidth - width) / 2;
        } else {
            left = fixedX;
        }
        center = left + width / 2;
        FeatureFlags item = list.labels[i];
        if (i == list.getSelectedIndex()) {
            // Banner width is the label width plus two space widths and two bannerLarge widths.
            // Label 60, space 4 and bannerLarge 10 give 88, placed at center - 44.
            barWidth = itemFont.getStringWidth(item.getText()) + itemFont.getSpaceWidth() * 2 + 2 * skin.bannerLarge.getWidth();
            barX = center - barWidth / 2;
            skin.selectionBar.drawFrame(g, barX, y, skin.bannerLarge, skin.bannerMedium, barWidth);
        }
        // Centres the text vertically within bannerMedium's height.
        textY = y + (skin.bannerMedium.getHeight() - itemFont.getLineHeight()) / 2;
        // The font's alignment is shared, so it is set to centre only for this call and put back
        // to left afterwards.
        itemFont.setAlignment(2);
        itemFont.drawString(g, item.getText(), left + width / 2, textY);
        itemFont.setAlignment(0);
    }

    public int getItemHeight() {
        return skin.bannerLarge.getHeight();
    }

    public int getMarginHeight() {
        return skin.state;
    }
}
