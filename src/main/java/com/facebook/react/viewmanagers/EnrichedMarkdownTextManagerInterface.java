/*
 * Lists the typed setters for the markdown text view props; EnrichedMarkdownTextManagerDelegate
 * invokes the one whose name matches each incoming prop, after casting and defaulting its value.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface EnrichedMarkdownTextManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  /**
   * Gets null when unset.
   */
  void setMarkdown(T view, String value);
  void setMarkdownStyle(T view, ReadableMap value);
  void setMd4cFlags(T view, ReadableMap value);
  void setAllowTrailingMargin(T view, boolean value);
  void setAllowFontScaling(T view, boolean value);
  /**
   * Gets 0f when the prop is absent, since the delegate maps null to zero.
   */
  void setMaxFontSizeMultiplier(T view, float value);
  void setSelectable(T view, boolean value);
  void setEnableLinkPreview(T view, boolean value);
  void setAutoSelectAllOnFirstSelection(T view, boolean value);
  void setSelectionResetKey(T view, String value);
  void setSelectionSelectAllKey(T view, String value);
  void setStreamingAnimation(T view, boolean value);
}
