package com.evvania.katalon.composer.components.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Validates a form's fields together: each field has a rule that gives an error message or null,
 * and on each change the form's listener learns whether all fields are valid, with the errors.
 */
public class InputValidator {

    private final Map<Object, Field> fields = new LinkedHashMap<>();

    private BiConsumer<Boolean, List<String>> onValidation;

    private static class Field {
        final Supplier<String> value;

        final Function<String, String> rule;

        Field(Supplier<String> value, Function<String, String> rule) {
            this.value = value;
            this.rule = rule;
        }
    }

    public void onValidation(BiConsumer<Boolean, List<String>> onValidation) {
        this.onValidation = onValidation;
    }

    /**
     * Adds a field: its current value and a rule giving an error message, or null when valid.
     */
    public void addField(Object key, Supplier<String> value, Function<String, String> rule) {
        fields.put(key, new Field(value, rule));
    }

    public void removeField(Object key) {
        fields.remove(key);
        validate();
    }

    public List<String> getErrors() {
        List<String> errors = new ArrayList<>();
        for (Field field : fields.values()) {
            String error = field.rule.apply(field.value.get());
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    public boolean isValidated() {
        return getErrors().isEmpty();
    }

    /**
     * Checks every field and tells the listener.
     */
    public void validate() {
        List<String> errors = getErrors();
        if (onValidation != null) {
            onValidation.accept(errors.isEmpty(), errors);
        }
    }
}
