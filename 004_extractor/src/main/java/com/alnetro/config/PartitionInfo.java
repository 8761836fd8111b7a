package com.alnetro.config;

/** What the pipeline engine passes to an extractor call. */
public class PartitionInfo {
  /** 0: validate the cookie, 2: list partitions, 4: list files. */
  public final int commandId;

  private final byte[] cookie;
  private final String connectionString;
  private final String config;
  private final String credentials;

  public PartitionInfo(int commandId, byte[] cookie, String connectionString, String config,
      String credentials) {
    this.commandId = commandId;
    this.cookie = cookie;
    this.connectionString = connectionString;
    this.config = config;
    this.credentials = credentials;
  }

  /** The extractor's cookie from the previous run; empty on the first one. */
  public byte[] getCookie() {
    return cookie;
  }

  public String getConnectionString() {
    return connectionString;
  }

  /** The source's config JSON; empty when there is none. */
  public String getConfig() {
    return config;
  }

  /** The credentials JSON; empty when there are none. */
  public String getCredentials() {
    return credentials;
  }
}
