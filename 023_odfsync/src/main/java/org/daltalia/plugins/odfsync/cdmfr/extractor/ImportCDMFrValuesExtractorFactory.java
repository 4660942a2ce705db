package org.daltalia.plugins.odfsync.cdmfr.extractor;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.enumeration.OdfReferenceTableHelper;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.plugins.odfsync.cdmfr.ImportCDMFrContext;
import org.daltalia.plugins.odfsync.cdmfr.components.ImportCDMFrComponent;
import org.daltalia.plugins.odfsync.utils.ContentWorkflowDescription;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.extractor.ModelAwareValuesExtractor;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.w3c.dom.Element;

/**
 * Factory of {@link ImportCDMFrValuesExtractor}. Give us a possibility to have different extractors and different context if the model is different
 * 
 */
public class ImportCDMFrValuesExtractorFactory implements Component, Serviceable
{
    /** The role */
    public static final String ROLE = ImportCDMFrValuesExtractorFactory.class.getName();

    /** The Daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The content type extension point */
    protected ContentTypeExtensionPoint _contentTypeExtensionPoint;

    private OdfReferenceTableHelper _odfRefTableHelper;

    /**
     * Dependencies are looked up once, when the component is serviced; the getters return null
     * before that.
     */
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _contentTypeExtensionPoint = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _odfRefTableHelper = (OdfReferenceTableHelper) manager.lookup(OdfReferenceTableHelper.ROLE);
    }

    /**
     * Get the cdm specific model aware values extractor
     * @param contentElement the cdm element that need to be converted to a Content
     * @param component 'add or update content' component
     * @param content the content to create
     * @param contentType the content type
     * @param syncCode the synchronization code
     * @param context the context
     * @return the cdm specific model aware values extractor
     */
    public ModelAwareValuesExtractor getValuesExtractor(Element contentElement, ImportCDMFrComponent component, Content content, ContentType contentType, String syncCode, ImportCDMFrContext context)
    {
        // Order matters: the first matching content class picks the extractor, and any other
        // content falls back to the base extractor. Only program parts and courses receive the
        // sync code, which they use to build default codes for their course lists.
        if (content instanceof TraversableProgramPart)
        {
            return new ImportTraversableProgramPartValuesExtractor(contentElement, this, component, syncCode, context, contentType);
        }
        else if (content instanceof CourseList)
        {
            // Course lists and course parts get no sync code, since they do not derive child codes
            // from it.
            return new ImportCourseListValuesExtractor(contentElement, this, component, context, contentType);
        }
        else if (content instanceof Course)
        {
            return new ImportCourseValuesExtractor(contentElement, this, component, syncCode, context, contentType);
        }
        else if (content instanceof CoursePart)
        {
            return new ImportCoursePartValuesExtractor(contentElement, this, component, context, contentType);
        }
        else
        {
            return new ImportCDMFrValuesExtractor(contentElement, this, component, context, contentType);
        }
    }

    /**
     * Get the cdm specific model aware values extractor for program mentions
     * @param contentElement the cdm program mention element that need to be converted to a Content
     * @param component 'add or update content' component
     * @param context the context
     * @return the cdm specific model aware values extractor
     */
    public ModelAwareValuesExtractor getMentionValuesExtractor(Element contentElement, ImportCDMFrComponent component, ImportCDMFrContext context)
    {
        // Mentions are read against the program content type model with the base extractor, so
        // none of the child program part handling applies to them.
        ContentType contentType = (ContentType) _contentTypeExtensionPoint.getExtension(ContentWorkflowDescription.PROGRAM_WF_DESCRIPTION.getContentType());
        return new ImportCDMFrValuesExtractor(contentElement, this, component, context, contentType);
    }

    /**
     * Get the cdm specific model aware values extractor for subprogram which are shared
     * @param contentElement the cdm program mention element that need to be converted to a Content
     * @param component 'add or update content' component
     * @param context the context
     * @return the cdm specific model aware values extractor
     */
    public ModelAwareValuesExtractor getSharedSubProgramValuesExtractor(Element contentElement, ImportCDMFrComponent component, ImportCDMFrContext context)
    {
        // Shared subprograms are likewise read with the subprogram content type model and the base
        // extractor, not through the program part handling.
        ContentType contentType = (ContentType) _contentTypeExtensionPoint.getExtension(ContentWorkflowDescription.SUBPROGRAM_WF_DESCRIPTION.getContentType());
        return new ImportCDMFrValuesExtractor(contentElement, this, component, context, contentType);
    }

    /**
     * Get Daltalia Object Resolver
     * @return Daltalia Object Resolver
     */
    public DaltaliaObjectResolver getDaltaliaObjectResolver()
    {
        return _resolver;
    }

    /**
     * Get the content type extension point
     * @return the content type extension point
     */
    public ContentTypeExtensionPoint getContentTypeExtensionPoint()
    {
        return _contentTypeExtensionPoint;
    }

    /**
     * Gets the ODF reference table helper.
     * @return the {@link OdfReferenceTableHelper} instance.
     */
    public OdfReferenceTableHelper getODFReferenceTableHelper()
    {
        return _odfRefTableHelper;
    }

}
