// SKELETON
package kd.bos.metadata.form.container;
public class TabAp extends kd.bos.metadata.form.ControlAp { }
