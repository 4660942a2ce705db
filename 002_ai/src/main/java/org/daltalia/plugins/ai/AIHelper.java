package org.daltalia.plugins.ai;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Repository;

import org.daltalia.cms.search.query.DocumentTypeQuery;
import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.solr.SearcherFactory;
import org.daltalia.cms.search.solr.SolrClientProvider;
import org.daltalia.cms.transformation.URIResolver;
import org.daltalia.cms.transformation.URIResolverExtensionPoint;
import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.core.ui.Callable;
import org.daltalia.core.upload.Upload;
import org.daltalia.core.upload.UploadManager;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.plugins.ai.provider.AIProvider;
import org.daltalia.plugins.ai.provider.AIProviderExtensionPoint;
import org.daltalia.plugins.ai.search.CacheContentVersionChunk;
import org.daltalia.plugins.ai.search.VectorQuery;
import org.daltalia.plugins.explorer.resources.Resource;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectIterator;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.repository.provider.WorkspaceSelector;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.daltalia.web.WebHelper;
import org.daltalia.web.renderingcontext.RenderingContext;
import org.daltalia.web.renderingcontext.RenderingContextHandler;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.repository.site.SiteManager;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.tika.Tika;

/**
 * Helper used to access to daltalia function of AI.
 */
@SuppressWarnings("deprecation")
public class AIHelper extends AbstractLogEnabled implements Component, DeferredServiceable, Contextualizable, Serviceable, Initializable
{
    /** Avalon role **/
    public static final String ROLE = AIHelper.class.getName();

    /** Name of optional site configuration to specify the AI Image generation prompt */
    public static final String SITE_CONFIG_IMAGE_PROMPT = "aiImagePrompt";

    /** Name of optional site configuration to specify the AI text generation prompt */
    public static final String SITE_CONFIG_TEXT_PROMPT = "aiTextPrompt";

    /** Name of site configuration to activate semantic search */
    public static final String SITE_CONFIG_SEMANTIC_INDEXATION_ACTIVATE = "aiSemanticIndexationActivate";

    /** Name of site configuration to activate chatbot */
    public static final String SITE_CONFIG_CHAT_ACTIVATE = "aiChatActivate";

    /** Name of optional site configuration to specify the AI chat prompt */
    public static final String SITE_CONFIG_CHAT_PROMPT = "aiChatPrompt";

    /** Name of optional site configuration to specify the AI chat name */
    public static final String SITE_CONFIG_CHAT_NAME = "aiChatName";
    
    /**
     * Upper bound on the length put into the summary prompt, whatever maxLength callers ask for.
     */
    private static final int __TEXT_SUMMARIZE_MAXLENGTH = 1000;
    private static final String __TEXT_SUMMARIZE_PROMPT_PREFIX = "Create a summary of the following user provided text in **{maxLength} characters maximum**. Do not exceed this limit."
            + "The summary is to be used in a search results page. Provide the answer in the language of the text to be summarized. Not another language. Provide the answer without any formating, title, or quotes, just raw text. "
            + "If the text is incomprehensible, or if it's just a few words: just return the same text. ";
    private static final String __IMAGE_GENERATION_PROMPT_PREFIX = "Generate an image/illustration/photo to illustrate the following user provided text. The image must have no text (if any it should be in the same language as the text). ";
    
    private static final String CONFIG_ACTIVATE = "ai.active";
    private static final String CONFIG_PROVIDER = "ai.provider";
    
    private static final String __CHAT_SUMMARY_PREFIX = "Here is a context:";
    private static final String __CHAT_SUMMARY_SUFFIX = "With the preceding context and the following sentence, tell me what I have to search in a semantic search engine ? don't add any fluff, just the keywords. Here is the senence:";
    /**
     * "{url}" is the only placeholder here, filled with the site URL in getChatPromptAndName.
     */
    private static final String __CHAT_PROMPT_SUFFIX = """
            \nFor the user, you should never refer to a "document" but rather a "page on the website {url}".
            The correspondence between the document and the page is established by looking at the first two lines of each document.
            The first line contains the page title.
            The second line contains the URL of the page directly behind the text in brackets [URL to view the page online].
            The following lines correspond to the content of the page.

            To do this:
            1. Analyze the user's request.
            2. Search the pages provided in the store.
            3. Select relevant passages and extract them.
            4. Provide a clear and concise response based on this information.
            5. Systematically retrieve the exact URLs from the beginning lines of each page and provide them as clickable links.
               - Strict extraction after the marker [URL to view the page online].
               - Validation: the page title must match the context of the request.

            You can also use certain tools if necessary:
            - **highlightArea**: to visually mark an area in the interface.
            - **browseToPage**: to navigate to a page, only after explicit confirmation from the user.

            # Output format
            - Provide a brief paragraph response.
            - Avoid unnecessary technical jargon.
            - Provide a mandatory list of clickable links to the corresponding pages.
            - A clickable link should use the following format: [link text](URL).
            - If no link can be provided, explain why.

            # Additional suggestions
            Propose 1 to 2 questions that the user might ask next. Phrase them as the user would speak to the assistant.
            Expected format:
            ```suggestions
            Tell me more about...
            What is the procedure for...
            ```

            # Additional rules
            - If no exact match is found, provide the closest information while specifying the divergence.
            - If nothing relevant is found, simply say: "I found no relevant information on the site".
            - Never mention the word "document" in front of the user.
            - Be attentive to sensitive information.
            """;
    /**
     * "{chunks}" receives the JSON array built in askChatbot. The field names described here must
     * match the keys put in each chunk map.
     */
    private static final String __CHAT_PROMPT_CONTEXT = """
            The context is structured in JSON format, as an array containing the documents to be used. Each document have:
            - a "chunk_content" field corresponding to the text to be used to formulate the response. This content is divided in fields and each field introduced by "**label of the field**:" : the field labels are not part of the content it self but help you understand its value,
            - a "chunk_uri" field corresponding to the URL of the page. If "chunk_uri" is empty, do not invent a link, just do not put a link.

            Here are the chunks: {chunks}""";
    /**
     * "{name}" receives the site's chat name, or an empty string.
     */
    private static final String __CHAT_PROMPT_INTRODUCTION = "You are a siteweb assistant named {name}";
    
    private static final String _CACHE_ID = AIHelper.class.getName();
    
    private static final int __MAX_NUMBER_OF_CHUNKS = 20;

    /** The AI provider extension point */
    protected AIProviderExtensionPoint _aiProviderEP;
    /** Avalon Component */
    protected UploadManager _uploadManager;

    /** Avalon component */
    protected CurrentUserProvider _currentUserProvider;
    /** Avalon component */
    protected JSONUtils _jsonUtils;
    
    /** The search factory */
    protected SearcherFactory _searcherFactory;
    /** The URI resolver extension point */
    protected URIResolverExtensionPoint _uriResolverEP;
    /** The daltalia resolver */
    protected DaltaliaObjectResolver _daltaliaObjectResolver;
    /** The Solr client provider */
    protected SolrClientProvider _solrClientProvider;
    
    /** The site manager */
    protected SiteManager _siteManager;
    /** The Avalon context */
    protected Context _context;
    /** The workspace selector */
    protected WorkspaceSelector _workspaceSelector;
    /** The JCR repository */
    protected Repository _repository;
    
    /** The cache manager */
    protected AbstractCacheManager _cacheManager;
    /** The rendering context manager */
    protected RenderingContextHandler _renderingContextHandler;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // initialize creates the cache through this manager, so it is looked up here in service
        // rather than with the deferred lookups below.
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
    }
    
    @Override
    public void initialize () throws Exception
    {
        // This is a request cache, so an embedding is reused only within the same request. The
        // same text embedded twice in one request, for example a question used both as fallback
        // and elsewhere, reaches the provider once.
        _cacheManager.createRequestCache(_CACHE_ID, new I18nizableText("plugin.ai", "PLUGINS_AI_CACHE_EMBEDDING_LABEL"), new I18nizableText("plugin.ai", "PLUGINS_AI_CACHE_EMBEDDING_DESCRIPTION"), true);
    }

    @Override
    public void deferredService(ServiceManager manager) throws ServiceException
    {
        _aiProviderEP = (AIProviderExtensionPoint) manager.lookup(AIProviderExtensionPoint.ROLE);
        _uploadManager = (UploadManager) manager.lookup(UploadManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);

        _siteManager = (SiteManager) manager.lookup(SiteManager.ROLE);
        
        _jsonUtils = (JSONUtils) manager.lookup(JSONUtils.ROLE);
        
        _searcherFactory = (SearcherFactory) manager.lookup(SearcherFactory.ROLE);
        _solrClientProvider = (SolrClientProvider) manager.lookup(SolrClientProvider.ROLE);
        
        _uriResolverEP = (URIResolverExtensionPoint) manager.lookup(URIResolverExtensionPoint.ROLE);
        _daltaliaObjectResolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workspaceSelector = (WorkspaceSelector) manager.lookup(WorkspaceSelector.ROLE);
        
        _repository = (Repository) manager.lookup(Repository.class.getName());
        _renderingContextHandler = (RenderingContextHandler) manager.lookup(RenderingContextHandler.ROLE); 
    }

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    /**
     * Check if AI features are enabled
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled()
    {
        // Every feature test goes through this, so the global switch is read on each call rather
        // than once at startup.
        return getCurrentAIProvider() != null;
    }

    /**
     * Magic call, that summarizes the given text.
     * @param text The text to summarize.
     * @param maxLength The maximum number of characters in the summary.
     * @return A map holding the summary, or an error entry if an error occurs or AI features are disabled.
     */
    @Callable(rights = "AI_Rights_Use")
    public Map<String, String> textToSummary(String text, int maxLength)
    {
        try
        {
            if (isEnabled())
            {
                // A disabled provider and a failed call both produce the same {"error": "error"}
                // map.
                return Map.of("summary", getCurrentAIProvider().textToSummary(text, maxLength));
            }
        }
        catch (Exception e)
        {
            getLogger().error("Error while summarizing text", e);
        }

        return Map.of("error", "error");
    }

    /**
     * Check if AI features allow image generation
     * @return true if enabled, false otherwise
     */
    public boolean isImageGenerationSupported()
    {
        AIProvider aiProvider = getCurrentAIProvider();
        if (aiProvider == null)
        {
            return false;
        }
        return aiProvider.isImageGenerationSupported();
    }

    /**
     * Test if provider used to compute embeddings
     * @return true if yes, false otherwise
     */
    public boolean isEmbeddingSupported()
    {
        AIProvider aiProvider = getCurrentAIProvider();
        return aiProvider != null && aiProvider.isEmbeddingSupported();
    }

    /**
     * Test if semantic indexation is allowed on the given site
     * @param siteName Site name to test
     * @return true if semantic indexation is allowed on the given site
     */
    public boolean isSemanticIndexationActivated(String siteName)
    {
        AIProvider aiProvider = getCurrentAIProvider();
        if (aiProvider == null || !aiProvider.isEmbeddingSupported())
        {
            return false;
        }
        
        try
        {
            Site site = _siteManager.getSite(siteName);
            // An unset option is null and counts as not activated.
            return site.getValue(SITE_CONFIG_SEMANTIC_INDEXATION_ACTIVATE) == Boolean.TRUE;
        }
        catch (UnknownDaltaliaObjectException e)
        {
            getLogger().warn("There is no site '{}'", siteName);
            return false;
        }
    }


    /**
     * Test if chatbot is activated on the given site
     * @param siteName Site name to test
     * @return true if chatbot is activated on the given site
     */
    public boolean isChatbotEnabled(String siteName)
    {
        AIProvider aiProvider = getCurrentAIProvider();
        // Chat needs embedding support because the user's question is embedded to search the
        // indexed chunks.
        if (aiProvider == null || !aiProvider.isEmbeddingSupported())
        {
            return false;
        }
        
        try
        {
            Site site = _siteManager.getSite(siteName);
            // Chat also requires semantic indexation, since answers are built only from indexed
            // chunks. A missing value fails the Boolean.TRUE test and counts as off.
            return site.getValue(SITE_CONFIG_CHAT_ACTIVATE) == Boolean.TRUE
                    && site.getValue(SITE_CONFIG_SEMANTIC_INDEXATION_ACTIVATE) == Boolean.TRUE;
        }
        catch (UnknownDaltaliaObjectException e)
        {
            getLogger().warn("There is not site '{}'", siteName);
            return false;
        }
    }
    
    /**
     * Magic call, that generates an image from the given text.
     * @param text The text to generate an image from.
     * @param name The name of the image.
     * @return The description of the uploaded image, or an error entry if an error occurs or image generation is not supported.
     */
    @Callable(rights = "AI_Rights_Use")
    public Map<String, Object> textToImage(String text, String name) 
    {
        try
        {
            if (isImageGenerationSupported())
            {
                Map<String, Object> imageAsJson = new HashMap<>();
                
                // The provider returns a file path that this method owns: the finally block
                // deletes it whether or not the upload succeeded.
                Path image = getCurrentAIProvider().textToImage(text);
                try (InputStream is = Files.newInputStream(image))
                {
                    Upload storeUpload = _uploadManager.storeUpload(
                            _currentUserProvider.getUser(),
                            name + "-AI-generated" + "." + StringUtils.substringAfterLast(image.toString(), ".") , 
                            is
                    );
                    _fillSuccess(storeUpload, imageAsJson);
                    return imageAsJson;
                }
                catch (Exception e)
                {
                    getLogger().error("Error while accessing to the image", e);
                    return Map.of("error", "error");
                }
                finally
                {
                    // If the delete itself throws, the outer catch logs it and the method returns
                    // the error map.
                    Files.delete(image);
                }
            }
        } catch (Exception e) 
        {
            getLogger().error("Error while generating the image", e);
        }
        return  Map.of("error", "error");
    }
    
    /**
     * Get a summary of the content of the given resource.
     * @param resource The resource from which we need a summary.
     * @param maxLength The maximum number of characters in the summary.
     * @return The summary, or null if AI features are disabled.
     * @throws Exception If an error occurs while computing the summary
     */
    public String resourceToSummary(Resource resource, int maxLength) throws Exception
    {
        if (isEnabled())
        {
            try (InputStream is = resource.getInputStream())
            {                
                Tika tika = new Tika();
                // -1 lifts Tika's default limit on extracted text length, so the whole resource is
                // sent for summarizing however large it is.
                tika.setMaxStringLength(-1);
                String text= tika.parseToString(is);
                
                return getCurrentAIProvider().textToSummary(text, maxLength);
            }
        }
        
        // Null means AI features are off. Errors during extraction or summarizing propagate to the
        // caller instead.
        return null;
    }

    private void _fillSuccess(Upload upload, Map<String, Object> result)
    {
        result.put("success", true);
        result.put("id", upload.getId());
        result.put("filename", upload.getFilename());
        result.put("size", upload.getLength());
        result.put("viewHref", _getUrlForView(upload));
        result.put("downloadHref", _getUrlForDownload(upload));
    }

    private String _getUrlForView(Upload upload)
    {
        // Relative URLs, resolved by the client against the current server.
        return "/plugins/core/upload/file?id=" + upload.getId();
    }

    private String _getUrlForDownload(Upload upload)
    {
        return "/plugins/core/upload/file?id=" + upload.getId() + "&download=true";
    }

    /**
     * Get the configured AI provider
     * @return The AI provider, or null if AI features are not active
     */
    protected AIProvider getCurrentAIProvider()
    {        
        // AI features are on only when "ai.active" is Boolean.TRUE. An unset value counts as off,
        // and every feature check then returns false or null.
        if (Config.getInstance().getValue(CONFIG_ACTIVATE) == Boolean.TRUE)
        {
            String providerID = Config.getInstance().getValue(CONFIG_PROVIDER);
            return  _aiProviderEP.getExtension(providerID);
        }

        return null;
    }
    /**
     * Get the full prompt for text summarization
     * @param maxLength The maximum number of characters
     * @return The full prompt to use
     */
    public String getTextSummaryPrompt(int maxLength)
    {
        String siteName = null;
        Request request = ContextHelper.getRequest(_context);
        if (request != null)
        {            
            siteName = WebHelper.getSiteName(request);
        }

        String prompt = "";

        if (StringUtils.isNotBlank(siteName))
        {            
            try
            {
                Site site = _siteManager.getSite(siteName);
                prompt = (String) site.getValue(SITE_CONFIG_TEXT_PROMPT);
                // A period is appended only when missing, so the site prompt reads as a sentence
                // after the fixed prefix.
                prompt = Strings.CS.appendIfMissing(prompt, ".");
            }
            catch (UnknownDaltaliaObjectException e)
            {
                getLogger().warn("There is not site '{}' to generate an image prompt", siteName);
            }
        }

        
        // The replace runs on the whole string, so a "{maxLength}" written in the site prompt is
        // filled too. The limit is capped at 1000: 300 gives "300", 5000 gives "1000".
        return (__TEXT_SUMMARIZE_PROMPT_PREFIX + prompt).replace("{maxLength}", Integer.toString(Math.min(maxLength, __TEXT_SUMMARIZE_MAXLENGTH)));
    }
    
    /**
     * Get the full prompt for image generation
     * @return The full prompt to use
     */
    public String getImageGenerationPrompt()
    {
        String siteName = null;
        Request request = ContextHelper.getRequest(_context);
        if (request != null)
        {            
            siteName = WebHelper.getSiteName(request);
        }

        String prompt = "";

        if (StringUtils.isNotBlank(siteName))
        {            
            try
            {
                Site site = _siteManager.getSite(siteName);
                prompt = (String) site.getValue(SITE_CONFIG_IMAGE_PROMPT);
                prompt = Strings.CS.appendIfMissing(prompt, ".");
            }
            catch (UnknownDaltaliaObjectException e)
            {
                getLogger().warn("There is not site '{}' to generate an image prompt", siteName);
            }
        }

        return __IMAGE_GENERATION_PROMPT_PREFIX + prompt;
    }
    
    private Pair<String, String> getChatPromptAndName()
    {
        String siteName = null;
        Request request = ContextHelper.getRequest(_context);
        if (request != null)
        {            
            siteName = WebHelper.getSiteName(request);
        }

        String prompt = "";
        String name = "";

        if (StringUtils.isNotBlank(siteName))
        {            
            try
            {
                Site site = _siteManager.getSite(siteName);
                prompt = (String) site.getValue(SITE_CONFIG_CHAT_PROMPT);
                // Method calls bind tighter than "+", so "{url}" is replaced only inside the fixed
                // suffix, never in the site's own chat prompt. The suffix begins with a newline,
                // so it starts on its own line after the site prompt.
                prompt = Strings.CS.appendIfMissing(prompt, ".") + __CHAT_PROMPT_SUFFIX
                                    .replace("{url}", site.getUrl());
                name = (String) site.getValue(SITE_CONFIG_CHAT_NAME);
            }
            catch (UnknownDaltaliaObjectException e)
            {
                getLogger().warn("There is not site '{}' to get the chat prompt", siteName);
            }
        }
        
        // Without a request or a known site, both values are empty strings, never null.
        return Pair.of(prompt, name);
    }
    
    /**
     * Call the chatbot llm
     * @param userMessage The question to ask.
     * @param historyJson The previous messages of the conversation, as JSON
     * @param siteName The name of the site.
     * @param sitemapName The name of the sitemap.
     * @return the answer
     * @throws IOException when serialization exception fails
     */
    @Callable(rights = "*")
    public String askChatbot(String userMessage, String historyJson, String siteName, String sitemapName) throws IOException
    {
        // Returns null unless the site has both chat and semantic indexation enabled and the
        // provider supports embeddings.
        if (!isChatbotEnabled(siteName))
        {
            return null;
        }
        AIProvider provider = getCurrentAIProvider();
        
        // The history is parsed once and used twice: for the keyword rewrite and for the final
        // answer.
        List<Object> historyList = _jsonUtils.convertJsonToList(historyJson);
        try
        {
            // Summarize the question
            List<Float> queryVector = null;
            // With a history, the model is first asked to rewrite the question as search keywords
            // in the light of the earlier messages. That rewrite is what gets embedded, so a
            // follow-up like "and its price?" still finds the right chunks.
            if (historyList != null && historyList.size() > 0)
            {
                // MessageWindowChatMemory keeps at most 500 messages and evicts the oldest beyond
                // that, so a very long history is trimmed.
                ChatMemory memory = MessageWindowChatMemory.withMaxMessages(500);
                memory.add(SystemMessage.from(__CHAT_SUMMARY_PREFIX));
                _addHistoryToChatMemory(historyList, memory);
                memory.add(SystemMessage.from(__CHAT_SUMMARY_SUFFIX));
                memory.add(UserMessage.from(userMessage));
                String aiResponse = provider.askChatbot(memory);
                if (aiResponse != null)
                {                    
                    queryVector = computeEmbedding(aiResponse);
                }
            }
            // This is reached when there is no history, or when the rewrite call returned null.
            if (queryVector == null)
            {
                // Fallback : at least embed user question
                queryVector = computeEmbedding(userMessage);
            }
            
            // Call the search engine with filter queries on the embedding vector, site and text
            List<Map<String, Object>> contextChunks = new ArrayList<>();
            // The query vector must come from the same provider that embedded the indexed chunks,
            // otherwise the similarity search is meaningless.
            Query q = new VectorQuery("chunk_embedding", queryVector);
            SearcherFactory.Searcher searcher = _searcherFactory.create()
                                    .withQuery(q)
                                    .addFilterQuery(new DocumentTypeQuery("chunk_embedding"))
                                    .addFilterQueryString("site:" + ClientUtils.escapeQueryChars(siteName))
                                    .addFilterQueryString("content-languages:" + ClientUtils.escapeQueryChars(StringUtils.defaultString(sitemapName)))
                                    .withLimits(0, __MAX_NUMBER_OF_CHUNKS)
                                    .setCheckRights(true);
            DaltaliaObjectIterable<CacheContentVersionChunk> chunks = searcher.search();
            DaltaliaObjectIterator<CacheContentVersionChunk> iterator = chunks.iterator();
            while (iterator.hasNext())
            {
                CacheContentVersionChunk chunk = iterator.next();
                String uri = _getContentURL(chunk.getContentId());
                if (StringUtils.isNotBlank(uri))
                {
                    // Only chunks of existing contents
                    String chunkContent = (String) chunk.getValue("content");
                    Map<String, Object> chunkMap = new HashMap<>();
                    // The keys "chunk_content" and "chunk_uri" are named in the text of
                    // __CHAT_PROMPT_CONTEXT. Renaming them here means changing that prompt too.
                    chunkMap.put("chunk_content", chunkContent);
                    chunkMap.put("chunk_uri", uri);
                    contextChunks.add(chunkMap);
                }
            }
            
            // Call the chat api with the system propmt, the history and the real user question
            String contextJsonString = _jsonUtils.convertObjectToJson(contextChunks);
            String context = __CHAT_PROMPT_CONTEXT.replace("{chunks}", contextJsonString);
            ChatMemory memory = MessageWindowChatMemory.withMaxMessages(500);
            Pair<String, String> promptAndName = getChatPromptAndName();
            // One system message holds the introduction, then the site prompt with its suffix,
            // then the chunk context. History follows, and the current question goes last so the
            // model answers it. With no site found, the name is empty and the introduction ends
            // with "named ".
            memory.add(SystemMessage.from(__CHAT_PROMPT_INTRODUCTION.replace("{name}", promptAndName.getRight()) + "\n" + promptAndName.getLeft()  + "\n" + context));
            _addHistoryToChatMemory(historyList, memory);
            memory.add(UserMessage.from(userMessage));

            String aiResponse = provider.askChatbot(memory);
            // Any exception in the whole exchange is logged and also ends in null, so callers
            // cannot tell failure from a disabled chatbot.
            return aiResponse != null ? aiResponse : null;
        }
        catch (Exception e)
        {
            getLogger().error("Error while getting chatbot response", e);
        }

        return null;
    }
    
    private void _addHistoryToChatMemory(List<Object> historyList, ChatMemory memory)
    {
        if (historyList != null)
        {            
            for (Object o : historyList)
            {
                // Each history entry must be a map. Anything else throws ClassCastException, which
                // askChatbot catches and turns into a null answer.
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) o;
                String role = (String) map.get("role");
                String text = (String) map.get("text");
                
                // Only the roles "user" and "ai" are replayed. Entries with any other or missing
                // role are skipped without error.
                if ("user".equals(role))
                {
                    memory.add(UserMessage.from(text));
                }
                else if ("ai".equals(role))
                {
                    memory.add(AiMessage.from(text));
                }
            }
        }
    }
    
    private String _getContentURL(String contentId)
    {
        // Fake rendering context to be allowed to resolve uri
        RenderingContext currentRenderingContext = _renderingContextHandler.getRenderingContext();
        // Only the BACK context is swapped for PREVIEW. Any other context is left as is, and the
        // finally block always puts back the context that was current on entry, even after an
        // early return or an exception.
        if (currentRenderingContext == RenderingContext.BACK)
        {
            _renderingContextHandler.setRenderingContext(RenderingContext.PREVIEW);
        }
        
        try
        {
            DaltaliaObject obj = _daltaliaObjectResolver.resolveById(contentId);
            if (obj instanceof WebContent)
            {
                WebContent webContent = (WebContent) obj;
                // Only the first referencing page gives the URL. A content that no page references
                // yields "", and askChatbot then drops its chunk.
                Optional<Page> firstPage = webContent.getReferencingPages().stream().findFirst();
                if (firstPage.isPresent())
                {
                    URIResolver uriResolver = _uriResolverEP.getResolverForType("page");
                    if (uriResolver != null)
                    {                    
                        return uriResolver.resolve(firstPage.get().getId(), false, true, false);
                    }
                }
            }
            else if (obj instanceof Resource)
            {
                // A Resource
                Resource resource = (Resource) obj;
                URIResolver uriResolver = _uriResolverEP.getResolverForType("attachment-content");
                if (uriResolver != null)
                {                    
                    return uriResolver.resolve(resource.getId(), false, true, false);
                }
            }
            // An empty string rather than null tells the caller there is no usable URL, and
            // askChatbot filters it out with isNotBlank.
            return "";
        }
        catch (Exception e)
        {
            // Any failure to resolve the id is logged as a warning and ends as "", so one stale
            // chunk does not abort the whole chat answer.
            getLogger().warn("The embedding vector references an unexisting daltalia object : " + contentId, e);
            return "";
        }
        finally
        {
            // Reset previous rendering context
            _renderingContextHandler.setRenderingContext(currentRenderingContext);
        }
    }
    
    /**
     * Compute the vector embedding for the given text. Use ONLY if {@link #isEmbeddingSupported()}
     * Uses cache {@link #_CACHE_ID}
     * @param text The text
     * @return The vector
     */
    public List<Float> computeEmbedding(String text)
    {
        // The key is the exact text: strings that differ only by a space or by case are embedded
        // separately.
        return _getCache().get(text, t -> 
        {
            AIProvider provider = getCurrentAIProvider();
            if (provider != null && provider.isEmbeddingSupported())
            {
                return provider.computeEmbedding(t);
            }
            
            return null;
        });
    }
    
    /**
     * Get the vector dimension. Use ONLY if {@link #isEmbeddingSupported()}
     * @return The vector dimensions or -1 if the current provider does not supports embedding
     */
    public int getEmbeddingDimension()
    {
        // -1 signals that embeddings are not available, so callers must check for it before sizing
        // vectors.
        AIProvider provider = getCurrentAIProvider();
        if (provider != null && provider.isEmbeddingSupported())
        {            
            return provider.getEmbeddingDimension();
        }
        
        return -1;
    }

    /**
     * Get the embedding key of the embedding generator. Use ONLY if {@link #isEmbeddingSupported()}
     * @return The embedding key
     */
    public String getEmbeddingGeneratorKey()
    {
        AIProvider provider = getCurrentAIProvider();
        // Returns null only when AI features are off. The key is returned even if the provider
        // does not support embeddings.
        if (provider != null)
        {            
            return provider.getEmbeddingKey();
        }
        
        return null;
    }

    private Cache<String, List<Float>> _getCache()
    {
        // The cache is the request cache created in initialize under _CACHE_ID.
        return _cacheManager.get(_CACHE_ID);
    }
}
