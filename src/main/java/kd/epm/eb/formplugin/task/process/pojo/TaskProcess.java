/*
 * Serializable, mutable bean for one report instance, meaning one organization filling one
 * template. It carries its task, its status and the users who run and watch it.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 一个组织一张模板的报表实例：所属任务、状态，及其执行人与监督人
 */
public class TaskProcess implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    /**
     * Template id; together with orgId it identifies which report this is.
     */
    private Long tempId;
    /**
     * Status is kept as a raw string rather than an enum.
     */
    private String status;
    /**
     * Owning task, through which the package is also reached.
     */
    private TaskInfo taskInfo;
    /**
     * User lists are stored and returned by reference, so changes made by a caller show up here.
     */
    private List<Long> execUsersId;
    private List<Long> watchUsersId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public List<Long> getExecUsersId() {
        return execUsersId;
    }

    public void setExecUsersId(List<Long> execUsersId) {
        this.execUsersId = execUsersId;
    }

    public List<Long> getWatchUsersId() {
        return watchUsersId;
    }

    public void setWatchUsersId(List<Long> watchUsersId) {
        this.watchUsersId = watchUsersId;
    }
}
