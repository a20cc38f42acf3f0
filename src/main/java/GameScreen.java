/*
 * Runs a MIDP game screen: subclasses fill in the empty on* hooks, and initialize builds a Canvas
 * that passes paint, key and visibility events back into this class. Before onStart, initialize
 * loads an optional line-based boot file into static settings and fills a 23-slot key table.
 * Drawing, key handling and tick share one static lock, and an active overlay from the application
 * takes their work instead of the hooks, key releases aside. After a pause, the first tick clears
 * keys, shifts timers and calls onResume. fatal stops the game; paint then blanks the screen and
 * tick shows a blocking alert.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameScreen {
    /**
     * Direction and fire codes start as Canvas game action constants. They are static, so the
     * boot-key override in initialize changes them for every screen, and keyCodes slots 12 to 15
     * copy them.
     */
    public static int keyLeft = Canvas.LEFT;
    public static int keyRight = Canvas.RIGHT;
    public static int keyUp = Canvas.UP;
    public static int keyDown = Canvas.DOWN;
    public static int keyOk = Canvas.FIRE;
    /**
     * Soft, clear and extra key codes are set by resetDefaults during initialize, for example -6
     * and -7 for the soft keys. Boot values may then replace the soft and clear keys.
     */
    public int softKeyLeft;
    public int softKeyRight;
    public int clearKey;
    public int menuKey;
    public int backKey;
    public int altKeyA;
    public int keyA;
    public int keyB;
    public int keyC;
    public int keyD;
    /**
     * Three parallel arrays of 23 slots. keyCodes holds the code each slot answers to: slots 0 to
     * 11 are digits, star and pound; 12 to 15 are directions; 16 to 18 are the soft and clear
     * keys; 19 to 22 are keyA to keyD. keyHeld is true while a slot's key is down, and keyHit
     * stays true from a press until the next update ends.
     */
    protected boolean[] keyHeld;
    protected boolean[] keyHit;
    protected int[] keyCodes;
    /**
     * Set once by fatal. After that, paint blanks the screen, a key press quits and tick shows
     * fatalText.
     */
    protected boolean stopped;
    protected String fatalText;
    /**
     * Single monitor shared by paint, the key handlers and tick, so the work inside those
     * synchronized blocks never overlaps.
     */
    protected static final Object lock;
    /**
     * Set by initialize; getInstance returns null before then.
     */
    private static GameScreen instance;
    public Canvas canvas;
    public boolean started;
    /**
     * Stays -1 until the canvas measures itself. It is then updated by sizeChanged and, in one
     * layout mode, by the clip of the first paint.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * State of nextRandom, replaced on each call.
     */
    private int randomSeed;
    /**
     * lastTimeMs is the clock reading at the last update; elapsedMs is the gap that tick measured
     * just before calling the update.
     */
    long lastTimeMs;
    long elapsedMs;
    private FileStore fileStore;
    public SoundPlayer soundPlayer;
    private GraphicsWrapper graphicsWrapper;
    public boolean destroyed;
    public FeatureFlags textBuffer;
    /**
     * When offscreen is true, paint draws into offscreenImage through offscreenGraphics and then
     * copies the image to the canvas; resetDefaults turns it off.
     */
    boolean offscreen;
    Image offscreenImage;
    Graphics offscreenGraphics;
    /**
     * paused blocks paint, keys and tick. resuming stays true from pause until the first tick
     * after it, which uses pauseStartMs to adjust timers.
     */
    boolean paused;
    /**
     * Holds PausableTimer objects that tick shifts after a pause.
     */
    private ObjectList timers;
    private boolean resuming;
    private long pauseStartMs;
    public static boolean debugMode;
    public static boolean pauseRequested;
    /**
     * Lines of the boot file, filled by loadBootFile, read by index in loadConfig and then
     * dropped.
     */
    static Vector configEntries;
    /**
     * Settings from the boot file. The static block supplies the values that remain for any entry
     * the file does not reach, with -1 for numbers that were not set.
     */
    static boolean soundEnabled;
    static boolean vibrateEnabled;
    static int volumeLevel;
    static boolean skipGc;
    static boolean touchEnabled;
    static int frameLimit;
    static boolean invertKeys;
    static boolean loopMusic;
    static boolean useFixedSize;
    static int fixedWidth;
    static int fixedHeight;
    static boolean autoScale;
    static boolean smoothScroll;
    static boolean waitForLayout;
    static int layoutMode;
    static boolean useBootKeys;
    static int bootSoftKeyLeft;
    static int bootSoftKeyRight;
    static int bootClearKey;
    static int bootKeyUp;
    static int bootKeyDown;
    static int bootKeyLeft;
    static int bootKeyRight;
    static boolean fastStart;
    static boolean pauseOnHide;
    static boolean showLogo;
    static boolean musicEnabled;
    static int introFrames;
    static boolean effectsEnabled;
    static int cacheLevel;
    static boolean useAlertSounds;
    static int primaryAlertType;
    static int secondaryAlertType;
    static boolean useToneSounds;
    static int minToneNote;
    static int maxToneNote;
    static int minToneDuration;
    static int maxToneVolume;
    static boolean allowSkip;
    static boolean setPlayerVolume;
    static int playerVolume;
    static boolean useSoftKeys;
    static boolean prefetchPlayer;
    static boolean realizePlayer;
    static boolean deallocateOnStop;
    static boolean preloadSounds;
    static boolean landscape;
    static boolean portrait;
    static boolean forceRedraw;
    static int maxFps;
    static boolean isColorDepth;
    static boolean showDebugInfo;
    static int sleepMs;
    static boolean useMidpImage;
    static boolean useFramebuffer;
    static boolean noRtDepack;
    static boolean noMidpImages;
    static boolean fileCacheOn;
    /**
     * Raw text of the trailing flags entry, or EMPTY if none was read.
     */
    static String configFlags;
    static boolean configLoaded;
    /**
     * Text that fatal appends after a colon when it is not empty.
     */
    public static String fatalMessage;
    public static boolean fatalShown;
    
    // Integer entries end with one extra character that is cut off before parsing.
    static void loadConfig() {
        // Entries 0, 5, 10, 18 and 29 are only printed, not stored. Every other entry up to 57
        // maps to one field by position, so inserting or removing a line shifts all later
        // settings.
        System.out.println(GameScreen.configEntries.elementAt(0).toString());
        // A flag entry counts as true only when it begins with True; any other text, including
        // true in lower case, gives false.
        GameScreen.soundEnabled = GameScreen.configEntries.elementAt(1).toString().startsWith("True");
        GameScreen.vibrateEnabled = GameScreen.configEntries.elementAt(2).toString().startsWith("True");
        // For example, an entry of 1500 followed by one more character parses as 1500. Text that
        // is not a whole number throws NumberFormatException, and an empty entry makes substring
        // throw. Either exception reaches the handler in loadBootFile, and the settings not yet
        // read keep their earlier values.
        GameScreen.volumeLevel = Integer.parseInt(GameScreen.configEntries.elementAt(3).toString().substring(0, GameScreen.configEntries.elementAt(3).toString().length() - 1));
        GameScreen.skipGc = GameScreen.configEntries.elementAt(4).toString().startsWith("True");
        System.out.println(GameScreen.configEntries.elementAt(5).toString());
        GameScreen.touchEnabled = GameScreen.configEntries.elementAt(6).toString().startsWith("True");
        GameScreen.frameLimit = Integer.parseInt(GameScreen.configEntries.elementAt(7).toString().substring(0, GameScreen.configEntries.elementAt(7).toString().length() - 1));
        GameScreen.invertKeys = GameScreen.configEntries.elementAt(8).toString().startsWith("True");
        GameScreen.loopMusic = GameScreen.configEntries.elementAt(9).toString().startsWith("True");
        System.out.println(GameScreen.configEntries.elementAt(10).toString());
        GameScreen.useFixedSize = GameScreen.configEntries.elementAt(11).toString().startsWith("True");
        GameScreen.fixedWidth = Integer.parseInt(GameScreen.configEntries.elementAt(12).toString().substring(0, GameScreen.configEntries.elementAt(12).toString().length() - 1));
        GameScreen.fixedHeight = Integer.parseInt(GameScreen.configEntries.elementAt(13).toString().substring(0, GameScreen.configEntries.elementAt(13).toString().length() - 1));
        GameScreen.autoScale = GameScreen.configEntries.elementAt(14).toString().startsWith("True");
        GameScreen.smoothScroll = GameScreen.configEntries.elementAt(15).toString().startsWith("True");
        GameScreen.waitForLayout = GameScreen.configEntries.elementAt(16).toString().startsWith("True");
        GameScreen.layoutMode = Integer.parseInt(GameScreen.configEntries.elementAt(17).toString().substring(0, GameScreen.configEntries.elementAt(17).toString().length() - 1));
        System.out.println(GameScreen.configEntries.elementAt(18).toString());
        // Boot key values take effect only in initialize, and only when this flag is true.
        GameScreen.useBootKeys = GameScreen.configEntries.elementAt(19).toString().startsWith("True");
        GameScreen.bootSoftKeyLeft = Integer.parseInt(GameScreen.configEntries.elementAt(20).toString().substring(0, GameScreen.configEntries.elementAt(20).toString().length() - 1));
        GameScreen.bootSoftKeyRight = Integer.parseInt(GameScreen.configEntries.elementAt(21).toString().substring(0, GameScreen.configEntries.elementAt(21).toString().length() - 1));
        GameScreen.bootClearKey = Integer.parseInt(GameScreen.configEntries.elementAt(22).toString().substring(0, GameScreen.configEntries.elementAt(22).toString().length() - 1));
        GameScreen.bootKeyUp = Integer.parseInt(GameScreen.configEntries.elementAt(23).toString().substring(0, GameScreen.configEntries.elementAt(23).toString().length() - 1));
        GameScreen.bootKeyDown = Integer.parseInt(GameScreen.configEntries.elementAt(24).toString().substring(0, GameScreen.configEntries.elementAt(24).toString().length() - 1));
        GameScreen.bootKeyLeft = Integer.parseInt(GameScreen.configEntries.elementAt(25).toString().substring(0, GameScreen.configEntries.elementAt(25).toString().length() - 1));
        GameScreen.bootKeyRight = Integer.parseInt(GameScreen.configEntries.elementAt(26).toString().substring(0, GameScreen.configEntries.elementAt(26).toString().length() - 1));
        GameScreen.fastStart = GameScreen.configEntries.elementAt(27).toString().startsWith("True");
        GameScreen.pauseOnHide = GameScreen.configEntries.elementAt(28).toString().startsWith("True");
        System.out.println(GameScreen.configEntries.elementAt(29).toString());
        GameScreen.showLogo = GameScreen.configEntries.elementAt(30).toString().startsWith("True");
        GameScreen.musicEnabled = GameScreen.configEntries.elementAt(31).toString().startsWith("True");
        GameScreen.introFrames = Integer.parseInt(GameScreen.configEntries.elementAt(32).toString().substring(0, GameScreen.configEntries.elementAt(32).toString().length() - 1));
        GameScreen.effectsEnabled = GameScreen.configEntries.elementAt(33).toString().startsWith("True");
        GameScreen.cacheLevel = Integer.parseInt(GameScreen.configEntries.elementAt(34).toString().substring(0, GameScreen.configEntries.elementAt(34).toString().length() - 1));
        GameScreen.useAlertSounds = GameScreen.configEntries.elementAt(35).toString().startsWith("True");
        GameScreen.primaryAlertType = Integer.parseInt(GameScreen.configEntries.elementAt(36).toString().substring(0, GameScreen.configEntries.elementAt(36).toString().length() - 1));
        GameScreen.secondaryAlertType = Integer.parseInt(GameScreen.configEntries.elementAt(37).toString().substring(0, GameScreen.configEntries.elementAt(37).toString().length() - 1));
        GameScreen.useToneSounds = GameScreen.configEntries.elementAt(38).toString().startsWith("True");
        GameScreen.minToneNote = Integer.parseInt(GameScreen.configEntries.elementAt(39).toString().substring(0, GameScreen.configEntries.elementAt(39).toString().length() - 1));
        GameScreen.maxToneNote = Integer.parseInt(GameScreen.configEntries.elementAt(40).toString().substring(0, GameScreen.configEntries.elementAt(40).toString().length() - 1));
        GameScreen.minToneDuration = Integer.parseInt(GameScreen.configEntries.elementAt(41).toString().substring(0, GameScreen.configEntries.elementAt(41).toString().length() - 1));
        GameScreen.maxToneVolume = Integer.parseInt(GameScreen.configEntries.elementAt(42).toString().substring(0, GameScreen.configEntries.elementAt(42).toString().length() - 1));
        GameScreen.allowSkip = GameScreen.configEntries.elementAt(43).toString().startsWith("True");
        GameScreen.setPlayerVolume = GameScreen.configEntries.elementAt(44).toString().startsWith("True");
        GameScreen.playerVolume = Integer.parseInt(GameScreen.configEntries.elementAt(45).toString().substring(0, GameScreen.configEntries.elementAt(45).toString().length() - 1));
        GameScreen.useSoftKeys = GameScreen.configEntries.elementAt(46).toString().startsWith("True");
        GameScreen.prefetchPlayer = GameScreen.configEntries.elementAt(47).toString().startsWith("True");
        GameScreen.realizePlayer = GameScreen.configEntries.elementAt(48).toString().startsWith("True");
        GameScreen.deallocateOnStop = GameScreen.configEntries.elementAt(49).toString().startsWith("True");
        GameScreen.preloadSounds = GameScreen.configEntries.elementAt(50).toString().startsWith("True");
        GameScreen.landscape = GameScreen.configEntries.elementAt(51).toString().startsWith("True");
        GameScreen.portrait = GameScreen.configEntries.elementAt(52).toString().startsWith("True");
        GameScreen.forceRedraw = GameScreen.configEntries.elementAt(53).toString().startsWith("True");
        GameScreen.maxFps = Integer.parseInt(GameScreen.configEntries.elementAt(54).toString().substring(0, GameScreen.configEntries.elementAt(54).toString().length() - 1));
        GameScreen.isColorDepth = GameScreen.configEntries.elementAt(55).toString().startsWith("True");
        GameScreen.showDebugInfo = GameScreen.configEntries.elementAt(56).toString().startsWith("True");
        GameScreen.sleepMs = Integer.parseInt(GameScreen.configEntries.elementAt(57).toString().substring(0, GameScreen.configEntries.elementAt(57).toString().length() - 1));
        // Entry 58 decides the layout of the tail of the file. When it is a True or False flag,
        // entries 58 to 62 are five flags and entry 63 holds the text kept in configFlags, so the
        // file needs at least 64 lines.
        if (GameScreen.configEntries.elementAt(58).toString().startsWith("True") || GameScreen.configEntries.elementAt(58).toString().startsWith("False")) {
            GameScreen.useMidpImage = GameScreen.configEntries.elementAt(58).toString().startsWith("True");
            GameScreen.useFramebuffer = GameScreen.configEntries.elementAt(59).toString().startsWith("True");
            GameScreen.noRtDepack = GameScreen.configEntries.elementAt(60).toString().startsWith("True");
            GameScreen.noMidpImages = GameScreen.configEntries.elementAt(61).toString().startsWith("True");
            GameScreen.fileCacheOn = GameScreen.configEntries.elementAt(62).toString().startsWith("True");
            GameScreen.configFlags = GameScreen.configEntries.elementAt(63).toString();
        }
        else {
            // Otherwise entry 58 is a text of option names, and each flag is true when its name
            // appears anywhere in that text, so the file needs only 59 lines.
            GameScreen.configFlags = GameScreen.configEntries.elementAt(58).toString();
            GameScreen.useMidpImage = (GameScreen.configFlags.indexOf("DEFAULT_USE_MIDP_IMAGE") != -1);
            GameScreen.useFramebuffer = (GameScreen.configFlags.indexOf("DEFAULT_MIDP_IMAGE_FRAMEBUFFER") != -1);
            GameScreen.noRtDepack = (GameScreen.configFlags.indexOf("NO_RT_DEPACK") != -1);
            GameScreen.noMidpImages = (GameScreen.configFlags.indexOf("NO_MIDP_IMAGES") != -1);
            GameScreen.fileCacheOn = (GameScreen.configFlags.indexOf("FILE_CACHE_ALWAYS_ON") != -1);
        }
        // The entries are cleared and the field set to null so the lines can be collected. The
        // explicit collection is skipped when skipGc is set.
        GameScreen.configEntries.removeAllElements();
        GameScreen.configEntries = null;
        if (!GameScreen.skipGc) {
            System.gc();
        }
    }
    
    /**
     * Returns true only when the file exists and loadConfig finishes. A missing file, a read
     * error, or a bad or missing entry gives false after the reason is printed.
     */
    static boolean loadBootFile() {
        final String path = "/boxal.inf";
        try {
            // path.getClass() is the String class, and the leading slash makes the lookup start at
            // the root of the application's resources.
            final InputStream stream = path.getClass().getResourceAsStream(path);
            if (stream == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                final StringBuffer buffer = new StringBuffer();
                GameScreen.configEntries = new Vector();
                int b;
                // One entry per line
                while ((b = stream.read()) != -1) {
                    char c;
                    // Each byte becomes one char directly, so only single-byte text reads as
                    // written. A newline ends an entry and is not stored; any other character, a
                    // carriage return included, stays in the entry.
                    if ((c = (char)b) == '\n') {
                        GameScreen.configEntries.addElement(buffer.toString());
                        System.out.println(buffer.toString());
                        buffer.delete(0, buffer.length());
                    }
                    else {
                        buffer.append(c);
                    }
                }
                // A last line with no newline after it is an entry too.
                if (buffer.length() > 0) {
                    GameScreen.configEntries.addElement(buffer.toString());
                }
                stream.close();
                // Parsing runs inside this try, so an exception from loadConfig is also reported
                // here as false.
                loadConfig();
                return true;
            }
            catch (Exception e) {
                System.out.println(e.toString());
                return false;
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }
    
    /**
     * Hooks for subclasses, all empty here. onStart runs at the end of initialize, onKeyDown and
     * onKeyUp run after key state is updated, and onRender and onUpdate run when no overlay is
     * active. onPause runs from pause, onResume on the first tick after a pause, and onDestroy
     * from destroy.
     */
    public void onStart() {
    }
    
    public void onKeyDown(final int key) {
    }
    
    public void onKeyUp(final int key) {
    }
    
    public void onRender(final GraphicsWrapper g) {
    }
    
    public void onUpdate() {
    }
    
    public void onPause() {
    }
    
    public void onResume() {
    }
    
    public void onDestroy() {
    }
    
    /**
     * Returning false keeps the canvas out of full screen mode; the canvas asks only once, while
     * it is built.
     */
    public boolean isFullScreen() {
        return true;
    }
    
    public static GameScreen getInstance() {
        return GameScreen.instance;
    }
    
    /**
     * Only the first call has effect; once stopped is set, later calls return at once.
     */
    public static void fatal(final String reason) {
        final GameScreen game = getInstance();
        if (game.stopped) {
            return;
        }
        // With reason X and fatalMessage Y the text becomes X:Y; with an empty fatalMessage it is
        // just X.
        if (reason == null) {
            game.fatalText = "Unspecified Fatal Error.";
        }
        else {
            game.fatalText = reason;
        }
        if (GameScreen.fatalMessage.length() > 0) {
            game.fatalText += ":";
            game.fatalText += GameScreen.fatalMessage;
        }
        game.stopped = true;
        // Throwing and catching here prints a stack trace of the caller. fatal itself returns
        // normally, and the alert appears on the next tick.
        try {
            throw new RuntimeException("Fatal called: " + reason);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Reports a problem that the game can carry on from.
     */
    public static void logError(final String message) {
        System.out.println("Error: " + message);
    }
    
    public boolean isStopped() {
        return this.stopped;
    }
    
    public int getWidth() {
        // A fixed size from the boot file overrides the measured one. The canvas then shows the
        // reorientation message whenever its own width differs from fixedWidth.
        if (GameScreen.useFixedSize) {
            return GameScreen.fixedWidth;
        }
        return this.screenWidth;
    }
    
    public int getHeight() {
        if (GameScreen.useFixedSize) {
            return GameScreen.fixedHeight;
        }
        return this.screenHeight;
    }
    
    public FeatureFlags getTextBuffer() {
        return this.textBuffer;
    }
    
    public void quitApp() {
        try {
            // A MIDletStateChangeException from destroyApp is ignored, and it also skips
            // notifyDestroyed.
            FGApp.app.destroyApp(true);
            FGApp.app.notifyDestroyed();
        }
        catch (MIDletStateChangeException ex) {}
    }
    
    public int getElapsedMs() {
        // Narrowed to int; the value is the gap measured by the last tick.
        return (int)this.elapsedMs;
    }
    
    public void markTime() {
        this.lastTimeMs = System.currentTimeMillis();
    }
    
    // Linear congruential generator, result in 0..32767
    public int nextRandom() {
        // The multiply wraps around in 32 bits. From seed 1 the new seed is 1103527590; divided by
        // 65536 that gives 16838, and 16838 % 32768 stays 16838.
        this.randomSeed = this.randomSeed * 1103515245 + 12345;
        int r = this.randomSeed / 65536 % 32768;
        // A wrapped negative seed gives a remainder between -32767 and 0, which is negated into
        // range.
        if (r < 0) {
            r = -r;
        }
        return r;
    }
    
    public void setRandomSeed(final int seed) {
        this.randomSeed = seed;
    }
    
    public void seedFromTime() {
        // Only the low 32 bits of the millisecond clock are kept.
        this.setRandomSeed((int)System.currentTimeMillis());
    }
    
    public FileStore getFileStore() {
        return this.fileStore;
    }
    
    public SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }
    
    public ObjectList getTimers() {
        if (this.timers == null) {
            this.timers = new ObjectList();
        }
        return this.timers;
    }
    
    /**
     * Builds the helpers and seeds the generator. The canvas, key codes and settings are set up
     * only by initialize.
     */
    public GameScreen() {
        this.keyHeld = new boolean[23];
        this.keyHit = new boolean[23];
        this.keyCodes = new int[23];
        this.stopped = false;
        this.started = false;
        this.screenWidth = -1;
        this.screenHeight = -1;
        this.fileStore = new FileStore();
        this.soundPlayer = new SoundPlayer();
        this.graphicsWrapper = new GraphicsWrapper();
        this.textBuffer = new FeatureFlags();
        this.offscreen = false;
        this.offscreenImage = null;
        this.offscreenGraphics = null;
        this.paused = false;
        // The timer list is always made here, so the lazy creation in getTimers is only a
        // fallback.
        this.timers = new ObjectList();
        this.resuming = false;
        this.pauseStartMs = 0L;
        this.seedFromTime();
    }
    
    /**
     * Marks every slot whose code equals key, so two slots that share a code both change. A
     * release clears the held flag of every slot, not only the released one, and leaves hit flags
     * alone.
     */
    public void setKeyState(final int key, final boolean down) {
        if (!down) {
            this.clearKeyStates();
            return;
        }
        for (int i = 0; i < 23; ++i) {
            if (this.keyCodes[i] == key) {
                this.keyHeld[i] = down;
                if (down) {
                    this.keyHit[i] = true;
                }
            }
        }
    }
    
    /**
     * Clears only held flags; hit flags are cleared separately by clearKeyHits.
     */
    public void clearKeyStates() {
        for (int i = 0; i < 23; ++i) {
            this.keyHeld[i] = false;
        }
    }
    
    /**
     * tick calls this after each update, so a press is seen by the next onUpdate even if the key
     * is released before it runs.
     */
    public void clearKeyHits() {
        for (int i = 0; i < 23; ++i) {
            this.keyHit[i] = false;
        }
    }
    
    /**
     * Must run before any other use of the screen. It registers this as the instance, builds and
     * shows the canvas, loads boot settings and sets key codes, and only then calls onStart.
     */
    public void initialize() {
        GameScreen.instance = this;
        this.canvas = new Canvas() {
            boolean firstFrame;
            private final GameScreen screen;
            
            {
                this.screen = GameScreen.this;
                this.firstFrame = true;
                if (GameScreen.this.isFullScreen()) {
                    this.setFullScreenMode(true);
                }
                // The size is read here only if nothing has set it yet.
                if (GameScreen.getScreenWidth(GameScreen.this) == -1) {
                    GameScreen.setScreenWidth(GameScreen.this, this.getWidth());
                    GameScreen.setScreenHeight(GameScreen.this, this.getHeight());
                }
            }
            
            protected void sizeChanged(final int w, final int h) {
                // Tracks later size changes, such as rotation.
                GameScreen.setScreenWidth(this.screen, w);
                GameScreen.setScreenHeight(this.screen, h);
            }
            
            public void paint(final Graphics g) {
                // With waitForLayout set and layoutMode 1, the clip of the first paint replaces
                // the measured size.
                if (this.firstFrame && GameScreen.waitForLayout && GameScreen.layoutMode == 1) {
                    this.firstFrame = false;
                    GameScreen.setScreenWidth(this.screen, g.getClipWidth());
                    GameScreen.setScreenHeight(this.screen, g.getClipHeight());
                }
                // Compares the game's width with the canvas width. When they differ, for example
                // after rotation or with a fixed width set, a black screen with a message in five
                // languages is drawn instead of the game, and key events are dropped.
                if (this.screen.getWidth() != this.getWidth()) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(16777215);
                    g.drawString("Please Reorientate Handset Screen", 40, (this.getHeight() >> 1) - 40, Graphics.TOP | Graphics.LEFT);
                    g.drawString("R\u00e9orientez l\u2019\u00e9cran s\u2019il vous pla\u00eet", 40, (this.getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Riposiziona Schermo", 40, this.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Bitte richte Display neu aus", 40, (this.getHeight() >> 1) + 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Reorienta la pantalla del m\u00f3vil", 40, (this.getHeight() >> 1) + 40, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                try {
                    // Any exception from drawing stops the game through fatal.
                    this.screen.paint(g);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.fatal(e.toString());
                }
            }
            
            protected void keyPressed(int code) {
                int action = 0;
                if (this.screen.getWidth() != this.getWidth()) {
                    return;
                }
                // Low positive key codes are treated as their negative counterparts
                if (code > 0 && code <= 22) {
                    code = -code;
                }
                try {
                    // An invalid code makes the platform lookup throw, and the press is then
                    // ignored.
                    action = this.getGameAction(code);
                }
                catch (Exception e) {
                    return;
                }
                try {
                    // handleKeyDown receives the translated action, which setKeyState matches
                    // against keyCodes.
                    this.screen.handleKeyDown(action);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.fatal(e.toString());
                }
            }
            
            protected void keyReleased(int code) {
                int action = 0;
                if (this.screen.getWidth() != this.getWidth()) {
                    return;
                }
                // The same translation as for presses, so a key maps to the same action when it is
                // released.
                if (code > 0 && code <= 22) {
                    code = -code;
                }
                try {
                    action = this.getGameAction(code);
                }
                catch (Exception e) {
                    return;
                }
                try {
                    this.screen.handleKeyUp(action);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.fatal(e.toString());
                }
            }
            
            public void hideNotify() {
                try {
                    // Hiding the canvas pauses the whole application unless it is already paused.
                    if (!FGApp.app.isPaused()) {
                        FGApp.app.pauseApp();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.fatal(e.toString());
                }
            }
            
            public void showNotify() {
                try {
                    // The application restarts only if it is paused and reports that it can
                    // resume.
                    if (FGApp.app.isPaused() && FGApp.app.isResumable()) {
                        FGApp.app.startApp();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.fatal(e.toString());
                }
            }
            
            // Registered key codes are passed through unchanged
            public int getGameAction(final int code) {
                // For example, soft key code -6 is in slot 16 and returns -6, while a device code
                // that the platform maps to LEFT returns 2, which by default matches slot 12.
                for (int i = 0; i < 23; ++i) {
                    if (this.screen.keyCodes[i] == code) {
                        return code;
                    }
                }
                return super.getGameAction(code);
            }
        };
        FGApp.app.display.setCurrent(this.canvas);
        if (!loadBootFile()) {
            System.out.println("No boxal inf found, will result in a standard setup");
        }
        this.lastTimeMs = System.currentTimeMillis();
        // Defaults must be set before the boot keys, which overwrite some of them, and before
        // keyCodes is filled from these fields.
        this.resetDefaults();
        // With boot keys on, the boot soft key fields set the two soft keys; the
        // remaining boot values replace the direction, fire and clear keys. keyLeft and the others
        // are static, so this affects every instance.
        if (GameScreen.useBootKeys) {
            GameScreen.keyLeft = GameScreen.bootKeyLeft;
            GameScreen.keyRight = GameScreen.bootKeyRight;
            GameScreen.keyUp = GameScreen.bootKeyUp;
            GameScreen.keyDown = GameScreen.bootKeyDown;
            this.softKeyLeft = GameScreen.bootSoftKeyLeft;
            this.softKeyRight = GameScreen.bootSoftKeyRight;
            this.clearKey = GameScreen.bootClearKey;
        }
        this.keyCodes[0] = Canvas.KEY_NUM1;
        this.keyCodes[1] = Canvas.KEY_NUM2;
        this.keyCodes[2] = Canvas.KEY_NUM3;
        this.keyCodes[3] = Canvas.KEY_NUM4;
        this.keyCodes[4] = Canvas.KEY_NUM5;
        this.keyCodes[5] = Canvas.KEY_NUM6;
        this.keyCodes[6] = Canvas.KEY_NUM7;
        this.keyCodes[7] = Canvas.KEY_NUM8;
        this.keyCodes[8] = Canvas.KEY_NUM9;
        this.keyCodes[9] = Canvas.KEY_NUM0;
        this.keyCodes[10] = Canvas.KEY_STAR;
        this.keyCodes[11] = Canvas.KEY_POUND;
        this.keyCodes[12] = GameScreen.keyLeft;
        this.keyCodes[13] = GameScreen.keyRight;
        this.keyCodes[14] = GameScreen.keyUp;
        this.keyCodes[15] = GameScreen.keyDown;
        this.keyCodes[16] = this.softKeyLeft;
        this.keyCodes[17] = this.softKeyRight;
        this.keyCodes[18] = this.clearKey;
        this.keyCodes[19] = this.keyA;
        this.keyCodes[20] = this.keyB;
        this.keyCodes[21] = this.keyC;
        this.keyCodes[22] = this.keyD;
        // Starts with no key held or hit.
        this.clearKeyStates();
        this.clearKeyHits();
        // Storage and sound are prepared before onStart so that the hook can use them.
        this.fileStore.open();
        this.soundPlayer.init();
        this.onStart();
    }
    
    public String getAppProperty(final String key) {
        // Reads a named attribute of the application's descriptor or manifest through the MIDlet.
        return FGApp.app.getAppProperty(key);
    }
    
    private void resetDefaults() {
        this.softKeyLeft = -6;
        this.softKeyRight = -7;
        this.clearKey = -5;
        this.altKeyA = -8;
        this.keyA = -36;
        this.keyB = -37;
        this.keyC = -8;
        this.keyD = -11;
        this.menuKey = -10;
        this.backKey = -11;
        this.offscreen = false;
    }
    
    public void paint(final Graphics real) {
        // Nothing is drawn while paused, until the first tick after a pause, or before started is
        // set true.
        if (this.paused) {
            return;
        }
        if (this.resuming) {
            return;
        }
        if (!this.started) {
            return;
        }
        // Once stopped, the screen is only cleared to white.
        if (this.isStopped()) {
            real.setColor(16777215);
            real.fillRect(0, 0, this.getWidth(), this.screenHeight);
            return;
        }
        synchronized (GameScreen.lock) {
            Graphics out = real;
            if (this.offscreen) {
                // The buffer is made once, at the size known then, and reused on later frames.
                if (this.offscreenGraphics == null || this.offscreenImage == null) {
                    this.offscreenImage = Image.createImage(this.screenWidth, this.screenHeight);
                    this.offscreenGraphics = this.offscreenImage.getGraphics();
                }
                out = this.offscreenGraphics;
            }
            // The clip is reset to the full screen on every frame before the game draws.
            out.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphicsWrapper.setGraphics(out);
            // An active overlay from the application replaces the game's own rendering; key
            // presses and updates follow the same rule.
            if (FGApp.app.hasOverlay()) {
                FGApp.app.paintOverlay(this.graphicsWrapper);
            }
            else {
                this.onRender(this.graphicsWrapper);
            }
            if (this.offscreen) {
                real.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public void handleKeyDown(final int keyCode) {
        // Ignores input while paused, the menu and back codes, and action 0, which the platform
        // returns for codes that have no game action.
        if (this.paused) {
            return;
        }
        if (keyCode == this.menuKey || keyCode == this.backKey) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        synchronized (GameScreen.lock) {
            // After a fatal error, any key press quits the application.
            if (this.isStopped()) {
                this.quitApp();
                return;
            }
            this.setKeyState(keyCode, true);
            if (FGApp.app.hasOverlay()) {
                FGApp.app.overlayKeyPressed(keyCode);
            }
            else {
                this.onKeyDown(keyCode);
            }
        }
    }
    
    /**
     * Applies the same filters as key presses, but a release never goes to the overlay; onKeyUp
     * always runs.
     */
    public void handleKeyUp(final int keyCode) {
        if (this.paused) {
            return;
        }
        if (keyCode == this.menuKey || keyCode == this.backKey) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        synchronized (GameScreen.lock) {
            this.setKeyState(keyCode, false);
            this.onKeyUp(keyCode);
        }
    }
    
    /**
     * Meant to be called repeatedly; each call runs at most one update and then clears hit flags.
     */
    public void tick() {
        int timeShift = 0;
        if (this.paused) {
            return;
        }
        if (this.resuming) {
            // Keys pressed before the pause are forgotten.
            this.clearKeyStates();
            this.clearKeyHits();
            // Move running timers forward by the time spent paused
            timeShift = (int)(System.currentTimeMillis() - this.pauseStartMs);
            for (int i = 0; i < this.timers.getSize(); ++i) {
                final PausableTimer t = (PausableTimer)this.timers.get(i);
                if (!t.isPaused()) {
                    t.shiftBy(-timeShift);
                }
            }
            this.resuming = false;
            // onResume runs here on the first tick, not in resume.
            this.onResume();
        }
        if (this.isStopped()) {
            // showFatal never returns, so this thread stops here.
            this.showFatal();
            return;
        }
        synchronized (GameScreen.lock) {
            // Ticks within the same millisecond return early and leave hit flags for the next
            // update. resume resets lastTimeMs, so the time spent paused is not counted here.
            this.elapsedMs = System.currentTimeMillis() - this.lastTimeMs;
            if (this.elapsedMs <= 0L) {
                return;
            }
            this.markTime();
            if (FGApp.app.hasOverlay()) {
                FGApp.app.updateOverlay();
            }
            else {
                this.onUpdate();
            }
            this.clearKeyHits();
        }
    }
    
    public void pause() {
        // Repeat calls are ignored. Sound stops at once; timers and onResume are handled later by
        // tick.
        if (this.paused) {
            return;
        }
        this.paused = true;
        this.soundPlayer.stopCurrent();
        this.resuming = true;
        this.pauseStartMs = System.currentTimeMillis();
        this.onPause();
    }
    
    public void resume() {
        // Only clears the pause and restarts the clock; the rest of the resume work waits for
        // tick.
        if (!this.paused) {
            return;
        }
        this.paused = false;
        this.markTime();
    }
    
    public void destroy() {
        // Marks the screen destroyed, lets the subclass clean up, then shuts down sound.
        this.destroyed = true;
        this.onDestroy();
        this.soundPlayer.shutdown();
    }
    
    // Shows the fatal error and blocks the calling thread for good
    public void showFatal() {
        // Replaces the canvas with an alert that holds fatalText and has no timeout.
        final Alert alert = new Alert("Fatal");
        alert.setString(this.fatalText);
        alert.setTimeout(Alert.FOREVER);
        FGApp.app.display.setCurrent(alert);
        while (true) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Static helpers the canvas uses to read and set the measured size; the setters return the
     * value stored.
     */
    static int getScreenWidth(final GameScreen screen) {
        return screen.screenWidth;
    }
    
    static int setScreenWidth(final GameScreen screen, final int screenWidth) {
        return screen.screenWidth = screenWidth;
    }
    
    static int setScreenHeight(final GameScreen screen, final int screenHeight) {
        return screen.screenHeight = screenHeight;
    }
    
    static {
        // Defaults in place before any boot file is read; initialize keeps them when the file is
        // missing.
        lock = new Object();
        GameScreen.debugMode = false;
        GameScreen.pauseRequested = false;
        GameScreen.configEntries = null;
        GameScreen.soundEnabled = false;
        GameScreen.vibrateEnabled = false;
        GameScreen.volumeLevel = -1;
        GameScreen.skipGc = false;
        GameScreen.touchEnabled = false;
        GameScreen.frameLimit = -1;
        GameScreen.invertKeys = false;
        GameScreen.loopMusic = false;
        GameScreen.useFixedSize = false;
        GameScreen.fixedWidth = -1;
        GameScreen.fixedHeight = -1;
        GameScreen.autoScale = false;
        GameScreen.smoothScroll = false;
        GameScreen.waitForLayout = false;
        GameScreen.layoutMode = -1;
        GameScreen.useBootKeys = false;
        GameScreen.bootSoftKeyLeft = -1;
        GameScreen.bootSoftKeyRight = -1;
        GameScreen.bootClearKey = -1;
        GameScreen.bootKeyUp = -1;
        GameScreen.bootKeyDown = -1;
        GameScreen.bootKeyLeft = -1;
        GameScreen.bootKeyRight = -1;
        GameScreen.fastStart = false;
        GameScreen.pauseOnHide = false;
        GameScreen.showLogo = true;
        GameScreen.musicEnabled = true;
        GameScreen.introFrames = 1;
        GameScreen.effectsEnabled = true;
        GameScreen.cacheLevel = 1;
        GameScreen.useAlertSounds = false;
        GameScreen.primaryAlertType = -1;
        GameScreen.secondaryAlertType = -1;
        GameScreen.useToneSounds = false;
        GameScreen.minToneNote = -1;
        GameScreen.maxToneNote = -1;
        GameScreen.minToneDuration = -1;
        GameScreen.maxToneVolume = -1;
        GameScreen.allowSkip = false;
        GameScreen.setPlayerVolume = false;
        GameScreen.playerVolume = -1;
        GameScreen.useSoftKeys = false;
        GameScreen.prefetchPlayer = false;
        GameScreen.realizePlayer = false;
        GameScreen.deallocateOnStop = false;
        GameScreen.preloadSounds = false;
        GameScreen.landscape = false;
        GameScreen.portrait = false;
        GameScreen.forceRedraw = false;
        GameScreen.maxFps = -1;
        GameScreen.isColorDepth = false;
        GameScreen.showDebugInfo = false;
        GameScreen.sleepMs = -1;
        GameScreen.configFlags = "EMPTY";
        GameScreen.configLoaded = false;
        GameScreen.fatalMessage = "";
        GameScreen.fatalShown = false;
    }
}
