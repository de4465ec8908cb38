package kd.bos.servicehelper;

import kd.bos.host.Store;

/**
 * Stand-in for the platform's database service: ids drawn from the store's id sequence.
 */
public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
