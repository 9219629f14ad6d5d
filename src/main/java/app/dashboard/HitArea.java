package app.dashboard;

import android.graphics.RectF;

/** A tap area recorded while drawing: its bounds, what kind of tap it is, its index and label. */
public final class HitArea {
    public final RectF bounds;
    public final int kind;
    public final int index;
    public final String label;

    public HitArea(RectF bounds, int kind, int index, String label) {
        this.bounds = bounds;
        this.kind = kind;
        this.index = index;
        this.label = label;
    }
}
