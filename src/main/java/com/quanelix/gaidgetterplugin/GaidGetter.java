/*
 * Fetches the Google advertising ID off the calling thread and reports it, or an error text, to a
 * Unity game object. GetGaid stores the object name in a static field, calls AppCache.instantiate
 * and queues the lookup on a single background thread. Replies use the same name check and guarded
 * send as the app set ID path. GetAppSetId only forwards to AppSetIdProvider.
 */
package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GaidGetter {
    /**
     * A single thread, so lookups run one at a time in request order; nothing in this class shuts
     * it down.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten by each GetGaid call; a queued lookup reads it only when it finishes, so its
     * reply goes to the latest caller's object.
     */
    private static String gameObjectName = null;

    @Deprecated(since = "1.3", forRemoval = false)
    public static void GetAppSetId(Activity activity, String gameObjectName) {
        AppSetIdProvider.fetch(activity, gameObjectName);
    }

    public static void GetGaid(Activity activity, String gameObjectName) {
        Log.i("GAIDGet", "GetGaid called by: " + gameObjectName);
        AppCache.instantiate(activity);

        GaidGetter.gameObjectName = gameObjectName;
        RetrieveGaid(activity);
    }

    private static void RetrieveGaid(Activity activity) {
        backgroundExecutor.execute(() -> {
            try {
                // A blocking call that must not run on the main thread, which is why it runs on
                // the executor.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                String id = adInfo.getId();
                Log.i("GAIDGet", "GAID retrieved.");
                SendGaidToApp(id);
            } catch (IOException | GooglePlayServicesRepairableException |
                     GooglePlayServicesNotAvailableException e) {
                Log.i("GAIDGet", "GAID retrieve ERROR.");
                SendGaidErrorToApp(e.getMessage());
            }
        });
    }
    /**
     * Null and "" both fail, and the result is then dropped with only a log line.
     */
    private static boolean IsGameObjectNameValid() {
        boolean isValid = gameObjectName != null && !gameObjectName.isEmpty();
        if (!isValid) {
            Log.w("GAIDGet", "Cannot find gameObject");
        }
        return isValid;
    }
    
    private static void SendToUnity(String unityMethodName, String value) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, unityMethodName, value);
        } catch (Exception e) {
            Log.w("GAIDGet", "Fail to send data to Unity. Is game already closed?");
        }
    }
    

    private static void SendGaidToApp(String gaid) {
        if (IsGameObjectNameValid()) {
            Log.i("GAIDGet", "Submit Gaid " + gameObjectName);
            SendToUnity("SubmitGaid", gaid);
        }
    }

    private static void SendGaidErrorToApp(String error) {
        if (IsGameObjectNameValid()) {
            Log.w("GAIDGet", "Send GaidError to App " + gameObjectName);
            SendToUnity("SubmitGaidError", error);
        }
    }

}
