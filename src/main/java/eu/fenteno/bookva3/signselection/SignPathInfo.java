/*
 * Holds the grid of sign cells for one board and builds the thread path that links them in index
 * order. Each index is turned into a cell through posMapper when one is set, otherwise by division
 * by colCount, and getArea converts that cell into an Android RectF, optionally inset.
 * calculateThreadPath walks the cells once and reads the SignSelectionEnabled rules: selectable
 * signs get straight or corner segments and the rest get looping detours. It also snapshots the
 * path up to the last opened sign. setPosMapper and setSignSelectionEnabled must come before
 * calculateThreadPath, since both feed it.
 */
package eu.fenteno.bookva3.signselection;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

import java.util.Random;

public class SignPathInfo {

    private static final String TAG = "SignPathInfo";

    private SignAreas signAreas;
    private Point[] posMapper;
    private Path signThreadPath;

    private Random random = new Random();

    /**
     * Fraction of a cell's width and height cut from each side before the thread geometry is
     * taken. The inset is symmetric, so centers stay put and only the half sizes used for detours
     * shrink; a 100-wide cell gives halfWidth 40.
     */
    private float areaThreadPadding = 0.1f;
    private SignSelectionEnabled signSelectionEnabled;
    /**
     * Copy of the thread path as it stood after the segment of the last opened sign; null until
     * such a sign is met at an interior index.
     */
    private Path openThreadPath;

    public SignPathInfo(SignAreas signAreas) {
        this.signAreas = signAreas;
    }

    /**
     * Cell for idx as an Android RectF, copied from the corners of the library rect.
     */
    public RectF getArea(int idx) {
        int[] colRowNum = getColRowNum(idx);
        eu.fenteno.mw.shapes.RectF area = signAreas.getArea(colRowNum[0], colRowNum[1]);
        return new RectF(area.leftTop.x, area.leftTop.y, area.rightBottom.x, area.rightBottom.y);
    }

    /**
     * Insets every side by paddingPart of the cell's size: a 100 x 60 cell at 0.1 loses 10 left
     * and right and 6 top and bottom, leaving 80 x 48 around the same center.
     */
    public RectF getArea(int idx, float paddingPart) {
        int[] colRowNum = getColRowNum(idx);
        eu.fenteno.mw.shapes.RectF area = signAreas.getArea(colRowNum[0], colRowNum[1]);
        float paddingX = area.getWidth() * paddingPart;
        float paddingY = area.getHeight() * paddingPart;
        return new RectF(area.leftTop.x + paddingX, area.leftTop.y + paddingY, area.rightBottom.x - paddingX, area.rightBottom.y - paddingY);
    }

    /**
     * Returns {col, row} for signAreas.getArea. Without posMapper, colNum is idx / colCount and
     * rowNum the remainder, so with colCount 3, idx 7 gives {2, 1}. With a posMapper, idx must be
     * below its length.
     */
    private int[] getColRowNum(int idx) {
        int colNum, rowNum;
        if(posMapper != null) {
            Point map = posMapper[idx];
            colNum = map.x;
            rowNum = map.y;
        } else {
            colNum = idx / signAreas.colCount;
            rowNum = idx - (signAreas.colCount * colNum);
        }
        return new int[] {colNum, rowNum};
    }

    public Point[] getPosMapper() {
        return posMapper;
    }

    public void setPosMapper(Point[] posMapper) {
        this.posMapper = posMapper;
    }

    public Path getSignThreadPath() {
        return signThreadPath;
    }

    public Path getOpenThreadPath() {
        return openThreadPath;
    }

    public void setSignThreadPath(Path signThreadPath) {
        this.signThreadPath = signThreadPath;
    }

    /**
     * Hit-tests against the unpadded cells in index order, so the first match wins, and returns -1
     * when the point lies in no cell. The result can reach cellCount - 1, which callers compare
     * with their own sign count.
     */
    public int findSelectedArea(PointF currentPosition) {
        for(int i=0; i < signAreas.cellCount; i++) {
            RectF area = getArea(i);
            if(area.contains(currentPosition.x, currentPosition.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the path from scratch on each call, and fewer than two cells leaves it empty. signs
     * is read at indices 1 to cellCount - 2, so it must cover those.
     */
    public void calculateThreadPath(Sign[] signs) {
        signThreadPath = new Path();
        if(signAreas.cellCount < 2) {
            return;
        }
        // Each interior segment starts at the midpoint left by the previous one and ends at the
        // midpoint between this cell and the next; only the first and last cells are reached at
        // their centers.
        RectF area, nextArea = null, previousArea = getArea(0, areaThreadPadding);
        signThreadPath.moveTo(previousArea.centerX(), previousArea.centerY());
        // Side for the next straight-run detour. It is flipped before each such detour so
        // consecutive ones alternate, and each corner detour sets it to a fixed value.
        boolean curveSide = random.nextBoolean(); // true - left, false - right
        for(int i=1; i < signAreas.cellCount-1; i++) {
            // The nextArea from the previous pass becomes this pass's area, so each cell is
            // computed once inside the loop.
            area = nextArea != null ? nextArea : getArea(i, areaThreadPadding);
            nextArea = getArea(i + 1, areaThreadPadding);
            // xSame means previous, current and next share a center x, a vertical run, and ySame
            // the same for y. xNextSame alone tells whether the exit leg is vertical.
            boolean xNextSame = PointUtils.floatsEqual(area.centerX(), nextArea.centerX());
            boolean xSame = PointUtils.floatsEqual(area.centerX(), previousArea.centerX()) && xNextSame;
            boolean ySame = PointUtils.floatsEqual(area.centerY(), previousArea.centerY()) && PointUtils.floatsEqual(area.centerY(), nextArea.centerY());
            // Midpoint between this cell and the next, where every branch ends: centers (50, 10)
            // and (90, 10) give (70, 10).
            float xEnd = (nextArea.centerX() + area.centerX())/2f;
            float yEnd = (nextArea.centerY() + area.centerY())/2f;
            float halfWidth = area.width()/2, halfHeight = area.height()/2;
            if(xSame || ySame) {
                if(enabled(signs[i])) {
                    signThreadPath.lineTo((nextArea.centerX() + area.centerX())/2, (nextArea.centerY() + area.centerY())/2);
                } else {
                    // An unselectable sign on a straight run bulges out by half the padded cell.
                    // For ySame with previous (10, 10), current (50, 10), next (90, 10) and
                    // curveSide true, the control point is (30, 10 - halfHeight) and the end is
                    // (70, 10 - halfHeight), then (70, 10). drawRoundPath therefore curves above
                    // the cell and rejoins the line at the midpoint.
                    curveSide = !curveSide;
                    float controlX, endX, controlY, endY;
                    if (xSame) {
                        controlX = endX = curveSide ? area.centerX() - halfWidth : area.centerX() + halfWidth;
                        controlY = (area.centerY() + previousArea.centerY())/2;
                        endY = (area.centerY() + nextArea.centerY())/2;
                    } else {
                        controlY = endY = curveSide ? area.centerY() - halfHeight : area.centerY() + halfHeight;
                        controlX = (area.centerX() + previousArea.centerX())/2;
                        endX = (area.centerX() + nextArea.centerX())/2;
                    }
                    drawRoundPath(signThreadPath, controlX, controlY, endX, endY, xEnd, yEnd);
                }
            } else {
                // On a turn, a cubic with both control points on the cell center rounds the corner
                // while passing close to the sign.
                if (enabled(signs[i])) {
                    signThreadPath.cubicTo(area.centerX(), area.centerY(), area.centerX(), area.centerY(),
                            (nextArea.centerX() + area.centerX())/2, (nextArea.centerY() + area.centerY())/2);
                } else if (previousArea.centerX() < nextArea.centerX() && previousArea.centerY() < nextArea.centerY()) {
                    if(xNextSame) {
                        drawRoundPath(signThreadPath, area.centerX() - halfWidth, area.centerY() - halfHeight,
                                area.centerX() + halfWidth, area.centerY() - halfHeight,
                                area.centerX() + halfWidth, area.centerY() + halfHeight, xEnd, yEnd);
                        curveSide = false;
                    } else {
                        drawRoundPath(signThreadPath, area.centerX() - halfWidth, area.centerY() - halfHeight,
                                area.centerX() - halfWidth, area.centerY() + halfHeight,
                                area.centerX() + halfWidth, area.centerY() + halfHeight, xEnd, yEnd);
                        curveSide = false;
                    }
                } else if (previousArea.centerX() > nextArea.centerX() && previousArea.centerY() > nextArea.centerY()) {
                    if(xNextSame) {
                        drawRoundPath(signThreadPath, area.centerX() + halfWidth, area.centerY() + halfHeight,
                                area.centerX() - halfWidth, area.centerY() + halfHeight,
                                area.centerX() - halfWidth, area.centerY() - halfHeight, xEnd, yEnd);
                        curveSide = true;
                    } else {
                        drawRoundPath(signThreadPath, area.centerX() + halfWidth, area.centerY() + halfHeight,
                                area.centerX() + halfWidth, area.centerY() - halfHeight,
                                area.centerX() - halfWidth, area.centerY() - halfHeight, xEnd, yEnd);
                        curveSide = true;
                    }
                } else if (previousArea.centerX() > nextArea.centerX() && previousArea.centerY() < nextArea.centerY()) {
                    if(xNextSame) {
                        drawRoundPath(signThreadPath, area.centerX() + halfWidth, area.centerY() - halfHeight,
                                area.centerX() - halfWidth, area.centerY() - halfHeight,
                                area.centerX() - halfWidth, area.centerY() + halfHeight, xEnd, yEnd);
                        curveSide = true;
                    } else {
                        drawRoundPath(signThreadPath, area.centerX() + halfWidth, area.centerY() - halfHeight,
                                area.centerX() + halfWidth, area.centerY() + halfHeight,
                                area.centerX() - halfWidth, area.centerY() + halfHeight, xEnd, yEnd);
                        curveSide = false;
                    }
                } else {
                    if(xNextSame) {
                        drawRoundPath(signThreadPath, area.centerX() - halfWidth, area.centerY() + halfHeight,
                                area.centerX() + halfWidth, area.centerY() + halfHeight,
                                area.centerX() + halfWidth, area.centerY() - halfHeight, xEnd, yEnd);
                        curveSide = false;
                    } else {
                        drawRoundPath(signThreadPath, area.centerX() - halfWidth, area.centerY() + halfHeight,
                                area.centerX() - halfWidth, area.centerY() - halfHeight,
                                area.centerX() + halfWidth, area.centerY() - halfHeight, xEnd, yEnd);
                        curveSide = true;
                    }
                }
            }
            // The current cell becomes the previous one for the next pass, so the comparisons
            // always look at three consecutive indices.
            previousArea = area;
            // Only interior indices are checked, so an opened sign in the first or last cell does
            // not set openThreadPath here.
            if(lastOpened(signs[i])) {
                openThreadPath = new Path(signThreadPath);
            }
        }
        // with only two cells the loop never runs, so the last area is still unknown
        if(nextArea == null) {
            nextArea = getArea(signAreas.cellCount - 1, areaThreadPadding);
        }
        // The path ends exactly at the last cell's center.
        signThreadPath.lineTo(nextArea.centerX(), nextArea.centerY());
    }

    private boolean enabled(Sign sign) {
        // Without rules, every sign counts as selectable.
        return signSelectionEnabled == null ? true : signSelectionEnabled.isSelectionEnabled(sign);
    }

    private boolean lastOpened(Sign sign) {
        // Without rules, no sign is the last opened one; sign must not be null here.
        return signSelectionEnabled == null ? false : sign.equals(signSelectionEnabled.getLastOpenSign());
    }

    @Override
    public String toString() {
        return "SignPathInfo{" +
                "signAreas=" + signAreas +
                ", signThreadPath=" + signThreadPath +
                '}';
    }

    /**
     * Lists each cell's unpadded area by index, for logging.
     */
    public String toLongString() {
        String areas = "";
        for(int i=0; i < signAreas.cellCount; i++) {
            areas += i + ": " + getArea(i).toShortString() + " ";
        }
        return "SignPathInfo{" +
                "signAreas=" + signAreas +
                "," + areas +
                '}';
    }

    public void setSignSelectionEnabled(SignSelectionEnabled signSelectionEnabled) {
        this.signSelectionEnabled = signSelectionEnabled;
    }

    /**
     * coords are x,y pairs: all but the last pair are control points and the last is the end
     * point. Every quadratic except the last ends halfway between its control and the next
     * control, so the joins stay smooth. With four pairs c0, c1, c2, p the calls are quadTo(c0,
     * mid(c0, c1)), quadTo(c1, mid(c1, c2)), quadTo(c2, p). At least two pairs are needed to draw
     * anything.
     */
    private void drawRoundPath(Path path, float...coords) {
        int count = (coords.length/2)-1;
        for(int i=0; i<count; i++) {
            if (i != count-1) {
                float lastControlX = (coords[i * 2] + coords[i * 2 + 2])/2;
                float lastControlY = (coords[i * 2+1] + coords[i * 2 + 3])/2;
                path.quadTo(coords[i*2], coords[i*2+1], lastControlX, lastControlY);
            } else {
                path.quadTo(coords[i*2], coords[i*2+1], coords[i*2+2], coords[i*2+3]);
            }
        }
    }

}
