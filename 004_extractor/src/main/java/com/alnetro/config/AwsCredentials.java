/*
 * Turns a credentials JSON into an immutable value through createAwsCredentials, the only way to
 * build one. The type tells callers whether explicit keys were given or the default chain should
 * apply. SYSTEM_PROPERTIES lists the property names the three key values map to, in the same order
 * as the getters.
 */
package com.alnetro.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * AWS credentials from a credentials JSON such as
 * {"aws_access_key_id":"...","aws_secret_access_key":"...","aws_session_token":"..."}
 * (the session token is optional). Without keys the AWS SDK's default provider chain applies.
 */
public class AwsCredentials {
  /** The system properties the AWS SDK reads the credentials from. */
  public static final List<String> SYSTEM_PROPERTIES =
      List.of("aws.accessKeyId", "aws.secretAccessKey", "aws.sessionToken");

  /**
   * DEFAULT means no keys, and every key field is null. ACCESS_KEY means both keys are set, with
   * an optional session token.
   */
  public enum Type {
    DEFAULT, ACCESS_KEY
  }

  private final Type type;
  private final String accessKeyId;
  private final String secretAccessKey;
  private final String sessionToken;

  private AwsCredentials(Type type, String accessKeyId, String secretAccessKey,
      String sessionToken) {
    this.type = type;
    this.accessKeyId = accessKeyId;
    this.secretAccessKey = secretAccessKey;
    this.sessionToken = sessionToken;
  }

  public static AwsCredentials createAwsCredentials(String credentialsStr) {
    // Null, empty or whitespace-only input gives DEFAULT without any parsing.
    if (credentialsStr == null || credentialsStr.isBlank()) {
      return new AwsCredentials(Type.DEFAULT, null, null, null);
    }
    // Malformed JSON makes Gson throw JsonSyntaxException, and valid JSON that is not an object,
    // such as an array, makes getAsJsonObject throw IllegalStateException.
    JsonObject json = JsonParser.parseString(credentialsStr).getAsJsonObject();
    String accessKeyId = getString(json, "aws_access_key_id");
    String secretAccessKey = getString(json, "aws_secret_access_key");
    String sessionToken = getString(json, "aws_session_token");
    // {} or a JSON holding only a session token gives DEFAULT, and the token is dropped.
    if (accessKeyId == null && secretAccessKey == null) {
      return new AwsCredentials(Type.DEFAULT, null, null, null);
    }
    // Only one of the two keys is present, for example an access key id alone, so the input is
    // rejected.
    if (accessKeyId == null || secretAccessKey == null) {
      throw new IllegalArgumentException(
          "aws_access_key_id and aws_secret_access_key must be given together");
    }
    return new AwsCredentials(Type.ACCESS_KEY, accessKeyId, secretAccessKey, sessionToken);
  }

  private static String getString(JsonObject json, String key) {
    JsonElement value = json.get(key);
    // A missing key and a JSON null both read as null. A number such as 123 becomes the string
    // "123".
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  public Type getType() {
    return type;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getSessionToken() {
    return sessionToken;
  }
}
