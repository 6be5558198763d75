import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void productsAndRatiosUseTwelveFractionBits() {
        // PuzzleGame's wobble: amplitude times a cosine of 1.0 stays the amplitude
        assertEquals(3 << 12, FixedMath.fixedMul(3 << 12, 4096));
        assertEquals(-2048, FixedMath.fixedMul(-4096, 2048));
        // a direction vector divided by its length
        assertEquals(2048, FixedMath.fixedDiv(3 << 12, 6 << 12));
        // PuzzleGame's offsets: 25 of 100 is a quarter
        assertEquals(1024, FixedMath.fixedRatio(25, 100));
        assertEquals(4096 / 6, FixedMath.fixedRatio(1, 6));
    }

    @Test
    public void productsDoNotOverflowIntBeforeTheShift() {
        assertEquals(100 << 12, FixedMath.fixedMul(100 << 12, 1 << 12));
        assertEquals(500 << 12, FixedMath.fixedMul(1000 << 12, 2048));
    }
}
