/*
 * Holds a read-only, scrollable StyledText as the run log. RunHandler clears it before each run
 * and passes append as the sink for output lines.
 */
package com.evvania.katalon.composer.execution;

import jakarta.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The console: the log of the test runs.
 */
public class ConsolePart {

    public static final String PART_ID = "com.evvania.katalon.part.console";

    private StyledText log;

    @PostConstruct
    public void createControls(Composite parent) {
        parent.setLayout(new FillLayout());
        log = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    public void clear() {
        log.setText("");
    }

    public void append(String line) {
        // Calls on a disposed widget are skipped here, unlike clear, which has no such check.
        if (!log.isDisposed()) {
            log.append(line + System.lineSeparator());
            // Each line ends with a separator, so the last line is always empty. After appending
            // "a", the line count is 2 and the top index becomes 1.
            log.setTopIndex(log.getLineCount() - 1);
        }
    }
}
