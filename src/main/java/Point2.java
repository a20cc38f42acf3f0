/**
 * Mutable integer point. setPolar derives x and y from a radius and an angle through MathUtil's
 * cosine, sine and multiply.
 */
class Point2 {

    public int x;
    public int y;

    public Point2() {
    }

    public void copyFrom(Point2 other) {
        x = other.x;
        y = other.y;
    }

    public void set(int i, int j) {
        x = i;
        y = j;
    }

    public void setPolar(int radius, int angle) {
        int cos = MathUtil.cosine(angle);
        int sin = MathUtil.sine(angle);
        x = MathUtil.multiply(radius, cos);
        y = MathUtil.multiply(radius, sin);
    }

    public void add(Point2 other) {
        x += other.x;
        y += other.y;
    }
}
