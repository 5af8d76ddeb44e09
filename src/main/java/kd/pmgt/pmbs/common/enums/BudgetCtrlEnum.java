/*
 * Budget-system operations; BudgetCtrlHelper sends a constant's name() as the action.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算系统接口的操作
 */
public enum BudgetCtrlEnum {
    QUERYBALANCE
}
