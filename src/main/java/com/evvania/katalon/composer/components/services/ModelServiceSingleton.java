/*
 * Hands out the workbench's EModelService through one shared instance, looking it up anew on each
 * call.
 */
package com.evvania.katalon.composer.components.services;

import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.PlatformUI;

/**
 * The workbench's model service.
 */
public class ModelServiceSingleton {
    private static final ModelServiceSingleton INSTANCE = new ModelServiceSingleton();

    private ModelServiceSingleton() {
    }

    public static ModelServiceSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Fails when no workbench has been created, since PlatformUI.getWorkbench is called every
     * time.
     */
    public EModelService getModelService() {
        return PlatformUI.getWorkbench().getService(EModelService.class);
    }
}
