/*
 * Builds an SQL selection on the deleted flag: true yields deleted=1 and false yields deleted=0.
 */
package com.priralor.android.todo.specifications;

import com.priralor.android.outlooksyncm.Specification;

public final class CategoryDeleted implements Specification {
    private final boolean deleted;

    public CategoryDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String getSelection() {
        return "deleted=" + (deleted ? "1" : "0");
    }
}
