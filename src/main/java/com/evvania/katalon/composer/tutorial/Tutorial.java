package com.evvania.katalon.composer.tutorial;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * One tutorial of the content server's collection: a title, its markdown content, the path of its image under
 * {@link TutorialUrls#BASE_TUTORIAL_URL} and whether the user has read it. Tutorials are the same when their
 * titles are.
 */
public class Tutorial {

    private String title;

    private String content;

    private String image;

    private boolean read;

    private TutorialType type;

    private transient Image loadedImage;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The tutorial's image, downloaded on first use; null when it has none or it cannot be had.
     */
    public Image getImage() {
        if (loadedImage == null && image != null) {
            try (InputStream in = URI.create(TutorialUrls.BASE_TUTORIAL_URL + "/" + image).toURL().openStream()) {
                loadedImage = new Image(Display.getDefault(), in);
            } catch (IOException | IllegalArgumentException | SWTException e) {
                return null;
            }
        }
        return loadedImage;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public TutorialType getType() {
        return type;
    }

    public void setType(TutorialType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tutorial other && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }
}
