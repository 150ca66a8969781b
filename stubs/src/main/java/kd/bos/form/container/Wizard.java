// Stand-in for the host platform's wizard: the steps and the current one.
package kd.bos.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class Wizard extends Container {
    private final Map<String, Object> currentStep = new LinkedHashMap<>();

    public void setWizardCurrentStep(Map<String, Object> step) {
        currentStep.clear();
        currentStep.putAll(step);
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
