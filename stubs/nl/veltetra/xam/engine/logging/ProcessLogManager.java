// Stand-in for the XAM host engine (not the maker's code): hands out process loggers.
package nl.veltetra.xam.engine.logging;

import org.apache.log4j.Logger;

public class ProcessLogManager {
    public static ProcessLogger getLogger(Class<?> pClass) {
        return new ProcessLogger(Logger.getLogger(pClass));
    }
}
