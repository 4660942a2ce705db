/*
 * Drives the mini survey actions on a fresh host per test, with three imported surveys that are
 * open, not yet open and over. Answers go through ProcessMiniSurveyAction, and state is read back
 * through GetDynamicInformationAction. The tests check days left, votes, status, the one-answer
 * rule for a visitor and for a user, when results are shown, and the refusal of answers outside
 * the dates or with invalid choices.
 */
package org.daltalia.plugins.minisurvey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.daltalia.runtime.start.Host;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MiniSurveyTest
{
    /**
     * Survey ids from surveys.xml, told apart only by their last character.
     */
    private static final String OPEN = "survey://00000000-0000-0000-0000-00000000000a";
    private static final String COMING = "survey://00000000-0000-0000-0000-00000000000b";
    private static final String OVER = "survey://00000000-0000-0000-0000-00000000000c";

    private Host _host;

    @BeforeEach
    void importSurveys() throws Exception
    {
        // A new host for each test, so votes start at zero; alice is a known user for the login
        // steps.
        _host = Host.start(Map.of("user.alice", "Alice Martin"));
        _host.execute("import " + Path.of(getClass().getResource("/surveys.xml").toURI()));
    }

    private JSONObject json(String command) throws Exception
    {
        String out = _host.execute(command);
        return new JSONObject(out.substring(out.indexOf("json: ") + 6));
    }

    private JSONObject info(String id) throws Exception
    {
        return json("action org.daltalia.plugins.minisurvey.GetDynamicInformationAction sitemap:id=" + id);
    }

    private JSONObject answer(String id, String answers) throws Exception
    {
        return json("action org.daltalia.plugins.minisurvey.ProcessMiniSurveyAction surveyId=" + id + " " + answers);
    }

    @Test
    void informationGivesDaysLeftVotesAndStatus() throws Exception
    {
        JSONObject open = info(OPEN);
        // The expected value takes the start of the end day in UTC, moves it to the system zone's
        // local date, and counts the days from today to that date.
        assertEquals(LocalDate.now().until(LocalDate.of(2099, 12, 31).atStartOfDay(ZoneOffset.UTC).withZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate(), ChronoUnit.DAYS), open.getLong("daysLeft"));
        assertEquals("open", open.getString("status"));
        assertEquals(0, open.getInt("votes"));
        assertFalse(open.getBoolean("answered"));
        // Results stay hidden while the survey is open and not yet answered.
        assertFalse(open.has("results"));
        assertEquals("coming", info(COMING).getString("status"));
        JSONObject over = info(OVER);
        assertEquals("over", over.getString("status"));
        // Once the survey is over, results list every option of each question, with zero counts
        // here.
        assertEquals(Map.of("q", Map.of("yes", 0)), over.getJSONObject("results").toMap());
    }

    @Test
    void visitorAndUserAnswerOnceAndThenSeeTheResults() throws Exception
    {
        JSONObject submitted = answer(OPEN, "dish=pasta");
        assertTrue(submitted.getBoolean("success"));
        assertEquals(1, submitted.getJSONObject("results").getJSONObject("dish").getInt("pasta"));
        // The same visitor cannot answer twice.
        JSONObject again = answer(OPEN, "dish=salad");
        assertTrue(again.getBoolean("access-error"), again.toString());
        assertTrue(info(OPEN).getBoolean("answered"));

        // Logging in as alice makes her a different voter, so the visitor's earlier answer does
        // not count as hers.
        _host.execute("user alice");
        assertFalse(info(OPEN).getBoolean("answered"));
        answer(OPEN, "dish=salad");
        JSONObject info = info(OPEN);
        assertTrue(info.getBoolean("answered"));
        assertEquals(2, info.getInt("votes"));
        // Each option now has one vote.
        assertEquals(Map.of("dish", Map.of("pasta", 1, "salad", 1)), info.getJSONObject("results").toMap());

        // Logging in again does not reset her answer, so a second one is refused.
        _host.execute("user alice");
        assertTrue(answer(OPEN, "dish=pasta").getBoolean("access-error"));
    }

    @Test
    void answersOutsideTheDatesOrInvalidAreRefused() throws Exception
    {
        JSONObject coming = answer(COMING, "q=yes");
        assertTrue(coming.getBoolean("access-error"));
        assertEquals("plugin.survey:PLUGINS_SURVEY_ERROR_NOT_OPEN", coming.getString("error-msg"));
        assertTrue(answer(OVER, "q=yes").getBoolean("access-error"));
        // Empty answers, two values for a single-choice question and an unknown option each give
        // an input error.
        assertTrue(answer(OPEN, "").getBoolean("input-error"));
        assertTrue(answer(OPEN, "dish=pasta dish=salad").getBoolean("input-error"));
        assertTrue(answer(OPEN, "dish=pizza").getBoolean("input-error"));
        // None of the refused answers was counted.
        assertEquals(0, info(OPEN).getInt("votes"));
        // Without a survey id, the action answers with an empty object.
        assertTrue(json("action org.daltalia.plugins.minisurvey.ProcessMiniSurveyAction").isEmpty());
    }
}
