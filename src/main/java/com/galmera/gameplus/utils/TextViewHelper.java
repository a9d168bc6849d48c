/*
 * Applies a style resource to a TextView through the Context-taking setTextAppearance overload.
 */
package com.galmera.gameplus.utils;

import android.content.Context;
import android.widget.TextView;

public class TextViewHelper {
    public static void setTextAppearance(Context context, TextView textView, int styleId) {
        textView.setTextAppearance(context, styleId);
    }
}
