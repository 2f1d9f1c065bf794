/*
 * Reads one value by key from another app's content provider and passes it, or an error text, to a
 * Unity game object. GetValue builds a content URI from the fixed base, the key and an apiKey
 * query parameter whose value comes from a native method, decoded from Base64. It acquires a
 * provider client, queries, reads the first row, and releases the client in a finally block. The
 * target object name is a static field overwritten by each call, so replies go to whichever object
 * name was set last.
 */
package com.quanelix.gaidgetterplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class ContentReader {
    /**
     * The native library has to be loaded before getCrValue can be called; if loading fails, the
     * error surfaces when the class is first initialized.
     */
    static
    {
        System.loadLibrary("store");
    }

    private static final String CONTENT_SOURCE_URL = "content://com.justplay.app.preferencesprovider/keys/";
    /**
     * Set by each public entry point before any reply is sent; the send helpers read this field
     * rather than a parameter.
     */
    private static String gameObjectName = null;

    private static boolean IsGameObjectNameValid() {
        boolean isValid = gameObjectName != null && !gameObjectName.isEmpty();
        if (!isValid) {
            Log.w("ContentReader", "Cannot find gameObject");
        }
        return isValid;
    }

    private static void SendToUnity(String unityMethodName, String value) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, unityMethodName, value);
        } catch (Exception e) {
            Log.w("ContentReader", "Fail to send data to Unity. Is game already closed?");
        }
    }

    /**
     * A null client means acquisition failed or never ran, and there is nothing to close.
     */
    private static void releaseQuietly(ContentProviderClient client) {
        if (client == null) {
            Log.i("ContentReader", "nothing to release");
            return;
        }
        try {
            client.close();
        } catch (Exception e) {
            Log.i("ContentReader", Objects.requireNonNull(e.getMessage()));
        }
    }


    private static void SendDataToApp(String data) {
        if (IsGameObjectNameValid()) {
            Log.i("ContentReader", "SendData to App " + gameObjectName);
            SendToUnity("SubmitJustplayData", data);
        }
    }

    private static void SendErrorToApp(String error) {
        if (IsGameObjectNameValid()) {
            Log.i("ContentReader", "SendError to App " + gameObjectName);
            SendToUnity("SubmitJustplayError", error);
        }
    }

    /**
     * Shorthand for GetValue with the key "key.userId".
     */
    public static void ReadUserId(Activity activity, String gameObjectName) {
        ContentReader.gameObjectName = gameObjectName;
        Log.i("ContentReader", "ReadUserId called by: " + gameObjectName);
        GetValue(activity, gameObjectName, "key.userId");
    }

    public static void GetValue(Activity activity, String gameObjectName, String key) {
        ContentReader.gameObjectName = gameObjectName;
        Log.i("ContentReader", "GetValue called by: `" + gameObjectName + "` key is: `" + key + "`");
        // Runs before the try, so a decoding exception goes to the caller and no error message is
        // sent to Unity.
        String apiKeyValue = new String(Base64.decode(getCrValue(), Base64.DEFAULT));
        @SuppressLint("Recycle") ContentProviderClient client = null;
        try {
            // For the key "key.userId" this gives the base URL, then "key.userId?apiKey=", then
            // the decoded value appended as is.
            Uri uri = Uri.parse(CONTENT_SOURCE_URL + key + "?apiKey=" + apiKeyValue);
            client = activity.getContentResolver().acquireContentProviderClient(uri);
            if (client == null) {
                Log.w("ContentReader", "Cannot find content provider");
                SendErrorToApp("Cannot find content provider");
                return;
            }
            Cursor cursor = client.query(uri, null, null, null, null);
            // A null cursor and a cursor with zero rows are both reported as a missing key; a
            // non-null cursor is closed first.
            if (cursor == null || cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                }
                String error = "Cannot find key: " + key;
                Log.w("ContentReader", error);
                SendErrorToApp(error);
                return;
            }

            cursor.moveToFirst();
            String value;
            int columnIndex = cursor.getColumnIndex("value");
            // When no column is named "value", column index 1, the second column, is read instead.
            if (columnIndex < 0) {
                columnIndex = 1;
            }
            // The cursor is closed even when reading the value throws.
            try {
                value = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            // An empty string counts as a failure just like null, so only a non-empty value is
            // ever sent as data.
            if (value == null || value.isEmpty()) {
                String error = "Failed to get data from key: " + key;
                Log.w("ContentReader", error);
                SendErrorToApp(error);
                return;
            }
            SendDataToApp(value);
        } catch (SecurityException s) {
            Log.w("ContentReader", "Cannot find content provider");
            SendErrorToApp(s.getMessage());
        } catch (RemoteException r) {
            Log.w("ContentReader", "Failed to get data from key: " + key);
            SendErrorToApp(r.getMessage());
        } catch (Exception e) {
            Log.w("ContentReader", "Unknown error: " + e.getMessage());
            SendErrorToApp(e.getMessage());
        } finally {
            // Runs after every path above, including the early returns, so the acquired client is
            // released exactly once.
            releaseQuietly(client);
        }
    }

    private native static String getCrValue();
}
