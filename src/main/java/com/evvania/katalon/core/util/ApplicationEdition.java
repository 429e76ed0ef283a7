package com.evvania.katalon.core.util;

import com.evvania.katalon.core.model.KatalonEdition;

/**
 * The edition the program runs as, from the {@code edition} system property ({@code -Dedition=ENTERPRISE}); the
 * free edition when it names none.
 */
public class ApplicationEdition {

    public static final String EDITION_PROPERTY = "edition";

    public static KatalonEdition get() {
        String value = System.getProperty(EDITION_PROPERTY, "").trim();
        for (KatalonEdition edition : KatalonEdition.values()) {
            if (edition.name().equalsIgnoreCase(value)) {
                return edition;
            }
        }
        return KatalonEdition.FREE;
    }

    public static KatalonEdition getOrElse(KatalonEdition defaultEdition) {
        KatalonEdition edition = get();
        return edition != null ? edition : defaultEdition;
    }
}
