/*
 * Builds an SQL selection for the row with _id 1: true yields an always-true clause that keeps it,
 * false excludes it.
 */
package com.priralor.android.todo.specifications;

import com.priralor.android.outlooksyncm.Specification;

public final class CategoryWithNone implements Specification {
    private final boolean withNone;

    public CategoryWithNone(boolean withNone) {
        this.withNone = withNone;
    }

    @Override
    public String getSelection() {
        // 'None' is the category with _id 1
        return withNone ? "1=1" : "_id<>1";
    }
}
