/*
 * Reconciles an old list against a new one by calling back into a MergeStrategy. The strategy
 * alone decides what id equality means and what update, remove and add do. Merge itself only walks
 * the lists and never changes them.
 */
package by.alretia.android.common.merge;

import java.util.List;

public class Merge {

    private Merge() {
        // util class
    }

    /**
     * Updates every old item that has a new item equal by id (the first such new item), removes
     * every other old item, then adds every new item that has no old item equal by id. The lists
     * themselves are not changed.
     */
    public static <O, N> void merge(List<O> oldList, List<N> newList, MergeStrategy<O, N> strategy) {
        for (O oldObject : oldList) {
            N match = null;
            for (N newObject : newList) {
                if (strategy.equalsById(oldObject, newObject)) {
                    match = newObject;
                    break;
                }
            }
            if (match != null) {
                strategy.update(oldObject, match);
            } else {
                strategy.remove(oldObject);
            }
        }
        // This pass starts only after every update and remove, so adds always come last. Each pass
        // makes up to old-count times new-count equalsById calls.
        for (N newObject : newList) {
            boolean found = false;
            for (O oldObject : oldList) {
                if (strategy.equalsById(oldObject, newObject)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                strategy.add(newObject);
            }
        }
    }
}
