package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.equo.chromium.swt.Browser;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ComponentFinder;

/**
 * A web page shown over the whole parent shell, without trim. Escape closes it. Its shell is named
 * {@value #NAME}, so {@code ComponentFinder.findShell} finds it.
 */
public class FullScreenWebView {

    public static final String NAME = "QuickStartTourOverview";

    private final Shell parent;

    private final String url;

    private Shell shell;

    public FullScreenWebView(Shell parent, String url) {
        this.parent = parent;
        this.url = url;
    }

    public void open() {
        shell = new Shell(parent, SWT.NO_TRIM | SWT.MODELESS);
        shell.setData(ComponentFinder.NAME_KEY, NAME);
        shell.setLayout(new FillLayout());
        shell.addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE) {
                shell.close();
            }
        });
        try {
            Browser browser = new Browser(shell, SWT.NONE);
            browser.setUrl(url);
            // the page closes the view with window.close()
            browser.addCloseWindowListener(event -> shell.close());
        } catch (SWTError e) {
            // no browser engine on this machine: show where the page is
            LoggerSingleton.logError(e);
            new Label(shell, SWT.WRAP | SWT.CENTER).setText(url);
        }
        shell.setBounds(parent != null ? parent.getBounds() : shell.getDisplay().getPrimaryMonitor().getBounds());
        shell.open();
    }

    public Shell getShell() {
        return shell;
    }

    public String getUrl() {
        return url;
    }
}
