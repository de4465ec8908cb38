/*
 * Turns the purchase app's per-org parameter values into booleans. Both public methods pass a
 * parameter key to readFlags, which converts the org ids to strings for ParamUtil.getParam and
 * parses the returned keys back to Long.
 */
package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scm.common.util.ParamUtil;

/**
 * Per-org purchase parameters for sale-out bills: whether receipts (autoreceipt) and receipt
 * notices (autoreceiptnotice) are generated automatically. The values are the purchase app's
 * parameters ("true" or "1" means yes).
 */
public class PurSalOutStockHelper {
    private static final String PUR_APP_ID = "eae607fb000143ac";

    /** Org id to whether receipts are generated automatically; an org with no setting is absent. */
    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> orgIds) {
        return readFlags(orgIds, "autoreceipt");
    }

    /** Org id to whether receipt notices are generated automatically; an org with no setting is absent. */
    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> orgIds) {
        return readFlags(orgIds, "autoreceiptnotice");
    }

    private static Map<Long, Boolean> readFlags(Collection<Long> orgIds, String key) {
        // Duplicate org ids collapse in this set, so each org is asked only once.
        Set<String> orgIdSet = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            orgIdSet.add(String.valueOf(orgId));
        }
        Map<Long, Boolean> flags = new HashMap<>(orgIds.size());
        for (Map.Entry<String, String> value : ParamUtil.getParam(PUR_APP_ID, key, orgIdSet).entrySet()) {
            // Any value other than true (in any case) or 1 gives false, for example false, 0 or Y.
            // Only orgs present in the returned map get an entry.
            flags.put(Long.valueOf(value.getKey()), "true".equalsIgnoreCase(value.getValue()) || "1".equals(value.getValue()));
        }
        return flags;
    }
}
