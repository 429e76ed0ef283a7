/*
 * Shows the "Studio Walkthrough" part in the editor stack for a chosen quick-start tour.
 * execute(EPartService) works out a testing type from the current project, asking the user when
 * the project is generic. For BDD it also asks to save all editors and clones a BDD sample project
 * before going on. execute(QuickStartProjectType) maps a testing type to a tour, and
 * execute(QuickStartTourType) reuses or builds the part, stores the tour on it and brings it to
 * the front. An event listener routes tour types from another topic into that same last step.
 */
package com.evvania.katalon.composer.handlers;

import com.evvania.katalon.activation.dialog.ChooseTestingTypeForGenericProjectDialog;
import com.evvania.katalon.activation.dialog.SaveProjectBeforeCloningBDDSampleDialog;
import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartBuilder;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.parts.QuickStartPart;
import com.evvania.katalon.composer.project.template.SampleProjectProvider;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.constants.ImageConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.project.QuickStartProjectType;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.util.TourUtil;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenQuickStartPageHandler {
    /**
     * The injected application and model service are used only by the event listener, to find the
     * content stack.
     */
    @Inject
    private MApplication application;

    @Inject
    private EModelService modelService;

    /**
     * Computed once per class from QuickStartPart, so every created part points at the same
     * contribution.
     */
    private static final String QUICK_START_PART_URI = PartHelper.getURI(QuickStartPart.class);
    
    @Execute
    public void execute(QuickStartTourType quickStartTourType) {
        MPartStack editorPartStack = KatalonPartHelper.getEditorPartStack();
        // Without an editor stack there is nowhere to place the part, so the request is dropped.
        if (editorPartStack == null) {
            return;
        }

        MPart quickStartPart = PartHelper.findPart("com.evvania.katalon.part.quickStart");

        // An existing part is hidden here and shown again at the end, after its container data has
        // been updated to the new tour.
        PartHelper.hidePart(quickStartPart);
        if (quickStartPart == null) {
            // The part is built in the editor stack under the same ID that findPart searches for,
            // so later calls find and reuse it.
            quickStartPart = PartBuilder.create(editorPartStack).id("com.evvania.katalon.part.quickStart")
                    .label("Studio Walkthrough").icon(ImageConstants.URI_IMG_WELCOME)
                    .contributionURI(QUICK_START_PART_URI).closeable(true).build();
        }

        // The tour reaches the part as its container data, in the enum's toString form.
        quickStartPart.setContainerData(quickStartTourType.toString());
        /*
         * Reload page if user has Generic project selected
         */
        if (getProjectType() == ProjectType.GENERIC) {
            // send delivers the event synchronously, so subscribers handle the reload before the
            // part is shown.
            EventBrokerSingleton.getInstance()
                    .getEventBroker()
                    .send("START_PAGE/RELOAD", null);
        }

        /* Bring "Studio Walkthrough" tab in front */
        PartHelper.showPart(quickStartPart);
    }

    @Execute
    public void execute(QuickStartProjectType quickStartProjectType) {
        QuickStartTourType chosenTourType = QuickStartController.getProjectTourType(quickStartProjectType);
        execute(chosenTourType);
    }

    @Execute
    public void execute(EPartService partService) {
        // Null means a generic project's dialog closed without a choice, and nothing opens.
        QuickStartProjectType chosenTestingType = whichTestingTypeUserUse();

        if (chosenTestingType == null) {
            return;
        }

        boolean cloneSuccess = true;
        /*
         * If user has chosen BDD as a tour, We need to clone BDD-sample project
         */
        if (chosenTestingType == QuickStartProjectType.BDD) {
            SaveProjectBeforeCloningBDDSampleDialog dialog = new SaveProjectBeforeCloningBDDSampleDialog(null);
            int agreeCloneBDDSample = dialog.open();

            // Only AGREE goes on; BACK and any other dialog result return without opening the
            // walkthrough.
            switch (agreeCloneBDDSample) {
                case SaveProjectBeforeCloningBDDSampleDialog.AGREE:
                    // saveAll(true) may prompt the user, and a false result returns before
                    // anything is cloned.
                    boolean isSaved = partService.saveAll(true);
                    if (!isSaved) {
                        /*
                         * Go back if user save nothing
                         */
                        return;
                    }
                    // The flag is set before cloning is tried, so it stays set even when cloning
                    // fails.
                    TourUtil.setIsUsingBDDSampleProject(true);
                    try {
                        // The walkthrough opens only if cloning reports success. An exception is
                        // logged and counts as a failure.
                        cloneSuccess = SampleProjectProvider.getInstance().createFirstBDDSampleProject();
                    } catch (Exception e) {
                        LogUtil.logError(e);
                        cloneSuccess = false;
                    }
                    break;
                case SaveProjectBeforeCloningBDDSampleDialog.BACK:
                default:
                    /* Back to get started page */
                    return;
            }
        }

        // Testing types other than BDD reach this point with cloneSuccess still true.
        if (cloneSuccess) {
            execute(chosenTestingType);
        } else {
            /* Back to get started page */
            return;
        }
    }

    /**
     * Each named project type maps to one testing type, and unlisted types fall back to WEBUI.
     * Only GENERIC asks the user, returning null unless the dialog reports CHOSEN.
     */
    private QuickStartProjectType whichTestingTypeUserUse() {
        ProjectType currentProjectType = getProjectType();
        switch (currentProjectType) {
            case WEBUI:
                return QuickStartProjectType.WEBUI;
            case MOBILE:
                return QuickStartProjectType.MOBILE;
            case WEBSERVICE:
                return QuickStartProjectType.API;
            case DESKTOP:
                return QuickStartProjectType.DESKTOP;
            case GENERIC:
                ChooseTestingTypeForGenericProjectDialog dialog = new ChooseTestingTypeForGenericProjectDialog(
                        ShellManager.getMainShell());
                if (dialog.open() == ChooseTestingTypeForGenericProjectDialog.CHOSEN) {
                    return dialog.getChosenTestingType();
                }
                return null;
            default:
                return QuickStartProjectType.WEBUI;
        }
    }

    private ProjectType getProjectType() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();

        // Because of this default, the GENERIC reload and dialog never happen while no project is
        // open.
        if (project == null) {
            /* Project has not been opened yet, set to WEBUI as default page */
            return ProjectType.WEBUI;
        }

        return project.getType();
    }

    /**
     * Handles the topic only when the content stack exists and the payload is a
     * QuickStartTourType; any other event is ignored.
     */
    @Inject
    @Optional
    private void handleOpenAPIQuickStartGenericDialogOpen(@UIEventTopic("API/OPEN_QUICK_START_GENERIC_DIALOG") Object object) {
        MPartStack stack = (MPartStack) modelService.find("com.evvania.katalon.composer.content", application);
        if (stack == null) {
            return;
        }

        if (!(object instanceof QuickStartTourType)) {
            return;
        }
        QuickStartTourType chosenTourType = (QuickStartTourType) object;

        execute(chosenTourType);
    }
}
