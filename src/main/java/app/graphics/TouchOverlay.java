/*
 * Contract for touch handlers that consume MotionEvents and draw an overlay.
 */
package app.graphics;

import android.view.MotionEvent;

interface TouchOverlay {
    boolean onTouchEvent(MotionEvent event);
    void draw(Graphics g);
}
