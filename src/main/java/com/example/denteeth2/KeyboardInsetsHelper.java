/*
 * Keeps form fields usable above the on-screen keyboard in edge-to-edge layouts. Window insets
 * become padding on the root: the system-bar sizes on each side, and at the bottom the taller of
 * keyboard and navigation bar while the keyboard shows. Each install method calls
 * requestApplyInsets so a first pass runs at once. The scrollable-screen listener and
 * keepFieldsVisible both end in scrollFocusedViewIntoSight, which maps the focused view's
 * rectangle into the scroll view's coordinates and compares it with the padded visible window.
 */
package com.example.denteeth2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

public final class KeyboardInsetsHelper {

    private KeyboardInsetsHelper() {
    }

    public static void installForScrollableActivity(Activity activity, NestedScrollView root) {
        // With clipping off, content can scroll into the padded bottom area instead of being cut
        // at the padding edge.
        root.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

            // Example: a 48px navigation bar and an 800px keyboard give 800px of bottom padding.
            // With the keyboard hidden it is 48px.
            int bottomPadding = keyboardVisible
                    ? Math.max(systemBars.bottom, ime.bottom)
                    : systemBars.bottom;

            view.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    bottomPadding
            );

            if (keyboardVisible) {
                View focused = activity.getCurrentFocus();
                if (focused != null && isDescendantOf(root, focused)) {
                    // Posting runs the scroll on a later turn of the UI loop, after this listener
                    // has returned and the new padding is set.
                    focused.post(() -> scrollFocusedViewIntoSight(root, focused));
                }
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    public static void installForMainScreen(View root, View footer) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // While the keyboard is up the footer is taken out of layout, which gives its space
            // back to the content.
            footer.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            int bottomPadding = keyboardVisible
                    ? Math.max(systemBars.bottom, ime.bottom)
                    : systemBars.bottom;
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    public static void keepFieldsVisible(NestedScrollView root, View... fields) {
        root.setClipToPadding(false);
        for (View field : fields) {
            field.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    // The 250 ms delay gives the keyboard time to open and the padding time to
                    // update before the scroll position is measured.
                    root.postDelayed(() -> scrollFocusedViewIntoSight(root, view), 250);
                }
            });
        }
    }

    private static boolean isDescendantOf(View parent, View child) {
        View current = child;
        // Climbs parents until the chain leaves the View hierarchy. The final comparison covers a
        // parent that is the topmost View.
        while (current.getParent() instanceof View) {
            if (current == parent) return true;
            current = (View) current.getParent();
        }
        return current == parent;
    }

    private static void scrollFocusedViewIntoSight(NestedScrollView root, View focused) {
        Rect rect = new Rect();
        focused.getDrawingRect(rect);
        root.offsetDescendantRectToMyCoords(focused, rect);

        // Example: at density 3, the 20dp margin is 60px kept between the field and the visible
        // edge.
        int padding = dpToPx(root, 20);
        int visibleTop = root.getScrollY() + root.getPaddingTop();
        int visibleBottom = root.getScrollY() + root.getHeight() - root.getPaddingBottom();

        // Bottom overflow is tested first, so a field taller than the window gets aligned by its
        // bottom edge.
        if (rect.bottom + padding > visibleBottom) {
            root.smoothScrollBy(0, rect.bottom + padding - visibleBottom);
        } else if (rect.top - padding < visibleTop) {
            root.smoothScrollBy(0, rect.top - padding - visibleTop);
        }
    }

    private static int dpToPx(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
