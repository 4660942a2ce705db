package org.daltalia.plugins.ai.provider;

import dev.langchain4j.memory.ChatMemory;

import java.nio.file.Path;
import java.util.List;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * Interface for the different possible AI providers
 */
public interface AIProvider
{
    /**
     * Get the unique identifier of the provider.
     * @return The identifier of the provider.
     */
    String getId();

    /**
     * Get the translatable label of the provider.
     * @return The label of the provider.
     */
    I18nizableText getLabel();

    /**
     * Generate a summary of the given text.
     * @param text The text to summarize.
     * @param maxWords The maximum number of words allowed for the summary.
     * @return A short summary of the given text.
     * @throws Exception if an error occurs.
     */
    String textToSummary(String text, int maxWords) throws Exception;

    /**
     * Check if image generation is supported by this provider.
     * @return true if image generation is supported, false otherwise
     */
    boolean isImageGenerationSupported();

    /**
     * Generate an image from the given text.
     * @param text The text to generate the image from.
     * @return The path to the generated image.
     * @throws Exception if an error occurs.
     */
    Path textToImage(String text) throws Exception;

    /**
     * Check if embedding is supported by this provider.
     * @return true if embedding is supported, false otherwise.
     */
    boolean isEmbeddingSupported();

    /**
     * Generate a reponse from the chatbot.
     * @param messages the messages from the chat.
     * @return The reponse from the chatbot.
     */
    String askChatbot(ChatMemory messages);

    /**
     * Generate an embedding vector for the given text.
     * @param text The text to generate the embedding from.
     * @return The embedding vector as a list of floats.
     */
    List<Float> computeEmbedding(String text);

    /**
     * Get the dimension of the embedding vector for the currently configured model.
     * @return The dimension of the embedding vector, or -1 if it is unknown.
     */
    int getEmbeddingDimension();

    /**
     * Get a unique key for this provider and embedding model configuration.
     * @return The unique key, or null if embedding is not supported.
     */
    String getEmbeddingKey();
}
