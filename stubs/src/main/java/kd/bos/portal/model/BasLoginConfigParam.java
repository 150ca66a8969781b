// SKELETON
package kd.bos.portal.model;
public class BasLoginConfigParam { }
