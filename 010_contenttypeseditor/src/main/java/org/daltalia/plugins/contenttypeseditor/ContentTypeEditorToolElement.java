package org.daltalia.plugins.contenttypeseditor;

import java.util.Map;

import org.daltalia.core.ui.Callable;
import org.daltalia.core.ui.StaticClientSideElement;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Client side element of the content type editor tool, giving access to the information of a content type.
 */
public class ContentTypeEditorToolElement extends StaticClientSideElement
{
    
    /**
     * Resolved in service(); null until the component manager has serviced this element.
     */
    protected ContentTypeInformationsHelper _contentTypeInformationsHelper;

    @Override
    public void service(ServiceManager serviceMmanager) throws ServiceException
    {
        super.service(serviceMmanager);
        _contentTypeInformationsHelper = (ContentTypeInformationsHelper) serviceMmanager.lookup(ContentTypeInformationsHelper.ROLE);
    }
    
    /**
     * Get the information to display for a content type
     * @param contentTypeId The content type id. Not <code>null</code>
     * @param displayReferenceMetadataOnly Metadata related parameters form the UI
     * @return the information to display for a content type
     */
    @Callable (right="CMS_Rights_SeeContentTypeHierarchy", context="/cms")
    public Map<String, Object> getContentTypeInfos (String contentTypeId, boolean displayReferenceMetadataOnly)
    {
        return _contentTypeInformationsHelper.getContentTypeInfos(contentTypeId, displayReferenceMetadataOnly, false);
    }

}
