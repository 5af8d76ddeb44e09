/* Stand-in for the host platform's system-parameter service: values from the input's "params". */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static Object getParameter(String key) {
        return PARAMS.get(key);
    }

    /** Host side: replaces the parameters. */
    public static void setParameters(Map<String, Object> params) {
        PARAMS.clear();
        PARAMS.putAll(params);
    }
}
