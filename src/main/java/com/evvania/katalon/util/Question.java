package com.evvania.katalon.util;

import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.util.collections.Pair;

import java.util.List;

import org.eclipse.swt.SWT;

/**
 * Describes a question with selectable answers. Each answer pairs a value of any type with a
 * String.
 */
public class Question {
    private String question; // The text of the question to display

    private List<Pair<?, String>> answers; // The answers to the question

    private int numCols; // The number of columns to display the answers in - will be rather ugly if the number of answers doesn't divide this!

    private int align; // How to align the text of the answers - SWT.RIGHT, SWT.LEFT or SWT.CENTER

    private int buttonType; // Are we using check boxes or radio buttons?

    private Object defaultValue;

    private ComponentEventUtil.OptionChangeHandler onChange;

    public Question(String question, List<Pair<?, String>> answers) {
        this.question = question;
        // The list is kept by reference, and a null list fails at the size call below.
        this.answers = answers;
        // By default all answers share one row, one column per answer; for example, three answers
        // give three columns. Replacing the answers later does not update numCols.
        this.numCols = answers.size();
        this.align = SWT.LEFT;
        this.defaultValue = null;
        // Other defaults: left alignment, radio buttons, no default value and no change handler.
        this.buttonType = SWT.RADIO;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<Pair<?, String>> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Pair<?, String>> answers) {
        this.answers = answers;
    }

    public int getNumCols() {
        return numCols;
    }

    public void setNumCols(int numCols) {
        this.numCols = numCols;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getButtonType() {
        return buttonType;
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ComponentEventUtil.OptionChangeHandler getOnChange() {
        return onChange;
    }

    public void setOnChange(ComponentEventUtil.OptionChangeHandler onChange) {
        this.onChange = onChange;
    }
}
