/*
 * Configures a reference-table select widget for MCC modalities with a fixed default search model
 * id. Its configuration check adds a required compatible-regimes criterion to the parent's checks.
 */
package org.daltalia.plugins.odfpilotage.mcc.widgets;

import org.daltalia.cms.content.referencetable.widgets.SelectReferenceTableClientSideWidget;
import org.daltalia.runtime.model.ModelItem;

/**
 * Client side widget for MCC modalities.
 */
public class MccModaliteClientSideWidget extends SelectReferenceTableClientSideWidget
{
    private static final String __DEFAULT_SEARCH_MODEL_ID = "search-ui.mcc-modalities";
    private static final String __COMPATIBLE_REGIMES_CRITERION_ID = "compatibleRegimes";

    @Override
    public void check(ModelItem widgetConfiguration) throws IllegalStateException
    {
        super.check(widgetConfiguration);
        // Runs after the parent check, so a configuration that fails the base rules throws before
        // this criterion is looked at.
        checkCriterion(widgetConfiguration, __COMPATIBLE_REGIMES_CRITERION_ID);
    }

    @Override
    protected String getDefaultSearchModelId(ModelItem widget)
    {
        return __DEFAULT_SEARCH_MODEL_ID;
    }

}
