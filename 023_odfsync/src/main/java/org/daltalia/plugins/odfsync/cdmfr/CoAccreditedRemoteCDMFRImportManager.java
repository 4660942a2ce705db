package org.daltalia.plugins.odfsync.cdmfr;

import com.opensymphony.workflow.WorkflowException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.ContentTypeHelper;
import org.daltalia.cms.repository.LanguageExpression;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.SynchronizeExpression;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.metadata.UnknownMetadataException;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import manager for {@link Program} that handle internal co accreditation.
 */
public class CoAccreditedRemoteCDMFRImportManager extends RemoteCDMFRImportManager
{

    /** The role. */
    public static final String ROLE = CoAccreditedRemoteCDMFRImportManager.class.getName();

    /**
     * Defines the types of parcours that have shared metadata with a main parcours.
     */
    public enum SharedWithType
    {
        /** Defines that secondary parcours are linked to main parcours though shared metadata */
        WITH_SHARED_METADATA,
        /** Defines that secondary parcours are linked to main parcours through same title */
        WITH_SAME_TITLE
    }

    /** I18n utils */
    protected I18nUtils _i18nUtils;

    /** Metadatas that are to be copied from programs to mentions. */
    protected Set<String> _mentionMetadataPaths;

    /** Metadatas to merge. */
    protected Set<String> _metadataPathsToMerge;

    /** The helper to merge shared metadata. */
    protected MergeMetadataForSharedProgramHelper _mergeMetadataHelper;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);

        // Paths are gathered into sets, so a path configured twice is copied or merged once. With
        // no paths configured, both sets stay empty.
        _mentionMetadataPaths = new HashSet<>();
        Configuration mentionConf = configuration.getChild("mention");
        if (mentionConf != null)
        {
            Configuration metadatas = mentionConf.getChild("metadata-to-copy");
            if (metadatas != null)
            {
                for (Configuration metadataConf : metadatas.getChildren())
                {
                    // Each child must carry a "path" attribute. Avalon's getAttribute(String)
                    // throws ConfigurationException when it is absent.
                    String metadataPath = metadataConf.getAttribute("path");
                    _mentionMetadataPaths.add(metadataPath);
                }
            }
        }

        _metadataPathsToMerge = new HashSet<>();
        Configuration sharedWithConf = configuration.getChild("shared-with");
        if (sharedWithConf != null)
        {
            Configuration metadatas = sharedWithConf.getChild("metadata-to-merge");
            if (metadatas != null)
            {
                for (Configuration metadataConf : metadatas.getChildren())
                {
                    String metadataPath = metadataConf.getAttribute("path");
                    _metadataPathsToMerge.add(metadataPath);
                }
            }
        }
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);

        _i18nUtils = (I18nUtils) manager.lookup(I18nUtils.ROLE);
        _mergeMetadataHelper = (MergeMetadataForSharedProgramHelper) manager.lookup(MergeMetadataForSharedProgramHelper.ROLE);
    }

    @Override
    protected List<Program> importPrograms(InputStream stream, String lang, SynchronizationReport report, Logger logger) throws WorkflowException, DaltaliaRepositoryException
    {
        List<Program> importedPrograms = new ArrayList<>();
        // Get the programs and subprogrammes in the file

        Map<Program, Boolean> updatedMentions = new HashMap<>();
        try
        {
            Document doc = _domParser.parseDocument(new InputSource(stream));
            doc = transformDocument(doc, new HashMap<>(), report, logger);

            // Language precedence: the document's CDM/@language attribute, then the lang argument,
            // then the "odf.programs.lang" configuration. A program's own @language attribute
            // overrides all three.
            String defaultLang = _xPathProcessor.evaluateAsString(doc, "CDM/@language");

            if (StringUtils.isEmpty(defaultLang))
            {
                defaultLang = lang;
            }

            if (StringUtils.isEmpty(defaultLang))
            {
                defaultLang = Config.getInstance().getValueAsString("odf.programs.lang");
            }

            if (doc != null)
            {
                NodeList nodes = doc.getElementsByTagName("program");

                for (int i = 0; i < nodes.getLength(); i++)
                {
                    report.info("-------------------------------------------------------------------------------");
                    Node contentNode = nodes.item(i);

                    String contentName = _xPathProcessor.evaluateAsString(contentNode, "code");
                    String contentLang = _xPathProcessor.evaluateAsString(contentNode, "@language");
                    if (StringUtils.isEmpty(contentLang))
                    {
                        contentLang = defaultLang;
                    }
                    // The language is cut to its first two letters and lowercased, so "fr-FR"
                    // becomes "fr". A shorter value is kept whole.
                    contentLang = StringUtils.substring(contentLang, 0, 2).toLowerCase();
                    String catalogName = getCatalogName(contentNode);
                    String educationKind = _xPathProcessor.evaluateAsString(contentNode, "educationKind");
                    String mention = _xPathProcessor.evaluateAsString(contentNode, "mention");

                    // A "parcours" that names a mention is attached under a mention program. Every
                    // other program node is imported or synchronized as a plain program looked up
                    // by its code.
                    if (StringUtils.isNotBlank(mention) && "parcours".equals(educationKind))
                    {
                        Program coAccreditedProgram = importOrSynchronizeCoAccreditedProgram(contentNode, doc, contentLang, catalogName, contentName, mention, updatedMentions, report, logger);
                        if (coAccreditedProgram != null)
                        {
                            importedPrograms.add(coAccreditedProgram);
                        }
                    }
                    else
                    {
                        SynchronizableContent content = getContent("org.daltalia.plugins.odf.Content.program", contentLang, catalogName, "code", contentName);

                        if (content == null)
                        {
                            try
                            {
                                content = createProgram(contentNode, doc, contentName, contentLang, catalogName, report, logger);
                                // Only newly created programs are returned. Synchronized ones are
                                // saved but not added to the list.
                                importedPrograms.add((Program) content);
                            }
                            catch (WorkflowException e)
                            {
                                String errorMsg = "Une erreur est survenue lors de la création du contenu " + contentName;
                                report.error(errorMsg, e);
                                logger.error(errorMsg, e);
                            }
                        }
                        else
                        {
                            String infoMsg = "Synchronisation de la formation \"" + content.getTitle() + "\"";
                            report.info(infoMsg);
                            logger.info(infoMsg);
                            if (synchronizeContent(doc, content, contentNode, report, logger, false, contentLang, catalogName))
                            {
                                // sync
                                ((Program) content).setCatalog(catalogName);
                                applyChanges(content, report, logger);
                            }
                            else
                            {
                                infoMsg = "Aucune modification détectée sur la formation \"" + content.getTitle() + "\" depuis la dernière synchronisation";
                                report.info(infoMsg);
                                logger.info(infoMsg);
                            }
                        }
                    }
                }
            }
            // Mentions are applied once, after every program node. A mention reached by several
            // parcours is saved a single time, with the org units of all its children.
            applyChangesToMentions(updatedMentions, doc, report, logger);
            return importedPrograms;
        }
        catch (IOException e)
        {
            throw new DaltaliaRepositoryException("Unable to read the input stream", e);
        }
        catch (SAXException e)
        {
            throw new DaltaliaRepositoryException("A problem occured while parsing the input stream.", e);
        }
        catch (ProcessingException e)
        {
            throw new DaltaliaRepositoryException("A problem occured while transforming the document.", e);
        }
    }

    /**
     * Import or synchronize the sub program or its mention program
     * @param contentNode The content node
     * @param doc The underlying document
     * @param contentLang The lang of the import
     * @param catalogName The name of the catalog used for import
     * @param contentName The name of the content
     * @param mentionLabel The mention label
     * @param updatedMentions The map of mentions that need to be updated
     * @param report The report that holds errors, warnings and info
     * @param logger The logger
     * @return The newly created mention {@link Program}, null otherwise. The map of updated mentions is filled if something changed in the mention (either its metadata or its children)
     * @throws UnknownMetadataException If metadata supposed to be set doesn't exists 
     * @throws DaltaliaRepositoryException If an error occurs while manipulating the repository
     * @throws WorkflowException If an error occurs during the workflow
     */
    protected Program importOrSynchronizeCoAccreditedProgram(Node contentNode, Document doc, String contentLang, String catalogName, String contentName, String mentionLabel, Map<Program, Boolean> updatedMentions, SynchronizationReport report, Logger logger) throws UnknownMetadataException, DaltaliaRepositoryException, WorkflowException
    {
        // Only a mention created here is returned. An existing mention yields null even when it or
        // its parcours changed.
        Program importedProgram = null;
        
        // The merge helper is initialized with this manager on every call, before any merge is
        // done.
        _mergeMetadataHelper.initialize(this);
        
        String degree = _xPathProcessor.evaluateAsString(contentNode, "degree");
        String degreeCode = _enumerationHelper.getItemCode("DEGREE", degree);

        String mentionKey = CDMSynchronizationHelper.getConstant(contentNode, _xPathProcessor.selectSingleNode(contentNode, "mention"), _enumerationHelper, _xPathProcessor);
        // Without an enumeration code for the mention label, nothing is created or synchronized
        // for this node, and an error is reported.
        String mentionCode = _enumerationHelper.getItemCode(mentionKey, mentionLabel);

        if (mentionCode != null)
        {
            Program mentionProgram = getMentionProgram(contentLang, mentionCode, degreeCode);
            
            // Find or create the mention program
            if (mentionProgram == null)
            {
                try
                {
                    // The title comes from the node's mention label, translated into the import
                    // language. The program argument is not read.
                    String contentTitle = getMentionProgramTitle(mentionProgram, doc, contentNode, contentLang, report, logger);

                    String infoMsg = "Création de la mention " + contentTitle;
                    report.info(infoMsg);
                    logger.info(infoMsg);
                    // The mention is created with the parcours' code as its content name.
                    String contentId = createContent("org.daltalia.plugins.odf.Content.program", contentLang, contentName, contentTitle, _programWorkflowName, 1, null);
                    mentionProgram = (Program) _resolver.resolveById(contentId);
                    // The mention is recorded as created before its metadata is set, so it is
                    // applied in import mode once all program nodes have been processed.
                    updatedMentions.put(mentionProgram, true);
                    
                    setMentionCommonMetadata(mentionProgram, doc, contentNode, report, logger);
                    setMentionAdditionalMetadata(mentionProgram, doc, contentNode, contentLang, catalogName, report, logger);
                    
                    mentionProgram.setCatalog(catalogName);
                    importedProgram = mentionProgram;
                }
                catch (WorkflowException e)
                {
                    String errorMsg = "Une erreur est survenue lors de la création de la mention " + contentName;
                    report.error(errorMsg, e);
                    logger.error(errorMsg, e);
                }
            }

            // Synchronize parcours
            SynchronizableContent content = _getSubProgram(contentNode, mentionProgram, report, logger);
            
            if (content == null)
            {
                // This is a parcours not yet in the repository. A secondary one is not created
                // when its main parcours exists: its shared metadata is merged into the main one
                // instead. Without a main parcours it is created like any other.
                if (isSecondarySharedSubPrograms(mentionProgram, contentNode, contentLang, report, logger))
                {
                    SubProgram mainSubProgram = getMainSharedSubProgram(mentionProgram, contentNode, contentLang, report, logger);
                    if (mainSubProgram != null)
                    {
                        try
                        {
                            // The mention is flagged for update only when the node brought changes
                            // to the main parcours' shared metadata.
                            if (_mergeMetadataHelper.synchronizeSharedMetadataFromDOM(doc, mainSubProgram, contentNode, _metadataPathsToMerge, contentLang, true, report, logger))
                            {
                                _mergeMetadataHelper.mergeSharedMetadata(mainSubProgram, contentNode, _metadataPathsToMerge, true, report, logger);
                                
                                // updatedMentions maps each mention to true only when it was
                                // created in this run, and false otherwise. The containsKey guard
                                // keeps a true entry from being overwritten with false by a later
                                // parcours of the same mention, so new mentions are still finished
                                // in import mode.
                                if (!updatedMentions.containsKey(mentionProgram))
                                {
                                    updatedMentions.put(mentionProgram, false);
                                }
                            }
                        }
                        catch (RepositoryException e)
                        {
                            String warnMsg = "Impossible de synchronizer les métadonnées partagées pour le parcours principal \"" + mainSubProgram.getTitle() + "\"";
                            report.info(warnMsg);
                            logger.warn(warnMsg);
                        }
                    }
                    else
                    {
                        content = _createSubProgram(contentNode, mentionProgram, contentLang, report, logger);
                        _synchronizeSubProgram(content, contentLang, catalogName, mentionProgram, contentNode, doc, updatedMentions, true, report, logger);

                        if (!updatedMentions.containsKey(mentionProgram))
                        {
                            updatedMentions.put(mentionProgram, false);
                        }
                    }
                }
                else // Do not have sharedWith nor same title
                {
                    content = _createSubProgram(contentNode, mentionProgram, contentLang, report, logger);
                    
                    try
                    {
                        // A new main parcours takes its shared metadata from the node before the
                        // general synchronization, and then in WITH_SHARED_METADATA mode it
                        // absorbs the sibling parcours it lists.
                        _mergeMetadataHelper.synchronizeSharedMetadataFromDOM(doc, (SubProgram) content, contentNode, _metadataPathsToMerge, contentLang, true, report, logger);
                    }
                    catch (RepositoryException e)
                    {
                        String warnMsg = "Impossible de synchronizer les métadonnées partagées du parcours principal \"" + content.getTitle() + "\"";
                        report.info(warnMsg);
                        logger.warn(warnMsg);
                    }
                    
                    _synchronizeSubProgram(content, contentLang, catalogName, mentionProgram, contentNode, doc, updatedMentions, true, report, logger);

                    SharedWithType sharedWithType = getSharedWithType();
                    if (SharedWithType.WITH_SHARED_METADATA == sharedWithType)
                    {
                        List<String> sharedWith = getSharedWithAsString(contentNode, report, logger);
                        // This runs only in WITH_SHARED_METADATA mode. The siblings listed in
                        // sharedWith get the main parcours' metadata and are then deleted, so the
                        // main parcours remains their only holder.
                        synchronizeAndDeleteSharedSubPrograms(mentionProgram, (SubProgram) content, sharedWith, report, logger);
                        
                        try
                        {
                            _mergeMetadataHelper.mergeSharedMetadata((SubProgram) content, contentNode, _metadataPathsToMerge, false, report, logger);
                        }
                        catch (RepositoryException e)
                        {
                            String warnMsg = "Impossible de synchronizer les metadatas du programme principal \"" + content.getTitle() + "\"";
                            report.warn(warnMsg);
                            logger.warn(warnMsg);
                        }
                    }
                    
                    if (!updatedMentions.containsKey(mentionProgram))
                    {
                        updatedMentions.put(mentionProgram, false);
                    }
                }
            }
            else if (isSecondarySharedSubPrograms(mentionProgram, contentNode, contentLang, report, logger))
            {
                // An existing secondary parcours is only synchronized. Shared metadata is neither
                // merged into it nor taken from it.
                if (_synchronizeSubProgram(content, contentLang, catalogName, mentionProgram, contentNode, doc, updatedMentions, false, report, logger))
                {
                    if (!updatedMentions.containsKey(mentionProgram))
                    {
                        updatedMentions.put(mentionProgram, false);
                    }
                }
            }
            else
            {
                boolean hasChanged = _synchronizeSubProgram(content, contentLang, catalogName, mentionProgram, contentNode, doc, updatedMentions, false, report, logger);

                SharedWithType sharedWithType = getSharedWithType();
                if (SharedWithType.WITH_SHARED_METADATA == sharedWithType)
                {
                    List<String> sharedWith = getSharedWithAsString(contentNode, report, logger);
                    // Deleting listed siblings counts as a change even when the parcours itself is
                    // unchanged.
                    hasChanged = synchronizeAndDeleteSharedSubPrograms(mentionProgram, (SubProgram) content, sharedWith, report, logger) || hasChanged;
                }

                try
                {
                    // The helper call sits left of "||" so it always runs; with hasChanged on the
                    // left, short-circuiting would skip the call once an earlier step had reported
                    // a change. The same ordering applies to the next line and to the call above.
                    hasChanged = _mergeMetadataHelper.synchronizeSharedMetadataFromDOM(doc, (SubProgram) content, contentNode, _metadataPathsToMerge, contentLang, true, report, logger) || hasChanged;
                    hasChanged = _mergeMetadataHelper.mergeSharedMetadata((SubProgram) content, contentNode, _metadataPathsToMerge, false, report, logger) || hasChanged;
                }
                catch (RepositoryException e)
                {
                    String warnMsg = "Impossible de synchronizer les metadatas du programme principal \"" + content.getTitle() + "\"";
                    report.warn(warnMsg);
                    logger.warn(warnMsg);
                }

                if (hasChanged)
                {
                    if (!updatedMentions.containsKey(mentionProgram))
                    {
                        updatedMentions.put(mentionProgram, false);
                    }
                }
            }
        }
        else
        {
            String error = "Il n'y a pas de code associée à la mention : " + mentionLabel + ". La formation n'a pas été importée.";
            logger.error(error);
            report.error(error);
        }
        
        return importedProgram;
    }

    
    /**
     * Retrieves the shared with type configured for shared parcours.
     * The configuration key is 'org.daltalia.plugins.odfsync.shared.subprogram'.
     * @return The type of sharing
     */
    protected SharedWithType getSharedWithType()
    {
        String sharedSubProgramType = Config.getInstance().getValueAsString("org.daltalia.plugins.odfsync.shared.subprogram");
        // The configured value must equal an enum constant name exactly, such as
        // "WITH_SAME_TITLE". Any other text makes valueOf throw IllegalArgumentException.
        return SharedWithType.valueOf(sharedSubProgramType);
    }

    /**
     * Check if the current program is a secondary co accredited parcours.
     * A co accredited parcours is considered a primary parcours if :
     * <ul>
     *     <li>{@link SharedWithType#WITH_SHARED_METADATA} is used, the current parcours has a sharedWith metadata filled</li>
     *     <li>{@link SharedWithType#WITH_SAME_TITLE} is used and if the mention program has no existing subprogram with the same title</li>
     * </ul>
     *
     * @param mentionProgram The candidate mention program
     * @param contentNode The CDM node containing the parcours
     * @param contentLang The lang
     * @param report The report
     * @param logger The logger
     * @return True if the program is a secondary parcours
     */
    protected boolean isSecondarySharedSubPrograms(Program mentionProgram, Node contentNode, String contentLang, SynchronizationReport report, Logger logger)
    {
        SharedWithType sharedWithType = getSharedWithType();

        switch (sharedWithType)
        {
            case WITH_SHARED_METADATA:
                List<String> sharedWith = getSharedWithAsString(contentNode, report, logger);
                // In WITH_SHARED_METADATA mode, a parcours that lists no sharedWith codes is
                // secondary, and one that lists codes is the main one. In WITH_SAME_TITLE mode, it
                // is secondary once the mention already holds a parcours with its title.
                return sharedWith.isEmpty();
            case WITH_SAME_TITLE:
                return hasSubProgramWithSameTitle(mentionProgram, contentNode, contentLang, report, logger);
            default:
        }

        return false;
    }

    /**
     * Find a sibling subprogram of the provided content node with the same title
     * @param mentionProgram The mention program to navigate through
     * @param contentNode The contentNode
     * @param contentLang The lang
     * @param report The report
     * @param logger The logger
     * @return True if the subprogram exists
     */
    protected boolean hasSubProgramWithSameTitle(Program mentionProgram, Node contentNode, String contentLang, SynchronizationReport report, Logger logger)
    {
        SubProgram subProgram = getSubProgramWithSameTitle(mentionProgram, contentNode, contentLang);
        return subProgram != null;
    }

    /**
     * Find a sibling subprogram of the provided content node with the same title
     * @param mentionProgram The mention program to navigate through
     * @param contentNode The content node
     * @param lang The lang
     * @return The subprogram or null if not found
     */
    protected SubProgram getSubProgramWithSameTitle(Program mentionProgram, Node contentNode, String lang)
    {
        // The lang argument plays no part in the lookup.
        String contentTitle = _xPathProcessor.evaluateAsString(contentNode, "title");

        for (DaltaliaObject child : mentionProgram.getChildren())
        {
            if (child instanceof SubProgram)
            {
                SubProgram subProgram = (SubProgram) child;
                // The title match is exact and case-sensitive. The first matching child in the
                // mention's order wins.
                if (subProgram.getTitle().equals(contentTitle))
                {
                    return subProgram;
                }
            }
        }

        return null;
    }

    /**
     * Synchronize maintained subprograms, merge metadatas from maintained subprogram to kept subprograms and delete merged subprograms
     * @param rootProgram The root program which hosts the subprograms
     * @param mainSubProgram The main subprogram to be synchronized and whose metadata will be used to update metata of linked subprograms
     * @param sharedWith The linked subprograms codes
     * @param report The report
     * @param logger The logger
     * @return true if something changed
     */
    protected boolean synchronizeAndDeleteSharedSubPrograms(Program rootProgram, SubProgram mainSubProgram, List<String> sharedWith, SynchronizationReport report, Logger logger)
    {
        // This is true only when at least one listed code matched an existing child and that child
        // was deleted. Codes with no matching child are skipped silently.
        boolean hasChanged = false;

        // Delete shared programs
        for (String code : sharedWith)
        {
            SubProgram sharedSubProgram = getSharedSubProgram(rootProgram, code, report, logger);
            if (sharedSubProgram != null)
            {
                String infoMsg = "Fusion avec le parcours partagé \"" + sharedSubProgram.getTitle() + "\"";
                report.info(infoMsg);
                logger.info(infoMsg);

                // A failed metadata copy is only logged. The shared parcours is still deleted
                // below.
                try
                {
                    // Copy metadatas from main subprogram to the sub one
                    _mergeMetadataHelper.synchronizeSharedMetadataFromContent(mainSubProgram, sharedSubProgram, _metadataPathsToMerge, report, logger);
                }
                catch (RepositoryException e)
                {
                    String warnMsg = "Impossible de synchronizer les metadatas du programme partagé \"" + sharedSubProgram.getTitle() + "\" avec le programme principal \"" + mainSubProgram.getTitle() + "\"";
                    report.warn(warnMsg);
                    logger.warn(warnMsg);
                }

                deleteSharedSubProgram(sharedSubProgram, report, logger);

                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Synchronize the sub program
     * @param content The content to synchronize
     * @param contentLang The lang of the import
     * @param programCatalog The current catalog
     * @param mentionProgram The mention program
     * @param contentNode The XML node to synchronize the subprogram against
     * @param doc The underlying document
     * @param updatedMentions The list of program which mention need to be updated
     * @param importMode Is this done in import mode ?
     * @param report The report to output
     * @param logger The logger to use
     * @return true if something changed
     * @throws UnknownMetadataException If metadata supposed to be set doesn't exists 
     * @throws DaltaliaRepositoryException If an error occurs while manipulating the repository
     * @throws WorkflowException If an error occurs during the workflow
     */
    protected boolean _synchronizeSubProgram(SynchronizableContent content, String contentLang, String programCatalog, Program mentionProgram, Node contentNode, Document doc, Map<Program, Boolean> updatedMentions, boolean importMode, SynchronizationReport report, Logger logger) throws UnknownMetadataException, DaltaliaRepositoryException, WorkflowException
    {
        String infoMsg = "Synchronisation du parcours \"" + content.getTitle() + "\"";
        report.info(infoMsg);
        logger.info(infoMsg);

        // The result is that of synchronizeContent. The mention and map arguments are not used
        // here.
        if (synchronizeContent(doc, content,  contentNode, report, logger, importMode, contentLang, programCatalog))
        {
            return true;
        }
        else
        {
            infoMsg = "Aucune modification détectée sur le parcours \"" + content.getTitle() + "\"" + " depuis la dernière synchronisation";
            report.info(infoMsg);
            logger.info(infoMsg);
        }
        
        return false;
    }

    /**
     * Deletes the shared sub program
     * @param sharedProgram The sub program to delete
     * @param report the Report to output to
     * @param logger The logger to use
     */
    protected void deleteSharedSubProgram(SynchronizableContent sharedProgram, SynchronizationReport report, Logger logger)
    {
        String infoMsg = "Suppression du parcours partagé secondaire \"" + sharedProgram.getTitle() + "\"";
        report.info(infoMsg);
        logger.info(infoMsg);

        // Remove
        String programId = sharedProgram.getId();
        String programName = sharedProgram.getName();
        // Listeners get "content.deleting" with the live content first. Removal is then saved, and
        // only then is "content.deleted" sent.
        _observationManager.notify(new Event(_currentUserProvider.getUser(), "content.deleting", sharedProgram, new String[] {programName}));
        sharedProgram.remove();
        sharedProgram.saveChanges();
        _observationManager.notify(new Event(_currentUserProvider.getUser(), "content.deleted", programId, new String[] {programName}));
    }

    /**
     * Retrieves the main subprogram from the provided mention program, against the provided content node
     * @param mentionProgram The mention program
     * @param contentNode The content node
     * @param lang The lang
     * @param report The report
     * @param logger The logger
     * @return The main subprogram or null if not found depending on the configuration
     */
    protected SubProgram getMainSharedSubProgram(Program mentionProgram, Node contentNode, String lang, SynchronizationReport report, Logger logger)
    {
        SharedWithType sharedWithType = getSharedWithType();

        switch (sharedWithType)
        {
            case WITH_SHARED_METADATA:
                return getMainSharedWithSubProgram(mentionProgram, contentNode, report, logger);
            case WITH_SAME_TITLE:
                return getSubProgramWithSameTitle(mentionProgram, contentNode, lang);
            default:
        }

        return null;
    }

    /**
     * Retrieves the main subprogram from the provided mention program, against the provided content node
     * @param mentionProgram The mention program
     * @param contentNode The content node
     * @param report The report
     * @param logger The logger
     * @return The main subprogram or null if not found
     */
    protected SubProgram getMainSharedWithSubProgram(Program mentionProgram, Node contentNode, SynchronizationReport report, Logger logger)
    {
        String programCode = _xPathProcessor.evaluateAsString(contentNode, "code");

        for (DaltaliaObject child : mentionProgram.getChildren())
        {
            if (child instanceof SubProgram)
            {
                SubProgram subProgram = (SubProgram) child;
                List<String> sharedProgram = Arrays.asList(subProgram.getSharedWith());

                // The main parcours is the first child whose sharedWith codes include this node's
                // code.
                if (sharedProgram.contains(programCode))
                {
                    return subProgram;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves an existing {@link SubProgram} from one of its codes
     * @param mentionProgram The mention program to navigate through
     * @param code The code of the subprogram to retrieve
     * @param report The report
     * @param logger The logger
     * @return The {@link SubProgram} whose code matches the one provided on null if not found
     */
    protected SubProgram getSharedSubProgram(Program mentionProgram, String code, SynchronizationReport report, Logger logger)
    {
        for (DaltaliaObject child : mentionProgram.getChildren())
        {
            if (child instanceof SubProgram)
            {
                SubProgram subProgram = (SubProgram) child;
                // Codes are matched exactly, and the first matching child is returned.
                if (subProgram.getCode().equals(code))
                {
                    return subProgram;
                }
            }
        }

        return null;
    }


    /**
     * Retrieves the shared with metadata from the provided contentNode as a list of string
     * @param contentNode the content node
     * @param report The report
     * @param logger The logger
     * @return The list of codes of shared programs
     */
    protected List<String> getSharedWithAsString(Node contentNode, SynchronizationReport report, Logger logger)
    {
        List<String> codes = new ArrayList<>();
        Node sharedWithNode = _xPathProcessor.selectSingleNode(contentNode, "sharedWith");

        if (sharedWithNode != null)
        {
            NodeList itemNodes = sharedWithNode.getChildNodes();
            // Every child node of sharedWith is read, including text between elements. Blank
            // results are dropped after trimming, while order and duplicates are kept.
            for (int j = 0; j < itemNodes.getLength(); j++)
            {
                String code = itemNodes.item(j).getTextContent().trim();
                if (StringUtils.isNotBlank(code))
                {
                    codes.add(code);
                }
            }
        }

        return codes;
    }

    /**
     * Apply changes that has been made to the map of mentions that need to be updated.
     * The key of the map is the {@link Program} mention and the boolean the value of {@code importMode}.
     * All mention that have been added to the map will be synchronized
     * @param updatedMentions The map of mentions that needs to be updated.
     * @param doc The underlying document
     * @param report The report
     * @param logger The logger
     */
    protected void applyChangesToMentions(Map<Program, Boolean> updatedMentions, Document doc, SynchronizationReport report, Logger logger)
    {
        // The map is a HashMap, so mentions are applied in no particular order.
        for (Program mention : updatedMentions.keySet())
        {
            // Here true means the mention was created in this run, and its changes are applied in
            // import mode.
            boolean importMode = updatedMentions.get(mention);
            applyChangesToMention(mention, importMode, doc, report, logger);
        }
    }

    /**
     * Apply changes to a mention
     * @param mention The mention to apply changes to
     * @param importMode The import mode
     * @param doc The underlying document
     * @param report The report
     * @param logger The logger
     */
    protected void applyChangesToMention(Program mention, boolean importMode, Document doc, SynchronizationReport report, Logger logger)
    {
        updateMentionOrgUnits(mention, doc, importMode);
        applyChanges(mention, report, logger);
    }

    /**
     * Update mention org units to reflect the org units of subprograms.
     * @param mention The mention to update
     * @param doc The underlying document
     * @param importMode True if in import mode
     * @return True if something changed
     */
    protected boolean updateMentionOrgUnits(Program mention, Document doc, boolean importMode)
    {
        boolean hasChanged = false;

        // Retrieve org units of all children
        Set<String> childOrgUnits = new HashSet<>();
        for (DaltaliaObject content : mention.getChildren())
        {
            if (content instanceof SubProgram)
            {
                childOrgUnits.addAll(((SubProgram) content).getOrgUnits());
            }
        }

        // Check if metadata is set in the document
        NodeList nodes = doc.getElementsByTagName("program");
        if (nodes.getLength() > 0)
        {
            // Only the first program element of the document decides whether orgUnit is
            // synchronizable for the mention. A document with no program element leaves the
            // mention unchanged.
            Node programNode = nodes.item(0);
            Node orgUnitNode = _xPathProcessor.selectSingleNode(programNode, "orgUnit");
            if (CDMSynchronizationHelper.isSynchronizable(orgUnitNode))
            {
                // In import mode, or while the mention has no remote org unit value yet, orgUnit
                // is switched to its synchronized value before the remote value is compared.
                if (importMode || !mention.getMetadataHolder().hasMetadata("orgUnit_remote"))
                {
                    mention.synchronizeMetadata("orgUnit", true);
                    hasChanged = true;
                }

                // ArrayUtils.isEquals compares element by element in order, so the union is
                // compared in the iteration order of the HashSet.
                if (!ArrayUtils.isEquals(childOrgUnits.toArray(new String[childOrgUnits.size()]), mention.getRemoteStringArray("orgUnit")))
                {
                    mention.setRemoteMetadata("orgUnit", childOrgUnits.toArray(new String[childOrgUnits.size()]));
                    hasChanged = true;
                }
            }
            else
            {
                if (!ArrayUtils.isEquals(childOrgUnits.toArray(new String[childOrgUnits.size()]), mention.getStringArray("orgUnit")))
                {
                    mention.getMetadataHolder().setMetadata("orgUnit", childOrgUnits.toArray(new String[childOrgUnits.size()]));
                    hasChanged = true;
                }
            }
        }

        return hasChanged;
    }

    /**
     * Get the remote mention program matching the parameters.
     *
     * @param lang
     *            The lang of the mention
     * @param mentionValue
     *            the mention value
     * @param degreeValue
     *            the Degree value
     * @return the mention program
     */
    protected Program getMentionProgram(String lang, String mentionValue, String degreeValue)
    {
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
        Expression langExpr = null;
        if (lang != null)
        {
            langExpr = new LanguageExpression(Expression.Operator.EQ, lang);
        }
        Expression mentionExpr = new SynchronizeExpression("mention", mentionValue);
        Expression degreeExpr = new SynchronizeExpression("degree", degreeValue);

        // The criteria are combined with AND: the program content type, the language, and the
        // synchronized mention and degree values.
        Expression expr = new AndExpression(new Expression[] {cTypeExpr, langExpr, mentionExpr, degreeExpr});
        String jcrQuery = QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
        DaltaliaObjectIterable<Program> contents = _resolver.<Program>query(jcrQuery);

        // Only the first match is used if several programs share the same mention and degree.
        if (contents.hasNext())
        {
            return contents.next();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the mention program's title according to its mention and degree
     * @param mentionProgram The program to get the title
     * @param doc The underlying document
     * @param contentNode The content node for translation
     * @param lang The lang
     * @param report The report
     * @param logger The logger
     * @return The mention program's title
     */
    protected String getMentionProgramTitle(SynchronizableContent mentionProgram, Document doc, Node contentNode, String lang, SynchronizationReport report, Logger logger)
    {
        String mentionKey = CDMSynchronizationHelper.getConstant(contentNode, _xPathProcessor.selectSingleNode(contentNode, "mention"), _enumerationHelper, _xPathProcessor);
        String mentionLabel = _xPathProcessor.evaluateAsString(contentNode, "mention");
        String mentionCode = _enumerationHelper.getItemCode(mentionKey, mentionLabel);
        I18nizableText mentionI18n = _enumerationHelper.getItemLabel(mentionKey, mentionCode);

        return _i18nUtils.translate(mentionI18n, lang);
    }

    /**
     * Synchronize the common metadata for a mention, duplicated from subprogram
     * @param mentionProgram The mention program
     * @param doc The underlying CDM document
     * @param contentNode The content node to process
     * @param report The report
     * @param logger The logger
     */
    protected void setMentionCommonMetadata(SynchronizableContent mentionProgram, Document doc, Node contentNode, SynchronizationReport report, Logger logger)
    {
        // Synchronize degree
        Node degreeNode = _xPathProcessor.selectSingleNode(contentNode, "degree");
        // Degree, mention and domain are copied onto the mention only when the node contains them.
        if (degreeNode != null)
        {
            CDMSynchronizationHelper.synchronizeStringMetadata(contentNode, degreeNode, mentionProgram, "degree", _enumerationHelper, _xPathProcessor, true);
        }

        // Synchronize mention
        Node mentionNode = _xPathProcessor.selectSingleNode(contentNode, "mention");
        if (mentionNode != null)
        {
            CDMSynchronizationHelper.synchronizeStringMetadata(contentNode, mentionNode, mentionProgram, "mention", _enumerationHelper, _xPathProcessor, true);
        }

        // Synchronize domain
        Node domainNode = _xPathProcessor.selectSingleNode(contentNode, "domain");
        if (domainNode != null)
        {
            CDMSynchronizationHelper.synchronizeStringMetadata(contentNode, domainNode, mentionProgram, "domain", _enumerationHelper, _xPathProcessor, true);
        }
    }

    /**
     * Synchronize metadatas defined in configuration for a mention
     * @param mentionProgram The mention program
     * @param doc The underlying CDM document
     * @param contentNode The content node to process
     * @param lang The lang to use
     * @param programCatalog The catalog to import into
     * @param report The report
     * @param logger The logger
     */
    protected void setMentionAdditionalMetadata(SynchronizableContent mentionProgram, Document doc, Node contentNode, String lang, String programCatalog, SynchronizationReport report, Logger logger)
    {
        for (String metadataPath : _mentionMetadataPaths)
        {
            // Each configured path is checked against the program content type, and unknown paths
            // are warned about and skipped.
            ContentType cType = (ContentType) _cTypeEP.getExtension("org.daltalia.plugins.odf.Content.program");

            if (ContentTypeHelper.getMetadataDefinitionByPath(cType, metadataPath) == null)
            {
                String warn = "La métadonnée '" + metadataPath + "' n'existe pas sur une formation. La copie de cette métadonnée vers la mention est ignorée.";
                report.warn(warn);
                logger.warn(warn);

                continue;
            }

            // The configured path also serves as an XPath relative to the parcours node. A path
            // missing from the node is skipped without notice.
            Node metadataNode = _xPathProcessor.selectSingleNode(contentNode, metadataPath);
            if (metadataNode != null)
            {
                try
                {
                    synchronizeMetadata(contentNode, doc, mentionProgram, metadataNode, report, logger, true, lang, programCatalog, null);
                }
                catch (WorkflowException e)
                {
                    String error = "Une erreur est survenue durant la synchronization de la metadata : " + metadataPath;
                    logger.error(error);
                    report.error(error);
                }
            }
        }
    }
}
