package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's save service: stores copies of the objects under their type's entity,
 * replacing the bills with the same id; objects and entry rows without an id get one.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.get().save(object.getDynamicObjectType().getName(), object);
        }
        return objects;
    }
}
