/*
 * Generic Cupboard-backed repository bound to one entity class and one database handle,
 * implementing the CRUD contract through a shared DatabaseCompartment. Writes on Storable entities
 * first call the entity's hook, and a false result makes the method return -1 or skip the write.
 * Otherwise the database operation runs and a change notification is posted to the main looper;
 * single-object writes and updates post it only when a row was affected. Registered observers get
 * onChanged on the main thread, from the most recently registered back to the first. Count queries
 * use the entity's simple class name as the table name in raw SQL.
 */
package com.priralor.android.outlooksyncm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.Observable;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.convert.EntityConverter;

/**
 * CRUD repository (database holder) for entity object's. Every repository is
 * responsible for his entity and contains SQLite database with corresponding table.
 *
 */
public class SQLiteRepository<T> implements CrudRepository<T>{

    protected final Context mContext;
    protected final Class<T> mEntityClass;
    protected final SQLiteDatabase mDatabase;
    protected final Cupboard mCupboard;
    /**
     * Cupboard view bound to mDatabase, created once and shared by every query and write.
     */
    protected final DatabaseCompartment mDatabaseCompartment;
	
	/**
	 * Holds the observers, which are notified only through the runnable that notifyDataSetChanged
	 * posts.
	 */
	private final RepositoryDataObservable mObservable = new RepositoryDataObservable();

    public SQLiteRepository(Context context, Class<T> entityClass, SQLiteDatabase db, Cupboard cupboard) {
        mContext = context;
        mEntityClass = entityClass;
        mDatabase = db;
        mCupboard = cupboard;
        mDatabaseCompartment = cupboard.withDatabase(db);
    }

    @Override
    public List<T> get() {
        return mDatabaseCompartment.query(mEntityClass).list();
    }

    @Override
    public T get(long id) {
        return mDatabaseCompartment.get(mEntityClass, id);
    }

    @Override
    public List<T> get(Specification spec) {
        return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).list();
    }

    /**
     * Loads every match and returns the first, or null when none match. With no ordering, the
     * first row is whichever one SQLite returns first.
     */
    public T getFirst(Specification spec) {
        List<T> list = get(spec);
        return (list.size() == 0) ? null : list.get(0);
    }


    @Override
    public List<T> get(String orderBy) {
        return mDatabaseCompartment.query(mEntityClass).orderBy(orderBy).list();
    }

    @Override
    public List<T> get(String orderBy, Specification spec) {
        return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(orderBy).list();
    }

    @Override
    public List<T> get(int sqlOffset, int sqlLimit, String orderBy) {
        // A zero or negative offset leaves out the OFFSET clause, while the limit is always
        // applied. For example, offset 0 with limit 20 gives the first 20 rows in orderBy order,
        // and offset 40 skips 40 rows first.
        if (sqlOffset > 0) {
            return mDatabaseCompartment.query(mEntityClass).orderBy(orderBy).offset(sqlOffset).limit(sqlLimit).list();
        } else {
            return mDatabaseCompartment.query(mEntityClass).orderBy(orderBy).limit(sqlLimit).list();
        }
    }

    @Override
    public List<T> get(int sqlOffset, int sqlLimit, String orderBy, Specification spec) {
        // Same offset rule as above, with the specification's selection added.
        if (sqlOffset > 0) {
            return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(orderBy).offset(sqlOffset).limit(sqlLimit).list();
        } else {
            return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(orderBy).limit(sqlLimit).list();
        }
    }

    @Override
    public synchronized long put(T object) {
        // The entity's own put runs before the row is written; false returns -1 and stores
        // nothing.
        if (object instanceof Storable) {
            boolean ok = ((Storable) object).put();
            if (ok == false) {
                return -1;
            }
        }
        long id = mDatabaseCompartment.put(object);
        // Notifies only when Cupboard returns an id greater than zero.
        if (id > 0) {
            notifyDataSetChanged();
        }
        return id;
    }

    @Override
    public synchronized void put(List<T> list) {
        // Only the first element is tested for Storable, but then every element is cast, so the
        // list must be all Storable. An empty list skips this step.
        if (list.size() > 0 && list.get(0) instanceof Storable) {
            boolean ok = true;
            for (T object : list) {
                ok = ((Storable) object).put();
                // The first refusal stops the loop and cancels the whole batch insert. Entities
                // visited before it have already run their put hooks.
                if (ok == false) {
                    break;
                }
            }
            if (ok == false) {
                return;
            }
        }
        mDatabaseCompartment.put(list);
        // Notifies after every batch that reaches the database, including an empty one.
        notifyDataSetChanged();
    }

    @Override
    public int update(T object) {
        // The entity becomes ContentValues first, so the Storable hook receives the exact values
        // that will be written.
        EntityConverter<T> entityConverter = getEntityConverter();
        ContentValues cv = new ContentValues();
        entityConverter.toValues(object, cv);
        if (object instanceof Storable) {
            boolean ok = ((Storable) object).update(cv);
            if (ok == false) {
                // -1 signals a hook refusal, as distinct from 0 rows updated.
                return -1;
            }
        }
        int index = mDatabaseCompartment.update(mEntityClass, cv);
        if (index > 0) {
            notifyDataSetChanged();
        }
        return index;
    }

    @Override
    public synchronized int update(ContentValues object) {
        int index = mDatabaseCompartment.update(mEntityClass, object);
        if (index > 0) {
            notifyDataSetChanged();
        }
        return index;
    }

    @Override
    public synchronized int update(ContentValues object, Specification specification) {
        int index = mDatabaseCompartment.update(mEntityClass, object, specification.getSelection());
        if (index > 0) {
            notifyDataSetChanged();
        }
        return index;
    }

    @Override
    public synchronized int delete(long id) {
		// The boolean result of the delete is turned into a row count of 1 or 0.
		if (mDatabaseCompartment.delete(mEntityClass, id)) {
			notifyDataSetChanged();
            return 1;
		} else {
            return 0;
        }
    }

    @Override
    public synchronized int delete(T object) {
        // A Storable refusal returns -1 before any row is touched, which keeps it apart from 0 for
        // no matching row.
        if (object instanceof Storable) {
            boolean ok = ((Storable) object).delete();
            if (ok == false) {
                return -1;
            }
        }
        if (mDatabaseCompartment.delete(object)) {
			notifyDataSetChanged();
            return 1;
		} else {
            return 0;
        }
    }

    @Override
    public synchronized int delete(Specification specification) {
        int deleted = mDatabaseCompartment.delete(mEntityClass, specification.getSelection());
        // Notifies even when nothing matched.
        notifyDataSetChanged();
        return deleted;
    }

    /**
     * Deletes like delete(Specification) but posts no change notification, so observers are not
     * told.
     */
    public synchronized int deleteSilent(Specification specification) {
        return mDatabaseCompartment.delete(mEntityClass, specification.getSelection());
    }

	@Override
	public synchronized void deleteAll() {
		mDatabaseCompartment.delete(mEntityClass, "");
		notifyDataSetChanged();
	}

    /**
     * @return count of all items in table that corresponds to entity class.
     */
    public long getItemCount(){
        // Counts with raw SQL on the table named after the entity's simple class name; for
        // example, class Contact reads 'Contact'.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + quoteTable(mEntityClass.getSimpleName()), new String[] {});
        try{
            if(cursor.moveToFirst()){
                return cursor.getLong(0);
            } else{
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    public int getItemCount(Specification spec){
        int selCount = 0;
        // The selection is appended after WHERE unchanged, so the specification must return a
        // non-empty clause or the SQL is invalid.
        final String sql = "SELECT COUNT(*) FROM " + quoteTable(mEntityClass.getSimpleName()) + " WHERE " + spec.getSelection();

        Cursor cursor = mDatabase.rawQuery(sql, new String[] {});
        try{
            if(cursor.moveToFirst()){
                // The count is read as an int, unlike the long that the unfiltered count returns.
                selCount = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return selCount;
    }

    /**
     * Same single-quote wrapping as the open helper's static quoteTable.
     */
    public String quoteTable(String tableName) {
        return "'" + tableName + "'";
    }

    /**
     * Note that this method does not check for null ids. Thus if you have null values - you
     * will get something like "1,null,2" which is invalid sql clause.
     * @param list list of ids
     * @return string looks like: "1,3,4,12,15,23,7,8"
     */
    public static String getCommaSeparatedIdList(List<Long> list) {
        // For example, [3, 7, 9] builds ",3,7,9", and deleteCharAt(0) then drops the leading comma
        // to give "3,7,9". An empty list gives an empty string.
        StringBuilder result = new StringBuilder();
        if (list.size() > 0) {
            for (Long id: list) {
                result.append(",");
                result.append(id);
            }
            result.deleteCharAt(0);
        }
        return result.toString();
    }

    /**
     * Returns string looks like: "1,3,4,12,15,23,7,8".
     * Objects with null id are skipped.
     */
    public String getCommaSeparatedObjectsIdList(List<? extends EPIMBaseObject> list) {
        StringBuilder result = new StringBuilder();
        if (list.size() > 0) {
            for (EPIMBaseObject entity: list) {
                Long id = entity.getId();
                if (id != null) {
                    result.append(",");
                    result.append(entity.getId());
                }
            }
            // Guards the case where every id is null, which leaves the builder empty with no comma
            // to remove.
            if (result.length() > 0) {
                result.deleteCharAt(0);
            }
        }
        return result.toString();
    }

    private EntityConverter<T> getEntityConverter(){
        return mCupboard.getEntityConverter(mEntityClass);
    }

    public void registerRepositoryDataObserver(RepositoryDataObserver observer) {
        mObservable.registerObserver(observer);
	}

    public void unregisterRepositoryDataObserver(RepositoryDataObserver observer) {
        mObservable.unregisterObserver(observer);
    }

	public final synchronized void notifyDataSetChanged() {
		// Posting to the main looper lets writes run on any thread while observers are always
		// called later, on the main thread.
		new Handler(Looper.getMainLooper()).post( new Runnable() {
			@Override
			public void run() {
				mObservable.notifyChanged();
			}
		});
	}

    private class RepositoryDataObservable extends Observable<RepositoryDataObserver> {

        public boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        void notifyChanged() {
            // Iterates from the end, so an observer that unregisters itself inside onChanged does
            // not cause another observer to be skipped.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

	public static abstract class RepositoryDataObserver {
        /**
         * The default does nothing; subclasses override it to react to changes.
         */
        public void onChanged() {}
    }
}
