/*
 * Positions the floating view from totals measured since the gesture began, so rounding does not
 * build up over many moves. ACTION_DOWN records the finger's raw position and the window's x and
 * y. Each ACTION_MOVE sets the window to those start values plus the whole offset. ACTION_UP reads
 * the isMoving flag to decide whether the gesture was a tap. The params object belongs to the
 * application, so every user of it sees the moved position.
 */
package com.altator.pc.volkswagen;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Floating button over all windows. A drag moves it by changing the application's window params
 * (BaseApplication.getMywmParams) through the WindowManager; a tap without a drag calls the
 * OnSpeakListener.
 */
public class FACButton extends ImageView {

    public interface OnSpeakListener {
        void onSpeakListener();
    }

    private OnSpeakListener mListener;
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
    /**
     * Raw screen coordinates are needed because the view moves under the finger, which would shift
     * view-relative coordinates during a drag.
     */
    private float mStartRawX, mStartRawY;
    private int mStartX, mStartY;
    /**
     * Once set, the flag stays set for the rest of the gesture, so a drag that ends near its start
     * is still not a tap.
     */
    private boolean isMoving;

    public FACButton(Context context) {
        super(context);
        wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The cast throws ClassCastException unless the application class is BaseApplication.
        wmParams = ((BaseApplication) context.getApplicationContext()).getMywmParams();
    }

    public void setOnSpeakListener(OnSpeakListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartRawX = event.getRawX();
                mStartRawY = event.getRawY();
                mStartX = wmParams.x;
                mStartY = wmParams.y;
                isMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mStartRawX;
                float dy = event.getRawY() - mStartRawY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // With a slop of 8, for example, a 5 px move does nothing and a 9 px move starts
                // the drag. After that, even a 1 px offset updates the window.
                if (isMoving || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    isMoving = true;
                    // For example, a start x of 0 and a finger moved from 10 to 110 give x = 100.
                    wmParams.x = mStartX + (int) dx;
                    wmParams.y = mStartY + (int) dy;
                    wm.updateViewLayout(this, wmParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 没有拖动才算点击
                if (!isMoving && mListener != null) {
                    mListener.onSpeakListener();
                }
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN too is what makes the later MOVE and UP events of the gesture
        // reach this view.
        return true;
    }
}
