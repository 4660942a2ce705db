package org.daltalia.plugins.odfsync.cdmfr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.daltalia.cms.content.external.ExternalizableMetadataHelper;
import org.daltalia.cms.content.external.ExternalizableMetadataProvider;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.contenttype.MetadataType;
import org.daltalia.cms.contenttype.RepeaterDefinition;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.repository.metadata.jcr.JCRCompositeMetadata;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;
import org.apache.excalibur.xml.xpath.XPathProcessor;
import org.slf4j.Logger;
import org.w3c.dom.Node;

/**
 * Merges the per-zone copies of shared sub-program metadata, stored under
 * SHARED_PROGRAMS_NODE_NAME, into the main metadata of that sub-program.
 */
public class MergeMetadataForSharedProgramHelper implements Serviceable, Component
{
    /** Component's role */
    public static final String ROLE = MergeMetadataForSharedProgramHelper.class.getName();
    /** Composite holding all shared-programs are storing their metadatas */
    public static final String SHARED_PROGRAMS_NODE_NAME = "daltalia-internal:shared-programs";
    
    /** Component allowing processing xPath queries */
    protected static XPathProcessor _xPathProcessor;
    /** Component for getting the content types */
    protected ContentTypeExtensionPoint _cTypeE;
    /** Component allowing the resolution of Daltalia Objects */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _cTypeE = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _xPathProcessor = (XPathProcessor) manager.lookup(XPathProcessor.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    /**
     * Merge the content of an imported XML with the content of the same sub-program located in main zone. 
     * Metadata from other zones are added to the main metadata of the sub-program.
     * @param mainProgram The main sub-program to complete
     * @param contentNode The node of the sub-program.
     * @param metadataToMerge The set of metadata that should be merged
     * @param logger logger
     * @return true if the main sub-program has changed
     * @throws RepositoryException if an error occurs
     */
    public boolean mergeSharedMetadata(SubProgram mainProgram, Node contentNode, Set<String> metadataToMerge, Logger logger) throws RepositoryException
    {
        boolean hasChanged = false;
        
        // Each name is merged on its own. Names that are unknown or contain '/' are skipped with a
        // warning and never affect the result.
        for (String metadataName: metadataToMerge)
        {
            // Get the metadata definition on the content type
            ContentType cType = _cTypeE.getExtension("org.daltalia.plugins.odf.Content.subProgram");
            if (isValidMetadataPath(cType, metadataName, logger))
            {
                MetadataDefinition metadataDefinition = cType.getMetadataDefinition(metadataName);
                
                if (metadataDefinition.isMultiple())
                {
                    // The merge call comes before "|| hasChanged" so it always runs. With the
                    // operands swapped, short-circuiting would skip every merge after the first
                    // change.
                    hasChanged = mergeSharedMultipleMetadata(metadataDefinition, mainProgram, contentNode, metadataName, logger) || hasChanged;
                }
                else
                {
                    hasChanged = mergeSharedSingleMetadata(metadataDefinition, mainProgram, metadataName, logger) || hasChanged;
                }
            }
            
        }
        return hasChanged;
    }
    
    /**
     * Merge the content of a multiple metadata on an imported XML with its content on the same sub-program located in main zone. 
     * @param metadataDefinition the metadata definition and type
     * @param mainSubProgram The main sub-program to complete
     * @param contentNode The node of the sub-program.
     * @param metadataName The name of the metadata
     * @param logger logger
     * @return true if the main sub-program has changed
     * @throws RepositoryException if an error occurs
     */
    protected boolean mergeSharedMultipleMetadata(MetadataDefinition metadataDefinition, SubProgram mainSubProgram, Node contentNode, String metadataName, Logger logger) throws RepositoryException
    {
        // Only string-like multiple types are merged. Any other type is left untouched and
        // reported as unchanged.
        MetadataType type = metadataDefinition.getType();
        switch(type)
        {
            case STRING:
            case REFERENCE:
            case CONTENT:
                 // Values are pooled from every shared holder without duplicates. The main zone's
                 // current values survive only if some shared holder also has them.
                 String[] mergeValues = getMergeSharedStringArrayMetadata(mainSubProgram, metadataName, logger);
                 ModifiableCompositeMetadata metadataHolder = mainSubProgram.getMetadataHolder();
                 ExternalizableMetadataProvider.ExternalizableMetadataStatus status = ExternalizableMetadataHelper.getStatus(metadataHolder, metadataName);
                 
                 // An externally held metadata is written through the external setter so it keeps
                 // that status. Otherwise the plain value is replaced.
                 if (status == ExternalizableMetadataProvider.ExternalizableMetadataStatus.EXTERNAL)
                 {
                     return ExternalizableMetadataHelper.setExternalMetadata(metadataHolder, metadataName, mergeValues, true);
                 }
                 else
                 {
                     return ExternalizableMetadataHelper.setMetadata(metadataHolder, metadataName, mergeValues);
                 }
            default:
                String warnMessage = "La fusion des métadonnées n'est pas gérée pour le type '" + type.toString() + "'";
                logger.warn(warnMessage);
                return false;
        }
    }
    
    /**
     * Merge the content of a single metadata on an imported XML with its content on the same sub-program located in main zone. 
     * @param metadataDefinition the metadata definition and type
     * @param mainProgram The main sub-program to complete
     * @param metadataPath The path of the metadata
     * @param logger logger
     * @return true if the main sub-program has changed
     * @throws RepositoryException if an error occurs
     */
    protected boolean mergeSharedSingleMetadata(MetadataDefinition metadataDefinition, SubProgram mainProgram, String metadataPath, Logger logger) throws RepositoryException
    {
        MetadataType type = metadataDefinition.getType();
        switch(type)
        {
            case COMPOSITE:
                // A composite that is not a repeater is silently skipped, without the warning
                // given for other types.
                if (metadataDefinition instanceof RepeaterDefinition)
                {
                    return mergeSharedRepeaterMetadata(metadataDefinition, mainProgram, metadataPath, logger);
                }
                else
                {
                    return false;
                }
            default:
                String warnMessage = "La fusion des métadonnées n'est pas gérée pour le type '" + type.toString() + "'";
                logger.warn(warnMessage);
                return false;
        }
    }
    
    /**
     * Get the merged shared metadata. These values are the sum of others sub-programs on other zone with the same odf code.
     * The metadataPath should be a free text md 
     * @param mainSubProgram The main sub-program used for merging
     * @param metadataName The name of the metadata
     * @param logger logger
     * @return the set of distinct values for this md.
     * @throws RepositoryException if an error occurs
     */
    protected String[] getMergeSharedStringArrayMetadata(SubProgram mainSubProgram, String metadataName, Logger logger) throws RepositoryException
    {
        Set<String> values = new HashSet<>();
        
        // This call creates the shared-programs node if it is missing. So even a pure read can
        // leave a new node pending in the session.
        javax.jcr.Node sharedProgramRootNode = getSharedProgramRootNode(mainSubProgram, logger);
        NodeIterator nodes = sharedProgramRootNode.getNodes();
        while (nodes.hasNext())
        {
            javax.jcr.Node sharedProgramNode = nodes.nextNode();
            String code = sharedProgramNode.getName();
            // The child already exists because it comes from the iteration, so no node is created
            // here.
            ModifiableCompositeMetadata sharedMetaHolder = getSharedMetadataHolder(mainSubProgram, code, logger);
            // A holder without this metadata adds nothing instead of failing.
            String[] sharedValues = sharedMetaHolder.getStringArray(metadataName, new String[] {});
            
            values.addAll(Arrays.asList(sharedValues));
        }
        
        // The order comes from a HashSet and is not that of the holders. For example, {"b","a"}
        // and {"a","c"} give the three values a, b, c in an unspecified order.
        return values.toArray(new String[values.size()]);
    }
    
    /**
     * Merge the content of a repeater metadata on an imported XML with its content on the same sub-program located in main zone. 
     * @param metadataDefinition the metadata definition and type
     * @param mainSubProgram The main sub-program to complete
     * @param metadataName The name of the metadata
     * @param logger logger
     * @return true if the main sub-program has changed
     * @throws RepositoryException if an error occurs
     */
    protected boolean mergeSharedRepeaterMetadata(MetadataDefinition metadataDefinition, SubProgram mainSubProgram, String metadataName, Logger logger) throws RepositoryException
    {
        boolean hasChanged = false;
        
        // First delete the main content if exists
        if (mainSubProgram.getMetadataHolder().hasMetadata(metadataName))
        {
            mainSubProgram.getMetadataHolder().removeMetadata(metadataName);
            hasChanged = true;
        }
        
        // Then, add elements to the main repeater in the same order they are iterated on repository
        ModifiableCompositeMetadata mergedRepeater = null;
        // Entries are renumbered from 1 across all holders, in iteration order. For example,
        // holders with 2 and 3 entries give entries 1 to 5.
        int index = 1;
        
        javax.jcr.Node sharedProgramRootNode = getSharedProgramRootNode(mainSubProgram, logger);
        NodeIterator nodes = sharedProgramRootNode.getNodes();
        while (nodes.hasNext())
        {
            javax.jcr.Node sharedProgramNode = nodes.nextNode();
            String code = sharedProgramNode.getName();
            ModifiableCompositeMetadata sharedMetaHolder = getSharedMetadataHolder(mainSubProgram, code, logger);
            if (sharedMetaHolder.hasMetadata(metadataName))
            {
                ModifiableCompositeMetadata repeaterMetadata = sharedMetaHolder.getCompositeMetadata(metadataName);
                String[] entryNames = repeaterMetadata.getMetadataNames();
                for (String entryName : entryNames)
                {
                    ModifiableCompositeMetadata entry = repeaterMetadata.getCompositeMetadata(entryName);
                    // The repeater is created only when a first entry exists, so an empty repeater
                    // is never left behind.
                    if (mergedRepeater == null)
                    {
                        mergedRepeater = mainSubProgram.getMetadataHolder().getCompositeMetadata(metadataName, true);
                    }
                    ModifiableCompositeMetadata newEntry = mergedRepeater.getCompositeMetadata(String.valueOf(index), true);
                    // Each shared entry is copied into the new numbered entry, and the shared
                    // holder keeps its own copy.
                    entry.copyTo(newEntry);
                    index ++;
                    
                    hasChanged = true;
                }
            }
        }
        
        return hasChanged;
    }
    
    /**
     * Get the node holding the metadata of the main sub-program in the whole repository
     * @param mainProgram The main sub program used for merging
     * @param logger logger
     * @return the JCR node holding the metadata of the sub program
     * @throws RepositoryException if an error occurs
     * @see #SHARED_PROGRAMS_NODE_NAME
     */
    public javax.jcr.Node getSharedProgramRootNode(SubProgram mainProgram, Logger logger) throws RepositoryException
    {
        javax.jcr.Node node = mainProgram.getNode();
        javax.jcr.Node rootNode = null;
        // The node is created on first use. Nothing is saved here, so the addition stays pending
        // until the caller saves the session.
        if (node.hasNode(SHARED_PROGRAMS_NODE_NAME))
        {
            // Use the node
            rootNode = node.getNode(SHARED_PROGRAMS_NODE_NAME);
        }
        else
        {
            // Add the composite node
            rootNode = node.addNode(SHARED_PROGRAMS_NODE_NAME, "daltalia:compositeMetadata");
        }
        return rootNode;
    }
    
    /**
     * Get the metadata holder of a sub-program having the same odf code as the main program.
     * @param mainProgram The main sub-program used for merging
     * @param subProgramCode The code of the shared sub-program
     * @param logger logger
     * @return the metadata holder of the shared sub-program
     * @throws RepositoryException if an error occurs
     */
    public ModifiableCompositeMetadata getSharedMetadataHolder(SubProgram mainProgram, String subProgramCode, Logger logger) throws RepositoryException
    {
        javax.jcr.Node rootNode = getSharedProgramRootNode(mainProgram, logger);
        javax.jcr.Node node = null;
        // A missing code gets a new empty child node, which gives an empty holder rather than
        // null.
        if (rootNode.hasNode(subProgramCode))
        {
            // Use the node
            node = rootNode.getNode(subProgramCode);
        }
        else
        {
            // Add the composite node
            node = rootNode.addNode(subProgramCode, "daltalia:compositeMetadata");
        }
        
        // A new wrapper is built on each call. Writes through it go to the node, not to a cached
        // holder.
        return new JCRCompositeMetadata(node, _resolver);
    }
    
    /**
     * Check if the path of a metadata is valid.
     * The path should not be a composite one (contains '/')
     * The path should be defined in the descriptor of the content type
     * @param cType the content type of the sub program
     * @param metadataPath the path of the metadata
     * @param logger logger
     * @return true if te path is valid.
     */
    public boolean isValidMetadataPath(ContentType cType, String metadataPath, Logger logger)
    {
        // The existence check runs first, so an unknown name containing '/' gets the "n'existe
        // pas" warning rather than the composite one.
        if (cType.getMetadataDefinition(metadataPath) == null)
        {
            String warn = "La métadonnée '" + metadataPath + "' n'existe pas. Elle sera ignorée lors de la fusion de parcours partagés.";
            logger.warn(warn);
            return false;
        }
    
        // Even a defined path is rejected if it contains '/', because only top-level metadata are
        // merged.
        if (StringUtils.contains(metadataPath, "/"))
        {
            String warn = "Les métadonnées de type 'composite' ne sont pas supportées pour la fusion de parcours partagés: la métadonnée '" + metadataPath + " sera ignorée.";
            logger.warn(warn);
            return false;
        }
       
        return true;
    }
}
