/*
 * Checks the per-engine reserved-word table: CURRENT_USER maps to CURRENT_USER_2 under both the
 * Oracle and MySQL keys, while DATE has no MySQL entry.
 */
package org.daltalia.plugins.contentio.export.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReservedWordsUtilsTest
{
    @Test
    void translatesReservedWordsOfEachEngine()
    {
        // The outer map is keyed by engine and each inner map by reserved word, giving the word's
        // replacement.
        Map<String, Map<String, String>> words = ReservedWordsUtils.getReservedWords();
        assertEquals("CURRENT_USER_2", words.get(ReservedWordsUtils.ORACLE_KEY).get("CURRENT_USER"));
        assertEquals("CURRENT_USER_2", words.get(ReservedWordsUtils.MYSQL_KEY).get("CURRENT_USER"));
        assertNull(words.get(ReservedWordsUtils.MYSQL_KEY).get("DATE"));
    }
}
