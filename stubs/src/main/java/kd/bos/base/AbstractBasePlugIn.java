// SKELETON
package kd.bos.base;
public abstract class AbstractBasePlugIn extends kd.bos.form.plugin.AbstractFormPlugin { }
