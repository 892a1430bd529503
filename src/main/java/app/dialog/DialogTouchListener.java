/*
 * Forwards touches that land outside a dialog's content to the dialog itself. onTouch rebuilds the
 * content view's rectangle in the same coordinates as the event and lets touches inside it pass
 * through untouched. Any other touch becomes a reshaped copy that is handed to the dialog's own
 * onTouchEvent. The window rectangle given to the constructor supplies the offset, so it must
 * match the window the touched view lives in.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {

    public final Dialog m_dialog;
    public final int m_touch_left;
    public final int m_touch_top;
    /**
     * Window touch slop, read once from the dialog's context and used only to push the pre-P event
     * copy past it.
     */
    public final int m_window_touch_slop;

    public DialogTouchListener(final Dialog p_dialog, final Rect p_window_rect) {
        this.m_dialog = p_dialog;
        this.m_touch_left = p_window_rect.left;
        this.m_touch_top = p_window_rect.top;
        this.m_window_touch_slop = ViewConfiguration.get(p_dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Get the dialog's content view
        View content_view = view.findViewById(android.R.id.content);

        // Content bounds are the window rect's top-left plus the content view's offset; for
        // example, window left 40 and content left 0 with width 300 give x from 40 to 340.
        int content_left = this.m_touch_left + content_view.getLeft();
        int content_top = this.m_touch_top + content_view.getTop();

        int content_right = content_left + content_view.getWidth();
        int content_bottom = content_top + content_view.getHeight();

        final RectF content_rect = new RectF(content_left, content_top, content_right, content_bottom);

        boolean consumed;

        // Inside touches return false, so the view's normal touch handling still runs.
        if (content_rect.contains(motionEvent.getX(), motionEvent.getY())) {
            consumed = false;
        } else {

            MotionEvent tolerance_motion_event = MotionEvent.obtain(motionEvent);
            // A lift outside the content becomes ACTION_OUTSIDE on the copy, while other actions
            // keep their original value.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                tolerance_motion_event.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Before Android P the copy, whatever its action, is turned into ACTION_DOWN at (-slop
            // - 1, -slop - 1), for example (-17, -17) for a slop of 16, one pixel beyond the slop
            // above and left of the window.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                tolerance_motion_event.setAction(MotionEvent.ACTION_DOWN);
                tolerance_motion_event.setLocation(-m_window_touch_slop - 1, -m_window_touch_slop - 1);
            }

            // performClick runs the view's click handling and accessibility event before the copy
            // reaches the dialog, whose return value becomes this listener's.
            view.performClick();
            consumed = this.m_dialog.onTouchEvent(tolerance_motion_event);
        }

        return consumed;
    }

}
