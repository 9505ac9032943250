package com.renvivel.perfectlib;

/**
 * A survey form.
 */
public interface SurveyForm {
}
