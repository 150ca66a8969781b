// Stand-in for the host platform's tab page.
package kd.bos.form.container;

public class TabPage extends Container {
    private kd.bos.dataentity.entity.LocaleString text;

    public kd.bos.dataentity.entity.LocaleString getText() {
        return text;
    }

    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        this.text = text;
    }
}
