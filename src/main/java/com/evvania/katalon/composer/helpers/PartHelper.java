package com.evvania.katalon.composer.helpers;

import com.evvania.katalon.composer.components.services.PartServiceSingleton;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds, shows and hides parts of the workbench's application model.
 */
public class PartHelper {

    private PartHelper() {
    }

    /**
     * The part with the id anywhere in the application model, or null.
     */
    public static MPart findPart(String partId) {
        return (MPart) getModelService().find(partId, getApplication());
    }

    /**
     * Hides the part; does nothing for null.
     */
    public static void hidePart(MPart part) {
        if (part != null) {
            getPartService().hidePart(part);
        }
    }

    /**
     * Shows and activates the part.
     */
    public static void showPart(MPart part) {
        getPartService().showPart(part, PartState.ACTIVATE);
    }

    /**
     * The "bundleclass://" contribution URI of the class.
     */
    public static String getURI(Class<?> clazz) {
        return "bundleclass://" + FrameworkUtil.getBundle(clazz).getSymbolicName() + "/" + clazz.getName();
    }

    static MApplication getApplication() {
        return PlatformUI.getWorkbench().getService(MApplication.class);
    }

    static EModelService getModelService() {
        return getApplication().getContext().get(EModelService.class);
    }

    static EPartService getPartService() {
        return PartServiceSingleton.getInstance().getPartService();
    }
}
