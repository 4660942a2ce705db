package org.daltalia.plugins.survey.answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * The errors found in an answer to a survey, by field.
 */
public class SurveyErrors
{
    private final Map<String, List<I18nizableText>> _errors = new LinkedHashMap<>();

    /**
     * @return the errors, by field
     */
    public Map<String, List<I18nizableText>> getErrors()
    {
        return _errors;
    }

    /**
     * @param field a field, or "survey-access"
     * @param error the error
     */
    public void addError(String field, I18nizableText error)
    {
        _errors.computeIfAbsent(field, k -> new ArrayList<>()).add(error);
    }

    /**
     * @return true if there is an error
     */
    public boolean hasErrors()
    {
        return !_errors.isEmpty();
    }
}
