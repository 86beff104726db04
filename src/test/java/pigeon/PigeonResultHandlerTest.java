/*
 * Checks how PigeonResultHandler turns an outcome into the single reply it sends, for each case
 * index it is built with. A success is sent wrapped in a one-element list, except that cases 1 to
 * 3 drop the value. A failure is sent as a three-element list. For the error type its case knows,
 * that list is the error's code, message and details. For any other throwable, it is the class
 * name, the toString and a string holding the cause and the stack trace.
 */
package pigeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bridge.BridgeError;
import kotlin.Result.Failure;
import core.Outcome;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pluginapi.PluginInfo;
import pluginapi.PluginStatus;

@RunWith(RobolectricTestRunner.class)
public class PigeonResultHandlerTest {

    /** The one reply a handler of this case sends for an outcome holding value. */
    private static Object reply(int caseIndex, Object value) {
        List<Object> sent = new ArrayList<>();
        // An outcome holding a kotlin.Result.Failure is handled as a failure; any other value is
        // handled as a success.
        new PigeonResultHandler(sent::add, caseIndex).invoke(new Outcome(value));
        // Each invocation must send exactly one reply.
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    @Test
    public void successValueIsSentAsItsCaseExpectsIt() {
        Object command = new CommandResult();
        List<String> list = Arrays.asList("a", "b");
        Object[] typed = {new PluginInfo(), new PluginStatus(), new StatusResult(), new TrafficResult(),
            new ConfigResult(), new NodeListResult(), new RulesResult()};
        // {case, value held by the outcome, value sent}
        Object[][] cases = {
            {0, "id", "id"}, {1, "dropped", null}, {2, "dropped", null}, {3, "dropped", null}, {4, list, list},
            {5, typed[0], typed[0]}, {6, typed[1], typed[1]}, {7, command, command}, {8, typed[2], typed[2]},
            {9, command, command}, {10, command, command}, {11, typed[3], typed[3]}, {12, command, command},
            {13, typed[4], typed[4]}, {14, typed[5], typed[5]}, {15, typed[6], typed[6]}, {16, command, command},
            {17, true, true}, {18, "text", "text"}, {-1, null, null},
        };
        // Case -1 with a null value still sends a one-element list, holding null.
        for (Object[] c : cases) {
            assertEquals("case " + c[0], Collections.singletonList(c[2]), reply((Integer) c[0], c[1]));
        }
    }

    @Test
    public void failureIsSentAsThreeElementsKeepingTheErrorTypeOfItsCase() {
        IllegalStateException plain = new IllegalStateException("boom", new RuntimeException("root"));
        // A plain exception goes out as its simple class name, its toString, then its cause and
        // stack trace in one string.
        List<?> generic = (List<?>) reply(0, new Failure(plain));
        assertEquals(3, generic.size());
        assertEquals("IllegalStateException", generic.get(0));
        assertEquals("java.lang.IllegalStateException: boom", generic.get(1));
        assertTrue((String) generic.get(2), ((String) generic.get(2)).startsWith(
                "Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalStateException: boom\n"));

        PigeonError pigeon = new PigeonError("p-code", "p-message", 42);
        BridgeError bridge = new BridgeError("b-code", "b-message", null);
        // PigeonError keeps its own code, message and details in cases 7 and 16, and BridgeError
        // does the same in cases 17 and 30.
        assertEquals(Arrays.asList("p-code", "p-message", 42), reply(7, new Failure(pigeon)));
        assertEquals(Arrays.asList("p-code", "p-message", 42), reply(16, new Failure(pigeon)));
        assertEquals(Arrays.asList("b-code", "b-message", null), reply(17, new Failure(bridge)));
        assertEquals(Arrays.asList("b-code", "b-message", null), reply(30, new Failure(bridge)));
        // Outside its cases each error type goes out like any other throwable.
        assertEquals("PigeonError", ((List<?>) reply(6, new Failure(pigeon))).get(0));
        assertEquals("PigeonError", ((List<?>) reply(17, new Failure(pigeon))).get(0));
        assertEquals("BridgeError", ((List<?>) reply(16, new Failure(bridge))).get(0));
    }
}
