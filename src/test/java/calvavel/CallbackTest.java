/*
 * Checks that run on a calvavel Callback reaches the managed peer that TypeManager.activator
 * supplies. The test verifies that the four arguments arrive unchanged and in order, and that the
 * peer's return value comes back to the caller.
 */
package calvavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackTest {

    /** The managed peer: keeps what it was called with. */
    public static final class Peer {
        /**
         * Holds the arguments in call order: id, type, data, size.
         */
        final List<Object> arguments = new ArrayList<>();

        public int run(byte[] id, int type, byte[] data, int size) {
            arguments.add(id);
            arguments.add(type);
            arguments.add(data);
            arguments.add(size);
            return 42;
        }
    }

    @Test
    public void runReachesTheManagedPeer() {
        Peer peer = new Peer();
        // The activator is a static hook, and it hands back this same Peer whatever type name or
        // arguments it is given.
        TypeManager.activator = (type, args) -> peer;
        byte[] id = {1, 2};
        byte[] data = "{\"overall\":90}".getBytes();
        // 42 can only come from Peer.run, so a match shows the call went through to the peer.
        assertEquals(42, new Callback().run(id, 3, data, data.length));
        assertEquals(4, peer.arguments.size());
        assertArrayEquals(id, (byte[]) peer.arguments.get(0));
        // The int 3 is boxed to an Integer when stored, so it compares equal to the boxed expected
        // 3.
        assertEquals(3, peer.arguments.get(1));
        assertArrayEquals(data, (byte[]) peer.arguments.get(2));
        assertEquals(data.length, peer.arguments.get(3));
    }
}
