/*
 * Mutable bean for one node in the task monitor, holding a string id and a display name.
 */
package kd.epm.eb.formplugin.task;

/**
 * 任务监控中的一个任务包或方案节点
 */
public class BgTaskMonitorNewNodeModel {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
