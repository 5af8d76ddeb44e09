/*
 * Source type whose code selects outsourced items when project budgets are loaded.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    OUT("OUT");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
