/*
 * Base entity holding a nullable row id mapped to the _id column. It adds ordering by id and a
 * helper that turns a null string into an empty string.
 */
package com.priralor.android.outlooksyncm;

import nl.qbusict.cupboard.annotation.Column;

/**
 * Base ePIM object with id field. 
 *
 */
public class EPIMBaseObject {

    @Column("_id")
    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
	
	protected void init(Long id) {
		this.id = id;
	}

    /**
     * Orders by ascending id, with null ids placed last; two null ids compare equal.
     */
    public int compareTo(EPIMBaseObject o) {
        if (this.id == null && o.id == null) {
            return 0;
        } else if (this.id == null) {
            return 1;
        } else if (o.id == null) {
            return -1;
        } else {
            return (int) (this.id - o.id);
        }
    }

    protected String checkStringNonNull(String str) {
        return(str == null) ? "" : str;
    }

}
