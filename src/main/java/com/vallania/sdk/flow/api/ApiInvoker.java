package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.download.FileDownloadManager;

/** Runs the SDK APIs that screens call by name: "@{Storage.downloadFile()}" (param file_url). */
public class ApiInvoker {
  public static final String DOWNLOAD_FILE = "@{Storage.downloadFile()}";

  /**
   * Any api name other than DOWNLOAD_FILE fails at once. A null callback is allowed; the answer is
   * then dropped.
   */
  public void invoke(ApiCallConfig config, ApiCallback callback) {
    if (DOWNLOAD_FILE.equals(config.api)) {
      // A file_url that is not a String is passed on as its toString(). A missing one is passed as
      // a null URL.
      Object url = config.params == null ? null : config.params.get("file_url");
      // The answer is the local path of the downloaded file.
      FileDownloadManager.downloadFileAsync(url == null ? null : url.toString(), (file, error) -> {
        if (callback == null) {
          return;
        }
        if (file != null) {
          callback.onSuccess(file.getPath());
        } else {
          callback.onFailure(String.valueOf(error));
        }
      });
    } else if (callback != null) {
      callback.onFailure("unknown api " + config.api);
    }
  }
}
