/*
 * Turns a cmd string into a new command object. DimPanelEvtEnum supplies the class name, which is
 * loaded by reflection and built through its public (String, IFormView, IFormPlugin) constructor.
 * An unknown cmd yields null, and any failure to build yields a KDBizException.
 */
package kd.epm.eb.formplugin.template.dimpanel.event;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DimPanelCommandFactory {

    private static final Log log = LogFactory.getLog(DimPanelCommandFactory.class);

    public static IDimPanelClickEvt createCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        DimPanelEvtEnum evtEnum = DimPanelEvtEnum.getByCmd(cmd);
        if (evtEnum == null) {
            return null;
        }
        try {
            // Instantiate the handler class registered for this command
            Class<?> clazz = Class.forName(evtEnum.getClazz());
            Constructor<?> constructor = clazz.getConstructor(String.class, IFormView.class, IFormPlugin.class);
            return (IDimPanelClickEvt) constructor.newInstance(cmd, formView, parentPlugin);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof KDBizException) {
                throw (KDBizException) e.getTargetException();
            }
            log.error(e.getMessage(), e);
            throw new KDBizException("Failed to create command [" + cmd + "]: " + e.getMessage());
        } catch (Exception e) {
            log.error("Failed to create command [{}], class [{}]: {}",
                    new Object[]{cmd, evtEnum.getClazz(), e.getMessage(), e});
            throw new KDBizException("Failed to create command [" + cmd + "]: " + e.getMessage());
        }
    }
}
