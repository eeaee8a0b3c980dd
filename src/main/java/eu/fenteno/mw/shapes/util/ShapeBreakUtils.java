/*
 * Splits each shape of a Sign into pieces. breakSign picks a piece count per shape, lowers it
 * until every piece would be at least MIN_LENGTH long, and passes the shape to breakShape, which
 * sends Multiline shapes to breakLine and casts every other shape to Arc for breakArc. breakLine
 * fills one Multiline per piece up to equal or random target lengths, while breakArc divides the
 * sweep angle evenly. Each new piece gets the original shape as its source, and one shared Random
 * drives both the counts and splitLength.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Utility for breaking shapes into 
 * piece of sent length
 *
 */
public class ShapeBreakUtils {
	
	private Random random = new Random();
	
	public List<ComparableShape> breakSign(Sign sign, int maxPieces, boolean randomNumOfShapes) {
		return breakSign(sign, maxPieces, randomNumOfShapes, false);
	}
	
	public List<ComparableShape> breakSign(Sign sign, int maxPieces, boolean randomNumOfShapes, boolean randomLength) {
		List<ComparableShape> result = new ArrayList<ComparableShape>(sign.getShapeList().size() * maxPieces);
		
		for (ComparableShape shape : sign.getShapeList()) {
			int pieces = maxPieces;
			if (randomNumOfShapes) {
				pieces = random.nextInt(maxPieces) + 1; // +1 so that it never gets 0
			}
			
			// Example: length 1.0 with 6 pieces gives 0.167, below 0.2, so it drops to 5, where
			// 0.2 is no longer below MIN_LENGTH; the count never drops under 1.
			while (pieces > 1 && shape.getLength() / pieces < MIN_LENGTH) {
				pieces--;
			}
			result.addAll(breakShape(shape, pieces, randomLength));
		}
		
		return result;
	}
	
	public List<ComparableShape> breakShape(ComparableShape shape, int pieces, boolean randomLength) {
		if (pieces == 1) {
			// One piece returns the shape itself in an immutable one-element list, with no source
			// set.
			return Collections.nCopies(1, shape);
		}
		
		if (shape instanceof Multiline) {
			return breakLine((Multiline) shape, pieces, randomLength);
		} else {
			return breakArc((Arc) shape, pieces);
		}
	}
	
	protected List<ComparableShape> breakLine(Multiline line, int pieces, boolean randomLength) {
		List<ComparableShape> result = new ArrayList<ComparableShape>(pieces); 
		
		float[] pieceLength;
		if (randomLength) {
			pieceLength = splitLength(line.getLength(), pieces);
		} else {
			pieceLength = new float[pieces];
			Arrays.fill(pieceLength, line.getLength() / pieces);
		}
		
		float length = 0f;
		
		Multiline ml = null;
		
		for (int i = 0; i < line.getShapesCount(); i++) {
			Line l = line.getShape(i);
			float len = l.getLength();
			
			if (ml == null) {
				ml = new Multiline();
				ml.setSource(line);
				result.add(ml);
			}
			
			// A segment that still fits within the current piece's target is kept whole; otherwise
			// it is cut at the target and the rest starts the next piece. The last piece takes
			// whatever is left, as the random shares can sum to less than the full length.
			if (result.size() == pieces || PointUtils.ge(pieceLength[result.size() - 1], length + len)) {
				ml.addShape(l);
				length += len;
			} else {
				
				// Cuts l to the length still missing from the current target; the rest of l, from
				// the cut point to l's end, opens the next piece.
				Line l2 = ShapeUtils.cutOrExtendLine(l, pieceLength[result.size() - 1] - length);
				ml.addShape(l2);
				ml = new Multiline(new Line[] {new Line(l2.getEnd(), l.getEnd())});
				result.add(ml);
				ml.setSource(line);
				// The next piece's running length starts with that remainder, so it counts against
				// that piece's target.
				length = ml.getLength();
			}
		}
		return result;
	}
	
	protected List<ComparableShape> breakArc(Arc arc, int pieces) {
		List<ComparableShape> result = new ArrayList<ComparableShape>(pieces);
		float startAngle = arc.startAngle;
		// Example: start 350, sweep 90 and 3 pieces give 30 degrees each, starting at 350, 20 and
		// 50 after the modulo.
		float sweepAngle = arc.sweepAngle/pieces;
		
		for (int i = 0; i < pieces; i++) {
			Arc a2 = new Arc(startAngle, sweepAngle, new RectF(arc.bounds));
			a2.setSource(arc);
			result.add(a2);
			startAngle = (startAngle + sweepAngle) % 360f;
		}
		
		return result;
	}
	
	private static final float MIN_LENGTH = 0.2f;
	
	private float[] splitLength(float length, int pieces) {
		float lenghtPerPiece = length / pieces;
		
		List<Float> lengths = new ArrayList<Float>();
		
		for (int i = 0; i < pieces; i++) {
			if (lenghtPerPiece < MIN_LENGTH) {
				lengths.add(lenghtPerPiece);
			} else {
				// A share is a factor in [0.8, 1) times the part above MIN_LENGTH, plus
				// MIN_LENGTH; share 1.0 with factor 0.8 gives 0.84, so the shares sum to no more
				// than the full length.
				lengths.add(Math.max(0.8f, random.nextFloat()) * (lenghtPerPiece - MIN_LENGTH) + MIN_LENGTH);
			}
		}
		
		float[] result = new float[pieces];
		
		while (!lengths.isEmpty()) {
			// Moves the shares into the array in random order, filling index 0 first because
			// pieces minus the list size grows from 0.
			int num = random.nextInt(lengths.size());
			result[pieces - lengths.size()] = lengths.get(num);
			lengths.remove(num);
		}
		
		return result;
	}
}
