package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the scm exception helper: the stack trace of a throwable and the messages of a
 * failed operation as text.
 */
public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** The messages of the operation's errors, one a line. */
    public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
        StringBuilder details = new StringBuilder();
        if (infos != null) {
            for (OperateErrorInfo info : infos) {
                details.append(details.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        return details.toString();
    }
}
