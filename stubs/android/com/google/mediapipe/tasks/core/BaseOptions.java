// Stand-in for MediaPipe tasks-vision, written for this project from the app's callers.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
  private final String modelAssetPath;
  private BaseOptions(String modelAssetPath) { this.modelAssetPath = modelAssetPath; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private String path;
    public Builder setModelAssetPath(String value) { path = value; return this; }
    public BaseOptions build() { return new BaseOptions(path); }
  }
  /** Read by the task that loads the model. */
  public String modelAssetPath() { return modelAssetPath; }
}
