/*
 * Serializable, mutable bean for one task, or for one scheme under a scheme assignment. It links
 * back to the package that holds it, which is how task-level data reaches package-level fields
 * such as model and version. All fields are null until set.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.Date;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * 任务包下的任务（eb_task），或方案分配下的方案：起止时间、序号与状态
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Start and end of the task's window.
     */
    private Date beginTime;
    private Date endTime;
    /**
     * Position of the task within its package.
     */
    private Integer seq;
    /**
     * Back-reference to the owning package; it is held by reference, not copied.
     */
    private TaskPackage taskPackage;
    /**
     * Status of this task as a SubTaskStatusEnum.
     */
    private SubTaskStatusEnum subTaskStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }
}
