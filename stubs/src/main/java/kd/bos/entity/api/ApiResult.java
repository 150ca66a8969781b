// SKELETON
package kd.bos.entity.api;
public class ApiResult { }
