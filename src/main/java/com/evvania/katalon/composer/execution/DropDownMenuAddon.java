package com.evvania.katalon.composer.execution;

import com.evvania.katalon.composer.components.services.ModelServiceSingleton;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.service.event.Event;

/**
 * Renders the drop-down menu of a tool item (Run) together with the item, as the arrow would on its first click,
 * so that the menu is there to be found and shown before that click (a tour shows it in place of the arrow).
 */
public class DropDownMenuAddon {

    @Inject
    @Optional
    public void onWidgetSet(@UIEventTopic(UIEvents.UIElement.TOPIC_WIDGET) Event event) {
        Object element = event.getProperty(UIEvents.EventTags.ELEMENT);
        Object widget = event.getProperty(UIEvents.EventTags.NEW_VALUE);
        if (element instanceof MToolItem && ((MToolItem) element).getMenu() != null && widget instanceof ToolItem) {
            IEclipseContext context = ModelServiceSingleton.getInstance().getModelService()
                    .getContainingContext((MToolItem) element);
            context.get(IPresentationEngine.class).createGui(((MToolItem) element).getMenu(),
                    ((ToolItem) widget).getParent(), context);
        }
    }
}
