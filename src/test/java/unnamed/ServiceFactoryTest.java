package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import extension.ExtensionCodec;
import org.junit.Test;

public class ServiceFactoryTest {

    private static Object make(int index) {
        return new ServiceFactory(index).invoke();
    }

    @Test
    public void codecsOfTheSameKindAreEqual() {
        assertSame(MessageCodec.INSTANCE, make(0));
        assertEquals(make(7), make(8));
        assertEquals(make(9), make(10));
        assertNotEquals(make(7), make(9));
        assertTrue(make(11) instanceof ExtensionCodec);
        assertNotEquals(make(12), make(13));
        assertEquals(make(13), make(-1));
    }
}
