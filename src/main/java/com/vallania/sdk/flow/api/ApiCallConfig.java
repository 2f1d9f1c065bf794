package com.vallania.sdk.flow.api;

import java.util.Map;

/** One call of an SDK API by name (such as "@{Storage.downloadFile()}") with its parameters. */
public final class ApiCallConfig {
  public final String api;
  public final boolean async;
  /**
   * Not final, unlike api and async, so parameters can be filled in after construction.
   */
  public Map<String, Object> params;

  public ApiCallConfig(String api, boolean async) {
    this.api = api;
    this.async = async;
  }
}
