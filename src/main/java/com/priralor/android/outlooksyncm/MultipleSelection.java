package com.priralor.android.outlooksyncm;

import java.util.List;

/**
 * A selection that can be replaced, filled or cleared in one call.
 */
public interface MultipleSelection<T> {
    public List<T> getSelected();
    public void setSelected(List<T> selected);
    public void selectAll();
    public void selectNone();
}
