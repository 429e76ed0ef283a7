/*
 * Wraps one SWT widget made by a static factory, and lets chained calls style it, lay it out and
 * attach listeners to it. Some calls act on the widget at once. Others only record settings (font
 * size, bold, size hints, bottom margin, hidden, focus) that build() applies, so build() must come
 * last. A canvas button keeps a ButtonStyle in its widget data, and the builder methods, the paint
 * and mouse listeners and the size computation all share that one object. Layout calls edit the
 * widget's own GridLayout when it is a grid container, and otherwise its GridData in the parent's
 * grid. Either call does nothing when neither exists.
 */
package com.evvania.katalon.composer.components.util;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

import com.equo.chromium.swt.Browser;
import com.evvania.katalon.composer.components.controls.FileInput;
import com.evvania.katalon.composer.components.controls.SimpleComboBox;
import com.evvania.katalon.composer.components.controls.SimpleTextField;
import com.evvania.katalon.composer.components.controls.TextField;
import com.evvania.katalon.composer.resources.image.ImageManager;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.testops.core.services.ITestOpsController;
import com.evvania.katalon.webserver.handlers.KatalonActionRpcHandler;
import com.evvania.katalon.webserver.handlers.KatalonInfoRpcHandler;
import com.evvania.katalon.webserver.handlers.KatalonTrackingRpcHandler;
import com.evvania.katalon.webserver.handlers.StudioAssistFeedbackRpcHander;
import com.evvania.katalon.webserver.handlers.TestOpsProjectInfoRpcHandler;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;

/**
 * Fluent builders of the toolkit's themed widgets:
 * {@code ComponentBuilder.label(parent).text("Hi").bold().fillHorizontal().build()}.
 * <p>
 * Each factory creates the widget at once; the chained calls style it, lay it out in its parent's
 * grid and attach its events; {@link #build()} applies the font and sizes and returns the widget.
 * Widgets built inside a {@link StyleContext} scope take its background, colour and font.
 * <p>
 * Canvas buttons ({@link #canvas}, {@link #menuItem}, {@link #iconButton}) paint their text (kept
 * as the widget's "text" data, see {@link ComponentDataUtil#getText}) and image in the colours of
 * their button style; a click on them fires MouseUp.
 */
public class ComponentBuilder<T extends Widget> {

    /**
     * Key under which a canvas button's ButtonStyle lives in the widget's data.
     */
    private static final String BUTTON_STYLE_KEY = "ComponentBuilder.buttonStyle";

    /**
     * Stored on the group composite by onOptionChange and looked up by each radio on every
     * selection, so the handler may be set before or after the radios are built.
     */
    private static final String OPTION_CHANGE_KEY = "ComponentBuilder.optionChangeHandler";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /**
     * Medium and large button heights before zoom; autoSizeMD and autoSizeLG scale them with
     * ComponentUtil.applyZoom.
     */
    private static final int MD_HEIGHT = 32;

    private static final int LG_HEIGHT = 40;

    private final T component;

    /**
     * A value of -1 means no size was set, and build() only makes a new font when this is positive
     * or bold is set.
     */
    private int fontSize = -1;

    private boolean bold;

    /**
     * Taken from an active StyleContext at construction. build() uses it as the base for size and
     * bold, or applies it as it is.
     */
    private Font font;

    /**
     * SWT.DEFAULT means unset. For a canvas, build() then falls back to the computed button size.
     */
    private int widthHint = SWT.DEFAULT;

    private int heightHint = SWT.DEFAULT;

    /**
     * Bottom room for a widget without its own GridLayout. build() adds it to the height hint.
     */
    private int marginBottom;

    private boolean hidden;

    private boolean focus;

    /**
     * Shown on a Label at build time. For a canvas it is also copied into the ButtonStyle, where
     * the painter reads it.
     */
    private Image image;

    private Point imageSize;

    /**
     * How a canvas button paints itself.
     */
    private static class ButtonStyle {
        Color foreground;

        Color background;

        Color hoverBackground;

        Color border;

        Color disabledForeground;

        Color disabledBackground;

        boolean link;

        boolean menuItem;

        boolean submit;

        Image image;

        int imageAlignment = SWT.LEFT;

        Point imageSize;

        /**
         * Set and cleared by the MouseEnter and MouseExit listeners added in canvas(), and used
         * for the hover fill and the link underline.
         */
        boolean hovering;

        /**
         * Zero paints no border, unless the widget has keyboard focus or its data holds a border
         * width override.
         */
        int borderWidth;
    }

    /**
     * A control in a grid parent without layout data gets a fresh GridData, so the layout methods
     * have something to edit; otherwise getGridData returns null and they do nothing. StyleContext
     * is read only here, so its scope must be active when the factory is called, not when build()
     * runs.
     */
    private ComponentBuilder(T component) {
        this.component = component;
        if (component instanceof Control) {
            Control control = (Control) component;
            if (control.getParent() != null && control.getParent().getLayout() instanceof GridLayout
                    && control.getLayoutData() == null) {
                control.setLayoutData(new GridData());
            }
            if (StyleContext.isActive()) {
                if (StyleContext.getBackground() != null) {
                    control.setBackground(StyleContext.getBackground());
                }
                if (StyleContext.getColor() != null) {
                    control.setForeground(StyleContext.getColor());
                }
                font = StyleContext.getFont();
            }
        }
    }

    // ---------------------------------------------------------------- factories

    public static ComponentBuilder<Composite> gridContainer(Composite parent) {
        return gridContainer(parent, 1);
    }

    public static ComponentBuilder<Composite> gridContainer(Composite parent, int columns) {
        return gridContainer(parent, columns, false);
    }

    public static ComponentBuilder<Composite> gridContainer(Composite parent, int columns, boolean equalWidth) {
        // Margins start at zero so nested containers add no space; margin() and its variants set
        // them when wanted.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, equalWidth);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return new ComponentBuilder<>(composite);
    }

    public static ComponentBuilder<Composite> fillContainer(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout());
        // fill() only has an effect when the parent uses a GridLayout, because only then did the
        // constructor add GridData.
        return new ComponentBuilder<Composite>(composite).fill();
    }

    public static ComponentBuilder<Composite> menuContainer(Composite parent) {
        ComponentBuilder<Composite> builder = gridContainer(parent);
        ((GridLayout) builder.component.getLayout()).verticalSpacing = 0;
        return builder.fillHorizontal();
    }

    /**
     * A row of a {@link #menuContainer}: image and text, highlighted under the pointer.
     */
    public static ComponentBuilder<Canvas> menuItem(Composite parent) {
        ComponentBuilder<Canvas> builder = canvas(parent);
        ButtonStyle style = builder.getButtonStyle();
        // The menuItem flag makes painting use square corners and left-aligned content, and sizing
        // use a different padding.
        style.menuItem = true;
        style.hoverBackground = ColorUtil.themeColor("#F0F1F5", "#3C3F41");
        return builder.fillHorizontal();
    }

    public static ComponentBuilder<Label> label(Composite parent) {
        return label(parent, SWT.WRAP);
    }

    public static ComponentBuilder<Label> label(Composite parent, int style) {
        return new ComponentBuilder<>(new Label(parent, style));
    }

    public static ComponentBuilder<Label> separator(Composite parent) {
        return new ComponentBuilder<>(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL)).fillHorizontal();
    }

    public static ComponentBuilder<Link> link(Composite parent) {
        return link(parent, SWT.NONE);
    }

    public static ComponentBuilder<Link> link(Composite parent, int style) {
        Link link = new Link(parent, style);
        // For a link, event.text holds the anchor's href, or its text when there is none. Only
        // http and https targets are opened here; other anchors reach only listeners added with
        // onSelection.
        link.addListener(SWT.Selection, event -> {
            if (event.text != null && event.text.matches("^https?://.*")) {
                ComponentUtil.triggerLink(event.text);
            }
        });
        return new ComponentBuilder<>(link);
    }

    /**
     * A canvas button.
     */
    public static ComponentBuilder<Canvas> canvas(Composite parent) {
        // Double buffering avoids flicker on the frequent redraws that hover changes cause. The
        // listeners capture the one ButtonStyle that getButtonStyle stores on the widget, so
        // styling calls made later still reach them.
        Canvas canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
        ComponentBuilder<Canvas> builder = new ComponentBuilder<>(canvas);
        ButtonStyle style = builder.getButtonStyle();
        canvas.addPaintListener(event -> paintButton(canvas, style, event.gc));
        canvas.addListener(SWT.MouseEnter, event -> {
            style.hovering = true;
            canvas.redraw();
        });
        canvas.addListener(SWT.MouseExit, event -> {
            style.hovering = false;
            canvas.redraw();
        });
        canvas.addListener(SWT.MouseUp, event -> {
            // Checked when the click happens, so submitButton may be called before or after this
            // listener is added.
            if (style.submit) {
                ComponentEventUtil.submit(canvas, event);
            }
        });
        return builder;
    }

    /**
     * A canvas button showing only the image of the icons folder.
     */
    public static ComponentBuilder<Canvas> iconButton(Composite parent, String imageName) {
        ComponentBuilder<Canvas> builder = canvas(parent).cursorPointer();
        // With no text, computeButtonSize measures the font height as the text height, so the
        // button is at least one text line tall.
        builder.getButtonStyle().image = ImageManager.getImage(imageName);
        return builder;
    }

    public static ComponentBuilder<Button> checkBox(Composite parent) {
        return new ComponentBuilder<>(new Button(parent, SWT.CHECK));
    }

    /**
     * A radio button of an option group: choosing it makes its data the group's data and tells the
     * group's option change handler.
     */
    public static ComponentBuilder<Button> radio(Composite group) {
        Button radio = new Button(group, SWT.RADIO);
        // SWT fires Selection both on the radio that loses the choice and on the one that gains
        // it; the guard ignores the former. After a choice, the group's own data is the chosen
        // radio's data.
        radio.addListener(SWT.Selection, event -> {
            if (!radio.getSelection()) {
                return;
            }
            group.setData(radio.getData());
            Object handler = group.getData(OPTION_CHANGE_KEY);
            if (handler instanceof ComponentEventUtil.OptionChangeHandler) {
                ((ComponentEventUtil.OptionChangeHandler) handler).onChange(radio, radio.getData());
            }
        });
        return new ComponentBuilder<>(radio);
    }

    public static ComponentBuilder<TextField> textField(Composite parent) {
        return textField(parent, SWT.NONE);
    }

    /**
     * @param style SWT.LEFT (16384) for a masked field
     */
    public static ComponentBuilder<TextField> textField(Composite parent, int style) {
        return new ComponentBuilder<>(new TextField(parent, style));
    }

    public static ComponentBuilder<SimpleTextField> simpleTextField(Composite parent) {
        return simpleTextField(parent, SWT.NONE);
    }

    public static ComponentBuilder<SimpleTextField> simpleTextField(Composite parent, int style) {
        return new ComponentBuilder<>(new SimpleTextField(parent, style));
    }

    public static ComponentBuilder<SimpleComboBox> simpleComboBox(Composite parent, int style) {
        return new ComponentBuilder<>(new SimpleComboBox(parent, style));
    }

    public static ComponentBuilder<FileInput> fileInput(Composite parent) {
        return new ComponentBuilder<>(new FileInput(parent, SWT.NONE));
    }

    public static ComponentBuilder<Browser> browser(Composite parent) {
        return browser(parent, SWT.NONE);
    }

    public static ComponentBuilder<Browser> browser(Composite parent, int style) {
        return new ComponentBuilder<>(new Browser(parent, style));
    }

    // ---------------------------------------------------------------- content and data

    public ComponentBuilder<T> text(String text) {
        // Null becomes "". A Canvas has no text of its own, so the text goes into its widget data,
        // where the painter and the size computation read it. Widgets of any type not listed here
        // ignore the call.
        String value = StringUtils.defaultString(text);
        if (component instanceof Canvas) {
            component.setData(ComponentDataUtil.TEXT_KEY, value);
        } else if (component instanceof Label) {
            ((Label) component).setText(value);
        } else if (component instanceof Button) {
            ((Button) component).setText(value);
        } else if (component instanceof Link) {
            ((Link) component).setText(value);
        } else if (component instanceof Text) {
            ((Text) component).setText(value);
        } else if (component instanceof Combo) {
            ((Combo) component).setText(value);
        } else if (component instanceof FileInput) {
            ((FileInput) component).setText(value);
        }
        return this;
    }

    /**
     * A link whose whole text is one link.
     */
    public ComponentBuilder<T> linkButtonText(String text) {
        // Wraps the text in "<a>…</a>" unless it already contains "<a". For example "Learn more"
        // becomes "<a>Learn more</a>", whose selection text is not an http URL, so the built-in
        // handler of link() leaves it alone.
        if (component instanceof Link) {
            String link = StringUtils.defaultString(text);
            ((Link) component).setText(link.contains("<a") ? link : "<a>" + link + "</a>");
        } else {
            text(text);
        }
        return this;
    }

    public ComponentBuilder<T> placeholder(String placeholder) {
        // A Text shows the placeholder as its hint message; other controls get it as a tooltip.
        if (component instanceof Text) {
            ((Text) component).setMessage(placeholder);
        } else if (component instanceof Control) {
            ((Control) component).setToolTipText(placeholder);
        }
        return this;
    }

    public ComponentBuilder<T> options(String... options) {
        if (component instanceof Combo) {
            ((Combo) component).setItems(options);
        }
        return this;
    }

    /**
     * Selects the first option of a combo box, or checks a check box or radio button.
     */
    public ComponentBuilder<T> select() {
        // A combo box with no items is left unchanged.
        if (component instanceof Combo && ((Combo) component).getItemCount() > 0) {
            ((Combo) component).select(0);
        } else if (component instanceof Button) {
            ((Button) component).setSelection(true);
        }
        return this;
    }

    public ComponentBuilder<T> data(Object data) {
        component.setData(data);
        return this;
    }

    public ComponentBuilder<T> url(String url) {
        if (component instanceof org.eclipse.swt.browser.Browser) {
            ((org.eclipse.swt.browser.Browser) component).setUrl(url);
        }
        return this;
    }

    /**
     * Gives a browser the bridge that the program's pages call Java through, with the start page's functions
     * ({@code startPageView.*}: actions, information, tracking, StudioAssist feedback, TestOps project data).
     */
    public ComponentBuilder<T> defaultBrowserConfig() {
        // Needs a running workbench, because the session, discovery and project services are
        // fetched from its Eclipse context at this call. All five handlers register their
        // functions on one shared bridge.
        if (component instanceof Browser) {
            Browser browser = (Browser) component;
            IEclipseContext context = PlatformUI.getWorkbench().getService(IEclipseContext.class);
            BrowserFunctionBridge bridge = new BrowserFunctionBridge(browser);
            new KatalonActionRpcHandler().registerBrowserfunctions(bridge, browser);
            new KatalonInfoRpcHandler(context.get(ISessionController.class), context.get(IDiscoveryController.class))
                    .registerBrowserfunctions(bridge, browser);
            new KatalonTrackingRpcHandler().registerBrowserfunctions(bridge, browser);
            new StudioAssistFeedbackRpcHander().registerBrowserfunctions(bridge, browser);
            new TestOpsProjectInfoRpcHandler(context.get(ITestOpsController.class)).registerBrowserfunctions(bridge,
                    browser);
        }
        return this;
    }

    public ComponentBuilder<T> image(Image image) {
        this.image = image;
        if (component instanceof Canvas) {
            getButtonStyle().image = image;
        }
        return this;
    }

    /**
     * An image of the icons folder, placed at the alignment (SWT.LEFT, RIGHT, TOP) of the text.
     */
    public ComponentBuilder<T> image(String imageName, int alignment) {
        // Sets the image before the alignment, because image() stores it on the ButtonStyle that
        // the alignment is then added to.
        image(ImageManager.getImage(imageName));
        if (component instanceof Canvas) {
            getButtonStyle().imageAlignment = alignment;
        }
        return this;
    }

    public ComponentBuilder<T> imageSize(int width, int height) {
        this.imageSize = new Point(width, height);
        if (component instanceof Canvas) {
            getButtonStyle().imageSize = imageSize;
        }
        return this;
    }

    public ComponentBuilder<T> addTo(Set<Control> controls) {
        // Only controls are added; other widgets leave the set unchanged.
        if (component instanceof Control) {
            controls.add((Control) component);
        }
        return this;
    }

    // ---------------------------------------------------------------- events

    public ComponentBuilder<T> onClick(Listener listener) {
        ComponentEventUtil.onClick(component, listener);
        return this;
    }

    public ComponentBuilder<T> onSelection(Listener listener) {
        component.addListener(SWT.Selection, listener);
        return this;
    }

    public ComponentBuilder<T> onChange(Listener listener) {
        component.addListener(SWT.Modify, listener);
        return this;
    }

    public ComponentBuilder<T> onSubmit(Listener listener) {
        // Only a composite can act as a form; for other widgets the listener is dropped.
        if (component instanceof Composite) {
            ComponentEventUtil.onSubmit((Composite) component, listener);
        }
        return this;
    }

    /**
     * For an option group: the handler learns each newly chosen radio button and its data.
     */
    public ComponentBuilder<T> onOptionChange(ComponentEventUtil.OptionChangeHandler handler) {
        component.setData(OPTION_CHANGE_KEY, handler);
        return this;
    }

    /**
     * A click on this canvas button also submits the enclosing form (see
     * {@link ComponentEventUtil#onSubmit}).
     */
    public ComponentBuilder<T> submitButton() {
        getButtonStyle().submit = true;
        return this;
    }

    public ComponentBuilder<T> validateEmail(InputValidator validator) {
        // Trims the value before matching. The rule returns null for a valid value and the message
        // text otherwise.
        return validate(validator, value -> EMAIL.matcher(StringUtils.trimToEmpty(value)).matches() ? null
                : "Please enter a valid email address");
    }

    public ComponentBuilder<T> validatePassword(InputValidator validator) {
        return validate(validator, value -> StringUtils.isNotEmpty(value) ? null : "Please enter your password");
    }

    /**
     * Only Text widgets are registered. Each edit runs the validator over all of its fields, and
     * disposing the field removes it so the validator does not read a disposed widget.
     */
    private ComponentBuilder<T> validate(InputValidator validator,
            java.util.function.Function<String, String> rule) {
        if (component instanceof Text) {
            Text text = (Text) component;
            validator.addField(text, text::getText, rule);
            text.addListener(SWT.Modify, event -> validator.validate());
            text.addDisposeListener(event -> validator.removeField(text));
        }
        return this;
    }

    // ---------------------------------------------------------------- looks

    public ComponentBuilder<T> fontSize(int fontSize) {
        // Stored and applied in build(), together with bold.
        this.fontSize = fontSize;
        return this;
    }

    public ComponentBuilder<T> bold() {
        this.bold = true;
        return this;
    }

    public ComponentBuilder<T> color(Color color) {
        if (component instanceof Control) {
            ((Control) component).setForeground(color);
        }
        // The canvas painter prefers the ButtonStyle foreground over the control's foreground, so
        // the colour is stored in both places.
        if (component instanceof Canvas) {
            getButtonStyle().foreground = color;
        }
        return this;
    }

    public ComponentBuilder<T> background(Color color) {
        if (component instanceof Control) {
            ((Control) component).setBackground(color);
        }
        if (component instanceof Canvas) {
            getButtonStyle().background = color;
        }
        return this;
    }

    /**
     * A border around the widget, painted in the colour.
     */
    public ComponentBuilder<T> border(int width, Color color) {
        if (component instanceof Canvas) {
            ButtonStyle style = getButtonStyle();
            style.borderWidth = width;
            style.border = color;
        } else if (component instanceof Control) {
            Control control = (Control) component;
            // Insets the rectangle by half the line width so the whole stroke stays inside the
            // control. For example, width 2 on a 100×30 control draws at (1, 1) with size 98×28.
            control.addPaintListener(event -> {
                event.gc.setForeground(color);
                event.gc.setLineWidth(width);
                Point size = control.getSize();
                event.gc.drawRectangle(width / 2, width / 2, size.x - width, size.y - width);
            });
        }
        return this;
    }

    public ComponentBuilder<T> cursorPointer() {
        if (component instanceof Control) {
            ((Control) component).setCursor(component.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        }
        return this;
    }

    public ComponentBuilder<T> textCenter() {
        if (component instanceof Label) {
            ((Label) component).setAlignment(SWT.CENTER);
        }
        return this;
    }

    public ComponentBuilder<T> disable() {
        if (component instanceof Control) {
            ((Control) component).setEnabled(false);
        }
        return this;
    }

    public ComponentBuilder<T> hide() {
        // Applied at the end of build(), after sizing, through ComponentUtil.hide.
        this.hidden = true;
        return this;
    }

    public ComponentBuilder<T> forceFocus() {
        this.focus = true;
        return this;
    }

    public ComponentBuilder<T> primaryButton() {
        // Unlike primaryButton2 and primaryButton3, this leaves the cursor unchanged.
        return buttonColors(ColorUtil.getTextWhiteColor(), ColorUtil.PRIMARY_COLOR, ColorUtil.getColor("#1238C4"));
    }

    public ComponentBuilder<T> primaryButton2() {
        return buttonColors(ColorUtil.getTextWhiteColor(), ColorUtil.getColor("#1D3FDB"), ColorUtil.getColor("#1838C8"))
                .cursorPointer();
    }

    public ComponentBuilder<T> primaryButton3() {
        return buttonColors(ColorUtil.getTextWhiteColor(), ColorUtil.getColor("#2236E5"), ColorUtil.getColor("#2133D1"))
                .cursorPointer();
    }

    public ComponentBuilder<T> applyPrimaryButtonStyle3WithCustomDisableColors(Color foreground, Color background,
            Color hoverBackground) {
        return buttonColors(foreground, background, hoverBackground).cursorPointer();
    }

    public ComponentBuilder<T> secondaryButton() {
        // The theme is resolved here, once, so a theme change after building does not recolour the
        // button.
        buttonColors(ColorUtil.themeColor(ColorUtil.getTextBlackColor(), ColorUtil.getTextWhiteColor()),
                ColorUtil.themeColor(ColorUtil.getWhiteBackgroundColor(), ColorUtil.getBlackBackgroundColor()),
                ColorUtil.themeColor("#F0F1F5", "#3C3F41"));
        if (component instanceof Canvas) {
            getButtonStyle().border = ColorUtil.getColor("#D5D8DD");
            getButtonStyle().borderWidth = 1;
        }
        return cursorPointer();
    }

    public ComponentBuilder<T> applySecondaryButtonStyleWithCustomDisabledColor(Color disabledForeground,
            Color disabledBackground) {
        // Applies the secondary style first, so the disabled colours set next are not overwritten.
        secondaryButton();
        if (component instanceof Canvas) {
            getButtonStyle().disabledForeground = disabledForeground;
            getButtonStyle().disabledBackground = disabledBackground;
        }
        return this;
    }

    public ComponentBuilder<T> grayButton() {
        return buttonColors(ColorUtil.getTextBlackColor(), ColorUtil.getColor("#EEEEF1"), ColorUtil.getColor("#E0E0E5"))
                .cursorPointer();
    }

    public ComponentBuilder<T> linkButton() {
        if (component instanceof Canvas) {
            // The link flag stops the painter from filling a background and makes it underline the
            // text on hover.
            getButtonStyle().link = true;
            getButtonStyle().foreground = ColorUtil.PRIMARY_COLOR;
        } else {
            color(ColorUtil.PRIMARY_COLOR);
        }
        return cursorPointer();
    }

    public ComponentBuilder<T> linkButtonWithCustomDisabledColor(Color disabledColor) {
        linkButton();
        if (component instanceof Canvas) {
            getButtonStyle().disabledForeground = disabledColor;
        } else if (component instanceof Control) {
            Control control = (Control) component;
            // These controls are not recoloured on disable, so every paint picks the primary or
            // the disabled colour from isEnabled(). The colour is set only when it differs, which
            // keeps each paint from setting it again.
            control.addListener(SWT.Paint, event -> {
                Color wanted = control.isEnabled() ? ColorUtil.PRIMARY_COLOR : disabledColor;
                if (!wanted.equals(control.getForeground())) {
                    control.setForeground(wanted);
                }
            });
        }
        return this;
    }

    private ComponentBuilder<T> buttonColors(Color foreground, Color background, Color hoverBackground) {
        // A canvas paints from the ButtonStyle. Other controls get the colours directly, plus
        // enter and exit listeners that swap in the hover background.
        if (component instanceof Canvas) {
            ButtonStyle style = getButtonStyle();
            style.foreground = foreground;
            style.background = background;
            style.hoverBackground = hoverBackground;
        } else if (component instanceof Control) {
            Control control = (Control) component;
            control.setForeground(foreground);
            control.setBackground(background);
            control.addListener(SWT.MouseEnter, event -> control.setBackground(hoverBackground));
            control.addListener(SWT.MouseExit, event -> control.setBackground(background));
        }
        return this;
    }

    // ---------------------------------------------------------------- layout

    public ComponentBuilder<T> fill() {
        // Does nothing when the widget has no GridData, that is, when its parent does not use a
        // GridLayout.
        GridData data = getGridData();
        if (data != null) {
            data.horizontalAlignment = SWT.FILL;
            data.verticalAlignment = SWT.FILL;
            data.grabExcessHorizontalSpace = true;
            data.grabExcessVerticalSpace = true;
        }
        return this;
    }

    public ComponentBuilder<T> fillHorizontal() {
        GridData data = getGridData();
        if (data != null) {
            data.horizontalAlignment = SWT.FILL;
            data.grabExcessHorizontalSpace = true;
        }
        return this;
    }

    public ComponentBuilder<T> center() {
        return align(SWT.CENTER);
    }

    public ComponentBuilder<T> left() {
        return align(SWT.LEFT);
    }

    public ComponentBuilder<T> right() {
        return align(SWT.RIGHT);
    }

    private ComponentBuilder<T> align(int alignment) {
        GridData data = getGridData();
        if (data != null) {
            data.horizontalAlignment = alignment;
        }
        // Separator labels are skipped; only the text of a plain label is aligned.
        if (component instanceof Label && (component.getStyle() & SWT.SEPARATOR) == 0) {
            ((Label) component).setAlignment(alignment);
        }
        return this;
    }

    public ComponentBuilder<T> colSpan(int span) {
        GridData data = getGridData();
        if (data != null) {
            data.horizontalSpan = span;
        }
        return this;
    }

    public ComponentBuilder<T> groupIndent() {
        // An indent of 20 before zoom, placed as the left margin or as the left indent in the
        // parent's grid.
        return marginLeft(ComponentUtil.applyZoom(20));
    }

    public ComponentBuilder<T> width(int width) {
        this.widthHint = width;
        return this;
    }

    public ComponentBuilder<T> height(int height) {
        this.heightHint = height;
        return this;
    }

    public ComponentBuilder<T> size(int width, int height) {
        return width(width).height(height);
    }

    /**
     * At least the size, and larger when the content needs it.
     */
    public ComponentBuilder<T> autoSize(int width, int height) {
        // Sets only minimums, so a canvas button's computed size or the grid can still make the
        // widget larger.
        minWidth(width);
        return minHeight(height);
    }

    public ComponentBuilder<T> autoSizeMD(int minWidth) {
        // Combines a zoomed minimum width with a fixed, zoomed medium height.
        return minWidth(ComponentUtil.applyZoom(minWidth)).height(ComponentUtil.applyZoom(MD_HEIGHT));
    }

    public ComponentBuilder<T> autoSizeLG(int minWidth) {
        return minWidth(ComponentUtil.applyZoom(minWidth)).height(ComponentUtil.applyZoom(LG_HEIGHT));
    }

    public ComponentBuilder<T> autoHeight(int height) {
        return height(ComponentUtil.applyZoom(height));
    }

    public ComponentBuilder<T> minWidth(int width) {
        GridData data = getGridData();
        if (data != null) {
            data.minimumWidth = width;
        }
        return this;
    }

    public ComponentBuilder<T> minHeight(int height) {
        GridData data = getGridData();
        if (data != null) {
            data.minimumHeight = height;
        }
        return this;
    }

    /**
     * Space around a container's content (or before another widget).
     */
    public ComponentBuilder<T> margin(int margin) {
        return margin(margin, margin);
    }

    public ComponentBuilder<T> margin(int vertical, int horizontal) {
        return margin(vertical, horizontal, vertical);
    }

    /**
     * A grid container gets its layout margins set. Any other widget gets top as its vertical
     * indent, horizontal as its left indent only, and bottom as extra height added in build(). For
     * example, margin(8) on a label indents it 8 from the top and the left and makes it 8 taller.
     */
    public ComponentBuilder<T> margin(int top, int horizontal, int bottom) {
        marginTop(top);
        marginBottom(bottom);
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.marginLeft = horizontal;
            layout.marginRight = horizontal;
        } else {
            marginLeft(horizontal);
        }
        return this;
    }

    public ComponentBuilder<T> marginVertical(int margin) {
        return marginTop(margin).marginBottom(margin);
    }

    /**
     * Writes the container's top margin, or else the widget's vertical indent in its parent's
     * grid.
     */
    public ComponentBuilder<T> marginTop(int margin) {
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.marginTop = margin;
        } else if (getGridData() != null) {
            getGridData().verticalIndent = margin;
        }
        return this;
    }

    public ComponentBuilder<T> marginBottom(int margin) {
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.marginBottom = margin;
        } else {
            // Kept until build(), which turns it into extra height.
            marginBottom = margin;
        }
        return this;
    }

    public ComponentBuilder<T> marginLeft(int margin) {
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.marginLeft = margin;
        } else if (getGridData() != null) {
            getGridData().horizontalIndent = margin;
        }
        return this;
    }

    public ComponentBuilder<T> gridSpacing(int spacing) {
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.horizontalSpacing = spacing;
            layout.verticalSpacing = spacing;
        }
        return this;
    }

    public ComponentBuilder<T> gridVerticalSpacing(int spacing) {
        GridLayout layout = getGridLayout();
        if (layout != null) {
            layout.verticalSpacing = spacing;
        }
        return this;
    }

    // ---------------------------------------------------------------- build

    /**
     * Applies the font, image and sizes and returns the widget.
     */
    public T build() {
        if (!(component instanceof Control)) {
            return component;
        }
        Control control = (Control) component;
        // A derived font is new and must be freed, so it is disposed together with the control.
        // Its base is the StyleContext font if there was one, otherwise the control's current
        // font.
        if (fontSize > 0 || bold) {
            FontDescriptor descriptor = FontDescriptor.createFrom(font != null ? font : control.getFont());
            if (fontSize > 0) {
                descriptor = descriptor.setHeight(fontSize);
            }
            if (bold) {
                descriptor = descriptor.setStyle(SWT.BOLD);
            }
            Font built = descriptor.createFont(control.getDisplay());
            control.setFont(built);
            control.addDisposeListener(event -> built.dispose());
        } else if (font != null) {
            control.setFont(font);
        }
        // Only labels show the image here. A canvas draws its image from the ButtonStyle.
        if (image != null && control instanceof Label) {
            ((Label) control).setImage(imageSize != null ? scale(control, image, imageSize) : image);
        }
        // The font is set before this point, so a canvas is measured with the font it will
        // actually paint with.
        GridData data = getGridData();
        if (data != null) {
            Point preferred = control instanceof Canvas ? computeButtonSize((Canvas) control) : null;
            if (widthHint != SWT.DEFAULT) {
                data.widthHint = widthHint;
            } else if (preferred != null) {
                // An explicit width wins. Otherwise the computed width is used, but not below the
                // minimum; for example, a computed 92 with a minimum of 120 gives 120.
                data.widthHint = Math.max(preferred.x, data.minimumWidth);
            }
            if (heightHint != SWT.DEFAULT) {
                data.heightHint = heightHint;
            } else if (preferred != null) {
                data.heightHint = Math.max(preferred.y, data.minimumHeight);
            }
            if (marginBottom > 0) {
                // the bottom margin of a widget without its own layout is room below its content
                data.heightHint = (data.heightHint != SWT.DEFAULT ? data.heightHint
                        : control.computeSize(data.widthHint, SWT.DEFAULT).y) + marginBottom;
                // Top alignment keeps the content at the top, so the added room falls below it.
                data.verticalAlignment = SWT.TOP;
            }
        }
        if (hidden) {
            ComponentUtil.hide(control);
        }
        if (focus) {
            // Focus is requested last, after the font, size and visibility are in place.
            control.setFocus();
        }
        return component;
    }

    private static Image scale(Control control, Image image, Point size) {
        // Builds a new image at the given size and leaves the source image as it is. The new image
        // is disposed with the control.
        Image scaled = new Image(control.getDisplay(), image.getImageData().scaledTo(size.x, size.y));
        control.addDisposeListener(event -> scaled.dispose());
        return scaled;
    }

    private GridData getGridData() {
        if (component instanceof Control && ((Control) component).getLayoutData() instanceof GridData) {
            return (GridData) ((Control) component).getLayoutData();
        }
        return null;
    }

    private GridLayout getGridLayout() {
        // Canvas is a Composite but is excluded, so margins on a canvas button go to its GridData
        // in the parent instead of to a layout.
        if (component instanceof Composite && !(component instanceof Canvas)
                && ((Composite) component).getLayout() instanceof GridLayout) {
            return (GridLayout) ((Composite) component).getLayout();
        }
        return null;
    }

    private ButtonStyle getButtonStyle() {
        // Creates the style on first use and stores it on the widget, so every builder call and
        // every listener on that widget shares one instance.
        ButtonStyle style = (ButtonStyle) component.getData(BUTTON_STYLE_KEY);
        if (style == null) {
            style = new ButtonStyle();
            component.setData(BUTTON_STYLE_KEY, style);
        }
        return style;
    }

    // ---------------------------------------------------------------- canvas buttons

    private static Point computeButtonSize(Canvas canvas) {
        ButtonStyle style = (ButtonStyle) canvas.getData(BUTTON_STYLE_KEY);
        // A GC created on the canvas measures with the canvas font; the finally block frees it
        // even if measuring throws.
        GC gc = new GC(canvas);
        try {
            String text = ComponentDataUtil.getText(canvas);
            Point extent = StringUtils.isEmpty(text) ? new Point(0, gc.getFontMetrics().getHeight()) : gc.textExtent(text);
            Point imageExtent = getImageExtent(style);
            int padding = ComponentUtil.applyZoom(style.menuItem ? 12 : 16);
            // Adds half the padding between image and text when both are present, plus padding on
            // each side. For example, if applyZoom left values unchanged, a 60×15 text with no
            // image gives 60 + 32 = 92 wide and 15 + 12 = 27 high.
            int width = extent.x + imageExtent.x + (imageExtent.x > 0 && extent.x > 0 ? padding / 2 : 0) + 2 * padding;
            int height = Math.max(extent.y, imageExtent.y) + ComponentUtil.applyZoom(style.menuItem ? 16 : 12);
            return new Point(width, height);
        } finally {
            gc.dispose();
        }
    }

    private static Point getImageExtent(ButtonStyle style) {
        // A missing or disposed image counts as zero size, so the button is sized and painted as
        // text only.
        if (style.image == null || style.image.isDisposed()) {
            return new Point(0, 0);
        }
        if (style.imageSize != null) {
            return style.imageSize;
        }
        Rectangle bounds = style.image.getBounds();
        return new Point(bounds.width, bounds.height);
    }

    /**
     * The background is chosen in this order: disabled colour for non-link buttons, then hover
     * colour, then base colour. Link buttons never fill a background.
     */
    private static void paintButton(Canvas canvas, ButtonStyle style, GC gc) {
        StyleUtil.setupGC(gc);
        Rectangle area = canvas.getClientArea();
        boolean enabled = canvas.isEnabled();
        Color background = style.background;
        if (style.hovering && enabled && style.hoverBackground != null) {
            background = style.hoverBackground;
        }
        if (!enabled && !style.link) {
            background = style.disabledBackground != null ? style.disabledBackground : ColorUtil.getColor("#D5D8DD");
        }
        // Menu items get square corners; other buttons get a rounded corner of 6 before zoom.
        int arc = style.menuItem ? 0 : ComponentUtil.applyZoom(6);
        if (background != null && !style.link) {
            gc.setBackground(background);
            gc.fillRoundRectangle(0, 0, area.width, area.height, arc, arc);
        }
        int borderWidth = style.borderWidth;
        // A border width in the widget's data overrides the style's width.
        Object customBorder = canvas.getData(ComponentUtil.BORDER_WIDTH_KEY);
        if (customBorder instanceof Integer) {
            borderWidth = (Integer) customBorder;
        }
        Color border = style.border;
        // While the widget has keyboard focus, its border uses the focus colour from its data or
        // the primary colour, and is at least 1 wide.
        if (Boolean.TRUE.equals(canvas.getData(AccessibilityUtil.FOCUSED_KEY))) {
            Object focusColor = canvas.getData(ComponentUtil.FOCUS_BORDER_COLOR_KEY);
            border = focusColor instanceof Color ? (Color) focusColor : ColorUtil.PRIMARY_COLOR;
            borderWidth = Math.max(borderWidth, 1);
        }
        if (border != null && borderWidth > 0) {
            gc.setForeground(border);
            gc.setLineWidth(borderWidth);
            // Inset by half the border width so the stroke stays inside the client area, as in
            // border().
            gc.drawRoundRectangle(borderWidth / 2, borderWidth / 2, area.width - borderWidth,
                    area.height - borderWidth, arc, arc);
        }

        // Falls back to the canvas foreground, and to a fixed grey when the button is disabled and
        // no disabled colour is set.
        Color foreground = style.foreground != null ? style.foreground : canvas.getForeground();
        if (!enabled) {
            foreground = style.disabledForeground != null ? style.disabledForeground : ColorUtil.getColor("#808080");
        }
        gc.setForeground(foreground);
        String text = StringUtils.defaultString(ComponentDataUtil.getText(canvas));
        Point extent = gc.textExtent(text);
        Point imageExtent = getImageExtent(style);
        int gap = imageExtent.x > 0 && extent.x > 0 ? ComponentUtil.applyZoom(8) : 0;
        int contentWidth = extent.x + imageExtent.x + gap;
        // Menu items start 12 (before zoom) from the left; other buttons centre the image, gap and
        // text together. For example, an area 120 wide with a 60-wide text, a 16-wide image and a
        // gap of 8 gives a content width of 84 and x = 18, so the image is drawn at 18 and the
        // text at 42.
        int x = style.menuItem ? ComponentUtil.applyZoom(12) : (area.width - contentWidth) / 2;
        if (imageExtent.x > 0) {
            Rectangle imageBounds = style.image.getBounds();
            // TOP puts the image at the top edge; other alignments centre it vertically.
            int imageY = style.imageAlignment == SWT.TOP ? 0 : (area.height - imageExtent.y) / 2;
            // With RIGHT the image follows the text, at x + text width + gap, and the text keeps
            // x; otherwise the text is moved past the image.
            int imageX = style.imageAlignment == SWT.RIGHT ? x + extent.x + gap : x;
            gc.drawImage(style.image, 0, 0, imageBounds.width, imageBounds.height, imageX, imageY, imageExtent.x,
                    imageExtent.y);
            if (style.imageAlignment != SWT.RIGHT) {
                x += imageExtent.x + gap;
            }
        }
        int y = (area.height - extent.y) / 2;
        gc.drawText(text, x, y, true);
        // The underline sits directly under the text's extent, and only on a hovered, enabled link
        // button.
        if (style.link && style.hovering && enabled) {
            gc.drawLine(x, y + extent.y, x + extent.x, y + extent.y);
        }
    }
}
