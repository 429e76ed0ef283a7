/*
 * Builds a getting-started panel that lists the tutorials for the current project type and shows
 * one tutorial at a time in an embedded browser. The host injects the parent through initialize
 * and later calls initComponents. That call syncs the tutorial collection for the signed-in user's
 * email. When tutorials exist, it builds a heading with a read-count progress circle above a stack
 * that switches between an overview list and a details view. The details view loads an HTML
 * template and, once loading completes, renders the selected tutorial's markdown into it; marking
 * a tutorial read stores the collection and refreshes the progress circle and list check marks.
 */
package com.evvania.katalon.composer.tutorial;

import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.impl.control.ProgressCircle;
import com.evvania.katalon.composer.components.impl.util.ControlUtils;
import com.evvania.katalon.composer.components.impl.util.ResourcesUtil;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.preferences.TutorialPreferenceStore;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.entity.project.ProjectType;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class TutorialPart {

    /**
     * Backdrop behind the white cards: the main and body composites, the details container, and
     * each custom canvas outside its rounded shape.
     */
    private static final Color COMPOSITE_COLOR = ColorUtil.getColor("#F5F6F5");

    private static final Color THEME_COLOR = ColorUtil.getColor("#75BE40");

    private static final Color COLOR_WHITE = ColorUtil.getWhiteBackgroundColor();

    private static final Color COLOR_BLACK = ColorUtil.getBlackBackgroundColor();

    /**
     * Set by initComponents before tutorials are loaded; it selects which list is read from the
     * collection and which list save writes back.
     */
    private ProjectType projectType;

    private ProgressCircle progressCircle;

    /**
     * The stack's topControl is switched between overviewComposite and detailsComposite, and each
     * switch only takes effect after its parent is laid out.
     */
    private StackLayout mainBodyLayout;

    private ScrolledComposite scrolledComposite;

    private Composite partComposite;

    private Composite mainComposite;

    private Composite overviewComposite;

    private Composite detailsComposite;

    private TutorialCollection tutorialCollection;

    /**
     * Tutorials for projectType in collection order, and null while no collection could be
     * obtained. Positions in this list drive back/next navigation and the first/last checks, and
     * save writes these same objects back.
     */
    private List<Tutorial> tutorials;

    /**
     * Tutorial shown in the details view; null until one is chosen, which the browser completion
     * handler checks before rendering.
     */
    private Tutorial selectedTutorial;

    private Canvas backButton;

    private Canvas nextButton;

    private Canvas markAsReadButton;

    private Browser detailsBrowser;

    /**
     * One entry per tutorial, filled by createOverviewComposite, so refreshOverviewSection can
     * update check marks after a tutorial is marked read.
     */
    private List<TutorialItem> tutorialItems = new ArrayList<>();

    /**
     * Chosen by the caller of initComponents; when false, the part opens on the first unread
     * tutorial instead of the list.
     */
    private boolean shouldShowOverview;

    /**
     * Gate for the browser's location listener. It is true only from the moment
     * refreshTutorialContent starts the template load until that load completes. This lets the
     * template load through, while any later navigation, such as a clicked link, is cancelled.
     */
    private boolean shouldChangeBrowserContent = false;

    /**
     * Only keeps the parent; nothing is built until initComponents runs.
     */
    @PostConstruct
    public void initialize(Composite parent, MPart part) {
        this.partComposite = parent;
    }

    /**
     * Tutorials are loaded first because createControls sizes the progress circle and builds one
     * row per tutorial from them. When the list is null or empty, no controls are created and the
     * parent stays blank. The final layout flushes cached sizes in every descendant so the new
     * tree is measured.
     */
    public void initComponents(ProjectType projectType, boolean showOverview) {
        this.projectType = projectType;
        initializeTutorials();
        this.shouldShowOverview = showOverview;
        if (tutorials != null && !tutorials.isEmpty()) {
            createControls(partComposite);
            partComposite.layout(true, true);
        }
    }

    /**
     * syncWithRemote may return null, in which case tutorials keeps its previous value, null on
     * the first call, and initComponents skips building.
     */
    private void initializeTutorials() {
        tutorialCollection = TutorialCollection
                .syncWithRemote(ApplicationContext.getInstance().getUserEmail());
        if (tutorialCollection != null) {
            tutorials = tutorialCollection.getTutorialsByProjectType(projectType);
        }
    }

    /**
     * A one-column grid: the heading on top, then a body whose stack holds both views so switching
     * shows one without rebuilding. For the overview, the minimum height comes from the computed
     * content size so the scrolled composite can scroll a long list. For the details view,
     * refreshDetailsSection resets it to the current visible size.
     */
    private void createControls(Composite parent) {
        scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        mainComposite = new Composite(scrolledComposite, SWT.NONE);
        mainComposite.setBackground(COMPOSITE_COLOR);
        GridLayout glMain = new GridLayout(1, false);
        glMain.marginWidth = 0;
        glMain.marginHeight = 0;
        mainComposite.setLayout(glMain);
        mainComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        createHeadingComposite(mainComposite);

        Composite bodyComposite = new Composite(mainComposite, SWT.NONE);
        mainBodyLayout = new StackLayout();
        mainBodyLayout.marginWidth = 12;
        mainBodyLayout.marginHeight = 13;
        bodyComposite.setLayout(mainBodyLayout);
        bodyComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        bodyComposite.setBackground(COMPOSITE_COLOR);

        overviewComposite = createOverviewComposite(bodyComposite);
        // Both views are built up front, and the details buttons must exist before
        // refreshDetailsSection below shows or hides them.
        detailsComposite = createDetailsComposite(bodyComposite);

        // With no unread tutorial the else branch also falls back to the overview. Example: three
        // tutorials where the first is read and the second unread open the details of the second.
        if (shouldShowOverview) {
            mainBodyLayout.topControl = overviewComposite;
            scrolledComposite.setMinSize(scrolledComposite.getSize().x,
                    mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        } else {
            selectedTutorial = getFirstUnreadTutorial();
            if (selectedTutorial == null) {
                mainBodyLayout.topControl = overviewComposite;
                scrolledComposite.setMinSize(scrolledComposite.getSize().x,
                        mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            } else {
                refreshDetailsSection();
                mainBodyLayout.topControl = detailsComposite;
            }
        }

        scrolledComposite.setContent(mainComposite);
    }

    /**
     * Two-column white strip; the title takes the spare width, which pushes the progress circle to
     * the right edge.
     */
    private Composite createHeadingComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 14;
        gridLayout.marginHeight = 14;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        composite.setBackground(COLOR_WHITE);
        Label lblGettingStarted = new Label(composite, SWT.NONE);
        lblGettingStarted
                .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        lblGettingStarted.setText(MessageConstants.TutorialPart_LBL_GETTING_STARTED);
        lblGettingStarted.setBackground(COLOR_WHITE);

        ControlUtils.setFontSize(lblGettingStarted, 14);
        ControlUtils.setFontToBeBold(lblGettingStarted);

        lblGettingStarted.getFont().getFontData();

        progressCircle = new ProgressCircle(composite, SWT.NONE);
        progressCircle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        progressCircle.setBackground(COLOR_WHITE);
        progressCircle.setMinimum(0);
        // The range runs from 0 to the tutorial count, so the selection set by setCurrentProgress
        // reads as read out of total, for example 2 of 5.
        progressCircle.setMaximum(tutorials.size());
        progressCircle.setCircleSize(50);
        progressCircle.setThickness(5);
        progressCircle.setHighlightColor(THEME_COLOR);
        setCurrentProgress();

        return composite;
    }

    /**
     * Recounts read tutorials on every call instead of tracking changes, so it stays correct after
     * any setRead; with 5 tutorials of which 2 are read, the circle shows 2.
     */
    private void setCurrentProgress() {
        List<Tutorial> readTutorials = tutorials.stream().filter(Tutorial::isRead)
                .collect(Collectors.toList());
        progressCircle.setSelection(readTutorials.size());
    }

    /**
     * Rows are added in list order, the same order that back and next follow.
     */
    private Composite createOverviewComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout glOverview = new GridLayout(1, false);
        glOverview.marginWidth = 0;
        glOverview.marginHeight = 0;
        glOverview.horizontalSpacing = 0;
        glOverview.verticalSpacing = 4;
        composite.setLayout(glOverview);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(COMPOSITE_COLOR);

        for (Tutorial tutorial : tutorials) {
            TutorialItem tutorialItem = new TutorialItem(composite, tutorial);
            tutorialItems.add(tutorialItem);
        }

        return composite;
    }

    /**
     * The browser is added before the button row so the one-column grid places the content above
     * the buttons.
     */
    private Composite createDetailsComposite(Composite parent) {
        Canvas container = createDetailsMainContainer(parent);
        detailsBrowser = createDetailsBrowser(container);
        createDetailsSectionButtons(container);
        return container;
    }

    private Canvas createDetailsMainContainer(Composite parent) {
        Canvas container = new Canvas(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 15;
        gridLayout.marginHeight = 15;
        container.setLayout(gridLayout);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setBackground(COMPOSITE_COLOR);
        // Paints the whole container as a white rounded card with corner arcs of 8, so the
        // backdrop color shows only at the corners.
        container.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                Point size = container.getSize();
                e.gc.setBackground(COLOR_WHITE);
                e.gc.fillRoundRectangle(0, 0, size.x, size.y, 8, 8);
            }
        });

        return container;
    }

    private Browser createDetailsBrowser(Composite parent) {
        Browser browser = new Browser(parent, SWT.NONE);
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        browser.addProgressListener(new ProgressListener() {

            @Override
            public void completed(ProgressEvent event) {
                if (selectedTutorial != null) {
                    String markdown = selectedTutorial.getContent();
                    markdown = StringEscapeUtils.escapeEcmaScript(markdown);
                    browser.evaluate(
                            "document.getElementById('content').innerHTML = marked('" + markdown + "');");

                    shouldChangeBrowserContent = false;
                }
            }

            @Override
            public void changed(ProgressEvent event) {
            }
        });

        browser.addLocationListener(new LocationListener() {

            @Override
            public void changing(LocationEvent event) {
                if (!shouldChangeBrowserContent) {
                    event.doit = false;
                    if (isWebLink(event.location)) {
                        Program.launch(event.location);
                    }
                }
            }

            @Override
            public void changed(LocationEvent event) {
            }
        });

        return browser;
    }

    private static boolean isWebLink(String location) {
        if (location == null) {
            return false;
        }
        try {
            String scheme = new URI(location.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Reloads the template from resources on every call; the tutorial text is injected later by
     * the browser's completion handler, not here.
     */
    private void refreshDetailsBrowser() {
        String sourceContent = ResourcesUtil.getFileContent(TutorialPart.class,
                "resources/template/tutorial_markdown_template.html");
        detailsBrowser.setText(sourceContent);
    }

    /**
     * Four-column row at the bottom of the card. Mark-as-read and overview sit on the left, and
     * the overview cell takes the spare width so back and next, each 59 pixels wide, sit at the
     * right edge.
     */
    private void createDetailsSectionButtons(Composite parent) {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginTop = 32;
        gridLayout.marginWidth = 0;
        buttonComposite.setLayout(gridLayout);
        buttonComposite
                .setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        buttonComposite.setBackground(COLOR_WHITE);

        markAsReadButton = createMarkAsReadButton(buttonComposite);
        markAsReadButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Canvas overviewButton = createOverviewButton(buttonComposite);
        overviewButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        backButton = createBackButton(buttonComposite);
        GridData gdBack = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gdBack.widthHint = 59;
        backButton.setLayoutData(gdBack);
        backButton.layout();

        nextButton = createNextButton(buttonComposite);
        GridData gdNext = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gdNext.widthHint = 59;
        nextButton.setLayoutData(gdNext);
        nextButton.layout();
    }

    /**
     * The mouse-down handler is attached to the canvas and its label, so a click anywhere on the
     * button counts.
     */
    private Canvas createMarkAsReadButton(Composite parent) {
        Canvas buttonCanvas = new CustomDrawnCanvas(parent, SWT.NONE, 1, 4,
                ColorUtil.getColor("#9A9A9A"), COLOR_WHITE,
                ColorUtil.getColor("#2B7FE1"), COLOR_WHITE, getHandCursor()) {

            @Override
            protected void createContent(Composite parent) {
                parent.setLayout(new GridLayout(1, false));
                Label lblMarkAsRead = new Label(parent, SWT.NONE);
                lblMarkAsRead.setText(MessageConstants.TutorialPart_LBL_MARK_AS_READ);
            }
        };

        ControlUtils.recursivelyAddMouseListener(buttonCanvas, new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                handleMarkAsReadClicked(buttonCanvas);
            }
        });

        return buttonCanvas;
    }

    /**
     * Reachable only from the details view, where a tutorial is selected. The read flag is set and
     * the collection saved first; then the button is hidden and the progress circle and list check
     * marks are redrawn from the updated tutorials.
     */
    private void handleMarkAsReadClicked(Canvas buttonCanvas) {
        selectedTutorial.setRead(true);
        save();
        ComponentUtil.hide(buttonCanvas);
        setCurrentProgress();
        refreshOverviewSection();
    }

    private Canvas createOverviewButton(Composite parent) {
        Canvas buttonCanvas = new CustomDrawnCanvas(parent, SWT.NONE, 1, 4,
                ColorUtil.getColor("#9A9A9A"), COLOR_WHITE,
                ColorUtil.getColor("#2B7FE1"), COLOR_WHITE, getHandCursor()) {

            @Override
            protected void createContent(Composite parent) {
                parent.setLayout(new GridLayout(1, false));
                Label lblOverview = new Label(parent, SWT.NONE);
                lblOverview.setText(MessageConstants.TutorialPart_LBL_OVERVIEW);

                // Registered after the label exists, so the recursive registration reaches the
                // label too.
                ControlUtils.recursivelyAddMouseListener(parent, new MouseAdapter() {

                    @Override
                    public void mouseDown(MouseEvent e) {
                        handleOverviewClicked();
                    }
                });
            }
        };

        return buttonCanvas;
    }

    /**
     * The stack switch needs a layout of the body to show, and the minimum height is then
     * recomputed from the list so it can scroll.
     */
    private void handleOverviewClicked() {
        mainBodyLayout.topControl = overviewComposite;
        overviewComposite.getParent().layout();
        scrolledComposite.setMinSize(scrolledComposite.getSize().x,
                mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    }

    private Canvas createBackButton(Composite parent) {
        // One color shared by the border, the hover fill and the label background swap below.
        Color ACTIVE_COLOR = ColorUtil.getColor("#498F00");

        // Normal state is a colored border on a white fill; on hover the base canvas inverts this
        // to a colored fill with a white border.
        Canvas buttonCanvas = new CustomDrawnCanvas(parent, SWT.NONE, 1, 4, ACTIVE_COLOR,
                COLOR_WHITE, COLOR_WHITE, ACTIVE_COLOR, getHandCursor()) {
         
            private Label lblImage;

            private Label lblBack;

            @Override
            protected void createContent(Composite parent) {
                parent.setLayout(new GridLayout(2, false));
                lblImage = new Label(parent, SWT.NONE);
                lblImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                lblImage.setImage(ImageManager.getImage("tutorial/back.png"));
                lblBack = new Label(parent, SWT.NONE);
                lblBack.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                lblBack.setText(MessageConstants.TutorialPart_LBL_BACK);
                lblBack.setForeground(COLOR_BLACK);
                lblBack.setAlignment(SWT.CENTER);

                registerListeners();
            }

            // Adds its own hover handling on top of the base canvas. On enter it swaps to the
            // active arrow image and white text; on exit it restores them. In both cases the label
            // backgrounds are recolored to match the canvas fill.
            private void registerListeners() {
                ControlUtils.recursivelyAddMouseTrackListener(this, new MouseTrackListener() {

                    @Override
                    public void mouseHover(MouseEvent e) {
                    }

                    @Override
                    public void mouseExit(MouseEvent e) {
                        lblImage.setImage(ImageManager.getImage("tutorial/back.png"));
                        lblBack.setForeground(COLOR_BLACK);
                        ComponentUtil.setChildrenBackgroundColor(lblImage.getParent(),
                                COLOR_WHITE);
                    }

                    @Override
                    public void mouseEnter(MouseEvent e) {
                        lblImage.setImage(ImageManager.getImage("tutorial/back_active.png"));
                        lblBack.setForeground(COLOR_WHITE);
                        ComponentUtil.setChildrenBackgroundColor(lblImage.getParent(),
                                ACTIVE_COLOR);
                    }
                });

                ControlUtils.recursivelyAddMouseListener(this, new MouseAdapter() {

                    @Override
                    public void mouseDown(MouseEvent e) {
                        handleBackButtonClicked();
                    }
                });
            }
        };

        return buttonCanvas;
    }

    /**
     * Steps one place earlier in tutorials; refreshDetailsSection hides this button on the first
     * tutorial, so idx is at least 1 here. For example, at index 2 it selects index 1.
     */
    private void handleBackButtonClicked() {
        int idx = tutorials.indexOf(selectedTutorial);
        selectedTutorial = tutorials.get(idx - 1);
        refreshDetailsSection();
    }

    private Canvas createNextButton(Composite parent) {
        Color ACTIVE_COLOR = ColorUtil.getColor("#498F00");

        Canvas buttonCanvas = new CustomDrawnCanvas(parent, SWT.NONE, 1, 4, ACTIVE_COLOR,
                COLOR_WHITE, COLOR_WHITE, ACTIVE_COLOR, getHandCursor()) {

            private Label lblNext;

            private Label lblImage;

            @Override
            protected void createContent(Composite parent) {
                parent.setLayout(new GridLayout(2, false));
                lblNext = new Label(parent, SWT.NONE);
                lblNext.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                lblNext.setText(MessageConstants.TutorialPart_LBL_NEXT);
                lblNext.setForeground(COLOR_BLACK);
                lblNext.setAlignment(SWT.CENTER);

                lblImage = new Label(parent, SWT.NONE);
                lblImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                lblImage.setImage(ImageManager.getImage("tutorial/next.png"));

                registerListeners();
            }

            private void registerListeners() {
                ControlUtils.recursivelyAddMouseTrackListener(this, new MouseTrackListener() {

                    @Override
                    public void mouseHover(MouseEvent e) {
                    }

                    @Override
                    public void mouseExit(MouseEvent e) {
                        lblNext.setForeground(COLOR_BLACK);
                        lblImage.setImage(ImageManager.getImage("tutorial/next.png"));
                        ComponentUtil.setChildrenBackgroundColor(lblNext.getParent(),
                                COLOR_WHITE);
                    }

                    @Override
                    public void mouseEnter(MouseEvent e) {
                        lblNext.setForeground(COLOR_WHITE);
                        lblImage.setImage(ImageManager.getImage("tutorial/next_active.png"));
                        ComponentUtil.setChildrenBackgroundColor(lblNext.getParent(),
                                ACTIVE_COLOR);
                    }
                });

                ControlUtils.recursivelyAddMouseListener(this, new MouseAdapter() {

                    @Override
                    public void mouseDown(MouseEvent e) {
                        handleNextButtonClicked();
                    }
                });
            }
        };

        return buttonCanvas;
    }

    /**
     * Mirror of the back handler; the next button is hidden on the last tutorial, so idx + 1 stays
     * within the list. For example, at index 3 of 5 it selects index 4.
     */
    private void handleNextButtonClicked() {
        int idx = tutorials.indexOf(selectedTutorial);
        selectedTutorial = tutorials.get(idx + 1);
        refreshDetailsSection();
    }

    /**
     * Rebuilds each row from its tutorial, which shows the check mark for any tutorial now read.
     */
    private void refreshOverviewSection() {
        tutorialItems.stream().forEach(i -> i.refresh());
    }

    /**
     * Starts the template reload, then sets button visibility from the selected tutorial's
     * position and read flag. Example with 4 tutorials: index 0 hides back, index 3 hides next,
     * and a single tutorial hides both. The minimum size is set to the current visible size, so
     * the details view adds no outer scrolling.
     */
    private void refreshDetailsSection() {
        refreshTutorialContent();
        int idx = tutorials.indexOf(selectedTutorial);

        boolean isFirst = idx == 0;
        if (isFirst) {
            ComponentUtil.hide(backButton);
        } else {
            ComponentUtil.show(backButton);
        }

        boolean isLast = idx == (tutorials.size() - 1);
        if (isLast) {
            ComponentUtil.hide(nextButton);
        } else {
            ComponentUtil.show(nextButton);
        }

        if (selectedTutorial.isRead()) {
            ComponentUtil.hide(markAsReadButton);
        } else {
            ComponentUtil.show(markAsReadButton);
        }
        scrolledComposite.setMinSize(scrolledComposite.getSize().x, scrolledComposite.getSize().y);
    }

    private void refreshTutorialContent() {
        // The flag must be set before the load starts, or the location listener would cancel the
        // template load.
        shouldChangeBrowserContent = true;
        refreshDetailsBrowser();
    }

    /**
     * Scans in list order; returns null when every tutorial is read or the list is empty, which
     * createControls treats as a reason to show the overview.
     */
    private Tutorial getFirstUnreadTutorial() {
        for (Tutorial tutorial : tutorials) {
            if (!tutorial.isRead()) {
                return tutorial;
            }
        }
        return null;
    }

    /**
     * Writes the in-memory list back into the collection under the current project type, then
     * persists the whole collection. A write failure is only logged, so the UI still shows the
     * tutorial as read.
     */
    private void save() {
        tutorialCollection.setTutorialsByProjectType(tutorials, projectType);
        try {
            TutorialPreferenceStore.saveTutorialCollection(tutorialCollection);
        } catch (IOException e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * System cursors belong to the display, so the shared instance is returned rather than a new
     * one; this must run on the UI thread, where Display.getCurrent is non-null.
     */
    private Cursor getHandCursor() {
        return Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND);
    }

    /**
     * One row of the overview list, holding an icon, the title and a check mark that appears only
     * for read tutorials; clicking the row opens that tutorial in the details view.
     */
    private class TutorialItem {

        private Tutorial tutorial;

        private Canvas container;

        private Label lblIcon;

        private Label lblTitle;

        private Label lblCheckIcon;

        private boolean isHovered = false;

        public TutorialItem(Composite parent, Tutorial tutorial) {
            this.tutorial = tutorial;
            // A null border color means no outline is painted until hover, when the theme-colored
            // border appears.
            container = new CustomDrawnCanvas(parent, SWT.NONE, 1, 8, null, COLOR_WHITE,
                    THEME_COLOR, COLOR_WHITE, getHandCursor()) {

                @Override
                protected void createContent(Composite parent) {
                    GridLayout glContainer = new GridLayout(3, false);
                    glContainer.marginWidth = 14;
                    glContainer.marginHeight = 11;
                    parent.setLayout(glContainer);
                    parent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

                    lblIcon = new Label(parent, SWT.NONE);
                    lblIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
                    lblTitle = new Label(parent, SWT.NONE);
                    lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
                    lblTitle.setText(tutorial.getTitle());

                    lblCheckIcon = new Label(parent, SWT.NONE);
                    lblCheckIcon.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
                    lblCheckIcon.setImage(ImageManager.getImage("tutorial/check.png"));
                    displayCheckIcon(false);
                    // Labels get the white fill so they blend with the card painted behind them.
                    ComponentUtil.setChildrenBackgroundColor(parent, COLOR_WHITE);
                }
            };

            registerListeners();
            populateDataToUI();
        }

        private void registerListeners() {
            ControlUtils.recursivelyAddMouseTrackListener(container, new MouseTrackListener() {

                @Override
                public void mouseHover(MouseEvent e) {
                }

                @Override
                public void mouseExit(MouseEvent e) {
                    isHovered = false;
                    container.redraw();
                }

                @Override
                public void mouseEnter(MouseEvent e) {
                    isHovered = true;
                    container.setCursor(container.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                    container.redraw();
                }
            });

            ControlUtils.recursivelyAddMouseListener(container, new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent e) {
                    // The stack is switched and the selection set before refreshDetailsSection,
                    // because that method reads selectedTutorial for content, position and read
                    // state. The final layout makes the switched stack visible.
                    mainBodyLayout.topControl = detailsComposite;
                    selectedTutorial = tutorial;
                    refreshDetailsSection();
                    detailsComposite.getParent().layout(); 
                }
            });
        }

        private void populateDataToUI() {
            lblIcon.setImage(tutorial.getImage());
            lblTitle.setText(tutorial.getTitle());
            displayCheckIcon(tutorial.isRead());
        }

        /**
         * Excluding the cell from the grid removes its space as well as hiding it, so the title
         * can fill the row; laying out the parent applies the change.
         */
        private void displayCheckIcon(boolean show) {
            ((GridData) lblCheckIcon.getLayoutData()).exclude = !show;
            lblCheckIcon.setVisible(show);
            lblCheckIcon.getParent().layout();
        }

        public void refresh() {
            populateDataToUI();
        }
    }

    /**
     * Base for the custom buttons and rows. It paints a rounded border and fill, and swaps to the
     * hover colors while the pointer is over it or any child. Subclasses build their children in
     * createContent.
     */
    abstract static class CustomDrawnCanvas extends Canvas {

        private boolean isHovered;

        private int borderWidth;

        private int borderRadius;

        private Color borderColor;

        private Color backgroundColor;

        private Color hoverBorderColor;

        private Color hoverBackgroundColor;

        private Cursor cursor;

        /**
         * Alias of this, so the anonymous listeners below can refer to the canvas.
         */
        private Canvas self = this;

        public CustomDrawnCanvas(Composite parent, int style, int borderWidth, int borderRadius,
                Color borderColor, Color backgroundColor, Color hoverBorderColor, Color hoverBackgroundColor,
                Cursor cursor) {
            // createContent runs from this constructor, before any subclass field initializers.
            // For that reason, anonymous subclasses assign their fields inside createContent and
            // give them no initializer. Children are created first so the background color and
            // listeners below reach them.
            super(parent, style);
            this.borderWidth = borderWidth;
            this.borderRadius = borderRadius;
            this.borderColor = borderColor;
            this.backgroundColor = backgroundColor;
            this.hoverBorderColor = hoverBorderColor;
            this.hoverBackgroundColor = hoverBackgroundColor;
            this.cursor = cursor;
            createContent(this);
            setBackground(COMPOSITE_COLOR);
            ComponentUtil.setChildrenBackgroundColor(this, backgroundColor);
            registerListeners();
        }

        protected abstract void createContent(Composite parent);

        private void registerListeners() {
            this.addPaintListener(new PaintListener() {

                @Override
                public void paintControl(PaintEvent e) {
                    // On hover the drawing area shrinks by one pixel in each direction before the
                    // rectangle math in drawRectangle.
                    int width = self.getClientArea().width;
                    int height = self.getClientArea().height;

                    if (isHovered) {
                        width -= 1;
                        height -= 1;

                        drawRectangle(e.gc, width, height, borderWidth, borderRadius, hoverBorderColor,
                                hoverBackgroundColor);
                    } else {
                        drawRectangle(e.gc, width, height, borderWidth, borderRadius, borderColor,
                                backgroundColor);
                    }
                }
            });

            // Registered on the children too, so moving from the canvas onto its label keeps the
            // hover look; the children's fill changes at once, and the canvas border and fill
            // follow on the redraw.
            ControlUtils.recursivelyAddMouseTrackListener(this, new MouseTrackListener() {

                @Override
                public void mouseHover(MouseEvent e) {
                }

                @Override
                public void mouseExit(MouseEvent e) {
                    isHovered = false;
                    ComponentUtil.setChildrenBackgroundColor(self, backgroundColor);
                    self.redraw();
                }

                @Override
                public void mouseEnter(MouseEvent e) {
                    isHovered = true;
                    ComponentUtil.setChildrenBackgroundColor(self, hoverBackgroundColor);
                    self.setCursor(cursor);
                    self.redraw();
                }
            });
        }

        /**
         * The border is drawn from the origin, shrunk by the line width, and the fill is inset by
         * the line width on every side. Example: width 100, height 40 and border 1 draw an outline
         * at 0,0 sized 99 by 39 and a fill from 1,1 sized 98 by 38. A null color skips that part.
         */
        final void drawRectangle(GC gc, int width, int height, int borderWidth, int borderRadius,
                Color borderColor, Color backgroundColor) {
            if (borderColor != null) {
                gc.setForeground(borderColor);
                gc.setLineWidth(borderWidth);
                gc.drawRoundRectangle(0, 0, width - borderWidth, height - borderWidth, borderRadius,
                        borderRadius);
            }
            if (backgroundColor != null) {
                gc.setBackground(backgroundColor);
                gc.fillRoundRectangle(borderWidth, borderWidth, width - 2 * borderWidth,
                        height - 2 * borderWidth, borderRadius, borderRadius);
            }
        }
    }
}
