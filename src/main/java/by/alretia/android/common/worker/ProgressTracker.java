/*
 * Tracks a float progress inside [progressMin, progressMax] and forwards each value it is given to
 * an optional parent, rescaled into the slice [parentMin, parentMax] the parent assigned.
 * newChildTracker creates such a child and keeps it in a list for getChildTracker. setProgress
 * stores the value and notifies the listener only when the change exceeds MIN_CHANGE_DELTA, but
 * always propagates upward. The root's listener therefore sees the overall progress of all
 * children.
 */
package by.alretia.android.common.worker;

import java.util.ArrayList;
import java.util.List;

public class ProgressTracker {

    public static final float MIN_CHANGE_DELTA = 0.01f;
    private float progress;
    private float progressMin;
    private float progressMax;

    private final List<ProgressTracker> childTrackers = new ArrayList<ProgressTracker>();
    private ProgressTracker parent;

    /**
     * Zero on a root tracker, where no parent uses them.
     */
    private final float parentMin, parentMax;

    private Object taskId;

    private OnProgressChangedListener listener;

    private ProgressTracker(ProgressTracker parent,
                           float parentProgressMin, float parentProgressMax,
                           float progressMin, float progressMax) {
        this.parent = parent;
        this.parentMin = parentProgressMin;
        this.parentMax = parentProgressMax;
        this.progressMin = progressMin;
        this.progressMax = progressMax;
    }

    public ProgressTracker() {
        this(0f, 1f);
    }

    public ProgressTracker(float progressMin, float progressMax) {
        this(null, 0f, 0f, progressMin, progressMax);
    }

    public void setListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float value) {
        if (value < progressMin || value > progressMax) {
            throw new IllegalArgumentException("Cannot assign value " + value + " as a progress. " +
                    "Progress value must be in bounds [" + progressMin + "," + progressMax + "].");
        }
        boolean changed = false;

        // The comparison is against the last stored value, so small steps are dropped until they
        // add up: with 0.5 stored, 0.505 is ignored and 0.52 is stored.
        if (Math.abs(value - progress) > MIN_CHANGE_DELTA) {
            changed = true;
        }

        if (changed) {
            this.progress = value;
        }

        if (listener != null && changed) {
            listener.onProgressChanged(this);
        }

        // The child slice must lie inside the parent's range, otherwise the parent's bounds check
        // throws. Example: slice [0.25, 0.5], child range [0, 1], value 0.5 gives 0.25 + 0.25 ×
        // 0.5 = 0.375 for the parent.
        if (parent != null) {
            parent.setProgress(parentMin + (parentMax - parentMin) * (value - progressMin) / (progressMax - progressMin));
        }
    }

    public float getProgress() {
        return progress;
    }

    public float getProgressMin() {
        return progressMin;
    }

    public float getProgressMax() {
        return progressMax;
    }

    public ProgressTracker newChildTracker(float parentMin, float parentMax,
                                                   float minValue, float maxValue) {
        ProgressTracker childTracker = new ProgressTracker(this, parentMin, parentMax, minValue, maxValue);
        childTrackers.add(childTracker);
        return childTracker;
    }

    /**
     * The bounds setters do not recheck the stored progress against the new range.
     */
    public void setProgressMin(float progressMin) {
        this.progressMin = progressMin;
    }

    public void setProgressMax(float progressMax) {
        this.progressMax = progressMax;
    }

    /**
     * An index outside the list gives null instead of an exception.
     */
    public ProgressTracker getChildTracker(int i) {
        return i >= 0 && i < childTrackers.size() ? childTrackers.get(i) : null;
    }

    public Object getTaskId() {
        return taskId;
    }

    public void setTaskId(Object taskId) {
        this.taskId = taskId;
    }

    public interface OnProgressChangedListener {
        public void onProgressChanged(ProgressTracker progressTracker);
    }
}
