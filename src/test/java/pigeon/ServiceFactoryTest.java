/*
 * Checks which codec ServiceFactory(index).invoke() returns: the shared MessageCodec instance for
 * index 0, an ExtensionCodec for 11, and for the others a PluginCodec whose kind depends on the
 * index.
 */
package pigeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import extension.ExtensionCodec;
import org.junit.Test;
import pluginapi.PluginCodec;

public class ServiceFactoryTest {

    private static Object make(int index) {
        return new ServiceFactory(index).invoke();
    }

    @Test
    public void eachIndexGetsItsCodec() {
        assertSame(MessageCodec.INSTANCE, make(0));
        assertTrue(make(11) instanceof ExtensionCodec);
        // indices 7 to 13 (11 aside) and -1: the plugin codec kind each one builds
        int[] indices = {7, 8, 9, 10, 12, 13, -1};
        int[] kinds = {0, 0, 1, 1, 2, 3, 3};
        for (int i = 0; i < indices.length; i++) {
            assertEquals(kinds[i], ((PluginCodec) make(indices[i])).kind);
        }
    }
}
