package com.google.api.services.script.model;

/**
 * Long-running operation model of the script service, parsed from and serialized to JSON.
 */
public final class Operation extends com.google.api.client.json.GenericJson {

  /**
   * A Boolean rather than a boolean, so an absent JSON value stays null instead of reading as
   * false.
   */
  @com.google.api.client.util.Key
  private Boolean done;

  @com.google.api.client.util.Key
  private Status error;

  /**
   * Each key maps to the field of the same name when parsing and serializing; null leaves the key
   * out.
   */
  @com.google.api.client.util.Key
  private java.util.Map<String, java.lang.Object> metadata;

  @com.google.api.client.util.Key
  private java.lang.String name;

  @com.google.api.client.util.Key
  private java.util.Map<String, java.lang.Object> response;

  @Override
  public Operation clone() {
    // The cast holds because the inherited clone keeps the runtime class, so the copy is always an
    // Operation.
    return (Operation) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDone() {
    return done;
  }

  /**
   * @return value or {@code null} for none
   */
  public Status getError() {
    return error;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, java.lang.Object> getMetadata() {
    return metadata;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, java.lang.Object> getResponse() {
    return response;
  }

  @Override
  public Operation set(String fieldName, Object value) {
    // Overridden only to narrow the return type, so set calls can be chained with the typed
    // setters.
    return (Operation) super.set(fieldName, value);
  }

  /**
   * @param done done or {@code null} for none
   */
  public Operation setDone(java.lang.Boolean done) {
    this.done = done;
    return this;
  }

  /**
   * @param error error or {@code null} for none
   */
  public Operation setError(Status error) {
    this.error = error;
    return this;
  }

  /**
   * @param metadata metadata or {@code null} for none
   */
  public Operation setMetadata(java.util.Map<String, java.lang.Object> metadata) {
    this.metadata = metadata;
    return this;
  }

  /**
   * @param name name or {@code null} for none
   */
  public Operation setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  /**
   * @param response response or {@code null} for none
   */
  public Operation setResponse(java.util.Map<String, java.lang.Object> response) {
    this.response = response;
    return this;
  }

}
