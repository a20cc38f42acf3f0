/**
 * Fixed-point arithmetic with 16 fraction bits; angles are fixed-point radians.
 */
class MathUtil
{
    private MathUtil()
    {
    }
    public static int toFixed(int i)
    {
        return i << 16;
    }
    public static int toInt(int fixed)
    {
        return fixed >> 16;
    }
    public static int multiply(int a, int b)
    {
        // The product is formed in 64 bits before shifting back: 1.5 (98304) times 2.0 (131072)
        // gives 196608, which is 3.0.
        return (int) (((long) a * b) >> 16);
    }
    public static int divide(int a, int b)
    {
        return (int) (((long) a << 16) / b);
    }
    public static int sqrt(int fixed)
    {
        // The extra shift makes the integer root a 16.16 value, and the loops correct any rounding
        // in Math.sqrt: 4.0 gives 131072, which is 2.0.
        long square = (long) fixed << 16;
        long root = (long) Math.sqrt((double) square);
        while (root * root > square)
        {
            root--;
        }
        while ((root + 1) * (root + 1) <= square)
        {
            root++;
        }
        return (int) root;
    }
    public static int sine(int angle)
    {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }
    public static int cosine(int angle)
    {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }
    public static int toAngle(int degrees)
    {
        // For example, 90 degrees gives about 102943, which is pi / 2 in 16.16.
        return (int) (degrees * Math.PI / 180.0 * 65536.0);
    }
}
