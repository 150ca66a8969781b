// SKELETON
package kd.bos.metadata.form.control;
public class EntryAp extends kd.bos.metadata.form.ControlAp { }
