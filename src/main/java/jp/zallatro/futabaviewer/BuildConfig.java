package jp.zallatro.futabaviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
