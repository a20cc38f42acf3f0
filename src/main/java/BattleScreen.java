/*
 * Runs one side-scrolling battle between side 0, the player, and side 1, the computer, from map
 * generation through play to the result. setupBattle sets difficulty and advances. update in state
 * -1 starts image loading, and onLoaded builds a seeded random terrain and item layout before the
 * intro states. During play, update drives income, repairs, the enemy AI, unit updates, the
 * skirmish line, building ownership and the flag each frame. onKey buys units, scrolls the camera
 * and runs the two-stage cannon aim. The state field gates both update and paintScene, and
 * setState pauses or resumes the unit, cannon and income timers on every change.
 */
import javax.microedition.lcdui.Canvas;

// Die BattleScreen-Klasse steuert die Kampfansicht des Spiels. Sie verwaltet Terrain, Einheiten auf beiden Seiten des Feldes, den Kamerablick und den Kampfablauf, einschließlich der Gefechte zwischen einzelnen Einheiten.
class BattleScreen extends GameObject
{
	/**
	 * Width in pixels of one terrain column. tileAt divides a world x by it, so with 12 the x
	 * values 24 to 35 all fall in tile 2. setupBattle also uses it to turn the aim error
	 * percentage into pixels.
	 */
	public int tileWidth;
	public int tileHalf;
	public int explosionFrames;
	public int smokeFrames;
	public int barOffset = 0;
	public boolean campaignBattle;

	// Zustände: -1 Laden, 1 Hilfe, 2 Gegnervorstellung, 3 Kampf, 4 Zielen, 5 Ende, 6 Einleitung.
	public int state;
	/**
	 * Set by endBattle; 0 means the player won. It chooses both the result text in paintScene and
	 * the menu that onKey opens from state 5.
	 */
	public int winningSide;
	public int era;
	public GameImage winBanner;
	// The victory screen's backdrop colour.
	public Palette palette = new Palette();

	static class Palette
	{
		int color = 0xD6EDFF;
	}
	public int battleId;
	boolean paused;

	/**
	 * Holds the generated castles, forests, trees, farms, mines, walls and forts. Its item
	 * rectangles are in world pixels and are drawn shifted by -cameraX.
	 */
	public Layout map = new Layout();
	public Layout titleLayout = new Layout();
	public Layout resultLayout = new Layout();
	public Layout menuLayout = new Layout();
	public ImageLoader loader = new ImageLoader();
	int setupStep;

	/**
	 * Left edge of the view in world pixels. Every write goes through setCameraX, which clamps it
	 * against the map width.
	 */
	public int cameraX;
	/**
	 * Set when the player fires so that update keeps centring on the shot. It is cleared by manual
	 * scrolling, by focusCamera mode 0 and when the shot ends.
	 */
	public boolean cameraLocked;
	public int cameraMargin;

	// Bodenhöhe am linken und rechten Rand jeder Kachel
	public int[] tileStartY = new int[60];
	public int[] tileEndY = new int[60];
	/**
	 * Top y of each tile's main image. When painting, the overlay image and the fill stack below
	 * it.
	 */
	public int[] tileY = new int[60];
	/**
	 * Terrain kind 0 to 4 per tile, used as an index into terrainImages. Kinds 3 and 4 are drawn
	 * mirrored.
	 */
	public int[] tileKind = new int[60];
	/**
	 * -1 for no overlay, otherwise terrain index 6 or 7, drawn directly under the tile's main
	 * image. 6 is drawn mirrored.
	 */
	public int[] tileOverlay = new int[60];
	/**
	 * Number of valid entries in the tile arrays. randomizeMap sets it to the tile count plus one,
	 * so the tile arrays can hold at most 59 tiles.
	 */
	public int tileCount;

	/**
	 * Index 0 is the player and index 1 the enemy. Each holds 16 unit slots, food and ore, castle
	 * position, cannon and skirmish list.
	 */
	UnitManager[] sides = new UnitManager[2];

	public int forestCount;
	/**
	 * Fixed-point x spans of the forests, filled by setupMap and tested by isInForest. Only
	 * forestCount entries are valid.
	 */
	public int[] forestStart = new int[20];
	public int[] forestEnd = new int[20];

	/**
	 * Kind of the units fighting in the current skirmish, or -1 when there is none. skirmishLeft
	 * and skirmishRight are the outer ends of the two lines of fighters, and skirmishX is the
	 * fixed-point contact point.
	 */
	public int skirmishType;
	public int skirmishLeft;
	public int skirmishRight;
	public boolean skirmishActive;
	public int skirmishX;

	// Position der Flagge (Festkomma)
	int flagX;
	/**
	 * Set by updateSkirmish when an infantry skirmish moves the flag. update clears it each frame
	 * before that call, and while it is set the advance-19 drift at the end of update is skipped.
	 */
	boolean flagPushed;
	/**
	 * repairTimer runs with the period advanceValues[24]. incomeTimer pays income every 200 ms.
	 */
	PausableTimer repairTimer = new PausableTimer();
	PausableTimer incomeTimer = new PausableTimer();
	/**
	 * Unit kind 0 to 2 that the enemy is saving food for. A new one is drawn after each purchase
	 * attempt.
	 */
	int enemyNextUnit;

	/**
	 * power runs from 0 to maxPower and angle from 0 to 60 while aiming. lastPower and lastAngle
	 * keep the previous shot for the markers, and -1 means no shot yet.
	 */
	int maxPower;
	int power;
	int angle;
	int lastPower;
	int lastAngle;
	Point2 arcPoint = new Point2();
	PausableTimer aimTimer = new PausableTimer();
	/**
	 * True in the first aiming stage, where the angle swings. False once the angle is locked and
	 * the power bar swings.
	 */
	boolean aimingAngle;

	boolean enemyBuyEnabled;
	boolean enemyFireEnabled;
	boolean showingAlert;
	FeatureFlags alertText = new FeatureFlags();
	PausableTimer alertTimer = new PausableTimer();

	GameImage flagImage;
	Layout hud = new Layout();
	GameImage powerTickImage;
	GameImage[] terrainImages = new GameImage[8];
	GameImage arcImage;
	GameImage arcCapImage;
	GameImage arcBallImage;
	GameImage arcTicImage;

	GameImage infantryOffIcon;
	GameImage infantryOnIcon;
	GameImage rangedOffIcon;
	GameImage rangedOnIcon;
	GameImage mobileOffIcon;
	GameImage mobileOnIcon;
	GameImage shotOffIcon;
	GameImage shotOnIcon;

	GameImage dottedLineImage;
	/**
	 * Distances from the arc image's origin to the ball's path and to the cap. requestImages reads
	 * them from arc.lyt.
	 */
	int arcBallOffset;
	int arcCapOffset;
	Layout popupLayout = new Layout();
	Layout helpLayout = new Layout();

	/**
	 * After an unaffordable purchase, paintHud overlays a red bar of costFlashPercent on the food
	 * or ore bar until the timer ends.
	 */
	PausableTimer costFlashTimer = new PausableTimer();
	boolean costFlashFood;
	int costFlashPercent;

	int lastPurchase;
	PausableTimer purchaseTimer = new PausableTimer();
	FeatureFlags[] terrainNames = new FeatureFlags[8];
	Animation explosionAnimation = new Animation();
	/**
	 * In state 4, paintScene repaints everything only while this is set. Otherwise it draws just
	 * the aim overlay.
	 */
	boolean fullRedraw;
	boolean aimSwing;
	TsvTable table = new TsvTable();

	int helpPageCount;
	int helpPage;

	/**
	 * Up to five rising popups. Positions are fixed-point world coordinates, and an inactive slot
	 * has a null image.
	 */
	boolean[] popupActive = new boolean[5];
	Point2[] popupPos = new Point2[5];
	GameImage[] popupImages = new GameImage[5];

	/**
	 * enemyFoodRate and enemyOreRate are percentages applied to the enemy's income. aimError is
	 * the enemy's aim spread in pixels after setupBattle's scaling.
	 */
	int enemyFoodRate;
	int enemyOreRate;
	int aimError;
	int diffIndex;
	int[] advanceSlots = new int[3];
	boolean inPlay;
	boolean helpFromMenu;
	boolean helpReturn;
	PausableTimer inputTimer = new PausableTimer();
	Animation smokeAnimation = new Animation();
	FeatureFlags introText = new FeatureFlags();
	PausableTimer introTimer = new PausableTimer();
	int loadStep;

	/**
	 * Maps terrain kinds to image files. Kinds 3 and 4 reuse the images of 1 and 0, and 6 reuses
	 * 7; paintScene mirrors them. tileHalf comes out as 12 / 2 + 1 = 7.
	 */
	public BattleScreen()
	{
		for (int i = 0; i < 2; i++)
		{
			sides[i] = new UnitManager();
		}

		for (int i = 0; i < 5; i++)
		{
			popupPos[i] = new Point2();
		}

		terrainNames[2] = new FeatureFlags("terrain_flat.png");
		terrainNames[5] = new FeatureFlags("terrain_fill1.png");
		terrainNames[0] = new FeatureFlags("terrain_down45.png");
		terrainNames[1] = new FeatureFlags("terrain_down22.png");
		terrainNames[7] = new FeatureFlags("terrain_clipr.png");
		terrainNames[3] = new FeatureFlags("terrain_down22.png");
		terrainNames[4] = new FeatureFlags("terrain_down45.png");
		terrainNames[6] = new FeatureFlags("terrain_clipr.png");

		inPlay = false;
		helpFromMenu = false;

		advanceSlots[0] = 7;
		advanceSlots[1] = 8;
		advanceSlots[2] = 9;

		tileWidth = 12;
		explosionFrames = 1;
		smokeFrames = 1;
		tileHalf = tileWidth / 2 + 1;
	}

	public void init()
	{
		super.init();

		// Scroll keys move the view by a quarter of the screen, for example 44 pixels on a
		// 176-pixel screen.
		cameraMargin = app.getWidth() / 4;
		for (int i = 0; i < 2; i++)
		{
			sides[i].setLevel(this, i);
		}
		paused = false;
	}

	/**
	 * States -1, 6, 1 and 2 return before any side is updated. State 5 still updates both sides
	 * but nothing else, and state 4 only swings the aim. Play in state 3 then runs income, repair,
	 * AI, units, skirmish, ownership, cannons and flag drift in that order.
	 */
	public void update()
	{
		if (state == -1)
		{
			startLoading();
			return;
		}

		if (state == 6)
		{
			if (introTimer.isExpired())
			{
				continueFromIntro();
			}
			return;
		}

		if (state == 1 || state == 2)
		{
			return;
		}

		sides[0].update();
		sides[1].update();

		if (state == 5)
		{
			return;
		}

		if (state == 4)
		{
			updateAim();
			return;
		}

		updatePopups();

		// Cleared here so that updateSkirmish, which runs later in this frame, can set it before
		// the drift check at the end.
		flagPushed = false;

		if (showingAlert && alertTimer.isExpired())
		{
			showingAlert = false;
		}

		if (incomeTimer.isExpired())
		{
			// Each side's base food and ore income can be raised by one of two advances. The
			// higher one, 14 for food or 23 for ore, is tested first because having it also means
			// having the lower one.
			int foodA = app.baseFoodIncome;
			if (hasAdvance(0, 14))
			{
				foodA = applyAdvance(foodA, 0, 14);
			}
			else if (hasAdvance(0, 10))
			{
				foodA = applyAdvance(foodA, 0, 10);
			}
			int foodB = app.baseFoodIncome;
			if (hasAdvance(1, 14))
			{
				foodB = applyAdvance(foodB, 1, 14);
			}
			else if (hasAdvance(1, 10))
			{
				foodB = applyAdvance(foodB, 1, 10);
			}
			int oreA = app.baseOreIncome;
			if (hasAdvance(0, 23))
			{
				oreA = applyAdvance(oreA, 0, 23);
			}
			else if (hasAdvance(0, 11))
			{
				oreA = applyAdvance(oreA, 0, 11);
			}
			int oreB = app.baseOreIncome;
			if (hasAdvance(1, 23))
			{
				oreB = applyAdvance(oreB, 1, 23);
			}
			else if (hasAdvance(1, 11))
			{
				oreB = applyAdvance(oreB, 1, 11);
			}

			// Each owned farm or mine adds a flat amount on top. Then only a 200 ms share of the
			// per-second total is paid: 47 per second gives 47 * 200 / 1000 = 9 per tick, and the
			// remainder is lost.
			foodA += app.farmIncome * sides[0].farms;
			foodB += app.farmIncome * sides[1].farms;

			oreA += app.mineIncome * sides[0].mines;
			oreB += app.mineIncome * sides[1].mines;

			// Einkommen pro 200 ms
			int playerFoodIncome = foodA * 200 / 1000;
			int enemyFoodIncome = foodB * 200 / 1000;
			int playerOreIncome = oreA * 200 / 1000;
			int enemyOreIncome = oreB * 200 / 1000;

			// Only the enemy's share is scaled by the difficulty-adjusted rates; the player's
			// income is paid unchanged.
			int scaledEnemyFood = scaleIncome(enemyFoodIncome, true);
			int scaledEnemyOre = scaleIncome(enemyOreIncome, false);

			sides[0].food += playerFoodIncome;
			sides[0].ore += playerOreIncome;
			sides[1].food += scaledEnemyFood;
			sides[1].ore += scaledEnemyOre;

			sides[0].clampResources();
			sides[1].clampResources();

			incomeTimer.start(200);
		}

		if (repairTimer.isExpired())
		{
			for (int side = 0; side < 2; side++)
			{
				if (hasAdvance(side, 24))
				{
					// Caps per kind from getMaxHealth: kind 3 is a wall and kind 4 a fort.
					int maxWall = getMaxHealth(3, side);
					int maxFort = getMaxHealth(4, side);

					// With advance 24, each tick repairs every living wall and fort by one point,
					// up to its maximum. A unit already at the maximum is clamped and does not get
					// popup 2.
					for (int i = 0; i < 16; i++)
					{
						Unit unit = sides[side].unitSlots[i];
						if (unit.isAlive() && unit.isWalled())
						{
							unit.strength++;

							boolean needsUpdate = true;
							int maxDef = maxWall;
							if (unit.kind == 4)
							{
								maxDef = maxFort;
							}

							if (unit.strength > maxDef)
							{
								unit.strength = maxDef;
								needsUpdate = false;
							}

							if (needsUpdate)
							{
								unit.showPopup(2);
							}
						}
					}
				}
			}
			// Restarted after every expiry, whether or not any side has advance 24.
			repairTimer.start(app.advanceValues[24]);
		}

		updateEnemyAi();

		// Reset to -1 and then set to the position of each side's frontmost living unit of any
		// kind. A side with no living unit keeps -1.
		sides[0].frontX = -1L;
		sides[1].frontX = -1L;

		Unit frontA = findFrontUnit(-1, 0);
		if (frontA != null)
		{
			sides[0].frontX = frontA.position;
		}

		Unit frontB = findFrontUnit(-1, 1);
		if (frontB != null)
		{
			sides[1].frontX = frontB.position;
		}

		for (int i = 0; i < 16; i++)
		{
			if (sides[0].unitSlots[i].isActive())
			{
				sides[0].unitSlots[i].update();
			}
		}

		for (int i = 0; i < 16; i++)
		{
			if (sides[1].unitSlots[i].isActive())
			{
				sides[1].unitSlots[i].update();
			}
		}

		// updateSkirmish can call endBattle, which switches to state 5. The return stops ownership
		// and cannon handling for the finished battle.
		updateSkirmish();
		if (state == 5)
		{
			return;
		}

		int oldMines = sides[0].mines;
		int oldFarms = sides[0].farms;
		countResources();

		// Every farm and mine belongs to exactly one side after countResources, so a change in the
		// player's count is the opposite change for the enemy. That is why a player loss checks
		// the enemy's advance.
		if (oldMines > sides[0].mines)
		{
			showAlert(app.tweaks.getString("STR_ALERT_LOSE_MINE"));
			if (hasAdvance(1, 26))
			{
				refillOre(1);
			}
		}
		if (oldMines < sides[0].mines)
		{
			showAlert(app.tweaks.getString("STR_ALERT_GET_MINE"));
			if (hasAdvance(0, 26))
			{
				refillOre(0);
			}
		}
		if (oldFarms > sides[0].farms)
		{
			showAlert(app.tweaks.getString("STR_ALERT_LOSE_FARM"));
			if (hasAdvance(1, 15))
			{
				spawnFarmBonus(1);
			}
		}
		if (oldFarms < sides[0].farms)
		{
			showAlert(app.tweaks.getString("STR_ALERT_GET_FARM"));
			if (hasAdvance(0, 15))
			{
				spawnFarmBonus(0);
			}
		}

		// The firing state is read before the cannon updates, so the frame in which the player's
		// shot ends still reaches the branch that unlocks the camera.
		boolean wasFiring = false;
		if (sides[0].cannon.firing)
		{
			wasFiring = true;
		}
		sides[0].cannon.update();
		sides[1].cannon.update();

		if (wasFiring && cameraLocked)
		{
			if (sides[0].cannon.firing)
			{
				int pos = MathUtil.toInt(sides[0].cannon.shot.x);
				centerCamera(pos);
			}
			else
			{
				cameraLocked = false;
			}
		}

		if (!flagPushed)
		{
			// Advance 19 drifts the flag: toward the enemy for the player, toward the player for
			// the enemy. If both sides have it, the rates cancel and res stays 0. The signed rate
			// and the frame time go to Interpolation.lerp, and clampFlag keeps the flag between
			// the castles.
			int drift = app.advanceValues[19];
			int res = 0;
			if (hasAdvance(0, 19))
			{
				res = MathUtil.toFixed(drift);
			}
			if (hasAdvance(1, 19))
			{
				res -= MathUtil.toFixed(drift);
			}
			if (res != 0)
			{
				int frame = MathUtil.toFixed(app.getElapsedMs());
				flagX = Interpolation.lerp(flagX, res, frame);
				clampFlag();
			}
		}
	}

	/**
	 * Spawns a free infantry unit 4 pixels behind the flag on the side's own half: left of it for
	 * side 0, right of it for side 1. No food is charged, and a food popup appears. Nothing spawns
	 * when all 16 slots are used, but the popup still shows.
	 */
	public void spawnFarmBonus(int side)
	{
		int pos = MathUtil.toInt(flagX);
		int distance = 4;
		if (side == 0)
		{
			pos -= distance;
		}
		else
		{
			pos += distance;
		}

		spawnAt(0, side, pos);
		showPopup(pos, 1);
	}

	/**
	 * Tops ore up to exactly one shot's cost, so that canFire holds at once. A side already above
	 * the cost is left alone and gets no popup.
	 */
	public void refillOre(int side)
	{
		if (sides[side].ore <= app.shotCost)
		{
			sides[side].ore = app.shotCost;
			int pos = MathUtil.toInt(flagX);
			showPopup(pos, 2);
		}
	}

	/**
	 * Mode 0 always recentres and unlocks. Any other mode recentres only when the camera is
	 * unlocked and x lies outside the open range from cameraX to cameraX plus the screen width.
	 */
	public void focusCamera(int x, int mode)
	{
		if (mode == 0)
		{
			cameraLocked = false;
			centerCamera(x);
		}
		else if (!cameraLocked)
		{
			int x2 = cameraX;
			if (!(x > x2 && x < x2 + app.getWidth()))
			{
				centerCamera(x);
			}
		}
	}

	/**
	 * Keeps the flag between the two castle centres, compared in whole pixels and written back in
	 * fixed point.
	 */
	public void clampFlag()
	{
		int battleX = MathUtil.toInt(flagX);
		if (battleX < sides[0].castleX)
		{
			flagX = MathUtil.toFixed(sides[0].castleX);
			return;
		}
		if (battleX > sides[1].castleX)
		{
			flagX = MathUtil.toFixed(sides[1].castleX);
		}
	}

	/**
	 * Recomputes ownership from scratch. A building belongs to the player when the flag is at or
	 * right of its centre; for example a farm at x 200, 20 wide, has its centre at 210, so a flag
	 * at 215 makes it the player's. The item's sprite is swapped to the owner's art.
	 */
	public void countResources()
	{
		sides[0].mines = 0;
		sides[1].mines = 0;
		sides[0].farms = 0;
		sides[1].farms = 0;
		int pos = MathUtil.toInt(flagX);
		for (int i = 0; i < map.itemCount; i++)
		{
			int side = 1;
			if (pos >= map.itemX[i] + map.itemW[i] / 2)
			{
				side = 0;
			}

			if (FeatureFlags.sameText(map.getIdName(i), "farm"))
			{
				sides[side].farms++;
				map.sprites[i] = sides[side].farmSprite;
			}
			if (FeatureFlags.sameText(map.getIdName(i), "mine"))
			{
				sides[side].mines++;
				map.sprites[i] = sides[side].mineSprite;
			}
		}
	}

	/**
	 * Costs are reduced by advance 21. The side's resources are not checked before the
	 * subtraction.
	 */
	public void buyUpgrade(int side)
	{
		int foodCost = applyAdvance(app.upgradeFoodCost, side, 21);
		int oreCost = applyAdvance(app.upgradeOreCost, side, 21);
		sides[side].food -= foodCost;
		sides[side].ore -= oreCost;
		sides[side].clampResources();
		sides[side].refreshUpgrades();
	}

	/**
	 * Buys when the enemy has enough food for enemyNextUnit. If the spawn fails for lack of a
	 * slot, no food is spent, but a new unit kind is still drawn.
	 */
	public void updateEnemyAi()
	{
		if (sides[1].food >= getUnitCost(1, enemyNextUnit) && enemyBuyEnabled)
		{
			if (spawnUnit(enemyNextUnit, 1))
			{
				sides[1].food -= getUnitCost(1, enemyNextUnit);
			}
			enemyNextUnit = app.nextRandom() % 3;
		}

		// Target order: first a player unit standing exactly at the enemy's own front wall or
		// fort. Next, the skirmish point when both sides have equal numbers engaged. Otherwise a
		// random choice of the player castle, the player's front defence, or any x on the map,
		// with the last used whenever the earlier ones find nothing.
		if (canFire(1))
		{
			int pos = MathUtil.toInt(sides[1].cannonPos.x);
			int target = -1;
			Unit frontB = findFrontDefense(1);
			if (frontB != null)
			{
				for (int i = 0; i < 16; i++)
				{
					Unit unit = sides[0].unitSlots[i];
					if (unit.isActive() && unit.position == frontB.position)
					{
						target = MathUtil.toInt(unit.position);
					}
				}
			}

			if (skirmishActive && target == -1 && sides[0].skirmishCount == sides[1].skirmishCount)
			{
				target = MathUtil.toInt(skirmishX);
			}

			if (target == -1)
			{
				int switchVal = app.nextRandom() % 3;
				if (switchVal == 0)
				{
					target = sides[0].castleX;
				}
				else if (switchVal == 1)
				{
					Unit playerWall = findFrontDefense(0);
					if (playerWall != null)
					{
						target = MathUtil.toInt(playerWall.position);
					}
				}

				if (target == -1)
				{
					target = app.nextRandom() % map.getWidth();
				}
			}

			// The enemy cannon fires leftward, so the distance is its x minus the target's x. Aim
			// error is added only when the shot is longer than twice the error. For error 6 and a
			// non-negative random value, the wobble spans -6 to 5, and a negative result becomes
			// 0.
			int dist = pos - target;
			int wobbleRange = getAimError();
			if (wobbleRange > 0 && dist > wobbleRange * 2)
			{
				int wobble = app.nextRandom() % (2 * wobbleRange) - wobbleRange;
				dist += wobble;
				if (dist < 0)
				{
					dist = 0;
				}
			}

			sides[1].cannon.fireAtDistance(dist);
			sides[1].ore -= app.shotCost;
		}
	}

	public int otherSide(int side)
	{
		if (side == 0)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the living unit of the given kind, or of any kind when type is -1, that is furthest
	 * toward the enemy: the largest position for side 0 and the smallest for side 1. On a tie the
	 * lower slot wins, and it returns null when none matches.
	 */
	public Unit findFrontUnit(int type, int side)
	{
		Unit front = null;
		for (int i = 0; i < 16; i++)
		{
			Unit unit = sides[side].unitSlots[i];
			if (unit.isAlive() && (type == -1 || unit.kind == type))
			{
				if (front == null)
				{
					front = unit;
				}
				else if (isAhead(unit.position, front.position, side))
				{
					front = unit;
				}
			}
		}

		return front;
	}

	/**
	 * Same search as findFrontUnit, limited to living units that are not walls or forts.
	 */
	public Unit findFrontMobileUnit(int side)
	{
		Unit front = null;
		for (int i = 0; i < 16; i++)
		{
			Unit unit = sides[side].unitSlots[i];
			if (unit.isAlive() && !unit.isWalled())
			{
				if (front == null)
				{
					front = unit;
				}
				else if (isAhead(unit.position, front.position, side))
				{
					front = unit;
				}
			}
		}

		return front;
	}

	/**
	 * Strict comparison in the side's direction of advance: greater x for side 0, smaller x for
	 * side 1. Equal positions are never ahead.
	 */
	public boolean isAhead(int x1, int x2, int side)
	{
		if (side == 0)
		{
			if (x1 > x2)
			{
				return true;
			}
			return false;
		}
		if (x1 < x2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Any exception while painting is shown as text at the top left instead of being thrown
	 * further.
	 */
	public void paint(GraphicsWrapper gfx)
	{
		try
		{
			paintScene(gfx);
		}
		catch (Exception e)
		{
			app.font.drawStringWidth(gfx, e.toString(), 0, 0, app.getWidth());
		}
	}

	public void paintScene(GraphicsWrapper gfx)
	{
		if (state == -1)
		{
			return;
		}

		// While aiming, only the first frame after fullRedraw repaints the scene. Later frames
		// draw just the aim overlay and do not clear the screen first.
		if (state == 4)
		{
			if (!fullRedraw)
			{
				paintAim(gfx);
				return;
			}
			fullRedraw = false;
		}

		int screenW = app.getWidth();
		int screenH = app.getHeight();
		gfx.setColor(0x020C31);
		gfx.fillRect(0, 0, screenW, screenH);

		paintBackground(gfx);

		// Only on-screen tiles are drawn. With cameraX 30, a 176-pixel screen and 12-pixel tiles,
		// that is tiles 2 to 17, clipped to the last tile.
		int tileStart = cameraX / tileWidth;
		int tileEnd = (cameraX + screenW) / tileWidth;
		if (tileStart < 0)
		{
			tileStart = 0;
		}
		if (tileEnd >= tileCount)
		{
			tileEnd = tileCount - 1;
		}

		GameImage terrain = getTerrainImage(5);

		for (int i = tileStart; i <= tileEnd; i++)
		{
			int x = i * tileWidth - cameraX;
			int y = tileY[i];
			GameImage gi = getTerrainImage(tileKind[i]);

			switch (tileKind[i])
			{
				case 3:
				case 4:
				{
					gi.drawFlippedH(gfx, x, y);
				}
				break;

				default:
				{
					gi.draw(gfx, x, y);
				}
				break;
			}

			// The overlay is stacked under the main image, and image 5 then fills the rest of the
			// column down to the bottom of the screen.
			y += gi.getHeight();

			if (tileOverlay[i] != -1)
			{
				gi = getTerrainImage(tileOverlay[i]);

				switch (tileOverlay[i])
				{
					case 6:
					{
						gi.drawFlippedH(gfx, x, y);
					}
					break;

					default:
					{
						gi.draw(gfx, x, y);
					}
					break;
				}
				y += gi.getHeight();
			}

			terrain.drawTiled(gfx, x, y, tileWidth, screenH - y);
		}

		map.draw(gfx, -cameraX, 0);

		sides[0].drawCastle(gfx);
		sides[1].drawCastle(gfx);

		{
			// The flag's bottom sits on the ground at its x, lowered by the player's offsetY like
			// the units.
			int pos = MathUtil.toInt(flagX);
			int y = groundY(pos);
			int x = pos - cameraX - flagImage.getWidth() / 2;
			y = y - flagImage.getHeight() + sides[0].offsetY;
			flagImage.draw(gfx, x, y);
		}

		// Protected units are drawn in a first pass, so every unprotected unit of either side
		// appears on top of them.
		for (int i = 0; i < 2; i++)
		{
			for (int u = 0; u < 16; u++)
			{
				if (sides[i].unitSlots[u].isActive() && sides[i].unitSlots[u].isProtected())
				{
					sides[i].unitSlots[u].draw(gfx);
				}
			}
		}

		for (int i = 0; i < 2; i++)
		{
			for (int u = 0; u < 16; u++)
			{
				if (sides[i].unitSlots[u].isActive() && !sides[i].unitSlots[u].isProtected())
				{
					sides[i].unitSlots[u].draw(gfx);
				}
			}
		}

		sides[0].drawFlames(gfx);
		sides[1].drawFlames(gfx);
		sides[0].cannon.draw(gfx, -cameraX, 0);
		sides[1].cannon.draw(gfx, -cameraX, 0);

		// The result screen shows only the win or lose line and returns, skipping the HUD, alerts
		// and popups.
		if (state == 5)
		{
			FeatureFlags text = new FeatureFlags();
			if (winningSide == 0)
			{
				text.setText(app.tweaks.getString("STR_YOU_WIN"));
			}
			else
			{
				text.setText(app.tweaks.getString("STR_YOU_LOSE"));
			}

			BitmapFont font = app.font;
			int y = hud.getHeight() + font.getLineHeight() / 2;
			font.setAlignment(2);
			font.drawStringWidth(gfx, text.getText(), 0, y, screenW);
			font.setAlignment(0);
			return;
		}

		if (state == 4)
		{
			paintAim(gfx);
		}

		if (state == 2)
		{
			paintIntro(gfx);
		}
		else if (state == 6)
		{
			paintVersus(gfx);
		}
		else
		{
			paintHud(gfx);
		}

		// Alerts are drawn only during normal play, even though update clears them only on their
		// own timer.
		if (showingAlert && state == 3)
		{
			BitmapFont font = app.font;
			int y = hud.getHeight() + font.getLineHeight() / 2;
			font.setAlignment(2);
			font.drawStringWidth(gfx, alertText.getText(), 0, y, app.getWidth());
			font.setAlignment(0);
		}

		paintPopups(gfx);

		if (state == 1)
		{
			paintHelp(gfx);
		}
	}

	public void paintBackground(GraphicsWrapper gfx)
	{
		int screenW = app.getWidth();
		int screenH = app.getHeight();
		gfx.setColor(0xD6EDFF);
		gfx.fillRect(0, 0, screenW, screenH);
	}

	public void paintVersus(GraphicsWrapper gfx)
	{
		int screenW = app.getWidth();
		int screenH = app.getHeight();
		BitmapFont font = app.font;
		String vs = app.tweaks.getString("STR_VS");
		FeatureFlags text = new FeatureFlags();
		text.append(sides[0].civName.getText());
		text.append(" ");
		text.append(vs);
		text.append(" ");
		text.append(sides[1].civName.getText());
		int y = (screenH - font.getLineHeight()) / 2;
		font.setAlignment(2);
		font.drawStringWidth(gfx, text.getText(), 0, y, screenW);
		font.drawStringWidth(gfx, introText.getText(), 0, y + font.getLineHeight() * 2, screenW);
		font.setAlignment(0);
	}

	public void paintIntro(GraphicsWrapper gfx)
	{
		int screenW = app.getWidth();

		String textKey = null;
		String headerKey = null;

		switch (sides[1].civId)
		{
			case 0:
			{
				textKey = "STR_SMACKTALK_0";
				headerKey = "STR_BATTLE_ROME";
			}
			break;

			case 1:
			{
				textKey = "STR_SMACKTALK_1";
				headerKey = "STR_BATTLE_TOKYO";
			}
			break;

			case 2:
			{
				textKey = "STR_SMACKTALK_2";
				headerKey = "STR_BATTLE_MOSCOW";
			}
			break;

			case 3:
			{
				textKey = "STR_SMACKTALK_3";
				headerKey = "STR_BATTLE_WASHINGTON";
			}
			break;

			default:
				break;
		}

		BitmapFont font = app.font;
		String text = app.tweaks.getString(textKey);
		String header = app.tweaks.getString(headerKey);
		int space = 5;
		int x = 0;
		int y = 0;

		app.drawTitle(gfx, header);
		x = (screenW - getPortraitWidth()) / 2;
		int portraitH = getPortraitHeight();
		y += app.textHeight(header);
		paintPortrait(gfx, x, y, sides[1].civId, 1);

		y += portraitH + space;
		int w = screenW - space * 2;
		font.setAlignment(2);
		font.drawStringWidth(gfx, text, space, y, w);
		font.setAlignment(0);
	}

	public void paintHelp(GraphicsWrapper gfx)
	{
	}

	/**
	 * The arc is drawn with its bottom-left corner at the player's cannon. The tic marks the
	 * previous shot's angle and the ball the current one.
	 */
	public void paintAim(GraphicsWrapper gfx)
	{
		int x = MathUtil.toInt(sides[0].cannonPos.x);
		int y = MathUtil.toInt(sides[0].cannonPos.y);

		int arcY = y - arcImage.getHeight();
		arcImage.draw(gfx, x, arcY);
		arcCapImage.draw(gfx, x + arcCapOffset, y);

		paintArcMarker(gfx, arcTicImage, lastAngle);
		paintArcMarker(gfx, arcBallImage, angle);

		if (!aimingAngle)
		{
			// The power bar is 71 by 6 pixels, centred across the screen, 3 pixels above the arc.
			// At half of maxPower the red fill is 35 pixels wide, and the tick marks the previous
			// shot's power.
			int w = 71;
			int h = 6;
			int y2 = arcY;
			y2 -= h;
			y2 -= 3;
			x = (app.getWidth() - w) / 2;
			int powerW = w * power / maxPower;

			gfx.setColor(0x7F7F7F);
			gfx.fillRect(x, y2, w, h);
			gfx.setColor(0xFF0000);
			gfx.fillRect(x, y2, powerW, h);
			gfx.setColor(0);
			gfx.drawRect(x, y2, w, h);

			if (lastPower != -1)
			{
				int tickY = y2 + (h - powerTickImage.getHeight()) / 2;
				int tickX = x + w * lastPower / maxPower - powerTickImage.getWidth() / 2;
				powerTickImage.draw(gfx, tickX, tickY);
			}
		}
	}

	/**
	 * -1 means no marker. The point lies arcBallOffset from the cannon at the negated angle, and
	 * both images are centred with the ball image's size.
	 */
	public void paintArcMarker(GraphicsWrapper gfx, GameImage gi, int degrees)
	{
		if (degrees == -1)
		{
			return;
		}

		arcPoint.setPolar(MathUtil.toFixed(arcBallOffset), MathUtil.toAngle(-degrees));
		arcPoint.add(sides[0].cannonPos);

		int x = MathUtil.toInt(arcPoint.x);
		int y = MathUtil.toInt(arcPoint.y);
		gi.draw(gfx, x - arcBallImage.getWidth() / 2, y - arcBallImage.getHeight() / 2);
	}

	/**
	 * The food bar is full at the base cost of unit kind 2, and the ore bar is full at one shot's
	 * cost.
	 */
	public int getMaxFood()
	{
		return app.unitCosts[2];
	}

	public int getMaxOre()
	{
		return app.shotCost;
	}

	public int getPortraitHeight()
	{
		return 0;
	}

	public int getPortraitWidth()
	{
		return 0;
	}

	public void paintPortrait(GraphicsWrapper gfx, int x, int y, int civ, int population)
	{
	}

	public int getHudX()
	{
		return (app.getWidth() - hud.getWidth()) / 2;
	}

	/**
	 * Each bar is layered in order: a dark 100% background, the red cost flash while it lasts,
	 * then the current amount. paintBar caps amounts over 100%.
	 */
	public void paintHud(GraphicsWrapper gfx)
	{
		int baseX = getHudX();
		hud.draw(gfx, baseX, barOffset);

		int foodMax = getMaxFood();
		int oreMax = getMaxOre();

		paintBar(gfx, "food", 100, 0x0C360C);
		paintBar(gfx, "ore", 100, 0x4D1F00);

		if (!costFlashTimer.isExpired())
		{
			int color = 0xFD0309;

			if (costFlashFood)
			{
				paintBar(gfx, "food", costFlashPercent, color);
			}
			else
			{
				paintBar(gfx, "ore", costFlashPercent, color);
			}
		}

		int food = sides[0].food;
		int ore = sides[0].ore;
		// For example, 45 food with a maximum of 60 fills 75% of the bar.
		int foodPct = food * 100 / foodMax;
		int orePct = sides[0].ore * 100 / oreMax;
		paintBar(gfx, "food", foodPct, 0x29B427);
		paintBar(gfx, "ore", orePct, 0xFF6600);

		int idx = hud.indexOfName("food");
		int foodX1 = hud.itemX[idx] + baseX;
		int foodY1 = hud.itemY[idx] + barOffset;
		int foodW = hud.itemW[idx];
		int foodH = hud.itemH[idx];
		int foodY2 = foodY1 + foodH;

		idx = hud.indexOfName("ore");
		int oreX1 = hud.itemX[idx] + baseX;
		int oreY1 = hud.itemY[idx] + barOffset;
		int oreW = hud.itemW[idx];
		int oreY2 = oreY1 + hud.itemH[idx];

		int costs[] = new int[3];

		for (int i = 0; i < 3; i++)
		{
			costs[i] = getUnitCost(0, i);
		}

		int shotCost = app.shotCost;

		int[] barX1 = new int[3];

		for (int i = 0; i < 3; i++)
		{
			// Dividers mark each unit's cost on the food bar. A 60-pixel bar with costs 15, 30 and
			// 60 and a maximum of 60 puts them at 15, 30 and 60 pixels from its left edge.
			barX1[i] = foodX1 + costs[i] * foodW / foodMax;
		}

		for (int i = 0; i < 3; i++)
		{
			dottedLineImage.drawTiled(gfx, barX1[i], foodY1, dottedLineImage.getWidth(), foodH);
		}

		// Each unit icon is centred in its segment between dividers and shown in its on form once
		// the current food covers that unit. The shot icon does the same over the whole ore bar.
		GameImage select = null;

		select = infantryOffIcon;
		if (food >= costs[0])
		{
			select = infantryOnIcon;
		}
		paintCentered(gfx, select, foodX1, barX1[0], foodY1, foodY2);

		select = rangedOffIcon;
		if (food >= costs[1])
		{
			select = rangedOnIcon;
		}
		paintCentered(gfx, select, barX1[0], barX1[1], foodY1, foodY2);

		select = mobileOffIcon;
		if (food >= costs[2])
		{
			select = mobileOnIcon;
		}
		paintCentered(gfx, select, barX1[1], barX1[2], foodY1, foodY2);

		select = shotOffIcon;
		if (ore >= shotCost)
		{
			select = shotOnIcon;
		}
		paintCentered(gfx, select, oreX1, oreX1 + oreW, oreY1, oreY2);
	}

	/**
	 * Fills the named HUD rectangle from its left edge to the given percentage, at most its full
	 * width. An unknown key draws nothing.
	 */
	public void paintBar(GraphicsWrapper gfx, String key, int percentage, int color)
	{
		int idx = hud.indexOfName(key);
		if (idx == -1)
		{
			return;
		}

		int x = hud.itemX[idx];
		int y = hud.itemY[idx] + barOffset;
		int w = hud.itemW[idx];
		int h = hud.itemH[idx];

		int val = w * percentage / 100;
		if (val > w)
		{
			val = w;
		}

		int x2 = x + getHudX();

		gfx.setColor(color);
		gfx.fillRect(x2, y, val, h);
	}

	/**
	 * Centres the icon between the two x and two y bounds. A 10-pixel icon between x 20 and 40 is
	 * drawn at x 25.
	 */
	public void paintCentered(GraphicsWrapper gfx, GameImage icon, int x1, int x2, int y1, int y2)
	{
		icon.draw(gfx, x1 + (x2 - x1 - icon.getWidth()) / 2, y1 + (y2 - y1 - icon.getHeight()) / 2);
	}

	public void skipHelp()
	{
		closeHelp();
	}

	/**
	 * Only the right soft key gets a label, and it depends on the state; states -1 and 1 have
	 * none.
	 */
	public void updateSoftKeys()
	{
		if (state == 4)
		{
			app.setSoftKeys(null, null, app.tweaks.getString("STR_CANCEL"));
		}
		else if (state == 6)
		{
			app.setSoftKeys(null, null, app.tweaks.getString("STR_QUIT"));
		}
		else if (state == 2)
		{
			app.setSoftKeys(null, null, app.tweaks.getString("STR_NEXT"));
		}
		else if (state == 5)
		{
			app.setSoftKeys(null, null, app.tweaks.getString("STR_NEXT"));
		}
		else if (state == 3)
		{
			app.setSoftKeys(null, null, app.tweaks.getString("STR_PAUSE"));
		}
		else
		{
			app.setSoftKeys(null, null, null);
		}
	}

	/**
	 * Input is ignored while loading and until inputTimer ends, which blocks input briefly after
	 * the result screen opens. Each state then handles its keys and returns before the play keys.
	 */
	public void onKey(int key)
	{
		if (state == -1)
		{
			return;
		}

		if (!inputTimer.isExpired())
		{
			return;
		}

		// On the help pages, the right soft key leaves help, '*' marks help as seen and closes it,
		// left goes back, OK or right advances, and other keys do nothing.
		if (state == 1)
		{
			if (key == app.softKeyRight)
			{
				exitHelp();
				return;
			}
			// '*'
			if (key == Canvas.KEY_STAR)
			{
				app.helpSeen = true;
				closeHelp();
				return;
			}
			if (key == GameScreen.keyLeft)
			{
				prevHelpPage();
				return;
			}
			if (key != GameScreen.keyOk && key != GameScreen.keyRight)
			{
				return;
			}
			nextHelpPage();
			return;
		}

		if (state == 2)
		{
			startPlay();
			return;
		}

		// Either soft key leaves the result screen. A campaign win goes to the tech screen when
		// app.hasNextBattle is true, otherwise to exitToMenu(2). A campaign loss goes to the
		// defeat menu, and a non-campaign battle goes to the main menu.
		if (state == 5)
		{
			if (key == app.softKeyRight || key == app.softKeyLeft)
			{
				if (campaignBattle)
				{
					if (winningSide == 0)
					{
						if (app.hasNextBattle())
						{
							app.menu.showCampaignTechScreen();
						}
						else
						{
							app.menu.exitToMenu(2);
						}
					}
					else
					{
						app.menu.enterMenu(app.menu.defeatMenu);
					}
				}
				else
				{
					app.menu.enterMenu(app.menu.mainMenu);
				}
			}
			return;
		}

		if (state == 6)
		{
			if (key == app.softKeyRight)
			{
				app.menu.enterMenu(app.menu.mainMenu);
				return;
			}
			continueFromIntro();
			return;
		}

		// Cheat keys are checked before the aiming keys, so they also work in state 4. '*' adds
		// 1000 food and ore, '#' wins at once and in a campaign also sets the level to 19, and '0'
		// just wins.
		if (app.cheatsEnabled)
		{
			// '*'
			if (key == Canvas.KEY_STAR)
			{
				sides[0].food += 1000;
				sides[0].ore += 1000;
				sides[0].clampResources();
			}
			// '#'
			if (key == Canvas.KEY_POUND)
			{
				if (campaignBattle)
				{
					app.campaignLevel = 19;
				}
				endBattle(0);
				return;
			}
			// '0'
			if (key == Canvas.KEY_NUM0)
			{
				endBattle(0);
				return;
			}
		}

		if (state == 4)
		{
			aimKeyPressed(key);
			return;
		}

		if (key == app.softKeyRight)
		{
			app.menu.enterMenu(app.menu.continueMenu);
			return;
		}

		// A key can both scroll and buy, because the buy checks run after handleScrollKey without
		// an else.
		handleScrollKey(key);

		// '1' bis '3' kaufen Einheiten
		if (key == Canvas.KEY_NUM1)
		{
			buyUnit(0);
		}
		if (key == Canvas.KEY_NUM2)
		{
			buyUnit(1);
		}
		if (key == Canvas.KEY_NUM3)
		{
			buyUnit(2);
		}

		// The left soft key starts aiming when the cannon is free and the ore covers a shot.
		// Otherwise it flashes the shot's share of the ore bar.
		if (key == app.softKeyLeft)
		{
			if (canFire(0))
			{
				setState(4);
				fullRedraw = true;
				aimSwing = false;
			}
			else
			{
				flashCost(false, app.shotCost);
			}
		}
	}

	private void continueFromIntro()
	{
		beginBattle();
	}

	/**
	 * Left and right scroll by cameraMargin. '7' and '9' centre on the player and enemy castles,
	 * and '8' on the player's front mobile unit if there is one. The result tells whether the key
	 * moved the camera, and any move unlocks it.
	 */
	public boolean handleScrollKey(int key)
	{
		boolean res = false;

		if (key == GameScreen.keyRight)
		{
			setCameraX(cameraX + cameraMargin);
			cameraLocked = false;
			res = true;
		}
		else if (key == GameScreen.keyLeft)
		{
			setCameraX(cameraX - cameraMargin);
			res = true;
		}
		// '7'
		else if (key == Canvas.KEY_NUM7)
		{
			centerCamera(sides[0].castleX);
			res = true;
		}
		// '8'
		else if (key == Canvas.KEY_NUM8)
		{
			Unit front = findFrontMobileUnit(0);
			if (front != null)
			{
				centerCamera(MathUtil.toInt(front.position));
				res = true;
			}
		}
		// '9'
		else if (key == Canvas.KEY_NUM9)
		{
			centerCamera(sides[1].castleX);
			res = true;
		}

		if (res)
		{
			cameraLocked = false;
		}

		return res;
	}

	/**
	 * Food is charged only when a unit actually spawns, so a full set of slots costs nothing. A
	 * shortfall flashes the unit's cost on the food bar instead.
	 */
	public void buyUnit(int type)
	{
		int cost = getUnitCost(0, type);
		if (sides[0].food >= cost)
		{
			if (spawnUnit(type, 0))
			{
				sides[0].food -= cost;
				setLastPurchase(type);
				playSoundAt(sides[0].castleX, 6);
			}
		}
		else
		{
			flashCost(true, cost);
		}
	}

	/**
	 * With advance 17, infantry comes in pairs. The result reports whether any unit spawned.
	 */
	public boolean spawnUnit(int type, int side)
	{
		if (type == 0 && hasAdvance(side, 17))
		{
			return spawnPair(type, side);
		}
		if (spawnAtCastle(type, side) == -1)
		{
			return false;
		}
		return true;
	}

	/**
	 * Uses the side's first free slot and lets Unit.spawn place the unit. Returns the slot, or -1
	 * when all 16 are in use.
	 */
	public int spawnAtCastle(int type, int side)
	{
		int slot = freeSlot(side);
		if (slot == -1)
		{
			return -1;
		}
		sides[side].unitSlots[slot].spawn(type, side);
		return slot;
	}

	/**
	 * Like spawnAtCastle, but places the unit at world x through Unit.initialize.
	 */
	public int spawnAt(int type, int side, int x)
	{
		int slot = freeSlot(side);
		if (slot == -1)
		{
			return -1;
		}

		sides[side].unitSlots[slot].initialize(type, side, x);
		return slot;
	}

	/**
	 * Places two units 10 pixels either side of the castle. The second one gets popup 1. The result
	 * reports whether either one spawned.
	 */
	public boolean spawnPair(int type, int side)
	{
		int x = sides[side].castleX;
		int x1 = x - 10;
		int x2 = x + 10;
		int first = spawnAt(type, side, x1);
		int slot = spawnAt(type, side, x2);
		if (slot == -1)
		{
			return first != -1;
		}
		sides[side].unitSlots[slot].showPopup(1);
		return true;
	}

	public void onUnitRemoved(Unit unit)
	{
	}

	public void handleEvent(int event)
	{
	}

	public void requestImages(ImageLoader imageLoader)
	{
		// paintBar and paintHud still look up the food and ore rectangles of this layout by name.
		hud.load("hud.lyt");
		hud.hideItem("portrait_player");
		hud.hideItem("portrait_enemy");
		hud.hideItem("food");
		hud.hideItem("ore");
		hud.hideItem("vs");
		hud.registerSprites(imageLoader);

		imageLoader.registerImage("dottedLine.png");

		imageLoader.registerNumberedImages("explosion", ".png", explosionFrames, false, false);

		Layout lyt = new Layout();
		lyt.load("arc.lyt");
		int arcX = lyt.getXByName("arc");
		// The ball's path radius is measured from the arc's left edge to the ball's centre, plus
		// 1.
		arcBallOffset = lyt.getXByName("ball") + lyt.getWByName("ball") / 2 + 1 - arcX;
		arcCapOffset = lyt.getXByName("cap") - arcX;
		imageLoader.registerImage("arc.png");
		imageLoader.registerImage("arc_cap.png");
		imageLoader.registerImage("arc_ball.png");
		imageLoader.registerImage("arc_tic.png");
		imageLoader.registerImage("powerBarTic.png");
		imageLoader.registerImage("flag.png");
		imageLoader.registerImage("winBanner.png");
		for (int i = 0; i < 8; i++)
		{
			imageLoader.registerImage(getTerrainName(i));
		}
		imageLoader.registerImage("iconInfantry_off.png");
		imageLoader.registerImage("iconInfantry_on.png");
		imageLoader.registerImage("iconRanged_off.png");
		imageLoader.registerImage("iconRanged_on.png");
		imageLoader.registerImage("iconMobile_off.png");
		imageLoader.registerImage("iconMobile_on.png");
		imageLoader.registerImage("iconShot_off.png");
		imageLoader.registerImage("iconShot_on.png");
	}

	public void loadImages(ImageLoader imageLoader)
	{
		hud.loadSprites(imageLoader);

		dottedLineImage = imageLoader.getImage("dottedLine.png");

		// HUD items whose id contains "filled" are marked tiled.
		for (int i = 0; i < hud.getCount(); i++)
		{
			FeatureFlags flags = new FeatureFlags(hud.getIdName(i));
			if (flags.contains("filled"))
			{
				hud.itemTiled[i] = true;
			}
		}

		explosionAnimation.reset(25);
		explosionAnimation.addFrames(imageLoader, "explosion", ".png", explosionFrames, false, false);

		arcImage = imageLoader.getImage("arc.png");
		arcCapImage = imageLoader.getImage("arc_cap.png");
		arcBallImage = imageLoader.getImage("arc_ball.png");
		arcTicImage = imageLoader.getImage("arc_tic.png");
		powerTickImage = imageLoader.getImage("powerBarTic.png");
		flagImage = imageLoader.getImage("flag.png");
		winBanner = imageLoader.getImage("winBanner.png");

		for (int i = 0; i < 8; i++)
		{
			terrainImages[i] = imageLoader.getImage(getTerrainName(i));
		}
		hideAlert();

		infantryOffIcon = imageLoader.getImage("iconInfantry_off.png");
		infantryOnIcon = imageLoader.getImage("iconInfantry_on.png");
		rangedOffIcon = imageLoader.getImage("iconRanged_off.png");
		rangedOnIcon = imageLoader.getImage("iconRanged_on.png");
		mobileOffIcon = imageLoader.getImage("iconMobile_off.png");
		mobileOnIcon = imageLoader.getImage("iconMobile_on.png");
		shotOffIcon = imageLoader.getImage("iconShot_off.png");
		shotOnIcon = imageLoader.getImage("iconShot_on.png");
	}

	public void onShow()
	{
		super.onShow();
		// Returning to an interrupted battle resumes its timers. Leaving it in state 3 pauses them
		// in onHide.
		if (state == 3)
		{
			resumeBattle();
		}
		updateSoftKeys();
	}

	public void onHide()
	{
		super.onHide();
		if (state == 3)
		{
			pauseBattle();
		}
	}

	/**
	 * Copies each side's advance levels from the application's arrays.
	 */
	public void applyAdvances()
	{
		for (int i = 0; i < 2; i++)
		{
			sides[i].lowAdvance = app.lowAdvances[i];
			sides[i].midAdvance = app.midAdvances[i];
			sides[i].highAdvance = app.highAdvances[i];
		}
	}

	public void setupBattle(int battleId, int difficultyIndex, int era, int playerCiv, int enemyCiv, boolean campaign)
	{
		campaignBattle = campaign;

		// Campaign battles read enemy rates and aim error from the level table row campaignLevel +
		// 1. Other battles use the application's defaults.
		if (campaignBattle)
		{
			int row = app.campaignLevel + 1;

			enemyFoodRate = app.levelTable.getCell(10, row);
			enemyOreRate = app.levelTable.getCell(11, row);
			aimError = app.levelTable.getCell(12, row);
		}
		else
		{
			enemyFoodRate = app.enemyFoodRate;
			enemyOreRate = app.enemyOreRate;
			aimError = app.enemyAimError;
		}

		int difficulty = app.difficultyPercent[difficultyIndex];

		diffIndex = difficultyIndex;

		// Difficulty is a percentage. At 150, an enemy food rate of 100 becomes 150.
		enemyFoodRate = difficulty * enemyFoodRate / 100;
		enemyOreRate = difficulty * enemyOreRate / 100;

		// Aim error shrinks as difficulty rises: error 60 at difficulty 150 gives 60 * 50 / 150 =
		// 20. At 200 it reaches 0, and above 200 the negative result is clamped to 0. It then
		// becomes pixels: 20 * 12 / 100 = 2.
		aimError = aimError * (200 - difficulty) / difficulty;
		if (aimError < 0)
		{
			aimError = 0;
		}

		aimError = aimError * tileWidth / 100;
		this.era = era;
		sides[1].civId = enemyCiv;
		sides[0].civId = playerCiv;
		this.battleId = battleId;

		lastPower = -1;
		lastAngle = -1;

		sides[0].lowAdvance = app.playerLowAdvance;
		sides[0].midAdvance = app.playerMidAdvance;
		sides[0].highAdvance = app.playerHighAdvance;

		sides[1].lowAdvance = app.enemyLowAdvance;
		sides[1].midAdvance = app.enemyMidAdvance;
		sides[1].highAdvance = app.enemyHighAdvance;

		state = -1;

		// For non-campaign battles, applyAdvances replaces the advance levels set just above with
		// each civilisation's levels. Both sides then get the same random count of 0 to 9 extra
		// advances.
		if (!campaignBattle)
		{
			// Fortschritte der Zivilisationen anwenden, ohne die gespeicherten Werte zu verändern
			int[] savedLow = new int[2];
			int[] savedMid = new int[2];
			int[] savedHigh = new int[2];
			for (int i = 0; i < 2; i++)
			{
				savedLow[i] = app.lowAdvances[i];
				savedMid[i] = app.midAdvances[i];
				savedHigh[i] = app.highAdvances[i];
			}

			app.applyCivAdvances(0, sides[0].civId);
			app.applyCivAdvances(1, sides[1].civId);

			applyAdvances();

			for (int i = 0; i < 2; i++)
			{
				app.lowAdvances[i] = savedLow[i];
				app.midAdvances[i] = savedMid[i];
				app.highAdvances[i] = savedHigh[i];
			}

			int rand = app.nextRandom() % 10;
			addRandomAdvances(0, rand);
			addRandomAdvances(1, rand);
		}

		helpFromMenu = false;
	}

	/**
	 * Spreads numAdvances single steps randomly over the low, mid and high tiers, at most 3 per
	 * tier, so 9 is the limit and larger counts are refused. For example, 4 might give low +2, mid
	 * +1 and high +1.
	 */
	public void addRandomAdvances(int side, int numAdvances)
	{
		if (9 < numAdvances)
		{
			GameScreen.logError("MAX_QPTECH_ADD is too small for the numAdvances sent in");
			return;
		}

		int adds[] = new int[3];

		for (int t = 0; t < 3; t++)
		{
			adds[t] = 0;
		}

		for (int t = 0; t < numAdvances; t++)
		{
			boolean added = false;
			while (!added)
			{
				int i = app.nextRandom() % 3;
				if (adds[i] < 3)
				{
					adds[i]++;
					added = true;
				}
			}
		}

		sides[side].lowAdvance += adds[0];
		sides[side].midAdvance += adds[1];
		sides[side].highAdvance += adds[2];
	}

	/**
	 * Resets both sides, skirmish, popups and map, registers the battle images and hands the
	 * loader to the loading screen. The state stays -1, so update keeps returning early.
	 */
	public void startLoading()
	{
		resetSkirmish();

		for (int i = 0; i < 2; i++)
		{
			sides[i].resetState();
		}

		enemyBuyEnabled = true;
		enemyFireEnabled = true;
		showingAlert = false;

		cameraLocked = false;
		clearMap();

		loader.resetNeeded();
		requestBattleImages(loader);
		loader.compact();

		clearPopups();

		app.loadingScreen.start(loader, 1);
	}

	public void onLoaded()
	{
		loadBattleImages(loader);

		// The map and the random level row come from the generator seeded with battleId, so the
		// same id rebuilds the same field. -1 draws a new id first, and the seed is restored after
		// the map so later randomness is not tied to it.
		if (battleId == -1)
		{
			battleId = app.nextRandom();
		}

		app.setRandomSeed(battleId);

		int row = app.campaignLevel;
		if (!campaignBattle)
		{
			row = app.nextRandom() % 10;
		}

		// Table rows are offset by one, as in setupBattle, which reads columns 10 to 12 of the
		// same row.
		row++;

		int playerFarms = app.levelTable.getCell(1, row);
		int playerMines = app.levelTable.getCell(2, row);
		int playerForts = app.levelTable.getCell(3, row);
		int enemyFarms = app.levelTable.getCell(4, row);
		int enemyMines = app.levelTable.getCell(5, row);
		int enemyForts = app.levelTable.getCell(6, row);
		int numForests = app.levelTable.getCell(7, row);
		int forestTiles = app.levelTable.getCell(8, row);
		int widthPercent = app.levelTable.getCell(9, row);

		randomizeMap(loader, playerFarms, enemyFarms, playerMines, enemyMines, playerForts, enemyForts, widthPercent, numForests, forestTiles);

		app.restoreRandomSeed();

		map.hideItem("forest");
		map.hideItem("wall");
		map.hideItem("fort");
		map.hideItem("castle_player");
		map.hideItem("castle_enemy");
		map.loadSprites(loader);

		setupMap(loader);

		setCameraX(0);

		// The flag starts at the middle of the map, and ownership is counted from there before
		// play.
		flagX = MathUtil.toFixed(map.getWidth() / 2);
		flagPushed = false;

		incomeTimer.start(200);
		repairTimer.start(app.advanceValues[24]);

		enemyNextUnit = app.nextRandom() % 3;

		countResources();

		// Each side with advance 0 starts with one free infantry unit at its castle, shown with
		// popup 0.
		for (int i = 0; i < 2; i++)
		{
			if (hasAdvance(i, 0))
			{
				int slot = spawnAtCastle(0, i);
				if (slot != -1)
				{
					sides[i].unitSlots[slot].showPopup(0);
				}
			}
		}

		if (helpFromMenu)
		{
			skipHelp();
		}
		else
		{
			setState(6);
		}
	}

	public void setHelpMode()
	{
		helpFromMenu = true;
	}

	/**
	 * Campaign battles show the enemy introduction in state 2 when getLevelCiv gives different
	 * results for this level and the next. Otherwise play starts directly.
	 */
	public void beginBattle()
	{
		if (!campaignBattle)
		{
			startPlay();
			return;
		}

		if (app.getLevelCiv(app.campaignLevel) != app.getLevelCiv(app.campaignLevel + 1))
		{
			setState(2);
		}
		else
		{
			startPlay();
		}
	}

	public void startPlay()
	{
		setState(3);
		app.clearKeys();
		app.music.resume();
	}

	/**
	 * The loser's castle is brought into view. UnitManager.pendingAction records 1 for a player
	 * win and 2 for a loss.
	 */
	public void endBattle(int side)
	{
		app.clearKeys();
		GameMenuScreen.savePending = true;

		winningSide = side;
		int loser = otherSide(winningSide);

		sides[loser].startLong();
		focusCamera(sides[loser].castleX, 0);
		setState(5);

		app.music.pause();

		if (winningSide == 0)
		{
			UnitManager.pendingAction = 1;
		}
		else
		{
			UnitManager.pendingAction = 2;
		}
	}

	/**
	 * Each state sets up its own data on entry. Any state other than 3 then pauses the battle and
	 * state 3 resumes it, so calling setState(3) while already playing resumes again.
	 */
	public void setState(int s)
	{
		state = s;

		if (state == 4)
		{
			// maxPower is the square root of powerScale times the map width, computed through
			// MathUtil's fixed-point helpers. It therefore grows with wider maps.
			maxPower = MathUtil.toInt(MathUtil.sqrt(MathUtil.toFixed(app.powerScale * map.getWidth())));
			centerCamera(sides[0].castleX);
			power = maxPower;
			angle = 0;
			aimingAngle = true;
			fullRedraw = true;
			aimSwing = false;
		}
		else if (state == 1)
		{
			showHelpPage(0);
		}
		else if (state == 5)
		{
			inPlay = false;
			// Blocks keys for 300 ms so a key held at the end does not skip the result screen.
			inputTimer.start(300);
		}
		else if (state == 6)
		{
			introText.setText("");
			if (campaignBattle)
			{
				// Campaign battles count rounds in groups of five: level 7 gives round 3. The
				// intro ends by key or when introTimer's 3000 ms run out in update.
				int round = app.campaignLevel % 5 + 1;
				introText.append(app.tweaks.getString("STR_BATTLE"));
				introText.append(" ");
				introText.appendInt(round);
				introText.append("\n\n");
			}

			switch (era)
			{
				case 0:
				{
					introText.append(app.tweaks.getString("STR_ANCIENT_ERA"));
				}
				break;

				case 1:
				{
					introText.append(app.tweaks.getString("STR_FEUDAL_ERA"));
				}
				break;

				case 2:
				{
					introText.append(app.tweaks.getString("STR_REN_ERA"));
				}
				break;

				case 3:
				{
					introText.append(app.tweaks.getString("STR_MODERN_ERA"));
				}
				break;

				default:
					break;
			}
			introTimer.start(3000);

			playSound(10);
		}

		if (state == 3)
		{
			inPlay = true;
			resumeBattle();
		}
		else
		{
			pauseBattle();
		}

		updateSoftKeys();
	}

	public void centerCamera(int x)
	{
		x -= app.getWidth() / 2;
		setCameraX(x);
	}

	/**
	 * Clamps the view to the range from 0 to the map width minus the screen width, for example 0
	 * to 352 on a 528-pixel map with a 176-pixel screen. The upper clamp runs last, so on a map
	 * narrower than the screen cameraX ends up negative.
	 */
	public void setCameraX(int x)
	{
		int screenW = app.getWidth();
		cameraX = x;
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		if (cameraX > map.getWidth() - screenW)
		{
			cameraX = map.getWidth() - screenW;
		}
	}

	/**
	 * Freezes unit, cannon and income timers, both sides and the music, and hides any alert.
	 * resumeBattle restarts the same set but does not bring the alert back.
	 */
	public void pauseBattle()
	{
		paused = true;
		for (int i = 0; i < 16; i++)
		{
			sides[0].unitSlots[i].pauseTimers();
			sides[1].unitSlots[i].pauseTimers();
		}
		sides[0].cannon.pause();
		sides[1].cannon.pause();
		incomeTimer.pause();

		for (int i = 0; i < 2; i++)
		{
			sides[i].pause();
		}
		app.music.pause();
		showingAlert = false;
	}

	public void resumeBattle()
	{
		paused = false;
		for (int i = 0; i < 16; i++)
		{
			sides[0].unitSlots[i].resumeTimers();
			sides[1].unitSlots[i].resumeTimers();
		}
		sides[0].cannon.resume();
		sides[1].cannon.resume();
		incomeTimer.resume();

		for (int i = 0; i < 2; i++)
		{
			sides[i].resume();
		}
		app.music.resume();
	}

	public void setupMap(ImageLoader imageLoader)
	{
		for (int i = 0; i < tileCount; i++)
		{
			int kind = tileKind[i];
			GameImage gi = getTerrainImage(kind);
			int y1 = tileY[i];
			int y2 = y1 + gi.getHeight();
			// Ground height at each tile's edges: kinds 0 and 1 descend to the right (the end is
			// lower on screen), kinds 3 and 4 rise, and others are level at the tile's top.
			switch (kind)
			{
				case 0:
				case 1:
				{
					tileStartY[i] = y1;
					tileEndY[i] = y2;
				}
				break;

				case 3:
				case 4:
				{
					tileStartY[i] = y2;
					tileEndY[i] = y1;
				}
				break;

				default:
				{
					tileStartY[i] = y1;
					tileEndY[i] = y1;
				}
				break;
			}
		}

		sides[0].castleX = -1;
		sides[1].castleX = -1;

		forestCount = 0;
		for (int i = 0; i < map.getCount(); i++)
		{
			if (FeatureFlags.sameText(map.getIdName(i), "castle_player"))
			{
				// castleX is the centre of the castle item, and castleY places the sprite's bottom
				// on the item's bottom.
				sides[0].castleX = map.itemX[i] + map.itemW[i] / 2;
				sides[0].castleDrawX = sides[0].castleX - sides[0].castleSprite.getWidth() / 2;
				sides[0].castleY = map.itemY[i] + map.itemH[i] - sides[0].castleSprite.getHeight();
			}
			else if (FeatureFlags.sameText(map.getIdName(i), "castle_enemy"))
			{
				sides[1].castleX = map.itemX[i] + map.itemW[i] / 2;
				sides[1].castleDrawX = sides[1].castleX - sides[1].castleSprite.getWidth() / 2;
				sides[1].castleY = map.itemY[i] + map.itemH[i] - sides[1].castleSprite.getHeight();
			}
			else if (FeatureFlags.sameText(map.getIdName(i), "forest"))
			{
				// With more than 20 forests this logs and returns from setupMap at once, skipping
				// every step below.
				if (forestCount >= 20)
				{
					GameScreen.logError("too many forests in map");
					return;
				}

				forestStart[forestCount] = MathUtil.toFixed(map.itemX[i]);
				forestEnd[forestCount] = forestStart[forestCount] + MathUtil.toFixed(map.itemW[i]);
				forestCount++;
			}
		}

		// Walls and forts on the left half become side 0 units at the item's right edge; those on
		// the right half become side 1 units at its left edge.
		for (int i = 0; i < map.getCount(); i++)
		{
			int kind = -1;
			if (FeatureFlags.sameText(map.getIdName(i), "wall"))
			{
				kind = 3;
			}
			if (FeatureFlags.sameText(map.getIdName(i), "fort"))
			{
				kind = 4;
			}
			if (kind != -1)
			{
				int side = 0;
				int x = map.itemX[i];
				if (map.itemX[i] > map.getWidth() / 2)
				{
					side = 1;
				}
				else
				{
					x += map.itemW[i];
				}
				spawnAt(kind, side, x);
			}
		}

		// Farms, mines and items whose text contains "tree" are dropped so their bottom sits on
		// the ground under their centre, lowered by offsetY, or twice that for trees.
		for (int i = 0; i < map.getCount(); i++)
		{
			boolean doit = false;
			int padding = sides[0].offsetY;
			if (FeatureFlags.sameText(map.getIdName(i), "mine"))
			{
				doit = true;
			}
			if (FeatureFlags.sameText(map.getIdName(i), "farm"))
			{
				doit = true;
			}
			FeatureFlags prop = new FeatureFlags(map.getTextAt(i));
			if (prop.contains("tree"))
			{
				doit = true;
				padding *= 2;
			}

			if (doit)
			{
				int x = map.itemX[i] + map.itemW[i] / 2;
				map.itemY[i] = groundY(x) - map.itemH[i] + padding;
			}
		}

		{
			// Each cannon starts at its castle's centre x and the top of its castle sprite.
			int x = sides[0].castleX;
			int y = sides[0].castleY;
			sides[0].cannonPos.set(MathUtil.toFixed(x), MathUtil.toFixed(y));
		}

		{
			int x = sides[1].castleX;
			int y = sides[1].castleY;
			sides[1].cannonPos.set(MathUtil.toFixed(x), MathUtil.toFixed(y));
		}

		setupStep = 0;
	}

	/**
	 * Interpolates between the tile's edge heights. At x 42 with 12-pixel tiles, tile 3 runs from
	 * 100 to 112, so the offset is 6 and the result 100 + 12 * 6 / 12 = 106. Integer division
	 * truncates toward zero, so x from -11 to -1 still maps to tile 0.
	 */
	public int groundY(int x)
	{
		int tile = tileAt(x);
		if (tile < 0)
		{
			return tileStartY[0];
		}
		if (tile >= tileCount)
		{
			return tileEndY[0];
		}

		x -= tile * tileWidth;
		int h = tileEndY[tile] - tileStartY[tile];
		h = x * h / tileWidth;
		return tileStartY[tile] + h;
	}

	public int tileAt(int x)
	{
		return x / tileWidth;
	}

	/**
	 * First inactive slot of the side, or -1 when all 16 are active.
	 */
	public int freeSlot(int side)
	{
		for (int i = 0; i < 16; i++)
		{
			if (!sides[side].unitSlots[i].isActive())
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the living wall or fort furthest toward the enemy, or null. The search starts from
	 * the map's far edge for the side: 0 for the player, the fixed-point map width for the enemy.
	 */
	public Unit findFrontDefense(int side)
	{
		Unit front = null;
		int x = 0;
		if (side == 1)
		{
			x = MathUtil.toFixed(map.getWidth());
		}

		for (int i = 0; i < 16; i++)
		{
			Unit unit = sides[side].unitSlots[i];
			if (unit.isAlive() && unit.isWalled() && isAhead(unit.position, x, side))
			{
				x = unit.position;
				front = unit;
			}
		}
		return front;
	}

	/**
	 * Also calls clearSlots on both sides, so any removal that empties a side's list ends the
	 * skirmish on both sides.
	 */
	public void resetSkirmish()
	{
		for (int i = 0; i < 2; i++)
		{
			sides[i].clearSlots();
		}

		skirmishType = -1;
		skirmishLeft = -1;
		skirmishRight = -1;
		skirmishActive = false;
		skirmishX = -1;
	}

	/**
	 * Starts a skirmish at unitA's position with one unit per side. It refuses, with a log, if one
	 * is running, if both units are on the same side, or if their kinds differ.
	 */
	public void beginSkirmish(Unit unitA, Unit unitB)
	{
		if (skirmishActive)
		{
			GameScreen.logError("beginSkirmish called with skirmish in progress");
			return;
		}
		if (unitA.side == unitB.side)
		{
			GameScreen.logError("beginSkirmish called with two units that are on the same side");
			return;
		}
		if (unitA.kind != unitB.kind)
		{
			GameScreen.logError("beginSkirmish called with two units that are not the same type");
			return;
		}

		sides[unitA.side].skirmishUnits[0] = unitA;
		sides[unitB.side].skirmishUnits[0] = unitB;
		unitA.inSkirmish = true;
		unitB.inSkirmish = true;
		sides[0].skirmishCount = 1;
		sides[1].skirmishCount = 1;
		skirmishType = unitA.kind;
		skirmishX = unitA.position;
		skirmishActive = true;
		layoutSkirmish();
	}

	public void addToSkirmish(Unit unit)
	{
		if (!skirmishActive)
		{
			GameScreen.logError("addToSkirmish called with no skirmish in progress");
			return;
		}

		if (unit.kind != skirmishType)
		{
			GameScreen.logError("addToSkirmish called with a unit that is not the skirmish type");
			return;
		}

		int side = unit.side;
		sides[side].skirmishUnits[sides[side].skirmishCount] = unit;
		sides[side].skirmishCount++;
		unit.inSkirmish = true;
		unit.pendingAction = 0;
		layoutSkirmish();
	}

	/**
	 * Removes the unit and every unit after it in its side's list, all of which leave the
	 * skirmish. With 3 units, removing the second leaves 1. A unit not in the list is ignored.
	 */
	public void removeFromSkirmish(Unit unit)
	{
		int side = unit.side;
		int slot = -1;
		for (int i = 0; i < sides[side].skirmishCount; i++)
		{
			if (sides[side].skirmishUnits[i] == unit)
			{
				slot = i;
			}
		}
		if (slot == -1)
		{
			return;
		}
		for (int i = slot; i < sides[side].skirmishCount; i++)
		{
			sides[side].skirmishUnits[i].inSkirmish = false;
			sides[side].skirmishUnits[i] = null;
		}
		sides[side].skirmishCount = slot;
		if (sides[side].skirmishCount == 0)
		{
			resetSkirmish();
		}
	}

	/**
	 * Lines fighters up 4 pixels apart away from skirmishX: leftward for the player, rightward for
	 * the enemy. With the contact point at 100 and three player units, they stand at 100, 96 and
	 * 92, and skirmishLeft is 88.
	 */
	public void layoutSkirmish()
	{
		if (!skirmishActive)
		{
			return;
		}
		for (int i = 0; i < sides[0].skirmishCount; i++)
		{
			sides[0].skirmishUnits[i].position = skirmishX - MathUtil.toFixed(i * 4);
		}
		for (int i = 0; i < sides[1].skirmishCount; i++)
		{
			sides[1].skirmishUnits[i].position = skirmishX + MathUtil.toFixed(i * 4);
		}
		skirmishLeft = skirmishX - MathUtil.toFixed(sides[0].skirmishCount * 4);
		skirmishRight = skirmishX + MathUtil.toFixed(sides[1].skirmishCount * 4);
	}

	/**
	 * True when x is ahead of the side's own end of the skirmish line, never when no skirmish
	 * runs.
	 */
	public boolean isPastSkirmish(int x, int side)
	{
		if (!skirmishActive)
		{
			return false;
		}

		int line;
		if (side == 0)
		{
			line = skirmishLeft;
		}
		else
		{
			line = skirmishRight;
		}

		return isAhead(x, line, side);
	}

	public void updateSkirmish()
	{
		// A pause request is handled here on every play frame, before the check for a running
		// skirmish.
		if (GameScreen.pauseRequested)
		{
			GameScreen.pauseRequested = false;
			app.menu.enterMenu(app.menu.continueMenu);
			return;
		}

		if (!skirmishActive)
		{
			return;
		}

		for (int i = 0; i < 2; i++)
		{
			for (int u = 0; u < sides[i].skirmishCount; u++)
			{
				Unit unit = sides[i].skirmishUnits[u];
				if (!unit.isAlive())
				{
					removeFromSkirmish(unit);
				}
			}
		}

		if (!skirmishActive)
		{
			return;
		}

		// Die Übermacht schiebt die Kampflinie
		int shift = 0;
		// A side with two or more extra fighters pushes at its front unit's full speed. One extra
		// pushes at skirmishPushPercent of it, so 50 gives half speed. Equal numbers hold the line
		// still, and the enemy's push is negative.
		int p1 = sides[0].skirmishCount;
		int p2 = sides[1].skirmishCount;
		if (p1 >= p2 + 2)
		{
			shift = sides[0].skirmishUnits[0].computeSpeed();
		}
		else if (p1 == p2 + 1)
		{
			shift = MathUtil.divide(MathUtil.multiply(sides[0].skirmishUnits[0].computeSpeed(), MathUtil.toFixed(app.skirmishPushPercent)), MathUtil.toFixed(100));
		}
		else if (p2 == p1 + 1)
		{
			shift = MathUtil.divide(MathUtil.multiply(-sides[1].skirmishUnits[0].computeSpeed(), MathUtil.toFixed(app.skirmishPushPercent)), MathUtil.toFixed(100));
		}
		else if (p2 >= p1 + 2)
		{
			shift = -sides[1].skirmishUnits[0].computeSpeed();
		}

		int frame = MathUtil.toFixed(app.getElapsedMs());
		skirmishX = Interpolation.lerp(skirmishX, shift, frame);

		// The line cannot pass either side's front wall or fort. When it is held there, every
		// attacking skirmisher is pushed back.
		Unit frontA = findFrontDefense(0);
		Unit frontB = findFrontDefense(1);
		if (frontA != null && skirmishX < frontA.position)
		{
			skirmishX = frontA.position;
			for (int i = 0; i < sides[1].skirmishCount; i++)
			{
				sides[1].skirmishUnits[i].pushBack();
			}
		}
		if (frontB != null && skirmishX > frontB.position)
		{
			skirmishX = frontB.position;
			for (int i = 0; i < sides[0].skirmishCount; i++)
			{
				sides[0].skirmishUnits[i].pushBack();
			}
		}

		// The line reaching past a castle ends the battle: past the player's castle the enemy
		// wins, and past the enemy's castle the player wins.
		int left = MathUtil.toFixed(sides[0].castleX);
		int right = MathUtil.toFixed(sides[1].castleX);

		if (isAhead(skirmishX, left, 1))
		{
			endBattle(1);
		}
		if (isAhead(skirmishX, right, 0))
		{
			endBattle(0);
		}

		// Only an infantry skirmish drags the flag, which jumps to the line whenever the two
		// differ.
		if (skirmishType == 0)
		{
			if (isAhead(skirmishX, flagX, 1))
			{
				flagX = skirmishX;
				flagPushed = true;
			}
			if (isAhead(skirmishX, flagX, 0))
			{
				flagX = skirmishX;
				flagPushed = true;
			}
		}

		layoutSkirmish();
	}

	public void updateAim()
	{
		int swing = getSwingTime(aimingAngle);

		// Each expiry takes two frames: the first requests a full redraw, and the next restarts
		// the timer for a full back-and-forth of twice the swing time.
		if (aimTimer.isExpired())
		{
			if (aimSwing)
			{
				aimSwing = false;
				aimTimer.start(swing * 2);
			}
			else
			{
				aimSwing = true;
				fullRedraw = true;
			}
		}

		// Hin- und Herpendeln zwischen 0 und dem Maximum
		int t = aimTimer.getElapsed();
		// The elapsed time folds back after the halfway point: with a duration of 2000, 1500
		// becomes 500. With a swing of 1000 this gives an angle of 500 * 60 / 1000 = 30.
		t = t >= aimTimer.getDuration() / 2 ? aimTimer.getDuration() - t : t;
		if (aimingAngle)
		{
			angle = t * 60 / swing;
			if (angle < 0)
			{
				angle = 0;
			}
			if (angle > 60)
			{
				angle = 60;
			}
		}
		else
		{
			power = t * maxPower / swing;
			if (power < 0)
			{
				power = 0;
			}
			if (power > maxPower)
			{
				power = maxPower;
			}
		}
	}

	/**
	 * The right soft key cancels aiming. The left soft key locks the angle first and fires on the
	 * second press.
	 */
	public void aimKeyPressed(int keycode)
	{
		if (keycode == app.softKeyRight)
		{
			setState(3);
			cameraLocked = false;
			return;
		}
		if (keycode == app.softKeyLeft)
		{
			if (aimingAngle)
			{
				// Restarting the timer at 0 makes it expire at once, so the power swing starts its
				// cycle on the next updateAim.
				power = 0;
				aimTimer.start(0);
				aimingAngle = false;
				fullRedraw = true;
				aimSwing = false;
			}
			else
			{
				// Keeps this shot's values for the markers, follows the shot with the camera and
				// charges one shot of ore.
				lastPower = power;
				lastAngle = angle;
				cameraLocked = true;
				sides[0].cannon.fire(angle, power);
				sides[0].ore -= app.shotCost;
				setState(3);
				setLastPurchase(-1);
				playCastleSound(0);
			}
		}
		// Camera moves while aiming need a full repaint, because the aim overlay alone does not
		// redraw the scene.
		if (handleScrollKey(keycode))
		{
			fullRedraw = true;
		}
	}

	/**
	 * A side can fire only when its cannon is idle and its ore covers a shot; the enemy also needs
	 * enemyFireEnabled.
	 */
	public boolean canFire(int side)
	{
		if (!enemyFireEnabled && side == 1)
		{
			return false;
		}
		if (sides[side].cannon.firing)
		{
			return false;
		}
		if (sides[side].ore < app.shotCost)
		{
			return false;
		}
		return true;
	}

	/**
	 * x is fixed point, and both ends of each forest span count as inside.
	 */
	public boolean isInForest(int x)
	{
		for (int i = 0; i < forestCount; i++)
		{
			if (x >= forestStart[i] && x <= forestEnd[i])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Enemy income percentage: 10 per tick at a rate of 150 becomes 15.
	 */
	public int scaleIncome(int i, boolean food)
	{
		if (food)
		{
			return i * enemyFoodRate / 100;
		}
		return i * enemyOreRate / 100;
	}

	/**
	 * Enemy advance 8 divides the error by its value as a percentage. Error 6 with a value of 150
	 * gives 4.
	 */
	public int getAimError()
	{
		int i = aimError;
		if (hasAdvance(1, 8))
		{
			i = aimError * 100 / app.advanceValues[8];
		}
		return i;
	}

	public void showAlert(String s)
	{
		showingAlert = true;
		alertText.setText(s);
		alertTimer.start(1500);
	}

	/**
	 * Converts the cost to a share of the bar: a cost of 30 with a maximum of 60 flashes 50%. It
	 * lasts 400 ms.
	 */
	public void flashCost(boolean food, int cost)
	{
		costFlashFood = food;
		if (costFlashFood)
		{
			costFlashPercent = cost * 100 / getMaxFood();
		}
		else
		{
			costFlashPercent = cost * 100 / getMaxOre();
		}

		costFlashTimer.start(400);
	}

	public void setLastPurchase(int type)
	{
		lastPurchase = type;
		purchaseTimer.start(400);
	}

	public void requestBattleImages(ImageLoader imageLoader)
	{
		for (int i = 0; i < 2; i++)
		{
			sides[i].preloadAssets(imageLoader);
		}
		imageLoader.registerImage("tree2.png");
		imageLoader.registerNumberedImages("smoke", ".png", smokeFrames, false, false);
	}

	public void loadBattleImages(ImageLoader imageLoader)
	{
		loadStep = 0;
		for (int i = 0; i < 2; i++)
		{
			sides[i].loadAssets(imageLoader);
		}
	}

	public void clearMap()
	{
		map.clearSprites();
		for (int i = 0; i < 2; i++)
		{
			sides[i].releaseAssets();
		}
	}

	/**
	 * Looks up the string key STR_CIVNAME_ followed by the id.
	 */
	public String getCivName(int id)
	{
		FeatureFlags key = new FeatureFlags();
		key.setText("STR_CIVNAME_");
		key.appendInt(id);
		return app.tweaks.getString(key.getText());
	}

	/**
	 * The lowest ground allowed, two tiles above the bottom: 208 - 24 = 184 on a 208-pixel map.
	 */
	private int getMaxGroundY()
	{
		return map.getHeight() - 2 * tileWidth;
	}

	private void randomizeMap(ImageLoader imageLoader, int playerFarms, int enemyFarms, int playerMines, int enemyMines, int playerForts, int enemyForts, int widthPercent, int numForests, int forestTiles)
	{
		// The map width is a percentage of the screen: 300 on a 176-pixel screen gives 528 pixels
		// and 44 tiles.
		int width = widthPercent * app.getWidth() / 100;
		int neededSpace = 5;
		int startRangePerc = 80;
		int numTiles = width / tileWidth;
		int forestWidth = forestTiles * tileWidth;
		int treeW = imageLoader.getImage("tree2.png").getWidth();
		int treesPerForest = forestWidth / treeW;

		// Item capacity is the total of buildings, forests and their trees, plus two castles and
		// two walls.
		map.init(playerFarms + enemyFarms + playerMines + enemyMines + playerForts + enemyForts + numForests + numForests * treesPerForest + 2 + 2, 0xFF00FF, width, app.getHeight());

		// Ground starts between 80% of the height and the lowest allowed height: 166 to 183 on a
		// 208-pixel map. If the two match, the range is widened to 90%.
		int minY = startRangePerc * map.getHeight() / 100;
		int maxY = getMaxGroundY();

		if (minY == maxY)
		{
			maxY = (startRangePerc + 10) * map.getHeight() / 100;
		}

		int startY = minY + app.nextRandom() % (maxY - minY);

		for (int i = 0; i < 60; i++)
		{
			tileOverlay[i] = -1;
		}

		// tileIndex is the index of the next tile. The first five tiles are flat at startY so the
		// player castle stands on level ground.
		int tileIndex = 0;
		for (int i = 0; i < neededSpace; i++)
		{
			tileKind[tileIndex] = 2;
			tileY[tileIndex] = startY;
			tileIndex++;
		}

		int availTypes[] = new int[5];
		// After 5 flat tiles at each end, the tiles total numTiles + 1, for example 45 for 44
		// tiles.
		int num = numTiles - neededSpace * 2 + 1;
		int prevKind = 2;

		for (int pos = 0; pos < num; pos++)
		{
			// Terrain weights favour continuing the previous direction: after a descent 25, 25,
			// 30, 10, 10, after flat 20 each, and after a rise 10, 10, 30, 25, 25.
			switch (prevKind)
			{
				case 0:
				case 1:
				{
					availTypes[0] = 25;
					availTypes[1] = 25;
					availTypes[2] = 30;
					availTypes[3] = 10;
					availTypes[4] = 10;
				}
				break;

				case 2:
				{
					availTypes[0] = 20;
					availTypes[1] = 20;
					availTypes[2] = 20;
					availTypes[3] = 20;
					availTypes[4] = 20;
				}
				break;

				case 3:
				case 4:
				{
					availTypes[0] = 10;
					availTypes[1] = 10;
					availTypes[2] = 30;
					availTypes[3] = 25;
					availTypes[4] = 25;
				}
				break;

				default:
					break;
			}

			// Ground already high on screen may not rise further. Ground below maxY may not
			// descend, nor stay flat right after a descent. Kind 4 may not follow kind 0.
			int prevY = tileY[tileIndex - 1];
			if (prevY < minY)
			{
				availTypes[3] = 0;
				availTypes[4] = 0;
			}
			if (prevY > maxY)
			{
				availTypes[1] = 0;
				availTypes[0] = 0;
				if (prevKind == 1 || prevKind == 0)
				{
					availTypes[2] = 0;
				}
			}
			if (prevKind == 0)
			{
				availTypes[4] = 0;
			}

			int totalWeight = 0;
			for (int i = 0; i < 5; i++)
			{
				totalWeight += availTypes[i];
			}

			// Weighted pick: with all weights at 20 and a pick of 47, subtracting leaves 27, 7,
			// then -13, so kind 2 is chosen.
			int pick = app.nextRandom() % totalWeight;
			int kind = 2;
			for (int i = 0; i < 5; i++)
			{
				pick -= availTypes[i];
				if (pick < 0)
				{
					kind = i;
					break;
				}
			}

			prevKind = kind;

			addTile(imageLoader, tileIndex, kind);
			tileIndex++;
		}

		// Five flat tiles end the field for the enemy castle. addTile can still turn them into
		// kind 3 if the ground is too low.
		for (int i = 0; i < neededSpace; i++)
		{
			addTile(imageLoader, tileIndex, 2);
			tileIndex++;
		}

		tileCount = tileIndex;

		int endY = tileY[tileCount - 1];
		int index = 0;

		// The player castle stands on the starting height and the enemy castle on the last tile's
		// height.
		placeCastle(0, startY, index);
		index++;
		placeCastle(1, endY, index);
		index++;

		int battlefieldStart = neededSpace * tileWidth;
		int areaWidth = map.getWidth() - battlefieldStart * 2;
		FeatureFlags sb = new FeatureFlags();

		for (int i = 0; i < numForests; i++)
		{
			// Forest centres fall randomly within the battle area between the 5-tile margins. The
			// trees are then laid side by side, centred in the forest's width.
			int forestX = battlefieldStart + app.nextRandom() % areaWidth - forestWidth / 2;
			int groupWidth = forestWidth;
			map.setItem(index, forestX, 0, true, groupWidth, 5, "invalid", "forest", false);
			index++;

			int groupX = forestX + (groupWidth - treesPerForest * treeW) / 2;
			for (int k = 0; k < treesPerForest; k++)
			{
				sb.setText("tree");
				int treeVariant = app.nextRandom() % 3 + 1;
				sb.appendInt(2);
				sb.append(".png");
				GameImage treeImage = imageLoader.getImage(sb.getText());

				map.setItem(index, groupX, 0, false, treeImage.getWidth(), treeImage.getHeight(), sb.getText(), "", false);
				index++;
				groupX += treeW;
			}
		}

		// Slots are per side: each side's farms, mines and forts share that side's slot list, one
		// item per slot.
		int numPlayerSlots = playerFarms + playerMines + playerForts;
		boolean playerSlotTaken[] = new boolean[numPlayerSlots];
		for (int i = 0; i < numPlayerSlots; i++)
		{
			playerSlotTaken[i] = false;
		}

		int numEnemySlots = enemyFarms + enemyMines + enemyForts;
		boolean enemySlotTaken[] = new boolean[numEnemySlots];
		for (int i = 0; i < numEnemySlots; i++)
		{
			enemySlotTaken[i] = false;
		}

		{
			String farmRedFile = "farmBlue.png";
			String mineRedFile = "mineBlue.png";
			String farmBlueFile = farmRedFile;
			String mineBlueFile = mineRedFile;

			for (int i = 0; i < playerFarms; i++)
			{
				index += placeBuilding(index, imageLoader, farmBlueFile, "farm", 0, numPlayerSlots, playerSlotTaken);
			}

			for (int i = 0; i < playerMines; i++)
			{
				index += placeBuilding(index, imageLoader, mineBlueFile, "mine", 0, numPlayerSlots, playerSlotTaken);
			}

			for (int i = 0; i < playerForts; i++)
			{
				index += placeBuilding(index, imageLoader, "invalid", "fort", 0, numPlayerSlots, playerSlotTaken);
			}

			for (int i = 0; i < enemyFarms; i++)
			{
				index += placeBuilding(index, imageLoader, farmRedFile, "farm", 1, numEnemySlots, enemySlotTaken);
			}

			for (int i = 0; i < enemyMines; i++)
			{
				index += placeBuilding(index, imageLoader, mineRedFile, "mine", 1, numEnemySlots, enemySlotTaken);
			}

			for (int i = 0; i < enemyForts; i++)
			{
				index += placeBuilding(index, imageLoader, "invalid", "fort", 1, numEnemySlots, enemySlotTaken);
			}
		}

		// One 8-pixel wall stands on each side, 4 tiles in from the edge (48 pixels with 12-pixel
		// tiles), mirrored on the right.
		int wallX = tileWidth * (neededSpace - 1);
		map.setItem(index, wallX, 0, false, 8, 8, "invalid", "wall", false);
		index++;

		map.setItem(index, map.getWidth() - wallX - 8, 0, false, 8, 8, "invalid", "wall", false);
		index++;
	}

	/**
	 * Places one item in a random free slot of the side's half, outside the 5-tile margin. It
	 * returns 1 so the caller advances its item index, or 0 when every slot is taken or 50 random
	 * tries all hit taken slots.
	 */
	private int placeBuilding(int index, ImageLoader imageLoader, String imageFile, String type, int side, int numSlots, boolean[] slotTaken)
	{
		int battlefieldStart = 5 * tileWidth;

		int width = map.getWidth() / 2 - battlefieldStart;

		int x = battlefieldStart;
		if (side == 1)
		{
			x = map.getWidth() / 2;
		}

		boolean hasFreeSlot = false;
		for (int i = 0; i < numSlots; i++)
		{
			if (!slotTaken[i])
			{
				hasFreeSlot = true;
			}
		}

		if (!hasFreeSlot)
		{
			return 0;
		}

		int tries = 0;
		int slot;
		do
		{
			if (++tries > 50)
			{
				return 0;
			}
			slot = app.nextRandom() % numSlots;
		}
		while (slotTaken[slot]);

		slotTaken[slot] = true;

		int buildingW = 8;
		int buildingH = 8;

		// Items without a registered image, such as forts, get an 8 by 8 rectangle.
		if (imageLoader.isRegistered(imageFile))
		{
			GameImage image = imageLoader.getImage(imageFile);
			buildingW = image.getWidth();
			buildingH = image.getHeight();
		}

		// A 528-pixel map gives each side 264 - 60 = 204 pixels. With 3 slots of 68, slot 1 starts
		// at x 128, plus a random 0 to 67, minus half the building width.
		int itemX = x + slot * width / numSlots;
		int slotWidth = width / numSlots;
		itemX += app.nextRandom() % slotWidth - buildingW / 2;
		map.setItem(index, itemX, 0, false, buildingW, buildingH, imageFile, type, false);

		return 1;
	}

	/**
	 * The player castle stands at the left edge and the enemy castle at the right edge, both sunk
	 * 4 pixels below the given ground height.
	 */
	private void placeCastle(int side, int groundY, int index)
	{
		GameImage castle = sides[side].castleSprite;
		int x;
		String idName;

		if (side == 0)
		{
			x = 0;
			idName = "castle_player";
		}
		else
		{
			x = map.getWidth() - castle.getWidth();
			idName = "castle_enemy";
		}

		int y = groundY - castle.getHeight();
		y += 4;
		map.setItem(index, x, y, false, castle.getWidth(), castle.getHeight(), "invalid", idName, true);
	}

	private void addTile(ImageLoader imageLoader, int currIndex, int kind)
	{
		addTerrainTile(imageLoader, currIndex, kind, true);
	}

	/**
	 * Sets the new tile's kind and top y from the previous tile. Descending or flat tiles after a
	 * descent start at the previous tile's bottom and give it overlay 7. A rise after flat or a
	 * rise starts its own height higher and gets overlay 6. A rise after a descent aligns the two
	 * bottoms, and flat after flat keeps the same y.
	 */
	private void addTerrainTile(ImageLoader imageLoader, int currIndex, int kind, boolean canReplace)
	{
		int maxY = getMaxGroundY();
		int lastIndex = currIndex - 1;
		int prevKind = tileKind[lastIndex];
		GameImage gi = getTerrainImage(kind);
		GameImage prevGi = getTerrainImage(prevKind);
		int direction = 0;
		boolean up = true;

		switch (kind)
		{
			case 0:
			case 1:
			{
				if (prevKind == 0 || prevKind == 1)
				{
					direction = 1;
				}
			}
			break;

			case 2:
			{
				if (prevKind == 0 || prevKind == 1)
				{
					direction = 1;
				}
			}
			break;

			case 3:
			case 4:
			{
				if (prevKind == 0 || prevKind == 1)
				{
					direction = 0;
					up = false;
				}
				else
				{
					direction = -1;
				}
			}
			break;

			default:
			{
				GameScreen.logError("Unknown terrain type sent to addTerrainTile");
				return;
			}
		}

		int prevY = tileY[lastIndex];
		if (direction == -1)
		{
			prevY = prevY - gi.getHeight();
		}
		else if (direction == 1)
		{
			prevY += prevGi.getHeight();
		}
		else
		{
			if (!up)
			{
				prevY += prevGi.getHeight() - gi.getHeight();
			}
		}

		// The replacement call passes canReplace as false, so it cannot recurse again.
		if (canReplace)
		{
			// A tile whose top would be at or below maxY is replaced by a kind 3 tile.
			if (prevY >= maxY)
			{
				addTerrainTile(imageLoader, currIndex, 3, false);
				return;
			}
		}

		tileKind[currIndex] = kind;
		tileY[currIndex] = prevY;
		if (direction == -1)
		{
			tileOverlay[currIndex] = 6;
		}
		else if (direction == 1)
		{
			tileOverlay[lastIndex] = 7;
		}
	}

	public String getTerrainName(int tileType)
	{
		return terrainNames[tileType].getText();
	}

	public GameImage getTerrainImage(int tileType)
	{
		return terrainImages[tileType];
	}

	/**
	 * Ids below 10 test the low tier, 10 to 19 the mid tier and 20 and above the high tier,
	 * against the id's offset within the tier. A mid level of 3 grants ids 10 to 13, and advance 0
	 * holds whenever the low level is at least 0.
	 */
	public boolean hasAdvance(int side, int advanceId)
	{
		if (advanceId < 10)
		{
			if (sides[side].lowAdvance >= advanceId)
			{
				return true;
			}
			return false;
		}
		if (advanceId < 20)
		{
			if (sides[side].midAdvance >= advanceId - 10)
			{
				return true;
			}
			return false;
		}
		if (sides[side].highAdvance >= advanceId - 20)
		{
			return true;
		}
		return false;
	}

	/**
	 * Scales the value by the advance's percentage only if the side has it: 40 at 75% gives 30.
	 */
	public int applyAdvance(int original, int side, int advanceId)
	{
		if (!hasAdvance(side, advanceId))
		{
			return original;
		}
		return percent(original, app.advanceValues[advanceId]);
	}

	/**
	 * Multiplies before dividing and truncates: 7 at 50% gives 3.
	 */
	public int percent(int value, int percentage)
	{
		return value * percentage / 100;
	}

	/**
	 * Kinds other than walls and forts have health 1. A wall at 100 becomes 150 for a fort at
	 * 150%, then 180 with advance 20 at 120%. Advance 28 replaces advance 20 when present.
	 */
	public int getMaxHealth(int type, int side)
	{
		if (type != 3 && type != 4)
		{
			return 1;
		}

		int val;
		if (side == 0)
		{
			val = app.playerWallHealth[diffIndex];
		}
		else
		{
			val = app.enemyWallHealth[diffIndex];
		}

		if (type == 4)
		{
			val = percent(val, app.fortHealthPercent);
		}

		if (hasAdvance(side, 28))
		{
			return applyAdvance(val, side, 28);
		}

		return applyAdvance(val, side, 20);
	}

	public int getUnitSpeed(int side)
	{
		int val = app.baseUnitSpeed;
		val = applyAdvance(val, side, 18);
		return val;
	}

	/**
	 * The base cost is first reduced by the kind's advance (3, 4 or 13), then by the
	 * civilisation's percentage. A base of 40 with an 80% advance gives 32, and a 90% civ factor
	 * then gives 28.
	 */
	public int getUnitCost(int side, int type)
	{
		int val = app.unitCosts[type];

		if (type == 0)
		{
			val = applyAdvance(val, side, 3);
		}

		if (type == 1)
		{
			val = applyAdvance(val, side, 4);
		}

		if (type == 2)
		{
			val = applyAdvance(val, side, 13);
		}

		if (sides[side].civId == 1)
		{
			if (type == 2)
			{
				val = percent(val, app.tokyoMobileCost);
			}
			else if (type == 1)
			{
				val = percent(val, app.tokyoRangedCost);
			}
		}

		if (sides[side].civId == 2)
		{
			if (type == 0)
			{
				val = percent(val, app.moscowInfantryCost);
			}
			else if (type == 2)
			{
				val = percent(val, app.moscowMobileCost);
			}
		}

		if (sides[side].civId == 3 && type == 1)
		{
			val = percent(val, app.washingtonRangedCost);
		}
		return val;
	}

	/**
	 * Only the player's advance 8 changes the swing time.
	 */
	public int getSwingTime(boolean angleStage)
	{
		int val;
		if (angleStage)
		{
			val = app.angleSwingTime;
		}
		else
		{
			val = app.powerSwingTime;
		}
		return applyAdvance(val, 0, 8);
	}

	/**
	 * Kind 0 shows the unit popup, 1 food and 2 ore; any other kind shows nothing.
	 */
	public void showPopup(int xpos, int kind)
	{
		GameImage image = null;
		switch (kind)
		{
			case 0:
			{
				image = app.menu.unitPopupImage;
			}
			break;
			case 1:
			{
				image = app.menu.foodPopupImage;
			}
			break;
			case 2:
			{
				image = app.menu.orePopupImage;
			}
			break;

			default:
				break;
		}

		if (image == null)
		{
			return;
		}

		showPopupImage(xpos, image);
	}

	/**
	 * Uses the first free of the five slots and drops the popup when all are busy. It is centred
	 * on xpos and placed above the ground by one unit frame's height plus its own.
	 */
	public void showPopupImage(int xpos, GameImage image)
	{
		int slot = -1;
		for (int i = 0; i < 5; i++)
		{
			if (!popupActive[i])
			{
				slot = i;
				break;
			}
		}

		if (slot == -1)
		{
			return;
		}

		popupImages[slot] = image;
		popupPos[slot].x = MathUtil.toFixed(xpos - image.getWidth() / 2);

		int y = groundY(xpos) - sides[0].unitAnimations[3].getFrame(0).getHeight() - image.getHeight();
		popupPos[slot].y = MathUtil.toFixed(y);

		popupActive[slot] = true;
	}

	public void clearPopups()
	{
		for (int i = 0; i < 5; i++)
		{
			popupActive[i] = false;
			popupImages[i] = null;
		}
	}

	/**
	 * Popups rise at a sixth of the screen height in the rate passed to Interpolation.lerp, for
	 * example 34 on a 208-pixel screen. Each is retired once its top passes the screen's middle.
	 */
	public void updatePopups()
	{
		int frame = MathUtil.toFixed(app.getElapsedMs());
		int speed = -MathUtil.toFixed(app.getHeight() * 1000 / 6000);
		for (int i = 0; i < 5; i++)
		{
			if (popupActive[i])
			{
				popupPos[i].y = Interpolation.lerp(popupPos[i].y, speed, frame);

				if (MathUtil.toInt(popupPos[i].y) < app.getHeight() / 2)
				{
					popupActive[i] = false;
					popupImages[i] = null;
				}
			}
		}
	}

	public void paintPopups(GraphicsWrapper gfx)
	{
		for (int i = 0; i < 5; i++)
		{
			if (popupActive[i])
			{
				int x = MathUtil.toInt(popupPos[i].x) - cameraX;
				int y = MathUtil.toInt(popupPos[i].y);
				popupImages[i].draw(gfx, x, y);
			}
		}
	}

	/**
	 * Advancing past the last page marks help as seen and closes it. Going back from page 0 stays
	 * there.
	 */
	void nextHelpPage()
	{
		helpPage++;
		if (helpPage >= helpPageCount)
		{
			app.helpSeen = true;
			closeHelp();
			return;
		}
		showHelpPage(helpPage);
	}

	void prevHelpPage()
	{
		helpPage--;
		if (helpPage < 0)
		{
			helpPage = 0;
			return;
		}
		showHelpPage(helpPage);
	}

	/**
	 * Help opened from the menu returns to the help menu, which then leads back to the main menu.
	 * Help during a battle resumes play and opens the help menu only when helpReturn is set.
	 */
	private void closeHelp()
	{
		if (helpFromMenu)
		{
			inPlay = false;
			helpFromMenu = false;
			app.menu.helpReturnMenu = app.menu.mainMenu;
			app.menu.enterMenu(app.menu.helpMenu);
		}
		else
		{
			setState(3);
			if (helpReturn)
			{
				app.menu.enterMenu(app.menu.helpMenu);
			}
		}
	}

	/**
	 * Leaving help opened from the menu goes back to the help menu. If help was already seen, play
	 * resumes and the help menu opens with the continue menu as its return. Otherwise the main
	 * menu opens.
	 */
	private void exitHelp()
	{
		if (helpFromMenu)
		{
			inPlay = false;
			helpFromMenu = false;
			app.menu.helpReturnMenu = app.menu.mainMenu;
			app.menu.enterMenu(app.menu.helpMenu);
		}
		else if (app.helpSeen)
		{
			setState(3);
			app.menu.helpReturnMenu = app.menu.continueMenu;
			app.menu.enterMenu(app.menu.helpMenu);
		}
		else
		{
			app.menu.enterMenu(app.menu.mainMenu);
		}
	}

	void showHelpPage(int page)
	{
	}

	public void hideAlert()
	{
		showingAlert = false;
	}

	public void playCastleSound(int side)
	{
		playSoundAt(sides[side].castleX, 3);
	}

	public void playSound(int id)
	{
		triggerSound(id);
	}

	public void playSoundAt(int x, int id)
	{
		playSoundIfVisible(x, x, id);
	}

	/**
	 * -1 always plays. Otherwise the sound plays when either x lies within the view, ends
	 * included.
	 */
	public void playSoundIfVisible(int x1, int x2, int id)
	{
		if (x1 == -1)
		{
			triggerSound(id);
			return;
		}

		boolean onScreen1 = true;
		boolean onScreen2 = true;
		if (x1 < cameraX)
		{
			onScreen1 = false;
		}
		if (x1 > cameraX + app.getWidth())
		{
			onScreen1 = false;
		}
		if (x2 < cameraX)
		{
			onScreen2 = false;
		}
		if (x2 > cameraX + app.getWidth())
		{
			onScreen2 = false;
		}

		if (onScreen1 || onScreen2)
		{
			triggerSound(id);
		}
	}

	private void triggerSound(int id)
	{
		app.playEffect(id);
	}
}
