/*
 * Single-pointer touch input with a debug marker. Each MotionEvent is mapped from screen to
 * back-buffer coordinates and sent to the canvas's pointer callbacks. draw paints the last point,
 * colored by the last action, together with its coordinates.
 */
package app.graphics;

import android.view.MotionEvent;

class LegacyTouchHandler implements TouchOverlay {
    final GameCanvas target;

    /**
     * Last mapped point, -1 before any touch; a release reports this point rather than the up
     * event's own position.
     */
    private float lastX;
    private float lastY;
    /**
     * Last action seen, -1 at start, so draw keeps the caller's current color until a down, move
     * or up arrives.
     */
    private int action;

    LegacyTouchHandler(GameCanvas target){
        this.target = target;
        this.lastX = -1.0F;
        this.lastY = -1.0F;
        this.action = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reverses onDraw's transform by dividing by the scale and then subtracting the offset: x
        // 200 with scale 2 and offset 10 gives 90.
        float eventX = 1.0F * event.getX() / GameCanvas.scaleX - GameCanvas.offsetX;
        float eventY = 1.0F * event.getY() / GameCanvas.scaleY - GameCanvas.offsetY;

        // getAction is compared whole, so actions that carry a pointer index match no case and are
        // dropped.
        action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                target.pointerPressed((int) eventX, (int) eventY);
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                target.pointerReleased((int) lastX, (int) lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = eventX;
                lastY = eventY;
                target.pointerDragged((int) eventX, (int) eventY);
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    @Override
    public void draw(Graphics g) {
        switch(action){
            //DOWN - BLUE
            case MotionEvent.ACTION_DOWN:
                g.setColor(255);
                break;
            //MOVE - GREEN
            case MotionEvent.ACTION_MOVE:
                g.setColor(65280);
                break;
            //UP - RED
            case MotionEvent.ACTION_UP:
                g.setColor(16711680);
                break;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to a 22-pixel square around the point while the 20-pixel disc and
        // its 2-pixel center are drawn.
        g.setClip((int) lastX - 11, (int) lastY - 11, 22, 22);
        g.fillArc((int) lastX - 10, (int) lastY - 10, 20, 20, 0, 360);
        g.setColor(0);
        g.fillRect((int) lastX - 1, (int) lastY - 1, 2, 2);
        // A 101x31 box at top-left is then ruled on every second row under the coordinate text,
        // and the caller's clip is restored at the end.
        g.setClip(0, 0, 101, 31);
        for (int i = 0; i < 30; i += 2) {
            g.drawLine(0, i, 100, i);
        }
        g.setColor(16777215);
        g.drawString("TSX: " + lastX, 1, 1, 0);
        g.drawString("TSY: " + lastY, 1, 15, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
