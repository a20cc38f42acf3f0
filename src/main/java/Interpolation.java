/**
 * Static helpers that add to a the value b scaled by t against MathUtil.toFixed(1000). lerpPoint
 * applies this to each axis.
 */
class Interpolation {

    private Interpolation() {
    }

    public static int lerp(int a, int b, int t) {
        return a + MathUtil.divide(MathUtil.multiply(b, t), MathUtil.toFixed(1000));
    }

    public static void lerpPoint(Point2 a, Point2 b, int t, Point2 out) {
        out.x = lerp(a.x, b.x, t);
        out.y = lerp(a.y, b.y, t);
    }
}
