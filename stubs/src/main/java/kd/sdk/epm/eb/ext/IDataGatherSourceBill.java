// Stand-in for the maker's SDK extension point: external systems list the bills behind gathered data.
package kd.sdk.epm.eb.ext;

import java.util.List;
import java.util.Map;

import kd.sdk.epm.eb.pojo.ExtSourceBill;

public interface IDataGatherSourceBill {

    List<ExtSourceBill> queryExtBills(Long modelId, long datasetId, Map<String, String> memInfoMap);
}
