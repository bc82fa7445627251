/*
 * Turns two-finger touch events into a stream of small rotation angles in degrees.
 * ACTION_POINTER_DOWN records both pointer ids and positions as the reference. Each ACTION_MOVE
 * with the same ids measures the angle between the reference line and the current line through the
 * two points and reports it to the listener. The current points then become the new reference, so
 * each callback carries only the change since the last move.
 */
package com.telrarel.app;

import android.view.MotionEvent;

public class RotationGestureDetector {

    private float[][] currentPoints = new float[2][2];
    private float[][] initialPoints = new float[2][2];

    private int firstPointerId;
    private int secondPointerId;

    private RotationListener listener;

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
    }

    public interface RotationListener {
        void onRotate(float degrees);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Events with any other pointer count are ignored but still reported as handled.
        if (event.getPointerCount() != 2) {
            return true;

        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                firstPointerId = event.getPointerId(0);
                secondPointerId = event.getPointerId(1);

                initialPoints[0][0] = event.getX(0);
                initialPoints[0][1] = event.getY(0);
                initialPoints[1][0] = event.getX(1);
                initialPoints[1][1] = event.getY(1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The pointers no longer match the recorded ids, so the event is left unhandled
                // and the reference is not updated.
                if (firstPointerId != event.getPointerId(0) ||
                        secondPointerId != event.getPointerId(1)) {
                    return false;
                }

                currentPoints[0][0] = event.getX(0);
                currentPoints[0][1] = event.getY(0);
                currentPoints[1][0] = event.getX(1);
                currentPoints[1][1] = event.getY(1);

                float angle = computeAngle(initialPoints, currentPoints);

                this.listener.onRotate(angle);

                initialPoints[0][0] = currentPoints[0][0];
                initialPoints[0][1] = currentPoints[0][1];
                initialPoints[1][0] = currentPoints[1][0];
                initialPoints[1][1] = currentPoints[1][1];
                break;
            }

            default: {
                break;
            }
        }

        return true;
    }

    private static float computeAngle(float[][] prevPts, float[][] currentPts) {
        // Angle between the two lines from their slopes: tan(angle) = |(m1 - m2) / (1 + m1 * m2)|.
        double dx1 = prevPts[1][0] - prevPts[0][0];
        // A vertical line would divide by zero; dividing by 1e-8 instead gives a very steep,
        // finite slope.
        double m1 = (prevPts[1][1] - prevPts[0][1]) / (dx1 == 0 ? 1e-8 : dx1);

        double dx2 = currentPts[1][0] - currentPts[0][0];
        double m2 = (currentPts[1][1] - currentPts[0][1]) / (dx2 == 0 ? 1e-8 : dx2);
        double p1 = m1 * m2;

        // Slopes whose product is -1 are perpendicular and would make the denominator zero.
        // Example of the other branch: from (0,0)-(10,0) to (0,0)-(10,10), m1 = 0 and m2 = 1, so
        // atan(1) gives 45 degrees, and m2 > m1 makes it -45.
        if (p1 == -1) {
            return 90;
        } else {
            return (m2 > m1 ? -1 : 1) * (float) Math.toDegrees(Math.atan(Math.abs((m1 - m2) / (1 + p1))));
        }
    }
}
