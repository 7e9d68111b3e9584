/**
 * Adapter that lets java.util.Timer drive GameScreen.onSecondTick.
 */
public final class TickTask extends java.util.TimerTask {

    /** The board used in this game. */
    private GameScreen board;

    /**
     * Creates a TimerTask to run against a particular GameScreen.
     * 
     * @param board
     *                the board on which to run the TimerTask
     */
    public TickTask(GameScreen board) {
	this.board = board;
    }

    /**
     * Runs the timer task.
     */
    public final void run() {
	// Called on the Timer's thread, not the display event thread.
	board.onSecondTick();
    }

}
