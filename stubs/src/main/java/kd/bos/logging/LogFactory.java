// Stand-in for the host platform's log factory: warnings and errors go to stderr, info and debug stay quiet.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /**
         * Fixed at false in this stub, and debug and info messages are dropped below, while the
         * host's logger reports and writes these levels as its logging configuration sets them.
         */
        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return false;
        }

        @Override
        public void debug(String msg, Object... args) {
        }

        @Override
        public void info(String msg, Object... args) {
        }

        @Override
        public void warn(String msg, Object... args) {
            print("WARN", msg, args);
        }

        @Override
        public void warn(Throwable e) {
            print("WARN", String.valueOf(e), new Object[]{e});
        }

        @Override
        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }

        @Override
        public void error(Throwable e) {
            print("ERROR", String.valueOf(e), new Object[]{e});
        }

        private void print(String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
            String text = String.valueOf(msg);
            int a = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && a < args.length && !(args[a] instanceof Throwable)) {
                sb.append(text, from, at).append(args[a++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            for (; a < args.length; a++) {
                if (args[a] instanceof Throwable) {
                    thrown = (Throwable) args[a];
                } else {
                    sb.append(' ').append(args[a]);
                }
            }
            System.err.println(sb);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }
}
