/*
 * Stores Category rows through the SQLite base repository and keeps two things consistent: the
 * position column that orders categories, and the category_id of rows in the Tasks table of a
 * second database. Inserts and moves shift neighbouring positions with raw SQL before the row
 * itself is written. Removing a category, by hard delete or by the deleted flag, reassigns its
 * tasks to category 1, which cannot be deleted. deleteAll is refused.
 */
package com.priralor.android.todo.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.outlooksyncm.SQLiteBaseObjectRepository;
import com.priralor.android.outlooksyncm.Specification;
import com.priralor.android.todo.models.Category;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public final class CategoryRepository extends SQLiteBaseObjectRepository<Category>
{
    /**
     * Handle to the database that holds the Tasks table. Only replaceCategoryToNone writes through
     * it; category rows go through mDatabase.
     */
    private final SQLiteDatabase todoDatabase;

    public CategoryRepository(Context context, SQLiteDatabase db, Cupboard cupboard, SQLiteDatabase todoDb)
    {
        super(context, Category.class, db, cupboard);

        this.todoDatabase = todoDb;
    }

    @Override
    public synchronized long put(Category category)
    {
        // Shifts each category at or after the new index up by one, so the inserted row can take
        // that index. With positions 0,1,2 and index 1, the rows become 0,2,3.
        mDatabase.execSQL("UPDATE " + Category.class.getSimpleName() + " SET position = position+1 " +
                " WHERE position >= " + category.getIndex());
        return super.put(category);
    }

    @Override
    public synchronized int delete(long id)
    {
        // Ids 1 and below are refused, so category 1, the target of replaceCategoryToNone, can
        // never be removed this way.
        if (id <= 1)
        {
            throw new IllegalArgumentException();
        }

        int result = super.delete(id);

        if (result > 0)
        {
            // replace removed category with 'None'
            replaceCategoryToNone(id);
        }

        return result;
    }

    @Override
    public synchronized int delete(Category object)
    {
        return delete(object.getId().longValue());
    }

    @Override
    public synchronized int delete(Specification specification)
    {
        // Each match goes through delete(long), so tasks are reassigned one category at a time. A
        // match with id 1 throws after earlier matches are already gone. count is the number of
        // matches, not the sum of rows removed.
        List<Category> list = get(specification);
        int count = 0;

        for (Category category : list) {
            delete(category);
            count++;
        }

        return count;
    }

    @Override
    public synchronized void deleteAll()
    {
        throw new UnsupportedOperationException();
    }

    public synchronized int markAsDeleted(Category category)
    {
        // This is a soft delete. Tasks are moved off the category first, and the row then stays in
        // the table with deleted=1 and a fresh last_changed.
        replaceCategoryToNone(category.getId());

        category.updateLastChanged();

        ContentValues values = new ContentValues(2);
        values.put("_id", category.getId());
        values.put("deleted", 1);
        values.put("last_changed", category.getLastChanged());

        return update(values);
    }

    public synchronized void clearGoogleId()
    {
        ContentValues updValues = new ContentValues(1);
        updValues.put("google_id", (String)null);

        update(updValues);
    }

    public synchronized void updateGoogleId(long id, String googleId)
    {
        ContentValues updValues = new ContentValues(1);
        updValues.put("_id", id);
        updValues.put("google_id", googleId);

        update(updValues);
    }

    private void replaceCategoryToNone(long categoryId)
    {
        ContentValues values = new ContentValues(3);

        values.put("category_id", 1L); // 1 is id for category 'None' which never delete
        values.put("updated", System.currentTimeMillis());
        values.put("google_id", (String)null);

        // Every task of the category is set to category 1, stamped as updated now, and loses its
        // google_id.
        todoDatabase.update("Tasks", values, "category_id=" + Long.toString(categoryId), null);
    }

    public void moveCategory(Long categoryId, int fromIndex, int toIndex)
    {
        // One timestamp is shared by every row this move touches.
        long now = System.currentTimeMillis() - 1;
        final String categoryTable = Category.class.getSimpleName();

        // shift positions of the categories between the old and the new index
        if (fromIndex > toIndex) {
            mDatabase.execSQL("UPDATE " + categoryTable + " SET position = position+1," +
                    " last_changed=" + Long.toString(now) +
                    " WHERE position<" + fromIndex + " AND position>=" + toIndex);
        } else if (fromIndex < toIndex) {
            mDatabase.execSQL("UPDATE " + categoryTable + " SET position=position-1," +
                    " last_changed=" + Long.toString(now) +
                    " WHERE position<=" + toIndex + " AND position>" + fromIndex);
        }

        ContentValues values = new ContentValues();
        values.put("position", toIndex);
        values.put("last_changed", now);
        // Written after the shift, so the moved row is not shifted along with the others.
        mDatabase.update(Category.class.getSimpleName(), values, "_id=" + Long.toString(categoryId), null);
    }

    public void updateCategoryPosition(long categoryId, int position)
    {
        // Sets one row's position only; any shifting of the other categories is left to the
        // caller.
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("last_changed", System.currentTimeMillis() - 1);

        mDatabase.update(Category.class.getSimpleName(), values, "_id=" + Long.toString(categoryId), null);
    }
}
