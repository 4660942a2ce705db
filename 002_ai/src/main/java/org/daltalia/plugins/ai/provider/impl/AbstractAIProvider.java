package org.daltalia.plugins.ai.provider.impl;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.image.Image;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.exception.AuthenticationException;
import dev.langchain4j.exception.RateLimitException;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.daltalia.core.util.HttpUtils;
import org.daltalia.plugins.ai.AIHelper;
import org.daltalia.plugins.ai.provider.AIProvider;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.DeferredServiceable;
import org.daltalia.runtime.plugin.component.PluginAware;
import org.daltalia.runtime.util.DaltaliaHomeHelper;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpStatus;

/**
 * Abstract implementation of AIProvider, that uses the Langchain4J library to connect to LLMs
 */
public abstract class AbstractAIProvider extends AbstractLogEnabled implements AIProvider, Configurable, Initializable, PluginAware, DeferredServiceable, Component, Disposable
{
    /** The Config key to store the API key */
    public static final String CONFIG_API_KEY = "ai.apikey";

    /** The Config key to store the server URL */
    public static final String CONFIG_SERVER_URL = "ai.serverURL";

    /** The Config key to store the name of the text model to use */
    public static final String CONFIG_TEXT_MODEL = "ai.model.text";

    /** The Config key to store the name of the image model to use */
    public static final String CONFIG_IMAGE_MODEL = "ai.model.image";

    /** The Config key to store the image generation timeout in seconds */
    public static final String CONFIG_IMAGE_TIMEOUT = "ai.model.image.timeout";

    /** The Config key to store the name of the embedding model to use */
    public static final String CONFIG_EMBEDDING_MODEL = "ai.model.embedding";

    /** record Embedding model information*/
    public record EmbeddingModelInfo(String name, int vectorDimension) { }

    /** The given id for the provider */
    protected String _id;

    /** The label of the provider */
    protected I18nizableText _label;

    /** The plugin name */
    protected String _pluginName;

    /** The names of the possible text models the provider knows */
    protected List<String> _textModelNames;
    /** The names of the possible image models the provider knows */
    protected List<String> _imageModelNames;
    /** The names and dimensions of the possible embedding models the provider knows */
    protected List<EmbeddingModelInfo> _embeddingModelInfos;

    /** The model used to compute summaries */
    protected ChatModel _textModel;
    /** The size of the context window of the text model */
    protected int _textModelContextWindow;

    /** The model used to generate images */
    protected ImageModel _imageModel;
    /** The size of the context window of the image model */
    protected int _imageModelContextWindow;

    /** The model used to compute embedding */
    protected EmbeddingModel _embeddingModel;

    /** The AIHelper used to get prompts */
    protected AIHelper _aiHelper;

    /** The HTTP client used to download images, if needed */
    protected CloseableHttpClient _httpClient;

    @Override
    public void setPluginInfo(String pluginName, String featureName, String id)
    {
        _pluginName = pluginName;
        _id = id;
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Label keys resolve in the "plugin.<pluginName>" catalogue, so this relies on _pluginName
        // already being set by setPluginInfo.
        _label = I18nizableText.parseI18nizableText(configuration.getChild("label"), "plugin." + _pluginName, "");

        // Text model names configuration
        Configuration modelConfiguration = configuration.getChild("model");

        Configuration textConfiguration = modelConfiguration.getChild("text");
        // Empty or blank <name> entries are dropped, and the resulting list is unmodifiable.
        _textModelNames = Arrays.stream(textConfiguration.getChildren("name"))
                .map(c -> c.getValue(null))
                .filter(StringUtils::isNotBlank)
                .toList();

        // <contextWindow> is mandatory for the text model. -1 marks it as missing, so an explicit
        // value of -1 is rejected too.
        int contextWindow = textConfiguration.getChild("contextWindow").getValueAsInteger(-1);
        if (contextWindow == -1)
        {
            throw new ConfigurationException("Missing <contextWindow> for model <text>", modelConfiguration);
        }
        _textModelContextWindow = contextWindow;

        // Image model names configuration
        Configuration imageConfiguration = modelConfiguration.getChild("image", false);
        if (imageConfiguration != null)
        {
            _imageModelNames = Arrays.stream(imageConfiguration.getChildren("name"))
                    .map(c -> c.getValue(null))
                    .filter(StringUtils::isNotBlank)
                    .toList();

            // The same rule applies to the image section, but only when <image> is present.
            contextWindow = imageConfiguration.getChild("contextWindow").getValueAsInteger(-1);
            if (contextWindow == -1)
            {
                throw new ConfigurationException("Missing <contextWindow> for model <image>", modelConfiguration);
            }
            _imageModelContextWindow = contextWindow;
        }
        else
        {
            // Without an <image> section, _imageModelContextWindow keeps the int default of 0.
            _imageModelNames = List.of();
        }

        // Embedding model names configuration
        Configuration embeddingConfiguration = modelConfiguration.getChild("embedding", false);
        if (embeddingConfiguration != null)
        {
            // Every <name> must carry a numeric vectorDimension attribute, or parseInt throws
            // NumberFormatException. The dimension is parsed before blank names are filtered out.
            _embeddingModelInfos = Arrays.stream(embeddingConfiguration.getChildren("name")).map(c -> new EmbeddingModelInfo(c.getValue(null), Integer.parseInt(c.getAttribute("vectorDimension",""))))
            .filter(v-> StringUtils.isNotBlank(v.name()))
            .toList();
        }
        else
        {
            // An empty list means _initModels never builds an embedding model.
            _embeddingModelInfos = List.of();
        }
    }

    /**
     * Builds all models lazily, once. It is synchronized so that concurrent first calls build them
     * only once. Model names are read from Config only here, so later changes to those values do
     * not reach models already built.
     */
    private synchronized void _initModels()
    {
        // This null check is the only guard. If createChatModel throws, _textModel stays null and
        // the next call tries again.
        if (_textModel == null)
        {
            String modelName = (String) Config.getInstance().getValue(CONFIG_TEXT_MODEL);
            _textModel = createChatModel(modelName);


            if (_imageModelContextWindow != -1)
            {
                modelName = (String) Config.getInstance().getValue(CONFIG_IMAGE_MODEL);

                // With no name configured, the image model stays null and
                // isImageGenerationSupported reports false.
                if (StringUtils.isNotBlank(modelName))
                {
                    _imageModel = createImageModel(modelName);
                }
            }

            if (_embeddingModelInfos.size() > 0)
            {
                modelName = (String) Config.getInstance().getValue(CONFIG_EMBEDDING_MODEL);
                // With no name configured, the embedding model stays null and isEmbeddingSupported
                // reports false.
                if (StringUtils.isNotBlank(modelName))
                {
                    _embeddingModel = createEmbeddingModel(modelName);
                }
            }
        }
    }

    /**
     * Create the chat model, according to the underlying AI service.
     * @param modelName the name of the model to use
     * @return the ChatModel to use for text generation
     */
    protected abstract ChatModel createChatModel(String modelName);

    /**
     * Create the image model, or throw an Unsupported Operation Exception if not supported.
     * @param modelName the name of the model to use
     * @return the ImageModel to use for text to image
     */
    protected ImageModel createImageModel(String modelName)
    {
        // This default is reached from _initModels whenever an image model name is configured for
        // a provider that does not override it.
        throw new UnsupportedOperationException(getClass().getName() + " does not support image generation");
    }

    /**
     * Create the embedding model, according to the underlying AI service.
     * @param modelName the name of the model to use
     * @return the EmbeddingModel to use for computing embedding
     */
    protected abstract EmbeddingModel createEmbeddingModel(String modelName);

    @Override
    public void initialize() throws Exception
    {
        _httpClient = HttpUtils.createHttpClient(0, 2, false);
    }

    @Override
    public void dispose()
    {
        try
        {
            // Closing failures are rethrown unchecked because dispose cannot declare IOException.
            _httpClient.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deferredService(ServiceManager manager) throws ServiceException
    {
        _aiHelper = (AIHelper) manager.lookup(AIHelper.ROLE);
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public I18nizableText getLabel()
    {
        return _label;
    }

    /**
     * Get the list of possible text models
     * @return the known text models.
     */
    public List<String> getKnownTextModels()
    {
        return _textModelNames;
    }

    /**
     * Get the list of possible image models
     * @return the known image models.
     */
    public List<String> getKnownImageModels()
    {
        return _imageModelNames;
    }

    /**
     * Get the list of possible embedding models
     * @return the known embedding models.
     */
    public List<EmbeddingModelInfo> getKnownEmbeddingModels()
    {
        return _embeddingModelInfos;
    }

    /**
     * Get the token count estimator to use for this provider
     * @return The TokenCountEstimator for this implementation
     */
    protected TokenCountEstimator _getTokenCountEstimator()
    {
        // Overriding this changes how textToSummary cuts text into segments. textToImage does not
        // use it.
        return new DefaultTokenCountEstimator();
    }

    @Override
    public String textToSummary(String text, int maxLength) throws Exception
    {
        _initModels();
        TokenCountEstimator estimator = _getTokenCountEstimator();

        // The budget per segment is the context window minus the prompt's estimated tokens, e.g.
        // 8000 - 150 = 7850 tokens.
        int tokenForPrompt = estimator.estimateTokenCountInText(_aiHelper.getTextSummaryPrompt(maxLength));
        int contextWindow = _textModelContextWindow;
        int tokenMax = contextWindow - tokenForPrompt;

        List<String> summaries = new ArrayList<>();
        // Segments hold at most tokenMax tokens, with 5 tokens of overlap between neighbours.
        DocumentSplitter splitter = DocumentSplitters.recursive(tokenMax, 5, estimator);
        List<TextSegment> segments = splitter.split(Document.from(text));
        for (TextSegment segment : segments)
        {
            boolean success = false;
            int retries = 0;
            // A segment gets up to 3 attempts. Only RateLimitException is retried; any other
            // exception aborts the whole summary.
            while (!success && retries < 3)
            {
                try
                {
                    // for each segment, ask the model for a summary
                    ChatResponse response = _textModel.chat(new SystemMessage(_aiHelper.getTextSummaryPrompt(maxLength)), new UserMessage(segment.text()));
                    summaries.add(response.aiMessage().text());
                    success = true;
                }
                catch (RateLimitException e)
                {
                    // in case of limit exception, wait and retry the same segment
                    retries++;
                    // There is a 40 s pause after each rate-limit failure, so one segment can wait
                    // up to 120 s. An interrupt ends the method with InterruptedException.
                    Thread.sleep(40000);
                }
            }
            if (!success)
            {
                // A segment that failed three times is left out, and the final summary is built
                // from the others.
                getLogger().warn("An error occurred during summary generation of the segment. So we ignore it.");
            }
        }

        // A single segment needs no second pass.
        if (summaries.size() == 1)
        {
            // a single segment: its summary is the final one
            return summaries.get(0);
        }

        // With no summaries at all, this is an empty string and it is still sent to the model.
        String summary = String.join(" ", summaries);
        // The final pass uses the same prompt and maxLength as the segments. The joined summaries
        // are not split again, so they must fit the context window.
        String prompt = _aiHelper.getTextSummaryPrompt(maxLength);

        // finally ask for a summary of the summaries, with the proper prompt and a predetermined number of words
        ChatResponse response = _textModel.chat(SystemMessage.from(prompt), UserMessage.from(summary));
        return response.aiMessage().text();
    }

    @Override
    public boolean isImageGenerationSupported()
    {
        _initModels();
        return _imageModel != null;
    }

    @Override
    public Path textToImage(String text) throws Exception
    {
        _initModels();
        // This uses the default estimator, not _getTokenCountEstimator.
        TokenCountEstimator estimator = new DefaultTokenCountEstimator();

        int tokenForPrompt = estimator.estimateTokenCountInText(_aiHelper.getImageGenerationPrompt());
        int contextWindow = _imageModelContextWindow;
        int tokenMax = contextWindow - tokenForPrompt;

        // There is no overlap because only the first segment is used. Text beyond tokenMax tokens
        // never reaches the model.
        DocumentSplitter splitter = DocumentSplitters.recursive(tokenMax, 0, estimator);
        List<TextSegment> segments = splitter.split(Document.from(text));

        // Raised when the splitter returns no segment for the given text.
        if (segments.isEmpty())
        {
            throw new IllegalArgumentException("An error occurred generating the image. Can't build a segment for the given text " + text);
        }

        String res = segments.get(0).text();
        String prompt = _aiHelper.getImageGenerationPrompt();
        // The model receives the prompt followed by the first segment only.
        Response<Image> response = _imageModel.generate(prompt + " Here is the user text: " + res);
        Image image = response.content();

        // Inline base64 data takes precedence over a URL.
        if (image.base64Data() != null)
        {
            // if the models sends data encoded as base 64 data, let's decode and store in a tmp file
            String tmpFolderName = Long.toString(Math.round(Math.random() * 1000000));
            // The file is always named image.png, whatever format the decoded bytes are.
            String fileName = "image.png";
            // Each call writes into a random numbered folder (0 to 1000000) under the Daltalia home
            // temp directory.
            Path targetFile = DaltaliaHomeHelper.getDaltaliaHomeTmp().toPath().resolve(tmpFolderName).resolve(fileName);
            Files.createDirectories(targetFile.getParent());
            byte[] imageBytes = Base64.getDecoder().decode(image.base64Data());
            Files.write(targetFile, imageBytes);
            return targetFile;
        }
        else
        {
            // else, will be a URL, so download it
            return _download(image.url());
        }
    }

    /**
     * Download the given URI and store it in a temporary file.
     * @param uri the URI to download.
     * @return the path of the temporary file.
     * @throws IOException if an error occurred while downloading.
     */
    protected Path _download(URI uri) throws IOException
    {
        final HttpGet httpGet = new HttpGet(uri);
        String tmpFolderName = Long.toString(Math.round(Math.random() * 1000000));
        // The file takes the last segment of the URI path as its name.
        String fileName = StringUtils.substringAfterLast(uri.getPath(), "/");
        Path targetFile = DaltaliaHomeHelper.getDaltaliaHomeTmp().toPath().resolve(tmpFolderName).resolve(fileName);
        // The folder is created before the request, so it remains even if the download fails.
        Files.createDirectories(targetFile.getParent());

        return _httpClient.execute(httpGet, httpResponse -> {
            // Any status other than 200 fails with IOException, and nothing is written.
            if (httpResponse.getCode() != HttpStatus.SC_OK)
            {
                throw new IOException("Error " + httpResponse.getCode() + " while accessing to the URI " + uri);
            }
            // Both streams are closed before the handler returns the path.
            try (InputStream is = httpResponse.getEntity().getContent(); OutputStream os = Files.newOutputStream(targetFile))
            {
                IOUtils.copy(is, os);
            }
            return targetFile;
        });
    }

    /**
     * Get the API key used for the given provider
     * @return The configured API key
     */
    protected String getAPIKey()
    {
        return (String) Config.getInstance().getValue(CONFIG_API_KEY);
    }

    /**
     * Get the server URL of the underlying service
     * @return The configured server URL.
     */
    protected String getServerURL()
    {
        return (String) Config.getInstance().getValue(CONFIG_SERVER_URL);
    }

    @Override
    public boolean isEmbeddingSupported()
    {
        _initModels();
        return _embeddingModel != null;
    }

    @Override
    public String askChatbot(ChatMemory memory)
    {
        _initModels();
        // The whole memory is sent on each call. The reply is not added to the memory here.
        ChatRequest chatRequest = ChatRequest.builder().messages(memory.messages()).build();
        ChatResponse chatResponse = _textModel.chat(chatRequest);
        return chatResponse.aiMessage().text();
    }

    @Override
    public List<Float> computeEmbedding(String text)
    {
        try
        {
            _initModels();
            // An embedding model is required. Callers should check isEmbeddingSupported first,
            // because _embeddingModel is null when none is configured.
            Embedding embedding = _embeddingModel.embed(text).content();
            List<Float> embeddingList = embedding.vectorAsList();
            if (!isEmbeddingNormalizationRequired())
            {
                return embeddingList;
            }
            else
            {
                return normalize(embeddingList);
            }
        }
        catch (AuthenticationException e)
        {
            // Only authentication failures become a null result; callers must handle null. Other
            // exceptions propagate.
            getLogger().warn("Authentication error while computing embedding. Please check the API key.", e);
            return null;
        }
    }

    /**
     * Check if the embedding vector needs to be normalized for this provider.
     * @return true if normalization is required, false otherwise.
     */
    protected boolean isEmbeddingNormalizationRequired()
    {
        // When true, computeEmbedding L2-normalizes every vector before returning it.
        return false;
    }

    /**
     * Normalize the vector (L2 Norm).
     * @param vector the vector to normalize
     * @return the normalized vector
     */
    public List<Float> normalize(List<Float> vector)
    {
        // Example: [3, 4] has norm 5 and becomes [0.6, 0.8].
        double sumSquares = 0;
        for (Float v : vector)
        {
            sumSquares += v * v;
        }
        double norm = Math.sqrt(sumSquares);
        // A zero vector cannot be normalized, so the same list instance is returned unchanged.
        if (norm == 0) return vector;

        List<Float> normalized = new ArrayList<>(vector.size());
        for (Float v : vector)
        {
            // The division is done in double and then narrowed to float.
            normalized.add((float) (v / norm));
        }
        return normalized;
    }

    @Override
    public int getEmbeddingDimension()
    {
        // Reads the current config on each call, unlike the model, which _initModels builds only
        // once.
        String modelName = (String) Config.getInstance().getValue(CONFIG_EMBEDDING_MODEL);

        if (StringUtils.isNotBlank(modelName))
        {
            for (EmbeddingModelInfo info : _embeddingModelInfos)
            {
                if (info.name().equals(modelName))
                {
                    return info.vectorDimension();
                }
            }
        }
        // Returns -1 when no embedding model name is configured or the name is not among the
        // declared models.
        return -1;
    }

    @Override
    public String getEmbeddingKey()
    {
        // This call also triggers model initialization.
        if (isEmbeddingSupported())
        {
            // Example: provider id "myprovider", model "mymodel" and dimension 768 give
            // "myprovider_mymodel:768". The dimension part is -1 if the model is not declared.
            return getId() + "_" + Config.getInstance().getValue(CONFIG_EMBEDDING_MODEL) + ":" + getEmbeddingDimension();
        }
        return null;
    }
}
