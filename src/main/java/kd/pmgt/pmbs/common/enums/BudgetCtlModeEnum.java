/*
 * Budget control modes, each with the string code stored on the bill and returned by getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式
 */
public enum BudgetCtlModeEnum {
    NOTCONTROL("notcontrol"),
    CONTROLANDADJUST("controlandadjust");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
