package app.longmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** put returns a new map with the keys kept in order; get finds each key by binary search. */
public class LongObjectMapTest {

    @Test
    public void putKeepsKeysSortedAndGetFindsThem() {
        LongObjectMap map = EmptyLongObjectMapKt.getEmpty().put(30, "c").put(10, "a").put(20, "b");

        assertEquals(10L, map.getKeys()[0]);
        assertEquals(20L, map.getKeys()[1]);
        assertEquals("b", map.get(20));
        assertEquals("c", map.get(30));
        assertNull(map.get(15));
        assertNull(EmptyLongObjectMapKt.getEmpty().get(10));
    }
}
