/*
 * Checks that OaidApiSetup.setUp registers a handler on the getOAID channel that asks the api for
 * the value and replies with it encoded as a one-element list. It also checks that calling setUp
 * again with null removes the handler.
 */
package pigeon;

import static org.junit.Assert.assertEquals;

import core.Outcome;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import messaging.MessageSender;
import org.junit.Test;

public class OaidApiSetupTest {

    @Test
    public void getOaidChannelAnswersWithTheApiResultUntilCleared() {
        MessageSender messenger = new MessageSender();
        String channel = "dev.flutter.pigeon.flutter_android_oaid_plugin.OAIDApi.getOAID";
        List<Object> replies = new ArrayList<>();
        OaidApiSetup.setUp(OaidApiSetup.INSTANCE, messenger, callback -> callback.invoke(new Outcome("oaid-42")));
        messenger.send(channel, null, reply -> replies.add(MessageCodec.INSTANCE.decodeMessage(reply)));
        OaidApiSetup.setUp(OaidApiSetup.INSTANCE, messenger, null);
        // With no handler left, the messenger replies null, which is recorded without decoding.
        messenger.send(channel, null, replies::add);
        assertEquals(Arrays.asList(Collections.singletonList("oaid-42"), null), replies);
    }
}
