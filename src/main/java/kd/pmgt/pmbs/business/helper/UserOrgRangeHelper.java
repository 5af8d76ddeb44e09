/*
 * Builds one in-filter on entryentity.dpt from the user's department rows plus the chosen
 * project's organization. The LinkedHashSet drops duplicates and keeps that order. When neither
 * source yields an id, the caller gets null instead of a filter.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserOrgRangeHelper {
    /**
     * 用户可选范围：用户所属部门，加上所选项目的组织（projectId 为 0 表示未选项目）；没有时返回 null
     */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        Set<Object> orgIds = new LinkedHashSet<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
                // Rows without a department are skipped.
                if (entry.getDynamicObject("dpt") != null) {
                    orgIds.add(entry.getDynamicObject("dpt").getPkValue());
                }
            }
        }
        // Zero skips the project load entirely.
        DynamicObject project = projectId == 0L ? null : BusinessDataServiceHelper.loadSingle(projectId, "pmas_project");
        if (project != null && project.getDynamicObject("org") != null) {
            orgIds.add(project.getDynamicObject("org").getPkValue());
        }
        return orgIds.isEmpty() ? null : new QFilter("entryentity.dpt", "in", orgIds);
    }
}
