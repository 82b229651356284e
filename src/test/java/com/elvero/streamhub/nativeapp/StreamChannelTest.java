/*
 * Checks how StreamChannel.fromResponse maps a channels JSON array into StreamChannel and
 * Destination objects. It covers a full server answer with snake_case keys, the shorter offline
 * snapshot where missing keys must fall back to zero, false or empty string, and a null or empty
 * response. No server or activity is involved; Robolectric only provides the org.json classes.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamChannelTest {
    @Test public void parsesAFullServerAnswer() throws Exception {
        // The bytes_received value of 5000000000 is larger than Integer.MAX_VALUE, so
        // bytesReceived must be parsed as a long or the asserted value would overflow.
        List<StreamChannel> channels = StreamChannel.fromResponse(new JSONObject("{\"channels\":[{\"id\":2,\"name\":\"News\",\"live\":true,"
                + "\"readers\":4,\"bytes_received\":5000000000,\"relay_count\":1,\"relay_requested\":true,\"relay_all_requested\":true,"
                + "\"links\":{\"hls_url\":\"https://h/x.m3u8\"},\"destinations\":[{\"id\":7,\"name\":\"YT\",\"platform\":\"YouTube\","
                + "\"url\":\"rtmp://a/live2\",\"status\":\"running\",\"error\":\"slow\",\"broadcast_status\":\"live\",\"enabled\":true,"
                + "\"has_key\":true,\"stream_requested\":true}]}]}"));
        StreamChannel channel = channels.get(0);
        assertEquals(2, channel.id);
        assertEquals("News", channel.name);
        assertTrue(channel.live && channel.relayRequested && channel.relayAllRequested);
        assertEquals(4, channel.readers);
        assertEquals(5000000000L, channel.bytesReceived);
        assertEquals(1, channel.relayCount);
        // links stays a JSONObject, so callers read single URLs with optString.
        assertEquals("https://h/x.m3u8", channel.links.optString("hls_url"));
        StreamChannel.Destination destination = channel.destinations.get(0);
        assertEquals(7, destination.id);
        // Joins the six string fields with "|" so one assertion shows every mismatched field at
        // once.
        assertEquals("YT|YouTube|rtmp://a/live2|running|slow|live", String.join("|", destination.name, destination.platform,
                destination.url, destination.status, destination.error, destination.broadcastStatus));
        assertTrue(destination.enabled && destination.hasKey && destination.streamRequested);
    }

    // The compact snapshot that saveOfflineSnapshotQuietly writes carries no links, readers, bytes or keys.
    @Test public void readsBackTheOfflineSnapshotWithDefaults() throws Exception {
        List<StreamChannel> channels = StreamChannel.fromResponse(new JSONObject("{\"channels\":[{\"id\":1,\"name\":\"Main\",\"live\":true,"
                + "\"relay_count\":2,\"relay_requested\":true,\"destinations\":[{\"id\":3,\"name\":\"FB\",\"platform\":\"Facebook\","
                + "\"status\":\"idle\",\"broadcast_status\":\"\",\"enabled\":false}]}]}"));
        StreamChannel channel = channels.get(0);
        assertEquals("Main", channel.name);
        assertEquals(2, channel.relayCount);
        assertEquals(0, channel.readers);
        assertFalse(channel.relayAllRequested);
        // links must be a non-null object even when the key is missing; otherwise this optString
        // call would throw instead of giving the empty default.
        assertEquals("", channel.links.optString("snapshot_url", ""));
        StreamChannel.Destination destination = channel.destinations.get(0);
        assertEquals("FB", destination.name);
        // Missing url and error must both become empty strings. If either were null, the
        // concatenation would contain "null" and the check would fail.
        assertEquals("", destination.url + destination.error);
        assertFalse(destination.enabled || destination.hasKey || destination.streamRequested);
    }

    @Test public void aMissingListGivesAnEmptyMutableList() throws Exception {
        // With a null response the result must still be a mutable list; clear() would throw
        // UnsupportedOperationException on an immutable empty list.
        List<StreamChannel> none = StreamChannel.fromResponse(null);
        none.clear();
        assertTrue(StreamChannel.fromResponse(new JSONObject()).isEmpty());
    }
}
