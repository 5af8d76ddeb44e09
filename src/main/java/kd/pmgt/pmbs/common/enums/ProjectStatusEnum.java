/*
 * The business-close and financial-close statuses. getId gives the record key and getValue its
 * number, e.g. 1008 and 008 for financial close.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态：id 为项目状态资料的主键，value 为其编码
 */
public enum ProjectStatusEnum {
    BUSSINESS_CLOSE("1007", "007"),
    FINANCIAL_CLOSE("1008", "008");

    private final String id;
    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
