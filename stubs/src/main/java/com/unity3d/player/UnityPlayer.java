package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (Unity is not rebuilt). The plug-in's only call is
 * {@link #UnitySendMessage}: here each message is kept, in order, for the run that plays Unity's
 * part to read.
 */
public class UnityPlayer {

    /** One message sent to a GameObject. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String value;

        Message(String gameObject, String method, String value) {
            this.gameObject = gameObject;
            this.method = method;
            this.value = value;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + value + ")";
        }
    }

    private static final List<Message> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String value) {
        synchronized (messages) {
            messages.add(new Message(gameObject, method, value));
            messages.notifyAll();
        }
    }

    /** The messages received so far, and forgets them. */
    public static List<Message> takeMessages() {
        synchronized (messages) {
            List<Message> taken = new ArrayList<>(messages);
            messages.clear();
            return taken;
        }
    }

    /** Waits up to timeoutMillis for at least count messages; returns them all and forgets them. */
    public static List<Message> awaitMessages(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (messages) {
            long left;
            while (messages.size() < count && (left = deadline - System.currentTimeMillis()) > 0) {
                messages.wait(left);
            }
        }
        return takeMessages();
    }
}
