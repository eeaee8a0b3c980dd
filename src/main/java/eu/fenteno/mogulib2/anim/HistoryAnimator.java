/*
 * ValueAnimator that also remembers recorded values, so callers can ask whether a value was seen
 * before and be told when a new one arrives. The set relies on equals and hashCode; an optional
 * Equalizer replaces that only for lookups.
 */
package eu.fenteno.mogulib2.anim;

import android.animation.ValueAnimator;

import java.util.HashSet;
import java.util.Set;

public class HistoryAnimator<T> extends ValueAnimator {

    private Set<T> historyValues = new HashSet<T>();

    private Equalizer<T> equalizer;
    private OnNewHistoryValueListener<T> onNewHistoryValueListener;

    public static interface Equalizer<E> {
        boolean isEqual(E e1, E e2);
    }

    public static interface OnNewHistoryValueListener<T> {
        void onNewHistoryValueAdded(T newValue);
    }

    public HistoryAnimator() {
        super();
    }

    public void addHistory(T object) {
        // The listener fires only when HashSet.add reports a value not already present by equals;
        // the Equalizer is not consulted here, so values it deems equal are still stored and
        // reported separately.
        boolean newValue = historyValues.add(object);
        if (onNewHistoryValueListener != null && newValue) {
            onNewHistoryValueListener.onNewHistoryValueAdded(object);
        }
    }

    public boolean containsHistory(T object) {
        // With an Equalizer the lookup is a linear scan of every recorded value; without one it is
        // a hash lookup.
        if (equalizer != null) {
            for (T h : historyValues) {
                if (equalizer.isEqual(h, object)) {
                    return true;
                }
            }
            return false;

        } else {
            return historyValues.contains(object);
        }
    }

    public void setEqualizer(Equalizer<T> equalizer) {
        this.equalizer = equalizer;
    }

    public int getHistorySize() {
        return historyValues.size();
    }

    public void setOnNewHistoryValueListener(OnNewHistoryValueListener<T> onNewHistoryValueListener) {
        this.onNewHistoryValueListener = onNewHistoryValueListener;
    }
}
