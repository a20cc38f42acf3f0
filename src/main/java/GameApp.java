/*
 * Runs the whole game on top of GameScreen. onStart reads the save, the strings for the saved
 * language, the game values, the level table, fonts and menu layout, then builds both screens and
 * registers their images and the sounds with an ImageLoader that FGApp's overlay loads (id 0);
 * onLoaded then takes the images and asks the first-run questions. After that, onUpdate, onRender
 * and onKeyDown pass each tick, frame and key to the Navigator's top screen. The campaign fields
 * are changed by startCampaign and handleAction and written by save in a fixed order that load
 * reads back in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The game itself: strings, game values and the level table, the fonts and the menu backdrop, the
 * two screens and the stack that runs them, the settings and the campaign kept in the FileStore.
 */
class GameApp extends GameScreen {
    /**
     * A language's index here is its saved number, and its code is the suffix of its text files;
     * index 0 is also the fallback when no language is set.
     */
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};

    TweakTable tweaks = new TweakTable();
    TsvTable values = new TsvTable();
    TsvTable levelTable = new TsvTable();
    BitmapFont font = new BitmapFont();
    BitmapFont titleFont = new BitmapFont();
    Layout layout = new Layout();
    GameMenuScreen menu;
    BattleScreen battle;
    Navigator navigator = new Navigator();
    /**
     * Read when the field is set up, so FGApp's constructor must have run before a GameApp is
     * made, as FGApp.startApp does.
     */
    FGApp loadingScreen = FGApp.app;
    Music music = new Music();
    Progress progress = new Progress();
    CheatCodeDetector cheats = new CheatCodeDetector();
    boolean cheatsEnabled;

    // Settings and campaign, as saved.
    int language = -1;
    boolean helpSeen;
    boolean hardUnlocked;
    /**
     * -100 means there is no campaign to continue; hasTechToBuy and FGApp.startLevel test or set
     * that exact value.
     */
    int savedLevel = -100;
    int campaignLevel;
    int playerCiv;
    int campaignDifficulty;
    int playTimeMs;
    /**
     * Index 0 is the player's side: startNewGame copies it into the player's advances, and
     * hasTechToBuy compares each side's sum with campaignLevel.
     */
    int[] techCapsA = new int[2];
    int[] techCapsB = new int[2];
    int[] techCapsC = new int[2];
    /**
     * Kept sorted with the fastest first and -1 in empty slots; addBestTime moves bestDifficulties
     * in step so both arrays stay parallel.
     */
    int[] bestTimes = new int[10];
    int[] bestDifficulties = new int[10];
    int seed = -1;

    // Game values.
    int[] advanceValues = new int[30];
    int[][] speedTable = new int[3][3];
    int[] unitCosts = new int[3];
    int[] swingTimes = new int[5];
    int[] difficultyPercent = new int[3];
    int[] playerWallHealth = new int[3];
    int[] enemyWallHealth = new int[3];
    int[] lowAdvances = new int[2];
    int[] midAdvances = new int[2];
    int[] highAdvances = new int[2];
    /**
     * Rows are civilisations 0 to 3 and columns the low, mid and high advances; applyCivAdvances
     * copies one row into one side's slot of the three arrays.
     */
    int[][] civAdvances = new int[4][3];
    int angleSwingTime, powerSwingTime, powerScale, shotCost, rangedRange;
    int baseFoodIncome, baseOreIncome, farmIncome, mineIncome, baseUnitSpeed;
    int forestPenalty, rangedHitChance, counterChance, leaderBonus, fortHealthPercent, skirmishPushPercent;
    int startFood, startOre, foodCap, oreCap, upgradeFoodCost, upgradeOreCost;
    int enemyFoodRate, enemyOreRate, enemyAimError;
    int playerLowAdvance, playerMidAdvance, playerHighAdvance;
    int enemyLowAdvance, enemyMidAdvance, enemyHighAdvance;
    int tokyoMobileCost, tokyoRangedCost, moscowInfantryCost, moscowMobileCost, washingtonRangedCost;

    /**
     * Left, middle and right labels drawn along the bottom by onRender; a null entry draws
     * nothing.
     */
    String[] softKeys = new String[3];

    // The screens in view; the top one gets updates, drawing and keys.
    class Navigator {
        Vector stack = new Vector();

        /**
         * Showing the screen already on top does nothing, so onShow is not called twice; otherwise
         * the old top gets onHide but stays on the stack below.
         */
        void show(GameObject screen) {
            GameObject top = current();
            if (top == screen) {
                return;
            }
            if (top != null) {
                top.onHide();
            }
            stack.addElement(screen);
            screen.onShow();
        }

        GameObject current() {
            return stack.isEmpty() ? null : (GameObject) stack.lastElement();
        }

        /**
         * Only the top screen gets onHide, because screens further down were hidden when they were
         * covered.
         */
        void clear() {
            if (current() != null) {
                current().onHide();
            }
            stack.removeAllElements();
        }
    }

    // The battle music, sound 1.
    class Music {
        void pause() {
            stopSounds();
        }

        void resume() {
            playEffect(1);
        }

        void stop() {
            stopSounds();
        }
    }

    // started: the first-run questions are answered and the menus are in use.
    static class Progress {
        boolean started;
    }

    /**
     * load runs first because the saved language decides which strings file is read; with no
     * language yet, or a strings file that is no longer found, English is used.
     */
    public void onStart() {
        load();
        if (language == -1 || !languageAvailable(language)) {
            tweaks.loadTweaks("strings_en.txt");
        } else {
            tweaks.loadTweaks(localizedFile("strings").getText());
        }
        loadValues();
        levelTable.loadTable("levels.txt");
        font.loadFont("font.png", "font.fnt");
        titleFont.loadFont("fontTitle.png", "fontTitle.fnt");
        layout.load("menu.lyt");
        // pushKey returns this id, 1, once the whole sequence is entered; onKeyDown feeds it only
        // while the menu is on top.
        cheats.addPattern("UUDD*#", 1);

        menu = new GameMenuScreen();
        battle = new BattleScreen();
        menu.attach();
        battle.attach();
        menu.init();
        battle.init();

        // Images and sounds are only registered here; FGApp.updateOverlay loads them one step per
        // tick and calls onLoaded once the loader is complete.
        ImageLoader loader = new ImageLoader();
        layout.registerSprites(loader);
        menu.preloadImages(loader);
        battle.requestImages(loader);
        // Id 1 is the music file, which Music plays and stops; ids 2 to 12 map to sound2.wav to
        // sound12.wav.
        for (int i = 1; i <= 12; i++) {
            loader.registerSound(i == 1 ? "music.mid" : "sound" + i + ".wav", i);
        }
        // Id 0 makes the overlay call onLoaded here instead of the battle's onLoaded.
        loadingScreen.start(loader, 0);
        started = true;
    }

    // The start-up resources are in: the first-run questions follow.
    void onLoaded(ImageLoader loader) {
        layout.loadSprites(loader);
        menu.loadImages(loader);
        battle.loadImages(loader);
        // The language is asked only on first run and only if at least two strings files exist;
        // otherwise applyLanguage picks English and goes straight to the sound question.
        if (language == -1 && canChangeLanguage()) {
            menu.enterMenu(menu.languageMenu);
        } else {
            applyLanguage();
        }
    }

    void loadValues() {
        values.load("values.txt");
        // Each value is read by its key; the array sizes fix how many numbered keys are read, for
        // example advance0 to advance29.
        for (int i = 0; i < 30; i++) {
            advanceValues[i] = values.getTweak("advance" + i);
        }
        for (int k = 0; k < 3; k++) {
            for (int s = 0; s < 3; s++) {
                speedTable[k][s] = values.getTweak("speed" + k + "_" + s);
            }
            unitCosts[k] = values.getTweak("unitCost" + k);
            difficultyPercent[k] = values.getTweak("difficulty" + k);
            playerWallHealth[k] = values.getTweak("playerWallHealth" + k);
            enemyWallHealth[k] = values.getTweak("enemyWallHealth" + k);
        }
        for (int k = 0; k < 5; k++) {
            swingTimes[k] = values.getTweak("swingTime" + k);
        }
        for (int c = 0; c < 4; c++) {
            for (int t = 0; t < 3; t++) {
                civAdvances[c][t] = values.getTweak("civ" + c + "Advance" + t);
            }
        }
        angleSwingTime = values.getTweak("angleSwingTime");
        powerSwingTime = values.getTweak("powerSwingTime");
        powerScale = values.getTweak("powerScale");
        shotCost = values.getTweak("shotCost");
        rangedRange = values.getTweak("rangedRange");
        baseFoodIncome = values.getTweak("baseFoodIncome");
        baseOreIncome = values.getTweak("baseOreIncome");
        farmIncome = values.getTweak("farmIncome");
        mineIncome = values.getTweak("mineIncome");
        baseUnitSpeed = values.getTweak("baseUnitSpeed");
        forestPenalty = values.getTweak("forestPenalty");
        rangedHitChance = values.getTweak("rangedHitChance");
        counterChance = values.getTweak("counterChance");
        leaderBonus = values.getTweak("leaderBonus");
        fortHealthPercent = values.getTweak("fortHealthPercent");
        skirmishPushPercent = values.getTweak("skirmishPushPercent");
        startFood = values.getTweak("startFood");
        startOre = values.getTweak("startOre");
        foodCap = values.getTweak("foodCap");
        oreCap = values.getTweak("oreCap");
        upgradeFoodCost = values.getTweak("upgradeFoodCost");
        upgradeOreCost = values.getTweak("upgradeOreCost");
        enemyFoodRate = values.getTweak("quickPlayerRate");
        enemyOreRate = values.getTweak("quickEnemyRate");
        enemyAimError = values.getTweak("quickAimError");
        tokyoMobileCost = values.getTweak("civ1MobileCost");
        tokyoRangedCost = values.getTweak("civ1RangedCost");
        moscowInfantryCost = values.getTweak("civ2InfantryCost");
        moscowMobileCost = values.getTweak("civ2MobileCost");
        washingtonRangedCost = values.getTweak("civ3RangedCost");
    }

    public void onUpdate() {
        GameObject screen = navigator.current();
        // Time only counts while a campaign battle is on top and in state 3, so menus and battles
        // outside the campaign add nothing to the best-time score.
        if (screen == battle && battle.campaignBattle && battle.state == 3) {
            playTimeMs += getElapsedMs();
        }
        if (screen != null) {
            screen.update();
        }
    }

    public void onRender(GraphicsWrapper g) {
        GameObject screen = navigator.current();
        if (screen == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        screen.paint(g);
        // The soft keys share the last line of the font: the left one starts 2 pixels in, the
        // middle one is laid out over the full width, and the right one is anchored 2 pixels from
        // the right edge; alignment 0 is restored afterwards for other text.
        int y = getHeight() - font.getLineHeight();
        if (softKeys[0] != null) {
            font.drawString(g, softKeys[0], 2, y);
        }
        if (softKeys[1] != null) {
            font.setAlignment(2);
            font.drawStringWidth(g, softKeys[1], 0, y, getWidth());
        }
        if (softKeys[2] != null) {
            font.setAlignment(1);
            font.drawString(g, softKeys[2], getWidth() - 2, y);
        }
        font.setAlignment(0);
    }

    public void onKeyDown(int key) {
        GameObject screen = navigator.current();
        // The cheat flag is set only while the menu is on top, and nothing here clears it again.
        if (screen == menu && cheats.pushKey(key) == 1) {
            cheatsEnabled = true;
        }
        // While the loser's castle burns, the battle waits for handleAction before taking keys.
        if (screen == null || (screen == battle && UnitManager.pendingAction != 0)) {
            return;
        }
        // The centre select key is registered as the clear key, so it arrives under its own code
        // and not as FIRE; it is the OK key.
        screen.onKey(key == clearKey ? GameScreen.keyOk : key);
    }

    public void onPause() {
        if (navigator.current() != null) {
            navigator.current().onHide();
        }
    }

    public void onResume() {
        if (navigator.current() != null) {
            navigator.current().onShow();
        }
    }

    public void setSoftKeys(String left, String middle, String right) {
        softKeys[0] = left;
        softKeys[1] = middle;
        softKeys[2] = right;
    }

    public int getSoftKeyHeight() {
        return font.getLineHeight() + 2;
    }

    public void drawTitle(GraphicsWrapper g, String title) {
        titleFont.setAlignment(2);
        titleFont.drawStringWidth(g, title, 0, 4, getWidth());
        titleFont.setAlignment(0);
    }

    public int textHeight(String title) {
        return 8 + titleFont.getTextHeight(title, getWidth());
    }

    // The menu backdrop, with or without its title art.
    public void drawScene(GraphicsWrapper g, boolean withTitle) {
        int title = layout.indexOfName("title");
        if (title != -1) {
            layout.setHidden(title, !withTitle);
        }
        layout.draw(g, 0, 0);
    }

    public void playEffect(int id) {
        getSoundPlayer().playEffect(id);
    }

    public void stopSounds() {
        getSoundPlayer().requestStopAll();
    }

    public void stopAll() {
        stopSounds();
        quitApp();
    }

    public void goHome() {
        menu.enterMenu(menu.mainMenu);
    }

    public void clearKeys() {
        clearKeyStates();
        clearKeyHits();
    }

    public void restoreRandomSeed() {
        seedFromTime();
    }

    /**
     * A language counts as available when its strings file is found in the FileStore.
     */
    public boolean languageAvailable(int index) {
        return getFileStore().loadFile("strings_" + LANGUAGES[index] + ".txt") != null;
    }

    public boolean canChangeLanguage() {
        int count = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (languageAvailable(i)) {
                count++;
            }
        }
        // Two are needed; with a single strings file there is nothing to choose.
        return count > 1;
    }

    // The file of the current language: localizedFile("help") is help_en.txt in English.
    public FeatureFlags localizedFile(String base) {
        FeatureFlags name = new FeatureFlags(base);
        name.append("_");
        // A language of -1 falls back to index 0, English.
        name.append(LANGUAGES[language < 0 ? 0 : language]);
        name.append(".txt");
        return name;
    }

    public void setLanguage(int index) {
        language = index;
        tweaks.loadTweaks(localizedFile("strings").getText());
        // The menus are rebuilt so their labels come from the strings just loaded, and the choice
        // is saved at once.
        menu.reloadMenus();
        save();
    }

    // After the language, the sound question; it is asked at every start.
    public void applyLanguage() {
        if (language == -1) {
            language = 0;
        }
        menu.openConfirmDialog(0);
    }

    public void savedChoice() {
        progress.started = true;
        save();
        menu.enterMenu(menu.mainMenu);
    }

    public void saveSettings() {
        save();
    }

    public String difficultyName(int difficulty) {
        // 0 is easy, 1 is medium, and any other value reads as hard.
        return tweaks.getString(difficulty == 0 ? "STR_EASY" : difficulty == 1 ? "STR_MEDIUM" : "STR_HARD");
    }

    public String techLabel(int line, int level) {
        return String.valueOf(level + 1);
    }

    public String techDescription(int line, int level) {
        return tweaks.getString("STR_TECH_" + (line * 10 + level));
    }

    public void applyCivAdvances(int side, int civId) {
        lowAdvances[side] = civAdvances[civId][0];
        midAdvances[side] = civAdvances[civId][1];
        highAdvances[side] = civAdvances[civId][2];
    }

    // Level numbers here are one-based, like the level table's rows; outside the table there is none.
    // The table's enemyStep (1 to 3) counts on from the player's civilisation, so the enemy is always another.
    public int getLevelCiv(int level) {
        if (level < 1 || level > 20) {
            return -1;
        }
        // Column 13 is the enemyStep; for example, playerCiv 3 with a step of 2 gives (3 + 2) % 4
        // = 1.
        return (playerCiv + levelTable.getCell(13, level)) % 4;
    }

    public boolean hasNextBattle() {
        // The campaign has 20 battles: after the 20th win campaignLevel is 20.
        return campaignLevel < 20;
    }

    // The campaign's time in seconds, the score of the best-times table.
    public int getPlayTimeSeconds() {
        return playTimeMs / 1000;
    }

    // A tech level is bought after each campaign win; one is waiting when fewer were bought.
    public boolean hasTechToBuy(int side) {
        // For example, after 3 wins with levels 1, 1 and 0 bought, 2 < 3, so one is waiting;
        // without a campaign (-100) none ever is.
        return savedLevel != -100 && techCapsA[side] + techCapsB[side] + techCapsC[side] < campaignLevel;
    }

    // A new campaign with the chosen civilisation and difficulty.
    public void startCampaign(int civId, int difficulty) {
        playerCiv = civId;
        campaignDifficulty = difficulty;
        campaignLevel = 0;
        savedLevel = 0;
        playTimeMs = 0;
        for (int i = 0; i < 2; i++) {
            techCapsA[i] = 0;
            techCapsB[i] = 0;
            techCapsC[i] = 0;
        }
        save();
        startNewGame();
        menu.switchScreen(battle);
    }

    // Sets up the campaign's current battle.
    public void startNewGame() {
        playerLowAdvance = techCapsA[0];
        playerMidAdvance = techCapsB[0];
        playerHighAdvance = techCapsC[0];
        // The enemy gains one level in every line per three wins (campaignLevel 7 gives 2), while
        // campaignLevel / 5 steps up every five.
        enemyLowAdvance = campaignLevel / 3;
        enemyMidAdvance = campaignLevel / 3;
        enemyHighAdvance = campaignLevel / 3;
        // The battle's level is one-based, so it asks for campaignLevel + 1: level 1 is the first
        // battle.
        battle.setupBattle(seed, campaignDifficulty, campaignLevel / 5, playerCiv, getLevelCiv(campaignLevel + 1), true);
    }

    // 9: the player won, 8: the player lost; the burning castle has fallen.
    public void handleAction(int action) {
        // A loss changes nothing but is still saved; a win moves savedLevel to the next battle so
        // it can be resumed from the save.
        if (battle.campaignBattle && action == 9) {
            campaignLevel++;
            savedLevel = campaignLevel;
            if (!hasNextBattle()) {
                // The war is won: the time goes into the best times and nothing is left to continue.
                addBestTime(getPlayTimeSeconds(), campaignDifficulty);
                savedLevel = -100;
            }
        }
        save();
    }

    void addBestTime(int time, int difficulty) {
        // Finds the first empty or slower slot, and equal times keep the older entry first: with
        // {50, 70, -1, ...}, a time of 60 takes rank 1 and 70 moves down; a time slower than ten
        // full slots is dropped.
        int rank = 0;
        while (rank < 10 && bestTimes[rank] != -1 && bestTimes[rank] <= time) {
            rank++;
        }
        if (rank == 10) {
            return;
        }
        // Shifting from the end down lets slot 9's old entry fall off.
        for (int i = 9; i > rank; i--) {
            bestTimes[i] = bestTimes[i - 1];
            bestDifficulties[i] = bestDifficulties[i - 1];
        }
        bestTimes[rank] = time;
        bestDifficulties[rank] = difficulty;
    }

    /**
     * The write order is the file format, 9 + 6 + 20 = 35 ints; load must read the same ints in
     * the same order.
     */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeInt(getSoundPlayer().isEnabled() ? 1 : 0);
            out.writeInt(helpSeen ? 1 : 0);
            out.writeInt(hardUnlocked ? 1 : 0);
            out.writeInt(savedLevel);
            out.writeInt(campaignLevel);
            out.writeInt(playerCiv);
            out.writeInt(campaignDifficulty);
            out.writeInt(playTimeMs);
            for (int i = 0; i < 2; i++) {
                out.writeInt(techCapsA[i]);
                out.writeInt(techCapsB[i]);
                out.writeInt(techCapsC[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeInt(bestTimes[i]);
                out.writeInt(bestDifficulties[i]);
            }
            DataBuffer data = new DataBuffer();
            data.wrap(bytes.toByteArray(), bytes.size());
            getFileStore().saveFile("save.dat", data);
        } catch (Exception e) {
            // A failed save is only logged; the game goes on with what it holds in memory.
            logError("could not save: " + e);
        }
    }

    void load() {
        // Emptied before reading so that with no save the table is empty, rather than zeros that
        // would rank as the fastest times.
        for (int i = 0; i < 10; i++) {
            bestTimes[i] = -1;
            bestDifficulties[i] = -1;
        }
        DataBuffer data = getFileStore().loadFile("save.dat");
        // With no save, every other field keeps its default; language -1 leads onLoaded to the
        // first-run questions.
        if (data == null) {
            return;
        }
        ByteReader in = new ByteReader();
        in.setBuffer(data);
        language = in.readInt();
        getSoundPlayer().setEnabled(in.readInt() == 1);
        helpSeen = in.readInt() == 1;
        hardUnlocked = in.readInt() == 1;
        savedLevel = in.readInt();
        campaignLevel = in.readInt();
        playerCiv = in.readInt();
        campaignDifficulty = in.readInt();
        playTimeMs = in.readInt();
        for (int i = 0; i < 2; i++) {
            techCapsA[i] = in.readInt();
            techCapsB[i] = in.readInt();
            techCapsC[i] = in.readInt();
        }
        for (int i = 0; i < 10; i++) {
            bestTimes[i] = in.readInt();
            bestDifficulties[i] = in.readInt();
        }
    }
}
