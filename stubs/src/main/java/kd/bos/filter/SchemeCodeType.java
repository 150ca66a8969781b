// Stand-in for the host platform's format of a stored filter scheme.
package kd.bos.filter;

public enum SchemeCodeType {
    JSON, XML
}
