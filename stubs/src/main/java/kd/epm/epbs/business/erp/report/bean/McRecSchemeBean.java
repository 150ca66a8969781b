// Stand-in for the maker's ERP reporting library: one received batch and the range configuration it was pulled with.
package kd.epm.epbs.business.erp.report.bean;

public class McRecSchemeBean {
    private Long id;
    private String config;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
