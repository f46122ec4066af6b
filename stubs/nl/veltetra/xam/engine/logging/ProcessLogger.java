// Stand-in for the XAM host engine (not the maker's code): logs the start and end of a process step
// through log4j.
package nl.veltetra.xam.engine.logging;

import org.apache.log4j.Logger;

public class ProcessLogger {
    private final Logger iLogger;

    ProcessLogger(Logger pLogger) {
        iLogger = pLogger;
    }

    public void start(String pStep) {
        iLogger.info("start: " + pStep);
    }

    public void complete(String pStep) {
        iLogger.info("complete: " + pStep);
    }
}
