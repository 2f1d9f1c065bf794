/*
 * Fetches a URL on a pooled worker thread into a file in the cache folder whose name is derived
 * from the URL. A later request for the same URL returns that file without network access. Each
 * outcome, whether a file or an error, is posted to the main thread through deliver, including the
 * immediate failure for an empty URL.
 */
package com.vallania.sdk.base.common.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads ad media (videos, images) over HTTP into the cache folder, once per URL, off the main
 * thread; the callback comes on the main thread.
 */
public final class FileDownloadManager {
  public interface Callback {
    /** file is null when the download failed, with error telling why. */
    void onComplete(File file, Exception error);
  }

  /**
   * A cached pool creates threads as needed, so several downloads run side by side.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  private FileDownloadManager() {
  }

  public static void downloadFileAsync(String url, Callback callback) {
    if (TextUtils.isEmpty(url)) {
      deliver(callback, null, new IOException("no file url"));
      return;
    }
    EXECUTOR.execute(() -> {
      try {
        deliver(callback, download(url), null);
      } catch (Exception e) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager] " + url + " Failed: " + e);
        deliver(callback, null, e);
      }
    });
  }

  /** The file for url in the cache folder (java.io.tmpdir is the app's cache folder on Android). */
  private static File cacheFile(String url) {
    // A name-based UUID of the URL's bytes is used, so the same URL always maps to the same file
    // name.
    String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    return new File(new File(System.getProperty("java.io.tmpdir"), "vallania_files"), name);
  }

  private static File download(String url) throws IOException {
    File file = cacheFile(url);
    // A missing file has length 0. A non-empty file can only come from the rename below, so it is
    // taken as complete.
    if (file.length() > 0) {
      return file;
    }
    file.getParentFile().mkdirs();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    try {
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code);
      }
      // Data goes to a ".part" file first and is renamed only when fully read, so an interrupted
      // download never passes the length check.
      File part = new File(file.getPath() + ".part");
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      if (!part.renameTo(file)) {
        throw new IOException("cannot write " + file);
      }
      return file;
    } finally {
      // Runs on success and on every thrown error, including a non-200 status.
      connection.disconnect();
    }
  }

  private static void deliver(Callback callback, File file, Exception error) {
    if (callback != null) {
      // Posting through a main-looper Handler puts the callback on the main thread, whichever
      // thread delivered it.
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(file, error));
    }
  }
}
