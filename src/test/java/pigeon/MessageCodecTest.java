/*
 * Checks that MessageCodec refuses a null buffer with a NullPointerException when asked to read a
 * value of type 7.
 */
package pigeon;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MessageCodecTest {

    @Test
    public void nullBufferIsRefused() {
        assertThrows(NullPointerException.class, () -> MessageCodec.INSTANCE.readValueOfType((byte) 7, null));
    }
}
