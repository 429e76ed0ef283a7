/*
 * Builds a toolbar with one drop-down account button and, in getMenu, builds that button's menu
 * from the session read at that moment. The menu's items depend on two checks: whether the session
 * has a license, and whether isLoggedIn finds a user. The account label is resolved through
 * getSelectedAccountDomain. That method tries the selected account first, from the analytics
 * override settings or else the session, then falls back to a matching organization. The same
 * setup also subscribes to one event topic and relays it as another.
 */
package com.evvania.katalon.composer.toolbar;

import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;
import com.evvania.katalon.composer.components.impl.control.DropdownToolItemSelectionListener;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.handlers.DeactivateHandler;
import com.evvania.katalon.composer.handlers.KatalonStoreLoginHandler;
import com.evvania.katalon.composer.handlers.ManagePluginsHandler;
import com.evvania.katalon.composer.handlers.OpenApiKeysHandler;
import com.evvania.katalon.composer.handlers.OpenTestExecutionHandler;
import com.evvania.katalon.composer.handlers.ReloadPluginsHandler;
import com.evvania.katalon.composer.handlers.SearchPluginsHandler;
import com.evvania.katalon.composer.handlers.ViewDashboardHandler;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.constants.ImageConstants;
import com.evvania.katalon.constants.StringConstants;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.testops.core.tracking.TruePlatformLinkTrackingData;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class PluginStoreToolControl {

    @Inject
    IEclipseContext context;

    @Inject
    IEventBroker eventBroker;

    @Inject
    ISessionController sessionController;

    @Inject
    ITrackingService trackingService;

    @PostConstruct
    void createWidget(Composite parent, MToolControl toolControl) {
        // SWT.RIGHT places item text to the right of its image.
        ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        toolbar.setForeground(ColorUtil.getToolBarForegroundColor());

        // SWT.DROP_DOWN gives the item an arrow part; the listener below supplies the menu through
        // getMenu.
        ToolItem accountToolItem = new ToolItem(toolbar, SWT.DROP_DOWN);
        accountToolItem.setImage(ImageConstants.IMG_KATALON_ACCOUNT_24);
        accountToolItem.addSelectionListener(new DropdownToolItemSelectionListener() {

            protected Menu getMenu() {
                Menu menu = new Menu(toolbar);
                // The session is read here only for the license check; isLoggedIn and the label
                // helpers read the session again on their own.
                Session session = sessionController.getSession();

                // no license yet
                if (session.getLicense() == null) {
                    // Shown whenever there is no license, whether or not a user is present, so it
                    // can appear above the logged-in items.
                    MenuItem loginMenuItem = new MenuItem(menu, SWT.PUSH);
                    loginMenuItem.setText(StringConstants.Account_LOG_IN);
                    loginMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                           new KatalonStoreLoginHandler().execute();
                        }
                    });
                    new MenuItem(menu, SWT.SEPARATOR);
                }

                // The login test is repeated in separate blocks so that the always-present reload
                // item keeps its place between the store item and the manage item.
                if (isLoggedIn()) {
                    MenuItem userNameMenuItem = new MenuItem(menu, SWT.PUSH);
                    userNameMenuItem.setText(MessageFormat.format(StringConstants.Account_LOGIN_AS, getLoggedInUserEmail()));
                    // The two disabled items act as read-only labels for the user's email and the
                    // selected account or organization.
                    userNameMenuItem.setEnabled(false);

                    MenuItem accountMenuItem = new MenuItem(menu, SWT.PUSH);
                    // When no account or organization text is found, or the lookup fails, the
                    // argument is "", so the label still appears with an empty value.
                    accountMenuItem.setText(MessageFormat.format(StringConstants.Account_ACCOUNT, getSelectedAccountDomain()));
                    accountMenuItem.setEnabled(false);

                    new MenuItem(menu, SWT.SEPARATOR);

                    MenuItem viewDashboardMenuItem = new MenuItem(menu, SWT.PUSH);
                    viewDashboardMenuItem.setText(StringConstants.Account_VIEW_DASHBOARD);
                    viewDashboardMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Tracking runs first; trackTruePlatformLink catches and logs its own
                            // errors, so the dashboard handler still runs if tracking fails.
                            trackTruePlatformLink("avatar_view_dashboard");
                            new ViewDashboardHandler().execute();
                        }
                    });

                    MenuItem testExecutionMenuItem = new MenuItem(menu, SWT.PUSH);
                    testExecutionMenuItem.setText(StringConstants.Account_VIEW_TEST_EXECUTION);
                    testExecutionMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            trackTruePlatformLink("avatar_view_test_execution");
                            new OpenTestExecutionHandler().execute();
                        }
                    });

                    new MenuItem(menu, SWT.SEPARATOR);
                }

                if (isLoggedIn()) {
                    MenuItem visitStoreMenuItem = new MenuItem(menu, SWT.PUSH);
                    visitStoreMenuItem.setText(StringConstants.Account_VISIT_PLUGIN);

                    visitStoreMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            new SearchPluginsHandler().execute();
                        }
                    });
                }

                // Present in every state, logged in or not.
                MenuItem reloadPluginMenuItem = new MenuItem(menu, SWT.PUSH);
                reloadPluginMenuItem.setText(StringConstants.Account_RELOAD_PLUGIN);
                reloadPluginMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ReloadPluginsHandler reloadPluginsHandler = new ReloadPluginsHandler();
                        // This handler alone has its injected members filled from the context
                        // before execute; the other handlers here are created with plain
                        // constructors.
                        ContextInjectionFactory.inject(reloadPluginsHandler, context);
                        reloadPluginsHandler.execute();
                    }
                });

                if (isLoggedIn()) {
                    MenuItem managePluginMenuItem = new MenuItem(menu, SWT.PUSH);
                    managePluginMenuItem.setText(StringConstants.Account_MANAGE_PLUGIN);
                    managePluginMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            new ManagePluginsHandler().execute();
                        }
                    });
                }

                if (isLoggedIn()) {
                    new MenuItem(menu, SWT.SEPARATOR);

                    MenuItem manageApiKeyMenuItem = new MenuItem(menu, SWT.PUSH);
                    manageApiKeyMenuItem.setText(StringConstants.Account_MANAGE_API_KEY);
                    manageApiKeyMenuItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            trackTruePlatformLink("avatar_manage_api_keys");
                            new OpenApiKeysHandler().execute();
                        }
                    });
                }

                // The logout separator and item are added in every state, even when no user is
                // logged in.
                new MenuItem(menu, SWT.SEPARATOR);

                MenuItem logoutMenuItem = new MenuItem(menu, SWT.PUSH);
                logoutMenuItem.setText(StringConstants.Account_LOG_OUT);
                logoutMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        DeactivateHandler.getInstance().execute();
                    }
                });
                return menu;
            }

        });

        // The handler stays subscribed for the broker's lifetime. Each ACTIVATION/CHECKED event
        // posts WORKSPACE/PLUGIN_LOADED with null data, and post delivers it asynchronously.
        eventBroker.subscribe("ACTIVATION/CHECKED", new EventHandler() {

            @Override
            public void handleEvent(Event event) {
                eventBroker.post("WORKSPACE/PLUGIN_LOADED", null);
            }
        });
    }

    private boolean isLoggedIn() {
        // ObjectUtils.isNotEmpty returns false when getUser returns null.
        return ObjectUtils.isNotEmpty(sessionController.getSession().getUser());
    }

    private String getLoggedInUserEmail() {
        // Any exception, for example from a null session or user, is logged and turned into "".
        try {
            return sessionController.getSession().getUser().getEmail();
        } catch (Exception e) {
            LogUtil.logError(e);
            return "";
        }
    }
    
    /**
     * Account text wins when not blank; otherwise the organization text is used. Example: domain
     * blank and name "qa" gives "qa". If both are blank, the organization matching that account is
     * looked up instead.
     */
    private String getSelectedAccountDomain() {
        try {
            AnalyticsSettingStore settingStore = AnalyticsSettingStore.getStore();
            Account account = getSelectedAccount(settingStore);
            String accountDomain = getAccountDisplayText(account);
            if (StringUtils.isNotBlank(accountDomain)) {
                return accountDomain;
            }

            return getOrganizationDisplayText(getSelectedOrganization(settingStore, account));
        } catch (Exception e) {
            LogUtil.logError(e);
            return "";
        }
    }

    private Account getSelectedAccount(AnalyticsSettingStore settingStore) {
        // With override authentication enabled, the stored account replaces the session's account,
        // even if the stored one is null.
        if (settingStore != null && settingStore.isOverrideAuthenticationEnabled()) {
            return settingStore.getSelectedAccount();
        }

        Session session = sessionController.getSession();
        return session != null ? session.getAccount() : null;
    }

    /**
     * A null account gives "", which makes the caller fall back to the organization.
     */
    private String getAccountDisplayText(Account account) {
        if (account == null) {
            return "";
        }
        // defaultIfBlank treats null, empty and whitespace-only domains alike and falls back to
        // the name.
        return StringUtils.defaultIfBlank(account.getDomain(), account.getName());
    }

    /**
     * Under override, the stored organization is returned only if it exists and either no account
     * is known or it matches that account. Otherwise it picks from the user's organizations, by
     * account key when one is available.
     */
    private Organization getSelectedOrganization(AnalyticsSettingStore settingStore, Account account) {
        if (settingStore != null && settingStore.isOverrideAuthenticationEnabled()) {
            Organization organization = settingStore.getOrganization();
            if (organization == null || (account != null && !matchesAccount(organization, account))) {
                return null;
            }
            return organization;
        }

        Session session = sessionController.getSession();
        // Falls back to the controller's own user info when there is no session.
        UserInfo userInfo = session != null ? session.getUserInfo() : sessionController.getUserInfo();
        List<Organization> organizations = userInfo != null && userInfo.getOrganizations() != null
                ? userInfo.getOrganizations()
                : List.of();
        // Filters only when the account has an id or uuid, the keys that matchesAccount compares.
        if (account != null && (account.getId() != null || StringUtils.isNotBlank(account.getUuid()))) {
            // Example: an account with id 7 and organizations whose accountIds are 5 and 7 picks
            // the second. With no match the result is null, so the label is "".
            return organizations.stream().filter(organization -> matchesAccount(organization, account)).findFirst()
                    .orElse(null);
        }

        // Without usable account keys, an organization is chosen only when the choice is
        // unambiguous. Two or more organizations, or none, give null.
        return organizations.size() == 1 ? organizations.get(0) : null;
    }

    /**
     * Example: an account with id 7 and a blank uuid matches an organization with accountId 7, but
     * not one whose accountId is null.
     */
    private boolean matchesAccount(Organization organization, Account account) {
        // Either key is enough to match, but only a key the account has: two nulls do not match.
        return account.getId() != null && Objects.equals(organization.getAccountId(), account.getId())
                || StringUtils.isNotBlank(account.getUuid())
                        && StringUtils.equals(organization.getAccountUuid(), account.getUuid());
    }

    /**
     * Mirrors getAccountDisplayText: prefers the domain, uses the name when the domain is blank,
     * and gives "" for null.
     */
    private String getOrganizationDisplayText(Organization organization) {
        if (organization == null) {
            return "";
        }
        return StringUtils.defaultIfBlank(organization.getDomain(), organization.getName());
    }

    /**
     * Sends a KATALON_STUDIO_USED event with a fixed action, tagged by the menu item's source
     * string. Failures are logged and swallowed so the menu action that follows still runs.
     */
    private void trackTruePlatformLink(String source) {
        try {
            trackingService.trackUsage(TrackingRequest.builder()
                    .event(TrackingEventEnum.KATALON_STUDIO_USED)
                    .action("studio_true_platform_link")
                    .trackingData(TruePlatformLinkTrackingData.builder()
                            .source(source)
                            .build())
                    .build());
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }
}
