/*
 * Holds the element ids of the composer's main part stacks and parts and of the tutorials command,
 * and looks them up in the workbench's application model through PartHelper's model service.
 * Lookups search the whole application. The tutorials part is not opened directly: a parameterized
 * command is built in the active leaf context and its handler is run, so whichever handler is
 * bound to the command decides how the tutorials appear.
 */
package com.evvania.katalon.composer.helpers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;

/**
 * The composer's well-known part stacks and parts.
 */
public class KatalonPartHelper {

    public static final String EDITOR_PART_STACK_ID = "com.evvania.katalon.composer.content";

    public static final String CONSOLE_PART_STACK_ID = "com.evvania.katalon.partstack.console";

    public static final String EXPLORER_PART_STACK_ID = "com.evvania.katalon.partstack.explorer";

    public static final String START_PAGE_PART_ID = "com.evvania.katalon.part.startPage";

    public static final String TUTORIALS_PART_ID = "com.evvania.katalon.part.tutorial";

    public static final String QUICK_START_PART_ID = "com.evvania.katalon.part.quickStart";

    public static final String TUTORIALS_COMMAND_ID = "com.evvania.katalon.command.openTutorials";

    public static final String PROJECT_TYPE_PARAMETER_ID = "com.evvania.katalon.commandparameter.projectType";

    public static final String AUTO_OPEN_PARAMETER_ID = "com.evvania.katalon.commandparameter.autoOpenFirstIncompleteTutorial";

    /**
     * Private, since the class offers only static members.
     */
    private KatalonPartHelper() {
    }

    public static MPartStack getEditorPartStack() {
        return findPartStack(EDITOR_PART_STACK_ID);
    }

    public static MPartStack getConsolePartStack() {
        return findPartStack(CONSOLE_PART_STACK_ID);
    }

    public static MPartStack getExplorerPartStack() {
        return findPartStack(EXPLORER_PART_STACK_ID);
    }

    public static MPart getStartPage() {
        return PartHelper.findPart(START_PAGE_PART_ID);
    }

    public static MPart getTutorialsPart() {
        return PartHelper.findPart(TUTORIALS_PART_ID);
    }

    public static MPart getQuickStartPart() {
        return PartHelper.findPart(QUICK_START_PART_ID);
    }

    /**
     * Opens the tutorials of the open project on their overview.
     */
    public static void activateTutorialsPart() {
        activateTutorialsPart(true);
    }

    /**
     * Opens the tutorials of the open project through the tutorials command: on their overview, or else on the
     * first tutorial not read yet.
     */
    public static void activateTutorialsPart(boolean shouldShowOverview) {
        // The active leaf context is used so that the command and handler services, and the
        // handler bound to the command, resolve where the user is currently working.
        IEclipseContext context = PartHelper.getApplication().getContext().getActiveLeaf();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(PROJECT_TYPE_PARAMETER_ID, "");
        // Command parameter values are strings: showing the overview sends "false", and asking for
        // the first unread tutorial sends "true".
        parameters.put(AUTO_OPEN_PARAMETER_ID, String.valueOf(!shouldShowOverview));
        ParameterizedCommand command = context.get(ECommandService.class).createCommand(TUTORIALS_COMMAND_ID,
                parameters);
        context.get(EHandlerService.class).executeHandler(command);
    }

    private static MPartStack findPartStack(String partStackId) {
        // EModelService.find returns null when no element has the id; an element of another type
        // under that id would fail the cast.
        return (MPartStack) PartHelper.getModelService().find(partStackId, PartHelper.getApplication());
    }
}
