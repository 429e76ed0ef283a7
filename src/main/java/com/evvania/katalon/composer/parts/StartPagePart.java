package com.evvania.katalon.composer.parts;

import com.evvania.katalon.application.utils.ActivationInfoCollector;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.webserver.WebViewController;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The start page, shown in the editor stack from the program's start: the licence banner (once the program is
 * activated) above the program's start page in a browser, whose page calls the start page's browser functions. It
 * reloads on "START_PAGE/RELOAD".
 */
public class StartPagePart {

    public static final String START_PAGE = "index.html";

    @Inject
    private IEventBroker eventBroker;

    private Browser browser;

    @PostConstruct
    public void init(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 16;
        layout.marginHeight = 16;
        parent.setLayout(layout);
        if (ActivationInfoCollector.getLicenseType() != null) {
            new WelcomeTopPart(parent, SWT.NONE);
        }

        WebViewController.getInstance().ensureStarted();
        Composite browserComposite = ComponentBuilder.fillContainer(parent).build();
        browserComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        browser = ComponentBuilder.browser(browserComposite)
                .url(WebViewController.getInstance().getPage(START_PAGE))
                .defaultBrowserConfig()
                .build();
        eventBroker.subscribe("START_PAGE/RELOAD", event -> browser.getDisplay().asyncExec(() -> {
            if (!browser.isDisposed()) {
                browser.refresh();
            }
        }));
    }
}
