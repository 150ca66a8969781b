// Stand-in for the maker's SDK: the extension point of the mobile adjust bill, which filters the adjust detail rows shown.
package kd.sdk.epm.bgmd.formplugin.adjust;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IAdjustMobExtService {

    void filterAdjustDetails(DynamicObjectCollection adjustDetails);
}
