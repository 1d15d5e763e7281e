/*
 * Checks the text that buildText makes for a walking step from its turn and name resource, and the
 * icon that turnIcon gives for each turn. The helper step builds each instruction the same way,
 * and buildText runs with the Robolectric application and a null second argument.
 */
package com.velbevik.route;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tahiti.R;
import com.velbevik.model.RouteDirection;
import com.velbevik.model.TransportMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text and icon of each step of a computed walking route. */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Instruction step(RouteDirection turn, int nameResId) {
        Instruction instruction = new Instruction();
        instruction.turnType = turn;
        instruction.travelMode = TransportMode.WALK;
        instruction.nameResId = nameResId;
        return instruction;
    }

    /** The first step of a route heads to a compass point, read from resources, not the route database. */
    @Test
    public void theFirstStepHeadsToACompassPoint() {
        // A HEAD step reads Head and the compass point from the string resource.
        assertEquals("Head NORTH", step(RouteDirection.HEAD, R.string.NORTH).buildText(context, null));
    }

    @Test
    public void namesAreLookedUpOnceAndThenKept() {
        Instruction instruction = step(RouteDirection.SLIGHT_RIGHT, R.string.WEST);
        assertEquals("Slight Right at WEST", instruction.buildText(context, null));
        // Changing nameResId after the first buildText leaves the text as it was, so the name
        // resolved first is kept.
        instruction.nameResId = R.string.NORTH;
        assertEquals("Slight Right at WEST", instruction.buildText(context, null));
    }

    @Test
    public void turnIconsFollowTheTurnAndNoTurnHasNone() {
        // Turns map to single-character icons, a metro turn to the transport_icon string, and a
        // null turn to an empty string.
        assertEquals("n", Instruction.turnIcon(RouteDirection.HEAD, context));
        assertEquals("m", Instruction.turnIcon(RouteDirection.RIGHT, context));
        assertEquals("5", Instruction.turnIcon(RouteDirection.EXIT, context));
        assertEquals(context.getString(R.string.transport_icon), Instruction.turnIcon(RouteDirection.TAKEMETRO, context));
        assertEquals("", Instruction.turnIcon(null, context));
    }
}
