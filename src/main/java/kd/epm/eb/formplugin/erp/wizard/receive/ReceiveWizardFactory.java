/*
 * Builds receive wizard steps from a fixed class table, where a step's index is its position in
 * WIZARD_CLASSES.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * Creates the receive wizard steps by index.
 */
public class ReceiveWizardFactory {

    private static final Class<? extends IReceiveWizard>[] WIZARD_CLASSES = new Class[]{
            ReceiveDimensionWizard.class,
            ReceiveViewWizard.class,
            ReceiveMemberWizard.class,
            ReceiveTemplateWizard.class,
            ReceiveOtherWizard.class
    };

    /**
     * Returns null for an index outside the table or when reflective construction fails, so each
     * class needs an accessible no-argument constructor.
     */
    public static IReceiveWizard createWizard(int index) {
        if (index < 0 || index >= WIZARD_CLASSES.length) {
            return null;
        }
        try {
            return WIZARD_CLASSES[index].newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static IReceiveWizard[] createAllWizards() {
        // A slot stays null for any step that cannot be built.
        IReceiveWizard[] wizards = new IReceiveWizard[WIZARD_CLASSES.length];
        for (int i = 0; i < wizards.length; i++) {
            wizards[i] = createWizard(i);
        }
        return wizards;
    }
}
