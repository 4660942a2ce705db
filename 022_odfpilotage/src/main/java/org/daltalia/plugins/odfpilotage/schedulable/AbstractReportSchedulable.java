/*
 * Runs a pilotage report as a scheduled job: execute looks up the report extension chosen in the
 * job parameters, puts it, the subclass target and the report parameters on the current request,
 * then resolves an internal pipeline URI that produces a zip. The zip is written into the pilotage
 * folder, and whatever the outcome, _sendMail tries to mail the current user a status message,
 * with the zip attached when it exists. Subclasses choose the target and may add report
 * parameters, as OrgUnitReportSchedulable does.
 */
package org.daltalia.plugins.odfpilotage.schedulable;

import jakarta.mail.MessagingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.daltalia.core.right.RightManager;
import org.daltalia.core.schedule.progression.ContainerProgressionTracker;
import org.daltalia.core.ui.mail.StandardMailBodyHelper;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.HttpUtils;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.mail.SendMailHelper;
import org.daltalia.odf.schedulable.ODFSchedulableHelper;
import org.daltalia.plugins.core.impl.schedule.AbstractStaticSchedulable;
import org.daltalia.plugins.odfpilotage.helper.ReportHelper;
import org.daltalia.plugins.odfpilotage.report.PilotageReport;
import org.daltalia.plugins.odfpilotage.report.ReportExtensionPoint;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.ElementDefinition;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * An abstract schedulable for {@link PilotageReport}
 */
public abstract class AbstractReportSchedulable extends AbstractStaticSchedulable implements Initializable
{
    /**
     * Key of the extension id attribute in the job data map
     */
    public static final String JOBDATAMAP_EXTENSION_ID_KEY = "extensionId";
    /**
     * Key of the output format attribute in the job data map
     */
    public static final String JOBDATAMAP_OUTPUT_FORMAT_KEY = "outputFormat";

    /** The source resolver */
    protected SourceResolver _sourceResolver;
    /** The pilotage report extension point */
    protected ReportExtensionPoint _reportEP;
    /** The pilotage report helper */
    protected ReportHelper _reportHelper;
    /** The provider for current user*/
    protected CurrentUserProvider _currentUserProvider;
    /** I18n utils */
    protected I18nUtils _i18nUtils;

    // mail parameters
    private String _mailFrom;
    /**
     * Used only by _sendMail to decide whether the success mail gets a link to the pilotage tool.
     */
    private RightManager _rightManager;

    /**
     * Reads the sender address once from the global configuration; every mail sent by this
     * instance uses it.
     */
    @Override
    public void initialize() throws Exception
    {
        // Load mail parameters
        _mailFrom = (String) Config.getInstance().getValue("smtp.mail.from");
    }

    /**
     * Finds the parameter with id extensionId and, when its custom enumerator has no schedulable
     * child, adds one holding this concrete class name; the first matching parameter ends the
     * search.
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        Configuration[] parameters = configuration.getChild("parameters").getChildren("param");
        for (Configuration paramConf : parameters)
        {
            if (paramConf.getAttribute("id").equals(JOBDATAMAP_EXTENSION_ID_KEY))
            {
                Configuration customEnumeratorConf = Optional.of(paramConf)
                        .map(c -> c.getChild("enumeration", false))
                        .map(c -> c.getChild("custom-enumerator", false))
                        .orElse(null);

                // Without the false flag, getChild returns a new child that is not yet attached,
                // so it is filled and then added explicitly.
                if (customEnumeratorConf.getChild("schedulable", false) == null)
                {
                    DefaultConfiguration schedulableConf = (DefaultConfiguration) customEnumeratorConf.getChild("schedulable");
                    schedulableConf.setValue(this.getClass().getName());

                    ((DefaultConfiguration) customEnumeratorConf).addChild(schedulableConf);
                }
                break;
            }
        }

        // The parent configures from the already adjusted tree, so this call must stay after the
        // loop.
        super.configure(configuration);
    }

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);

        _sourceResolver = (SourceResolver) smanager.lookup(SourceResolver.ROLE);
        _reportEP = (ReportExtensionPoint) smanager.lookup(ReportExtensionPoint.ROLE);
        _reportHelper = (ReportHelper) smanager.lookup(ReportHelper.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        _rightManager = (RightManager) smanager.lookup(RightManager.ROLE);
    }

    /**
     * The request carries the inputs to the pipeline and brings back reportStatus and
     * reportZipName; the mail is sent from the finally block, so it goes out on success, on a
     * status set by the pipeline and on an exception.
     */
    @Override
    public void execute(JobExecutionContext context, ContainerProgressionTracker progressionTracker) throws Exception
    {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

        // Job parameters are stored under the parameterValues# prefix, e.g.
        // parameterValues#extensionId.
        String extensionId = jobDataMap.getString("parameterValues#" + JOBDATAMAP_EXTENSION_ID_KEY);
        PilotageReport report = (PilotageReport) _reportEP.getExtension(extensionId);

        Request request = ContextHelper.getRequest(_context);
        request.setAttribute("report", report);
        request.setAttribute("reportTarget", getTarget());
        request.setAttribute("reportParameters", getReportParameters(jobDataMap));

        Source source = null;
        String status = null;
        File file = null;

        try
        {
            // Generate the report file
            source = _sourceResolver.resolveURI("cocoon://_plugins/odf-pilotage/pilotage-report.zip");
            // The status attribute is read only once the stream is open, after the pipeline has
            // been run.
            try (InputStream is = source.getInputStream())
            {
                // If the pipeline defines the variable 'reportStatus' then it means the generation of the report failed. Else, it succeed.
                status = (String) request.getAttribute("reportStatus");
                // A null status means the pipeline reported no failure; any value it did set is
                // kept and passed to the mail as is.
                if (status == null)
                {
                    String zipFileName = (String) request.getAttribute("reportZipName");
                    file = new File(_reportHelper.getPilotageFolder(), zipFileName);
                    // Any earlier file with the same name is removed and an empty one is created
                    // before the zip bytes are copied in.
                    FileUtils.deleteQuietly(file);
                    file.createNewFile();
                    try (OutputStream os = new FileOutputStream(file))
                    {
                        IOUtils.copy(is, os);
                    }
                    status = "SUCCESS";
                }
            }

        }
        catch (Exception e)
        {
            // The status is marked FAIL before rethrowing, so the finally block mails a failure
            // message while the job still fails with the original exception.
            status = "FAIL";
            throw e;
        }
        finally
        {
            // The source is released whether or not generation worked; file stays null when
            // nothing was written, which means no attachment.
            if (source != null)
            {
                _sourceResolver.release(source);
            }

            // Send mail
            _sendMail(status, report.getLabel(), file);
        }
    }

    /**
     * Drops the parameter widgets that ODFSchedulableHelper reports as unsupported for the current
     * request from the parent's definitions.
     */
    @Override
    public Map<String, ElementDefinition> getParameters()
    {
        return ODFSchedulableHelper.cleanUnsupportedWidgets(ContextHelper.getRequest(_context), super.getParameters());
    }

    /**
     * Returns the attached target of this schedulable.
     * @return the attached target of this schedulable.
     */
    public abstract PilotageReport.PilotageReportTarget getTarget();

    /**
     * Returns whether this schedulable is available for the generic reports (ie {@link PilotageReport} without target).
     * @return <code>true</code>
     */
    public boolean forGenericReports()
    {
        // Default for every subclass that does not override it.
        return true;
    }

    /**
     * Fills specific report parameters
     * @param jobDataMap the job data map
     * @return a map name to value
     */
    protected Map<String, String> getReportParameters(JobDataMap jobDataMap)
    {
        // The base map only holds outputFormat; subclasses call this and add their own entries, as
        // OrgUnitReportSchedulable adds orgunit, catalog and lang.
        Map<String, String> reportParameters = new HashMap<>();
        reportParameters.put("outputFormat", jobDataMap.getString("parameterValues#" + JOBDATAMAP_OUTPUT_FORMAT_KEY));

        return reportParameters;
    }

    /**
     * Send mails for report generation
     * @param status the report status. See in pipeline generation
     * @param reportLabel the report label
     * @param zipFile the zip file (can be null if reportStatus is 'FAIL')
     */
    protected void _sendMail(String status, I18nizableText reportLabel, File zipFile)
    {
        // The recipient is the user running the job; with no current user, no resolvable user or
        // no email, nothing is sent and nothing is logged.
        UserIdentity currentUser = _currentUserProvider.getUser();
        User recipientUser = Optional.ofNullable(currentUser)
                .map(_userManager::getUser)
                .orElse(null);

        if (recipientUser != null)
        {
            String recipientEmail = recipientUser.getEmail();
            if (StringUtils.isNotEmpty(recipientEmail))
            {
                // A blank user language falls back to the default language, which drives both the
                // subject and the body.
                String recipientLanguage = StringUtils.defaultIfBlank(recipientUser.getLanguage(), _userLanguagesManager.getDefaultLanguage());
                String subject = _i18nUtils.translate(
                        new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MAIL_SUBJECT", Map.of("name", reportLabel)),
                        recipientLanguage
                );

                try
                {
                    // The body message key is built from the status, e.g. SUCCESS gives
                    // PLUGINS_ODF_PILOTAGE_MAIL_BODY_SUCCESS and FAIL gives
                    // PLUGINS_ODF_PILOTAGE_MAIL_BODY_FAIL.
                    StandardMailBodyHelper.MailBodyBuilder mailBodyBuilder = StandardMailBodyHelper.newHTMLBody()
                            .withTitle(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MAIL_BODY_TITLE", Map.of("name", reportLabel)))
                            .addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MAIL_BODY_" + status, Map.of("name", reportLabel)));
                    // Add a link to the pilotage tool if the report was generated successfully and the user has a pilotage tool right
                    if ("SUCCESS".equals(status) && _rightManager.hasRight(currentUser, "ODF_Rights_Pilotage_Tool", "/${WorkspaceName}") == RightManager.RightResult.RIGHT_ALLOW)
                    {
                        // Any right result other than RIGHT_ALLOW leaves this link out.
                        mailBodyBuilder.addMessage(new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MAIL_BODY_SUCCESS_PILOTAGE_TOOL"))
                                .withLink(_getPilotageToolUri(), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MAIL_BODY_SUCCESS_PILOTAGE_TOOL_LINK"));
                    }
                    
                    String htmlBody = mailBodyBuilder.withLanguage(recipientLanguage).build();
                    // The zip is attached only when a file was set and still exists; otherwise the
                    // list is empty and the mail goes out without an attachment.
                    List<File> attachments = Optional.ofNullable(zipFile)
                            .filter(File::exists)
                            .stream()
                            .toList();

                    getLogger().info("Envoi du rapport par mail");

                    SendMailHelper.newMail()
                        .withSubject(subject)
                        .withHTMLBody(htmlBody)
                        .withAttachments(attachments)
                        .withRecipient(recipientEmail)
                        .withSender(_mailFrom)
                        .sendMail();
                }
                catch (MessagingException | IOException e)
                {
                    // Messaging and I/O failures are only logged, so a mail problem raised inside
                    // execute's finally block does not replace the job's own result.
                    getLogger().warn("Fail to send email to {}", recipientEmail, e);
                }
            }
        }
    }

    /**
     * Returns the URL to the pilotage tool
     * @return the URL to the pilotage tool
     */
    protected String _getPilotageToolUri()
    {
        // The configured CMS URL is sanitized before the pilotage tool path and query are
        // appended.
        StringBuilder url = new StringBuilder(HttpUtils.sanitize((String) Config.getInstance().getValue("cms.url")));
        url.append("/index.html?uitool=uitool-pilotage");
        return url.toString();
    }
}
