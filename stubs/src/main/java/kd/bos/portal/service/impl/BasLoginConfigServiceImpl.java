// SKELETON
package kd.bos.portal.service.impl;
public class BasLoginConfigServiceImpl implements kd.bos.portal.service.IBasLoginConfigService { }
