/*
 * Index 0 gives a new TemplateWizard, 1 a new DimensionWizard, and any other index null;
 * createAllWizards returns fresh instances of both, in that order.
 */
package kd.epm.eb.formplugin.erp.wizard;

/**
 * 按序号创建分发方案向导的步骤：先选模板，再看模板用到的维度成员
 */
public class WizardFactory {

    public static IWizard createWizard(int index) {
        switch (index) {
            case 0:
                return new TemplateWizard();
            case 1:
                return new DimensionWizard();
            default:
                return null;
        }
    }

    public static IWizard[] createAllWizards() {
        return new IWizard[]{createWizard(0), createWizard(1)};
    }
}
