package eu.fenteno.bookva3.components;

import eu.fenteno.mogulib2.ui.buttonbar.ButtonBarButton;
import eu.fenteno.mw.shapes.Sign;

/**
 * Button bar button that carries a Sign and uses the sign's id as its button id.
 */
public class SignButton extends ButtonBarButton {

    private Sign sign;

    public SignButton(Sign sign) {
        super(sign.getId());
        this.sign = sign;
    }

    public Sign getSign() {
        return sign;
    }

}
