/*
 * Builds a global_id IN selection from a comma-separated list the caller supplies, inserted as
 * given. For example, "3,7" gives global_id IN (3,7).
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.outlooksyncm.Specification;

public class NoteByGlobalIdList implements Specification {
    private final String commaSeparatedId;

    public NoteByGlobalIdList(String commaSeparatedId) {
        this.commaSeparatedId = commaSeparatedId;
    }

    @Override
    public String getSelection() {
        return "global_id IN (" + commaSeparatedId + ")";
    }
}
