/**
 * Screen layout of the 176×220 display.
 */
final class Screen {

    /**
     * Screen y of the car's centre, above the bottom panel.
     */
    static final int carScreenY = 150;
}
