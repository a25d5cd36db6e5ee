/*
 * Feeds Android touch events to a GameCanvas in game coordinates. onTouchEvent decodes the action,
 * divides raw positions by GameCanvas.scaleX or scaleY and subtracts offsetX or offsetY. For each
 * pointer it reports, it first calls notifyPointer with the pointer id and then pointerPressed,
 * pointerDragged or pointerReleased. Slot states are 0 pressed, 1 released and 2 dragged. draw
 * reads slot 0 only and paints nothing before the first event.
 */
package app.graphics;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Touch overlay that reads the pointer index from bits 8-15 of the raw action word. It reports
 * every pointer that has a slot to the canvas and keeps per-pointer state for the debug drawing.
 */
class LegacyTouchOverlay implements TouchOverlay {

    final GameCanvas target;

    public LegacyTouchOverlay(GameCanvas target, Method pointerMethod) {
        this.target = target;
        this.pointerMethod = pointerMethod;
    }

    /**
     * Invokes the reflected method on target with the id boxed as an Integer. Any exception,
     * including one from a null method, is caught and dropped, so the pointer call that follows
     * still runs.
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

        // Sized once from the value GameCanvas.pointerCount has at the first event; a later change
        // to that count does not resize the arrays. Every slot starts released at (-1, -1).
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
        int action = event.getAction();
        // the pointer index is packed into bits 8-15 of the action
        int pointerIndex = (action & 0xFF00) >> 8;
        // Pointer ids index the arrays directly; a pointer whose id is not below
        // GameCanvas.pointerCount has no slot and is skipped.
        int pointerId = event.getPointerId(pointerIndex);
        int pointerCount = event.getPointerCount();
        // Game coordinate = raw / scale - offset, so raw x 300 with scaleX 1.5 and offsetX 10
        // gives 190. The int casts at the call sites truncate toward zero, so 12.9 becomes 12.
        float px = ((float)(event.getX(pointerIndex) * 1.0f) / GameCanvas.scaleX) - GameCanvas.offsetX;
        float py = ((float)(event.getY(pointerIndex) * 1.0f) / GameCanvas.scaleY) - GameCanvas.offsetY;

        // Switches on the low byte: raw action 0x0105 has pointer index 1 and low byte 5,
        // ACTION_POINTER_DOWN. Unlisted actions such as ACTION_CANCEL reach default and leave
        // every slot unchanged. True is returned for every event.
        switch (action & 0xFF) {
        case MotionEvent.ACTION_DOWN:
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

        // A further pointer goes down. It is reported pressed at its own position, and every other
        // slotted pointer is reported dragged at its current position.
        case MotionEvent.ACTION_POINTER_DOWN:
            if (pointerId < GameCanvas.pointerCount) {
                notifyPointer(pointerId);
                target.pointerPressed((int) px, (int) py);
                touchX[pointerId] = px;
                touchY[pointerId] = py;
                touchStates[pointerId] = 0;
            }

            // This loop reuses px, py and pointerId, so after it they describe the last pointer
            // visited, not the acting one.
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

        // The release is reported at the slot's position stored by an earlier event, not at this
        // event's coordinates. A slot never pressed still holds -1, -1. Pointers still down are
        // then reported dragged.
        case MotionEvent.ACTION_POINTER_UP:
			if (pointerId < GameCanvas.pointerCount) {
				notifyPointer(pointerId);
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
                // Walks slots rather than event pointers. It releases every slot other than the
                // lifted one that is not already released, at its stored position, so no slot
                // stays pressed or dragged after the final up.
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
            g.setClip((int) touchX[0] - 11, (int) touchY[0] - 11, 22, 22);
            g.fillArc((int) touchX[0] - 10, (int) touchY[0] - 10, 20, 20, 0, 360);
            g.setColor(0x000000);
            g.fillRect((int) touchX[0] - 1, (int) touchY[0] - 1, 2, 2);
            // The colour is still black from the dot, so the 15 lines at y = 0, 2, ..., 28 are
            // black stripes behind the text.
            g.setClip(0, 0, 101, 31);
            for (int i = 0; i < 30; i += 2) {
                g.drawLine(0, i, 100, i);
            }
            g.setColor(0xFFFFFF);

            g.drawString("TSX: " + touchX[0], 1, 1, 0);
            g.drawString("TSY: " + touchY[0], 1, 15, 0);

            g.setClip(clipx, clipy, w, h);

        }
    }
}
