/*
 * Splits, merges and measures the line and arc shapes of a sign, and derives angles, distances and
 * trimmed or morphed shapes from them. desegment(Sign) sends each non-empty multiline through
 * consolidate, then desegment(Multiline), then removeCarlics. Short, nearly straight segments are
 * merged before the split at sharp turns, and tiny pieces are dropped afterwards. join repeatedly
 * merges multilines whose endpoints meet at a mild angle, while joinLines appends one multiline to
 * another. Angles are in degrees throughout, most comparisons are built on getLineAngle, and
 * addSweepAngle and joinLines change the shapes passed to them.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.analyze.Conf;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Класс для работы с фигурами
 *
 */
public class ShapeUtils {
	/**
	 * Every debug message below is guarded by a LOG.isDbg() or LOG.isTrace() check.
	 */
	private static final L LOG = L.getLog("ShapeUtils");

	/**
	 * Length below which a segment counts as short: consolidate merges such segments into the one
	 * before them, and desegment holds them back in runs. It is read from Conf once, when the
	 * class is initialised.
	 */
	private static final float MIN_NOTABLE_SEG_LENGTH_LOW = Conf
			.getF("MIN_NOTABLE_SEG_LENGTH_LOW");
	/**
	 * Largest turn, in degrees, allowed between the touching end segments of two multilines for
	 * join to merge them; a larger turn rejects that pair.
	 */
	private static final float MAX_JOIN_ANGLE_DIFF = 45;
	/**
	 * Endpoints closer than this count as touching in join; the comparison is strict.
	 */
	private static final float MIN_JOIN_DISTANCE = 0.05f;
	/**
	 * calculateDistance samples segments longer than this; a segment of length 0.5 passes
	 * interpolate a count of (int)(2 * 0.5 / 0.1) = 10.
	 */
	private static final float MIN_LEN_FOR_DISTANCE = 0.1f;

	/**
	 * Turn in degrees beyond which desegment starts a new piece and below which consolidate merges
	 * a short segment; a turn exactly equal to it does neither.
	 */
	private static final float MIN_NOTABLE_ANGLE = Conf.getF("MIN_NOTABLE_ANGLE");
	/**
	 * Length limit that removeCarlics applies to the pieces desegment produces.
	 */
	private static final float MAX_CARLIC_SIZE = Conf.getF("MAX_CARLIC_SIZE");

	/**
	 * Удаление точек
	 *
	 * @param sign исходный знак
	 * @return новый знак
	 */
	public static Sign desegment(Sign sign) {
		// Shapes that are not multilines pass through in their original order; the input sign's
		// list is only read, and a new Sign with the same id is returned.
		List<ComparableShape> desegmented = new ArrayList<ComparableShape>();
		for (ComparableShape shape : sign.getShapeList()) {
			if (shape instanceof Multiline) {
				Multiline ml = (Multiline) shape;
				// A multiline with no segments adds nothing, so it vanishes from the result.
				if (ml.getShapesCount() > 0) {
					// Merging first lets desegment see fewer short segments, so nearly straight
					// runs of small steps do not start pieces of their own.
					ml = consolidate(ml);
					// removeCarlics may drop every piece, including an unsplit multiline shorter
					// than MAX_CARLIC_SIZE.
					List<Multiline> desegmentResults = removeCarlics(desegment(ml));
					desegmented.addAll(desegmentResults);
				}
			} else {
				desegmented.add(shape);
			}
		}
		if (LOG.isDbg()) {
			LOG.d("desegment of " + sign.getId() + " from "
					+ sign.getShapeList().size() + " to " + desegmented.size());
			LOG.d("++ NEW SEGMENTS: ++");
			for (ComparableShape c : desegmented)
				LOG.d(c.toStringShort() + ", ");
		}
		return new Sign(sign.getId(), desegmented);
	}

	/**
	 * Removes in place through the iterator and returns the same list; a length exactly equal to
	 * MAX_CARLIC_SIZE is kept. Every list desegment(Multiline) returns is a new ArrayList, so
	 * removal through the iterator is supported.
	 */
	private static final List<Multiline> removeCarlics(List<Multiline> lines) {
		Iterator<Multiline> it = lines.iterator();
		while (it.hasNext()) {
			Multiline l = it.next();// remove carlic (multiline shorter than MAX_CARLIC_SIZE)
			if(l.getLength() < MAX_CARLIC_SIZE) {
				it.remove();
			}
		}
		return lines;
	}

	/*
	 * Угол между двумя линиями.
	 */
	public static float getAngleDiff(Line line, Line anotherLine) {
		// Both angles come from getLineAngle and are compared with arcDirection 0, so the shorter
		// way round is returned: for 350 and 10, to180 gives -10 and 10, diff is 20 against 340,
		// and 20 is returned.
		float angle = 0, angle2 = 0, diff;
		angle = getLineAngle(line);
		angle2 = getLineAngle(anotherLine);
		diff = getAngleDiff(angle, angle2, 0);
		return diff;
	}

	/**
	 * Shifts angles above 180 down by one turn; Java's % keeps the sign, so 270 gives -90, 180
	 * stays 180, and -200 comes back as -200.
	 */
	public static float to180(float angle) {
		return (angle>180 ? angle-360 : angle) % 360;
	}


	/**
	 * diff is the direct gap between the two angles after to180 and diff2 the gap the other way
	 * round; with arcDirection 0 the smaller is returned, so angles in 0..360 give a result in
	 * 0..180.
	 */
	public static float getAngleDiff(float angle, float angle2, int arcDirection) {
		angle = to180(angle);
		angle2 = to180(angle2);
		float diff = Math.abs(angle2 - angle);
		float diff2 = 360 - Math.abs(diff);
		float diffResult;
		if(arcDirection == 0) {
			if(Math.abs(diff) < Math.abs(diff2)) {
				diffResult = diff;
			} else {
				diffResult = diff2;
			}
		} else {
			// A nonzero arcDirection picks the gap travelled in that direction: for 10 and 350
			// (to180 gives -10), stepping by -1 × 20 from 10 reaches -10 so 20 is returned, while
			// arcDirection 1 reaches 30 and 340 is returned.
			if(PointUtils.floatsEqual(to180(angle + arcDirection * diff), angle2))
				diffResult = diff;
			else diffResult = diff2;
		}
		if(LOG.isDbg())
			LOG.d("getAngleDiff: " + angle + " - " + angle2 + ", " + diffResult + ", arcDirection: " + arcDirection);
		return diffResult;
	}

	/**
	 * Splits a multiline at sharp turns into pieces that keep every segment in its original order.
	 * A turn is measured against prevLine, which changes only when a piece is split off, so it is
	 * a segment from the current piece rather than the one just before. Short segments that turn
	 * sharply are collected in sequentNotNotableLines instead of splitting on their own.
	 */
	public static List<Multiline> desegment(Multiline shape) {
		List<Multiline> result;
		// Multilines with flag 1 set, or with fewer than two segments, come back unsplit as a
		// single-element list, which removeCarlics may still empty.
		if (shape.isFlag(Multiline.FLAG_ARC_TAIL) || shape.getShapesCount() < 2)
			result = new ArrayList<Multiline>(Collections.nCopies(1, shape));
		else {
			result = new ArrayList<Multiline>();
			Line prevLine = shape.getShape(0);
			// The first piece is in the result from the start; at a split a new piece is opened
			// only if the current one already holds segments.
			Multiline currentShape = new Multiline();
			result.add(currentShape);
			String id = shape.getId();
			List<Line> sequentNotNotableLines = new ArrayList<>();
			// Total length of the collected run; once it reaches MIN_NOTABLE_SEG_LENGTH_LOW the
			// run forces a split even when the turn is mild.
			float notNotableTotalLength = 0;
			// A short first segment is held back rather than added. It goes into the first shape,
			// before the first segment that is added to it.
			boolean firstLineNotNotable = (prevLine.getLength() < MIN_NOTABLE_SEG_LENGTH_LOW);

			if(!firstLineNotNotable)
				currentShape.addShape(prevLine);

			for (int i = 1; i < shape.getShapesCount(); i++) {
				Line line = shape.getShape(i);
				if (LOG.isDbg())
					LOG.d("desegment checking " + line);
				if (line.getLength() < MIN_NOTABLE_SEG_LENGTH_LOW) {
					if (LOG.isDbg())
						LOG.d("line is not notable " + line + ", lineLength: "
								+ line.getLength() + ", notNotableTotaLength: "
								+ notNotableTotalLength);
					// Short segments are compared with prevLine. Once a run of short segments has
					// started, every further short one is collected, so the run stays together and
					// is later added before the next segment that is added, or at the end.
					float diff = getAngleDiff(line, prevLine != null ? prevLine : shape.getShape(0));
					boolean omitLine = Math.abs(diff) > MIN_NOTABLE_ANGLE || sequentNotNotableLines.size() > 0;

					if(omitLine) {
						sequentNotNotableLines.add(line);
						notNotableTotalLength += line.getLength();
					} else {
						// If the second segment is short but in line, the held-back first segment
						// is added just before it, so both stay in order in the first piece.
						if(i == 1 && firstLineNotNotable) {
							currentShape.addShape(prevLine);
							firstLineNotNotable = false;
						}
						currentShape.addShape(line);
					}
					// A short segment goes on to the split check only when the collected run has
					// reached MIN_NOTABLE_SEG_LENGTH_LOW in total; a segment added directly leaves
					// the total at 0 and always continues here.
					if (notNotableTotalLength < MIN_NOTABLE_SEG_LENGTH_LOW)
						continue;
				}
				if (prevLine != null) {
					float diff = getAngleDiff(line, prevLine);
					if (LOG.isDbg())
						LOG.d("desegment diffAngle: " + diff);
					// A run that reached the threshold counts as a turn: several short segments
					// that started with a sharp turn and add up to MIN_NOTABLE_SEG_LENGTH_LOW
					// start a new piece that begins with that run.
					if (Math.abs(diff) > MIN_NOTABLE_ANGLE
							|| notNotableTotalLength >= MIN_NOTABLE_SEG_LENGTH_LOW) {
						if (currentShape.getShapesCount() > 0) {
							currentShape = new Multiline();
							result.add(currentShape);
						}
						// Only pieces opened at a split get the source and an id; the first piece
						// gets them only when it is still empty at the first split. Ids count
						// pieces from 1, so id "s" gives "s_2" for the second piece.
						currentShape.setSource(shape);
						if (id != null)
							currentShape.setId(id + "_" + result.size());
						if (LOG.isDbg())
							LOG.d("desegment on " + line + ", angleDiff: " + diff
									+ ", line len: " + line.getLength());

						// While the first segment is still held back nothing has been added yet,
						// so currentShape is the still-empty first piece and the held-back segment
						// opens it.
						if(firstLineNotNotable) {
							currentShape.addShape(shape.getShape(0));
							firstLineNotNotable = false;
						}
						for (Line l : sequentNotNotableLines) {
							currentShape.addShape(l);
						}
						sequentNotNotableLines.clear();
						notNotableTotalLength = 0;

						// Later turns are measured against this segment until the next split.
						prevLine = line;
					}
					// Without a split, the held back first segment and the collected run go in
					// before the line. A short line was collected and is already in.
					if(firstLineNotNotable) {
						currentShape.addShape(prevLine);
						firstLineNotNotable = false;
					}
					for (Line l : sequentNotNotableLines) {
						currentShape.addShape(l);
					}
					sequentNotNotableLines.clear();
					notNotableTotalLength = 0;
					// A short segment reaching this point is already in the flushed run, so it is
					// not added twice.
					if (line.getLength() >= MIN_NOTABLE_SEG_LENGTH_LOW)
						currentShape.addShape(line);
				} else {
					prevLine = line;
					currentShape.addShape(line);
					if (LOG.isDbg())
						LOG.d("desegment add unchanged " + line);
				}
			}
			// A run collected after the last added segment is the shape's tail.
			for (Line l : sequentNotNotableLines) {
				currentShape.addShape(l);
			}
			// Without any split the rebuilt copy is dropped and the input multiline itself is
			// returned.
			if (result.size() == 1) {
				result.clear();
				result.add(shape);
			}

			if (LOG.isDbg())
				LOG.d("Desegement result: " + result.toString());
		}
		return result;
	}

	/**
	 * Merges each short segment whose turn from the last segment that was not merged is under
	 * MIN_NOTABLE_ANGLE into the segment being extended, so a chain of small, nearly straight
	 * steps becomes one longer segment. A multiline flagged FLAG_ARC_TAIL comes back as it is;
	 * otherwise a new multiline with the input as its source is built.
	 */
	protected static Multiline consolidate(Multiline shape) {
		if (!shape.isFlag(Multiline.FLAG_ARC_TAIL)) {
			Multiline consolidated = new Multiline();
			consolidated.setSource(shape);
			Line extendedLine = null;
			Line prevLine = null;
			for (int i = 0; i < shape.getShapesCount(); i++) {
				if (shape.getShape(i) instanceof Line) {
					Line line = shape.getShape(i);
					if (extendedLine == null) {
						prevLine = extendedLine = new Line(line);
					} else {
						if (line.getLength() < MIN_NOTABLE_SEG_LENGTH_LOW) {
							float diff = getAngleDiff(line, prevLine);
							if (Math.abs(diff) < MIN_NOTABLE_ANGLE) {
								// The extended segment runs from its own start to the short
								// segment's end: (0,0)-(1,0) followed by a short (1,0)-(1.02,0)
								// becomes (0,0)-(1.02,0).
								extendedLine = new Line(extendedLine.start, line.end);
								if (LOG.isDbg())
									LOG.d("consolidate line " + line + ", diff: " + diff);
								continue;
							}
						}
						// A long or sharply turned segment closes the extended one and becomes
						// both the next one to extend and the one to compare against.
						consolidated.addShape(extendedLine);
						extendedLine = line;
						prevLine = line;
					}
				} else {
					// An element that fails the Line check is copied through and breaks the chain,
					// so nothing is merged across it.
					consolidated.addShape(shape.getShape(i));
					extendedLine = null;
					prevLine = null;
				}
			}
			// The last extended segment is still pending after the loop and is added here.
			if (extendedLine != null) {
				consolidated.addShape(extendedLine);
			}
			if (LOG.isDbg()) {
				LOG.d("consolidate from " + shape.getShapesCount() + " to "
						+ consolidated.getShapesCount());
				for (int i = 0; i < consolidated.getShapesCount(); i++) {
					LOG.d(i + ": " + consolidated.getShape(i));
				}
			}

			shape = consolidated;
		}
		return shape;
	}

	/**
	 * Соединение фигур в один знак
	 * @param sign исходный знак
	 * @return новый знак
	 */
	public final static Sign join(Sign sign) {
		// Works on a copy of the list, so the input sign is not changed. Every ordered pair of
		// multilines is tested; the first pair that joins is merged and join restarts on a new
		// Sign, so each call either removes one shape or returns the input sign. Recursion depth
		// is therefore at most the number of shapes.
		List<ComparableShape> shapes = new ArrayList<>(sign.getShapeList());
		for (int i = 0; i < shapes.size(); ++i) {
			for (int j = 0; j < shapes.size(); ++j) {
				if (i != j) {
					if(!(shapes.get(i) instanceof Multiline)
							|| !(shapes.get(j) instanceof Multiline)) {
						continue;
					}

					Multiline s1 = (Multiline) shapes.get(i);
					Multiline s2 = (Multiline) shapes.get(j);
					Multiline joined = null;
					if (LOG.isDbg())
						LOG.d("Check join for " + s1.toStringShort() + " - "
								+ s2.toStringShort());
					// Endpoint pairings are tried in a fixed order (start-start, end-end,
					// start-end, end-start), and only the first one within MIN_JOIN_DISTANCE is
					// used and angle-checked.
					float d = PointUtils.calculateDistance(s1.getStart(), s2.getStart());
					float angleDiff = 0;
					if (d < MIN_JOIN_DISTANCE) {
						// Touching starts point away from each other, so s2 is reverted to run
						// into s1's start; its first segment is reverted before comparing, and a
						// straight continuation gives a turn of 0.
						angleDiff = getAngleDiff(s1.getShape(0), s2.getShape(0).revert());
						joined = new Multiline(s1);
						joined.addShapesToTheStart(s2.revert().getShapes());
					} else {
						d = PointUtils.calculateDistance(s1.getEnd(), s2.getEnd());
						if (d < MIN_JOIN_DISTANCE) {
							angleDiff = getAngleDiff(
									s1.getShape(s1.getShapesCount() - 1),
									s2.getShape(s2.getShapesCount() - 1).revert());
							joined = new Multiline(s1);
							joined.addShapes(s2.revert().getShapes());
						} else {
							d = PointUtils.calculateDistance(s1.getStart(), s2.getEnd());
							if (d < MIN_JOIN_DISTANCE) {
								angleDiff = getAngleDiff(s1.getShape(0),
										s2.getShape(s2.getShapesCount() - 1));
								joined = new Multiline(s1);
								// Here s2's end already meets s1's start, so s2 is prepended
								// without reverting.
								joined.addShapesToTheStart(s2.getShapes());
							} else {
								d = PointUtils.calculateDistance(s1.getEnd(), s2.getStart());
								if (d < MIN_JOIN_DISTANCE) {
									angleDiff = getAngleDiff(
											s1.getShape(s1.getShapesCount() - 1),
											s2.getShape(0));
									joined = new Multiline(s1);
									joined.addShapes(s2.getShapes());
								}
							}
						}
					}
					if (joined != null) {
						// A turn over MAX_JOIN_ANGLE_DIFF rejects this pair, and the search goes
						// on with the next j.
						if (Math.abs(angleDiff) > MAX_JOIN_ANGLE_DIFF) {
							if (LOG.isDbg())
								LOG.d("Max joined angle exceeded " + angleDiff);
						} else {
							if (LOG.isDbg())
								LOG.d("Joined to new multiline " + s1.toString());
							// Index i is replaced before j is removed; the shifted indices do not
							// matter because the search restarts in the recursive call.
							shapes.set(i, joined);
							joined.setSource(s1, s2);
							shapes.remove(j);
							return join(new Sign(sign.getId(), shapes));
						}
					} else {
						if (LOG.isDbg())
							LOG.d("Join point not found, d: " + d + ", angleDiff: "
									+ angleDiff);
					}
				}
			}
		}
		// No pair joined, so the original Sign object is returned rather than one built from the
		// copy.
		return sign;
	}

	/**
	 * Halves every y before measuring, so a line from (0,0) to (1,2) gets the angle of (0,0) to
	 * (1,1).
	 */
	public static float getCorrectedAngle(Line l) {
		Line l2 = new Line(new PointF(l.start.x, l.start.y / 2), new PointF(
				l.end.x, l.end.y / 2));
		return getLineAngle(l2);
	}

	/**
	 * Degrees to radians: 180 gives π, 90 gives π/2.
	 */
	public static float toPi(float angle) {
		return (float) Math.PI * angle / 180f;
	}

	/**
	 * a and b are the half-width and half-height, and boundsLeft is the corner from which the
	 * bounds extend by 2a and 2b, so the centre is boundsLeft + (a, b); angle 0 gives
	 * (boundsLeft.x + 2a, boundsLeft.y + b).
	 */
	public static PointF calculateEllipsePoint(float angle, float a, float b,
			PointF boundsLeft) {
		float radians = toPi(angle);
		float x = (float) (boundsLeft.x + a + a * Math.cos(radians));
		float y = (float) (boundsLeft.y + b + b * Math.sin(radians));
		return new PointF(x, y);
	}

	public static float calculateBestDistanceBetween(PointF p, Arc a) {
		// The line from the bounds centre through p is intersected with the arc with no limits on
		// either shape, and the nearest hit is kept. Squared distances are compared and one square
		// root is taken at the end; with no hit the result is the square root of Float.MAX_VALUE.
		List<PointF> intersection = IntersectionUtils.findIntersection(a, new Line(a.getBounds().getCenter(), p), IntersectionCondition.All, IntersectionCondition.All);
		float minDistance = Float.MAX_VALUE;
		PointF p2 = null;
		for(int i = 0; i < intersection.size(); ++i) {
			float d = PointUtils.calculateSqrDistance(intersection.get(i), p);
			if(d < minDistance) {
				minDistance = d;
				p2 = intersection.get(i);
			}
		}
		minDistance = (float) Math.sqrt(minDistance);
		if (LOG.isDbg())
			LOG.d("Distance to " + p2.toShortString() + ": " + minDistance);
		return minDistance;
	}

	/**
	 * Наиболее близкая к заданной точке на дуге
	 */
	public static float findNearestArcAngleForPoint(PointF p, Arc a) {
		// The point is moved into the arc's centre frame. y then comes from the ellipse equation
		// x²/a² + y²/b² = 1 at the same x, with either sign.
		// A point beyond the half-width is taken at the ellipse's side, x = -a or a.
		PointF f = p.transform(a.getBounds().getCenter(), 1, true);
		f.x = Math.max(-a.a, Math.min(a.a, f.x));
		float y = (float) Math.sqrt(a.b * a.b
				* (1 - f.x * f.x / (a.a * a.a)));
		PointF p1 = new PointF(f.x, y);
		PointF p2 = new PointF(f.x, -y);
		float rad;
		PointF nearestArcPoint;
		// Both candidates share f.x, so the one on f's side of the horizontal axis is nearer; a
		// tie picks p2.
		if (PointUtils.calculateSqrDistance(f, p1) < PointUtils.calculateSqrDistance(f, p2))
			nearestArcPoint = p1;
		else
			nearestArcPoint = p2;
		// acos(f.x / a) gives the parametric angle in 0..180 that calculateEllipsePoint uses for
		// x; points with negative y are mirrored to 360 minus it, so f = (0, -b) gives 90 and then
		// 270.
		rad = (float) (180.0 * Math.acos(f.x / a.a) / Math.PI);
		if (nearestArcPoint.y < 0)
			rad = 360-rad;
		return rad;
	}

	/**
	 * Appends slave to master in place when an endpoint of each matches within floatsEqual,
	 * reverting slave when both start or both end at the shared point. Pairings are tried as
	 * master start-slave end, start-start, end-start, end-end, and the first match wins. Returns
	 * false with master unchanged when either is null or no endpoint matches.
	 */
	public final static boolean joinLines(Multiline master, Multiline slave) {
		boolean joined = false;
		if (master != null && slave != null) {
			boolean joinAtStart = false;
			boolean revertSlave = false;
			if (PointUtils.floatsEqual(master.getStart(), slave.getEnd())) {
				joinAtStart = true;
			} else if (PointUtils.floatsEqual(master.getStart(), slave.getStart())) {
				joinAtStart = true;
				revertSlave = true;
			} else if (PointUtils.floatsEqual(master.getEnd(), slave.getStart())) {
				joinAtStart = false;
			} else if (PointUtils.floatsEqual(master.getEnd(), slave.getEnd())) {
				joinAtStart = false;
				revertSlave = true;
			} else {
				return joined;
			}

			if (revertSlave)
				slave = slave.revert();
			if (joinAtStart)
				master.addShapesToTheStart(slave.getShapes());
			else
				master.addShapes(slave.getShapes());

			joined = true;
		}
		return joined;
	}

	/**
	 * Sums the distances from sample points of each segment to the arc, plus the distance from the
	 * last segment's end. A segment longer than MIN_LEN_FOR_DISTANCE is interpolated and measured
	 * by a recursive call; a shorter one gives only its start point.
	 */
	public static float calculateDistance(Arc arc, Multiline line) {
		float distance = 0;
		for (Line l : line.getShapes()) {
			float len = l.getLength();
			if (len > MIN_LEN_FOR_DISTANCE) {
				distance += ShapeUtils.calculateDistance(arc,
						l.interpolate((int) (2 * len / MIN_LEN_FOR_DISTANCE)));
			} else {
				distance += calculateBestDistanceBetween(l.start, arc);
			}
		}
		return distance
				+ calculateBestDistanceBetween(
						line.getShape(line.getShapesCount() - 1).end, arc);
	}

	/**
	 * Returns twice the leading coefficient of the parabola through the three points: the height
	 * of p3 above the line through p1 and p2, divided by (x3 - x1)(x3 - x2). For (0,0), (1,1),
	 * (2,4) on y = x² this is 2 * (4 - 2) / 2 = 2. Equal x values give a zero denominator and an
	 * infinite or NaN result.
	 */
	public static float calculateSecondDerivative(PointF p1, PointF p2, PointF p3) {
		return 2
				* (p3.y - (p3.x * (p2.y - p1.y) + p2.x * p1.y - p1.x * p2.y)
						/ (p2.x - p1.x))
				/ (p3.x * (p3.x - p1.x - p2.x) + p1.x * p2.x);
	}

	/**
	 * A zero-length line gets angle 0. triangleXY is the right-angle corner (end.x, start.y), so
	 * kat1 is |dx| and kat2 is |dy|.
	 */
	public static float getLineAngle(Line l1) {
		float result;
		if (l1.getEnd().equalsFloat(l1.getStart())) {
			result = 0;
		} else {
			PointF triangleXY;
			triangleXY = new PointF(l1.getEnd().getX(), l1.getStart().getY());
			PointF delta = l1.getDelta();
			result = 90;
			// A corner equal to the start means a vertical line: negative delta.y gives 90 and any
			// other gives 270.
			if (triangleXY.equalsFloat(l1.getStart())) {
				if (delta.y < 0)
					result = 90;
				else
					result = 270;
			} else {
				float kat1, kat2;

				kat1 = PointUtils.calculateDistance(l1.getStart(), triangleXY);
				kat2 = PointUtils.calculateDistance(l1.getEnd(), triangleXY);
				if (PointUtils.floatsEqual(kat1, 0f)) {
					if (delta.y > 0)
						result = 90;
					else
						result = 270;
				} else {
					// The ratio |dy| / |dx| loses both signs, so delta is passed along with it.
					float tg = kat2 / kat1;
					result = PointUtils.getPointAngle(tg, delta);
				}
			}
		}
		return result;
	}

	/**
	 * Starts from the angle of the longest segment (the first one on ties) and adds each other
	 * segment's angle difference, weighted by its share of the total length. Example: length 3 at
	 * 10° and length 1 at 350°: the diff of 340 wraps to -20, weight 1/4 gives -5, and the result
	 * is 5. An empty shape gives 0.
	 */
	public static float calculateAvgAngle(CompositeShape<Line> l1) {
		float result;
		if (l1.getShapesCount() == 0) {
			result = 0;
		} else {
			List<Line> shapes = l1.getShapes();
			float[] angle = new float[shapes.size()];
			float[] lineLen = new float[shapes.size()];
			float maxLen = -1, lenSum = 0;
			int maxLenIdx = -1;
			for (int i = 0; i < shapes.size(); i++) {
				Line l = shapes.get(i);
				angle[i] = getLineAngle(l);
				lineLen[i] = l.getLength();
				if (maxLen < lineLen[i]) {
					maxLen = lineLen[i];
					maxLenIdx = i;
				}
				lenSum += lineLen[i];
			}
			result = angle[maxLenIdx];
			for (int i = 0; i < shapes.size(); i++) {
				if (i != maxLenIdx) {
					float diff = angle[i] - result;
					if (diff < -180)
						diff = 360 + diff;
					else if (diff > 180)
						diff = diff - 360;
					// Across the 0/360 seam the difference is forced to the short side: an angle
					// above 270 against a result below 90 counts as negative, and the reverse as
					// positive.
					if (angle[i] > 270 && result < 90) {
						diff = -Math.abs(diff);
					} else if (angle[i] < 90 && result > 270) {
						diff = Math.abs(diff);
					}
					diff = lineLen[i] * diff / lenSum;

					if(LOG.isTrace())
						LOG.d("calculateAvgAngle result: " + result + ", diff: " + diff);
					result += diff;
				}
			}
			if(LOG.isTrace())
				LOG.d("calculateAvgAngle " + result + " for " + l1);
			// % 360 keeps the sign, so a sum of -5 stays -5.
			result = result % 360;
		}
		return result;
	}

	/**
	 * Weighted sum of two angles; when one is below 90 and the other above 270, the larger is
	 * shifted down by 360 first. With weights 0.5 and 0.5, angles 10 and 350 give 5 + (-5) = 0.
	 * The result is not wrapped, so it can be negative.
	 */
	public static float avgAngle(float angle1, float gewichtung1, float angle2,
			float gewichtung2) {
		return (angle1 < 90 && angle2 > 270) ?
					angle1 * gewichtung1 + (angle2 - 360) * gewichtung2
				: (angle2 < 90 && angle1 > 270) ?
					(angle1 - 360) * gewichtung1 + angle2 * gewichtung2
				: angle1 * gewichtung1 + angle2 * gewichtung2;
	}

	/**
	 * Builds a new line from a copy of the start, with its end offset by minus (cos, sin) of
	 * getLineAngle times newDistanceFromStart; the input line is not changed, and a distance
	 * longer than the line extends it.
	 */
	public static Line cutOrExtendLine(Line line, float newDistanceFromStart) {
		float angle = getLineAngle(line);
		float dx = (float) Math.cos(toPi(angle)) * newDistanceFromStart;
		float dy = (float) Math.sin(toPi(angle)) * newDistanceFromStart;
		return new Line(new PointF(line.getStart()), new PointF(
				line.getStart().x - dx, line.getStart().y - dy));
	}

	public static Line cutOrExtendLineToX(Line line, float destX) {
		// The target is a vertical line at x = destX, intersected without limits, so the result
		// runs from a copy of the start to the crossing point. When findIntersection returns null,
		// the input is returned as is.
		PointF intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(destX, 0), new PointF(destX, 1)), IntersectionCondition.All);
		return intersection != null ? new Line(new PointF(line.getStart()), intersection) : line;
	}

	public static Line cutOrExtendLineToY(Line line, float destY) {
		// Same as cutOrExtendLineToX, with a horizontal line at y = destY.
		PointF intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(0, destY), new PointF(1, destY)), IntersectionCondition.All);
		return intersection != null ? new Line(new PointF(line.getStart()), intersection) : line;
	}

	/**
	 * Only shortens: the sweep's magnitude becomes |newSweepAngle| and the old sign is kept, so
	 * sweep -90 cut to 30 gives -30, while a request longer than the sweep returns the same arc.
	 */
	public static Arc cutArc(Arc a, float newSweepAngle) {
		if (Math.abs(a.sweepAngle) < Math.abs(newSweepAngle)) {
			return a;
		} else
			return new Arc(a.startAngle, Math.signum(a.sweepAngle)
					* Math.abs(newSweepAngle), a.bounds);
	}

	/**
	 * Changes the arc in place, growing the sweep's magnitude in its current direction. A positive
	 * sweep is capped at 360, so 300 plus 90 gives 360; a negative one is not, so -300 gives -390;
	 * a zero sweep stays zero.
	 */
	public static void addSweepAngle(Arc a, float newSweepAngleAddOn) {
		a.sweepAngle += Math.signum(a.sweepAngle) * Math.abs(newSweepAngleAddOn);
		if(a.sweepAngle > 360)
			a.sweepAngle = 360;
	}

	public static Line cutLine(Line line, float newDistanceFromStart) {
		// Only shortens; a length beyond the line returns the same line, unlike cutOrExtendLine.
		if (line.getLength() < newDistanceFromStart) {
			return line;
		} else {
			return cutOrExtendLine(line, newDistanceFromStart);
		}
	}

	/**
	 * Walks the segments with tCurrent as the distance left: whole segments are copied until
	 * tCurrent falls inside one, which is cut and ends the result. Segments of length 1 and 2 with
	 * distance 2.5 give the first plus the second cut to 1.5. A distance past the total adds an
	 * extra segment from the last segment's start, so distance 4 adds one of length 3. An empty
	 * input is returned as is.
	 */
	public static CompositeShape<Line> cutOrExtendLine(CompositeShape<Line> line,
			float newDistanceFromStart) {
		CompositeShape<Line> result = line;
		if (line.getShapesCount() != 0) {
			result = new Multiline();
			float tCurrent = newDistanceFromStart;
			for (int i = 0; i < line.getShapesCount(); i++) {
				Line l = line.getShape(i);
				float l1len = l.getLength();
				if (tCurrent < l1len) {
					result.addShape(cutOrExtendLine(l, tCurrent));
					return result;
				} else {
					result.addShape(l);
				}
				tCurrent -= l1len;
			}
			if (tCurrent > 0) {
				Line lastLine = result.getShape(result
						.getShapesCount() - 1);
				result.addShape(cutOrExtendLine(lastLine, lastLine.getLength() + tCurrent));
			}
		}

		return result;
	}

	/**
	 * Replaces each shape with the shapes recorded as its sources, one level deep, and keeps
	 * shapes without sources. null gives an empty array, and a single shape without sources gives
	 * back the same array.
	 */
	public static ComparableShape[] getShapeSources(ComparableShape... source) {
		if(source == null)
			source = new ComparableShape[0];
		else if(source.length == 1) {
			if(source[0].getSource() != null)
				source = source[0].getSource();
		} else {
			List<ComparableShape> sources = new ArrayList<ComparableShape>(source.length);
			for(ComparableShape s : source) {
				if(s.getSource() == null)
					sources.add(s);
				else for(ComparableShape ss : s.getSource())
					sources.add(ss);
			}
			ComparableShape[] result = new ComparableShape[sources.size()]; sources.toArray(result);
			source = result;
		}
		return source;
	}

	/**
	 * Lines and multilines compare the signs of their start-to-end vectors axis by axis, and an
	 * axis near zero in either shape counts as a match, so (1,0) against (1,5) is the same
	 * direction. Arcs compare sweep signs, so a zero sweep never matches; any other mix, such as
	 * an arc with a line, gives true.
	 */
	public static boolean isSameDirection(Shape charShape, Shape drawingShape) {
		boolean sameDirection = false;
		if ((charShape instanceof Multiline || charShape instanceof Line)
				&& (drawingShape instanceof Multiline || drawingShape instanceof Line)) {
			PointF dcChar, ddChar;
			dcChar = charShape.getEnd().minus(charShape.getStart());
			ddChar = drawingShape.getEnd().minus(drawingShape.getStart());
			boolean nullX = PointUtils.nullEqual(dcChar.x)
					|| PointUtils.nullEqual(ddChar.x);
			boolean sameDx = (dcChar.x < 0 && ddChar.x < 0)
					|| (dcChar.x > 0 && ddChar.x > 0);
			boolean nullY = PointUtils.nullEqual(dcChar.y)
					|| PointUtils.nullEqual(ddChar.y);
			boolean sameDy = (dcChar.y < 0 && ddChar.y < 0)
					|| (dcChar.y > 0 && ddChar.y > 0);

			sameDirection = (sameDx || nullX) && (sameDy || nullY);
		} else if (charShape instanceof Arc && drawingShape instanceof Arc) {
			Arc charA = (Arc) charShape;
			Arc drawA = (Arc) drawingShape;
			sameDirection = charA.sweepAngle > 0 && drawA.sweepAngle > 0
					|| charA.sweepAngle < 0 && drawA.sweepAngle < 0;
		} else
			sameDirection = true;
		return sameDirection;
	}

	/**
	 * Arcs go through transform with the offset between the old and the new endpoint and factor 1.
	 * Other shapes pivot on the opposite endpoint: they go through transform with the ratio of the
	 * new to the old distance from it, and multilines are also rotated by the angle between the
	 * two directions; a plain Line is not rotated.
	 */
	public static <T extends ComparableShape> T adjustToNewEndpoint(T shape,
			boolean adjustStart, PointF newEndpoint) {
		T result;
		if (shape instanceof Arc)
			result = (T) shape.transform((adjustStart ? shape.getStart() : shape.getEnd())
					.minus(newEndpoint), 1, true);
		else {
			Line line2newEndpoint = new Line((adjustStart ? shape.getEnd()
					: shape.getStart()), newEndpoint);
			Line line2oldEndpoint = new Line(line2newEndpoint.getStart(),
					(adjustStart ? shape.getStart() : shape.getEnd()));
			float angleDiff = getLineAngle(line2newEndpoint) - getLineAngle(line2oldEndpoint);
			// The moved endpoint sat on the fixed one, so no ratio or rotation can be formed, and
			// a multiline becomes a single segment from the fixed endpoint to the new one.
			if(PointUtils.nullEqual(line2oldEndpoint.getLength()) && shape instanceof Multiline) {
				result = (T) new Multiline(line2newEndpoint);
			} else {
				Line rotatedOld = line2oldEndpoint.rotate(line2newEndpoint.getStart(), angleDiff);
				result = (T) shape.transform(line2newEndpoint.getStart(), line2newEndpoint.getLength() / rotatedOld.getLength(), true);
				result = (T) result.transform(line2newEndpoint.getStart().neg(), 1, true);
				if(result instanceof Multiline)
					result = (T) ((Multiline)result).rotate(line2newEndpoint.getStart(), angleDiff);
			}
		}
		return result;
	}

	/**
	 * For two multilines, each inner joint of source is placed relative to the target point at the
	 * same fraction of total length; a joint at half of source's length pairs with the point at
	 * half of target's. factor scales the gap between the two, and source's first start and last
	 * end are kept. For two arcs, start angle, sweep and bounds size are mixed linearly, so factor
	 * 1 keeps source's values and 0 gives target's. Other pairs return source.
	 */
	public static <T extends ComparableShape> T transformTo(T source, T target, float factor) {
		T result;
		if(source instanceof Multiline && target instanceof Multiline) {
			float srcLen = source.getLength();
			float tgtLen = target.getLength();
			float len = 0;
			Multiline m = new Multiline();
			result = (T)m;
			PointF start = ((Multiline) source).getShape(0).getStart();
			for(int i = 0; i < ((Multiline) source).getShapes().size() - 1; i++) {
				Line shape = ((Multiline) source).getShapes().get(i);
				len += shape.getLength();
				CompositeShape<Line> cutTarget = cutOrExtendLine((Multiline)target, len / srcLen * tgtLen);
				PointF targetPoint = cutTarget.getEnd();
				Line between = new Line(targetPoint, shape.getEnd());
				PointF newEnd = cutOrExtendLine(between, between.getLength() * factor).getEnd();
				m.addShape(new Line(start, newEnd));
				start = newEnd;
			}
			m.addShape(new Line(start, ((Multiline) source).getShape(((Multiline) source).getShapesCount() - 1).getEnd()));
		} else if(source instanceof Arc && target instanceof Arc) {
			Arc sArc = (Arc)source;
			Arc tArc = (Arc)target;
			RectF sB = sArc.bounds;
			Line between = new Line(tArc.bounds.leftTop, sArc.bounds.leftTop);
			PointF newBoundsStart = cutOrExtendLine(between, between.getLength() * factor).getEnd();
			result = (T)new Arc(sArc.startAngle - (1-factor) * (sArc.startAngle - tArc.startAngle),
					sArc.sweepAngle - (1-factor) * (sArc.sweepAngle - tArc.sweepAngle),
					new RectF(newBoundsStart.x,
							newBoundsStart.y,
							newBoundsStart.x + (sB.getWidth() - (1-factor) * (sB.getWidth() - tArc.bounds.getWidth())),
							newBoundsStart.y + (sB.getHeight() - (1-factor) * (sB.getHeight() - tArc.bounds.getHeight()))
						));
		} else result = source;

		return result;
	}

	/**
	 * Negative sweeps are normalized first. Two nearly full arcs, both over 350, are compared by
	 * sweep alone; otherwise the result is the mean of the start gap and the sweep gap, so starts
	 * 30 and 10 with sweeps 90 and 70 give (20 + 20) / 2 = 20.
	 */
	public static float getArcDiff(Arc _a1, Arc _a2) {
		float result;
		if(_a1.sweepAngle < 0) _a1 = _a1.normalizeSweepAngle();
		if(_a2.sweepAngle < 0) _a2 = _a2.normalizeSweepAngle();
		if(_a1.sweepAngle > 350 && _a2.sweepAngle > 350) {
			result = Math.abs(_a1.sweepAngle - _a2.sweepAngle);
		} else {
			// The start difference is taken the short way round, so starts 355 and 5 are 10 apart.
			float diff1 = Math.abs(_a1.getNormalizedStartAngle() - _a2.getNormalizedStartAngle());
			float diff2 = _a1.sweepAngle - _a2.sweepAngle;
			result = (Math.min(diff1, 360 - diff1) + Math.abs(diff2)) / 2;
		}
		return result;
	}
}
