package com.evvania.katalon.composer.tutorial;

public class TutorialUrls {

    /**
     * The setting (system property) that gives the base URL of the tutorial content server.
     */
    public static final String CONTENT_URL_PROPERTY = "com.evvania.katalon.tutorialContentUrl";

    private static final String BASE_CONTENT_URL = System.getProperty(CONTENT_URL_PROPERTY,
            "https://tutorials.example/in-app-tutorials");

    /**
     * Fetched by TutorialCollection.syncWithRemote for the whole tutorial collection.
     */
    public static final String TUTORIAL_COLLECTION_URL = BASE_CONTENT_URL + "/getting-started/basic_tutorials_sidebar.json";

    public static final String BASE_TUTORIAL_URL = BASE_CONTENT_URL + "/getting-started";

    private TutorialUrls() {}
}
