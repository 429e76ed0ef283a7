package com.evvania.katalon.core.util;

import com.evvania.katalon.core.model.KatalonEdition;

/**
 * The edition the program runs as. It starts from the {@code edition} system property ({@code -Dedition=ENTERPRISE};
 * the free edition when it is not given) and changes when the signed-in licence sets another one.
 */
public class ApplicationEdition {

    public static final String EDITION_PROPERTY = "edition";

    private static volatile KatalonEdition edition = fromProperty();

    private static KatalonEdition fromProperty() {
        String value = System.getProperty(EDITION_PROPERTY, KatalonEdition.FREE.name());
        for (KatalonEdition candidate : KatalonEdition.values()) {
            if (candidate.name().equalsIgnoreCase(value.trim())) {
                return candidate;
            }
        }
        return KatalonEdition.FREE;
    }

    public static KatalonEdition get() {
        return edition;
    }

    public static KatalonEdition getOrElse(KatalonEdition defaultEdition) {
        KatalonEdition current = edition;
        return current != null ? current : defaultEdition;
    }

    public static void set(KatalonEdition newEdition) {
        edition = newEdition;
    }
}
