// SKELETON
package kd.bos.metadata.form.container;
public class TabPageAp extends kd.bos.metadata.form.ControlAp { }
