// Stand-in for the host platform's listener of filter container searches.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
