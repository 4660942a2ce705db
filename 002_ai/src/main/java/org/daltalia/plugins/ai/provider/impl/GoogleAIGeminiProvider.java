/*
 * Supplies Gemini chat and embedding models to the shared provider base, both built from the
 * configured API key and the requested model name. Image creation is inherited, so it throws
 * UnsupportedOperationException.
 */
package org.daltalia.plugins.ai.provider.impl;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;

/**
 * AI provider using GoogleAi Gemini models.
 */
public class GoogleAIGeminiProvider extends AbstractAIProvider
{
    @Override
    protected ChatModel createChatModel(String modelName)
    {
        // The base class calls this lazily, with the configured text model name.
        return GoogleAiGeminiChatModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }

    @Override
    protected EmbeddingModel createEmbeddingModel(String modelName)
    {
        return GoogleAiEmbeddingModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }
}
