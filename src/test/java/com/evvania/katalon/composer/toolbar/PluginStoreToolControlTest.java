/*
 * Checks the account menu on the toolbar: it is rebuilt from the current session each time it
 * opens, and its items write tracking records, reload plugins or log out. A recorder subscribed to
 * every event topic collects the topics the program sends, and the waits check that list for
 * plugin loading or deactivation. openMenu opens the drop-down by sending an arrow selection and
 * catches the menu as it is shown. The after-each step unsubscribes the recorder and unregisters
 * the session service if the test registered one.
 */
package com.evvania.katalon.composer.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventHandler;

import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.Ui;
import com.katalon.tracking.service.RecordingTrackingService;

public class PluginStoreToolControlTest {

    private final MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

    private final IEventBroker eventBroker = application.getContext().get(IEventBroker.class);

    /**
     * Handlers subscribed through IEventBroker this way run on the UI thread, so this list is only
     * written and read there.
     */
    private final List<String> topics = new ArrayList<>();

    private final EventHandler recorder = event -> topics.add(event.getTopic());

    private TestSessionController session;

    @AfterEach
    public void restore() {
        eventBroker.unsubscribe(recorder);
        if (session != null) {
            session.unregister();
        }
    }

    @Test
    public void accountMenuIsRebuiltFromTheSessionAndItsItemsRun() throws Exception {
        ToolItem accountItem = toolItem("com.evvania.katalon.composer.toolbar.account");
        // The pattern "*" matches every topic, so the recorder hears all events the menu actions
        // cause.
        eventBroker.subscribe("*", recorder);

        // no licence: log in, reload plugins, log out
        assertEquals(List.of("Log in", "-", "Reload plugins", "-", "Log out"), texts(openMenu(accountItem)));

        // With this session ranked above the program's own, the next time the menu opens it shows
        // the user, the account and the extra links.
        session = new TestSessionController(LicenseType.ENTERPRISE).register();
        Menu menu = openMenu(accountItem);
        assertEquals(List.of("Logged in as tester@mail.test", "Account: test-account", "-", "View dashboard",
                "View test execution", "-", "Visit plugin store", "Reload plugins", "Manage plugins", "-",
                "Manage API keys", "-", "Log out"), texts(menu));

        Path record = RecordingTrackingService.getRecordFile();
        // Deleting the record first makes the selection's event the first line read back.
        Files.deleteIfExists(record);
        select(menu, "View dashboard");
        Map<?, ?> tracked = JsonUtil.fromJson(Files.readAllLines(record, StandardCharsets.UTF_8).get(0), Map.class);
        assertEquals("studio_true_platform_link", tracked.get("action"));
        assertEquals(Map.of("source", "avatar_view_dashboard"), tracked.get("data"));

        select(menu, "Reload plugins");
        Ui.waitUntil(() -> topics.contains("WORKSPACE/PLUGIN_LOADED"));

        // Clearing first makes the wait see a new plugin-loaded event, proving the
        // activation-checked event alone triggers a reload.
        topics.clear();
        eventBroker.post("ACTIVATION/CHECKED", null);
        Ui.waitUntil(() -> topics.contains("WORKSPACE/PLUGIN_LOADED"));

        select(menu, "Log out");
        // deactivate runs within the selection, so the flag is set at once, while the deactivated
        // event arrives later.
        assertTrue(session.deactivated);
        Ui.waitUntil(() -> topics.contains("ACTIVATION/DEACTIVATED"));
    }

    private ToolItem toolItem(String toolControlId) {
        EModelService modelService = application.getContext().get(EModelService.class);
        MToolControl toolControl = (MToolControl) modelService.find(toolControlId, application);
        assertInstanceOf(PluginStoreToolControl.class, toolControl.getObject());
        // The account drop-down is the first item of the control's toolbar.
        return ((ToolBar) toolControl.getWidget()).getItem(0);
    }

    /**
     * The display filter sees every Show event, so it catches whichever menu the drop-down opens;
     * the arrow detail makes the selection act like a click on the item's arrow.
     */
    private static Menu openMenu(ToolItem item) {
        Display display = item.getDisplay();
        Menu[] shown = new Menu[1];
        Listener listener = event -> {
            if (event.widget instanceof Menu menu) {
                shown[0] = menu;
            }
        };
        display.addFilter(SWT.Show, listener);
        try {
            Event event = new Event();
            event.detail = SWT.ARROW;
            item.notifyListeners(SWT.Selection, event);
            Ui.waitUntil(() -> shown[0] != null);
            // The menu is hidden again so the test continues with it closed; its items can still
            // be read and selected.
            shown[0].setVisible(false);
            return shown[0];
        } finally {
            // The filter is removed even when the wait fails, so it does not outlive the call.
            display.removeFilter(SWT.Show, listener);
        }
    }

    private static List<String> texts(Menu menu) {
        // Separators have no text, so they are listed as "-" to make the expected layout readable.
        return Arrays.stream(menu.getItems()).map(item -> (item.getStyle() & SWT.SEPARATOR) != 0 ? "-" : item.getText())
                .toList();
    }

    private static void select(Menu menu, String text) {
        // Takes the first item with exactly this text; a missing item fails with
        // NoSuchElementException.
        MenuItem item = Arrays.stream(menu.getItems()).filter(candidate -> text.equals(candidate.getText()))
                .findFirst().orElseThrow();
        // Sending Selection runs the item's listeners without showing the menu.
        item.notifyListeners(SWT.Selection, new Event());
    }
}
