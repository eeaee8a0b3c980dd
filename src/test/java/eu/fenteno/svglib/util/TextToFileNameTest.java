/*
 * Tests that toSingleTokens splits the text at "|", at spaces, and between digits and letters, and
 * keeps each 26-letter piece whole. It also tests that toFileName lowercases the text, drops
 * spaces, and writes umlauts and ß as plain letters.
 */
package eu.fenteno.svglib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class TextToFileNameTest {

    @Test
    public void cutsEachPieceNotTheWholeText() {
        String piece = "abcdefghijklmnopqrstuvwxyz";
        assertEquals(Arrays.asList("s_" + piece + ".ogg", "s_" + piece + ".ogg", "s_" + piece + ".ogg",
                "s_12.ogg", "s_x.ogg"),
                TextToFileName.toSingleTokens("s_", piece + "|" + piece + "|" + piece + " 12x", ".ogg"));
    }

    @Test
    public void writesUmlautsAsTheirBaseLetters() {
        assertEquals("barubungostrase", TextToFileName.toFileName("B\u00e4r \u00dcbung \u00d6stra\u00dfe"));
    }
}
