/*
 * Exercises ApiClient against a StreamHubStandIn server started for each test instance and stopped
 * after each test. The tests check four behaviours. Error replies become ApiException with the
 * HTTP code and the server's own message. A refused connection surfaces as ConnectException. The
 * session token is sent until logout. WHEP requests return the code, an absolute session URL, the
 * content type and an SDP body.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvero.streamhub.standin.StreamHubStandIn;
import java.net.ConnectException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * JUnit builds a new instance per test, so this initializer gives each test a fresh server.
     */
    private final StreamHubStandIn server = StreamHubStandIn.start();

    /**
     * Declared because the field initializer calls a method that can throw a checked exception.
     */
    public ApiClientTest() throws Exception {}

    @After public void stop() { server.stop(); }

    /**
     * Logs in as the first account in ACCOUNTS and installs the returned token, the order every
     * authenticated request here relies on.
     */
    private ApiClient signedIn() throws Exception {
        ApiClient client = new ApiClient(server.url() + "/", "admin", StreamHubStandIn.ACCOUNTS[0][1]);
        JSONObject login = new JSONObject().put("username", "admin").put("password", StreamHubStandIn.ACCOUNTS[0][1]);
        // optString yields an empty string if the reply lacks a token, so a failed login shows up
        // in the calls that follow.
        client.setSessionToken(client.request("POST", "/api/auth/login", login).optString("session_token"));
        return client;
    }

    @Test public void errorAnswersBecomeApiExceptionsWithTheServersText() {
        ApiClient client = new ApiClient(server.url(), "admin", "wrong");
        ApiClient.ApiException error = assertThrows(ApiClient.ApiException.class, () ->
                client.request("POST", "/api/auth/login", new JSONObject().put("username", "admin").put("password", "wrong")));
        assertEquals(401, error.code);
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة.", error.getMessage());
    }

    @Test public void aRefusedConnectionPassesThroughUnwrapped() {
        // Stopping the server first leaves its port refusing connections.
        server.stop();
        assertThrows(ConnectException.class, () -> new ApiClient(server.url(), "admin", "x").request("GET", "/api/me", null));
    }

    @Test public void sendsTheSessionTokenUntilLoggedOut() throws Exception {
        ApiClient client = signedIn();
        assertEquals("admin", client.request("GET", "/api/me", null).getJSONObject("user").getString("username"));
        client.request("POST", "/api/auth/logout", new JSONObject());
        // The same client and token now get 401, so logout invalidated the token on the server.
        assertEquals(401, assertThrows(ApiClient.ApiException.class, () -> client.request("GET", "/api/me", null)).code);
    }

    @Test public void whepAnswerCarriesAnAbsoluteSessionUrl() throws Exception {
        String watch = signedIn().request("GET", "/api/channels", null).getJSONArray("channels").getJSONObject(0)
                .getJSONObject("links").getString("watch_url");
        // For example, a watch URL ending in /watch/X becomes /rtc/X/1/whep?quality=source.
        String whep = watch.replace("/watch/", "/rtc/") + "/1/whep?quality=source";
        // Empty credentials: the WHEP request is sent without the signed-in session.
        ApiClient.WhepResponse answer = new ApiClient(server.url(), "", "").whepRequest("POST", whep, "v=0\r\na=recvonly\r\n", "application/sdp");
        assertEquals(201, answer.code);
        assertTrue(answer.sessionUrl, answer.sessionUrl.startsWith(server.url() + "/rtc/") && answer.sessionUrl.contains("/1/session/"));
        assertTrue(answer.contentType.startsWith("application/sdp"));
        assertTrue(answer.body.contains("a=sendonly"));
        // Deleting a session id the server never issued ("0-0") comes back as WhepException with
        // 404.
        assertEquals(404, assertThrows(ApiClient.WhepException.class, () ->
                new ApiClient(server.url(), "", "").whepRequest("DELETE", whep.replace("/whep?quality=source", "/session/0-0"), null, null)).code);
    }
}
