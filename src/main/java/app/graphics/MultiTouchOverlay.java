/*
 * Turns Android multi-touch events into GameCanvas pointer calls in game coordinates, finding the
 * acting pointer with getActionMasked and getActionIndex. The per-action handling, the tracking
 * arrays and the debug drawing match LegacyTouchOverlay, which reads the index from raw action
 * bits instead. Each reported pointer triggers notifyPointer with its id, then pointerPressed,
 * pointerDragged or pointerReleased. Slot states are 0 pressed, 1 released and 2 dragged.
 */
package app.graphics;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class MultiTouchOverlay implements TouchOverlay {

    final GameCanvas target;

    public MultiTouchOverlay(GameCanvas target, Method pointerMethod) {
        this.target = target;
        this.pointerMethod = pointerMethod;
    }

    /**
     * Calls the reflected method on target with the id boxed as an Integer. Any exception is
     * swallowed, so the pointer call that follows runs regardless.
     */
    public void notifyPointer(int pointer) {
        try {
            pointerMethod.invoke(target, new Integer(pointer));
        } catch (Exception e) {}
    }

    Method pointerMethod;

    private float[] touchX;
    private float[] touchY;
    private int[] touchStates;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Arrays are created once, sized by GameCanvas.pointerCount at the first event, with each
        // slot released at (-1, -1). Ids at or above that count are never stored.
        if (touchX == null) {
            touchX = new float[GameCanvas.pointerCount];
            touchY = new float[GameCanvas.pointerCount];
            touchStates = new int[GameCanvas.pointerCount];
            for (int i = 0; i < GameCanvas.pointerCount; i++) {
                touchX[i] = -1.0f;
                touchY[i] = -1.0f;
                touchStates[i] = 1;
            }
        }

        int i;
        // getActionMasked drops the pointer-index bits, so a second finger going down yields
        // ACTION_POINTER_DOWN, with getActionIndex giving its index.
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int pointerCount = event.getPointerCount();
        // Game coordinate = raw / scale - offset. Raw y 480 with scaleY 2 and offsetY 16 gives
        // 224, and a later int cast truncates 224.7 to 224.
        float px = ((float)(event.getX(pointerIndex) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
        float py = ((float)(event.getY(pointerIndex) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;

        // Unlisted actions such as ACTION_CANCEL fall to default and change no slot. The method
        // returns true for every event.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // The acting pointer is handled only when its id fits the arrays. Ids reached in the
            // loops below are checked the same way.
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                target.pointerPressed((int) px, (int) py);
                touchX[pointerId] = px;
                touchY[pointerId] = py;
                touchStates[pointerId] = 0;
            }
            // If ACTION_DOWN already lists other pointers, each of them that has a slot is
            // reported as pressed as well.
            if (pointerCount > 1) {
                for (i = 0; i < pointerCount; i++) {
                    if (i != pointerIndex && event.getPointerId(i) < GameCanvas.pointerCount) {
                        px = ((float)(event.getX(i) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
                        py = ((float)(event.getY(i) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;
                        pointerId = event.getPointerId(i);

                        notifyPointer(pointerId);
                        target.pointerPressed((int) px, (int) py);
                        touchX[pointerId] = px;
                        touchY[pointerId] = py;
                        touchStates[pointerId] = 0;
                    }
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                target.pointerPressed((int) px, (int) py);
                touchX[pointerId] = px;
                touchY[pointerId] = py;
                touchStates[pointerId] = 0;
            }
            // The newly pressed pointer is excluded, and every other slotted pointer is reported
            // as a drag at its current position. px, py and pointerId are overwritten here.
            for (i = 0; i < pointerCount; i++) {
                if (i != pointerIndex && event.getPointerId(i) < GameCanvas.pointerCount) {
                    px = ((float)(event.getX(i) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
                    py = ((float)(event.getY(i) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;
                    pointerId = event.getPointerId(i);

                    notifyPointer(pointerId);
                    target.pointerDragged((int) px, (int) py);
                    touchX[pointerId] = px;
                    touchY[pointerId] = py;
                    touchStates[pointerId] = 2;
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                // Releases at the slot's stored position from earlier events, not at this event's
                // coordinates; a slot never pressed still holds -1.
                target.pointerReleased((int) touchX[pointerId], (int) touchY[pointerId]);
                touchStates[pointerId] = 1;
            }
            for (i = 0; i < pointerCount; i++) {
                if (i != pointerIndex && event.getPointerId(i) < GameCanvas.pointerCount) {
                    px = ((float)(event.getX(i) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
                    py = ((float)(event.getY(i) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;
                    pointerId = event.getPointerId(i);

                    notifyPointer(pointerId);
                    target.pointerDragged((int) px, (int) py);
                    touchX[pointerId] = px;
                    touchY[pointerId] = py;
                    touchStates[pointerId] = 2;
                }
            }
            break;

        // Every pointer in the event is reported as dragged, the one at the action index first.
        case MotionEvent.ACTION_MOVE:
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                target.pointerDragged((int) px, (int) py);
                touchX[pointerId] = px;
                touchY[pointerId] = py;
                touchStates[pointerId] = 2;
            }
            if (pointerCount > 1) {
                for (i = 0; i < pointerCount; i++) {
                    if (i != pointerIndex && event.getPointerId(i) < GameCanvas.pointerCount) {
                        px = ((float)(event.getX(i) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
                        py = ((float)(event.getY(i) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;
                        pointerId = event.getPointerId(i);

                        notifyPointer(pointerId);
                        target.pointerDragged((int) px, (int) py);
                        touchX[pointerId] = px;
                        touchY[pointerId] = py;
                        touchStates[pointerId] = 2;
                    }
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                target.pointerReleased((int) touchX[pointerId], (int) touchY[pointerId]);
                touchStates[pointerId] = 1;
            }
            if (pointerCount > 1) {
                // Iterates slots, not event pointers. Every slot other than pointerId that is
                // still pressed or dragged gets a release at its stored position.
                for (i = 0; i < GameCanvas.pointerCount; i++) {
                    if (i != pointerId) {
                        if (touchStates[i] != 1) {
                            notifyPointer(i);
                            target.pointerReleased((int) touchX[i], (int) touchY[i]);
                            touchStates[i] = 1;
                        }
                    }
                }
            }
            break;

        default:
            break;
        }
        return true;
    }

    @Override
    public void draw(Graphics g) {
        if (touchX != null) {
            switch (touchStates[0]) {
            case 0:
                g.setColor(0x0000FF);
                break;

            case 1:
                g.setColor(0xFF0000);
                break;

            case 2:
                g.setColor(0x00FF00);
                break;
            }
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();

            // The clip box starts 11 pixels before the point and is 22 wide, one pixel wider on
            // each side than the disc.
            g.setClip((int) touchX[0] - 11, (int) touchY[0] - 11, 22, 22);
            g.fillArc((int) touchX[0] - 10, (int) touchY[0] - 10, 20, 20, 0, 360);
            g.setColor(0x000000);
            g.fillRect((int) touchX[0] - 1, (int) touchY[0] - 1, 2, 2);
            g.setClip(0, 0, 101, 31);
            // The colour is still black from the centre dot, so these are 15 lines at even y from
            // 0 to 28.
            for (int i = 0; i < 30; i += 2) {
                g.drawLine(0, i, 100, i);
            }
            g.setColor(0xFFFFFF);
            g.drawString("TSX: " + touchX[0], 1, 1, 0);
            g.drawString("TSY: " + touchY[0], 1, 15, 0);
            // Restores the caller's clip saved above, so later drawing is not confined to the
            // panel.
            g.setClip(clipx, clipy, w, h);

        }
    }
}
