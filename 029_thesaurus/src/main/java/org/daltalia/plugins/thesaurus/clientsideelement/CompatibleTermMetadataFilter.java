/*
 * Decides whether a relation metadata may be offered for a set of source contents. When the source
 * types include the thesaurus item type, the first content's parent microthesaurus and that
 * microthesaurus's thesaurus must match, by name, the target metadata's widget parameters. Any
 * other source always passes. The DAO is looked up in service, which must run before filter.
 */
package org.daltalia.plugins.thesaurus.clientsideelement;

import java.util.Collection;
import java.util.Map;

import org.daltalia.cms.clientsideelement.relations.CompatibleContentMetadataFilter;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.thesaurus.MicroThesaurus;
import org.daltalia.plugins.thesaurus.Thesaurus;
import org.daltalia.plugins.thesaurus.ThesaurusDAO;
import org.daltalia.plugins.thesaurus.content.ThesaurusItemContentType;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Only allows a relation between a term to the target micro-thesaurus
 */
public class CompatibleTermMetadataFilter implements CompatibleContentMetadataFilter, Serviceable
{
    
    private ThesaurusDAO _thesaurusDAO;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _thesaurusDAO = (ThesaurusDAO) manager.lookup(ThesaurusDAO.ROLE);
    }

    @Override
    public boolean filter(String targetContentTypeName, MetadataDefinition targetMetadataDefinition, Collection<Content> sourceContents, Collection<String> sourceContentTypes)
    {
        if (sourceContentTypes.contains(ThesaurusItemContentType.ITEM_CONTENT_TYPE_ID))
        {
            // Only the first source content is checked, so the collection must not be empty and
            // all its contents are assumed to share one microthesaurus.
            MicroThesaurus microthesaurus = _thesaurusDAO.getParentMicrothesaurus(sourceContents.iterator().next());
            Thesaurus thesaurus = _thesaurusDAO.getParentThesaurus(microthesaurus);
            
            Map<String, I18nizableText> widgetParameters = targetMetadataDefinition.getWidgetParameters();
            // The labels of the I18nizableText widget parameters are used as plain names, so both
            // parameters must be defined on the target metadata.
            String thesaurusName = widgetParameters.get("thesaurusName").getLabel();
            String microthesaurusName = widgetParameters.get("microthesaurusName").getLabel();
            
            // Both names must match; a term from a same-named microthesaurus in another thesaurus
            // is rejected.
            return microthesaurus.getName().equals(microthesaurusName) && thesaurus.getName().equals(thesaurusName);
        }
        
        return true;
    }
}
