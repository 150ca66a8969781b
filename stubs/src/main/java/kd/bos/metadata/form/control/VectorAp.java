// SKELETON
package kd.bos.metadata.form.control;
public class VectorAp extends kd.bos.metadata.form.ControlAp { }
