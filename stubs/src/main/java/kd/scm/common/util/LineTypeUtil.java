package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm line-type helper: whether a row's line type ("linetype") is an acceptance
 * type, read from the line-type base data bd_linetype (id, number, acceptance).
 */
public class LineTypeUtil {

    public static boolean isLineTypeacceptance(DynamicObject row) {
        Object lineType = row.get("linetype");
        Object lineTypeId = lineType instanceof DynamicObject ? ((DynamicObject) lineType).getPkValue() : lineType;
        if (lineTypeId == null || lineTypeId.toString().isEmpty()) {
            return false;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bd_linetype", "id,acceptance",
                new QFilter[]{new QFilter("id", "=", lineTypeId)});
        return type != null && type.getBoolean("acceptance");
    }
}
