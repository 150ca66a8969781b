/*
 * Serializable message for one backend-to-frontend call: the front method to run, the backend
 * method to call back and an untyped payload, plus the same uuid and key pair that FormulaPojo
 * holds.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 后端调用前端方法的参数。
 */
public class InvokePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuidString;
    private String keyString;
    private String frontMethodNameString;
    /**
     * Nothing here checks that the name matches an existing backend method.
     */
    private String callbackEndMethodNameString;
    /**
     * Declared as Object so any payload fits, but for Java serialization of this object to succeed
     * the payload must itself be Serializable, otherwise NotSerializableException is thrown.
     */
    private Object endToFrontObject;

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getFrontMethodNameString() {
        return frontMethodNameString;
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
    }

    public String getCallbackEndMethodNameString() {
        return callbackEndMethodNameString;
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
    }

    public Object getEndToFrontObject() {
        return endToFrontObject;
    }

    public void setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
