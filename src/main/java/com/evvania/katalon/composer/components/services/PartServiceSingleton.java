/*
 * Finds the EPartService of the application's selected window through one shared instance, looking
 * up the application and window on each call.
 */
package com.evvania.katalon.composer.components.services;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.PlatformUI;

/**
 * The part service of the main window (the selected window of the application), whichever shell is active.
 */
public class PartServiceSingleton {
    private static final PartServiceSingleton INSTANCE = new PartServiceSingleton();

    private PartServiceSingleton() {
    }

    public static PartServiceSingleton getInstance() {
        return INSTANCE;
    }

    public EPartService getPartService() {
        MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
        // With no selected window, the application's first child window is used; an application
        // with no windows makes get(0) throw.
        MWindow window = application.getSelectedElement() != null ? application.getSelectedElement()
                : application.getChildren().get(0);
        // The service comes from the window's context, not from the shell that is active.
        return window.getContext().get(EPartService.class);
    }
}
