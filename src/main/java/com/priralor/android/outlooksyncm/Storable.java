package com.priralor.android.outlooksyncm;

import android.content.ContentValues;

/**
 * Interface of storable entities. The repository calls it before it stores, updates or deletes an entity.
 *
 * @see CrudRepository
 * @see SQLiteRepository
 */
public interface Storable {

    /**
     * Returning false from any of these cancels the matching repository write.
     */
    public boolean put();
    public boolean update(ContentValues values);
    public boolean delete();
}
