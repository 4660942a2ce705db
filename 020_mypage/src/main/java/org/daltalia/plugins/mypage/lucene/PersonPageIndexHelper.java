package org.daltalia.plugins.mypage.lucene;

import java.util.Collections;

import org.daltalia.cms.contenttype.ContentIndexer;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.repository.Content;
import org.daltalia.web.lucene.FieldNames;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Helper to index personal pages
 */
public final class PersonPageIndexHelper implements FieldNames
{
    private PersonPageIndexHelper()
    {
        // empty
    }
    
    /**
     * Index the person page
     * @param content The person page content
     * @param contentType The type of the person content
     * @param siteName The the site name
     * @param sitemapName The sitemap name
     * @param templateName The template name
     * @param indexWriter  The index writer to use
     * @throws Exception if an error occurs
     */
    public static void index(Content content, ContentType contentType, String siteName, String sitemapName, String templateName, IndexWriter indexWriter) throws Exception
    {
        String pageId = "ldapperson-" + content.getId();
        String contentTitle = content.getTitle();
        
        String login = content.getMetadataHolder().getString("login", null);
        String uri = sitemapName + "/_plugins/mypage/" + templateName + "/content/" + login;
        Document document = new Document();
        document.add(new Field("id", pageId, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("type", "page", Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("uri", uri, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("site", siteName, Field.Store.YES, Field.Index.NOT_ANALYZED));
        
        document.add(new Field("long-title", contentTitle, Field.Store.YES, Field.Index.ANALYZED));
        document.add(new Field("title-for-sorting", contentTitle, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("full", contentTitle, Field.Store.NO, Field.Index.ANALYZED));
        
        document.add(new Field("full", contentTitle, Field.Store.NO, Field.Index.ANALYZED));
        
        ContentIndexer contentIndexer = contentType.getContentIndexer();
        contentIndexer.indexContent(content, document, Collections.<String, String>emptyMap());
        
        indexWriter.updateDocument(new Term("id", pageId), document);
    }
    
    /**
     * Unindex the person page
     * @param contentId the person content id
     * @param indexWriter  The index writer to use
     * @throws Exception if an error occurs
     */
    public static void unindex(String contentId, IndexWriter indexWriter) throws Exception
    {
        String pageId = "ldapperson-" + contentId;
        indexWriter.deleteDocuments(new Term("id", pageId));
    }
}
