/*
 * Plays a quick battle end to end through key presses, then checks the battle's rules one at a
 * time by calling BattleScreen and UnitManager directly. The game starts once for the class. Rule
 * tests go through onHeldBattle, which loads a battle if none is live and then sets state 2 under
 * GameScreen.lock, so the battle's own updates stay off while fields are set and read. A rule that
 * needs one tick sets state 3, calls update and sets state 2 back. Because the battle is shared
 * between tests, a test that depends on advance levels sets them first, and added enemy units are
 * reset after use.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// A quick battle from the main menu to its result, and the rules the battle rests on.
public class QuickBattleTest {
    static GameApp app;
    static BattleScreen battle;

    @BeforeClass
    public static void startGame() {
        app = GameHarness.startAtMainMenu();
        battle = app.battle;
    }

    // The loaded field's first living unit of a kind on a side, or a new one at its castle.
    static Unit unit(int side, int kind) {
        // Scans all 16 slots of the side; if no living unit of the kind is found, spawnAtCastle's
        // returned slot index picks the new unit.
        for (int i = 0; i < 16; i++) {
            Unit u = battle.sides[side].unitSlots[i];
            if (u.isAlive() && u.kind == kind) {
                return u;
            }
        }
        return battle.sides[side].unitSlots[battle.spawnAtCastle(kind, side)];
    }

    // Runs a rule check on the loaded battle with the battle's own updates held off (state 2).
    static void onHeldBattle(Runnable check) {
        startBattleIfNeeded();
        synchronized (GameScreen.lock) {
            // State 2 holds the battle's updates off, and the lock keeps the game thread from
            // running while the check reads and writes fields.
            battle.state = 2;
            check.run();
        }
    }

    static void startBattleIfNeeded() {
        // A new battle is loaded when another screen is shown or the last battle ended in state 5,
        // so checks always run on a live field.
        if (app.navigator.current() != battle || battle.state == 5) {
            GameHarness.loadQuickBattle();
        }
    }

    @Test
    public void quickBattleFromTheMenuToItsResult() {
        GameHarness.toMainMenu();
        GameHarness.choose(13);
        assertSame(app.menu.difficultyMenu, app.menu.currentMenu);
        GameHarness.choose(3);
        assertSame(battle, app.navigator.current());
        // The field is loaded through the overlay, then the era intro shows.
        GameHarness.waitFor(() -> !FGApp.app.hasOverlay() && battle.state == 6, 20000);
        // Side 0 is the player on the left, with the smaller castle x, which is why a push toward
        // the enemy raises x in the later checks.
        assertTrue(battle.sides[0].castleX < battle.sides[1].castleX);
        assertTrue(battle.map.getCount() > 6);
        assertTrue(battle.introText.getText().endsWith("Era"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, battle.state);

        // Key 1 buys infantry once food allows.
        final int cost = battle.getUnitCost(0, 0);
        // Food comes from income ticks, so the test waits until it covers the infantry cost.
        GameHarness.waitFor(() -> battle.sides[0].food >= cost, 15000);
        int units = readyUnits(0);
        int food;
        // Food is read, key code 49 (MIDP 1) is sent and the results are checked all under the
        // lock, so no income tick can change food in between; for example, 50 food and a cost of
        // 30 leaves 20.
        synchronized (GameScreen.lock) {
            food = battle.sides[0].food;
            app.onKeyDown(49);
            assertEquals(units + 1, readyUnits(0));
            assertEquals(food - cost, battle.sides[0].food);
        }

        // Back opens the in-game menu; Show tech shows the player's advances; Continue returns.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(app.menu.continueMenu, app.menu.currentMenu);
        GameHarness.choose(23);
        assertEquals(1, app.menu.state);
        // The tech page's cap for the player equals the side's low-line advance.
        assertEquals(battle.sides[0].lowAdvance, app.menu.techCap(0));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.choose(12);
        assertSame(battle, app.navigator.current());
        assertEquals(3, battle.state);

        // Select aims: the angle, then the power, then the shot flies.
        GameHarness.waitFor(() -> battle.sides[0].ore >= app.shotCost, 20000);
        // Three LEFT_SOFT presses: the first enters aiming (state 4), the second sets the angle,
        // and the third sets the power and fires, returning to state 3; the pauses let time pass
        // between steps.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(4, battle.state);
        GameHarness.pause(300);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.pause(300);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(3, battle.state);
        // Either flag shows that the shot left the cannon, whichever point the shot had reached at
        // the check.
        assertTrue(battle.sides[0].cannon.firing || battle.sides[0].cannon.active);

        // With the enemy's army, walls and burning range gone, a unit past its castle wins; the
        // castle burns, then a key goes back to the menu.
        synchronized (GameScreen.lock) {
            battle.resetSkirmish();
            battle.enemyBuyEnabled = false;
            // Starting the enemy flame timer at 0 makes it run out at once, clearing the burning
            // range.
            battle.sides[1].flameTimer.start(0);
            for (int i = 0; i < 16; i++) {
                // Setting phase 3 on every enemy slot takes the whole enemy army, walls included,
                // off the field.
                battle.sides[1].unitSlots[i].phase = 3;
            }
            Unit runner = battle.sides[0].unitSlots[battle.spawnAtCastle(2, 0)];
            // The runner is placed one unit past the enemy castle, in fixed point, which is the
            // position that wins.
            runner.position = MathUtil.toFixed(battle.sides[1].castleX + 1);
        }
        GameHarness.waitFor(() -> battle.state == 5, 5000);
        assertEquals(0, battle.winningSide);
        // The first key leaves the battle in state 5 while the castle burns; only after the
        // pending action clears and a short pause does the next key return to the main menu.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(5, battle.state);
        GameHarness.waitFor(() -> UnitManager.pendingAction == 0, 10000);
        GameHarness.pause(400);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertSame(app.menu, app.navigator.current());
        assertSame(app.menu.mainMenu, app.menu.currentMenu);
    }

    /**
     * Counts living units that are not walled, the count that buying a unit adds to.
     */
    static int readyUnits(int side) {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            Unit u = battle.sides[side].unitSlots[i];
            if (u.isAlive() && !u.isWalled()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void advancesComeInThreeLinesOfTenWithTheirValues() {
        onHeldBattle(() -> {
            UnitManager side = battle.sides[0];
            side.lowAdvance = 2;
            side.midAdvance = 0;
            side.highAdvance = -1;
            // Advances come in three lines of ten. Low 2 gives advance 2 but not 3, mid 0 gives 10
            // but not 11, and high -1 gives no advance from 20.
            assertTrue(battle.hasAdvance(0, 2));
            assertFalse(battle.hasAdvance(0, 3));
            assertTrue(battle.hasAdvance(0, 10));
            assertFalse(battle.hasAdvance(0, 11));
            assertFalse(battle.hasAdvance(0, 20));
            // Held advance 2 raises the value by 30 percent, from 100 to 130; an advance that is
            // not held leaves the value as it is.
            assertEquals(130, battle.applyAdvance(100, 0, 2));
            assertEquals(100, battle.applyAdvance(100, 0, 3));

            // Random advances spread over the lines, three at most in each; more than nine is refused.
            side.lowAdvance = side.midAdvance = side.highAdvance = 0;
            // Nine random advances bring each line to 3; a request for ten is refused, so the low
            // line stays 3.
            battle.addRandomAdvances(0, 9);
            assertEquals(3, side.lowAdvance);
            assertEquals(3, side.midAdvance);
            assertEquals(3, side.highAdvance);
            battle.addRandomAdvances(0, 10);
            assertEquals(3, side.lowAdvance);
        });
    }

    @Test
    public void unitCostsFollowTheCivilisationAndAdvances() {
        onHeldBattle(() -> {
            UnitManager side = battle.sides[0];
            side.lowAdvance = side.midAdvance = side.highAdvance = 0;
            // Base costs of unit types 0, 1 and 2 for each of the four civilisations.
            int[][] costs = {{30, 40, 60}, {30, 32, 48}, {24, 40, 54}, {30, 30, 60}};
            for (int civ = 0; civ < 4; civ++) {
                side.civId = civ;
                for (int type = 0; type < 3; type++) {
                    assertEquals("civ " + civ + " type " + type, costs[civ][type], battle.getUnitCost(0, type));
                }
            }
            side.civId = 0;
            // With low 4 and mid 3, the civ 0 costs drop by a fifth: 30 to 24, 40 to 32 and 60 to
            // 48.
            side.lowAdvance = 4;
            side.midAdvance = 3;
            assertEquals(24, battle.getUnitCost(0, 0));
            assertEquals(32, battle.getUnitCost(0, 1));
            assertEquals(48, battle.getUnitCost(0, 2));

            // With every slot taken the enemy buys nothing and keeps its food.
            java.util.List<Unit> added = new java.util.ArrayList<Unit>();
            // spawnAtCastle returns -1 once every enemy slot is taken, which ends the loop.
            for (int slot; (slot = battle.spawnAtCastle(0, 1)) != -1; ) {
                added.add(battle.sides[1].unitSlots[slot]);
            }
            battle.sides[1].food = 1000;
            battle.sides[1].ore = 0;
            battle.enemyBuyEnabled = true;
            battle.updateEnemyAi();
            assertEquals(1000, battle.sides[1].food);
            // The filled slots are reset so that later tests can spawn enemies again.
            for (Unit u : added) {
                u.reset();
            }
        });
    }

    // A compact keeps count of the kept entries already loaded, sounds and failed images too.
    @Test
    public void theLoaderResumesAfterWhatItKept() {
        synchronized (GameScreen.lock) {
            ImageLoader loader = new ImageLoader();
            // The sound is registered again after resetNeeded and so is kept, while shot.png is
            // not and is dropped by compact, and hit.png is new. The loaded count of 1 is the kept
            // sound, and the total of 2 is that sound plus hit.png.
            loader.registerSound("sound2.wav", 99);
            loader.registerImage("shot.png");
            loader.loadAll();
            loader.resetNeeded();
            loader.registerSound("sound2.wav", 99);
            loader.registerImage("hit.png");
            loader.compact();
            assertEquals(1, loader.getLoadedCount());
            assertEquals(2, loader.getTotalCount());
        }
    }

    @Test
    public void incomeAddsTheBaseAndEachFarmAndMine() {
        onHeldBattle(() -> {
            UnitManager side = battle.sides[0];
            side.lowAdvance = side.midAdvance = side.highAdvance = 0;
            // The flag at the enemy castle gives the player every farm and mine.
            battle.flagX = MathUtil.toFixed(battle.sides[1].castleX);
            // countResources recounts farms and mines from the flag position, so it has to run
            // after the flag is moved.
            battle.countResources();
            int farms = side.farms;
            int mines = side.mines;
            assertTrue(farms > 0 && mines > 0);
            side.food = 0;
            side.ore = 0;
            // Starting the income timer at 0 makes an income tick due on the single update run in
            // state 3.
            battle.incomeTimer.start(0);
            battle.state = 3;
            battle.update();
            battle.state = 2;
            // Per 200 ms: (10 + 5 a farm) food and (5 + 5 a mine) ore a second.
            assertEquals((10 + 5 * farms) / 5, side.food);
            assertEquals((5 + 5 * mines) / 5, side.ore);
        });
    }

    @Test
    public void farmsAndMinesBelongToTheSideBehindTheFlag() {
        onHeldBattle(() -> {
            battle.flagX = MathUtil.toFixed(battle.sides[1].castleX);
            battle.countResources();
            int farms = battle.sides[0].farms;
            int mines = battle.sides[0].mines;
            assertEquals(0, battle.sides[1].farms + battle.sides[1].mines);
            // Moving the flag to the player's castle hands every farm and mine to the enemy, and
            // the counts move across unchanged.
            battle.flagX = MathUtil.toFixed(battle.sides[0].castleX);
            battle.countResources();
            assertEquals(0, battle.sides[0].farms + battle.sides[0].mines);
            assertEquals(farms, battle.sides[1].farms);
            assertEquals(mines, battle.sides[1].mines);
            for (int i = 0; i < battle.map.itemCount; i++) {
                // Each farm on the map takes the owning side's farm sprite.
                if (FeatureFlags.sameText(battle.map.getIdName(i), "farm")) {
                    assertSame(battle.sides[1].farmSprite, battle.map.sprites[i]);
                }
            }
        });
    }

    @Test
    public void aShotLandsWhereItsAngleAndPowerSendItAndKillsWhatItHits() throws Exception {
        final int[] landX = new int[1];
        final Unit[] target = new Unit[1];
        onHeldBattle(() -> {
            ShotController cannon = battle.sides[0].cannon;
            int launchX = MathUtil.toInt(battle.sides[0].cannonPos.x);
            // Range = power squared times sin(2 * angle) over the power scale: 20 * 20 / 10 at 45 degrees.
            landX[0] = launchX + 40;
            battle.sides[1].lowAdvance = 0;
            // The target is an enemy unit of kind 0 with no low-line advances, placed at the
            // landing x.
            target[0] = unit(1, 0);
            target[0].position = MathUtil.toFixed(landX[0]);
            cannon.fire(45, 20);
            assertTrue(cannon.firing);
        });
        // The shot flies on the game's own updates; 900 ms of real time lets it land before a
        // final update under the lock.
        GameHarness.pause(900);
        synchronized (GameScreen.lock) {
            ShotController cannon = battle.sides[0].cannon;
            cannon.update();
            assertFalse(cannon.firing);
            // A landing within one unit of the computed x allows for fixed-point rounding.
            assertTrue(Math.abs(MathUtil.toInt(cannon.shot.x) - landX[0]) <= 1);
            assertFalse(target[0].isAlive());
            // The landing point burns for a while.
            assertTrue(battle.sides[0].isInRange(landX[0]));
            assertFalse(battle.sides[0].isInRange(landX[0] + 40));
        }
    }

    @Test
    public void theStrongerSkirmishPushesTheLineUntilADefenseStopsIt() {
        onHeldBattle(() -> {
            battle.resetSkirmish();
            for (int s = 0; s < 2; s++) {
                battle.sides[s].lowAdvance = battle.sides[s].midAdvance = battle.sides[s].highAdvance = 0;
            }
            // The fight is set up midway between the two castles.
            int middle = (battle.sides[0].castleX + battle.sides[1].castleX) / 2;
            Unit[] mine = new Unit[3];
            for (int i = 0; i < 3; i++) {
                mine[i] = battle.sides[0].unitSlots[battle.spawnAtCastle(0, 0)];
                mine[i].position = MathUtil.toFixed(middle);
            }
            Unit theirs = battle.sides[1].unitSlots[battle.spawnAtCastle(0, 1)];
            theirs.position = MathUtil.toFixed(middle);
            // Three player units against one enemy unit of the same kind make the player side the
            // stronger one.
            battle.beginSkirmish(mine[0], theirs);
            battle.addToSkirmish(mine[1]);
            battle.addToSkirmish(mine[2]);
            int before = battle.skirmishX;
            battle.updateSkirmish();
            // skirmishX rises, so the line moves toward the enemy castle on the right.
            assertTrue(battle.skirmishX > before);
            // A fallen unit behind the front leaves the line.
            mine[2].phase = 2;
            battle.updateSkirmish();
            assertEquals(2, battle.sides[0].skirmishCount);

            // An enemy wall just ahead stops the line, and the attackers fall back a tile.
            Unit wall = battle.findFrontDefense(1);
            assertNotNull(wall);
            int wallX = wall.position;
            // The front is set one tile past the enemy's front wall, with the lead attacker on the
            // wall; the update ends the skirmish and moves that attacker back one tile width from
            // the wall.
            battle.skirmishX = wallX + MathUtil.toFixed(1);
            mine[0].position = wallX;
            battle.updateSkirmish();
            assertFalse(battle.skirmishActive);
            assertFalse(mine[0].inSkirmish);
            assertEquals(wallX - MathUtil.toFixed(battle.tileWidth), mine[0].position);
        });
    }

    @Test
    public void wallsHaveTheirHealthAndAreRepairedWithTheAdvance() {
        onHeldBattle(() -> {
            UnitManager side = battle.sides[0];
            side.lowAdvance = side.midAdvance = 0;
            side.highAdvance = 0;
            // With no advances, kinds 3 and 4 have maximum health of 10 and 15.
            assertEquals(10, battle.getMaxHealth(3, 0));
            assertEquals(15, battle.getMaxHealth(4, 0));
            assertEquals(6, battle.getMaxHealth(3, 1));
            side.highAdvance = 8;
            // High-line value 8 raises kind 3 from 10 to 16.
            assertEquals(16, battle.getMaxHealth(3, 0));

            // Advance 24 repairs each wall a point per repair tick, up to its maximum.
            side.highAdvance = 4;
            Unit wall = battle.findFrontDefense(0);
            wall.strength = 5;
            // Starting the repair timer at 0 makes a repair due on the next state-3 update:
            // strength 5 rises to 6, and 10, the maximum, stays at 10.
            battle.repairTimer.start(0);
            battle.state = 3;
            battle.update();
            assertEquals(6, wall.strength);
            wall.strength = 10;
            battle.repairTimer.start(0);
            battle.update();
            battle.state = 2;
            assertEquals(10, wall.strength);
        });
    }
}
