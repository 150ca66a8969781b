/*
 * Returns a user's template permissions: a flag for full access, plus a map from template id to
 * the set of entity ids the user may use that template with.
 */
package kd.epm.eb.common.templateperm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 用户的模板权限：是否全部模板有权，及各模板有权的组织
 */
public class TemplateUserQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false when never set.
     */
    private boolean hasAllPerm;
    /**
     * Keyed by template id; each value is the set of permitted ids. The map is null until
     * setTemplateEntityMap is called.
     */
    private Map<Long, Set<Long>> templateEntityMap;

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }

    public void setTemplateEntityMap(Map<Long, Set<Long>> templateEntityMap) {
        this.templateEntityMap = templateEntityMap;
    }
}
