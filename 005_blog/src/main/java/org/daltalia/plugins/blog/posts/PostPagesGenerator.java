/*
 * Streams a SAX document listing, for each blog post content the caller names, the pages that show
 * that post. The ids come from the object model's "parent-context" map, which must be filled
 * before generation. Each id is resolved to content, and the blog page handler supplies that
 * post's pages, each emitted with its id, sitemap path and parent page id. Both looked-up
 * components are set in service, so service must run before generate.
 */
package org.daltalia.plugins.blog.posts;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.blog.BlogPageHandler;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generator of blog post pages
 */
public class PostPagesGenerator extends ServiceableGenerator 
{
	/** Content resolver */
	protected DaltaliaObjectResolver _resolver;
	
	/** Blog handle providing methods about blog post */
	protected BlogPageHandler _blogRootPageHandler;

	@Override
	public void service(ServiceManager smanager) throws ServiceException
	{
		super.service(smanager);
		_resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
		_blogRootPageHandler = (BlogPageHandler) smanager.lookup(BlogPageHandler.ROLE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void generate() throws IOException, SAXException, ProcessingException
	{
		// The map and its "contentIds" list must both be present; an empty list still yields an
		// empty posts element.
		Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
		List<String> contentIds = (List<String>) jsParameters.get("contentIds");
		
		contentHandler.startDocument();
		XMLUtils.startElement(contentHandler, "posts");
		
			for (String contentId : contentIds)
			{
				Content content = _resolver.resolveById(contentId);
				
				// Ids that resolve to anything other than web content produce no post element at
				// all.
				if (content instanceof WebContent)
				{
					WebContent webContent = (WebContent) content;
					Set<Page> pages = _blogRootPageHandler.getPostPages(webContent); 
					
					AttributesImpl atts = new AttributesImpl();
					atts.addCDATAAttribute("id", contentId);
					XMLUtils.startElement(contentHandler, "post", atts);
					{
						for (Page page : pages)
						{
							// The attribute set is shared with the post element, so clearing it
							// keeps the post's id off each page.
							atts.clear();
							atts.addCDATAAttribute("id", page.getId());
							atts.addCDATAAttribute("path", page.getPathInSitemap());
							// Each page must have a parent here, since its id is read without a
							// check.
							atts.addCDATAAttribute("parentId", page.getParent().getId());
							
							XMLUtils.createElement(contentHandler, "page", atts);
						}
					} 
					XMLUtils.endElement(contentHandler, "post");
				}
			}
		
		XMLUtils.endElement(contentHandler, "posts");
		contentHandler.endDocument();
	}
}
