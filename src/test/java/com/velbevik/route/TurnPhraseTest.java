/*
 * Checks how TurnPhrase.buildPhrase turns a RouteDirection and a street or station name into the
 * next-turn line, comparing exact strings. It runs under Robolectric so there is an application
 * Context to pass, and it covers the cases of a named street, an empty name, a lone newline and
 * null.
 */
package com.velbevik.route;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velbevik.model.RouteDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The line the navigation panel shows for the next turn of a route. */
@RunWith(RobolectricTestRunner.class)
public class TurnPhraseTest {

    /**
     * One application context from Robolectric serves every call; the expected phrases are the
     * English ones it yields.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTurnOntoANamedStreetNamesTheSideAndTheStreet() {
        assertEquals("Turn Right at Rue Paul Gauguin", TurnPhrase.buildPhrase(context, RouteDirection.RIGHT, "Rue Paul Gauguin"));
        assertEquals("Slight Left at Avenue Pouvanaa", TurnPhrase.buildPhrase(context, RouteDirection.SLIGHT_LEFT, "Avenue Pouvanaa"));
    }

    @Test
    public void aTurnWithNoStreetNamesOnlyTheSide() {
        // An empty name drops the " at …" part, leaving only the direction's words.
        assertEquals("Turn Right", TurnPhrase.buildPhrase(context, RouteDirection.RIGHT, ""));
        assertEquals("Continue", TurnPhrase.buildPhrase(context, RouteDirection.CONTINUE, ""));
    }

    @Test
    public void onlyALeftTurnTakesALoneNewlineForNoName() {
        // For LEFT, a name that is just a newline gives the same result as an empty one.
        assertEquals("Turn Left", TurnPhrase.buildPhrase(context, RouteDirection.LEFT, "\n"));
    }

    @Test
    public void onlyHeadAcceptsAMissingNameOthersGiveNothing() {
        // With a null name, HEAD still yields its word and a trailing space, while RIGHT yields an
        // empty string, so a caller cannot count on a non-empty phrase.
        assertEquals("Head ", TurnPhrase.buildPhrase(context, RouteDirection.HEAD, null));
        assertEquals("", TurnPhrase.buildPhrase(context, RouteDirection.RIGHT, null));
    }

    @Test
    public void metroStepsNameTheStation() {
        // ENTER puts "Station" before the name, while TAKEMETRO reads the name as a line number.
        assertEquals("Enter Metro at Station Vaiete", TurnPhrase.buildPhrase(context, RouteDirection.ENTER, "Vaiete"));
        assertEquals("Take line 2", TurnPhrase.buildPhrase(context, RouteDirection.TAKEMETRO, "2"));
    }
}
