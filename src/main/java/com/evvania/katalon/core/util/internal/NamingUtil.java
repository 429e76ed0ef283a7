package com.evvania.katalon.core.util.internal;

import java.io.File;

public class NamingUtil {

    /**
     * The name itself when the folder holds no file of that name, else the name with the first free
     * number appended: "My Project", "My Project 1", "My Project 2", ... (compared without case).
     */
    public static String getUniqueFileName(String name, String folderPath) {
        File folder = new File(folderPath);
        String candidate = name;
        for (int index = 1; exists(folder, candidate); index++) {
            candidate = name + " " + index;
        }
        return candidate;
    }

    private static boolean exists(File folder, String fileName) {
        String[] names = folder.list();
        if (names == null) {
            return false;
        }
        for (String existing : names) {
            if (existing.equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }
}
