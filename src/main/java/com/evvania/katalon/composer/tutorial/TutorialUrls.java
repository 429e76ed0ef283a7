package com.evvania.katalon.composer.tutorial;

public class TutorialUrls {

    private static final String BASE_CONTENT_URL = "https://tutorials.example/in-app-tutorials";

    /**
     * Fetched by TutorialCollection.syncWithRemote for the whole tutorial collection.
     */
    public static final String TUTORIAL_COLLECTION_URL = BASE_CONTENT_URL + "/getting-started/basic_tutorials_sidebar.json";

    public static final String BASE_TUTORIAL_URL = BASE_CONTENT_URL + "/getting-started";

    private TutorialUrls() {}
}
