// Stand-in for the host platform's listener that filters a list.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
