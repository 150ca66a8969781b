// Stand-in for the maker's SDK extension interface: which report scheme groups a user may see.
package kd.sdk.epm.bgmd.formplugin.schemegroup;

import java.util.Set;

public interface ISchemeGroupExtService {

    /** The visible group ids of the model; null or empty when the extension sets no limit. */
    Set<Long> getPermGroupIds(Long modelId);
}
