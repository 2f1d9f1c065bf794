package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.flow.api.ApiCallback;

/**
 * Shows a downloaded image (the answer is its local path) and then the card around it; a failed
 * download or an unreadable file shows the placeholder resource.
 */
public final class ImageLoadCallback implements ApiCallback {
  private final Activity activity;
  private final ImageView imageView;
  private final View cardView;
  private final int placeholderRes;

  public ImageLoadCallback(Activity activity, ImageView imageView, View cardView, int placeholderRes) {
    this.activity = activity;
    this.imageView = imageView;
    this.cardView = cardView;
    this.placeholderRes = placeholderRes;
  }

  @Override
  public void onSuccess(Object result) {
    // A finishing Activity gets no view updates. A null activity does not block them.
    if (activity != null && activity.isFinishing()) {
      return;
    }
    Bitmap bitmap = result == null ? null : BitmapFactory.decodeFile(result.toString());
    // A null result, or a file BitmapFactory cannot decode, is handled like a failed download, so
    // the placeholder shows.
    if (bitmap == null) {
      onFailure("cannot decode " + result);
      return;
    }
    imageView.setImageBitmap(bitmap);
    if (cardView != null) {
      cardView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onFailure(String error) {
    if (activity != null && activity.isFinishing()) {
      return;
    }
    // On failure the card keeps its current visibility; only onSuccess makes it visible.
    imageView.setImageResource(placeholderRes);
  }
}
