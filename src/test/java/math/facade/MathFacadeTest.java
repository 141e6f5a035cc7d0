package math.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathFacadeTest {
    @Test
    public void comparesClampsAndMakesRanges() {
        assertEquals(3, MathFacade.min(3, 8));
        assertEquals(8L, MathFacade.max(3L, 8L));
        assertEquals(10, MathFacade.clamp(15, 0, 10));
        assertEquals(0L, MathFacade.clamp(-4L, 0L, 10L));
        assertTrue(MathFacade.intRange(0, 3).contains(2));
        assertFalse(MathFacade.intRange(0, 3).contains(3));
        assertTrue(MathFacade.floatRange(0, 1).contains(1f));
    }
}
