// Stand-in for the host platform's listener that formats the cells of a grid before they are shown.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
