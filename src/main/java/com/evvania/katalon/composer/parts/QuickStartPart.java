/*
 * Shows the quick-start page in an embedded browser and rebuilds it on request. init subscribes to
 * the "QUICK_START/RELOAD" topic, then builds the view. Both create and refreshQuickStart dispose
 * the current mainComposite, make sure the web view server is started, and load
 * QuickStartPage.html. The query names the open project's tour type and the profile's URI-encoded
 * completed tours. A reload event's data is added as next_tour, and getCurrentQuickStartTourType
 * is static so other code can resolve the tour type without an instance.
 */
package com.evvania.katalon.composer.parts;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.EncodingUtil;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.webserver.WebViewController;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class QuickStartPart {
    /**
     * Default tour per project type; GENERIC falls back to WEB_TESTING unless the quick-start
     * part's container data names another tour. A type absent from the map yields null, which
     * becomes an empty tour_type in the page query.
     */
    public static final Map<ProjectType, QuickStartTourType> QUICK_START_TYPE_MAP = new EnumMap<>(ProjectType.class);
    static {
        QUICK_START_TYPE_MAP.put(ProjectType.WEBUI, QuickStartTourType.WEB_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.WEBSERVICE, QuickStartTourType.API_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.MOBILE, QuickStartTourType.MOBILE_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.DESKTOP, QuickStartTourType.DESKTOP_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.GENERIC, QuickStartTourType.WEB_TESTING);
    }
    
    
    /**
     * Root of the current browser view; it is replaced on every build, so the previous one is
     * disposed first rather than left as a second child of parent.
     */
    private Composite mainComposite;
    
    
    @Inject
    private IEventBroker eventBroker;
    
    @PostConstruct
    public void init(Composite parent) {
        registerEventListeners(parent);
        create(parent);
    }

    private void create(Composite parent) {
        if (!ControlUtil.isDisposed(mainComposite) && mainComposite != null) {
            mainComposite.dispose();
        }
        
        // The page address comes from WebViewController, so its server has to be running before
        // getPage is asked for it.
        WebViewController.getInstance().ensureStarted();

        mainComposite = ComponentBuilder.fillContainer(parent).build();

        QuickStartTourType quickStartType = getCurrentQuickStartTourType();
        String tourName = quickStartType != null ? quickStartType.name() : "";
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        String completedTours = EncodingUtil.encodeURIComponent(curProfile.getCompletedTours());
        // For a MOBILE project this gives tour_type=MOBILE_TESTING followed by the encoded
        // completed tours; with no open project the tour_type value is empty.
        String query = MessageFormat.format("tour_type={0}&completed_tours={1}", tourName, completedTours);
        String url = WebViewController.getInstance().getPage("QuickStartPage.html?" + query);
        
        ComponentBuilder.browser(mainComposite)
                    .url(url)
                    .defaultBrowserConfig()
                    .build();
    }

    /**
     * Returns null when no project is open. For a GENERIC project, non-empty container data on the
     * quick-start part overrides the map and must be an exact QuickStartTourType constant name,
     * since valueOf throws IllegalArgumentException otherwise; e.g. container data "API_TESTING"
     * yields API_TESTING instead of WEB_TESTING.
     */
    public static QuickStartTourType getCurrentQuickStartTourType() {
        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        if (currentProject == null) {
            return null;
        }

        ProjectType projectType = currentProject.getType();
        if (projectType == ProjectType.GENERIC) {
            String quickStartPartId = "com.evvania.katalon.part.quickStart";
            MPart quickStartPart = PartHelper.findPart(quickStartPartId);
            if (quickStartPart != null && StringUtils.isNoneEmpty(quickStartPart.getContainerData())) {
                return QuickStartTourType.valueOf(quickStartPart.getContainerData());
            }
        }
        return QUICK_START_TYPE_MAP.get(projectType);
    }

    /**
     * Same rebuild as create, but the query also carries nextTour from the reload event as
     * next_tour, so the page learns which tour comes next.
     */
    private void refreshQuickStart(Composite parent, String nextTour) {
        if (!ControlUtil.isDisposed(mainComposite) && mainComposite != null) {
            mainComposite.dispose();
        }

        WebViewController.getInstance().ensureStarted();

        mainComposite = ComponentBuilder.fillContainer(parent).build();

        QuickStartTourType quickStartType = getCurrentQuickStartTourType();
        String tourName = quickStartType != null ? quickStartType.name() : "";
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        String completedTours = EncodingUtil.encodeURIComponent(curProfile.getCompletedTours());
        String query = MessageFormat.format("tour_type={0}&completed_tours={1}&next_tour={2}", tourName, completedTours,
                nextTour);
        String url = WebViewController.getInstance().getPage("QuickStartPage.html?" + query);

        ComponentBuilder.browser(mainComposite)
                .url(url)
                .defaultBrowserConfig()
                .build();
    }

    private void registerEventListeners(Composite parent) {
        // Events may be delivered off the UI thread, so the widget work is queued with asyncExec;
        // the DATA property's toString is taken as the next tour, and parent.layout(true, true)
        // lays out the browser added after the last layout.
        eventBroker.subscribe("QUICK_START/RELOAD", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                UISynchronizeService.asyncExec(() -> {
                    String nextTour = event.getProperty(IEventBroker.DATA).toString();
                    refreshQuickStart(parent, nextTour);
                    parent.layout(true, true);
                });
            }
        });
    }

}
