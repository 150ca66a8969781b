// SKELETON
package kd.bos.metadata.form.container;
public class FlexPanelAp extends kd.bos.metadata.form.ControlAp { }
