/*
 * Keeps every user's tutorial collection as one JSON list under a single key of the TutorialPart
 * preference store. Reads parse the whole list, and saves rewrite it, replacing the matching entry
 * or appending a new one, then flush the store.
 */
package com.evvania.katalon.composer.preferences;

import com.google.gson.reflect.TypeToken;
import com.evvania.katalon.composer.tutorial.TutorialCollection;
import com.evvania.katalon.composer.tutorial.TutorialPart;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TutorialPreferenceStore {

	private static final String TUTORIALS_STORED_KEY = "tutorialLists";

	/**
	 * Returns null when nothing has been saved yet or no stored collection belongs to this user.
	 */
	public static TutorialCollection getTutorialCollection(String user) {
		List<TutorialCollection> tutorialCollections = getTutorialCollectionsOfAllUsers();
		
		return tutorialCollections.stream().filter(l -> l.getUser().equals(user)).findFirst().orElse(null);
	}

	/**
	 * A collection with a blank user is dropped without saving. indexOf relies on
	 * TutorialCollection's equals, so a matching entry is replaced in place instead of being added
	 * twice.
	 */
	public static void saveTutorialCollection(TutorialCollection tutorialCollection) throws IOException {
		String user = tutorialCollection.getUser();
		if (StringUtils.isBlank(user)) { 
			return;
		}
		
		List<TutorialCollection> collectionList = getTutorialCollectionsOfAllUsers();
		int idx = collectionList.indexOf(tutorialCollection);
		if (idx != -1) {
			collectionList.set(idx, tutorialCollection);
		} else {
			collectionList.add(tutorialCollection);
		}
		
		getPreferenceStore().setValue(TUTORIALS_STORED_KEY,
				StringUtils.defaultIfBlank(JsonUtil.toJson(collectionList), ""));
		
		getPreferenceStore().save();
	}

	private static List<TutorialCollection> getTutorialCollectionsOfAllUsers() {
		String collectionListJson = getPreferenceStore().getString(TUTORIALS_STORED_KEY);
		// A blank stored value means nothing has been saved; the parsed list is copied into a new
		// ArrayList so save can set or add entries in it.
		if (StringUtils.isNotBlank(collectionListJson)) {
			return new ArrayList<>(JsonUtil.fromJson(collectionListJson,
					new TypeToken<List<TutorialCollection>>() {}.getType()));
		}
		return new ArrayList<>();
	}

	private static ScopedPreferenceStore getPreferenceStore() {
		return PreferenceStoreManager.getPreferenceStore(TutorialPart.class);
	}
}
