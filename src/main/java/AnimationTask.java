/*
 * Drives a timed color animation on a GameMidlet by changing its shared fields on each tick. While
 * fadeStep is positive it climbs to 11, holds there for a number of ticks, then falls back to
 * zero. Only after that does flashStep rise to 10 and fall. Each step rewrites owner.fadeRgb and
 * owner.fadeTint, and a full repaint is requested on every tick while owner.animating is true.
 */
import java.util.TimerTask;

final class AnimationTask extends TimerTask {

    private final GameMidlet owner;

    AnimationTask(GameMidlet owner) {
        this.owner = owner;
    }

    public final void run() {
        // When animating is false the tick does nothing, not even a repaint.
        if (!owner.animating) {
            return;
        }

        if (owner.fadeStep > 0) {
            if (owner.fadeStep > 11 || owner.fadeDirection <= 0) {
                if (owner.fadeStep > 0 && owner.fadeDirection < 0) {
                    --owner.fadeStep;
                    owner.fadeRgb = new int[]{owner.fadeStep*20+30, owner.fadeStep*15, 0};
					owner.fadeTint = new int[]{owner.fadeStep*20+30, owner.fadeStep*20+30, owner.fadeStep*20+30 };
                }
            } else {
                // Colors come from the step before it is advanced: step 5 gives fadeRgb {130, 75,
                // 0} and fadeTint {130, 130, 130}, and step 11 gives {250, 165, 0}.
                owner.fadeRgb = new int[]{owner.fadeStep*20+30, owner.fadeStep*15, 0};
				owner.fadeTint = new int[]{owner.fadeStep*20+30, owner.fadeStep*20+30, owner.fadeStep*20+30 };
                if (owner.fadeStep < 11) {
                    ++owner.fadeStep;
                }

                 // This check runs after the increment, so the hold starts on the tick that
                 // reaches 11. Once holdTicks reaches 10, the direction flips and the next tick
                 // starts counting down.
                 if (owner.fadeStep == 11) {
                    if (owner.holdTicks < 10) {
                        ++owner.holdTicks;
                    } else {
                        owner.fadeDirection = -1;
                    }
                }
            }
        } else if (owner.flashStep > 0) {
            if (owner.flashStep >= 10 || owner.flashDirection <= 0) {
                if (owner.flashStep > 0 && owner.flashDirection < 0) {
                    --owner.flashStep;
                    owner.fadeRgb = new int[]{owner.flashStep*25+30, owner.fadeStep*25, 0};
					owner.fadeTint = new int[]{owner.flashStep*25+30, owner.flashStep*25+30, owner.flashStep*25+30 };
                }
            } else {

                owner.fadeRgb = new int[]{owner.flashStep*25+30, owner.fadeStep*25, 0};
				owner.fadeTint = new int[]{owner.flashStep*25+30, owner.flashStep*25+30, owner.flashStep*25+30 };
                ++owner.flashStep;

                if (owner.flashStep == 10) {
                    owner.flashDirection = -1;
                }
            }
        }

        owner.repaint(0, 0, owner.getWidth(), owner.getHeight());
    }
}
