/*
 * Sets the app's text colour on every TextView found by walking down from one view.
 */
package ru.mellalix.serverstatus.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.mellalix.serverstatus.R;

/**
 * Gives every TextView of a screen (buttons and fields included) the app's text colour.
 */
public class ThemeHelper {

    public static void apply(Context context, View view) {
        // TextView is tested first, so buttons and edit fields, being TextView subclasses, get the
        // colour; groups are walked child by child, and any other view is left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(context.getResources().getColor(R.color.text));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(context, group.getChildAt(i));
            }
        }
    }
}
