/*
 * Fluent builder for a Question. The constructor creates the Question with its defaults: one
 * column per answer, left alignment, radio buttons and no default value. Each setter method writes
 * straight into that Question.
 */
package com.evvania.katalon.util;

import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.util.collections.Pair;

import java.util.List;

public class QuestionBuilder {
    private Question question;

    public QuestionBuilder(String question, List<Pair<?, String>> answers) {
        this.question = new Question(question, answers);
    }

    public static QuestionBuilder create(String question, List<Pair<?, String>> answers) {
        return new QuestionBuilder(question, answers);
    }

    public QuestionBuilder numCols(int numCols) {
        question.setNumCols(numCols);
        return this;
    }

    public QuestionBuilder align(int align) {
        question.setAlign(align);
        return this;
    }

    public QuestionBuilder type(int buttonType) {
        question.setButtonType(buttonType);
        return this;
    }

    public QuestionBuilder defaultValue(Object defaultValue) {
        question.setDefaultValue(defaultValue);
        return this;
    }

    public QuestionBuilder onChange(ComponentEventUtil.OptionChangeHandler onChange) {
        question.setOnChange(onChange);
        return this;
    }

    /**
     * Returns the same instance every time, so calls made on the builder after build() still
     * change the Question already handed out.
     */
    public Question build() {
        return question;
    }
}
