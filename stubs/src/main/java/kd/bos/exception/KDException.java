// Stand-in for the host platform's base exception: an error code and its message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode("bos.error", message), message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null) {
            return args.length > 0 ? String.valueOf(args[0]) : null;
        }
        if (args.length == 0 || !msg.contains("%")) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    private static Throwable cause(Object[] args) {
        for (Object a : args) {
            if (a instanceof Throwable) {
                return (Throwable) a;
            }
        }
        return null;
    }
}
