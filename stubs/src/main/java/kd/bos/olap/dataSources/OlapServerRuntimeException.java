// Stand-in for the host platform's OLAP engine error.
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }
}
