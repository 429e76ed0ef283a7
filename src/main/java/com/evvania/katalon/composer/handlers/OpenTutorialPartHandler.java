/*
 * Opens a tutorial part in the tutorial part stack while a project is open. The command method
 * reads the project-type and auto-open parameters, falls back to the current project's type, and
 * passes both to execute(ProjectType, boolean). That method recreates the part under a fixed ID,
 * activates it and initializes the TutorialPart. canExecute enables the command only with an open
 * project and a license that is not offline, and onProjectClosed hides the part. The injected
 * model services are static fields, shared by every instance.
 */
package com.evvania.katalon.composer.handlers;

import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.composer.tutorial.TutorialPart;
import com.evvania.katalon.constants.StringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.services.ISessionController;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.framework.FrameworkUtil;

public class OpenTutorialPartHandler {
    
    private static final String KATALON_BUNDLE_URI = "bundleclass://"
            + FrameworkUtil.getBundle(OpenTutorialPartHandler.class).getSymbolicName() + "/";
    
    private static final String TUTORIAL_PART_URI = KATALON_BUNDLE_URI + TutorialPart.class.getName();
    
    /**
     * The icon path is resolved inside the bundle that holds ImageManager, not this handler's
     * bundle.
     */
    private static final String ICON_URI = "platform:/plugin/"
            + FrameworkUtil.getBundle(ImageManager.class).getSymbolicName() + "/icons/tutorial/tutorial_part.png";

    @Inject
    protected static MApplication application;
    
    @Inject
    protected static EModelService modelService;
    
    @Inject
    protected static EPartService partService;
    
    @Inject
    protected static IEventBroker eventBroker;
    
    @Inject
    private ISessionController sessionController;

    
    @Execute
    public void execute(
            @Named("com.evvania.katalon.commandparameter.projectType") String rawProjectType,
            @Named("com.evvania.katalon.commandparameter.autoOpenFirstIncompleteTutorial") String autoOpenFirstIncompleteTutorial
    ) {

        // The overview shows unless the parameter parses as true; blank, "false" or any other text
        // gives true, while "TRUE" gives false, since parseBoolean ignores case.
        boolean shouldShowOverview = StringUtils.isBlank(autoOpenFirstIncompleteTutorial) || !Boolean.parseBoolean(autoOpenFirstIncompleteTutorial);
        // A non-blank value must match a ProjectType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        ProjectType projectType = StringUtils.isNotBlank(rawProjectType) ? ProjectType.valueOf(rawProjectType) : null;
        // The type can still be null with no open project, but execute then returns at its first
        // check.
        projectType = projectType != null ? projectType : getHandlerProjectType();
        execute(projectType, shouldShowOverview);
    }
    
    protected ProjectType getHandlerProjectType() {
        ProjectEntity curProject = ProjectController.getInstance().getCurrentProject();
        return curProject != null ? curProject.getType() : null;
    }
    
    public void execute(ProjectType projectType, boolean shouldShowOverview) {
        if (ProjectController.getInstance().getCurrentProject() == null) {
            return;
        }
        MPartStack stack = (MPartStack) modelService.find("com.evvania.katalon.partstack.tutorial", application);
        if (stack == null) {
            return;
        }
        
        // The stack may be hidden, so it is made visible before the part is added.
        if (!stack.isVisible()) {
            stack.setVisible(true);
        }

        String partId = getPartId();
        MPart mPart = (MPart) modelService.find(partId, stack);
        if (mPart != null) {
            // remove the part and create a new one again to keep the part ID
            stack.getChildren().remove(mPart);
            // The forced hide removes the old part from the model, not just from view, so only the
            // new part below carries this ID.
            partService.hidePart(mPart, true);
        }
        
        mPart = modelService.createModelElement(MPart.class);
        mPart.setElementId(partId);
        mPart.setLabel(StringConstants.PA_TUTORIAL);
        mPart.setIconURI(getIconURI());
        mPart.setContributionURI(getContributionURI());
        mPart.setCloseable(true);
        stack.getChildren().add(mPart);
        mPart.setVisible(true);
        mPart.setToBeRendered(true);
        
        // Activation renders the part, so the contribution object exists by the time getObject is
        // called below.
        partService.activate(mPart, true);

        TutorialPart tutorialPart = (TutorialPart) mPart.getObject();
        // The part is initialized after activation, with the resolved project type and the
        // overview flag.
        tutorialPart.initComponents(projectType, shouldShowOverview);
        stack.setSelectedElement(mPart);

    }
    
    @CanExecute
    public boolean canExecute() {
        Session session = sessionController.getSession();
        License license = session.getLicense();
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        
        // The command is disabled when no project is open or when the license is offline.
        if (project == null || license.isOffline()) {
            return false;
        } else {
            return true;
        }
    }
    
    public void onProjectClosed() {
        MPartStack stack = (MPartStack) modelService.find("com.evvania.katalon.partstack.tutorial", application);
        if (stack == null) {
            return;
        }
        String partId = getPartId();
        MPart mPart = (MPart) modelService.find(partId, stack);
        if (mPart != null) {
            // The part is hidden but not force-removed, and the stack keeps its visibility.
            partService.hidePart(mPart);
        }
    }
    
    private String getPartId() {
        return "com.evvania.katalon.part.tutorial";
    }
    
    private String getContributionURI() {
        return TUTORIAL_PART_URI;
    }
    
    private String getIconURI() {
        return ICON_URI;
    }
}
