// Stand-in for the maker's planning base library: a distribution strategy of a model (dimension, template, ...).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McStrategyBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public McStrategyBean(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
