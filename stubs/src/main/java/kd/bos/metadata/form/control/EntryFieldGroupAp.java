// SKELETON
package kd.bos.metadata.form.control;
public class EntryFieldGroupAp extends kd.bos.metadata.form.ControlAp { }
