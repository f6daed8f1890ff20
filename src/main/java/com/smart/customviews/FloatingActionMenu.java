/*
 * Hosts a toggle button below a vertical container of action views, and after inflation moves the
 * children declared in the layout into that container. The opened flag controls the container's
 * visibility, the button label, an optional full-parent size and the toggle listener. toggle is
 * the only method that changes that flag; the button, a touch outside the actions and hideMenu all
 * go through it.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A button that opens and closes the list of its actions (the children of the layout).
 */
public class FloatingActionMenu extends LinearLayout {

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    /**
     * Hidden until the menu opens; onFinishInflate fills it with the inflated children.
     */
    private final LinearLayout items;
    private final AppCompatButton menuButton;
    private OnMenuToggleListener onMenuToggleListener;
    private boolean opened;
    /**
     * When true, toggle also stretches the menu to MATCH_PARENT while it is open, so that it can
     * catch touches beside its actions.
     */
    private boolean closedOnTouchOutside;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setVisibility(GONE);
        menuButton = new AppCompatButton(context);
        menuButton.setText("+");
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(true);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each pass takes index 0 after the previous child was removed, so the children keep their
        // declared order, and the loop ends with this layout empty.
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            items.addView(child);
        }
        // The container and the button are added after the loop, so they are not swept into the
        // container themselves; the vertical order puts the actions above the button.
        addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    /**
     * With closedOnTouchOutside, the open menu covers its parent so that a touch beside its
     * actions reaches it, and that touch closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && closedOnTouchOutside) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                toggle(true);
            }
            // While the menu is open, every event of the touch is consumed, so views behind the
            // covering menu receive nothing; only ACTION_DOWN closes it.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        onMenuToggleListener = listener;
    }

    /**
     * Opens a closed menu and closes an open one.
     */
    public void toggle(boolean animate) {
        opened = !opened;
        items.setVisibility(opened ? VISIBLE : GONE);
        menuButton.setText(opened ? "\u00d7" : "+");
        // This is null before the view has layout parameters, and in that case the size is left
        // alone.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (closedOnTouchOutside && params != null) {
            params.width = opened ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
            params.height = opened ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
        if (onMenuToggleListener != null) {
            onMenuToggleListener.onMenuToggle(opened);
        }
    }

    /**
     * Only makes the whole view visible; the open or closed state stays as it was.
     */
    public void showMenu(boolean animate) {
        setVisibility(VISIBLE);
    }

    /**
     * Hides the menu, closing it first when it is open.
     */
    public void hideMenu(boolean animate) {
        if (opened) {
            // Closing first also restores the wrap-content size and informs the listener before
            // the view is hidden.
            toggle(animate);
        }
        setVisibility(GONE);
    }
}
