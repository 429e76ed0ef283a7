/*
 * Checks which of three help links the community popover shows for a licence type and edition.
 * itemsFor registers a session service for the licence, sets the edition system property, opens a
 * new popover on the workbench window and keeps the known labels found in it. The after-each step
 * clears the property, removes the session service and disposes the popover, so each test must
 * call itemsFor once before it runs.
 */
package com.evvania.katalon.composer.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.core.model.KatalonEdition;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.session.core.model.LicenseType;

public class CommunityContextMenuPopoverTest {

    /**
     * The result is filtered from this list, so expected lists must follow this order.
     */
    private static final List<String> ITEMS = List.of("Support Portal", "Forum", "Onboarding Hub");

    private TestSessionController session;

    private CommunityContextMenuPopover popover;

    @AfterEach
    public void restore() {
        System.clearProperty(ApplicationEdition.EDITION_PROPERTY);
        session.unregister();
        popover.dispose();
    }

    @Test
    public void freeLicenceAndEditionShowOnlyTheForum() {
        assertEquals(List.of("Forum"), itemsFor(LicenseType.FREE, KatalonEdition.FREE));
    }

    @Test
    public void enterpriseShowsSupportPortalForumAndOnboardingHub() {
        assertEquals(ITEMS, itemsFor(LicenseType.ENTERPRISE, KatalonEdition.ENTERPRISE));
    }

    private List<String> itemsFor(LicenseType licenseType, KatalonEdition katalonEdition) {
        session = new TestSessionController(licenseType).register();
        System.setProperty(ApplicationEdition.EDITION_PROPERTY, katalonEdition.name());
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        popover = new CommunityContextMenuPopover(shell, shell, SWT.NONE, SWT.RIGHT | SWT.BOTTOM);
        // Injection from the workbench context happens before open, so the popover's injected
        // values are set when it builds its items.
        ContextInjectionFactory.inject(popover, PlatformUI.getWorkbench().getService(IEclipseContext.class));
        popover.open();
        // Keeps only labels from ITEMS, in ITEMS order; any other text in the popover is ignored.
        return ITEMS.stream().filter(text -> ComponentFinder.findByText(popover, text) != null).toList();
    }
}
