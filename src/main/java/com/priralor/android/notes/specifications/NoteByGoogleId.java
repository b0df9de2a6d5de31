package com.priralor.android.notes.specifications;

import com.priralor.android.outlooksyncm.Specification;

public final class NoteByGoogleId implements Specification {
    private final String googleId;

    public NoteByGoogleId(String googleId) {
        super();
        this.googleId = googleId;
    }

    @Override
    public String getSelection() {
        // Quotes are doubled so the id stays a single SQL literal
        return "drive_id='" + String.valueOf(googleId).replace("'", "''") + "'";
    }
}
