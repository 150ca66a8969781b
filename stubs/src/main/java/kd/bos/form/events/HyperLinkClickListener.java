// Stand-in for the host platform's listener of hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent event) {
    }
}
