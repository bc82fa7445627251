/*
 * Draws a gradient as a line between two end points with a circle for each colour stop, and turns
 * touches into edits of that gradient. Each node keeps a position from 0 to 1 along the line, and
 * its screen point is a lerp between startPoint and endPoint. A GestureDetector handles taps,
 * which select a node or insert one at an add button, while onTouchEvent drags nodes. Every
 * invalidate sends the colours, positions and end points, shifted by translation and scaled by
 * scaleFactor, to the listener. Because startPoint is first set in onSizeChanged, the listener,
 * translation and scale factor must be set before the view is first sized.
 */
package com.telrarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows controlling the color and position of gradient colors.
 */
public class GradientControllerView extends View {

    /**
     * Kept sorted by position, with the first node at 0 and the last at 1; dragging an end node
     * moves startPoint or endPoint rather than changing its position.
     */
    private List<GradientNode> nodes = new ArrayList<>();
    /**
     * The node whose colour setSelectedNodeColor changes, which removeSelectedNode removes, and
     * which onDraw rings.
     */
    private GradientNode selectedNode;
    private Paint paint;
    private GradientListener listener;
    private GestureDetector gestureDetector;

    /**
     * Also half the side of the square hit box used for both node taps and add-button taps.
     */
    private float pointRadius;
    private float selectedRingRadius;
    private float addButtonRadius;
    private float selectedBorderWidth;

    /* gradient end points in view coordinates */
    private float[] startPoint;
    private float[] endPoint;
    /**
     * Applied after subtracting translation when end points are reported to the listener.
     */
    private float scaleFactor;
    private float[] translation; /* translation of the canvas */
    private float selectedPosition; /* position of the dragged node in the gradient ranging from 0 to 1 */
    /**
     * Finger position at the last accepted event of a node drag; null when no node is being
     * dragged, which makes ACTION_MOVE do nothing.
     */
    private float[] lastTouchPoint;

    /**
     * Receives a full snapshot on each invalidate; onSelectedNodeChanged follows a tap selection
     * or a removal, and onNodesChanged follows a tap insertion.
     */
    public interface GradientListener {
        void onGradientChanged(float[] startPoint, float[] endPoint, int[] colors, float[] positions);
        void onSelectedNodeChanged(GradientNode node);
        void onNodesChanged();
    }

    public GradientControllerView(Context context) {
        this(context, null);
    }

    public GradientControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Default opaque black, mid grey and white stops at 0, 0.5 and 1.
        nodes.add(new GradientNode(0, 0xFF000000));
        nodes.add(new GradientNode(0.5f, 0xFF888888));
        nodes.add(new GradientNode(1.0f, 0xFFFFFFFF));

        selectedNode = nodes.get(0);

        paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        pointRadius = context.getResources().getDimension(R.dimen.gradient_point_radius);
        selectedBorderWidth = context.getResources().getDimension(R.dimen.selected_gradient_border_width);
        selectedRingRadius = context.getResources().getDimension(R.dimen.selected_gradient_node_ring_radius);
        addButtonRadius = context.getResources().getDimension(R.dimen.add_node_button_radius);

        // Sees every event first, because onTouchEvent passes each one here before its own drag
        // handling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float touchX = e.getX();
                float touchY = e.getY();
                float[][] gradientPoints = getGradientPoints();
                for(int i = 0; i < gradientPoints.length; i++) {
                    // The hit test is a square of side 2 * pointRadius around each node, and the
                    // first match wins, so overlapping nodes select the lower index.
                    if(touchX < gradientPoints[i][0] + pointRadius && touchX > gradientPoints[i][0] - pointRadius) {
                        if(touchY > gradientPoints[i][1] - pointRadius && touchY < gradientPoints[i][1] + pointRadius) {
                            selectedNode = nodes.get(i);
                            listener.onSelectedNodeChanged(selectedNode);
                            invalidate();
                            return true;
                        }
                    }
                }

                // Reached only when no node was hit; button i sits between nodes i and i + 1, so
                // the new node is inserted at i + 1 halfway between them, e.g. neighbours at 0 and
                // 0.5 give 0.25.
                float[][] addButtonPoints = getAddButtonsCoordinates();
                for(int i = 0; i < addButtonPoints.length; i++) {
                    if(addButtonPoints[i] != null && touchX < addButtonPoints[i][0] + pointRadius && touchX > addButtonPoints[i][0] - pointRadius) {
                        if(touchY > addButtonPoints[i][1] - pointRadius && touchY < addButtonPoints[i][1] + pointRadius) {
                            // 0xFF000000 is the negative int -16777216, so adding a random value
                            // below 0x1000000 gives a number in [-16777216, 0) whose int cast is
                            // an ARGB colour with alpha FF.
                            nodes.add(i + 1, new GradientNode(nodes.get(i).position + (nodes.get(i + 1).position - nodes.get(i).position )/ 2,
                                    (int)(Math.random() * 0x1000000 + 0xFF000000)));
                            listener.onNodesChanged();
                            // Only one node is inserted per tap; the insertion shifts later
                            // indices, so the loop stops here.
                            break;
                        }
                    }
                }

                // Runs for any tap, even one that hit nothing, and the tap is consumed.
                invalidate();
                return true;
            }

        });
    }

    /**
     * Removing an end node moves that gradient end to where its neighbour is drawn and gives the
     * neighbour position 0 or 1; e.g. start x 0, end x 100 and nodes 0, 0.25, 1: removing the
     * first sets start x to 25 and the 0.25 node to 0. Inner positions are not rescaled.
     */
    public void removeSelectedNode() {
        int pos = nodes.indexOf(selectedNode);
        if(pos == 0) {
            nodes.remove(0);
            // Reads the neighbour's old position before it is reset below; x and y each use the
            // old startPoint.
            startPoint[0] = AppUtils.lerp(startPoint[0], endPoint[0], nodes.get(0).position);
            startPoint[1] = AppUtils.lerp(startPoint[1], endPoint[1], nodes.get(0).position);
            nodes.get(0).position = 0;
        } else if(pos == nodes.size() - 1){
            nodes.remove(pos);
            // Moves pos to the new last node so it becomes the selection.
            pos--;
            endPoint[0] = AppUtils.lerp(startPoint[0], endPoint[0], nodes.get(pos).position);
            endPoint[1] = AppUtils.lerp(startPoint[1], endPoint[1], nodes.get(pos).position);
            nodes.get(pos).position = 1;
        } else {
            nodes.remove(pos);
        }

        // After removing an inner node, pos now names the node that followed it.
        selectedNode = nodes.get(pos);
        listener.onSelectedNodeChanged(selectedNode);
        invalidate();
    }

    /**
     * Looks up by exact float equality; the drag keeps selectedPosition equal to the dragged
     * node's position, and the exception makes onTouchEvent end the drag.
     */
    private int findNodeIndex(float position) throws Exception {
        for(int i = 0; i < nodes.size(); i++){
            if(position == nodes.get(i).position) {
                return i;
            }
        }
        throw new Exception("Position not found!!");
    }

    public int getNodeNumber() {
        return nodes.size();
    }

    /**
     * One colour stop; the outer class reads and writes position and color directly, as Java
     * allows for a nested class.
     */
    public static class GradientNode {
        private float position;
        private int color;

        GradientNode(float position, int color){
            this.position = position;
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Besides redrawing, reports the gradient on each call; before onSizeChanged there are no end
     * points, so nothing is reported.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if(startPoint == null) {
            return;
        }
        // Arrays are filled in list order, so positions arrive in ascending order.
        int[] gradientNodeColors = new int[nodes.size()];

        float[] gradientPositions = new float[nodes.size()];

        for(int i = 0; i < nodes.size(); i ++) {
            GradientNode node = nodes.get(i);
            gradientNodeColors[i] = node.getColor();
            gradientPositions[i] = node.position;
        }

        /* convert from view coordinates to canvas coordinates */
        float[] sStart = new float[] {(startPoint[0] - translation[0]) * scaleFactor,
                (startPoint[1] - translation[1]) * scaleFactor};

        // Example: translation (10, 20), scaleFactor 2 and endPoint (60, 120) give (100, 200).
        float[] sEnd = new float[] {(endPoint[0] - translation[0]) * scaleFactor,
                (endPoint[1] - translation[1]) * scaleFactor};

        listener.onGradientChanged(sStart, sEnd, gradientNodeColors, gradientPositions);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /* draw gradient line and node points */
        paint.setColor(Color.rgb(100, 100, 100));
        canvas.drawLine(startPoint[0], startPoint[1], endPoint[0], endPoint[1], paint);

        // Each node is a grey disc pointRadius + selectedBorderWidth wide with a disc of its
        // colour on top, which leaves a grey border.
        for(GradientNode node : nodes) {
            paint.setColor(Color.GRAY);
            canvas.drawCircle(AppUtils.lerp(startPoint[0], endPoint[0], node.position), AppUtils.lerp(startPoint[1], endPoint[1], node.position),
                    pointRadius + selectedBorderWidth, paint);
            paint.setColor(node.color);
            canvas.drawCircle(AppUtils.lerp(startPoint[0], endPoint[0], node.position), AppUtils.lerp(startPoint[1], endPoint[1], node.position),
                    pointRadius, paint);
        }

        // The paint is shared, so the style goes to STROKE for the selection ring and back to fill
        // afterwards; the stroke width is not reset, so later lines drawn with this paint use
        // selectedBorderWidth.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(selectedBorderWidth);
        paint.setColor(0xffaaaaaa);
        canvas.drawCircle(AppUtils.lerp(startPoint[0], endPoint[0], selectedNode.position), AppUtils.lerp(startPoint[1], endPoint[1], selectedNode.position), selectedRingRadius, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        /* draw center points to click to add a new node */
        float[][] addButtonPoints = getAddButtonsCoordinates();
        for(float[] addButtonPoint : addButtonPoints) {
            if(addButtonPoint == null) {
                continue;
            }
            paint.setColor(0xff505050);
            canvas.drawCircle(addButtonPoint[0], addButtonPoint[1], addButtonRadius, paint);

            paint.setColor(0xffFFFFFF);
            // The plus sign is two lines of length addButtonRadius crossing at the button centre.
            canvas.drawLine(addButtonPoint[0] - addButtonRadius /2, addButtonPoint[1], addButtonPoint[0] + addButtonRadius /2, addButtonPoint[1], paint);
            canvas.drawLine(addButtonPoint[0], addButtonPoint[1] - addButtonRadius /2, addButtonPoint[0], addButtonPoint[1] + addButtonRadius /2, paint);
        }
    }

    /**
     * @return screen coordinates of gradient nodes
     */
    private float[][] getGradientPoints() {
        // Row i is node i's screen point, so indices match the node list.
        float[][] gradientPoints = new float[nodes.size()][2];
        for(int i = 0; i < nodes.size(); i ++) {
            gradientPoints[i] = new float[] {AppUtils.lerp(startPoint[0], endPoint[0], nodes.get(i).position),
                    AppUtils.lerp(startPoint[1], endPoint[1], nodes.get(i).position)};
        }

        return gradientPoints;
    }

    /**
     * Returns positions for the buttons that would add nodes when clicked.
     * @return Array of screen coordinates of the nodes between the gradient nodes
     */
    private float[][] getAddButtonsCoordinates() {
        // One slot for each adjacent pair of nodes; slot i is the midpoint of nodes i and i + 1.
        float[][] coordinates = new float[nodes.size() - 1][];
        float[][] gradientPoints = getGradientPoints();

        for(int i = 0; i < coordinates.length; i ++) {
            float first_x = gradientPoints[i][0];
            float first_y = gradientPoints[i][1];
            float second_x = gradientPoints[i + 1][0];
            float second_y = gradientPoints[i + 1][1];

            // A button is placed only when the two nodes are more than 2 * (addButtonRadius +
            // selectedRingRadius) apart on screen. Otherwise that slot stays null.
            if(AppUtils.distance(first_x, first_y, second_x, second_y) > (addButtonRadius + selectedRingRadius)*2) {
                coordinates[i] = new float[] {AppUtils.lerp(gradientPoints[i][0], gradientPoints[i + 1][0], 0.5f),
                        AppUtils.lerp(gradientPoints[i][1], gradientPoints[i + 1][1], 0.5f)};
            }
        }

        return coordinates;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Places the line across the vertical centre from a quarter to three quarters of the
        // width, with integer division; w 1080, h 600 gives (270, 300) to (810, 300). Any dragged
        // end points are reset on each size change.
        startPoint = new float[] {w / 4 ,h / 2};
        endPoint = new float[] {w * 3/ 4, h/ 2};
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // With more than one pointer the drag state is left as is and nothing is redrawn.
        if(event.getPointerCount() > 1) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                /* pick the node under the touch point; a touch on no node drags nothing */
                lastTouchPoint = null;
                float[][] gradientPoints = getGradientPoints();
                for(int i = 0; i < gradientPoints.length; i ++) {
                    if(event.getX() < gradientPoints[i][0] + pointRadius && event.getX() > gradientPoints[i][0] - pointRadius) {
                        if(event.getY() > gradientPoints[i][1] - pointRadius && event.getY() < gradientPoints[i][1] + pointRadius) {
                            // Drags are tracked by position, not index, because taps can insert
                            // nodes and shift the indices.
                            selectedPosition = nodes.get(i).position;
                            lastTouchPoint = new float[]{event.getX(), event.getY()};
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTouchPoint = null;
                break;

            case MotionEvent.ACTION_MOVE:

                if(lastTouchPoint == null) {
                    return false;
                }

                int nodeIndex;
                try{
                    // Finds the node's current index, since taps may have inserted nodes before
                    // it.
                    nodeIndex = findNodeIndex(selectedPosition);
                } catch(Exception e) {
                    e.printStackTrace();
                    lastTouchPoint = null;
                    return false;
                }

                // Dragging an end node moves that gradient end by the finger delta, clamped to the
                // view; node positions stay as they are, so inner nodes move with the line.
                if(nodeIndex == 0) {
                    startPoint[0] += event.getX() - lastTouchPoint[0];
                    startPoint[1] += event.getY() - lastTouchPoint[1];

                    if(startPoint[0] < 0) {
                        startPoint[0] = 0;
                    } else if(startPoint[0] > getWidth()) {
                        startPoint[0] = getWidth();
                    }

                    if(startPoint[1] < 0) {
                        startPoint[1] = 0;
                    } else if(startPoint[1] > getHeight()) {
                        startPoint[1] = getHeight();
                    }

                } else if(nodeIndex == nodes.size() - 1) {
                    endPoint[0] += event.getX() - lastTouchPoint[0];
                    endPoint[1] += event.getY() - lastTouchPoint[1];

                    if(endPoint[0] < 0) {
                        endPoint[0] = 0;
                    } else if(endPoint[0] > getWidth()) {
                        endPoint[0] = getWidth();
                    }

                    if(endPoint[1] < 0) {
                        endPoint[1] = 0;
                    } else if(endPoint[1] > getHeight()) {
                        endPoint[1] = getHeight();
                    }

                } else {
                    // Turns finger movement along the dominant axis into a fraction of the line,
                    // e.g. start x 100, end x 500 and 40 px to the right give 0.1.
                    float deltaPos;

                    /* if the gradient line is too steep move the color node along the y axis */
                    if(Math.abs((endPoint[1] - startPoint[1]) / (endPoint[0] - startPoint[0])) > 1) {
                        deltaPos = (event.getY() - lastTouchPoint[1]) / (endPoint[1] - startPoint[1]);
                    } else {
                        deltaPos = (event.getX() - lastTouchPoint[0]) / (endPoint[0] - startPoint[0]);
                    }

                    // A move that would pass a neighbour is dropped; returning here skips the
                    // lastTouchPoint update, so the next move is measured from the last accepted
                    // point.
                    if((selectedPosition + deltaPos) > nodes.get(nodeIndex + 1).position) {
                        return true;
                    }

                    if((selectedPosition + deltaPos) < nodes.get(nodeIndex - 1).position) {
                        return true;
                    }

                    float x = AppUtils.lerp(startPoint[0], endPoint[0], selectedPosition + deltaPos);
                    float y = AppUtils.lerp(startPoint[1], endPoint[1], selectedPosition + deltaPos);

                    // Also refuses moves that would bring the node within 2 * selectedRingRadius
                    // of a neighbour on screen, which keeps selection rings from overlapping.
                    if(AppUtils.distance(x, y, AppUtils.lerp(startPoint[0], endPoint[0], nodes.get(nodeIndex + 1).position),
                            AppUtils.lerp(startPoint[1], endPoint[1], nodes.get(nodeIndex + 1).position)) < selectedRingRadius*2) {
                        return true;
                    }

                    if(AppUtils.distance(x, y, AppUtils.lerp(startPoint[0], endPoint[0], nodes.get(nodeIndex - 1).position),
                            AppUtils.lerp(startPoint[1], endPoint[1], nodes.get(nodeIndex - 1).position)) < selectedRingRadius*2) {
                        return true;
                    }

                    nodes.get(nodeIndex).position += deltaPos;
                    // Keeps selectedPosition equal to the node's position so findNodeIndex finds
                    // it on the next move.
                    selectedPosition = nodes.get(nodeIndex).position;
                }

                lastTouchPoint = new float[]{event.getX(), event.getY()};
                break;
        }
        // Down and up events also trigger a redraw and a report to the listener.
        invalidate();
        return true;
    }

    public void setGradientViewListener(GradientListener l) {
        listener = l;
    }

    /**
     * Changes the node in place and reports the new colours at once.
     */
    public void setSelectedNodeColor(int color) {
        selectedNode.color = color;
        invalidate();
    }

    /**
     * Keeps the caller's array, so later changes to it show in the next report.
     */
    public void setPointsTranslation(float[] translation) {
        this.translation = translation;
    }

    public void setPointsScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

}
