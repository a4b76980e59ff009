/*
 * Dispatches each prop set on the markdown text view by its name to the typed setter of the same
 * name on the view manager, casting the untyped value and filling in a default when it is null.
 * Props with other names fall through to BaseViewManagerDelegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Bounding U by both BaseViewManager and EnrichedMarkdownTextManagerInterface lets the inherited
 * mViewManager call these setters without a cast.
 */
public class EnrichedMarkdownTextManagerDelegate<
        T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>
        & EnrichedMarkdownTextManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public EnrichedMarkdownTextManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(T view, String propName, Object value) {
    // A null boolean maps to false for allowTrailingMargin, selectable and streamingAnimation, and
    // to true for allowFontScaling, enableLinkPreview and autoSelectAllOnFirstSelection; null
    // strings pass through.
    switch (propName) {
      case "markdown":
        mViewManager.setMarkdown(view, value == null ? null : (String) value);
        break;
      case "markdownStyle":
        mViewManager.setMarkdownStyle(view, (ReadableMap) value);
        break;
      case "md4cFlags":
        mViewManager.setMd4cFlags(view, (ReadableMap) value);
        break;
      case "allowTrailingMargin":
        mViewManager.setAllowTrailingMargin(view, value == null ? false : (boolean) value);
        break;
      case "allowFontScaling":
        mViewManager.setAllowFontScaling(view, value == null ? true : (boolean) value);
        break;
      case "maxFontSizeMultiplier":
        // The value comes as Double; 2.0 becomes 2.0f and null becomes 0f.
        mViewManager.setMaxFontSizeMultiplier(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "selectable":
        mViewManager.setSelectable(view, value == null ? false : (boolean) value);
        break;
      case "enableLinkPreview":
        mViewManager.setEnableLinkPreview(view, value == null ? true : (boolean) value);
        break;
      case "autoSelectAllOnFirstSelection":
        mViewManager.setAutoSelectAllOnFirstSelection(view, value == null ? true : (boolean) value);
        break;
      case "selectionResetKey":
        mViewManager.setSelectionResetKey(view, value == null ? null : (String) value);
        break;
      case "selectionSelectAllKey":
        mViewManager.setSelectionSelectAllKey(view, value == null ? null : (String) value);
        break;
      case "streamingAnimation":
        mViewManager.setStreamingAnimation(view, value == null ? false : (boolean) value);
        break;
      // Common view props are handled by the base delegate.
      default:
        super.setProperty(view, propName, value);
    }
  }
}
