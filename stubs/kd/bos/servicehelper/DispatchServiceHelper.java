/*
 * Stand-in for the host platform's dispatch service, through which own code calls a service of
 * another system. The one system reachable here is the budget system stand-in.
 */
package kd.bos.servicehelper;

import budgetsystem.BudgetSystemService;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return BudgetSystemService.invoke(methodName, params);
    }
}
