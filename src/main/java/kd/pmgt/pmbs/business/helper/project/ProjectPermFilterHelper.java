/*
 * A missing parameter becomes the text "null", and only text equal to "true", ignoring case,
 * parses to true.
 */
package kd.pmgt.pmbs.business.helper.project;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProjectPermFilterHelper {
    /**
     * 是否开启多币种：系统参数 multicurrency，未设置时为 false
     */
    public static boolean getMultiCurrencySysParam() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getParameter("multicurrency")));
    }
}
