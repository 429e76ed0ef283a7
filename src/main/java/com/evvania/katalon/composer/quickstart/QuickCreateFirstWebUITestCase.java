/*
 * Collects two choices: a browser from a fixed list and a site typed as text. Modify listeners
 * copy each widget's value into a field on every change, so the caller can read the choices
 * through the getters after the dialog closes and its widgets are gone. If the user changes
 * nothing, the getters return the first browser and an empty site.
 */
package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the browser and the site to record the first Web UI test case on.
 */
public class QuickCreateFirstWebUITestCase extends BaseQuickStartDialog {

    /**
     * The first entry is the default browser, so the order of this array matters.
     */
    private static final String[] BROWSERS = { "Chrome", "Firefox", "Edge" };

    private String preferredBrowser = BROWSERS[0];

    private String preferredSite = "";

    public QuickCreateFirstWebUITestCase(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public String getDialogTitle() {
        return "Record your first test case";
    }

    @Override
    protected void createContent(Composite container) {
        Composite body = new Composite(container, SWT.NONE);
        body.setLayout(new GridLayout(2, false));
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(body, SWT.NONE).setText("Browser");
        Combo browserCombo = new Combo(body, SWT.READ_ONLY);
        browserCombo.setItems(BROWSERS);
        // In a read-only combo, setting the text selects the matching item, so the stored browser
        // appears selected.
        browserCombo.setText(preferredBrowser);
        browserCombo.addModifyListener(event -> preferredBrowser = browserCombo.getText());
        new Label(body, SWT.NONE).setText("Site");
        Text siteText = new Text(body, SWT.BORDER);
        GridData siteData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Gives the empty text field a preferred width of 320, since it has no content to size
        // itself by.
        siteData.widthHint = 320;
        siteText.setLayoutData(siteData);
        // Surrounding spaces are trimmed, so a site made only of spaces reads back as an empty
        // string. No other check is made on the value.
        siteText.addModifyListener(event -> preferredSite = siteText.getText().trim());
    }

    @Override
    protected void createButtons(Composite parent) {
        createOkButton(parent, "Record");
    }

    @Override
    protected boolean isClosable() {
        return true;
    }

    public String getPreferredBrowser() {
        return preferredBrowser;
    }

    public String getPreferredSite() {
        return preferredSite;
    }
}
