// SKELETON
package kd.bos.portal.service;
public interface IBasLoginConfigService { }
