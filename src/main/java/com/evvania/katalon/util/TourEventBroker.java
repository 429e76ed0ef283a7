/*
 * After a tour finishes, notifies listeners to refresh in two steps. First it posts a quick-start
 * reload carrying the finished tour type, then it sends a start-page reload with no data.
 */
package com.evvania.katalon.util;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.tour.QuickStartTourType;

public class TourEventBroker {

    public static void refreshPageAfterCompletedTour(QuickStartTourType tourType) {
        EventBrokerSingleton.getInstance().getEventBroker().post("QUICK_START/RELOAD", tourType);
        EventBrokerSingleton.getInstance()
                .getEventBroker()
                .send("START_PAGE/RELOAD", null);
    }

}
