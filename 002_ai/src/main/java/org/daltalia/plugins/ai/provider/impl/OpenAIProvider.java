/*
 * Builds OpenAI chat, image and embedding models from the configured API key. It is the one shown
 * provider that overrides image creation, so isImageGenerationSupported can return true once an
 * image model name is configured.
 */
package org.daltalia.plugins.ai.provider.impl;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiImageModel;

import java.time.Duration;

import org.daltalia.runtime.config.Config;

/**
 * AI provider using OpenAI models.
 */
public class OpenAIProvider extends AbstractAIProvider
{
    @Override
    protected ChatModel createChatModel(String modelName)
    {
        return OpenAiChatModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }

    @Override
    protected ImageModel createImageModel(String modelName)
    {
        // The timeout setting is cast to Long and read as seconds, so 120 gives a two-minute
        // limit; a missing value fails with a NullPointerException when unboxed.
        return OpenAiImageModel.builder().apiKey(getAPIKey()).modelName(modelName).timeout(Duration.ofSeconds((Long) Config.getInstance().getValue(CONFIG_IMAGE_TIMEOUT))).build();
    }

    @Override
    protected EmbeddingModel createEmbeddingModel(String modelName)
    {
        return OpenAiEmbeddingModel.builder().apiKey(getAPIKey()).modelName(modelName).build();
    }
}
