/*
 * Holds the text, tag, action flag and two drawables for one menu entry. Among the methods, only
 * the constructors set isSeparator: true from the no-args one and false from the full one. There
 * is no setter for it, although the public field can be assigned directly.
 */
package kh.com.sabay.wallet.models;

import android.graphics.drawable.Drawable;

/**
 * An entry of the navigation menu; the no-args constructor makes a separator.
 */
public class NavigationItem {

    public String mText;
    public Drawable mDrawable_dark;
    public Drawable mDrawable_light;
    public String mTag;
    public boolean isSeparator;
    public boolean isAction;

    /**
     * Leaves the text, the tag and both drawables null and isAction false, so code that reads a
     * separator must not expect those values.
     */
    public NavigationItem() {
        isSeparator = true;
    }

    /**
     * Stores both drawables and the other arguments as given, with no null checks, and marks the
     * item as a regular entry.
     */
    public NavigationItem(String text, Drawable drawable_dark, Drawable drawable_light, String tag, boolean isAction) {
        mText = text;
        mDrawable_dark = drawable_dark;
        mDrawable_light = drawable_light;
        mTag = tag;
        this.isAction = isAction;
        isSeparator = false;
    }

    public boolean isAction() {
        return isAction;
    }

    public Drawable getDrawableDark() {
        return mDrawable_dark;
    }

    public void setDrawableDark(final Drawable drawable_dark) {
        mDrawable_dark = drawable_dark;
    }

    public Drawable getDrawableLight() {
        return mDrawable_light;
    }

    public void setDrawableLight(final Drawable drawable_light) {
        mDrawable_light = drawable_light;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(final String mTag) {
        this.mTag = mTag;
    }

    public String getText() {
        return mText;
    }

    public void setText(final String text) {
        mText = text;
    }

    public boolean isSeparator() {
        return isSeparator;
    }
}
