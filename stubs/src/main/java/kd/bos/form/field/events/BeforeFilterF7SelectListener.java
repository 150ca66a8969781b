// Stand-in for the host platform's listener before an F7 list opens from a filter column.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
