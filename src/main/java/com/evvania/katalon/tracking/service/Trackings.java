/*
 * Each public method fills a UsageTrackingData with named values and passes it, with an action
 * name, to track. On every call track looks up the service through this class's bundle, sends one
 * request and then releases the service. No state is kept between calls.
 */
package com.evvania.katalon.tracking.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.logging.LogUtil;
import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingData;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;

/**
 * The program's usage events, sent through the {@link ITrackingService} OSGi service as
 * {@code KATALON_STUDIO_USED} events whose action names what was used. Tracking never interrupts the caller: with
 * no service, or when sending fails, the event is dropped (a failure is logged).
 */
public class Trackings {

    /**
     * The payload of a usage event: its named values.
     */
    public static class UsageTrackingData extends TrackingData {

        /**
         * LinkedHashMap keeps the values in the order they were added and accepts null values,
         * such as a missing error message.
         */
        private final Map<String, Object> properties = new LinkedHashMap<>();

        /**
         * Returns the same object so calls can be chained; reusing a name replaces its earlier
         * value.
         */
        UsageTrackingData with(String name, Object value) {
            properties.put(name, value);
            return this;
        }
    }

    public static void trackTourStep(String tour, String step) {
        track("tour_step", data().with("tour", tour).with("step", step));
    }

    public static void trackTourAction(String tour, String action) {
        track("tour_action", data().with("tour", tour).with("action", action));
    }

    /**
     * An action of the sign-in dialog; the remember-me choice goes with it when the action has one.
     */
    public static void trackLoginDialogAction(String action, Optional<Boolean> rememberMe) {
        UsageTrackingData data = data().with("action", action);
        // With an empty Optional, no remember_me key is added at all, rather than one with a null
        // value.
        rememberMe.ifPresent(value -> data.with("remember_me", value));
        track("login_dialog_action", data);
    }

    public static void trackTroubleshootFailedActivation(String email, String error) {
        track("troubleshoot_failed_activation", data().with("email", email).with("error", error));
    }

    public static void trackActivation(LoginMethod loginMethod, boolean activated, String errorMessage) {
        // A null login method is still recorded under login_method, as a null value.
        track("activation", data().with("login_method", loginMethod != null ? loginMethod.name() : null)
                .with("activated", activated)
                .with("error", errorMessage));
    }

    public static void trackSSOEvent(String step) {
        track("sso", data().with("step", step));
    }

    public static void trackStartPageAreaClicked(String area) {
        track("start_page_area_clicked", data().with("area", area));
    }

    public static void trackStartPageLinkClicked(String area, String url) {
        track("start_page_link_clicked", data().with("area", area).with("url", url));
    }

    public static void trackStudioAssistFeedback(Integer numOfStars, String feedback) {
        track("studio_assist_feedback", data().with("num_of_stars", numOfStars).with("feedback", feedback));
    }

    private static UsageTrackingData data() {
        return new UsageTrackingData();
    }

    private static void track(String action, TrackingData data) {
        // getBundle returns null when the class was not loaded by an OSGi bundle; each later
        // lookup step then yields null, and the event is dropped.
        Bundle bundle = FrameworkUtil.getBundle(Trackings.class);
        BundleContext context = bundle != null ? bundle.getBundleContext() : null;
        ServiceReference<ITrackingService> reference = context != null
                ? context.getServiceReference(ITrackingService.class) : null;
        // getService can return null if the service went away after the reference was found; the
        // method then returns before the try block, so ungetService is not called.
        ITrackingService service = reference != null ? context.getService(reference) : null;
        if (service == null) {
            return;
        }
        try {
            service.trackUsage(TrackingRequest.builder()
                    .event(TrackingEventEnum.KATALON_STUDIO_USED)
                    .action(action)
                    .trackingData(data)
                    .build());
        } catch (Exception e) {
            LogUtil.logError(e);
        } finally {
            // Runs whether sending succeeded or failed, releasing the service got above so the
            // framework's use count for it drops again.
            context.ungetService(reference);
        }
    }
}
