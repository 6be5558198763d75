/**
 * Fixed-point helpers with 12 fraction bits (4096 is 1.0), computed in long; e.g. fixedMul(8192,
 * 6144) is 12288, and fixedRatio equals fixedDiv.
 */
public final class FixedMath
{
    public static final int fixedDiv(int n, int d)
    {
        return (int) ((((long) n) << 12) / d);
    }

    public static final int fixedMul(int n, int d)
    {
        return (int) ((((long) n) * d) >> 12);
    }

    public static final int fixedRatio(int n, int d)
    {
        return fixedDiv(n, d);
    }
}
