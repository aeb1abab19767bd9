package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The interpreter's own rules, on small scripts run line by line through the game's ScriptEngine
 * (its step(), as the game loop calls it) while the phone waits on the splash screen.
 */
public class ScriptRulesTest {
    private static final String SCRIPT = "unnamed.ScriptEngine";
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.start();
        // on the splash screen (100) the game loop does not step scripts itself
        phone.waitUntil(() -> phone.getInt("unnamed.GameScreen", "screenState") == 100, 10000);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void assignmentArithmetic() throws Throwable {
        // Each "\b" line is an assignment. The asserts pin integer division (17/5 = 3, 17%5 = 2),
        // a negative result (2-5 = -3) and a/0 reading back as 0, whether it is stored as 0 or
        // never stored.
        run("\ba=17", "\bb=5", "\bsum=a+b", "\bdiff=a-b", "\bprod=a*3", "\bquot=a/b", "\brest=a%b",
                "\bneg=2-b", "\bcopy=a", "\bnone=a/0", "\bR1=2", "\bwas=R1");
        assertEquals(17, var("a"));
        assertEquals(22, var("sum"));
        assertEquals(12, var("diff"));
        assertEquals(51, var("prod"));
        assertEquals(3, var("quot"));
        assertEquals(2, var("rest"));
        assertEquals(-3, var("neg"));
        assertEquals(17, var("copy"));
        assertEquals(0, var("none"));
        assertEquals(2, var("was"));
    }

    @Test
    public void conditionsAndJumps() throws Throwable {
        // A "\t" line is "condition,label"; when the condition is false it jumps to the label line
        // "1" followed by the label digit. Operators shown: "!" is not-equal, "]" is at-least and
        // "[" is at-most. With a = 3, "a[2" and "a>1&&a<3" are false.
        run("\ba=3", "\bR1=2",
                "\ta<4,1", "\blt=1", "11",          // true: falls through
                "\ta>4,2", "\bgt=1", "12",          // false: skips to its label, goes on after it
                "\ta=3,3", "\beq=1", "13",
                "\ta!3,4", "\bne=1", "14",
                "\ta]3,5", "\bge=1", "15",
                "\ta[2,6", "\ble=1", "16",
                "\tR1=2,7", "\br1=1", "17",
                "\ta>1&&a<3,8", "\band=1", "18",
                "\ta>5||a=3,0", "\bor=1", "1",      // label 0 is the line "1"
                "\ta=9,0", "\bmissed=1", "\bafter=1", "1", "\bend=1",
                "\ta=9,9", "\bnever=1");            // no label 19: the script ends
        assertEquals(1, var("lt"));
        assertEquals(0, var("gt"));
        assertEquals(1, var("eq"));
        assertEquals(0, var("ne"));
        assertEquals(1, var("ge"));
        assertEquals(0, var("le"));
        assertEquals(1, var("r1"));
        assertEquals(0, var("and"));
        assertEquals(1, var("or"));
        assertEquals(0, var("missed"));
        assertEquals(0, var("after"));
        assertEquals(1, var("end"));
        assertEquals(0, var("never"));
    }

    /** Runs the lines as a script, one step() a line, until the engine is idle again. */
    private void run(String... lines) throws Throwable {
        Vector<String> script = new Vector<>();
        for (String line : lines) {
            script.addElement(line);
        }
        phone.set(SCRIPT, "scriptLines", script);
        phone.set(SCRIPT, "scrPos", 0);
        phone.set(SCRIPT, "state", 1);
        Object engine = phone.get("unnamed.GameController", "script");
        // a method handle: MicroEmulator's class loader cannot take the accessor classes that
        // Method.invoke spins after a few calls
        MethodHandle step = MethodHandles.publicLookup().findVirtual(engine.getClass(), "step", MethodType.methodType(void.class));
        // The 200-step cap ends a script that loops. The assert after the loop then fails instead
        // of hanging the test.
        for (int i = 0; i < 200 && phone.getInt(SCRIPT, "state") != 0; i++) {
            step.invoke(engine);
        }
        assertEquals(0, phone.getInt(SCRIPT, "state"));
    }

    private int var(String name) {
        Object value = ((Hashtable<?, ?>) phone.get(SCRIPT, "variables")).get(name);
        // Absent variables read as 0, so the 0 asserts also hold for lines that were never
        // reached.
        return value == null ? 0 : Integer.parseInt((String) value);
    }
}
