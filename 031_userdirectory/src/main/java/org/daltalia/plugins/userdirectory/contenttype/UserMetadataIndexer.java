/*
 * Indexes user string metadata into Lucene, turning each value into several fields. These are a
 * shared full-text field, the field itself, a lower-cased, accent-stripped exact copy for free
 * text, a sort field when the metadata has exactly one value, and one exact term per word. service
 * adds the i18n utilities that translate enumerated labels for sorting. Every value of a
 * multi-valued metadata goes through the same steps.
 */
package org.daltalia.plugins.userdirectory.contenttype;

import java.text.Normalizer;

import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.lucene.SynchronizedMetadataIndexer;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Implementation for users
 */
public class UserMetadataIndexer extends SynchronizedMetadataIndexer
{
    
    /** Avalon role. */
    public static final String ROLE = UserMetadataIndexer.class.getName();
    
    /** The suffix of the not analyzed fields in lucene index. */
    public static final String NOT_ANALYZED_SUFFIX = "-not-analyzed";
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);

        // The i18n utilities are used only when building the sort field for enumerated values.
        this._i18nUtils = (I18nUtils) manager.lookup(I18nUtils.ROLE);
    }
    
    public void indexStringMetadata(CompositeMetadata metadata, String prefixFieldName, Content child, Document doc, String mName, String fieldName, MetadataDefinition def) throws Exception
    {
        // A missing metadata gives an empty array, so nothing is added to the document.
        String[] strValues = metadata.getStringArray(mName, new String[0]);
        for (String value : strValues)
        {
            // Every value goes into the shared full field, which is analyzed and not stored.
            doc.add(new Field(getGlobalPrefix() + "full", value, Field.Store.NO, Field.Index.ANALYZED));

            Enumerator enumerator = def.getEnumerator();
            // Enumerated values are keys, so they are indexed as exact terms; free text is
            // analyzed.
            doc.add(new Field(getGlobalPrefix() + prefixFieldName + fieldName, value, Field.Store.YES, enumerator == null ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED));

            if (enumerator == null)
            {
                // Example: " Élodie " becomes "elodie". It is lower-cased, NFD splits the accent
                // into a combining mark, the regex drops that mark and trim removes the spaces.
                String normalizedValue = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").trim();
                doc.add(new Field(getGlobalPrefix() + prefixFieldName + fieldName + NOT_ANALYZED_SUFFIX, normalizedValue, Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
            
            // Add field for sorting only if there is exactly one value to sort on
            if (strValues.length == 1 && !"title".equals(prefixFieldName + fieldName))
            {
                // For enumerated values, the sort key is the label translated into the content's
                // language, not the raw key. A key with no entry gets no sort field.
                if (enumerator != null)
                {
                    I18nizableText label = enumerator.getEntry(value);
                    if (label != null)
                    {
                        doc.add(new Field(getGlobalPrefix() + prefixFieldName + fieldName + "-for-sorting", _i18nUtils.translate(label, child.getLanguage()), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    }
                }
                else
                {
                    // Free text sorts on its raw value, with case and accents kept.
                    doc.add(new Field(getGlobalPrefix() + prefixFieldName + fieldName + "-for-sorting", value, Field.Store.YES, Field.Index.NOT_ANALYZED));
                }
            }
            
            // The value is split on whitespace, and each word is stripped of surrounding
            // punctuation and lower-cased; for example, "(Paris)," gives "paris".
            String[] words = StringUtils.split(value);
            for (String word : words)
            {
                doc.add(new Field(getGlobalPrefix() + "all-not-analyzed", StringUtils.strip(word, ",?!:()[].{}=").toLowerCase(), Field.Store.NO, Field.Index.NOT_ANALYZED));
            }
        }
    }
}
