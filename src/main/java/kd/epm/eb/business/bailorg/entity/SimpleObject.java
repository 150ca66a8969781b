/*
 * Holds the id, number and name of one base-data record, each set once in the constructor.
 */
package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;

/**
 * 基础资料的简要信息：id、编码、名称
 */
public class SimpleObject implements Serializable {

    /**
     * No setters exist, so the three values stay as they were built; the class can be serialized.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public SimpleObject(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
