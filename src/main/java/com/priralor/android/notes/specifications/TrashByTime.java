/*
 * Selects trash rows deleted strictly before the given time. For example, 1000 gives deleted<1000,
 * so a row deleted at exactly 1000 is kept.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.outlooksyncm.Specification;

public final class TrashByTime implements Specification {
    private final long time;

    public TrashByTime(long time) {
        super();
        this.time = time;
    }

    @Override
    public String getSelection() {
        return "deleted<" + Long.toString(time);
    }
}
