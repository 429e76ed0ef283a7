/*
 * Holds the tutorial lists for each project type and merges read progress from a stored copy into
 * a freshly downloaded one. syncWithRemote fetches JSON from TutorialUrls.TUTORIAL_COLLECTION_URL,
 * parses it with fromJson and tags it with the user. It then copies each matching tutorial's read
 * flag from the collection TutorialPreferenceStore holds for that user. Lookups by ProjectType go
 * through getTutorialsByProjectType, whose getters stamp every tutorial with its TutorialType on
 * each call. Equality and hashing use only the user.
 */
package com.evvania.katalon.composer.tutorial;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.preferences.TutorialPreferenceStore;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.core.webservice.common.HttpUtil;
import com.evvania.katalon.core.webservice.exception.SendRequestException;
import com.evvania.katalon.entity.project.ProjectType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;

public class TutorialCollection {
    private String user;

    /**
     * The lists stay null when never set, and the methods below treat null as nothing to show or
     * carry over.
     */
    private List<Tutorial> webui;

    private List<Tutorial> api;

    private List<Tutorial> mobile;

    private List<Tutorial> desktop;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Sets WEBUI as the type of every element on each call, then returns the field's own list, or
     * null if unset.
     */
    public List<Tutorial> getWebUITutorials() {
        if (webui != null) {
            webui.stream().forEach(t -> t.setType(TutorialType.WEBUI));
        }
        return webui;
    }

    public void setWebUITutorials(List<Tutorial> webUITutorials) {
        this.webui = webUITutorials;
    }

    public List<Tutorial> getApiTutorials() {
        if (api != null) {
            api.stream().forEach(t -> t.setType(TutorialType.WEBSERVICE));
        }
        return api;
    }

    public void setApiTutorials(List<Tutorial> apiTutorials) {
        this.api = apiTutorials;
    }

    public List<Tutorial> getMobileTutorials() {
        if (mobile != null) {
            mobile.stream().forEach(t -> t.setType(TutorialType.MOBILE));
        }
        return mobile;
    }

    public void setMobileTutorials(List<Tutorial> mobileTutorials) {
        this.mobile = mobileTutorials;
    }

    public List<Tutorial> getDesktopTutorials() {
        if (desktop != null) {
            desktop.stream().forEach(t -> t.setType(TutorialType.DESKTOP));
        }
        return desktop;
    }

    public void setDesktopTutorials(List<Tutorial> desktopTutorials) {
        this.desktop = desktopTutorials;
    }

    /**
     * Any type without its own list, such as GENERIC, gets an empty immutable list rather than
     * null. The four mapped types can still return null.
     */
    public List<Tutorial> getTutorialsByProjectType(ProjectType projectType) {
        switch (projectType) {
            case WEBUI:
                return getWebUITutorials();
            case MOBILE:
                return getMobileTutorials();
            case WEBSERVICE:
                return getApiTutorials();
            case DESKTOP:
                return getDesktopTutorials();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * For a type other than the four mapped ones, the given list is silently dropped.
     */
    public void setTutorialsByProjectType(List<Tutorial> tutorials, ProjectType projectType) {
        switch (projectType) {
            case WEBUI:
                setWebUITutorials(tutorials);
                break;
            case MOBILE:
                setMobileTutorials(tutorials);
                break;
            case WEBSERVICE:
                setApiTutorials(tutorials);
                break;
            case DESKTOP:
                setDesktopTutorials(tutorials);
                break;
            default:
                break;
        }
    }

    /**
     * True when no tutorial is unread, so an empty or unset list counts as completed.
     */
    public boolean isCompleted(ProjectType projectType) {
        List<Tutorial> tutorials = getTutorialsByProjectType(projectType);
        // For example, three tutorials with one unread give false. An empty list gives true, and
        // so does the empty list returned for unmapped types.
        return tutorials == null || !tutorials.stream().filter(t -> !t.isRead()).findAny().isPresent();
    }

    @SuppressWarnings("unchecked")
    public static TutorialCollection fromJson(String tutorialListJson) {
        // Blank or null input yields null without parsing, so every caller must null-check the
        // result.
        if (StringUtils.isNotBlank(tutorialListJson)) {
            return JsonUtil.fromJson(tutorialListJson, TutorialCollection.class);
        }
        return null;
    }

    /**
     * Returns null when the download or parse fails. Otherwise it returns the new collection with
     * stored read flags merged in; nothing is saved back here.
     */
    public static TutorialCollection syncWithRemote(String user) {
        TutorialCollection latestCollection = fetchTutorialCollection(user);
        if (latestCollection != null) {
            initializeTutorialReadStatuses(latestCollection);
        }
        return latestCollection;
    }

    private static TutorialCollection fetchTutorialCollection(String user) {
        try {
            String tutorialCollectionJson = HttpUtil.getStringContent(TutorialUrls.TUTORIAL_COLLECTION_URL);
            TutorialCollection collectionResult = TutorialCollection.fromJson(tutorialCollectionJson);
            if (collectionResult == null) {
                return null;
            }
            collectionResult.setUser(user);
            return collectionResult;
        } catch (SendRequestException | ParseException e) {
            LoggerSingleton.logError(e);
            return null;
        }
    }

    private static void initializeTutorialReadStatuses(TutorialCollection newCollection) {
        TutorialCollection storedCollection = TutorialPreferenceStore.getTutorialCollection(newCollection.getUser());
        // With no stored collection for this user, every tutorial keeps the read flag it arrived
        // with in the JSON.
        if (storedCollection == null) {
            return;
        }
        // Types without a list return an empty list here, so the inner loop runs zero times for
        // them.
        for (ProjectType projectType : ProjectType.values()) {
            List<Tutorial> tutorials = newCollection.getTutorialsByProjectType(projectType);
            List<Tutorial> storedTutorials = storedCollection.getTutorialsByProjectType(projectType);
            // A list unset on either side has nothing to carry over.
            if (tutorials == null || storedTutorials == null) {
                continue;
            }
            for (Tutorial tutorial : tutorials) {
                int idx = -1;
                // Matching relies on indexOf and thus on Tutorial's equals. A tutorial with no
                // stored match keeps its downloaded flag, while a match copies the stored flag
                // either way: a stored true gives true, and a stored false resets a downloaded
                // true to false.
                if ((idx = storedTutorials.indexOf(tutorial)) != -1) {
                    Tutorial storedTutorial = storedTutorials.get(idx);
                    if (storedTutorial != null && storedTutorial.isRead()) {
                        tutorial.setRead(true);
                    } else {
                        tutorial.setRead(false);
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Only the user takes part, so two collections for the same user hash and compare equal
        // whatever tutorials they hold.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TutorialCollection other = (TutorialCollection) obj;
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        return true;
    }


}
