/*
 * Exercises the round-robin pick of AddressConnectionRegistry.NettyHttp2ConnectionGroup, whose
 * constructor takes a capacity. pick(true) returns empty while the group holds fewer connections
 * than that capacity. pick(false) returns a connection whenever any exist. At capacity, successive
 * picks cycle through the connections in insertion order. The cycle keeps working after add and
 * remove, and after the internal cursor passes Integer.MAX_VALUE.
 */
package org.apache.kafka.common.network.netty;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class NettyHttp2ConnectionGroupTest {

    @Test
    void testPickEmpty() {
        // With capacity 1 and no connections, size 0 is below capacity, so pick(true) is empty.
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(1);
        Assertions.assertTrue(g.pick(true).isEmpty());
        Assertions.assertTrue(g.isEmpty());
        Assertions.assertEquals(0, g.size());
    }

    @Test
    void pickReturnsEmptyBelowCapacityWhenReturnEmptyIfUnderCapacityIsTrue() {
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(2);
        NettyHttp2Connection c1 = mockConn();
        NettyHttp2Connection c2 = mockConn();
        Assertions.assertTrue(g.add(c1));
        Assertions.assertEquals(1, g.size());
        // One connection out of a capacity of two is still below capacity, so pick(true) is empty
        // even though a connection exists.
        Assertions.assertTrue(g.pick(true).isEmpty());
        Assertions.assertTrue(g.add(c2));
        Assertions.assertEquals(2, g.size());

        NettyHttp2Connection first = g.pick(true).orElse(null);
        NettyHttp2Connection second = g.pick(true).orElse(null);

        Assertions.assertNotNull(first);
        Assertions.assertNotNull(second);
        // The starting connection is not fixed here, but two consecutive picks must return both
        // connections, one each.
        Assertions.assertTrue((first == c1 && second == c2) || (first == c2 && second == c1));
    }

    @Test
    void pickReturnsConnectionBelowCapacityWhenReturnEmptyIfUnderCapacityIsFalse() {
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(3);
        NettyHttp2Connection c1 = mockConn();
        NettyHttp2Connection c2 = mockConn();

        g.add(c1);
        g.add(c2);

        Set<NettyHttp2Connection> seen = new HashSet<>();

        // With capacity 3 and only two connections, pick(false) still returns a result. Three
        // picks over two connections must cover both of them.
        seen.add(g.pick(false).orElse(null));
        seen.add(g.pick(false).orElse(null));
        seen.add(g.pick(false).orElse(null));

        Assertions.assertTrue(seen.contains(c1));
        Assertions.assertTrue(seen.contains(c2));
    }

    @Test
    void removeReducesSizeBelowCapacityWhenReturnEmptyIfUnderCapacityIsTrue() {
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(3);
        NettyHttp2Connection c1 = mockConn();
        NettyHttp2Connection c2 = mockConn();
        NettyHttp2Connection c3 = mockConn();

        g.add(c1);
        g.add(c2);
        g.add(c3);

        // Three connections against a capacity of 3 reach capacity, so pick(true) returns a
        // connection.
        Assertions.assertTrue(g.pick(true).isPresent()); // at capacity

        Assertions.assertTrue(g.remove(c2));
        Assertions.assertFalse(g.contains(c2));
        Assertions.assertEquals(2, g.size());
        // Removing c2 leaves 2 of 3, which drops the group below capacity and empties pick(true)
        // again.
        Assertions.assertTrue(g.pick(true).isEmpty()); // below capacity

        Assertions.assertTrue(g.add(c2)); // restore to capacity

        Set<NettyHttp2Connection> seen = new HashSet<>();
        seen.add(g.pick(true).orElse(null));
        seen.add(g.pick(true).orElse(null));
        seen.add(g.pick(true).orElse(null));

        // After c2 is re-added, three consecutive picks return three distinct connections, so
        // every member is visited once per cycle.
        Assertions.assertEquals(3, seen.size());
        Assertions.assertTrue(seen.contains(c1));
        Assertions.assertTrue(seen.contains(c3));
        Assertions.assertTrue(seen.contains(c2));

        Assertions.assertTrue(g.remove(c1));
        Assertions.assertTrue(g.remove(c3));
        Assertions.assertTrue(g.remove(c2));
        Assertions.assertTrue(g.isEmpty());
        // Removing a connection that is no longer in the group returns false instead of throwing.
        Assertions.assertFalse(g.remove(c3));
    }

    @Test
    void pickReturnsConnectionsInRoundRobinOrderAtCapacity() {
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(3);
        NettyHttp2Connection c1 = mockConn();
        NettyHttp2Connection c2 = mockConn();
        NettyHttp2Connection c3 = mockConn();

        g.add(c1);
        g.add(c2);
        g.add(c3);

        // The expected order follows the order of add and repeats after three picks.
        NettyHttp2Connection[] expected = {c1, c2, c3, c1, c2, c3};
        for (int i = 0; i < expected.length; i++) {
            Assertions.assertSame(expected[i], g.pick(true).orElse(null), "Mismatch at iteration " + i);
        }
    }

    @Test
    void cursorWrapsAroundCorrectlyAtIntegerMaxValue() throws Exception {
        AddressConnectionRegistry.NettyHttp2ConnectionGroup g = new AddressConnectionRegistry.NettyHttp2ConnectionGroup(2);
        NettyHttp2Connection c1 = mockConn();
        NettyHttp2Connection c2 = mockConn();

        g.add(c1);
        g.add(c2);

        // Force cursor to near integer max so next increments overflow
        Field f = AddressConnectionRegistry.NettyHttp2ConnectionGroup.class.getDeclaredField("cursor");
        f.setAccessible(true);
        AtomicInteger cursorField = (AtomicInteger) f.get(g);
        // Starting two below the overflow point makes the third pick use a cursor that has wrapped
        // past Integer.MAX_VALUE. The expected c1, c2, c1 requires the index to keep alternating
        // across that wrap.
        cursorField.set(Integer.MAX_VALUE - 1);

        // The three picks wrap past Integer.MAX_VALUE and should still yield c1, c2, c1
        Assertions.assertSame(c1, g.pick(true).orElse(null));
        Assertions.assertSame(c2, g.pick(true).orElse(null));
        Assertions.assertSame(c1, g.pick(true).orElse(null));
    }

    /**
     * Plain mocks are enough because the assertions compare only object identity.
     */
    private NettyHttp2Connection mockConn() {
        return Mockito.mock(NettyHttp2Connection.class);
    }
}
