/*
 * Removes the search-index entries of ODF program pages when a content is unpublished. The
 * observer accepts only events whose id is "content.unpublished", and it is given the ODF root
 * page and a map of programs. It opens one Lucene IndexWriter on the index of the root page's
 * sitemap, unindexes each program's page under that root, then optimizes and closes the writer.
 * service must run first, because the page indexer it looks up supplies the analyzer for the
 * writer.
 */
package org.daltalia.plugins.odfweb.observation;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.web.lucene.IndexerHelper;
import org.daltalia.web.lucene.PageIndexer;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Observer for workflow state change on content
 */
public class LuceneContentUnpublishedObserver extends AbstractODFObserver
{
    /** The Lucene page indexer */
    protected PageIndexer _pageIndexer;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The parent is serviced first so that inherited members are set, such as the context used
        // to find the index directory.
        super.service(manager);
        _pageIndexer = (PageIndexer) manager.lookup(PageIndexer.ROLE);
    }
    
    public boolean supports(Event event)
    {
        return event.getId().equals("content.unpublished");
    }
    
    @Override
    public int getPriority(Event event)
    {
        return 500;
    }
    
    @Override
    protected void _internalObserve(Event event, Page rootOdfPage, Map<String, Program> programs)
    {
        Sitemap sitemap = rootOdfPage.getSitemap();
        // The directory depends on both the site name and the sitemap name, so every program in
        // this call is removed from one shared index.
        File indexDir = IndexerHelper.getIndexDir(_cocoonContext, sitemap.getSiteName(), sitemap.getName());

        IndexWriter indexWriter = null;
        try
        {
            // One writer serves every program of the event. If opening it throws an IOException,
            // nothing is unindexed and the error is logged below.
            indexWriter = new IndexWriter(FSDirectory.open(indexDir), _pageIndexer.getAnalyzer(sitemap), IndexWriter.MaxFieldLength.UNLIMITED);
            
            for (Program program : programs.values())
            {
                try
                {
                    StringBuilder programPathBuilder = new StringBuilder();
                    
                    programPathBuilder.append(program.getDegree())
                                      .append('/')
                                      .append(program.getMetadataHolder().getString("domain"))
                                      .append('/')
                                      .append(program.getName());
                    
                    // The child path is degree/domain/name relative to the ODF root page. A
                    // program with no such page throws UnknownDaltaliaObjectException, which is
                    // logged, and the loop goes on.
                    Page programPage = (Page) rootOdfPage.getChild(programPathBuilder.toString());
                    
                    IndexerHelper.unIndexPage(programPage, indexWriter, getLogger());
                }
                catch (UnknownDaltaliaObjectException e)
                {
                    getLogger().error("There is no page corresponding to the program " + program, e);
                }
                catch (Exception e)
                {
                    // Any other failure for one program is logged, and the loop goes on to the
                    // next program.
                    getLogger().error("Unable to index progam " + program, e);
                }
            }
            
            // Runs once, after all removals. An IOException thrown here reaches the same handler
            // as a failed open.
            indexWriter.optimize();
        }
        catch (IOException e)
        {
            getLogger().error("Unable to open IndexWriter at " + indexDir, e);
        }
        finally
        {
            // The writer is still null when its construction failed, so there is nothing to close.
            // Closing in finally releases the index even after an error.
            if (indexWriter != null)
            {
                try
                {
                    indexWriter.close();
                }
                catch (Exception e)
                {
                    getLogger().error("Unable to close index for event: " + event, e);
                }
            }
        }
    }

}
