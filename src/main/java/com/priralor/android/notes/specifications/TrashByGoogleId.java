package com.priralor.android.notes.specifications;

import com.priralor.android.outlooksyncm.Specification;

public class TrashByGoogleId implements Specification{
    private final String googleId;

    public TrashByGoogleId(String googleId) {
        this.googleId = googleId;
    }

    @Override
    public String getSelection() {
        // Quotes are doubled so the id stays a single SQL literal
        return "drive_id='" + String.valueOf(googleId).replace("'", "''") + "'";
    }
}
