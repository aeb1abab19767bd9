package unnamed;

/**
 * One actor's part of a scripted walk (ScriptEngine.moveOrders), played by GameScreen frame by frame.
 */
public final class MoveOrder {
    public int npcId;
    public int roleIndex;
    public int direction;
    public int progress;
    public int steps;
    public boolean blocking;
}
