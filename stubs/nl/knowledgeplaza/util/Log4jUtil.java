// Stand-in for the knowledgeplaza util library (not the maker's code).
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {
    /** The log4j logger of the class that calls this. */
    public static Logger createLogger() {
        return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
