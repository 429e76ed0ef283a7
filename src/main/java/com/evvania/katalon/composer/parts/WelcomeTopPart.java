/*
 * Builds the blue banner at the top of the welcome page: a rounded background painted behind a
 * three-column grid that holds the logo and version, a middle block with license text and three
 * link buttons, and, for any license except enterprise, a call-to-action button. The constructor
 * stores the license type in a static field, then computeValuesBasedOnLicenseType fills the
 * message, logo, info text, action text, target URL and text color that the create methods read,
 * so that order must hold. For trial and free licenses the expiration date comes from offline
 * activation data or from the server, using a token requested with stored credentials. A resize
 * listener hides the middle block when the parent is narrow. Each button click records a tracking
 * event and opens a web page with the system's program.
 */
package com.evvania.katalon.composer.parts;

import com.evvania.katalon.application.KatalonApplicationActivator;
import com.evvania.katalon.application.utils.ActivationInfoCollector;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.components.impl.util.ControlUtils;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.StyleUtil;
import com.evvania.katalon.constants.ImageConstants;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.constants.StringConstants;
import com.evvania.katalon.integration.analytics.constants.IntegrationAnalyticsMessages;
import com.evvania.katalon.integration.analytics.entity.AnalyticsTokenInfo;
import com.evvania.katalon.integration.analytics.exceptions.AnalyticsApiException;
import com.evvania.katalon.integration.analytics.providers.AnalyticsApiProvider;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.CryptoUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class WelcomeTopPart extends Composite {
    private static final Color BLUE = ColorUtil.getColor("#0233F0");

    private static final Color ROYAL_BLUE = ColorUtil.getColor("#2452f2");

    private static final Color OLIVE_DRAB = ColorUtil.getColor("#53b10c");

    private static final Color DARK_ORANGE = ColorUtil.getColor("#ff9014");

    private static final String HELP_CENTER_URL = "https://www.vendor.example/help-center";

    private static final String STORE_URL = "https://store.vendor.example";

    private static final String TUTORIAL_URL = "https://docs.vendor.example/product/docs/overview.html";

    private static final String PRICING_URL = "https://www.vendor.example/pricing";

    private static final String SIGNUP_URL = "https://www.vendor.example/sign-up";

    /**
     * Static, so it is shared by every instance; each constructor overwrites it before any create
     * method reads it.
     */
    private static LicenseType licenseType;

    private Image logo;

    private String welcomeMessage;

    private String licenseInformation;

    private String callToAction;

    /**
     * Pricing page by default; only the personal free branch switches this to the sign-up page.
     */
    private String ctaUrl = PRICING_URL;

    /**
     * White unless the free business branch sets it to dark orange; only the license info label
     * uses it.
     */
    private Color txtColor = ColorUtil.getTextWhiteColor();

    /**
     * Kept as fields so the resize listener can toggle the middle block; both stay null until
     * createMiddleComposite runs.
     */
    private Composite middleComposite;

    private GridData middleGd;

    /**
     * Set to true only in the FREE branch when an expiration date is present; createCtaComposite
     * uses it to pick the plain button over the custom canvas.
     */
    private boolean isTrialExpired;

    public WelcomeTopPart(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 15;
        layout.numColumns = 3;
        setLayout(layout);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.widthHint = 1000;
        // The 117 pixel height matches the height of the rounded rectangle painted below.
        layoutData.heightHint = 117;
        setLayoutData(layoutData);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                StyleUtil.setupGC(e.gc);
                e.gc.setBackground(BLUE);
                // The width comes from the parent, not this control, less 32 pixels; for example,
                // a parent 1200 wide gives a fill 1168 wide and 117 tall, with 35 pixel corner
                // arcs.
                e.gc.fillRoundRectangle(0, 0, parent.getBounds().width - 32, 117, 35, 35);
            }
        });

        addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // With a parent 899 wide the middle block is hidden and excluded from the grid, so
                // it takes no column space; at 900 or more it is shown and laid out again.
                if (parent.getBounds().width < 900) {
                    middleComposite.setVisible(false);
                    middleGd.exclude = true;
                } else {
                    middleComposite.setVisible(true);
                    middleGd.exclude = false;
                }
            }
        });

        // Must run before computeValuesBasedOnLicenseType, which switches on this value.
        licenseType = ActivationInfoCollector.getLicenseType();
        computeValuesBasedOnLicenseType();
        createWelcomeComposite();
        createMiddleComposite();
        // Enterprise gets no third column, so its banner shows only the welcome and middle blocks.
        if (licenseType != LicenseType.ENTERPRISE) {
            createCtaComposite();
        }

    }

    private void computeValuesBasedOnLicenseType() {
        switch (licenseType) {
            case ENTERPRISE:
                welcomeMessage = StringConstants.WelcomeTopPart_KSE_WELCOME_MSG;
                logo = ImageConstants.IMG_BRANDING_KSE;
                licenseInformation = StringConstants.WelcomeTopPart_KSE_INFO;
                break;
            case TRIAL:
                welcomeMessage = StringConstants.WelcomeTopPart_KSE_WELCOME_MSG;
                logo = ImageConstants.IMG_BRANDING_KSE;
                // The days left are derived from the expiration text; text that does not parse
                // counts as 0 days.
                licenseInformation = MessageFormat.format(StringConstants.WelcomeTopPart_TRIAL_INFO,
                        getRemainingDays(getExpirationDate()));
                callToAction = StringConstants.WelcomeTopPart_TRIAL_CTA;
                break;
            case FREE:
                welcomeMessage = StringConstants.WelcomeTopPart_KS_WELCOME_MSG;
                logo = ImageConstants.IMG_BRANDING_KS;
                String expirationDate = getExpirationDate();
                // business free: expiration date will be set; personal free license does not need it.
                if (expirationDate != null) {
                    isTrialExpired = true;
                    licenseInformation = MessageFormat.format(StringConstants.WelcomeTopPart_FREE_BUSINESS_INFO,
                            expirationDate);
                    callToAction = StringConstants.WelcomeTopPart_FREE_BUSINESS_CTA;
                    txtColor = DARK_ORANGE;
                } else {
                    licenseInformation = StringConstants.WelcomeTopPart_FREE_PERSONAL_INFO;
                    callToAction = StringConstants.WelcomeTopPart_FREE_PERSONAL_CTA;
                    // Only a personal free license points the call to action at sign-up; trial and
                    // free business keep the pricing URL.
                    ctaUrl = SIGNUP_URL;
                }
                break;
        }
    }

    /**
     * Parses with the default locale and time zone, so the expiration is midnight local time of
     * that day.
     */
    private int getRemainingDays(String expirationDate) {
        // expirationDate format: MMMMM dd, yyyy
        DateFormat formatter = new SimpleDateFormat("MMMMM dd, yyyy");
        try {
            Date expDate = formatter.parse(expirationDate);
            long diff = expDate.getTime() - new Date().getTime();
            // TimeUnit.convert truncates toward zero: a difference of 2.5 days gives 2, and an
            // expiration 1.5 days in the past gives -1.
            return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            LogUtil.logError(e);
        }
        // Reached only after a parse failure, which has already been logged.
        return 0;
    }

    private String getExpirationDate() {
        try {
            // Offline activation returns the stored date text as it is, with no server call.
            if (ActivationInfoCollector.isLicenseOffline()) {
                return ActivationInfoCollector.getExpirationDate();
            }
            String serverUrl = ApplicationInfo.getKatOneServer();
            String email = ApplicationInfo.getAppProperty("email");
            String encryptedPassword = ApplicationInfo.getAppProperty("password");
            // Both email and password must be non-empty; otherwise no request is made and the
            // fallback message below is returned.
            if (!StringUtils.isEmpty(email) && !StringUtils.isEmpty(encryptedPassword)) {
                // The stored password is decoded with CryptoUtil before it is sent to request the
                // token.
                String password = CryptoUtil.decode(CryptoUtil.getDefault(encryptedPassword));
                AnalyticsTokenInfo token = AnalyticsApiProvider.requestToken(serverUrl, email, password);
                if (token != null) {
                    Date expDate = null;
                    // The access token from the request authorizes the trial expiration lookup on
                    // the same server.
                    expDate = AnalyticsApiProvider.getExpirationTrial(serverUrl, token.getAccess_token());
                    if (expDate == null) {
                        return null;
                    }
                    // Uses the same pattern that getRemainingDays parses, so a server date passes
                    // through format and parse unchanged.
                    DateFormat formatter = new SimpleDateFormat("MMMMM dd, yyyy");
                    return formatter.format(expDate);
                }
            }
        } catch (GeneralSecurityException | IOException | AnalyticsApiException e) {
            // API errors are turned into a readable message by the feature activator; if that
            // conversion throws, the original exception is logged instead.
            if (e instanceof AnalyticsApiException) {
                try {
                    String message = KatalonApplicationActivator.getFeatureActivator()
                            .getTestOpsMessage(e.getMessage());
                    LogUtil.logError(MessageFormat.format(IntegrationAnalyticsMessages.MSG_ERROR_WITH_REASON, message));
                } catch (Exception e1) {
                    LogUtil.logError(e);
                }
            } else {
                LogUtil.logError(e);
            }
        }
        // Returned when any caught exception occurs, when credentials are missing, or when no
        // token comes back.
        return StringConstants.About_MSG_CANNOT_GET_EXPIRATION_DATE;
    }

    /**
     * Left column holds the logo; the right column stacks the welcome message and the version
     * line.
     */
    private void createWelcomeComposite() {
        Composite whole = new Composite(this, SWT.NONE);
        // Grabs spare width and height so the welcome block fills its cell and stays centered
        // vertically.
        whole.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
        whole.setBackground(BLUE);
        GridLayout wholeLayout = new GridLayout(2, false);
        wholeLayout.marginWidth = 0;
        wholeLayout.horizontalSpacing = 11;
        whole.setLayout(wholeLayout);

        Label left = new Label(whole, SWT.NONE);
        left.setImage(logo);

        Composite right = new Composite(whole, SWT.NONE);
        GridLayout rightLayout = new GridLayout();
        rightLayout.marginWidth = 0;
        rightLayout.verticalSpacing = 3;
        right.setLayout(rightLayout);
        GridData rightGridData = new GridData();
        rightGridData.verticalAlignment = GridData.CENTER;
        right.setLayoutData(rightGridData);

        //@formatter:off
        Label msg = new Label(right, SWT.NONE);
        // welcomeMessage and logo are set by computeValuesBasedOnLicenseType, which has to run
        // first.
        msg.setText(welcomeMessage);
        msg.setForeground(ColorUtil.getTextWhiteColor());
        ControlUtils.setFontSize(msg, 16);

        Label ver = new Label(right, SWT.NONE);
        ver.setText(MessageFormat.format(MessageConstants.PA_LBL_KATALON_VERSION, ApplicationInfo.versionNo()));
        ver.setForeground(ColorUtil.getTextWhiteColor());
        ControlUtils.setFontSize(ver, 12);
        //@formatter:on
    }

    private void createMiddleComposite() {
        middleComposite = new Composite(this, SWT.NONE);
        middleComposite.setBackground(BLUE);
        // Kept in a field because the resize listener flips its exclude flag.
        middleGd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        middleComposite.setLayoutData(middleGd);
        GridLayout gl = new GridLayout();
        gl.verticalSpacing = 10;
        middleComposite.setLayout(gl);

        // WRAP lets long license text break across lines instead of widening the column.
        Label lbl = new Label(middleComposite, SWT.WRAP);
        lbl.setAlignment(SWT.CENTER);
        lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER | SWT.PUSH, true, true));
        ControlUtils.setFontStyle(lbl, SWT.BOLD | SWT.ITALIC, 12);
        lbl.setText(licenseInformation);
        // txtColor turns this label orange for free business licenses.
        lbl.setForeground(txtColor);

        Composite btnGroup = new Composite(middleComposite, SWT.NONE);
        btnGroup.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));
        RowLayout rl = new RowLayout();
        rl.spacing = 12;
        btnGroup.setLayout(rl);

        // Each button is a label styled as a button; its click records the named area and opens
        // the matching page.
        ComponentBuilder.label(btnGroup)
                .text(StringConstants.WelcomeTopPart_HELP_CENTER)
                .fontSize(12)
                .autoSize(87, 30)
                .primaryButton2()
                .border(1, ROYAL_BLUE)
                .background(BLUE)
                .onClick(event -> {
                    Trackings.trackStartPageAreaClicked("helpcenter");
                    openURL(HELP_CENTER_URL);
                }).build();

        ComponentBuilder.label(btnGroup)
                .text(StringConstants.WelcomeTopPart_PLUGINS_STORE)
                .fontSize(12)
                .autoSize(96, 30)
                .primaryButton2()
                .border(1, ROYAL_BLUE)
                .background(BLUE)
                .onClick(event -> {
                    Trackings.trackStartPageAreaClicked("plugins_store");
                    openURL(STORE_URL);
                }).build();

        ComponentBuilder.label(btnGroup)
                .text(StringConstants.WelcomeTopPart_TUTORIALS)
                .fontSize(12)
                .autoSize(72, 30)
                .primaryButton2()
                .border(1, ROYAL_BLUE)
                .background(BLUE)
                .onClick(event -> {
                    Trackings.trackStartPageAreaClicked("tutorials");
                    openURL(TUTORIAL_URL);
                }).build();
    }

    /**
     * The third grid column; its GridData pushes the button to the right edge and centers it
     * vertically.
     */
    private void createCtaComposite() {
        Composite cta = new Composite(this, SWT.NONE);
        cta.setBackground(BLUE);
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        cta.setLayout(gl);
        GridData gd = new GridData();
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = SWT.END;
        gd.grabExcessHorizontalSpace = true;
        cta.setLayoutData(gd);

        // Personal free licenses get a custom-drawn 220 pixel wide button with a wrapped label;
        // trial and free business licenses get a plain 105 by 30 label button.
        if (licenseType == LicenseType.FREE && !isTrialExpired) {
            // Border width 1 and radius 5, with the same border and background colors for normal
            // and hover, so hovering changes only the cursor.
            Canvas buttonCanvas = new CustomDrawnCanvas(cta, SWT.NONE, 1, 5, BLUE, OLIVE_DRAB, BLUE, OLIVE_DRAB,
                    Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND)) {
                private Label lblCallToAction;

                protected void createContent(Composite parent) {
                    parent.setLayout(new GridLayout());
                    //@formatter:off
                    lblCallToAction = new Label(parent, SWT.WRAP);
                    lblCallToAction.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                    lblCallToAction.setText(callToAction);
                    lblCallToAction.setForeground(ColorUtil.getTextWhiteColor());
                    lblCallToAction.setAlignment(SWT.CENTER);
                    //@formatter:on
                }
            };
            GridData gdCanvas = new GridData(SWT.END, SWT.CENTER, false, false);
            gdCanvas.widthHint = 220;
            buttonCanvas.setLayoutData(gdCanvas);
            // Overrides the light background the canvas constructor set, so the corners outside
            // the rounded fill show blue.
            buttonCanvas.setBackground(BLUE);

            // Added recursively so a click on the inner label also opens the page, not only a
            // click on the canvas.
            ControlUtils.recursivelyAddMouseListener(buttonCanvas, new MouseAdapter() {
                public void mouseDown(MouseEvent e) {
                    Trackings.trackStartPageAreaClicked("subscribe");
                    openURL(ctaUrl);
                }
            });
        } else {
            ComponentBuilder.label(cta)
                    .text(callToAction)
                    .fontSize(12)
                    .size(105, 30)
                    .primaryButton2()
                    .background(OLIVE_DRAB)
                    .onClick(event -> {
                        Trackings.trackStartPageAreaClicked("subscribe");
                        openURL(ctaUrl);
                    }).build();
        }
    }

    /**
     * SWT rejects subclasses of its widgets unless this check is overridden.
     */
    @Override
    protected void checkSubclass() {
        //Disable the check that prevents subclassing of SWT components
    }

    /**
     * Program.launch opens the URL with the program the system associates with it.
     */
    private void openURL(String url) {
        Program.launch(url);
    }

    /**
     * Rounded, bordered canvas whose colors change on hover; subclasses supply the children
     * through createContent, which the constructor calls before any colors are applied.
     */
    abstract static class CustomDrawnCanvas extends Canvas {
        private static final Color COMPOSITE_COLOR = ColorUtil.getColor("#F5F6F5");

        private boolean isHovered;

        private int borderWidth;

        private int borderRadius;

        private Color borderColor;

        private Color backgroundColor;

        private Color hoverBorderColor;

        private Color hoverBackgroundColor;

        private Cursor cursor;

        /**
         * Holds the canvas for use inside the anonymous listener, where this refers to the
         * listener.
         */
        private Canvas self = this;

        public CustomDrawnCanvas(Composite parent, int style, int borderWidth, int borderRadius, Color borderColor,
                Color backgroundColor, Color hoverBorderColor, Color hoverBackgroundColor, Cursor cursor) {
            super(parent, style);
            this.borderWidth = borderWidth;
            this.borderRadius = borderRadius;
            this.borderColor = borderColor;
            this.backgroundColor = backgroundColor;
            this.hoverBorderColor = hoverBorderColor;
            this.hoverBackgroundColor = hoverBackgroundColor;
            this.cursor = cursor;

            // Content must exist before setChildrenBackgroundColor runs, or the new children would
            // not get the background color.
            createContent(this);

            // The canvas itself gets a light background while its children get the normal fill
            // color.
            setBackground(COMPOSITE_COLOR);
            ComponentUtil.setChildrenBackgroundColor(this, backgroundColor);
            registerListeners();
        }

        protected abstract void createContent(Composite parent);

        private void registerListeners() {
            addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    GC gc = e.gc;
                    Point size = getSize();
                    // The hover flag, set by the mouse track listener, chooses which pair of
                    // colors is drawn.
                    if (isHovered) {
                        drawRectangle(gc, size.x, size.y, borderWidth, borderRadius,
                                hoverBorderColor, hoverBackgroundColor);
                    } else {
                        drawRectangle(gc, size.x, size.y, borderWidth, borderRadius,
                                borderColor, backgroundColor);
                    }
                }
            });

            // Registered on the canvas and all its children, so moving onto the inner label still
            // counts as hovering.
            ControlUtils.recursivelyAddMouseTrackListener(this,

                    new MouseTrackListener() {
                        public void mouseHover(MouseEvent e) {
                        }

                        // Sets the cursor, repaints with the hover colors, and recolors the
                        // children so they match the hover fill.
                        public void mouseEnter(MouseEvent e) {
                            isHovered = true;
                            self.setCursor(cursor);
                            redraw();
                            ComponentUtil.setChildrenBackgroundColor(self, hoverBackgroundColor);
                        }

                        // Clears the flag, repaints with the normal colors, and restores the
                        // children's background.
                        public void mouseExit(MouseEvent e) {
                            isHovered = false;
                            redraw();
                            ComponentUtil.setChildrenBackgroundColor(self, backgroundColor);
                        }
                    });
        }

        /**
         * A null border color skips the outline, and a null background color skips the fill.
         */
        final void drawRectangle(GC gc, int width, int height, int borderWidth, int borderRadius, Color borderColor,
                Color backgroundColor) {
            if (borderColor != null) {
                gc.setForeground(borderColor);
                gc.setLineWidth(borderWidth);
                // Correct border will need width and height to be subtracted by border width
                gc.drawRoundRectangle(0, 0, width - borderWidth, height - borderWidth, borderRadius, borderRadius);
            }
            if (backgroundColor != null) {
                gc.setBackground(backgroundColor);
                // The fill is inset by the border width on each side; for a 220 by 40 canvas with
                // border 1 it covers 218 by 38 starting at (1, 1), while the outline spans 219 by
                // 39 from the origin.
                gc.fillRoundRectangle(borderWidth, borderWidth, width - 2 * borderWidth, height - 2 * borderWidth,
                        borderRadius, borderRadius);
            }
        }
    }
}
