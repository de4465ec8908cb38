package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm exchange-rate helper: the rate from a currency to the local currency, read
 * from bd_exrate rows (orgcurr: the local currency id, curr: the currency id, excval: the rate, org:
 * the org id, or none for every org). A row of the org wins over a row for every org.
 */
public class ExchangeHelper {

    /** The rate; one for the same currency, and one when no rate is configured (never null). */
    public static BigDecimal getExChangeRateByOrg(Long locCurr, Long curr, Long org) {
        if (locCurr == null || curr == null || locCurr.equals(curr)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "org,orgcurr,curr,excval",
                new QFilter("orgcurr", "=", locCurr).and("curr", "=", curr).toArray())) {
            String rowOrg = row.getString("org");
            if (org != null && rowOrg.equals(org.toString())) {
                return row.getBigDecimal("excval");
            }
            if (rowOrg.isEmpty() || "0".equals(rowOrg)) {
                rate = row.getBigDecimal("excval");
            }
        }
        return rate == null ? BigDecimal.ONE : rate;
    }
}
