/*
 * Builds a small popup menu of help links whose entries depend on the session's license type and
 * the application edition. When the content is created, it reads the license from the injected
 * session controller, adds a Support Portal item only for non-FREE licenses, always adds a Forum
 * item, and adds an Onboarding Hub item only for the ENTERPRISE edition. Each item runs its action
 * and then calls fakeClose, so the menu hides after any click.
 */
package com.evvania.katalon.composer.toolbar;

import com.evvania.katalon.composer.components.impl.overlay.ContextMenu;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.handlers.OnboardingHubHandler;
import com.evvania.katalon.composer.intro.SupportPortal;
import com.evvania.katalon.constants.ImageConstants;
import com.evvania.katalon.core.model.KatalonEdition;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.services.ISessionController;

import jakarta.inject.Inject;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class CommunityContextMenuPopover extends ContextMenu {

    /**
     * Field-injected after construction, so it must be in place before createInnerContent runs, or
     * getSession is called on null.
     */
    @Inject
    private ISessionController sessionController;

    /**
     * Static, so every instance shares one value, which is overwritten each time any menu builds
     * its content.
     */
    private static LicenseType licenseType;

    public CommunityContextMenuPopover(Shell parent, Widget target, int style, int preferredPosition) {
        super(parent, target, style, preferredPosition, true);
    }

    @Override
    protected void createInnerContent(Composite parent) {
        Session session = sessionController.getSession();
        License license = session.getLicense();
        licenseType = license.getLicenseType();

        Composite menu = ComponentBuilder.menuContainer(parent).build();
        if (licenseType != LicenseType.FREE) {
            ComponentBuilder.menuItem(menu)
            .image(ImageConstants.KATALON_SUPPORT_PORTAL_24)
            .text("Support Portal")
            .onClick(event -> {
                new SupportPortal().execute();
                fakeClose();
            }).build();
        }

        ComponentBuilder.menuItem(menu)
                .image(ImageConstants.KATALON_FORUM_24)
                .text("Forum")
                .onClick(event -> {
                    new ForumSearchToolControl().execute();
                    fakeClose();
                }).build();

        // The edition falls back to FREE through getOrElse, so only an edition that resolves to
        // ENTERPRISE shows this entry.
        if (ApplicationEdition.getOrElse(KatalonEdition.FREE).equals(KatalonEdition.ENTERPRISE)) {
            ComponentBuilder.menuItem(menu)
            .image(ImageConstants.KATALON_ONBOARDING_HUB_48)
            .text("Onboarding Hub")
            .onClick(event -> {
                new OnboardingHubHandler().execute();
                fakeClose();
            }).build();

        }

        // Runs after all conditional items are added, so the widths are adjusted across whichever
        // entries were actually created.
        ComponentUtil.adjustChildrenWidth(menu, false);
    }

}
