package org.daltalia.plugins.odfpilotage.schedulable;

import java.util.Map;

import org.daltalia.plugins.odfpilotage.report.PilotageReport;
import org.quartz.JobDataMap;

/**
 * Schedulable for organizational unit {@link PilotageReport}
 * <p>
 * It allows setting organizational unit specific parameters.
 */
public class OrgUnitReportSchedulable extends AbstractReportSchedulable
{

    /** Key of the org unit code in the job data map */
    public static final String JOBDATAMAP_ORGUNIT_KEY = "orgunit";
    /** Key of the catalog code in the job data map */
    public static final String JOBDATAMAP_CATALOG_KEY = "catalog";
    /** Key of the language in the job data map */
    public static final String JOBDATAMAP_LANG_KEY = "lang";

    @Override
    public PilotageReport.PilotageReportTarget getTarget()
    {
        return PilotageReport.PilotageReportTarget.ORGUNIT;
    }

    @Override
    protected Map<String, String> getReportParameters(JobDataMap jobDataMap)
    {
        Map<String, String> reportParameters = super.getReportParameters(jobDataMap);
        // Adds the org unit, catalog and language to the output format set by the parent. A key
        // missing from the job data is stored as null.
        reportParameters.put("orgunit", jobDataMap.getString("parameterValues#" + JOBDATAMAP_ORGUNIT_KEY));
        reportParameters.put("catalog", jobDataMap.getString("parameterValues#" + JOBDATAMAP_CATALOG_KEY));
        reportParameters.put("lang", jobDataMap.getString("parameterValues#" + JOBDATAMAP_LANG_KEY));

        return reportParameters;
    }
}
