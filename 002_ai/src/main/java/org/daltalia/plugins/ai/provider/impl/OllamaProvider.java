/*
 * Builds Ollama chat and embedding models against the configured server URL rather than an API
 * key. It also asks the base class to L2-normalize embeddings.
 */
package org.daltalia.plugins.ai.provider.impl;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.ollama.OllamaChatModel;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;

/**
 * AI provider using ollama models.
 */
public class OllamaProvider extends AbstractAIProvider
{

    @Override
    protected ChatModel createChatModel(String modelName)
    {
        return OllamaChatModel.builder().baseUrl(getServerURL()).modelName(modelName).build();
    }

    @Override
    protected EmbeddingModel createEmbeddingModel(String modelName)
    {
        return OllamaEmbeddingModel.builder().baseUrl(getServerURL()).modelName(modelName).build();
    }

    @Override
    protected boolean isEmbeddingNormalizationRequired()
    {
        // Returning true makes computeEmbedding divide each component by the vector's norm, so [3,
        // 4] becomes [0.6, 0.8]; a zero vector is returned unchanged.
        return true;
    }
}
