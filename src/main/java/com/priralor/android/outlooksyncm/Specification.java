package com.priralor.android.outlooksyncm;

/**
 * The selection is inserted into SQL text exactly as given, for example "_id=5".
 */
public interface Specification {

    /**
     * Returns sql compatible clause of specification that can be added after sql WHERE token.
     */
    public String getSelection();
}
