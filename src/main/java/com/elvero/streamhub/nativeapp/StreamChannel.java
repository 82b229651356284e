/*
 * Turns the server's channel-list JSON into plain objects. fromResponse builds one StreamChannel
 * for each object in the "channels" array, and each channel builds one Destination for each object
 * in its own "destinations" array. Missing fields fall back to defaults instead of throwing: -1
 * for ids, empty strings, false and zero.
 */
package com.elvero.streamhub.nativeapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// One channel as the server's /api/channels answer and the offline snapshot describe it.
final class StreamChannel {
    final int id;
    final String name;
    final boolean live;
    final int readers;
    final long bytesReceived;
    final int relayCount;
    final boolean relayRequested;
    final boolean relayAllRequested;
    final JSONObject links;
    final List<Destination> destinations = new ArrayList<>();

    private StreamChannel(JSONObject item) {
        id = item.optInt("id", -1);
        name = item.optString("name", "");
        live = item.optBoolean("live", false);
        readers = item.optInt("readers", 0);
        bytesReceived = item.optLong("bytes_received", 0L);
        relayCount = item.optInt("relay_count", 0);
        relayRequested = item.optBoolean("relay_requested", false);
        relayAllRequested = item.optBoolean("relay_all_requested", false);
        // links is never null. An absent or non-object value becomes an empty JSONObject, so
        // callers can read from it directly.
        links = item.optJSONObject("links") == null ? new JSONObject() : item.optJSONObject("links");
        JSONArray list = item.optJSONArray("destinations");
        // Entries that are not objects are skipped, so the list can be shorter than the JSON
        // array.
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject destination = list.optJSONObject(i);
            if (destination != null) destinations.add(new Destination(destination));
        }
    }

    static List<StreamChannel> fromResponse(JSONObject response) {
        List<StreamChannel> channels = new ArrayList<>();
        // A null response, or one with no "channels" array, gives an empty list.
        JSONArray list = response == null ? null : response.optJSONArray("channels");
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) channels.add(new StreamChannel(item));
        }
        return channels;
    }

    static final class Destination {
        final int id;
        final String name;
        final String platform;
        final String url;
        final String status;
        final String error;
        final String broadcastStatus;
        final boolean enabled;
        /**
         * No key value is read from the JSON; this flag only tells whether one is stored.
         */
        final boolean hasKey;
        final boolean streamRequested;

        private Destination(JSONObject item) {
            id = item.optInt("id", -1);
            name = item.optString("name", "");
            platform = item.optString("platform", "");
            url = item.optString("url", "");
            status = item.optString("status", "");
            error = item.optString("error", "");
            broadcastStatus = item.optString("broadcast_status", "");
            enabled = item.optBoolean("enabled", false);
            hasKey = item.optBoolean("has_key", false);
            streamRequested = item.optBoolean("stream_requested", false);
        }
    }
}
