// Stand-in for the host platform's login configuration service.
package kd.bos.portal.service;

import kd.bos.portal.model.BasLoginConfigParam;

public interface IBasLoginConfigService {
    BasLoginConfigParam get(BasLoginConfigParam param);
}
