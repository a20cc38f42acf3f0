/**
 * One side's cannon. A shot flies on a parabola from the cannon position; its range is power
 * squared times sin(2 * angle) over the power scale, so the maximum power reaches the whole map at
 * 45 degrees. On landing it hits the other side's units under the impact image and leaves a
 * burning range there.
 */
class ShotController
{
    // Flight speed in pixels per second for each unit of power
    static final int SPEED = 5;
    BattleScreen level;
    int side;
    boolean active;
    boolean firing;
    Point2 shot = new Point2();
    Point2 launch = new Point2();
    Point2 velocity = new Point2();
    int gravity;
    PausableTimer flightTimer = new PausableTimer();
    PausableTimer impactTimer = new PausableTimer();
    Animation[] effects = new Animation[1];
    GameImage shotImage;
    public ShotController()
    {
        effects[0] = new Animation();
    }
    public void init(BattleScreen level, int side)
    {
        this.level = level;
        this.side = side;
        firing = false;
        active = false;
    }
    public void loadAssets(Layout atlas, ImageLoader loader)
    {
        shotImage = atlas.getSpriteByName("shot");
        effects[0].reset(300);
        effects[0].addFrame(atlas.getSpriteByName("hit"));
    }
    public void resetEffects()
    {
        effects[0].resetDefault();
        shotImage = null;
    }
    /**
     * Fires at angleDegrees above the horizontal toward the enemy with the given power.
     */
    public void fire(int angleDegrees, int power)
    {
        // Power becomes speed through SPEED; with the gravity set in launch the range is (power *
        // SPEED)² / (powerScale * SPEED²) = power² / powerScale at 45 degrees.
        launch(angleDegrees, MathUtil.toFixed(power * SPEED));
    }
    /**
     * Fires at 45 degrees with the power that lands the shot dist pixels away.
     */
    public void fireAtDistance(int dist)
    {
        // At 45 degrees sin(2a) is 1, so the range is v² / g = dist * powerScale * SPEED² /
        // (powerScale * SPEED²) = dist.
        launch(45, MathUtil.sqrt(MathUtil.toFixed(dist * level.app.powerScale)) * SPEED);
    }
    private void launch(int angleDegrees, int speed)
    {
        // Gravity grows with SPEED², so SPEED changes the flight time but not the range.
        gravity = MathUtil.toFixed(level.app.powerScale * SPEED * SPEED);
        launch.copyFrom(level.sides[side].cannonPos);
        shot.copyFrom(launch);
        // Screen y grows downward, so the negated angle makes vy negative (upward) and the
        // positive gravity pulls the shot down.
        velocity.setPolar(speed, MathUtil.toAngle(-angleDegrees));
        // Side 1 shoots leftward, toward side 0.
        if (side == 1)
        {
            velocity.x = -velocity.x;
        }
        // Time to come back to the launch height: 2 * vy / g seconds
        int seconds = MathUtil.divide(-2 * velocity.y, gravity);
        // The timer needs whole milliseconds, so the flight time is rounded here.
        flightTimer.start(MathUtil.toInt(seconds * 1000));
        firing = true;
    }
    public void update()
    {
        if (!firing)
        {
            return;
        }
        // Elapsed seconds in fixed point.
        int t = MathUtil.divide(MathUtil.toFixed(flightTimer.getElapsed()), MathUtil.toFixed(1000));
        if (flightTimer.isExpired())
        {
            // Once the timer has expired, the exact flight time replaces the rounded millisecond
            // one, so the landing point is the computed range at launch height.
            t = MathUtil.divide(-2 * velocity.y, gravity);
        }
        shot.x = launch.x + MathUtil.multiply(velocity.x, t);
        // y = y0 + vy * t + g * t² / 2.
        shot.y = launch.y + MathUtil.multiply(velocity.y, t) + MathUtil.multiply(gravity, MathUtil.multiply(t, t)) / 2;
        if (flightTimer.isExpired())
        {
            // Landing clears firing, so it happens once per shot.
            land(MathUtil.toInt(shot.x));
        }
    }
    private void land(int x)
    {
        firing = false;
        active = true;
        // The impact image shows for one frame delay of the effect, 300 ms as loaded.
        impactTimer.start(effects[0].frameDelay);
        int width = effects[0].getFrame(0).getWidth();
        // The impact zone is one image width centred on x; a unit is hit when its centre lies in
        // the zone, edges included.
        int start = x - width / 2;
        UnitManager target = level.sides[level.otherSide(side)];
        // Every one of the 16 slots must hold a unit object, alive or not.
        for (int i = 0; i < 16; i++)
        {
            Unit unit = target.unitSlots[i];
            if (unit.isAlive())
            {
                int unitX = unit.getCenterX();
                if (unitX >= start && unitX <= start + width)
                {
                    unit.attack(1, -1);
                }
            }
        }
        // The burning range goes to the firing side's own manager, over the same zone.
        level.sides[side].setRange(start, width);
    }
    public void draw(GraphicsWrapper g, int dx, int dy)
    {
        // shotImage is cleared by resetEffects, so loadAssets must run again before another shot
        // is drawn.
        if (firing)
        {
            shotImage.draw(g, MathUtil.toInt(shot.x) + dx - shotImage.getWidth() / 2, MathUtil.toInt(shot.y) + dy - shotImage.getHeight() / 2);
        }
        else if (active)
        {
            // The impact ends on the first draw after expiry; update never clears active.
            if (impactTimer.isExpired())
            {
                active = false;
                return;
            }
            GameImage hit = effects[0].getFrame(0);
            int x = MathUtil.toInt(shot.x);
            // The impact image stands on the ground at x, with its bottom edge at groundY,
            // whatever height the shot ended at.
            hit.draw(g, x + dx - hit.getWidth() / 2, level.groundY(x) + dy - hit.getHeight());
        }
    }
    /**
     * Both timers stop, so the flight and the impact skip the paused time.
     */
    public void pause()
    {
        flightTimer.pause();
        impactTimer.pause();
    }
    public void resume()
    {
        flightTimer.resume();
        impactTimer.resume();
    }
}
