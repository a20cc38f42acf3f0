class Unit {
    public int kind;        // 0-2 troops, 3 wall, 4 fort
    public int phase;       // 0 moving, 1 engaged, 2 dying, 3 done
    public int side;        // 0 or 1
    public int strength;    // HP of wall
    public int position;     // fixed-point position
    public BattleScreen board;

    public UnitManager owner;
    public PausableTimer moveTimer = new PausableTimer();
    public boolean inSkirmish;
    public PausableTimer attackTimer = new PausableTimer();
    public Animation animation = new Animation();
    public int pendingAction;

    // target of a charging unit
    boolean hasTarget;
    Unit target;
    Animation queue = new Animation();
    boolean heldBack; // held behind another kind 1 unit
    boolean engaged;

    /**
     * Decides whether a unit of myKind lands a hit on theirKind in a clash. Kind 0 beats kind 1,
     * and in forest also beats kind 2 when it has the dodge flag. Kind 2 beats kinds 0 and 1,
     * except kind 0 in forest with the dodge flag. Kind 1 and walled kinds never strike here.
     */
    public static boolean canEngage(int myKind, int theirKind, boolean inForest, boolean iDodge, boolean theyDodge) {
        switch (myKind) {
        case 0:
            if (theirKind == 1) return true;
            if (inForest && theirKind == 2 && iDodge)
            	return true;
            break;
        case 2:
            if (theirKind == 0) {
            	if (inForest && theyDodge) return false;
                return true;
            }
            if (theirKind == 1) return true;
            break;
        }
        return false;
    }


    public Unit() {
        kind = -1;
        phase = 3;
        side = -1;
    }

    // A defense stops the line and makes the attackers fall back: out of the skirmish, one tile back.
    public void pushBack() {
        board.removeFromSkirmish(this);
        phase = 0;
        position += MathUtil.toFixed(side == 0 ? -board.tileWidth : board.tileWidth);
    }

    public void spawn(int type, int newSide) {
        board = ((GameApp) GameScreen.getInstance()).battle;
        initialize(type, newSide, board.sides[newSide].castleX);
    }

    public void initialize(int type, int newSide, int x) {
        kind = type;
        phase = 0;
        pendingAction = 0;
        side = newSide;
        board = ((GameApp) GameScreen.getInstance()).battle;

        // side data and fixed-point position
        owner = board.sides[side];
        position = MathUtil.toFixed(x);

        // init strength
        if (isWalled()) {
            // wall: strength comes from the board
            strength = board.getMaxHealth(kind, side);
        } else {
            strength = 1;
        }
        inSkirmish = false;

        animation.copyFrom(owner.unitAnimations[kind]);
        hasTarget = false;
        engaged = false;
        target = null;
        holdBehindAlly(-1000);
    }

    public boolean isProtected() {
        if (kind == 2) return true;
        if (isWalled()) return true;
        return false;
    }

    public boolean isWalled() {
        if (kind == 4) return true;
        if (kind == 3) return true;
        return false;
    }

    //-----------------------------------------
    // Header: Shared Logic
    //-----------------------------------------

    public void reset() {
        kind = -1;
        phase = 3;
        side = -1;
    }

    public boolean isActive() {
        if (phase == 3) return false;
        return true;
    }

    /**
     * Applies one hit. Walled units lose strength and only die once it reaches zero or below; any
     * other unit dies at once, unless an upgrade roll blocks the hit. oppKind is the attacker's
     * kind; -1 and -2 mark hits that do not come from a unit.
     */
    public void attack(int damage, int oppKind) {
        if (isWalled()) {
            if (board.hasAdvance(side, 7) && (oppKind == 2 || oppKind == 1)) {
                int odds = board.app.advanceValues[7];
                // nextRandom() % 100 gives 0..99, so with odds 30 the hit is blocked when the roll
                // is 0..29, 30 times in 100. This assumes nextRandom never returns a negative
                // value.
                if ((board.app.nextRandom() % 100) < odds) {
                    showPopup(0);
                    return;
                }
            }
            
            // The damage doubling checks the upgrade on the index returned by otherSide(side), not
            // on this unit's own side.
            int otherSide = board.otherSide(side);
            if (oppKind == 0) {
                if (board.hasAdvance(otherSide, 25))
                    damage *= 2;
            }
            strength -= damage;
            // hit effect here
            GameImage img = board.sides[0].cannon.effects[0].getFrame(0);
            board.showPopupImage(getCenterX(), img);
            // A wall that survives returns here, so it never reaches the dying phase or the alerts
            // below.
            if (strength > 0) {
                // not enough to kill: just show hit
                return;
            }
        }

        // upgrade 6 may block a hit on kind 0
        if (board.hasAdvance(side, 6) && kind == 0 && oppKind == -1) {
            int odds = board.app.advanceValues[6];
            if ((board.app.nextRandom() % 100) < odds) {
                showPopup(0);
                return;
            }
        }

        // Phase 2 lasts the 1000 ms attack timer. update() then moves the unit to phase 3, which
        // frees its slot.
        phase = 2;
        attackTimer.start(1000);
        board.onUnitRemoved(this);
        if (isWalled()) {
            board.playSoundAt(MathUtil.toInt(position), 12);
        } else if (oppKind == 2 && board.era == 3) {
            board.playSoundAt(MathUtil.toInt(position), 5);
        } else if (oppKind == 1) {
            board.playSoundAt(MathUtil.toInt(position), 7);
        } else {
            board.playSoundAt(MathUtil.toInt(position), 2);
        }

        String msg = null;
        if (isWalled()) {
            if (kind == 4) {
                if (side == 0) {
                    msg = "STR_ALERT_PLR_FORT";
                } else {
                    msg = "STR_ALERT_OPP_FORT";
                }
            } else {
                if (side == 0) {
                    msg = "STR_ALERT_PLR_WALL";
                } else {
                    msg = "STR_ALERT_OPP_WALL";
                }
            }
        }
        if (msg != null) {
            board.showAlert(board.app.tweaks.getString(msg));
            board.focusCamera(MathUtil.toInt(position), 1);
        }
    }

    public void prepare() {
        pendingAction = 1;
        animation.play();
    }

    /**
     * The pending animation is resolved first, so an attack queued by prepare() lands before this
     * tick's movement.
     */
    public void update() {
        // execute any pending animations
        if (pendingAction == 1) {
            if (animation.isFinished()) {
                if (phase == 1 || inSkirmish) {
                    tryAttack();
                }
                engaged = false;
                pendingAction = 0;
            }
        } else if (inSkirmish) {
            retaliate();
        }

        // per-phase behaviour
        switch (phase) {
        case 0:
            moveUnit();
            break;
        case 1:
            advance();
            break;
        case 2:
            // attack timer over: unit is done
            if (attackTimer.isExpired()) {
                phase = 3;
                if (kind == 0 && board.hasAdvance(side, 12)) {
                    // upgrade 12 pays out on death
                    int base = board.getUnitCost(side, kind);
                    int payout = board.applyAdvance(base, side, 12);
                    board.sides[side].food += payout;
                    board.sides[side].clampResources();
                    showPopup(1);
                }
            }
            // Dying and finished units return here, so they skip the range check below.
            return;
        case 3:
            return;
        }

        // reaching the other side's range hits this unit
        if (!isWalled()) {
            int x = getCenterX();
            int otherSide = board.otherSide(side);
            if (board.sides[otherSide].isInRange(x)) {
                // The -2 marks a hit from the opposing range. It matches no upgrade rule in
                // attack.
                attack(1, -2);
            }
        }
    }

    /**
     * Also used as the move speed by moveUnit. Returns a fixed-point value taken from speedTable,
     * picked by the height difference of the tile the unit stands on.
     */
    public int computeSpeed() {
        GameApp app = board.app;

        // upgrade 27: flat rate for kind 2
        if (board.hasAdvance(side, 27) && kind == 2) {
            int base = app.speedTable[kind][0]; 
            if (isCommander()) {
                base = board.percent(base, app.leaderBonus);
            }
            return MathUtil.toFixed(base);
        }

        // figure out statistics
        int tile = board.tileAt(getX());
        int base = app.speedTable[kind][0]; 
        // Off-board tiles, tiles at index 60 or above, and tiles with no top height fall back to
        // level 0.
        if (tile < 0) return MathUtil.toFixed(base);
        if (tile >= 60) return MathUtil.toFixed(base);
        if (board.tileStartY[tile] == -1) return MathUtil.toFixed(base);
        int delta;
        // delta is signed so that, for either side, a positive value means the tile rises in the
        // direction the unit moves. Above threshold gives level 2, above 0 gives level 1, anything
        // else gives level 0.
        if (side == 0) {
            delta = board.tileStartY[tile] - board.tileEndY[tile];
        } else {
            delta = board.tileEndY[tile] - board.tileStartY[tile];
        }
        int level = 0;
        if (delta > board.tileHalf) {
            level = 2;
        } else if (delta > 0) {
            level = 1;
        }

        // compute modifiers
        base = app.speedTable[kind][level];
        // Only the last modifier that applies is used; they are not stacked. The commander bonus
        // overrides the upgrade 1 value, which overrides the forest penalty. For example, base 40
        // with mod 80 gives toFixed(32).
        int mod = 100;
        if (kind == 2 && board.isInForest(position)) {
            mod = 100 - app.forestPenalty;
        }
        if (kind == 0 && board.hasAdvance(side, 1)) {
            mod = app.advanceValues[1];
        }
        if (isCommander()) {
            mod = app.leaderBonus;
        }
        return MathUtil.toFixed(base * mod / 100);
    }
    
    public boolean isCommander() {
        if (board.hasAdvance(side, 29) && board.sides[side].commander == this) {
            return true;
        }
        return false;
    }

    public void advance() {
        if (isWalled()) return;
        scanNeighbors();
        if (phase == 2) return;
        tryJoinSkirmish();
        if (inSkirmish) return;
        int otherSide = board.otherSide(side);
        if (kind == 1) {
            // drop the target once it is no longer engaged
            if (hasTarget) {
                if (!target.isAlive()) hasTarget = false;
                if (target.phase != 1) hasTarget = false;
            }
            // -1 means that side has no front unit, so the unit goes back to moving.
            if (board.sides[otherSide].frontX == -1) {
                phase = 0;
                return;
            }
            // Fixed-point distance to that side's front unit. Leaving the range returns the unit to
            // phase 0.
            int dist = (int)(position - board.sides[otherSide].frontX);
            if (dist < 0) dist = -dist;
            if (dist >= getRange()) {
                phase = 0;
                return;
            }
            retaliate();
        } else {
            if (board.sides[otherSide].frontX == -1) {
                phase = 0;
                return;
            }
            Unit defense = board.findFrontDefense(otherSide);
            if (defense == null || defense.position != position) {
                phase = 0;
                return;
            }
            retaliate();
        }

        // update moving target tile
        if (kind == 0) {
            if (board.isAhead(position, board.flagX, side)) {
                board.flagX = position;
                board.flagPushed = true;
            }
        }
    }

    /**
     * The defender in slot 0 always fights back when its timer expires. Other units in the skirmish never
     * do, and kind 2 needs upgrade 22.
     */
    public void retaliate() {
        if (isDefender()) {
            if (moveTimer.isExpired())
                engage();
            return;
        }
        if (inSkirmish) return;

        // kind 2 only strikes with upgrade 22
        if (kind == 2 && !board.hasAdvance(side, 22)) {
            return;
        }

        if (moveTimer.isExpired())
            engage();
    }

    public void engage() {
        // find my counter
        int otherSide = board.otherSide(side);
        Unit opponent = null;
        if (kind == 1) {
            opponent = board.findFrontUnit(-1, otherSide);
        } else if (isDefender()) {
            opponent = board.sides[otherSide].skirmishUnits[0];
        } else {
            opponent = board.findFrontDefense(otherSide);
        }
        // If there is no opponent, no animation starts and the move timer is not restarted.
        if (null == opponent) return;

        // schedule attack for end of animation
        prepare();
        // The move timer is the cooldown between swings, taken per kind from app.swingTimes.
        moveTimer.start(board.app.swingTimes[kind]);
    }

    private boolean isDefender() {
        if (inSkirmish && this == board.sides[side].skirmishUnits[0])
            return true;
        return false;
    }

    /**
     * Runs when a prepared animation finishes. The defender hits the opposing slot 0 on a roll
     * below its threshold. Kind 1 hits only when the roll is at or below its threshold.
     */
    public void tryAttack() {
        GameApp app = board.app;
        int otherSide = board.otherSide(side);
        Unit opponent = null;

        // some units are special
        if (isDefender()) {
            // maybe take counter
            int roll = app.nextRandom() % 100;
            int threshold = app.counterChance;
            if (isCommander()) {
                threshold += board.app.advanceValues[29];
            }
            opponent = board.sides[otherSide].skirmishUnits[0];
            if (roll < threshold && opponent != null) {
                board.sides[otherSide].skirmishUnits[0].attack(1, kind);
            }
            return;
        }
        if (inSkirmish) return;

        // only occurs if not in a skirmish 
        if (kind == 1) {
            opponent = board.findFrontUnit(-1, otherSide);
        } else {
            opponent = board.findFrontDefense(otherSide);
        }
        if (opponent == null) return;
        // engaged means collide has already struck this tick, which stops a second hit when the
        // animation finishes.
        if (engaged) return;
        if (kind == 1) {
            // maybe take sneak attack
            int roll = app.nextRandom() % 100;
            int threshold = app.rangedHitChance;
            if (board.hasAdvance(side, 16)) {
                threshold = board.app.advanceValues[16];
            }
            if (isCommander()) {
                threshold += board.app.advanceValues[29];
            }
            if (roll > threshold) return;
        }
        opponent.attack(1, kind);
        
        if (opponent.isWalled() && kind == 2 && board.hasAdvance(side, 22)) {
            showPopup(2);
        }
    }

    public void moveUnit() {
        if (isWalled()) return;
        if (inSkirmish) return;
        int elapsed = board.app.getElapsedMs();
        int velocity = computeSpeed();
        if (side == 1) {
            velocity = -velocity;
        }
        int prev = position;
        // advance position by speed over elapsed time
        position = Interpolation.lerp(position, velocity, MathUtil.toFixed(elapsed));
        tryJoinSkirmish();
        scanNeighbors();
        // check special cases
        if (phase == 2) return;
        heldBack = false;
        if (kind == 1) {
            holdBehindAlly(prev);
            int otherSide = board.otherSide(side);
            if (board.sides[otherSide].frontX != -1) {
                int dist = (int)(position - board.sides[otherSide].frontX);
                if (dist < 0) dist = -dist;
                if (dist < getRange()) {
                    phase = 1;
                }
            }
        }
        // move past fort: instant win
        int otherSide = board.otherSide(side);
        int pos = MathUtil.toFixed(board.sides[otherSide].castleX);
        // Reaching the opposing castle position ends the battle in this side's favour.
        if (board.isAhead(position, pos, side)) {
            board.endBattle(side);
        }
        // focus on the first one
        if (kind == 0) {
            if (board.isAhead(position, board.flagX, side)) {
                board.flagX = position;
                board.flagPushed = true;
            }
        }
    }
    
    public void tryJoinSkirmish() {
        // join the skirmish when in range, once
        if (!inSkirmish && board.skirmishActive && board.isPastSkirmish(position, side)) {
            if (board.skirmishType == kind) {
                board.addToSkirmish(this);
            }
        }
    }

    public void scanNeighbors() {
        // collide with living enemy units in contact
        int otherSide = board.otherSide(side);
        for (int i = 0; i < 16; ++i) {
            Unit enemy = board.sides[otherSide].unitSlots[i];
            if (!enemy.isAlive()) continue;
            if (board.isAhead(position, enemy.position, side)) {
                collide(enemy);
            }
        }
    }

    /**
     * For kind 1 only, when this move crosses the spot four pixels behind another living kind 1 unit
     * of the same side, this unit stops there. If that unit is engaged, this one takes it as a
     * target and engages too. prev being -1000 at initialization makes the first call only reset
     * state if contact never matches.
     */
    public void holdBehindAlly(int prev) {
        if (kind != 1) return;
        for (int i = 0; i < 16; ++i) {
            Unit ally = board.sides[side].unitSlots[i];
            if (ally == this) continue;
            if (!ally.isAlive()) continue;
            if (ally.kind != 1) continue;
            // spot behind the other unit
            int otherPos = ally.position;
            if (side == 0) {
                otherPos -= MathUtil.toFixed(4);
            } else {
                otherPos += MathUtil.toFixed(4);
            }
            // already past that spot before this move
            if (board.isAhead(prev, otherPos, side)) continue;
            // only when this move reaches it
            if (!board.isAhead(position, otherPos, side)) continue;
            heldBack = true;
            // hold behind it
            if (ally.phase == 0) {
                position = otherPos;
                return;
            }
            if (ally.phase == 1) {
                hasTarget = true;
                target = ally;
                position = otherPos;
                phase = 1;
                return;
            }
        }
    }

    public void collide(Unit enemy) {
        if (enemy.kind == kind) {
            if (!board.skirmishActive) {
                board.beginSkirmish(enemy, this);
            }
            return;
        }

        boolean inForest = board.isInForest(position);
        int otherSide = board.otherSide(side);
        boolean iDodge = board.hasAdvance(side, 5);
        boolean theyDodge = board.hasAdvance(otherSide, 5);
        if (canEngage(kind, enemy.kind, inForest, iDodge, theyDodge)) {
            prepare();
            enemy.attack(1, kind);
            if (kind == 0 && enemy.kind == 2 && inForest) {
                showPopup(0);
            }
            engaged = true;
        }
        
        // uses other's dodge upgrade
        if (canEngage(enemy.kind, kind, inForest, theyDodge, iDodge)) {
            enemy.prepare();
            attack(1, enemy.kind);
            if (kind == 2 && enemy.kind == 0 && inForest) {
                showPopup(0);
            }
            enemy.engaged = true;
        }

        // wall locking
        if (enemy.isWalled()) {
            position = enemy.position;
            phase = 1;
        }
    }

    //-----------------------------------------
    // Header: Static Logic
    //-----------------------------------------


    public static int getBaseRange(int side) {
        GameApp app = (GameApp) GameScreen.getInstance();
        return MathUtil.toFixed(app.battle.applyAdvance(app.rangedRange, side, 2));
    }

    public int getRange() {
        if (hasTarget)
            return MathUtil.toFixed(board.map.getWidth());
        return getBaseRange(side);
    }

    public int getX() {
        return MathUtil.toInt(position);
    }

    public boolean isAlive() {
        switch (phase) {
        case 2:
        case 3:
            return false;
        }
        return true;
    }

    public void pauseTimers() {
        attackTimer.pause();
        moveTimer.pause();
        animation.pause();
        GameApp app = (GameApp) GameScreen.getInstance();
    }

    public void resumeTimers() {
        attackTimer.resume();
        moveTimer.resume();
        animation.resume();
        GameApp app = (GameApp) GameScreen.getInstance();
    }

    //-----------------------------------------
    // Header: Drawing
    //-----------------------------------------
    
    /**
     *  draws itself at its position
     */
    public void draw(GraphicsWrapper graphics) {
        // Walls flash as they are hit
        if (isWalled()) {
            if (phase == 2) {
                // The remaining time is split into 200 ms windows; the image is skipped on every
                // other window, which makes it blink.
                int cycle = (attackTimer.getRemaining() / 200) % 2;
                if (cycle == 0) {
                    return;
                }
            }
        }
        
        GameImage img = null;

        // dying units show the hit effect
        if (phase == 2 && !isWalled()) {
            img = board.sides[0].cannon.effects[0].getFrame(0);
        } else if (pendingAction == 1) {
            img = animation.getCurrentFrame();
        } else if (phase != 1 && !heldBack) {
            if (hasTarget && target != null && target.heldBack) // use static frame
                img = owner.unitAnimations[kind].getFrame(0);
            else
                img = owner.unitAnimations[kind].getCurrentFrame();
        } else {
            img = owner.unitAnimations[kind].getFrame(0);
        }

        int x;
        // position image with middle at current
        x = getX();
        // Side 0 shifts left by the full width so that both sides' images end up centred.
        if (side == 0) {
            x -= img.getWidth(); 
        }
        int centerX = x + (img.getWidth() / 2);
        int topY = board.groundY(centerX) - img.getHeight();
        // scroll
        x -= board.cameraX;
        // align to bottom
        int y = topY + (board.app.getHeight() - board.map.getHeight()) + owner.offsetY;

        // everything flipped for player 2
        if (side == 0) {
            img.draw(graphics, x, y);
        } else {
            img.drawFlippedH(graphics, x, y);
        }
        // paint special upgrades over top of them
        if (isCommander()) {
            GameImage icon = board.sides[side].commanderIcon.getCurrentFrame();
            int x0 = x + (img.getWidth() - icon.getWidth()) / 2;
            int y0 = y - icon.getHeight() * 2;
            icon.draw(graphics, x0, y0);
        }
    }

    public int getWidth() {
        GameImage img = owner.unitAnimations[kind].getFrame(0);
        return img.getWidth();
    }

    public int getCenterX() {
        if (side == 0) {
            return getX() - (getWidth() / 2);
        } else {
            return getX() + (getWidth() / 2);
        }
    }

    public void showPopup(int which) {
        int x = getCenterX();
        board.showPopup(x, which);
    }
}
