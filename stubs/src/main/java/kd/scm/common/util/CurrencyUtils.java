package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm currency helper: the amount precision of a row's currency ("curr"), read
 * from the currency base data bd_currency (id, amtprecision).
 */
public class CurrencyUtils {
    // A currency that is not in bd_currency, or has no precision, counts two decimals.
    private static final int DEFAULT_AMT_PRECISION = 2;

    public static int getAmtPrecision(DynamicObject row) {
        Object curr = row.get("curr");
        Object currId = curr instanceof DynamicObject ? ((DynamicObject) curr).getPkValue() : curr;
        if (currId == null) {
            return DEFAULT_AMT_PRECISION;
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "=", currId)});
        if (currency == null || currency.get("amtprecision") == null) {
            return DEFAULT_AMT_PRECISION;
        }
        return (int) currency.getLong("amtprecision");
    }
}
