/*
 * Callbacks that Merge drives: equalsById pairs old and new items, each old item gets exactly one
 * update or remove, and each unmatched new item gets one add.
 */
package by.alretia.android.common.merge;

/**
 * What Merge does with the items of an old and a new list.
 */
public interface MergeStrategy<O, N> {

    /**
     * Called for an old item that has a new item with the same id.
     */
    void update(O oldObject, N newObject);

    /**
     * Called for an old item that has no new item with the same id.
     */
    void remove(O oldObject);

    /**
     * Merge calls this in both passes, so the same pair can be compared twice.
     */
    boolean equalsById(O oldObject, N newObject);

    /**
     * Called for a new item that has no old item with the same id.
     */
    void add(N newObject);
}
