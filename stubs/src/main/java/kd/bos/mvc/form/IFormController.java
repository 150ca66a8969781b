// Stand-in for the host platform's form controller: loads a view's data and fires its open events.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
