package kd.epm.eb.formplugin.erp.wizard.receive;

/**
 * 接收向导的一个步骤：序号、步骤界面、能否上一步/下一步
 */
public interface IReceiveWizard {

    int getIndex();

    String getFormId();

    boolean hasPrevious();

    boolean hasNext();
}
