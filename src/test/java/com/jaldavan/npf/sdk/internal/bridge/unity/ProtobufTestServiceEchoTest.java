/*
 * Checks that the echo commands taking two, three and four protobuf payloads hand each payload
 * back to Unity in its own position, nulls included, and that a payload that fails to parse stops
 * the command before anything is sent. Each echo is run through execute(), and received() then
 * reads the newest UnityPlayer log line, which carries the callback id and a messages array of
 * Base64 strings, and turns each string back into its ProfanityWord text.
 */
package com.jaldavan.npf.sdk.internal.bridge.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtobufTestServiceEchoTest {
    /**
     * Serializes a ProfanityWord that holds only w, which is the payload form the echo commands
     * take.
     */
    private static byte[] word(String w) {
        return ProfanityWord.newBuilder().setWord(w).build().toByteArray();
    }

    /** The messages Unity received for the callback, decoded; a null slot stays null. */
    private static String[] received(String callbackId) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The split makes at most three tab-separated pieces, so a tab inside the JSON in the
        // third piece stays part of it. Only the last log entry is read, so each check must come
        // straight after its own execute call.
        String[] parts = logs.get(logs.size() - 1).msg.split("\t", 3);
        JSONObject command = new JSONObject(parts[2]);
        assertEquals(callbackId, command.getString("callbackId"));
        JSONArray messages = command.getJSONArray("messages");
        String[] words = new String[messages.length()];
        for (int i = 0; i < words.length; i++) {
            // A JSON null is kept as null rather than decoded, so the position of an absent
            // payload survives. Every other entry is decoded from Base64 and parsed back into its
            // word.
            words[i] = messages.isNull(i) ? null
                    : ProfanityWord.parseFrom(Base64.decode(messages.getString(i), Base64.NO_WRAP)).getWord();
        }
        return words;
    }

    @Test
    public void echoesKeepEachMessageInItsSlot() throws Exception {
        // The null sits last, then first, then third, so an echo that shifted or dropped nulls
        // would fail one of the three checks.
        new ProtobufTestServiceEcho2("c2", word("a"), null).execute();
        assertEquals(Arrays.asList("a", null), Arrays.asList(received("c2")));

        new ProtobufTestServiceEcho3("c3", null, word("b"), word("c")).execute();
        assertEquals(Arrays.asList(null, "b", "c"), Arrays.asList(received("c3")));

        new ProtobufTestServiceEcho4("c4", word("d"), word("e"), null, word("f")).execute();
        assertEquals(Arrays.asList("d", "e", null, "f"), Arrays.asList(received("c4")));
    }

    @Test
    public void malformedPayloadThrowsAndSendsNothing() {
        try {
            // The third payload does not parse as a ProfanityWord, so execute must throw
            // InvalidProtocolBufferException. fail() is reached only if it does not throw.
            new ProtobufTestServiceEcho2("bad", word("a"), new byte[] {0x0A, 0x05, 'x'}).execute();
            fail();
        } catch (InvalidProtocolBufferException expected) {
            // An empty UnityPlayer log means nothing reached Unity, not even the valid first
            // payload.
            assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        }
    }
}
