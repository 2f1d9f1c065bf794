package com.vallania.sdk.base.common.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Downloads an image and shows it in a view; after release, no load in progress shows anything. */
public final class ImageLoader {
  public interface Callback {
    void onResult(ImageView view, boolean loaded);
  }

  /**
   * volatile: release and the main-thread callback may run on different threads.
   */
  private volatile boolean released;

  public void load(String url, ImageView view, Callback callback) {
    FileDownloadManager.downloadFileAsync(url, (file, error) -> {
      // After release the view is left untouched and the callback hears nothing.
      if (released) {
        return;
      }
      // A download error and an undecodable file both report loaded=false, and the view keeps its
      // old image.
      Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
      if (bitmap != null) {
        view.setImageBitmap(bitmap);
      }
      if (callback != null) {
        callback.onResult(view, bitmap != null);
      }
    });
  }

  public void release() {
    released = true;
  }
}
