package com.evvania.katalon.composer.resources.image;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The images under {@value #ICONS_FOLDER} of this class's bundle, loaded once and kept for the
 * display's life.
 */
public class ImageManager {

    public static final String ICONS_FOLDER = "icons/";

    private static ImageRegistry registry;

    private ImageManager() {
    }

    /**
     * The image at the path under the icons folder, or null when the bundle has none there.
     */
    public static synchronized Image getImage(String path) {
        if (registry == null) {
            registry = new ImageRegistry(Display.getDefault());
        }
        Image image = registry.get(path);
        if (image == null) {
            URL url = getURL(path);
            if (url == null) {
                return null;
            }
            registry.put(path, ImageDescriptor.createFromURL(url));
            image = registry.get(path);
        }
        return image;
    }

    private static URL getURL(String path) {
        Bundle bundle = FrameworkUtil.getBundle(ImageManager.class);
        if (bundle != null) {
            return FileLocator.find(bundle, new Path(ICONS_FOLDER + path), null);
        }
        return ImageManager.class.getClassLoader().getResource(ICONS_FOLDER + path);
    }
}
