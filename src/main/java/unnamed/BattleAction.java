/*
 * Runs one battle and then carries on the map event according to how it ended. execute stops map
 * sound, builds a BattleScene from mapParams on the game controller's canvas and graphics, runs
 * it, and reads its won and survived flags. The message lists chosen from those flags are played
 * through the trigger event's runEvents. The constructor sets type to 2.
 */
package unnamed;

import java.util.Vector;

public final class BattleAction extends Action {
    public int[] mapParams;
    public Vector successMessages;
    public Vector failMessages;
    public Vector endMessages;

    public BattleAction(int[] mapParams, Vector successMessages, Vector failMessages, Vector endMessages) {
        this.mapParams = mapParams;
        this.successMessages = successMessages;
        this.failMessages = failMessages;
        this.endMessages = endMessages;
        this.type = 2;
    }

    public final boolean execute(MapEvent trigger) {
        StageMap.stopSound();

        BattleScene ctx = new BattleScene(GameController.instance.canvas, GameController.instance.graphics, this.mapParams);
        ctx.run();

        boolean survived = ctx.survived;
        boolean won = ctx.won;
        // Both outcome flags are copied into locals before the scene is dropped from
        // BattleScene.current and memory is collected.
        BattleScene.current = null;
        System.gc();

        // A win plays endMessages first. If survived is also set, successMessages follow, so both
        // lists can run and the event music is restarted after each.
        if (won) {
            if (this.endMessages != null) {
                playMessages(this.endMessages, trigger);
            }
            StageMap.playSoundFile("/sound/", StageMap.eventMusic, -1);
        }

        // A party that survived plays successMessages; after a defeat failMessages play. With no
        // failMessages the game-over screen is shown and true is returned.
        if (survived) {
            if (this.successMessages != null) {
                playMessages(this.successMessages, trigger);
            }
            StageMap.playSoundFile("/sound/", StageMap.eventMusic, -1);
        } else {
            if (this.failMessages == null) {
                GameController.instance.showGameOver();
                return true;
            }
            playMessages(this.failMessages, trigger);
        }

        return false;
    }

    private static void playMessages(Vector messages, MapEvent trigger) {
        trigger.runEvents(messages);
    }

}
