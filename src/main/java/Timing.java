/**
 * tick is the frame count of the hit sprite; the state 6 popup starts when it has played.
 */
class Timing {

    /**
     * Static, so the value carries over between screens and tests until something resets it.
     */
    static int tick;
}
