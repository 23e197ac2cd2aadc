// Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
// whose implementation is not obtainable here: hits are built as the library builds them and
// logged instead of sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of hit parameter maps, with the library's parameter names ("&t" hit type, ...). */
public class HitBuilders {

  protected static class HitBuilder<T extends HitBuilder<T>> {
    private final Map<String, String> map = new HashMap<>();

    /**
     * Protected here, where the library's set is public, so callers can set only the parameters
     * the builders name.
     */
    @SuppressWarnings("unchecked")
    protected final T set(String paramName, String paramValue) {
      if (paramName != null) {
        map.put(paramName, paramValue);
      }
      return (T) this;
    }

    public Map<String, String> build() {
      return new HashMap<>(map);
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder() {
      set("&t", "event");
    }

    public EventBuilder setCategory(String category) {
      return set("&ec", category);
    }

    public EventBuilder setAction(String action) {
      return set("&ea", action);
    }

    public EventBuilder setLabel(String label) {
      return set("&el", label);
    }

    public EventBuilder setValue(long value) {
      return set("&ev", Long.toString(value));
    }
  }

  public static class SocialBuilder extends HitBuilder<SocialBuilder> {
    public SocialBuilder() {
      set("&t", "social");
    }

    public SocialBuilder setNetwork(String network) {
      return set("&sn", network);
    }

    public SocialBuilder setAction(String action) {
      return set("&sa", action);
    }

    public SocialBuilder setTarget(String target) {
      return set("&st", target);
    }
  }

  public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
    public ExceptionBuilder() {
      set("&t", "exception");
    }

    public ExceptionBuilder setDescription(String description) {
      return set("&exd", description);
    }

    public ExceptionBuilder setFatal(boolean fatal) {
      return set("&exf", fatal ? "1" : "0");
    }
  }

  /** A screen view; the screen name comes from the tracker's setScreenName. */
  public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
    public AppViewBuilder() {
      set("&t", "screenview");
    }
  }
}
