/*
 * Generates a definitive MCC report PDF through an internal pipeline for each container id given
 * to the job, and stores it with the job date in the container's mcc-validated-pdf repeater
 * through a forced workflow action. Each container is handled in its own try block, and the ids
 * that succeeded or failed are put on the job context, where the success and error mail bodies
 * read them back to list links to the containers. Containers that failed get their MCC validation
 * reverted, and the run then fails with a SchedulerException.
 */
package org.daltalia.plugins.odfpilotage.schedulable;

import com.opensymphony.workflow.WorkflowException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.content.ContentHelper;
import org.daltalia.cms.data.Binary;
import org.daltalia.cms.schedule.AbstractSendingMailSchedulable;
import org.daltalia.cms.workflow.ContentWorkflowHelper;
import org.daltalia.core.schedule.progression.ContainerProgressionTracker;
import org.daltalia.core.ui.mail.StandardMailBodyHelper;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.core.util.URIUtils;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.helper.MCCWorkflowHelper;
import org.daltalia.plugins.odfpilotage.rule.RulesManager;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.holder.group.ModifiableRepeater;
import org.daltalia.plugins.repository.data.holder.group.ModifiableRepeaterEntry;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;
import org.daltalia.plugins.workflow.component.CheckRightsCondition;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

/**
 * Generate and register the MCC validated PDF. 
 *
 */
public class MCCValidatedPDFSchedulable extends AbstractSendingMailSchedulable
{
    /** The ID of the schedulable */
    public static final String ID = MCCValidatedPDFSchedulable.class.getName();

    /**
     * Context keys written by _doExecute and read by the mail body methods, so those methods rely
     * on _doExecute having reached the point where the lists are stored.
     */
    private static String _CONTAINER_IDS_SUCCESS_KEY = "containerIdsInSuccess";
    private static String _CONTAINER_IDS_ERROR_KEY = "containerIdsInError";

    /** The source resolver */
    protected SourceResolver _sourceResolver;
    /** The content workflow helper */
    protected ContentWorkflowHelper _contentWorkflowHelper;
    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The MCC workflow helper */
    protected MCCWorkflowHelper _mccWorkflowHelper;
    /** The content helper */
    protected ContentHelper _contentHelper;
    /** The JSON utils */
    protected JSONUtils _jsonUtils;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _sourceResolver = (SourceResolver) smanager.lookup(SourceResolver.ROLE);
        _contentWorkflowHelper = (ContentWorkflowHelper) smanager.lookup(ContentWorkflowHelper.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _mccWorkflowHelper = (MCCWorkflowHelper) smanager.lookup(MCCWorkflowHelper.ROLE);
        _contentHelper = (ContentHelper) smanager.lookup(ContentHelper.ROLE);
        _jsonUtils = (JSONUtils) smanager.lookup(JSONUtils.ROLE);
    }

    /**
     * Containers are processed one by one in the order given; one failure does not stop the
     * others.
     */
    @Override
    public void _doExecute(JobExecutionContext context, ContainerProgressionTracker progressionTracker) throws Exception
    {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // Both values come from the job parameters under the parameterValues# prefix.
        List<String> containerIds = (List<String>) jobDataMap.get("parameterValues#containerIds");
        LocalDate date = (LocalDate) jobDataMap.get("parameterValues#date");

        List<String> containerIdsInSuccess = new ArrayList<>();
        List<String> containerIdsInError = new ArrayList<>();

        for (String containerId : containerIds)
        {
            Source pdfSource = null;

            try
            {
                // A resolved object that is not a Container fails the cast and is counted as an
                // error like any other exception.
                Container container = (Container) _resolver.resolveById(containerId);

                // Generate the PDF
                String encodeURI = _getPDFURI(container, date);
                pdfSource = _sourceResolver.resolveURI(encodeURI);
                // Reads the generated PDF from the resolved source into a binary.
                Binary binary = _getPDFAsBinary(pdfSource, container, date);
                
                // Register the PDF
                _registerPDF(container, binary, date);
                // An id is recorded as a success only after the PDF has been registered through
                // the workflow.
                containerIdsInSuccess.add(containerId);
            }
            catch (Exception e)
            {
                // The exception is logged and swallowed so the loop goes on; the failure surfaces
                // later as one SchedulerException.
                containerIdsInError.add(containerId);
                getLogger().error("An error occurred generating the MCC validated PDF for container with id '{}'", containerId, e);
            }
            finally
            {
                // Releasing in finally frees the source for every container, whether generation
                // succeeded or not.
                _sourceResolver.release(pdfSource);
            }
        }

        // Stored before any error handling, so the error mail can still list both groups when the
        // SchedulerException below is thrown.
        context.put(_CONTAINER_IDS_SUCCESS_KEY, containerIdsInSuccess);
        context.put(_CONTAINER_IDS_ERROR_KEY, containerIdsInError);

        // We want to revert the MCC status if generation of pdf has failed
        if (!containerIdsInError.isEmpty())
        {
            // Ids are resolved again, and anything that is not a Container is skipped before
            // invalidation.
            List<Container> containersInError = containerIdsInError.stream()
                    .map(id -> _resolver.resolveById(id))
                    .filter(Container.class::isInstance)
                    .map(Container.class::cast)
                    .toList();
            for (Container container : containersInError)
            {
                // Reverts the CFVU MCC validation of each container whose PDF could not be
                // produced.
                _mccWorkflowHelper.invalidateMCCForCVFU(container, null, false, null, false);
            }

            // Fail the schedulable
            throw new SchedulerException("Some containers have not been MCC validated for CFVU because an error occurred during the PDF generation. For more information, see logs above.");
        }
    }

    /**
     * Returns the PDF URI for a container at a given date
     * @param container the container
     * @param date he date of generation
     * @return the URI 
     */
    protected String _getPDFURI(Container container, LocalDate date)
    {
        // The report id, definitive flag and pdf output format are fixed; only the container id
        // varies between calls.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("programItem", container.getId());
        parameters.put("reportId", "org.daltalia.plugins.odfpilotage.report.MCCReport");
        parameters.put("isDefinitive", "true");
        parameters.put("outputFormat", "pdf");

        // When rules are enabled the container-rules pipeline produces the PDF, otherwise the
        // generic pilotage report pipeline does; both get the same encoded parameters.
        return RulesManager.isRulesEnabled() ? URIUtils.encodeURI("cocoon://_plugins/odf-pilotage/final/container-rules.pdf", parameters) 
                                             : URIUtils.encodeURI("cocoon://_plugins/odf-pilotage/pilotage/report.pdf", parameters);
    }
    
    /**
     * Generate and return the PDF as a {@link Binary}
     * @param pdfSource the PDF source
     * @param container the container
     * @param date the date of generation
     * @return the Binary / PDF
     * @throws IOException something went wrong
     */
    protected Binary _getPDFAsBinary(Source pdfSource, Container container, LocalDate date) throws IOException
    {
        // Metadata is set from the container and date, and the binary takes the stream opened from
        // the source; an I/O error propagates to _doExecute, which marks the container as failed.
        Binary binary = new Binary();

        try (InputStream is = pdfSource.getInputStream())
        {
            binary.setEncoding("UTF-8");
            binary.setMimeType("application/pdf");
            binary.setLastModificationDate(ZonedDateTime.now());
            binary.setFilename(_getPDFFileName(container, date));
            binary.setInputStream(is);
        }

        return binary;
    }

    /**
     * Builds 'MCC <title> <code> <date>.pdf' with the date in yyyy-MM-dd form, so the stored name
     * matches the date of the repeater entry.
     */
    private String _getPDFFileName(Container container, LocalDate date)
    {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String dateAsString = date.format(formatter);
        return "MCC " + container.getTitle() + " " + container.getCode() + " " + dateAsString + ".pdf";
    }

    /**
     * Edit the container and register the PDF 
     * @param container the container
     * @param binary the Binary / PDF to register
     * @param date the date of genetion
     * @throws WorkflowException Something went wrong
     */
    protected void _registerPDF(Container container, Binary binary, LocalDate date) throws WorkflowException
    {
        // Each call appends a new entry with the PDF and its date, so PDFs from earlier runs stay
        // in the repeater.
        ModifiableRepeater repeater = container.getRepeater("mcc-validated-pdf", true);
        ModifiableRepeaterEntry entry = repeater.addEntry();
        entry.setValue("pdf", binary);
        entry.setValue("date", date);
        
        // Edit the container
        Map<String, Object> paramsEdit = new HashMap<>();
        // The CheckRightsCondition.FORCE flag is set and an empty map is given as context
        // parameters; the MCC workflow action then applies the edit made above to the container.
        paramsEdit.put(CheckRightsCondition.FORCE, true);
        paramsEdit.put(AbstractWorkflowComponent.CONTEXT_PARAMETERS_KEY, new HashMap<>());        
        _contentWorkflowHelper.doAction(container, MCCWorkflowHelper.MCC_WORKFLOW_ACTION_ID, paramsEdit);
    }

    /**
     * Both mail bodies are built as HTML by StandardMailBodyHelper.
     */
    @Override
    protected boolean _isMailBodyInHTML(JobExecutionContext context) throws Exception
    {
        return true;
    }

    /**
     * Success and error mails share the same subject key.
     */
    @Override
    protected I18nizableText _getSuccessMailSubject(JobExecutionContext context) throws Exception
    {
        return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_SUBJECT");
    }

    /**
     * Lists the containers that succeeded as links; with none, the body only has its title.
     */
    @Override
    protected String _getSuccessMailBody(JobExecutionContext context, String language) throws Exception
    {
        StandardMailBodyHelper.MailBodyBuilder bodyBuilder = StandardMailBodyHelper.newHTMLBody()
                .withTitle(_getSuccessMailSubject(context));

        // The contextual parameters come as a JSON string in the job data and are turned into a
        // map to build the back-office URLs.
        String contextualParametersAsString = context.getJobDetail().getJobDataMap().getString("parameterValues#contextualParameters");
        Map<String, Object> contextualParameters = _jsonUtils.convertJsonToMap(contextualParametersAsString);

        List<String> containerIdsInSuccess = (List<String>) context.get(_CONTAINER_IDS_SUCCESS_KEY);
        if (!containerIdsInSuccess.isEmpty())
        {
            bodyBuilder.addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_MSG"));
            bodyBuilder.addMessage(_contentsToHtml(containerIdsInSuccess, contextualParameters));
        }

        bodyBuilder.withLanguage(language);
        return bodyBuilder.build();
    }

    @Override
    protected I18nizableText _getErrorMailSubject(JobExecutionContext context) throws Exception
    {
        return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_SUBJECT");
    }

    /**
     * Same as the success body, with the title from the success subject, plus a list of failed
     * containers and a message pointing to the logs.
     */
    @Override
    protected String _getErrorMailBody(JobExecutionContext context, String language, Throwable throwable) throws Exception
    {
        StandardMailBodyHelper.MailBodyBuilder bodyBuilder = StandardMailBodyHelper.newHTMLBody()
                .withTitle(_getSuccessMailSubject(context));

        String contextualParametersAsString = context.getJobDetail().getJobDataMap().getString("parameterValues#contextualParameters");
        Map<String, Object> contextualParameters = _jsonUtils.convertJsonToMap(contextualParametersAsString);

        List<String> containerIdsInSuccess = (List<String>) context.get(_CONTAINER_IDS_SUCCESS_KEY);
        if (!containerIdsInSuccess.isEmpty())
        {
            bodyBuilder.addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_MSG"));
            bodyBuilder.addMessage(_contentsToHtml(containerIdsInSuccess, contextualParameters));
        }

        // Only added when at least one container failed.
        List<String> containerIdsInError = (List<String>) context.get(_CONTAINER_IDS_ERROR_KEY);
        if (!containerIdsInError.isEmpty())
        {
            bodyBuilder.addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_ERROR_MSG"));
            bodyBuilder.addMessage(_contentsToHtml(containerIdsInError, contextualParameters));
            bodyBuilder.addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_VALIDATED_PDF_CONTAINER_CFVU_MAIL_ERROR_LOG_MSG"));           
        }

        bodyBuilder.withLanguage(language);
        return bodyBuilder.build();
    }

    /**
     * Produces an HTML list with one item per id, each linking the container title to its
     * back-office URL; the title is appended as it is.
     */
    private String _contentsToHtml(List<String> contentIds, Map<String, Object> contextualParameters)
    {
        StringBuilder htmlMessage = new StringBuilder("<ul>");
        for (String id : contentIds)
        {
            Container container = (Container) _resolver.resolveById(id);
            String href = _contentHelper.getContentBOUrl(container, contextualParameters);
            htmlMessage.append("<li>");
            htmlMessage.append("<a href=\"").append(href).append("\">").append(container.getTitle()).append("</a>");
            htmlMessage.append("</li>");
        }

        htmlMessage.append("</ul>");
        return htmlMessage.toString();
    }
}
