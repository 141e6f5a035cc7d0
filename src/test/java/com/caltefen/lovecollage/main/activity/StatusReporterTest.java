package com.caltefen.lovecollage.main.activity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The save-and-share screen's buttons go through StatusReporter: Facebook reports 0, Instagram 1
 * and "more" -1, each with the path set last as the tag.
 */
public class StatusReporterTest {

    @Test
    public void shareTapsReachTheListenerAsTargetCodesWithTheCurrentPath() {
        List<String> calls = new ArrayList<>();
        StatusReporter reporter = new StatusReporter(() -> { }, (status, tag) -> calls.add(status + ":" + tag));

        reporter.setTag("/pictures/a.jpg");
        reporter.reportSuccess();
        reporter.reportWarning();
        // A later tag (the unmarked copy after watermark removal) is what the next share sends.
        reporter.setTag("/pictures/unmarked.jpg");
        reporter.reportFailure();

        assertEquals(List.of("0:/pictures/a.jpg", "1:/pictures/a.jpg", "-1:/pictures/unmarked.jpg"), calls);
    }
}
