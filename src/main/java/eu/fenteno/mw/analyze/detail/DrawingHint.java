package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Sign;

import java.util.List;

public interface DrawingHint {

    /**
     * Move the endpoints towards the adjusted char endpoints.
     *
     * @param animatedValue the current value to animate from 0 to the total summed diff distance
     * @param correctedSign the sign that will be changed to reflect the new position
     */
    void animateToAdjust(float animatedValue, Sign correctedSign);

    List<CompletedSign.Endpoint> getEndpointsToAdjust();

    /**
     * The sum of each endpoint's distance to its adjusted target, which is the upper end of
     * animatedValue.
     */
    float getTotalEndpointDiff();

    List<ComparableShape> getShapes(CompletedSign.CompletionType... completionTypes);

    float getSimilarityNote();

    void addShape(ComparableShape shape, CompletedSign.CompletionType completionType, ComparableShape shape1, ComparableShape shape2);
}
