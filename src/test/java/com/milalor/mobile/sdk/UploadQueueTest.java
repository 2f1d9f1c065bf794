/*
 * Drives the upload queue directly: a NetworkModule built on a RecordApiClient that sends to a
 * local HTTPS record server, with a token callback recording its arguments. Requests enter as
 * messages with what 1 on the module's handler thread. The test moves the clock with
 * SystemClock.sleep and then idles that looper, so every retry and backoff step happens at a known
 * time. The server can be told which statuses to answer next, or to ask for skipping, and tests
 * compare the names and statuses it received in order.
 */
package com.milalor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.os.SystemClock;

import com.milalor.recordserver.RecordServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The upload queue (RequestHandler) against the record server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadQueueTest {
    private RecordServer server;
    private SSLSocketFactory defaultFactory;
    private RecordApiClient client;
    private NetworkModule network;
    /**
     * Each entry has the form token|userId|dataSubjectId|sessionId|statusCode.
     */
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = RecordServer.start();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The process-wide default is swapped for the server's client factory, and tearDown
        // restores the saved one.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        RecordRequest request = new RecordRequest();
        request.url = server.url();
        request.tokenCallback = (token, userId, dataSubjectId, sessionId, statusCode) ->
                tokens.add(token + "|" + userId + "|" + dataSubjectId + "|" + sessionId + "|" + statusCode);
        client = new RecordApiClient(request);
        network = new NetworkModule(client);
    }

    @After
    public void tearDown() {
        // Stops the module's handler thread so it does not outlive the test.
        network.thread.quit();
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** Queues the requests at once (as ADD messages handled in one turn of the looper) and lets them run. */
    private void add(Request... requests) {
        network.handler.post(() -> {
            // Calling handleMessage directly inside one posted task queues every request before
            // any of them is sent.
            for (Request r : requests) network.handler.handleMessage(Message.obtain(network.handler, 1, r));
        });
        idle();
    }

    private void idle() {
        shadowOf(network.thread.getLooper()).idle();
    }

    private Request request(String name, boolean urgent) {
        Request r = new SegmentRequest(client, "{\"n\":\"" + name + "\"}", urgent);
        // minDelay and maxDelay are both 1000 ms, so the first retry comes exactly 1000 ms later.
        r.config.minDelay = 1000;
        r.config.maxDelay = 1000;
        return r;
    }

    private List<String> names() throws Exception {
        List<String> out = new ArrayList<>();
        // Each hit as n:status, in the order the server received them.
        for (RecordServer.Received r : server.received()) out.add(r.json().getString("n") + ":" + r.status);
        return out;
    }

    @Test
    public void tokenOfTheAnswerGoesToTheCallbackForTokenRequestsOnly() throws Exception {
        // An InitSegmentRequest with session s1 and a plain SegmentRequest; user_id and device_id
        // in the body become the callback's userId and dataSubjectId.
        add(new InitSegmentRequest(client, "{\"user_id\":\"u1\",\"device_id\":\"d1\",\"n\":\"init\"}", "s1", "INIT", 0),
                request("plain", false));
        List<RecordServer.Received> received = server.received();
        assertEquals(2, received.size());
        // Only the init request reports its token, once, with status 200.
        assertEquals(Collections.singletonList(received.get(0).token + "|u1|d1|s1|200"), tokens);
    }

    @Test
    public void failedSendsAreRetriedWithGrowingBackoffUntilAnswered() throws Exception {
        // The first two sends get 503 and then 502, and the third gets 200.
        server.answerNext(503, 502);
        Request r = request("a", false);
        add(r);
        // After the first failure: one retry counted, the next send 1000 ms away, and the backoff
        // factor raised to 2.
        assertEquals(1, r.retryCount);
        assertEquals(1000, r.nextDelay);
        assertEquals(2, r.backoff);

        SystemClock.sleep(1000);
        idle();
        assertEquals("1", server.received().get(1).retryNum);
        // After the 502, the delay doubles to 2000 and the factor to 4, so the third send comes
        // 2000 ms later.
        assertEquals(2000, r.nextDelay);
        assertEquals(4, r.backoff);

        SystemClock.sleep(2000);
        idle();
        assertEquals(List.of("a:503", "a:502", "a:200"), names());
        // Once answered with 200, the request leaves the queue.
        assertTrue(network.handler.queue.isEmpty());
    }

    @Test
    public void requestAddedWhileTheNextSendIsPostedWaitsForItsBackoff() throws Exception {
        server.answerNext(200, 503);
        // a is handled at once, while b is only sent as a message that runs after this task; a
        // gets 200 and b gets 503.
        network.handler.post(() -> {
            network.handler.handleMessage(Message.obtain(network.handler, 1, request("a", false)));
            network.handler.sendMessage(Message.obtain(network.handler, 1, request("b", false)));
        });
        idle();
        assertEquals(List.of("a:200", "b:503"), names());

        // b's retry comes after the 1000 ms delay, not straight away.
        SystemClock.sleep(1000);
        idle();
        assertEquals(List.of("a:200", "b:503", "b:200"), names());
    }

    @Test
    public void failingRequestIsDroppedAtItsDeadlineAndTheNextOneSent() throws Exception {
        // Three 503 answers in a row, against a deadline of 1500 for a.
        server.answerNext(503, 503, 503);
        Request r = request("a", false);
        r.config.deadline = 1500;
        add(r, request("b", false));
        SystemClock.sleep(1000);
        idle();
        SystemClock.sleep(2000);
        idle();
        SystemClock.sleep(10000);
        idle();
        // a is sent three times and then dropped rather than retried again; b, queued behind it,
        // is then sent and answered 200.
        assertEquals(List.of("a:503", "a:503", "a:503", "b:200"), names());
    }

    @Test
    public void clientErrorIsFinal() throws Exception {
        // A 400 answer ends the request: there is no retry even after 10 s, and the queue empties.
        server.answerNext(400);
        add(request("a", false));
        SystemClock.sleep(10000);
        idle();
        assertEquals(List.of("a:400"), names());
        assertTrue(network.handler.queue.isEmpty());
    }

    @Test
    public void serverAskedSkipDropsPendingRequestsButNotUrgentOnes() throws Exception {
        server.askToSkip(2);
        // The skip answer drops b, while c, marked urgent, and d are still sent.
        add(request("a", false), request("b", false), request("c", true), request("d", false));
        assertEquals(List.of("a:200", "c:200", "d:200"), names());
    }

    @Test
    public void fullQueueRefusesNewRequests() throws Exception {
        client.queueLimit = 2;
        // With a queue limit of 2, c is refused and never sent.
        add(request("a", false), request("b", false), request("c", false));
        assertEquals(List.of("a:200", "b:200"), names());
    }

    @Test
    public void unreachableServerRetriesAndReportsNoToken() throws Exception {
        // Closing the server first makes every send fail to connect.
        server.close();
        Request r = new InitSegmentRequest(client, "{\"n\":\"init\"}", "s1", "INIT", 0);
        add(r);
        assertEquals(1, r.retryCount);
        // With no answer, the callback gets a null token, null user and subject ids, session s1
        // and status 0, and the request counts one retry.
        assertEquals(Collections.singletonList("null|null|null|s1|0"), tokens);
    }
}
