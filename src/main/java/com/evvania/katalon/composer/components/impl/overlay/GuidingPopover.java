package com.evvania.katalon.composer.components.impl.overlay;

import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.impl.util.ControlUtils;
import com.evvania.katalon.composer.components.util.ComponentUtil;

/**
 * The popover of a tour step, on a {@link HighlightOverlay}, next to the widget the step points
 * at: a title, a description, "Step i of n", a Next button and an X that closes it.
 * <p>
 * Its return code tells how it closed: 0 (the default) for Next and for a close by the program,
 * whatever the before-close callback set for X, or {@link #CODE_CLOSED} for X without a callback.
 */
public class GuidingPopover extends Popover {

    /** The return code of a close by X when no before-close callback is set. */
    public static final int CODE_CLOSED = 1;

    /** The text of the X that closes the popover. */
    public static final String CLOSE_TEXT = "\u2715";

    public static final String DEFAULT_NEXT_TEXT = "Next";

    private static final int WIDTH = 320;

    private final String title;

    private final String description;

    private int marginLeftXButton = 5;

    private boolean useNextButton;

    private String nextButtonText;

    private Listener onNextListener;

    private int numSteps;

    private int curStepIndex;

    private BooleanSupplier beforeClose;

    private int returnCode = 0;

    public GuidingPopover(HighlightOverlay parent, String title, String description, Widget anchor) {
        super(parent, anchor, SWT.NONE, SWT.BOTTOM | SWT.RIGHT, false);
        this.title = title;
        this.description = description;
    }

    @Override
    protected void createInnerContent(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = ComponentUtil.applyZoom(12);
        layout.marginHeight = ComponentUtil.applyZoom(10);
        body.setLayout(layout);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label titleLabel = new Label(body, SWT.WRAP);
        titleLabel.setText(StringUtils.defaultString(title));
        ControlUtils.setFontToBeBold(titleLabel);
        GridData titleData = new GridData(SWT.FILL, SWT.TOP, true, false);
        titleData.widthHint = ComponentUtil.applyZoom(WIDTH);
        titleLabel.setLayoutData(titleData);

        Label closeButton = new Label(body, SWT.NONE);
        closeButton.setText(CLOSE_TEXT);
        closeButton.setToolTipText("Close");
        closeButton.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        GridData closeData = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        closeData.horizontalIndent = marginLeftXButton;
        closeButton.setLayoutData(closeData);
        closeButton.addListener(SWT.MouseUp, event -> closeByUser());

        if (StringUtils.isNotEmpty(description)) {
            Label descriptionLabel = new Label(body, SWT.WRAP);
            descriptionLabel.setText(description);
            GridData descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            descriptionData.widthHint = ComponentUtil.applyZoom(WIDTH);
            descriptionLabel.setLayoutData(descriptionData);
        }

        Label progress = new Label(body, SWT.NONE);
        progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, useNextButton ? 1 : 2, 1));
        if (numSteps > 1) {
            progress.setText("Step " + (curStepIndex + 1) + " of " + numSteps);
        }

        if (useNextButton) {
            Button nextButton = new Button(body, SWT.PUSH);
            nextButton.setText(StringUtils.defaultIfEmpty(nextButtonText, DEFAULT_NEXT_TEXT));
            nextButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            nextButton.addListener(SWT.Selection, this::next);
        }
    }

    private void next(Event event) {
        returnCode = 0;
        if (onNextListener != null) {
            onNextListener.handleEvent(event);
        }
        closeImmediately();
    }

    /**
     * X: closes only if the before-close callback agrees.
     */
    private void closeByUser() {
        if (beforeClose == null) {
            returnCode = CODE_CLOSED;
            closeImmediately();
            return;
        }
        if (beforeClose.getAsBoolean()) {
            closeImmediately();
        }
    }

    public void setMarginLeftXButton(int marginLeftXButton) {
        this.marginLeftXButton = marginLeftXButton;
    }

    public void setUseNextButton(boolean useNextButton) {
        this.useNextButton = useNextButton;
    }

    /**
     * Null keeps the default text.
     */
    public void setNextButtonText(String nextButtonText) {
        this.nextButtonText = nextButtonText;
    }

    public void setOnNextListener(Listener onNextListener) {
        this.onNextListener = onNextListener;
    }

    public void setNumSteps(int numSteps) {
        this.numSteps = numSteps;
    }

    public void setCurStepIndex(int curStepIndex) {
        this.curStepIndex = curStepIndex;
    }

    public void setBeforeClose(BooleanSupplier beforeClose) {
        this.beforeClose = beforeClose;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
