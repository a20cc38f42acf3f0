/**
 * Keeps one side's battle state: unit slots, resources, castle and field images, a timed burst of
 * explosions over the castle, and a flame strip on the ground. Call setLevel before any other
 * method that reads level, then preloadAssets and loadAssets, then update and the draw methods
 * each frame; releaseAssets drops the images. startTimer begins the burst, and update keeps
 * placing new targets each time the explosion animation finishes until waitTimer expires. At that
 * point update passes the static pendingAction, which all instances share, to the app and clears
 * it. setRange starts flameTimer, and drawFlames and isInRange act only while it runs.
 */
class UnitManager {
	public int castleX;
	public Unit[] unitSlots;
	public Unit[] skirmishUnits ;
	public int skirmishCount;
	// game
	public long frontX;
	public int food;
	public int ore;
	int farms;
	int mines;
	ShotController cannon;
	Point2 cannonPos;
	Animation[] unitAnimations;
	GameImage castleSprite;
	GameImage farmSprite;
	GameImage mineSprite;
	FeatureFlags civName;
	Layout atlas;
	int castleDrawX;
	int castleY;
	int offsetY;
	// level
	BattleScreen level;
	int side;
	int civId;
	int lowAdvance;
	int midAdvance;
	int highAdvance;
	// range
	int rangeStart;
	int rangeLength;
	PausableTimer flameTimer;
	boolean active;
	/**
	 * Static, so a value set through any instance is read and cleared by whichever instance's
	 * burst ends first.
	 */
	public static int pendingAction = 0;
	Animation explosionAnimation;
	PausableTimer waitTimer;
	int[] xPositions;
	int[] yPositions;
	Animation flameAnimation;
	Animation commanderIcon;
	Unit commander;
	boolean paused;
	
	public UnitManager(){
		cannon = new ShotController();
		cannonPos = new Point2();
		civName = new FeatureFlags();
		atlas = new Layout();
		flameTimer = new PausableTimer();
		explosionAnimation = new Animation();
		waitTimer = new PausableTimer();
		xPositions = new int[5];
		yPositions = new int[5];
		flameAnimation = new Animation();
		commanderIcon = new Animation();
		// arrays
		unitSlots = new Unit[16];
		for(int i=0;i<16;i++)
			unitSlots[i] = new Unit();
		skirmishUnits = new Unit[16];
		unitAnimations = new Animation[5];
		for(int i=0;i<5;i++)
			unitAnimations[i] = new Animation();		
	}
	
	public void update(){
		if(active && explosionAnimation.isFinished()){
			if(!waitTimer.isExpired())
				layoutTargets();
			else {
				active = false;
				// A value of 1 sends action 9 and 2 sends action 8; any other value sends nothing.
				if (pendingAction == 1) {
					((GameApp) GameScreen.getInstance())
							.handleAction(9);
				} else if (pendingAction == 2) {
					((GameApp) GameScreen.getInstance())
							.handleAction(8);
				}
				pendingAction = 0;
			}
		}
		// Refreshed on every call, whether or not a burst is running.
		commander = level.findFrontMobileUnit(side);
	}
	
	public void layoutTargets() {
		GameImage frame = explosionAnimation
				.getFrame(0);
		int marginW = frame.getWidth()
				/ 3;
		int marginH = frame.getHeight()
				/ 3;
		int minX = castleDrawX + marginW;
		// Example: a frame 30 wide gives marginW 10, so a castle 100 wide gives rangeW 80 and x runs
		// from castleDrawX+10. The castle must be wider than two thirds of the frame, or the modulo
		// below divides by zero.
		int rangeW = castleSprite.getWidth()
				- marginW * 2;
		int minY = castleY + marginH;
		int rangeH = castleSprite.getHeight()
				- marginH * 2;
		// Each explosion target gets a new random point inside the castle's inner box, one per
		// element of the five-entry arrays.
		for (int k = 0; k < 5; k++) {
			xPositions[k] = minX
					+ (level.app.nextRandom() % rangeW);
			yPositions[k] = minY
					+ (level.app.nextRandom() % rangeH);
		}
		explosionAnimation.play();
	}
	
	/**
	 * Level must be assigned before resetState, which reads level.app.
	 */
	public void setLevel(BattleScreen newLevel, int newSide){
		level = newLevel;
		side = newSide;
		cannon.init(level,side);
		resetState();
		// Advances stay at -1 until refreshUpgrades reads them from the app.
		lowAdvance = midAdvance = highAdvance = -1;
		active = false;
		paused = false;
	}
	
	public void startQuick(){
		// Short and long bursts differ only in the waitTimer duration given to startTimer.
		startTimer(250);
	}
	
	public void startLong(){
		startTimer(2000);
	}
	
	public void startTimer(int duration){
		active = true;
		waitTimer.start(duration);
		layoutTargets();
	}
	
	public void drawCastle(GraphicsWrapper gfx){
		// city
		int x = castleDrawX - level.cameraX;
		int y = castleY;
		castleSprite.draw(gfx,x,y);
		// target animation
		if(active){
			GameImage img = explosionAnimation.getCurrentFrame();
			// All five targets show the same current frame, each centered on its point.
			for(int k=0;k<5;k++){
				img.draw(gfx,xPositions[k] - level.cameraX - img.getWidth()/2,
						yPositions[k] - img.getHeight()/2);
			}
		}
	}
	
	/**
	 * Draws flame frames inward from both ends of the range toward its middle.
	 */
	public void drawFlames(GraphicsWrapper gfx){
		if(flameTimer.isExpired()) return;
		int frameW = flameAnimation.getFrame(0).getWidth();
		int frameH = flameAnimation.getFrame(0).getHeight();
		// Stepping by frameW-3 overlaps neighbouring frames by 3. Example: rangeStart 100,
		// rangeLength 60, frameW 13 gives steps 0, 10, 20 and 30, left x 100 to 130, and right x
		// 147, 137, 127, 117, so the last right frame ends at 160.
		for(int step=0;step<=rangeLength/2;step+=frameW-3){
			for(int end=0;end<2;end++){
				int x = step + rangeStart;
				if(end == 1)
					x = (rangeStart+rangeLength-step)-frameW;
				int centerX = x + frameW/2;
				// Puts the frame's bottom on the ground under its center, moved by the layout's
				// unit offset.
				int y = level.groundY(centerX)-frameH+offsetY;
				int drawX = x - level.cameraX;
				flameAnimation.getFrame(0).draw(gfx,drawX,y);
			}
		}
	}
	
	public void preloadAssets(ImageLoader loader){
		FeatureFlags layoutName = new FeatureFlags();
		layoutName.setText("era_1.lyt");
		atlas.load(layoutName.toString());
		atlas.registerSprites(loader);
		// These names must match the ones loadAssets fetches.
		loader.registerImage("castle_0.png");
		loader.registerImage("farmBlue.png");
		loader.registerImage("mineBlue.png");
		loader.registerImage("flame1.png");
		loader.registerImage("satellite3.png");
	}
	
	public void loadAssets(ImageLoader loader){
		// city
		castleSprite = loader.getImage("castle_0.png");
		// level
		civName.setText(level.getCivName(civId));
		atlas.loadSprites(loader);
		offsetY = atlas.getYByName("unit_offsetY");
		cannon.loadAssets(atlas,loader);
		// target
		explosionAnimation.copyFrom(level.explosionAnimation);
		for(int i=0;i<5;i++)
			unitAnimations[i].reset(250);
		// The slot order (infantry, ranged, mobile, wall, fort) fixes which unitAnimations index
		// holds each unit kind.
		loadUnitGroup(unitAnimations[0],"infantryw_");
		loadUnitGroup(unitAnimations[1],"rangedw_");
		loadUnitGroup(unitAnimations[2],"mobilew_");
		loadUnitGroup(unitAnimations[3],"wall_");
		loadUnitGroup(unitAnimations[4],"fort_");
		farmSprite = loader.getImage("farmBlue.png");
		mineSprite = loader.getImage("mineBlue.png");
		flameAnimation.reset(100);
		flameAnimation.addFrame(loader.getImage("flame1.png"));
		commanderIcon.reset(200);
		commanderIcon.addFrame(loader.getImage("satellite3.png"));
		// Starting the flame timer at zero leaves it expired, so no flame draws and isInRange is
		// false until setRange.
		active = false;
		flameTimer.start(0);
		rangeStart = -1;
		rangeLength = 0;
	}
	
	public void loadUnitGroup(Animation frames, String root){
		FeatureFlags name = new FeatureFlags();
		int index = 1;
		boolean found;
		// Tries root+1, root+2 and so on until the atlas returns null. For example, fort_1 and
		// fort_2 present with fort_3 absent gives two frames, and a gap ends the search.
		do {
		    name.setText(root);
		    name.appendInt(index);
		    GameImage img = atlas.getSpriteByName(name.toString());
		    if(img != null){
		        frames.addFrame(img);
		        index++;
		        found = true;
		    }
		    else found = false;
		} while(found);
		// index still at its start value: no frame was found
		if(index == 1) {
		    FeatureFlags err = new FeatureFlags();
		    err.setText("Could not find any units with root=");
		    err.append(root);
		    GameScreen.logError(err.toString());
		}
	}
	
	public void resetState(){
		// units
		for(int i=0;i<16;i++){
			unitSlots[i].reset();
			skirmishUnits[i] = null;
		}
		clearSlots();
		// session
		frontX = -1L;
		// Starting resources come from the app and are the same for each reset.
		food = level.app.startFood;
		ore = level.app.startOre;
		farms = 0;
		mines = 0;
		cannon.active = false;
		castleDrawX = -1;
		castleY = -1;
	}
	
	// Re-reads this side's three advance levels after a purchase.
	public void refreshUpgrades(){
		lowAdvance = level.app.lowAdvances[side];
		midAdvance = level.app.midAdvances[side];
		highAdvance = level.app.highAdvances[side];
	}
	
	public void clearSlots(){
		// Clearing each slot's inSkirmish flag along with the list keeps them in agreement, and
		// skirmishCount becomes 0.
		for(int i=0;i<16;i++){
			skirmishUnits[i] = null;
			unitSlots[i].inSkirmish = false;
		}
		skirmishCount = 0;
	}
	
	public void releaseAssets() {
		// The images are gone after this, so loadAssets must run again before drawCastle.
		castleSprite = null;
		farmSprite = null;
		mineSprite = null;
		cannon.resetEffects();
		for(int i=0;i<5;i++){
			unitAnimations[i].resetDefault();
		}
		atlas.clearSprites();
	}
	
	public void pause(){
		// The paused flag is set along with the unit animations, flame timer and commander icon.
		paused = true;
		for(int i=0;i<5;i++)
			unitAnimations[i].pause();
		flameTimer.pause();
		commanderIcon.pause();
	}
	
	public void resume(){
		paused = false;
		for(int i=0;i<5;i++)
			unitAnimations[i].resume();
		flameTimer.resume();
		commanderIcon.resume();
	}
	
	public void clampResources() {
		// Example: food -5 becomes 0, and food above foodCap becomes foodCap.
		if (food < 0)
			food = 0;
		if (ore < 0)
			ore = 0;
		if (food > level.app.foodCap)
			food = level.app.foodCap;
		if (ore > level.app.oreCap)
			ore = level.app.oreCap;
	}

	/**
	 * The timer duration comes from level.app.advanceValues[9].
	 */
	public void setRange(int start, int length) {
		rangeStart = start;
		rangeLength = length;
		// Restarting the timer replaces any earlier range.
		flameTimer.start(level.app.advanceValues[9]);
	}

	public boolean isInRange(int i) {
		if (flameTimer.isExpired())
			return false;
		if (i < rangeStart)
			return false;
		// Both ends count as inside. Example: start 100 and length 60 accept 100 through 160 and
		// reject 161.
		if (i > rangeStart + rangeLength)
			return false;
		return true;
	}

}
