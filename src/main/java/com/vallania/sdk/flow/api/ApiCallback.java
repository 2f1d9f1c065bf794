package com.vallania.sdk.flow.api;

/** The answer of an API call, on the main thread. */
public interface ApiCallback {
  /**
   * result is the call's answer; for a file download, the downloaded file's local path.
   */
  void onSuccess(Object result);

  /**
   * error is text that can be shown or logged, such as "unknown api" plus the name.
   */
  void onFailure(String error);
}
