package com.priralor.android.outlooksyncm;

import java.security.SecureRandom;
import java.util.Random;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Base ePIM (global) object with id field.
 *
 */
public class EPIMGlobalObject extends EPIMBaseObject {

    public static final int MIN_GLOBAL_ID_VALUE = 50000;

    @Column("global_id")
    protected long globalId;

    public long getGlobalId() {
        return globalId;
    }

    /**
     * The method only generate new id.
     */
    public void generateNewGlobalId() {
        this.globalId = generateGlobalId(new SecureRandom());
    }

    /**
     * Generate random global id. Note that we never generate ids that less then or equal to MIN_GLOBAL_ID_VALUE.
     * @param rnd specified random generation algorithm.
     * @return generated global id.
     */
    public static long generateGlobalId(Random rnd) {
        long id;
        // nextInt(Integer.MAX_VALUE) yields 0..2147483646. Draws up to 50000 are repeated, so ids
        // fall in 50001..2147483646.
        do {
            id = rnd.nextInt(Integer.MAX_VALUE);
        } while (id <= MIN_GLOBAL_ID_VALUE);
        return id;
    }

	protected void init(Long id, Long globalId) {
		super.init(id);
		// A null globalId means a new entity, so a fresh random global id is drawn.
		if (globalId == null) {
            this.globalId = generateGlobalId(new SecureRandom());
		} else {
			this.globalId = globalId;
		}
	}

    /**
     * Retrieve id from database according to global id. If no such entry found - throws
     * a runtime exception.
     */
    public void resolveGlobalId(EPIMSQLiteOpenHelper sqLiteOpenHelper) {
        // Only the local id changes. The global id stays as it is.
        this.id = sqLiteOpenHelper.resolveGlobalId(this.globalId, getClass(), sqLiteOpenHelper.getWritableDatabase());
    }
}
