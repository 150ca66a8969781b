// SKELETON
package kd.bos.portal.util;
public class LoginMCServiceUtil { }
