/*
 * Asks Google Play services for the app set ID of the calling app and reports the outcome to a
 * Unity game object chosen by name. fetch starts the asynchronous task; its success listener logs
 * the scope and forwards the ID. A failed task and a runtime exception while reading the result
 * are both sent as an error text. Each outgoing message first passes a name check and then a
 * guarded UnitySendMessage call, so a null or empty name or a closed player only leaves a log
 * line. The object name is captured by the listeners, so no state is shared between calls.
 */
package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public final class AppSetIdProvider {

    private AppSetIdProvider() {
    }

    /**
     * Returns before the ID is known; the answer reaches Unity later as SubmitAppSetId or
     * SubmitAppSetIdError on gameObjectName.
     */
    public static void fetch(Activity activity, String gameObjectName) {
        Log.i("GAIDGet", "Retrieve AppSetId...");
        // A failed task is sent as SubmitAppSetIdError, the same as an error while reading the id.
        AppSet.getClient(activity).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info) {
                try {
                    int scope = info.getScope();
                    // The label only feeds the log line; a scope matching neither constant still
                    // has its ID forwarded, logged as "scope unknown" followed by the number.
                    String scopeName = "scope unknown";
                    if (scope == AppSetIdInfo.SCOPE_APP) {
                        scopeName = "SCOPE_APP";
                    }
                    else if (scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                        scopeName = "SCOPE_DEVELOPER";
                    }
                    Log.i("GAIDGet", "AppSetId retrieved. Scope is: " + scopeName + "(" + scope +")");
                    sendAppSetIdToApp(gameObjectName, info.getId());
                }
                catch (RuntimeException e) {
                    Log.w("GAIDGet", "AppSetId retrieve ERROR.");
                    sendAppSetIdErrorToApp(gameObjectName, e.getMessage());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w("GAIDGet", "AppSetId retrieve ERROR.");
                sendAppSetIdErrorToApp(gameObjectName, e.getMessage());
            }
        });
    }

    /**
     * Null and "" both fail, and the caller then sends nothing, so the Unity side hears nothing of
     * that result.
     */
    private static boolean isGameObjectNameValid(String gameObjectName) {
        boolean isValid = gameObjectName != null && !gameObjectName.isEmpty();
        if (!isValid) {
            Log.w("GAIDGet", "Cannot find gameObject");
        }
        return isValid;
    }

    /**
     * Any exception from the bridge is caught and logged, so a message sent after the player has
     * gone cannot break the listener.
     */
    private static void sendToUnity(String gameObjectName, String unityMethodName, String value) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, unityMethodName, value);
        } catch (Exception e) {
            Log.w("GAIDGet", "Fail to send data to Unity. Is game already closed?");
        }
    }

    private static void sendAppSetIdToApp(String gameObjectName, String appSetId) {
        if (isGameObjectNameValid(gameObjectName)) {
            Log.i("GAIDGet", "Submit AppSetId " + gameObjectName);
            sendToUnity(gameObjectName, "SubmitAppSetId", appSetId);
        }
    }

    private static void sendAppSetIdErrorToApp(String gameObjectName, String error) {
        if (isGameObjectNameValid(gameObjectName)) {
            Log.w("GAIDGet", "Send AppSetIdError to App " + gameObjectName);
            sendToUnity(gameObjectName, "SubmitAppSetIdError", error);
        }
    }
}
