/*
 * A JSON holder for a type name with its local and global ids.
 */
package com.priralor.android.todo.backup.models;

public class TypeJson {
    public Long id;
    public Long globalId;
    public String typeName;

    public TypeJson(Long id, Long globalId, String typeName) {
        this.id = id;
        this.globalId = globalId;
        this.typeName = typeName;
    }
}
