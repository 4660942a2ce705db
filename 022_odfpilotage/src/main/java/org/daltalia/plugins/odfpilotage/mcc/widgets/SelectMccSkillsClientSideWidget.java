/*
 * Specializes the same-context program item select widget for MCC micro-skills and gives it a
 * fixed default search model id. When the check applies, it requires four widget parameters on top
 * of the parent's checks.
 */
package org.daltalia.plugins.odfpilotage.mcc.widgets;

import org.daltalia.cms.search.model.SearchModel;
import org.daltalia.odf.skill.ODFSkillsHelper;
import org.daltalia.odf.skill.SkillSearchUIModel;
import org.daltalia.odf.widgets.SelectProgramItemOfSameContextClientSideWidget;
import org.daltalia.runtime.model.ModelItem;

/**
 * Client side widget for MCC micro-skills list
 */
public class SelectMccSkillsClientSideWidget extends SelectProgramItemOfSameContextClientSideWidget
{
    private static final String __DEFAULT_SEARCH_MODEL_ID = "search-ui.mcc-microskills";

    @Override
    public void check(ModelItem widgetConfiguration) throws IllegalStateException
    {
        SearchModel searchModel = getSearchModel(widgetConfiguration);

        // The check is skipped only when the configured search model is a skill search model and
        // skills are disabled. Any other search model, or skills being enabled, leads to the
        // parent check plus the parameter checks. For example, a SkillSearchUIModel with skills
        // off passes with no validation at all.
        if (!(searchModel instanceof SkillSearchUIModel) || ODFSkillsHelper.isSkillsEnabled())
        {
            super.check(widgetConfiguration);

            // Skill specific parameters
            checkWidgetParameterPresence(widgetConfiguration, "isCommonField");

            checkWidgetParameterPresence(widgetConfiguration, "educationalPathField");
            checkWidgetParameterPresence(widgetConfiguration, "skillEducationalPathField");
            checkWidgetParameterPresence(widgetConfiguration, "skillAttachedCourseSearchField");
        }
    }

    @Override
    protected String getDefaultSearchModelId(ModelItem widget)
    {
        return __DEFAULT_SEARCH_MODEL_ID;
    }

}
