/*
 * Declares a generic repository contract for one entity type. Reads can fetch by id, by a
 * Specification selection, by an ordering string, and by offset and limit paging. Writes insert,
 * update or delete objects, raw ContentValues, or the rows a Specification matches.
 */
package com.priralor.android.outlooksyncm;

import android.content.ContentValues;

import java.util.List;

/**
 * Class-holder for CRUD operations of database.
 *
 */
public interface CrudRepository<T> {

	public List<T> get();
	public T get(long id);
    public List<T> get(Specification specification);
	public List<T> get(String orderBy);
	public List<T> get(String orderBy, Specification specification);
	/**
	 * The paged overloads take a row offset and a maximum row count, alongside an ordering clause.
	 */
	public List<T> get(int sqlOffset, int sqlLimit, String orderBy);
	public List<T> get(int sqlOffset, int sqlLimit, String orderBy, Specification specification);

	public long put(T object);
	public void put(List<T> objects);
	/**
	 * Updates exist object in database. 
	 * @return The number of logical rows affected
	 */
	public int update(T object);
    public int update(ContentValues object);
    public int update(ContentValues object, Specification specification);
	public int delete(long id);
    public int delete(T object);
    public int delete(Specification specification);
	public void deleteAll();
}
