/*
 * Bill statuses by stored code; the outsourced-budget check treats every status but CHECKED as
 * unaudited.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
