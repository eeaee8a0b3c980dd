package eu.fenteno.bookva3.activities;

/**
 * The launcher: the welcome screen of {@link BaseMoguWelcomeActivity}, which leads on to sign
 * selection or, after a traced letter, to a mini game.
 */
public class MoguWelcomeActivity extends BaseMoguWelcomeActivity {
}
