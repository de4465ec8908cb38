package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's entry collection: a list of rows that knows its row type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"));
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

}
