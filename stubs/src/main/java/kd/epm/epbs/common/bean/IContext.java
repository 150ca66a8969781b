// Stand-in for the maker's planning base library: the context handed to a wizard step when it stores or validates.
package kd.epm.epbs.common.bean;

public interface IContext {
}
