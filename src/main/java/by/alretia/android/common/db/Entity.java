/*
 * Lets callers read any record's integer id without knowing its type.
 */
package by.alretia.android.common.db;

public interface Entity {
    int getId();
}
