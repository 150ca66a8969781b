/*
 * Holds two string keys, one for base info and one for current state, as interface constants.
 */
package kd.epm.eb.formplugin.datatrace.enums;

public interface DataTraceScopeKeys {
    String BASE_INFO = "datatrace.baseInfo";
    String CURRENT_STATE = "datatrace.currentState";
}
