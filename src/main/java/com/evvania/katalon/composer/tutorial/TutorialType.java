package com.evvania.katalon.composer.tutorial;

/**
 * Set on each tutorial by the TutorialCollection getters. WEBSERVICE is the type given to the api
 * list.
 */
public enum TutorialType {
    WEBUI, // Web UI
    WEBSERVICE, // Web Service
    MOBILE, // Mobile
    DESKTOP // Desktop
}
