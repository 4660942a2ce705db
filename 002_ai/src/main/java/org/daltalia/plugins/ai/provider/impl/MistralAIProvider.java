/*
 * Supplies Mistral chat and embedding models to the shared provider base, each built from the
 * configured API key and the given model name. Image creation is inherited and throws
 * UnsupportedOperationException.
 */
package org.daltalia.plugins.ai.provider.impl;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.mistralai.MistralAiChatModel;
import dev.langchain4j.model.mistralai.MistralAiEmbeddingModel;

/**
 * AI provider using Mistral AI models.
 */
public class MistralAIProvider extends AbstractAIProvider
{
    @Override
    protected ChatModel createChatModel(String modelName)
    {
        return MistralAiChatModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }

    @Override
    protected EmbeddingModel createEmbeddingModel(String modelName)
    {
        // This is called only when embedding models are configured and a name is set.
        return MistralAiEmbeddingModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }
}
