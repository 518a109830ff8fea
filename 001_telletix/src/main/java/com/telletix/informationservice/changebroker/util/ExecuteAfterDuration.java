package com.telletix.informationservice.changebroker.util;

import com.telletix.data.util.Action;
import com.telletix.data.util.Callback;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

// Blocks execution of the action until sufficient time has elapsed since last execution.
public class ExecuteAfterDuration<TActionParameter> {
    private final Action<TActionParameter> action;
    private final Duration durationUntilPremittedToExecute;
    private ZonedDateTime lastExecutionTime;
    private Callback<ZonedDateTime> getDateTimeNow;
    
    public ExecuteAfterDuration(Action<TActionParameter> action, Duration duration, Callback<ZonedDateTime> now) {
        this.action = action;
        this.durationUntilPremittedToExecute = duration;
        // Starting at the epoch lets the first execute run immediately.
        this.lastExecutionTime = Instant.EPOCH.atZone(ZoneOffset.UTC);
        this.getDateTimeNow = now;

    }

    // returns true if the action was executed
    public boolean execute(TActionParameter parameter) {
        ZonedDateTime now = getDateTimeNow.invoke();
        // The window counts from the end of the previous attempt, and the comparison is strict.
        // Example: if the last attempt ended at 10:00:00.000 with a 3000 ms duration, calls before
        // 10:00:03.000 return false and a call at exactly 10:00:03.000 runs.
        if (now.isBefore(lastExecutionTime.plus(durationUntilPremittedToExecute))){
            return false;
        }
        try{
            this.action.invoke(parameter);
        }
        finally{
            // even if the action throws, this will prevent repeated
            // attempts in the event it is something like a failed connection
            lastExecutionTime = getDateTimeNow.invoke();
        }
        // Reached only when the action did not throw. A thrown exception propagates after the
        // timestamp update.
        return true;
    }
}
