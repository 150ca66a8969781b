// Stand-in for the maker's distribution engine, which sends the schemes in "schemeList" to their receiving
// tenants. That engine is not rebuilt: the task runs and sends nothing.
package kd.epm.epbs.business.erp.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class McSchemeExecuteTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    }
}
