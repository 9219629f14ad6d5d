/*
 * Sorts routes so lower priority numbers come first; equal priorities compare as zero.
 */
package app.dashboard;

import java.util.Comparator;

/** Orders routes by ascending priority. */
public final class ServerRankComparator implements Comparator<Route> {
    @Override public final int compare(Route first, Route second) {
        return Integer.compare(first.priority, second.priority);
    }
}
