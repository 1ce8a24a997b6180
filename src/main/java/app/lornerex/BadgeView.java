/*
 * Shows a small red count pill pinned to another view's top-right corner without giving that view
 * a new parent. The constructor styles this text view as a hidden, bold, white-on-red rounded pill
 * and registers a layout listener on the target. place() then runs from the constructor, from
 * setBadgeMargin, from show and after every layout of the target. It attaches the badge to the
 * parent's overlay the first time the target has a ViewGroup parent and recomputes the bounds on
 * every call.
 */
package app.lornerex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small count badge drawn at the top-right corner of its target. It lies in the overlay of the
 * target's parent, so the target keeps its parent and layout params; it is placed by hand and
 * follows the target's layout changes.
 */
public class BadgeView extends TextView {
    /**
     * Set only by show(); no method of this class sets it back to false.
     */
    public boolean shown;
    public final View target;
    public int badgeMargin;

    public BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex) {
        super(context, attrs, defStyle);
        this.target = target;
        float density = getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        // Padding is horizontal only, so the pill's height comes from the text line alone.
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setVisibility(View.GONE);
        // Any layout pass of the target, including a move with no size change, re-pins the badge.
        target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        // If the target is not yet in a ViewGroup, this call returns early and the badge is
        // attached on the target's first layout instead.
        place();
    }

    public void setBadgeMargin(int px) {
        badgeMargin = px;
        place();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        shown = true;
        place();
    }

    // Adds the badge to the overlay once the target has a parent, then lays it out at the target's top-right
    private void place() {
        // A null parent means the badge is not yet in the overlay, so it is added exactly once and
        // later calls only re-layout it.
        if (getParent() == null) {
            if (!(target.getParent() instanceof ViewGroup)) {
                return;
            }
            ((ViewGroup) target.getParent()).getOverlay().add(this);
        }
        // UNSPECIFIED on both axes yields the text's natural size, independent of any parent
        // constraints.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Width is never less than the height, so text measuring 12 wide and 16 high gives a 16 by
        // 16 pill, while longer text keeps its own width.
        int width = Math.max(getMeasuredWidth(), getMeasuredHeight());
        int right = target.getRight() - badgeMargin;
        int top = target.getTop() + badgeMargin;
        // Overlay children use the parent's coordinates, the same space as the target's edges, so
        // these values need no translation.
        layout(right - width, top, right, top + getMeasuredHeight());
    }
}
