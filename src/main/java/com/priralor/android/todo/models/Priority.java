package com.priralor.android.todo.models;

/**
 * Task priority. The id is what travels in parcels; DBTasksHelper stores it as -(id - 1), so HIGH
 * is stored as 1, MEDIUM as 0 and LOW as -1.
 */
public enum Priority {
    HIGH(0),
    MEDIUM(1),
    LOW(2);

    private final int id;

    Priority(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for an id no constant carries; ETask then falls back to MEDIUM.
     */
    public static Priority valueOfID(int id) {
        for (Priority priority : values()) {
            if (priority.id == id) {
                return priority;
            }
        }
        return null;
    }
}
