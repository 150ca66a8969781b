// SKELETON
package kd.bos.entity.operate;
public class Save { }
