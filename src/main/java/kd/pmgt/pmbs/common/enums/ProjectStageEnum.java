/*
 * One project stage, carrying the stage number that getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段
 */
public enum ProjectStageEnum {
    IMPLEMENTATIONSTAGE_S("003");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
