package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class MessageCodecTest {

    private static final MessageCodec codec = MessageCodec.INSTANCE;

    @Test
    public void encodesTheStandardFormAndDecodesItBack() {
        ByteBuffer encoded = codec.encodeMessage(Arrays.asList(1, "a", 0.5));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.duplicate().get(bytes);
        // list of 3: int 1, string "a", double 0.5 aligned to 8 bytes
        assertArrayEquals(new byte[] {12, 3, 3, 1, 0, 0, 0, 7, 1, 'a', 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xe0, 0x3f}, bytes);
        assertEquals(Arrays.asList(1, "a", 0.5), codec.decodeMessage(encoded));

        Map<Object, Object> map = new HashMap<>();
        char[] longText = new char[300];
        Arrays.fill(longText, 'x');
        map.put("values", Arrays.asList(null, true, false, 1L << 40, new BigInteger("123456789abcdef0123456789", 16), new String(longText)));
        map.put(7, Collections.singletonMap("nested", Collections.emptyList()));
        assertEquals(map, codec.decodeMessage(codec.encodeMessage(map)));
        List<?> arrays = (List<?>) codec.decodeMessage(codec.encodeMessage(Arrays.asList(new byte[] {1, 2}, new int[] {3}, new long[] {4}, new double[] {5}, new float[] {6})));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) arrays.get(0));
        assertArrayEquals(new int[] {3}, (int[]) arrays.get(1));
        assertArrayEquals(new long[] {4}, (long[]) arrays.get(2));
        assertArrayEquals(new double[] {5}, (double[]) arrays.get(3), 0);
        assertArrayEquals(new float[] {6}, (float[]) arrays.get(4), 0);
    }

    @Test
    public void nullBufferIsRefused() {
        assertThrows(NullPointerException.class, () -> codec.readValueOfType((byte) 7, null));
    }
}
